// A small stand-in for the media library's media period id (FieldComparator), which is not served here.
package app.playback.masking;

public class FieldComparator {
    public final Object uid;

    public FieldComparator(Object uid) {
        this.uid = uid;
    }

    public FieldComparator withUid(Object newUid) {
        return uid.equals(newUid) ? this : new FieldComparator(newUid);
    }
}
