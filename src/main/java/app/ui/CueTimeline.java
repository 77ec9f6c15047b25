/*
 * Serves timed-text subtitles for playback. The second constructor takes a parsed node tree plus
 * style, region and image maps, and gathers the tree's event times into a sorted long array. The
 * Subtitle methods use that array to find cue indexes, and they ask the tree for the cues active
 * at a time. getCues turns image references into bitmap cues and per-region text into cleaned-up,
 * region-placed text cues. The same five fields hold unrelated values when built through the first
 * constructor, and postSubtitleUpdate casts those values and hands them to a LayoutFillTask on the
 * main handler.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.util.Base64;
import android.util.Pair;
import android.widget.LinearLayout;

import p.Cue;
import p.CueBuilder;
import app.homeassistant.HaClient;
import subtitle.Subtitle;
import timedtext.DeletedTextSpan;
import timedtext.Region;
import timedtext.TimedTextNode;
import util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;

public final class CueTimeline implements Subtitle {
    /**
     * Holds the root TimedTextNode for the Subtitle methods, or a Map for postSubtitleUpdate,
     * depending on which constructor filled it.
     */
    public final Object timeline;
    /**
     * When built from a node tree, this holds event times in microseconds, ascending and without
     * duplicates; getCueIndex, getEventTime and getEventCount all cast it to long[].
     */
    public final Object eventTimes;
    public final Object styleMap;
    public final Object regionMap;
    /**
     * For getCues this maps an image id to a Base64 string, looked up with the second element of
     * each image pair.
     */
    public final Object imageData;

    public CueTimeline(Serializable timeline, Serializable eventTimes, Object styleMap, Object regionMap, Object imageData) {
        this.timeline = timeline;
        this.eventTimes = eventTimes;
        this.styleMap = styleMap;
        this.regionMap = regionMap;
        this.imageData = imageData;
    }

    /**
     * Works only on an instance from the first constructor holding two Maps, a LinearLayout, an
     * HaClient and a JSONArray; any other contents fail these casts with ClassCastException before
     * anything is posted.
     */
    public void postSubtitleUpdate() {
        Handler handler = UiHelpers.mainHandler;
        Map firstMap = (Map) this.timeline;
        Map secondMap = (Map) this.eventTimes;
        LinearLayout container = (LinearLayout) this.styleMap;
        HaClient client = (HaClient) this.regionMap;
        JSONArray items = (JSONArray) this.imageData;
        handler.post(new LayoutFillTask(container, client, items, firstMap, secondMap, 1));
    }

    @Override
    public int getCueIndex(long positionUs) {
        long[] times = (long[]) this.eventTimes;
        // Relies on eventTimes being sorted ascending, which the node-tree constructor guarantees
        // through its TreeSet; an index at or past the array length means no event is left,
        // reported as -1.
        int index = Util.binarySearchCeil(times, positionUs, false);
        if (index >= times.length) {
            return -1;
        }
        return index;
    }

    @Override
    public long getEventTime(int index) {
        return ((long[]) this.eventTimes)[index];
    }

    @Override
    public List<Cue> getCues(long timeUs) {
        TimedTextNode root = (TimedTextNode) this.timeline;
        ArrayList<Pair> bitmapInfos = new ArrayList<>();
        // Each pair gathered here holds a region id first and an image id second; text goes into a
        // TreeMap, so text cues come out ordered by region id.
        root.collectImages(timeUs, root.regionId, bitmapInfos);
        TreeMap<String, CueBuilder> treeMap = new TreeMap<>();
        root.collectTextByRegion(timeUs, false, root.regionId, treeMap);
        Map styles = (Map) this.styleMap;
        Map regions = (Map) this.regionMap;
        // Styles are applied to the builders in place before any builder is read below.
        root.applyStyles(timeUs, styles, regions, root.regionId, treeMap);
        ArrayList arrayList = new ArrayList();
        // Bitmap cues are added first, so they precede all text cues in the returned list; images
        // whose id has no entry in imageData are skipped.
        for (Pair pair : bitmapInfos) {
            String str = (String) ((Map) this.imageData).get(pair.second);
            if (str != null) {
                byte[] bArrDecode = Base64.decode(str, 0);
                Bitmap bitmapDecodeByteArray = BitmapFactory.decodeByteArray(bArrDecode, 0, bArrDecode.length);
                Region region = (Region) regions.get(pair.first);
                arrayList.add(new Cue(null, null, null, bitmapDecodeByteArray, region.line, 0, region.lineAnchor, region.position, 0, Integer.MIN_VALUE, -3.4028235E38f, region.width, region.height, false, -16777216, region.verticalType, 0.0f));
            }
        }
        for (Map.Entry<String, CueBuilder> entry : treeMap.entrySet()) {
            Region region = (Region) regions.get(entry.getKey());
            CueBuilder cueBuilder = entry.getValue();
            CharSequence charSequence = cueBuilder.text;
            // The builder text must be a SpannableStringBuilder, since the cleanup below edits it
            // in place.
            SpannableStringBuilder spannableStringBuilder = (SpannableStringBuilder) charSequence;
            // drop text covered by deletion spans
            for (DeletedTextSpan span : spannableStringBuilder.getSpans(0, spannableStringBuilder.length(), DeletedTextSpan.class)) {
                spannableStringBuilder.replace(spannableStringBuilder.getSpanStart(span), spannableStringBuilder.getSpanEnd(span), "");
            }
            // collapse runs of spaces into one
            for (int i = 0; i < spannableStringBuilder.length(); i++) {
                if (spannableStringBuilder.charAt(i) == ' ') {
                    int i2 = i + 1;
                    int i3 = i2;
                    while (i3 < spannableStringBuilder.length() && spannableStringBuilder.charAt(i3) == ' ') {
                        i3++;
                    }
                    int i4 = i3 - i2;
                    if (i4 > 0) {
                        spannableStringBuilder.delete(i, i4 + i);
                    }
                }
            }
            // After collapsing, at most one leading space can remain, so a single delete removes
            // it.
            if (spannableStringBuilder.length() > 0 && spannableStringBuilder.charAt(0) == ' ') {
                spannableStringBuilder.delete(0, 1);
            }
            // strip spaces around line breaks and at the ends
            for (int i5 = 0; i5 < spannableStringBuilder.length() - 1; i5++) {
                if (spannableStringBuilder.charAt(i5) == '\n') {
                    int i6 = i5 + 1;
                    if (spannableStringBuilder.charAt(i6) == ' ') {
                        spannableStringBuilder.delete(i6, i5 + 2);
                    }
                }
            }
            if (spannableStringBuilder.length() > 0 && spannableStringBuilder.charAt(spannableStringBuilder.length() - 1) == ' ') {
                spannableStringBuilder.delete(spannableStringBuilder.length() - 1, spannableStringBuilder.length());
            }
            for (int i7 = 0; i7 < spannableStringBuilder.length() - 1; i7++) {
                if (spannableStringBuilder.charAt(i7) == ' ') {
                    int i8 = i7 + 1;
                    if (spannableStringBuilder.charAt(i8) == '\n') {
                        spannableStringBuilder.delete(i7, i8);
                    }
                }
            }
            if (spannableStringBuilder.length() > 0 && spannableStringBuilder.charAt(spannableStringBuilder.length() - 1) == '\n') {
                spannableStringBuilder.delete(spannableStringBuilder.length() - 1, spannableStringBuilder.length());
            }
            // Every key in the TreeMap needs a Region in regionMap, because these fields are read
            // without a null check.
            cueBuilder.line = region.line;
            cueBuilder.lineType = region.lineType;
            cueBuilder.lineAnchor = region.lineAnchor;
            cueBuilder.position = region.position;
            cueBuilder.size = region.width;
            cueBuilder.textSizeType = region.textSizeType;
            cueBuilder.textSize = region.textSize;
            cueBuilder.verticalType = region.verticalType;
            arrayList.add(cueBuilder.build());
        }
        return arrayList;
    }

    @Override
    public int getEventCount() {
        return ((long[]) eventTimes).length;
    }

    /**
     * Builds the Subtitle form: styles are wrapped read-only, while the region and image maps are
     * kept as passed.
     */
    public CueTimeline(TimedTextNode result, HashMap styles, HashMap regions, HashMap bitmaps) {
        this.timeline = result;
        this.regionMap = regions;
        this.imageData = bitmaps;
        this.styleMap = Collections.unmodifiableMap(styles);

        // The TreeSet sorts and de-duplicates the times the tree reports, giving the ordered array
        // that the binary search in getCueIndex needs.
        TreeSet sortedTimes = new TreeSet<>();
        int i2 = 0;
        result.collectEventTimes(sortedTimes, false);
        long[] timesUs = new long[sortedTimes.size()];
        Iterator it = sortedTimes.iterator();
        while (it.hasNext()) {
            timesUs[i2] = (Long) it.next();
            i2++;
        }

        this.eventTimes = timesUs;
    }
}
