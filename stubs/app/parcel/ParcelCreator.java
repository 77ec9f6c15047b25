// A small stand-in for the media library's Parcelable creator (ParcelCreator), which is not served here.
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.state.SavedState;

public final class ParcelCreator implements Parcelable.Creator<SavedState> {
    public final int kind;

    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
    }

    @Override
    public SavedState[] newArray(int size) {
        return new SavedState[size];
    }
}
