// A small stand-in for the media library's media-source event dispatcher (D0.N_2), which is not served here.
package D0;

import E.C_2;
import E.t_2;
import E.y_2;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class N_2 {
    public final int h;
    public final Object i;
    public final CopyOnWriteArrayList listeners;

    public N_2(int windowIndex, CopyOnWriteArrayList listeners, C_2 periodId) {
        this.h = windowIndex;
        this.listeners = listeners;
        this.i = periodId;
    }

    public void k(t_2 loadInfo, y_2 loadData, IOException error, boolean canceled) {
    }

    public void h(t_2 loadInfo, y_2 loadData) {
    }

    public void q(y_2 loadData) {
    }

    public void f(t_2 loadInfo, y_2 loadData) {
    }

    public void b(y_2 loadData) {
    }

    public void n(t_2 loadInfo, y_2 loadData) {
    }
}
