// A small stand-in for the media library's tee audio processor (w.Q_2), which is not served here:
// it names the PCM buffer that decoded audio would be copied into.
package w;

import app.ui.PcmBuffer;

public final class Q_2 implements o.d_2 {
    public final PcmBuffer sink;

    public Q_2(PcmBuffer sink) {
        this.sink = sink;
    }
}
