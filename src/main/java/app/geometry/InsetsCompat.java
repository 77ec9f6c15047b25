/*
 * Forwards four int insets to android.graphics.Insets.of and returns its result.
 */
package app.geometry;

import android.graphics.Insets;

public abstract class InsetsCompat {
	public static Insets of(int left, int top, int right, int bottom) {
		return Insets.of(left, top, right, bottom);
	}
}
