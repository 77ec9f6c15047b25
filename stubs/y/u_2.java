// A small stand-in for the media library's deferred task (y.u_2), which is not served here.
package y;

public interface u_2 {
    void b();
}
