// A small stand-in for the media library's network type observer (spinnerIndex.NetworkStateListener), which is not served here: it keeps the last network code reported to it.
package spinnerIndex;

public class NetworkStateListener {
    public int networkType;

    public static void report(int networkType, NetworkStateListener listener) {
        listener.networkType = networkType;
    }
}
