/*
 * Immutable value made of a name and two flags; equality and hash both cover all three fields.
 */
package app.config;

import android.text.TextUtils;

public final class FlaggedKey {
    public final boolean enabled;
    public final String name;
    public final boolean visible;

    public FlaggedKey(String str, boolean z, boolean z2) {
        this.name = str;
        this.enabled = z;
        this.visible = z2;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean z = true;
        if (this == obj) {
            return true;
        }
        // Requires the exact class, and TextUtils.equals lets two null names match.
        if (obj == null || obj.getClass() != FlaggedKey.class) {
            return false;
        }
        FlaggedKey other = (FlaggedKey) obj;
        if (!TextUtils.equals(this.name, other.name) || this.enabled != other.enabled || this.visible != other.visible) {
            z = false;
        }
        return z;
    }

    @Override
    public final int hashCode() {
        // Booleans hash as 1231 or 1237, matching Boolean.hashCode; a null name throws
        // NullPointerException here although equals accepts it.
        int hashCode = ((this.name.hashCode() + 31) * 31) + (this.enabled ? 1231 : 1237);
        return (hashCode * 31) + (this.visible ? 1231 : 1237);
    }
}
