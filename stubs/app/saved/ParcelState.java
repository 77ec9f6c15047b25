// A small stand-in for the media library's saved-state base (ParcelState), which is not served here.
package app.saved;

import android.os.Parcel;

public class ParcelState {
    public final String prefKey;
    public final String snapshot;

    public ParcelState(String prefKey, String snapshot) {
        this.prefKey = prefKey;
        this.snapshot = snapshot;
    }

    public ParcelState(Parcel in) {
        this(in.readString(), in.readString());
    }
}
