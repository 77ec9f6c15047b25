package app.ui;

import android.os.SystemClock;
import android.widget.TextView;

import com.dorravio.home.R;

/**
 * Animation frame task that reveals {@code text} over {@code duration} ms, either as a
 * typed prefix with a block cursor or as characters settling out of random glyphs.
 */
public final class TypewriterTask implements Runnable {

    public final long startTime;
    public final long duration;
    public final TextView view;
    public final String text;
    public final int length;
    public final boolean fillBlock;
    public final float[] thresholds;

    public TypewriterTask(long startTime, long duration, TextView view,
                    String text, int length, boolean fillBlock, float[] thresholds) {
        this.startTime = startTime;
        this.duration = duration;
        this.view = view;
        this.text = text;
        this.length = length;
        this.fillBlock = fillBlock;
        this.thresholds = thresholds;
    }

    @Override public void run() {
        // For example, 100 ms into a 200 ms duration gives t = 0.5.
        float t = Math.min(1f, (float) (SystemClock.uptimeMillis() - startTime) / duration);
        // The last frame sets the full text, clears the glyph tag and stops reposting.
        if (t >= 1f) {
            view.setText(text);
            view.setTag(R.id.glyph_css, null);
            return;
        }
        StringBuilder sb = new StringBuilder(length + 1);
        if (fillBlock) {
            // Typed prefix followed by a block cursor
            int shown = (int) (t * length);
            sb.append(text, 0, shown);
            sb.append((char) 9608); // █ cursor
        } else {
            // Progressive reveal with glitch scramble
            for (int i = 0; i < length; i++) {
                char c = text.charAt(i);
                boolean isSpace = (c == ' ');
                // Reveal: once past the per-char threshold, or for spaces
                if (isSpace || t >= thresholds[i]) {
                    sb.append(c);
                } else {
                    // Scramble: random glyph
                    String glyphs = "!<>-_\\/[]{}=+*^?#$%&01";
                    // A new random glyph is picked on every frame.
                    int ri = TypewriterText.random.nextInt(glyphs.length());
                    sb.append(glyphs.charAt(ri));
                }
            }
        }
        view.setText(sb);
        // The task reposts itself until t reaches 1.
        view.postDelayed(this, 33L); // ~30 frames per second
    }
}
