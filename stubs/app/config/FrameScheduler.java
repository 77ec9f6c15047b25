// A small stand-in for the media library's audio processor chain (FrameScheduler), which is not served here.
package app.config;

public class FrameScheduler {
    public final o.d_2[] processors;

    public FrameScheduler(o.d_2[] processors) {
        this.processors = processors;
    }
}
