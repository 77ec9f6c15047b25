// A small stand-in for the media library's consumer (q.c_2), which is not served here.
package q;

public interface c_2 {
    void accept(Object value);
}
