// A small stand-in for the media library's metadata entry (MetadataEntry), which is not served here.
package typeface;

public interface MetadataEntry {
    Format getFormat();

    byte[] getData();

    void populateMediaMetadata(MediaMetadataBuilder builder);
}
