// A small stand-in for the media library's analytics collector (ResultHandler), which is not served here.
package app.playback.events;

import app.playback.media.Sink;
import app.playback.masking.LoadEventInfo;
import app.playback.masking.MediaChunkInfo;
import app.playback.masking.MediaLoadData;

import java.io.IOException;

public class ResultHandler {
    public Sink sink;
    public ConfigHolder config = new ConfigHolder();

    public EventStamp createEventStamp() {
        return new EventStamp();
    }

    /**
     * In this stub sendEvent drops the event; the library's collector hands it to its listeners.
     */
    public void sendEvent(EventStamp stamp, int eventId, Object event) {
    }

    public void onError(int windowIndex, LoadEventInfo info, Exception error) {
    }

    public void onLoadError(int windowIndex, LoadEventInfo info, MediaLoadData loadData, MediaChunkInfo data, IOException error, boolean canceled) {
    }
}
