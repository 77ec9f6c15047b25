// A small stand-in for the media library's event-dispatcher owner (periodicTick.HolderRef), which is not served here.
package periodicTick;

public class HolderRef {
    public feedItems.ResultHandler handler;
}
