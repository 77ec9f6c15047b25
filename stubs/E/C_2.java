// A small stand-in for the media library's media-period id (E.C_2), which is not served here.
package E;

public class C_2 {
}
