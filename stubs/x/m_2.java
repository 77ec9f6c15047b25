// A small stand-in for the media library's drm session event listener (x.m_2), which is not served here.
package x;

import E.C_2;

public interface m_2 {
    void C(int windowIndex, C_2 periodId);

    void h(int windowIndex, C_2 periodId);

    void l(int windowIndex, C_2 periodId);

    void y(int windowIndex, C_2 periodId);

    void F(int windowIndex, C_2 periodId, int state);

    void B(int windowIndex, C_2 periodId, Exception error);
}
