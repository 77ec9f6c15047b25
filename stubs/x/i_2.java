// A small stand-in for the media library's release callback (x.i_2), which is not served here.
package x;

public interface i_2 {
    void a(Object value);
}
