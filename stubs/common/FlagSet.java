// A small stand-in for the media library's immutable set of int flags (FlagSet), which is not served here.
package common;

import android.util.SparseBooleanArray;

public final class FlagSet {
    public final SparseBooleanArray flags;

    public FlagSet(SparseBooleanArray flags) {
        this.flags = flags;
    }
}
