// A small stand-in for the media library's shared audio-track release executor (feedFetching.SharedExecutor), which is not served here.
package feedFetching;

import java.util.concurrent.ExecutorService;

public final class SharedExecutor {
    public static final Object lock = new Object();
    public static int refCount;
    public static ExecutorService executor;
}
