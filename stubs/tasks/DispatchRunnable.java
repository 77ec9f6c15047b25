// A small stand-in for the media library's audio-sink listener event (tasks.DispatchRunnable), which is not served here.
package tasks;

public class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object listener;
    public final Object config;

    public DispatchRunnable(int kind, Object listener, Object config) {
        this.kind = kind;
        this.listener = listener;
        this.config = config;
    }

    @Override
    public void run() {
    }
}
