/*
 * Presents the int range values[start, end) as a fixed-size List of Integer backed by the array
 * itself, so set writes through and no elements are copied. Searches either delegate to
 * arrays.IntArrays.indexOf over the same range or scan it directly. They turn array positions into
 * list positions by subtracting start. subList keeps the same array and only shifts the bounds, so
 * nested views share one array.
 */
package app.ints;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

import com.google.common.base.Preconditions;

public final class IntArrayView extends AbstractList implements RandomAccess, Serializable {
    public final int[] values;

    /**
     * start is inclusive and end exclusive, both as positions in values; size() is end - start.
     */
    public final int start;
    public final int end;

    public IntArrayView(int start, int end, int[] values) {
        this.values = values;
        this.start = start;
        this.end = end;

    }
    @Override // java.util.AbstractCollection, java.util.List, java.util.Collection
    public final boolean contains(Object obj) {
        return (obj instanceof Integer) && arrays.IntArrays.indexOf(this.values, ((Integer) obj).intValue(), this.start, this.end) != -1;
    }

    @Override // java.util.AbstractList, java.util.List
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof IntArrayView)) {
            // Other lists fall back to AbstractList's element-by-element comparison, which the
            // matching hashCode below keeps consistent.
            return super.equals(obj);
        }
        IntArrayView other = (IntArrayView) obj;
        int size = size();
        if (other.size() != size) {
            return false;
        }
        for (int i = 0; i < size; i++) {
            int[] array = this.values;
            int offset = this.start;
            // Each side adds its own start, so views at different offsets or over different arrays
            // compare by content.
            if (array[i + offset] != other.values[i + other.start]) {
                return false;
            }
        }
        return true;
    }

    @Override // java.util.AbstractList, java.util.List
    public final Object get(int i) {
        Preconditions.checkElementIndex(i, size());
        return Integer.valueOf(this.values[this.start + i]);
    }

    @Override // java.util.AbstractList, java.util.List
    public final int hashCode() {
        int hash = 1;
        // Folds the range the way List.hashCode does, so a view hashes like any List of the same
        // Integers.
        for (int index = this.start; index < this.end; index++) {
            hash = (hash * 31) + this.values[index];
        }
        return hash;
    }

    @Override // java.util.AbstractList, java.util.List
    public final int indexOf(Object obj) {
        int indexOf;
        // A non-Integer or a miss gives -1. A hit is an array position and becomes a list index:
        // start 2 and position 4 give 2.
        return (!(obj instanceof Integer) || (indexOf = arrays.IntArrays.indexOf(this.values, ((Integer) obj).intValue(), this.start, this.end)) < 0) ? -1 : indexOf - this.start;
    }

    @Override // java.util.AbstractCollection, java.util.List, java.util.Collection
    public final boolean isEmpty() {
        // Reports false without checking size; subList sends empty ranges to
        // Collections.emptyList, so the views it creates hold at least one element.
        return false;
    }

    @Override // java.util.AbstractList, java.util.List
    public final int lastIndexOf(Object obj) {
        if (obj instanceof Integer) {
            int intValue = ((Integer) obj).intValue();
            // Scans backwards from end - 1 down to start: with start 2, end 5 and the value last
            // found at position 3, the result is 1.
            int i = this.end - 1;
            while (true) {
                int first = this.start;
                if (i < first) {
                    i = -1;
                    break;
                }
                if (this.values[i] == intValue) {
                    break;
                }
                i--;
            }
            if (i >= 0) {
                return i - this.start;
            }
        }
        return -1;
    }

    @Override // java.util.AbstractList, java.util.List
    public final Object set(int i, Object obj) {
        // A non-Integer argument fails this cast before the bounds check. The replaced value is
        // returned boxed.
        Integer value = (Integer) obj;
        Preconditions.checkElementIndex(i, size());
        int[] array = this.values;
        int offset = this.start;
        int previous = array[offset + i];
        array[offset + i] = value.intValue();
        return Integer.valueOf(previous);
    }

    @Override // java.util.AbstractCollection, java.util.List, java.util.Collection
    public final int size() {
        return this.end - this.start;
    }

    @Override // java.util.AbstractList, java.util.List
    public final List subList(int fromIndex, int toIndex) {
        Preconditions.checkPositionIndexes(fromIndex, toIndex, size());
        // Bounds are relative to this view: start 2 and subList(1, 3) give a view over array
        // positions 3 and 4.
        return fromIndex == toIndex ? Collections.emptyList() : new IntArrayView(this.start + fromIndex, this.start + toIndex, this.values);
    }

    @Override // java.util.AbstractCollection
    public final String toString() {
        StringBuilder sb = new StringBuilder(size() * 5);
        sb.append('[');
        // Reads the first element without a size check and relies on the view being non-empty.
        sb.append(this.values[this.start]);
        for (int i = this.start + 1; i < this.end; i++) {
            sb.append(", ");
            sb.append(this.values[i]);
        }
        sb.append(']');
        return sb.toString();
    }
}
