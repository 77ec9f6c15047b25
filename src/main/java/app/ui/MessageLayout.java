/*
 * Holds the parts of a timed message screen, along with static helpers that build them. addEntry
 * and addBlock append BootLine entries to a list and return the time at which the next line
 * starts. toBannerLines turns text into five rows of block letters, and progress maps a time to a
 * 0 to 1 fraction of a line's duration. cleanText and truncate tidy text before it is placed in a
 * line.
 */
package app.ui;

import app.config.MediaDeviceProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MessageLayout {
    /**
     * Fourteen frames of a three-star bar moving right and then back left. Each frame is six
     * characters wide so the frames line up.
     */
    public static final String[] spinnerFrames = new String[]{"*     ", "**    ", "***   ", " ***  ", "  *** ", "   ***", "    **", "     *", "    **", "   ***", "  *** ", " ***  ", "***   ", "**    "};
    public final MediaDeviceProvider callback;
    public int cursor = 0;
    public final List first;
    public final List<String> banner;
    public int selected = -1;
    public final int bannerUntil;
    public final int splitColumn;
    public final int endTime;

    public MessageLayout(ArrayList arrayList, ArrayList<String> arrayList2, int n, int n2, int n3, MediaDeviceProvider mediaDeviceProvider) {
        this.callback = mediaDeviceProvider;
        // The lists are wrapped, not copied, so later changes to the passed ArrayLists still show
        // through these fields.
        this.first = Collections.unmodifiableList(arrayList);
        this.banner = Collections.unmodifiableList(arrayList2);
        this.bannerUntil = n;
        this.splitColumn = n2;
        this.endTime = n3;
    }

    /**
     * Returns the start n2 plus the gap n4; for example, start 1000 with gap 200 gives 1200. n3 is
     * stored on the line and does not affect the returned time.
     */
    public static int addEntry(ArrayList arrayList, int n, String string, String string2, int n2, int n3, int n4) {
        arrayList.add(new BootLine(n, string, string2, n2, n3, null, 0));
        return n2 + n4;
    }

    public static ArrayList<String> toBannerLines(String string) {
        char[] cArray;
        int n;
        ArrayList<String> arrayList = new ArrayList<String>();
        char[][] cArrayArray = WordSplitter.toBlockLetters(string);
        // Reads exactly five rows, so toBlockLetters must return at least five.
        for (n = 0; n < 5; ++n) {
            cArray = cArrayArray[n];
            arrayList.add(new String(cArray).replace('#', '\u2588'));
        }
        return arrayList;
    }

    public static String cleanText(String string, String string2) {
        if (string == null) {
            return string2;
        }
        StringBuilder stringBuilder = new StringBuilder();
        int n = 0;
        while (n < string.length()) {
            char c = string.charAt(n);
            // Drops control characters below space and DEL and keeps everything else, including
            // non-ASCII. A string that is empty after trimming, such as only tabs and newlines,
            // yields the fallback, as does null.
            if (c >= ' ' && c != '\u007f') {
                stringBuilder.append(c);
            }
            ++n;
        }
        String string3 = stringBuilder.toString().trim();
        return !string3.isEmpty() ? string3 : string2;
    }

    public static String truncate(String string) {
        if (string.length() > 64) {
            // A string longer than 64 chars keeps its first 63 chars plus an ellipsis, so the
            // result is exactly 64 chars.
            return string.substring(0, 63) + "\u2026";
        }
        return string;
    }

    public static int addBlock(ArrayList arrayList, String string, String string2, String string3, int n) {
        // A second text adds 420 to the start of the next line, and a third text sets a 2500 value
        // that is stored on the line but does not move the next start. The next start is n, plus
        // 420 if string2 is present, plus 110: 1000 gives 1530 with string2 and 1110 without it.
        int n3 = string2 != null ? 420 : 0;
        int n4 = string3 != null ? 2500 : 0;
        String string4 = MessageLayout.truncate(string);
        BootLine bootLine = new BootLine(3, string4, string2, n, n3, string3, n4);
        arrayList.add(bootLine);
        int n5 = n + n3;
        int n6 = 110;
        return n5 + n6;
    }

    public static float progress(BootLine bootLine, int n) {
        int n2 = bootLine.duration;
        // A zero or negative duration counts as complete, which also avoids dividing by zero.
        if (n2 <= 0) {
            return 1.0f;
        }
        float f = (float) (n - bootLine.start) / n2;
        // The fraction is clamped. For example, start 1000 and duration 500 give 0.5 at time 1250,
        // 0 at time 900 and 1 at time 1600.
        return Math.max(0.0f, Math.min(1.0f, f));
    }
}
