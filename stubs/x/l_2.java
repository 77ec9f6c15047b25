// A small stand-in for the media library's drm session event dispatcher (x.l_2), which is not served here.
package x;

import E.C_2;

import java.util.concurrent.CopyOnWriteArrayList;

public class l_2 {
    public final int a;
    public final C_2 b;
    public final CopyOnWriteArrayList listeners;

    public l_2(CopyOnWriteArrayList listeners, int windowIndex, C_2 periodId) {
        this.listeners = listeners;
        this.a = windowIndex;
        this.b = periodId;
    }

    public void a() {
    }

    public void b() {
    }

    public void c() {
    }

    public void f() {
    }

    public void d(int state) {
    }

    public void e(Exception error) {
    }
}
