// A small stand-in for the media library's frame-rendered listener (J.m_2), which is not served here.
package J;

public interface m_2 {
}
