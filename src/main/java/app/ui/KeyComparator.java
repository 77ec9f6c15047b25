/*
 * Raw Comparator whose mode, fixed at construction, picks one of many orderings. Each ordering
 * casts both elements to one type, such as float arrays, JSON objects, files, integers or app
 * records. Passing elements of another type to a mode throws ClassCastException. Mode 18 builds
 * comparators of modes 20 and 21 to pick and compare list maxima, so those two modes must keep
 * their meaning.
 */
package app.ui;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

import app.playlist.EpgProgram;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

public final class KeyComparator implements Comparator {

    public final int mode;

    public KeyComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(Object firstEntry, Object secondEntry) {
        switch (mode) {
            case 0:
                // Modes 0, 1, 8, 14 and 24 swap the operands to sort in descending order; mode 0
                // compares element 10 of each float array.
                return Float.compare(((float[]) secondEntry)[10], ((float[]) firstEntry)[10]);
            case 1:
                return Long.compare(((FeedVideo) secondEntry).publishedMillis, ((FeedVideo) firstEntry).publishedMillis);
            case 2:
                // A missing at key reads as 0 through optLong, which places it before any positive
                // time.
                return Long.compare(((JSONObject) firstEntry).optLong("at"), ((JSONObject) secondEntry).optLong("at"));
            case 3:
                double[] firstSamples = ((AmplitudeBuffer) firstEntry).samples;
                double[] secondSamples = ((AmplitudeBuffer) secondEntry).samples;
                // Mode 3 sorts ascending by the sum of the first two samples.
                return Double.compare(firstSamples[0] + firstSamples[1], secondSamples[0] + secondSamples[1]);
            case 4:
                return Long.compare(((Session) firstEntry).startMs, ((Session) secondEntry).startMs);
            case 5:
                // Each TitledList is keyed by the start time of its first item, so every list
                // compared here must be non-empty.
                return Long.compare(((Session) ((TitledList) firstEntry).items.get(0)).startMs, ((Session) ((TitledList) secondEntry).items.get(0)).startMs);
            case 6:
                // Start strings are compared character by character; a missing start reads as an
                // empty string and sorts first.
                return ((JSONObject) firstEntry).optString("start").compareTo(((JSONObject) secondEntry).optString("start"));
            case 7:
                return Long.compare(((TimedEntry) firstEntry).time, ((TimedEntry) secondEntry).time);
            case 8:
                return Double.compare(((LocalizedAction) secondEntry).duration, ((LocalizedAction) firstEntry).duration);
            case 9:
                return Long.compare(((EpgProgram) firstEntry).startTimeMs, ((EpgProgram) secondEntry).startTimeMs);
            case 10:
                // Names compare ignoring case, so Alpha and alpha rank equal.
                return ((JSONObject) firstEntry).optString("name").compareToIgnoreCase(((JSONObject) secondEntry).optString("name"));
            case 11:
                // File.lastModified returns 0 for a file that does not exist, so such files sort
                // first.
                return Long.compare(((File) firstEntry).lastModified(), ((File) secondEntry).lastModified());
            case 12:
                return Long.compare(((JSONObject) firstEntry).optLong("start"), ((JSONObject) secondEntry).optLong("start"));
            case 13:
                JSONObject leftButton = (JSONObject) firstEntry;
                JSONObject rightButton = (JSONObject) secondEntry;
                // Buttons sort by page first, taking 1 when page is absent. Within a page,
                // different y values order by y, and equal y values order by x. For example, {page
                // 1, y 2, x 5} against {page 1, y 2, x 3} returns 5 − 3 = 2, so the second button
                // comes first.
                if (leftButton.optInt("page", 1) != rightButton.optInt("page", 1)) {
                    return leftButton.optInt("page", 1) - rightButton.optInt("page", 1);
                }
                String axis = leftButton.optInt("y") == rightButton.optInt("y") ? "x" : "y";
                return leftButton.optInt(axis) - rightButton.optInt(axis);
            case 14:
                return ((n.o_2) secondEntry).i - ((n.o_2) firstEntry).i;
            case 15:
                Integer leftFormat = (Integer) firstEntry;
                Integer rightFormat = (Integer) secondEntry;
                // The value -1 sorts before every other value, and two -1 values are equal; the
                // rest sort ascending, so 3, -1, 1 becomes -1, 1, 3.
                if (leftFormat.intValue() == -1) {
                    return rightFormat.intValue() != -1 ? -1 : 0;
                } else if (rightFormat.intValue() == -1) {
                    return 1;
                } else {
                    return leftFormat.intValue() - rightFormat.intValue();
                }
            case 16:
                // Each list is keyed by its first element's m field.
                H.f_2 leftHeader = (H.f_2) ((List) firstEntry).get(0);
                H.f_2 rightHeader = (H.f_2) ((List) secondEntry).get(0);
                return Integer.compare(leftHeader.m, rightHeader.m);
            case 17:
                return ((H.e_2) Collections.max((List) firstEntry)).c((H.e_2) Collections.max((List) secondEntry));
            case 18:
                List ftl = (List) firstEntry;
                List ltf = (List) secondEntry;
                // The chain compares in turn: the result of H.o_2.c on the two lists' maxima under
                // mode 20, checked against 0; then the list sizes; then those maxima under mode
                // 21. A later key counts only when every earlier one ties.
                return ComparisonChain.start().compare(H.o_2.c(
                    (H.o_2) Collections.max(ftl, new KeyComparator(20)),
                    (H.o_2) Collections.max(ltf, new KeyComparator(20))), 0)
                    .compare(ftl.size(), ltf.size())
                    .compare((H.o_2) Collections.max(ftl, new KeyComparator(21)),
                        (H.o_2) Collections.max(ltf, new KeyComparator(21)),
                        new KeyComparator(21)).result();
            case 19:
                return ((H.l_2) ((List) firstEntry).get(0)).c((H.l_2) ((List) secondEntry).get(0));
            case 20:
                return H.o_2.c((H.o_2) firstEntry, (H.o_2) secondEntry);
            case 21:
                H.o_2 frameLayout = (H.o_2) firstEntry;
                H.o_2 otherLeft = (H.o_2) secondEntry;
                // Only the first entry's l, o and m.y flags decide the ordering. When both l and o
                // hold, r and q_3 use H.p_2.i as is; otherwise they use it reversed. When m.y
                // holds, q_3 is first compared under the reversed H.p_2.i.
                Ordering baseline = (frameLayout.l && frameLayout.o) ?
                    H.p_2.i : H.p_2.i.reverse();
                ComparisonChain order = frameLayout.m.y ?
                    ComparisonChain.start().compare(Integer.valueOf(frameLayout.q_3), Integer.valueOf(otherLeft.q_3), H.p_2.i.reverse()) :
                    ComparisonChain.start();
                return order.compare(frameLayout.r, otherLeft.r, baseline)
                    .compare(frameLayout.q_3, otherLeft.q_3, baseline).result();

            case 22:
                // Modes 22 to 25 and the default each sort by a single field, ascending except
                // mode 24, which is descending.
                return ((I.r_2) firstEntry).a - ((I.r_2) secondEntry).a;
            case 23:
                return Float.compare(((I.r_2) firstEntry).c, ((I.r_2) secondEntry).c);
            case 24:
                return Integer.compare(((j0.d_2) secondEntry).b, ((j0.d_2) firstEntry).b);
            case 25:
                return Integer.compare(((q0.d_2) firstEntry).a.b, ((q0.d_2) secondEntry).a.b);
            default:
                return Long.compare(((q0.c_2) firstEntry).b, ((q0.c_2) secondEntry).b);
        }
    }
}
