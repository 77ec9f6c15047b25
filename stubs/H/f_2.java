// A small stand-in for the media library's text track info of its track selector (H.f_2), which is not served here.
package H;

public class f_2 {
    public int m;
}
