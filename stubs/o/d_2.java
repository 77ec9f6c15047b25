// A small stand-in for the media library's audio processor interface (o.d_2), which is not served here.
package o;

public interface d_2 {
}
