// A small stand-in for the media library's media metadata (EntryMetadata), which is not served here.
package media;

public final class EntryMetadata {
    public static final EntryMetadata EMPTY = new EntryMetadata(null, null);

    public final CharSequence title;
    public final CharSequence station;

    public EntryMetadata(CharSequence title, CharSequence station) {
        this.title = title;
        this.station = station;
    }
}
