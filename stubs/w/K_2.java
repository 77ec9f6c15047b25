// A small stand-in for the media library's audio sink (w.K_2), which is not served here. The player
// stand-in (player.PlaybackEngine) plays through android.media.MediaPlayer, which has its own sink.
package w;

public class K_2 {
    public final o.d_2[] processors;
    public int k0;
    public N_2 s;

    public K_2(o.d_2[] processors) {
        this.processors = processors;
    }
}
