// A small stand-in for the media library's audio track info of its track selector (H.e_2), which is not served here.
package H;

public class e_2 implements Comparable<e_2> {
    public int score;

    public int c(e_2 other) {
        return Integer.compare(score, other.score);
    }

    @Override
    public int compareTo(e_2 other) {
        return c(other);
    }
}
