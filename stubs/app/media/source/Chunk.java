// A small stand-in for the media library's loadable chunk interface (Chunk), which is not served here.
package app.media.source;

public interface Chunk {
}
