// A small stand-in for the media library's track group (n.Y_2), which is not served here.
package n;

public class Y_2 {
    public int a;
}
