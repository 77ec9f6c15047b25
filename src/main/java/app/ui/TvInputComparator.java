/*
 * Compares TvInputInfo entries by their labels. Each label is loaded with the activity as context
 * and compared without regard to case. Mode 0 uses only the labels. Any other mode first puts
 * inputs of type 1007 ahead of all others, then orders by label within each group.
 */
package app.ui;

import android.media.tv.TvInputInfo;

import com.dorravio.home.MainActivity;

import java.util.Comparator;

/** Orders TV inputs by label; the second mode puts HDMI inputs (type 1007) first. */
public final class TvInputComparator implements Comparator {
    public final MainActivity activity;
    public final int mode;

    public TvInputComparator(MainActivity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        MainActivity activity = this.activity;
        int i = this.mode;
        TvInputInfo tvInputInfo2 = (TvInputInfo) obj2;
        TvInputInfo tvInputInfo = (TvInputInfo) obj;
        switch(i) {
            case 0:
                return String.valueOf(tvInputInfo.loadLabel(activity)).compareToIgnoreCase(String.valueOf(tvInputInfo2.loadLabel(activity)));
            default:
                int type = tvInputInfo.getType();
                boolean z = type == 1007;
                // Only when exactly one of the two inputs is type 1007 is the order decided by
                // type: returning -1 puts the first one earlier. When both or neither are type
                // 1007, the labels decide.
                if (z != (tvInputInfo2.getType() == 1007)) {
                    return z ? -1 : 1;
                } else {
                    return String.valueOf(tvInputInfo.loadLabel(activity)).compareToIgnoreCase(String.valueOf(tvInputInfo2.loadLabel(activity)));
                }
        }
    }
}
