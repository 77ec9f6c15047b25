// A small stand-in for the media library's audio processor chain (FrameScheduler), which is not served here.
// The same name stands for the animation library's frame scheduler (its choreographer, the frame callback it posts
// and the callback that holds the AnimationHandler), which FrameDispatcher's spring loop reads.
package app.config;

public class FrameScheduler {
    public final o.d_2[] processors;
    public Object choreographer;
    public Object frameCallback;
    public Object callback;

    public FrameScheduler(o.d_2[] processors) {
        this.processors = processors;
    }

    public FrameScheduler(Object choreographer) {
        this.processors = null;
        this.choreographer = choreographer;
    }
}
