// A small stand-in for the list library's shared view-type pool (B.I_2), which is not served here.
package B;

import android.util.SparseArray;

public class I_2 {
    public int h;
    public final Object i = new SparseArray();
}
