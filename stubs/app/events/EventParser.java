// A small stand-in for the library's broadcast event parser (app.events.EventParser), which is not served here: an event is the intent's action and extras with its source.
package app.events;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public final class EventParser {
    public static Bundle parse(Context context, Intent intent, String sourceName, int sourceId) {
        Bundle event = new Bundle();
        if (intent.getExtras() != null) event.putAll(intent.getExtras());
        event.putString("action", intent.getAction());
        event.putString("source", sourceName);
        event.putInt("sourceId", sourceId);
        return event;
    }
}
