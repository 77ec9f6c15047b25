/*
 * Wraps an int array and its length in a value type whose equals, hashCode and toString follow the
 * elements. The constructor keeps the given array reference rather than copying it, so later
 * writes to that array change what these methods see.
 */
package app.ints;

import java.io.Serializable;

import com.google.common.base.Preconditions;

public final class ImmutableIntArray implements Serializable {
    public static final int ZERO = 0;
    public final int size;
    public final int[] values;

    static {
        // Builds an empty instance when the class loads and keeps no reference to it.
        new ImmutableIntArray(new int[0]);
    }

    public ImmutableIntArray(int[] values) {
        this.values = values;
        this.size = values.length;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ImmutableIntArray)) {
            return false;
        }
        ImmutableIntArray other = (ImmutableIntArray) obj;
        if (other.size != this.size) {
            return false;
        }
        // Sizes are equal by this point, so both index checks pass for every i below size.
        for (int i = 0; i < this.size; i++) {
            Preconditions.checkElementIndex(i, this.size);
            int value = this.values[i];
            Preconditions.checkElementIndex(i, other.size);
            int otherValue = other.values[i];
            if (value != otherValue) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hash = 1;
        for (int index = 0; index < this.size; index++) {
            // Uses the same fold as List.hashCode over boxed ints: [1, 2] gives (1*31+1)*31+2 =
            // 994.
            hash = (hash * 31) + this.values[index];
        }
        return hash;
    }

    @Override
    public final String toString() {
        int i = this.size;
        if (i == 0) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder(i * 5);
        sb.append('[');
        sb.append(this.values[0]);
        for (int index = 1; index < i; index++) {
            sb.append(", ");
            sb.append(this.values[index]);
        }
        sb.append(']');
        return sb.toString();
    }
}
