// A small stand-in for the media library's crypto info (t.b_2), which is not served here.
package t;

public class b_2 {
}
