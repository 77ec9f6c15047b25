// A small stand-in for the media library's subtitle parser (i0.m_2), which is not served here.
package i0;

public interface m_2 {
    void k(byte[] data, int offset, int length, l_2 options, q.c_2 output);

    int f();
}
