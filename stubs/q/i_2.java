// A small stand-in for the media library's listener-set event (q.i_2), which is not served here: it is handed each listener in turn.
package q;

public interface i_2 {
    void g(Object listener);
}
