package app.ui;

import android.widget.TextView;

/**
 * Keyed text with an action; when bound to a view, text changes animate in.
 */
public final class TextUpdate {
    public final String key;
    public boolean dirty;
    public TextView view; // bound view, may be null
    public final ActionHandler action;
    public String text;

    public TextUpdate(String key, String text, ActionHandler action) {
        this.key = key;
        this.text = text;
        this.action = action;
    }

    /**
     * The text is always stored. The 200 ms animation runs only when a view is bound.
     */
    public final void setText(String t) {
        text = t;
        if (view != null) {
            TypewriterText.animateText(view, t, 200L, false);
        }
    }
}
