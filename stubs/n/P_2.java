// A small stand-in for the media library's playback position info (n.P_2), which is not served here; its callers only pass it on.
package n;

public class P_2 {
}
