// A small stand-in for the media library's transfer listener (TransferListener), which is not served here.
package app.media;

public interface TransferListener {
}
