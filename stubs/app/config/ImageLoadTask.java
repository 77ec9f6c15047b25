// A small stand-in for the media library's countdown completion (ImageLoadTask), which is not served here.
package app.config;

public class ImageLoadTask {
    public final Object lock = new Object();
    public boolean cancelled;
    public long remaining;
    public Exception error;
    public boolean completed;

    public void complete() {
        completed = true;
    }
}
