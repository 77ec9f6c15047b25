package app.state;

import app.parcel.ParcelCreator;
import app.saved.ParcelState;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * {@link ParcelState} that can be written to and restored from a {@link Parcel}.
 */
public final class SavedState extends ParcelState {
	/**
	 * Android finds this public static field by the name CREATOR when unmarshalling, so it must
	 * keep that name.
	 */
	public static final Parcelable.Creator<SavedState> CREATOR = new ParcelCreator(26);

	public SavedState(String prefKey, String snapshot) {
		super(prefKey, snapshot);
	}

	public SavedState(Parcel in) {
		super(in);
	}
}
