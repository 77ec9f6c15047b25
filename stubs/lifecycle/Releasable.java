// A small stand-in for the media library's condition opened on release (lifecycle.Releasable), which is not served here.
package lifecycle;

public interface Releasable {
    void release();
}
