/*
 * Holds four immutable int insets as a value type. create returns the shared EMPTY instance for
 * all-zero input. toPlatform converts to android.graphics.Insets through InsetsCompat. equals and
 * hashCode compare all four fields, so EMPTY and a separately constructed zero instance are equal.
 */
package app.geometry;

import android.graphics.Insets;

/**
 * Immutable left/top/right/bottom insets. A zero-filled instance is
 * available as {@link #EMPTY}.
 */
public final class EdgeInsets {
	public static final EdgeInsets EMPTY = new EdgeInsets(0, 0, 0, 0);

	public final int left;
	public final int top;
	public final int right;
	public final int bottom;

	public EdgeInsets(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * Returns {@link #EMPTY} when all four components are zero, otherwise a
	 * new instance.
	 */
	public static EdgeInsets create(int left, int top, int right, int bottom) {
		// Reusing EMPTY avoids an allocation for all-zero input, but the public constructor still
		// allocates, so compare instances with equals, not ==.
		return left == 0 && top == 0 && right == 0 && bottom == 0
				? EMPTY
				: new EdgeInsets(left, top, right, bottom);
	}

	public Insets toPlatform() {
		return InsetsCompat.of(left, top, right, bottom);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		EdgeInsets insets = (EdgeInsets) o;

		if (bottom != insets.bottom) return false;
		if (left != insets.left) return false;
		if (right != insets.right) return false;
		return top == insets.top;
	}

	@Override
	public int hashCode() {
		// Folds the fields in left, top, right, bottom order with multiplier 31; for example
		// (1,0,0,0) gives 1, 31, 961, 29791.
		int result = left;
		result = 31 * result + top;
		result = 31 * result + right;
		result = 31 * result + bottom;
		return result;
	}

	@Override
	public String toString() {
		return "Insets{left=" + left + ", top=" + top +
				", right=" + right + ", bottom=" + bottom + '}';
	}
}
