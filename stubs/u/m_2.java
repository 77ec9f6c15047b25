// A small stand-in for the media library's renderers factory (u.m_2), which is not served here.
// player.PlaybackEngine hands rendering to android.media.MediaPlayer and does not call it.
package u;

import android.content.Context;

public abstract class m_2 {
    public final Context context;

    public m_2(Context context) {
        this.context = context;
    }

    /** Builds the audio sink. */
    public abstract w.K_2 a(Context context);
}
