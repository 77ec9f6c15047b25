/*
 * Shows a horizontal row of TextView buttons for a list of page numbers: a home button, then "‹"
 * and "›" arrows around a window of numbered buttons when there are more than five pages, then a
 * text indicator. The window bounds come from PageLayout.getPageWindow, starting at the 1-based
 * position held in page. setItems stores the list, the selected page and the palette, then
 * rebuilds. nextPage and previousPage move the window and rebuild, passing the index of the child
 * that should take focus. Nothing is drawn until a palette has been set.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.web.PageLayout;

import java.util.ArrayList;
import java.util.List;

public final class PageBar extends LinearLayout {
    public final Activity activity;
    public final float density;
    public final Typeface regularFont;
    public final Typeface boldFont;
    public final ViewRef host;

    /**
     * Page numbers held as Integer objects; rebuild reads them by 1-based window position, hence
     * items.get(i - 1).
     */
    public List items = new ArrayList();
    public int selected;
    /**
     * 1-based position in items where the visible window starts, not a page number.
     */
    public int page = 1;
    public ThemePalette theme;

    public PageBar(Activity activity, float density, Typeface regularFont, Typeface boldFont, ViewRef host) {
        super(activity);
        this.activity = activity;
        this.density = density;
        this.regularFont = regularFont;
        this.boldFont = boldFont;
        this.host = host;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClipChildren(false);
    }

    public final int dp(float value) {
        return Math.round(value * density);
    }

    public final TextView makeLabel(String text, boolean bold) {
        TextView label = new TextView(activity);
        label.setText(text);
        label.setTypeface(bold ? boldFont : regularFont);
        // Pixel units scaled by density give 22 dp-sized text that ignores the system font scale.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22f * density);
        label.setIncludeFontPadding(false);
        label.setSingleLine(true);
        return label;
    }

    public final TextView makeButton(String text, boolean selectedPage, boolean clickable, Runnable handler) {
        TextView button = makeLabel(text, selectedPage);
        button.setGravity(Gravity.CENTER);
        button.setMinWidth(dp(40));
        button.setPadding(dp(10), dp(6), dp(10), dp(6));
        // Non-clickable buttons are muted, the selected page uses the accent, and all others use
        // the foreground; this reads theme, so theme must already be set.
        button.setTextColor(!clickable ? theme.muted
                : selectedPage ? theme.accent
                : theme.foreground);
        button.setFocusable(clickable);
        if (clickable) {
            button.setOnClickListener(new RunnableClickListener(handler, 2));
            button.setOnLongClickListener(new LongClickHandler(1, this));
        }
        // StateListDrawable takes the first matching state, so the focused pill must be added
        // before the catch-all empty state.
        StateListDrawable background = new StateListDrawable();
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(theme.selection);
        pill.setStroke(dp(2), theme.accent);
        background.addState(new int[]{android.R.attr.state_focused}, pill);
        background.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        button.setBackground(background);
        return button;
    }

    public final void rebuild(int focusButton) {
        removeAllViews();
        if (theme == null || items.isEmpty()) {
            return;
        }
        int last = items.size();
        int[] window = PageLayout.getPageWindow(page, last);
        int currentPage = window[0];
        int maxPage = window[1];
        // Arrows appear only for more than five pages; with eight pages both arrows are added.
        boolean hasWindow = last > 5;

        addView(makeButton("⌂", selected == 0, true, new DeferredAction(this, 0)));
        if (hasWindow) {
            addView(makeButton("‹", false, window[2] == 1, new DeferredAction(this, 1)));
        }

        for (int i = currentPage; i <= maxPage; i++) {
            int value = ((Integer) items.get(i - 1)).intValue();
            boolean isLast = i == maxPage;
            boolean isFirst = i == currentPage;
            View button = makeButton(String.valueOf(value), value == selected, true, new DeferredAction2(value, 4, this));
            button.setOnKeyListener(new KeyNavigator(this, isLast, last, isFirst));
            addView(button);
        }

        if (hasWindow) {
            addView(makeButton("›", false, window[3] == 1, new DeferredAction(this, 2)));
        }

        // selected is boxed for indexOf; a value not in items, such as 0 for home, gives -1, so
        // position is 0 and the home indicator is shown. For items [3, 5, 9] with 5 selected, the
        // text starts "2 / 3 · ".
        int selectedIndex = items.indexOf(selected);
        int position = selectedIndex + 1;
        String indicator;
        if (position > 0) {
            int current = selected;
            TvSettings state = host.view.settings;
            indicator = position + " / " + last + " · " + (state != null && current > 0
                    ? PageLayout.getPageName(current, state.widgetConfig) : "");
        } else {
            indicator = last + " · ⌂";
        }

        TextView indicatorLabel = makeLabel(indicator, false);
        indicatorLabel.setTextColor(theme.contrastText);
        indicatorLabel.setPadding(dp(16), 0, 0, 0);
        addView(indicatorLabel);

        // focusButton counts every child, home and "‹" included; setItems passes -1 so that no
        // child is focused.
        if (focusButton >= 0 && focusButton < getChildCount()) {
            getChildAt(focusButton).requestFocus();
        }
    }

    public final void setItems(ArrayList pages, int currentPage, ThemePalette palette) {
        items = pages;
        selected = currentPage;
        theme = palette;
        int index = pages.indexOf(Integer.valueOf(currentPage));
        // index + 1 turns the selected page's list index into a 1-based position, and Math.max
        // maps a missing page (-1) to position 1. Element 0 of the window becomes the new start.
        page = PageLayout.getPageWindow(Math.max(1, index + 1), pages.size())[0];
        rebuild(-1);
    }

    public final void nextPage() {
        int newPage = page + 5;
        // The window moves only if the new start is still inside the list: with 12 pages and page
        // 11, 16 is past the end and nothing changes.
        if (newPage > items.size()) {
            return;
        }
        page = newPage;
        // With arrows, home and "‹" are children 0 and 1, so index 2 is the first numbered button;
        // without arrows it is index 1.
        rebuild(items.size() > 5 ? 2 : 1);
    }

    public final void previousPage() {
        if (page <= 1) {
            return;
        }
        page = Math.max(1, page - 5);
        int[] window = PageLayout.getPageWindow(page, items.size());
        // Index 2 plus the window span is the last numbered button: for a window of 1 to 5 that is
        // child 6, next to the "›" arrow.
        rebuild(2 + (window[1] - window[0]));
    }
}
