// A small stand-in for the media library's ranked track entry (n.o_2), which is not served here.
package n;

public class o_2 {
    public int i;
}
