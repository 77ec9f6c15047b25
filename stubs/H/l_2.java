// A small stand-in for the media library's other track info of its track selector (H.l_2), which is not served here.
package H;

public class l_2 {
    public int score;

    public int c(l_2 other) {
        return Integer.compare(score, other.score);
    }
}
