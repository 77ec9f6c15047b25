// A small stand-in for the media library's audio sink builder (n.u_2), which is not served here.
package n;

import android.content.Context;

import app.config.FrameScheduler;

public final class u_2 {
    public final Context context;
    /** Audio processor chain. */
    public FrameScheduler f;
    /** Float output enabled. */
    public boolean a;
    /** Offload enabled. */
    public boolean b;

    public u_2(Context context) {
        this.context = context;
    }

    /** Builds the sink. */
    public w.K_2 a() {
        return new w.K_2(f == null ? new o.d_2[0] : f.processors);
    }
}
