// A small stand-in for the media library's format-changed analytics event (FormatEvent), which is not served here.
package app.playback.events;

import app.media.Format;
import app.playback.engine.RequestListener;

public class FormatEvent {
    public final EventStamp stamp;
    public final Format format;
    public final RequestListener evaluation;
    public final int kind;

    public FormatEvent(EventStamp stamp, Format format, RequestListener evaluation, int kind) {
        this.stamp = stamp;
        this.format = format;
        this.evaluation = evaluation;
        this.kind = kind;
    }
}
