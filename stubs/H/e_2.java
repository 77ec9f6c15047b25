// A small stand-in for the media library's audio track info of its track selector (H.e_2), which is not served here.
package H;

public class e_2 implements Comparable<e_2> {
    public int score;

    public e_2() {
    }

    public e_2(int rendererIndex, n.Y_2 group, int trackIndex, i_2 parameters, int support, boolean preferred, d_2 context, int extra) {
        this.score = support;
    }

    public int c(e_2 other) {
        return Integer.compare(score, other.score);
    }

    @Override
    public int compareTo(e_2 other) {
        return c(other);
    }
}
