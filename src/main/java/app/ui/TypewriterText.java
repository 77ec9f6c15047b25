/*
 * Reveals text in a TextView over a given duration, giving each character its own partly random
 * reveal time, through a TypewriterTask kept in a view tag so a new call cancels the previous one.
 * Null or empty text, or a duration of zero or less, sets the text at once and clears the tag.
 */
package app.ui;

import android.os.SystemClock;
import android.widget.TextView;

import com.dorravio.home.R;

import java.util.Random;

public abstract class TypewriterText {

    /**
     * One generator shared by all calls provides the per-character jitter.
     */
    public static final Random random = new Random();

    public static void animateText(TextView textView, CharSequence charSequence, long j, boolean z) {
        String str;
        if (charSequence == null) {
            str = "";
        } else {
            str = charSequence.toString();
        }
        // cancel an animation still running on this view
        Object tag = textView.getTag(R.id.jump_score);
        if (tag instanceof Runnable) {
            textView.removeCallbacks((Runnable) tag);
        }
        if (!str.isEmpty() && j > 0) {
            long jUptimeMillis = SystemClock.uptimeMillis();
            int length = str.length();
            // per-character reveal time as a fraction of the duration
            float[] fArr = new float[length];
            for (int i = 0; i < length; i++) {
                float f = i;
                // The base time rises linearly from 0 to 0.35 across the text, and random jitter
                // of up to 0.65 is scaled by a factor that grows from 0.4 toward 1. Example with
                // length 5: the first character is revealed by 0.26 at most, the last between 0.35
                // and 0.922, so the order is loose but later characters tend to come later.
                float f2 = (f * 0.35f) / Math.max(1, length - 1);
                float fNextFloat = random.nextFloat() * 0.65f;
                fArr[i] = Math.min(1.0f, (((f * 0.6f) / Math.max(1, length)) + 0.4f) * fNextFloat + f2);
            }
            TypewriterTask typewriterTask = new TypewriterTask(jUptimeMillis, j, textView, str, length, z, fArr);
            // The task is tagged before it runs so a later call on this view can find and remove
            // it; it runs once right away instead of waiting for a post.
            textView.setTag(R.id.jump_score, typewriterTask);
            typewriterTask.run();
            return;
        }
        textView.setText(str);
        textView.setTag(R.id.jump_score, null);
    }
}
