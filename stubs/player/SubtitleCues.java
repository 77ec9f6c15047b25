// Part of the small stand-in for the media library's player (PlaybackEngine), which is not served here:
// the text cues of an SRT or WebVTT subtitle file, looked up by position.
package player;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import p.Cue;

public final class SubtitleCues {
    private static final Pattern TIMING = Pattern.compile(
            "((?:\\d+:)?\\d{1,2}:\\d{2}[,.]\\d{1,3})\\s*-->\\s*((?:\\d+:)?\\d{1,2}:\\d{2}[,.]\\d{1,3})");

    public final ArrayList<long[]> times = new ArrayList<>();
    public final ArrayList<String> texts = new ArrayList<>();

    /** Parses SRT or WebVTT text: a timing line, then text lines up to a blank line. */
    public static SubtitleCues parse(String body) {
        SubtitleCues cues = new SubtitleCues();
        String[] lines = body.replace("\r\n", "\n").replace('\r', '\n').split("\n");
        for (int i = 0; i < lines.length; i++) {
            Matcher m = TIMING.matcher(lines[i]);
            if (!m.find()) {
                continue;
            }
            StringBuilder text = new StringBuilder();
            while (i + 1 < lines.length && !lines[i + 1].trim().isEmpty()) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                // Styling tags such as <i> or <c.yellow> and SRT {\an8} overrides are dropped.
                text.append(lines[++i].replaceAll("<[^>]*>|\\{\\\\[^}]*\\}", ""));
            }
            cues.times.add(new long[] { toMs(m.group(1)), toMs(m.group(2)) });
            cues.texts.add(text.toString());
        }
        return cues;
    }

    private static long toMs(String stamp) {
        String[] parts = stamp.replace(',', '.').split("[:.]");
        long ms = 0;
        for (int i = 0; i < parts.length - 1; i++) {
            ms = ms * 60 + Long.parseLong(parts[i]);
        }
        String frac = (parts[parts.length - 1] + "00").substring(0, 3);
        return ms * 1000 + Long.parseLong(frac);
    }

    /** The cues showing at positionMs, in file order. */
    public ImmutableList<Cue> at(long positionMs) {
        ImmutableList.Builder<Cue> shown = ImmutableList.builder();
        for (int i = 0; i < times.size(); i++) {
            long[] t = times.get(i);
            if (positionMs >= t[0] && positionMs < t[1]) {
                shown.add(new Cue(texts.get(i)));
            }
        }
        return shown.build();
    }
}
