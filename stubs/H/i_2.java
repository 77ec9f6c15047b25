// A small stand-in for the media library's track selector parameters (H.i_2), which is not served here.
package H;

public class i_2 {
}
