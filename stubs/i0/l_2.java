// A small stand-in for the media library's subtitle parser output options (i0.l_2), which is not served here.
package i0;

public class l_2 {
}
