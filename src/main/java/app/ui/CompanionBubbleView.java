/*
 * Draws the companion bubble: an orb with a one-line label under it, stacked vertically and sized
 * in density-scaled dp. applySettings reads a TvSettings snapshot to paint and scale the orb,
 * light the unread badge, set the label and park the bubble in a corner of its FrameLayout parent.
 * It also starts the idle animation by posting two PetTicker callbacks on the main-thread handler.
 * resetState cancels every pending callback and zeroes the translations, both when settings turn
 * animation off and on detach, so no ticker outlives the view.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorravio.home.CompanionChatActivity;

public final class CompanionBubbleView extends LinearLayout {
    public final float density;
    public final OrbView orb;
    public final TextView labelView;
    /**
     * Shared by both tickers; resetState clears every message on it, so anything else posted here
     * is dropped on a reset too.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean expanded;
    /**
     * Set when applySettings posts the tickers and cleared by resetState; it stops a second pair
     * from being posted while one runs.
     */
    public boolean animating;
    public boolean idleAnimationEnabled = true;
    public boolean showLabel = true;
    /** Label text shown under the orb: "Grok Bot", or the bot's short name.
     *  Updated from settings in {@link #applySettings}. */
    public String label = "Grok Bot";

    public final long createdAt = System.currentTimeMillis();
    /**
     * Restamped each time applySettings starts the idle animation.
     */
    public long lastShownAt = System.currentTimeMillis();

    /** Idle animation callbacks, started by {@link #applySettings}. */
    public final PetTicker showRunnable = new PetTicker(this, 0);
    /**
     * Mode 0 is posted at once and mode 1 after a random delay by applySettings; both run on
     * handler.
     */
    public final PetTicker hideRunnable = new PetTicker(this, 1);

    public CompanionBubbleView(Context context) {
        super(context);
        // Cached once so dp() can scale every size without rereading display metrics.
        this.density = context.getResources().getDisplayMetrics().density;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setFocusable(false);
        setClickable(true);
        int p = dp(6); setPadding(p, p, p, p);

        orb = new OrbView(context);
        addView(orb, new LinearLayout.LayoutParams(dp(56), dp(56)));
        labelView = new TextView(context);
        labelView.setTextSize(10);
        labelView.setSingleLine(true);
        labelView.setGravity(Gravity.CENTER);
        addView(labelView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentDescription("Grok Bot companion: Blue key, or right from the top bar then OK");
        // Runs only after labelView exists, because it writes the label text and visibility and
        // installs the initial transparent background.
        setExpanded(false);
    }

    /** Paints an orb from the settings: the companion keys first, then the
     *  grok-bot ones, else an orange blob. */
    public static void styleOrb(OrbView orb, TvSettings s) {
        // companionShape wins when non-empty; otherwise a named bot uses its grokbotShape, falling
        // back to "blob", e.g. empty companionShape, a short name and grokbotShape "star" give
        // "star".
        boolean named = s.grokbotShortName != null && !s.grokbotShortName.isEmpty();
        String shape = !s.companionShape.isEmpty() ? s.companionShape
                : named ? (s.grokbotShape != null && !s.grokbotShape.isEmpty()
                ? s.grokbotShape : "blob") : "blob";
        String color = s.companionColor;
        int accent;
        int eye;
        // companionColor sets both accent and eye colour; a non-zero grokbotFill counts only for a
        // named bot, with the eye picked to contrast it; otherwise both come from orange.
        if (!color.isEmpty()) {
            accent = ColorUtils.accentColor(color);
            eye = ColorUtils.colorForName(color);
        } else if (named && s.grokbotFill != 0) {
            accent = s.grokbotFill;
            eye = ColorUtils.contrastingText(accent);
        } else {
            accent = ColorUtils.accentColor("orange");
            eye = ColorUtils.colorForName("orange");
        }
        orb.setShape(accent, shape);
        orb.eyePaint.setColor(eye);
        // eyePaint is changed directly, so a redraw must be requested by hand.
        orb.invalidate();
    }

    public final void applySettings(TvSettings s) {
        ThemePalette palette = ThemePalette.current();
        boolean named = s.grokbotShortName != null && !s.grokbotShortName.isEmpty();
        styleOrb(orb, s);
        idleAnimationEnabled = s.companionAnim;
        showLabel = s.companionBadge;
        // ── Size: uniform ×0.75/×1.0/×1.35 around the base 56 dp orb.
        final String size = OmarchyUtils.normalizeSize(s.companionSize);
        // e.g. "large" gives round(56 × 1.35) = 76 dp, "small" gives 42 dp, and any other
        // normalized value keeps 56 dp.
        final float scale = "small".equals(size) ? 0.75f : "large".equals(size) ? 1.35f : 1.0f;
        final int orbDp = Math.round(56 * scale);
        orb.setLayoutParams(new LinearLayout.LayoutParams(dp(orbDp), dp(orbDp)));
        // Unread dot: lit while the companion prefs hold unread replies for this bot.
        boolean unread = getContext()
                .getSharedPreferences("grokbot_companion", 0)
                .getInt("unread:"
                        + CompanionChatActivity.resolveBotName(s), 0) > 0;
        // Redraws only when the flag flips, so a settings sync with no change costs no repaint.
        if (unread != orb.badgeVisible) { orb.badgeVisible = unread; orb.invalidate(); }
        // Use the bot's short name on the label instead of the generic one.
        label = named ? s.grokbotShortName : "Grok Bot";
        // While expanded the label shows the chat hint instead of the name; it is hidden only when
        // the badge setting is off and the bubble is collapsed.
        labelView.setText(expanded ? "OK: chat" : label);
        labelView.setVisibility(!showLabel && !expanded ? GONE : VISIBLE);
        labelView.setTextColor(palette.brightForeground);
        labelView.setShadowLayer(4, 0, 1, 0xCC000000);

        boolean shown = s.companionOverlay;
        setVisibility(shown ? VISIBLE : GONE);
        // Park in the configured corner, with the configured offsets.
        String corner = s.companionCorner;
        String cv = OmarchyUtils.normalizeCorner(corner);
        // A normalized corner starting with "top" anchors to the top, anything else to the bottom;
        // one ending with "left" anchors to START, anything else to END.
        int vertGrav = cv.startsWith("top") ? Gravity.TOP : Gravity.BOTTOM;
        int horizGrav = cv.endsWith("left") ? Gravity.START : Gravity.END;
        ViewGroup.MarginLayoutParams lp = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, horizGrav | vertGrav);
        // The horizontal margin is offsetX plus 24 dp, unclamped; the vertical one clamps offsetY
        // to 0..240 and adds 70 dp at the top or 196 dp at the bottom, e.g. offsetY 300 in a
        // bottom corner gives 240 + 196 = 436 dp. The same values go on both opposite sides.
        int cx = dp(s.companionOffsetX + 24);
        int cy = dp(Math.max(0, Math.min(240, s.companionOffsetY))
                + (OmarchyUtils.normalizeCorner(corner).startsWith("top") ? 70 : 196));
        lp.setMargins(cx, cy, cx, cy);
        setLayoutParams(lp);
        // (Re)start — or stop — the idle animation: a no-op while it's already running,
        // so a settings sync doesn't reset the timers.
        if (shown && idleAnimationEnabled) {
            // getVisibility reads the value just set from companionOverlay above.
            if (!animating && getVisibility() == VISIBLE) {
                animating = true;
                lastShownAt = System.currentTimeMillis();
                handler.post(showRunnable);
                // Math.random is in [0, 1), so the hide ticker fires 3500 to just under 7000 ms
                // later, e.g. 0.5 gives 5250 ms.
                long remaining = (long) (Math.max(0.0, Math.min(1.0, Math.random())) * 3500.0) + 3500L;
                handler.postDelayed(hideRunnable, remaining);
            }
        } else {
            // Turning the overlay or animation off cancels both tickers and returns the orb to an
            // idle face at zero offset.
            resetState();
            orb.setExpression("idle");
            orb.setOffset(0, 0);
        }
    }

    public final int dp(int v) { return Math.round(v * density); }

    public final void setExpanded(boolean value) {
        expanded = value;
        ThemePalette p = ThemePalette.current();
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(14));
        // Expanded: background at 85% alpha with a 2 dp accent stroke; collapsed: fully
        // transparent with no stroke.
        bg.setColor(value ? ThemePalette.withAlpha(0.85f, p.background) : 0x00000000);
        bg.setStroke(value ? dp(2) : 0, p.hyprlandActiveStart);
        setBackground(bg);
        labelView.setText(value ? "OK: chat" : label);
        labelView.setVisibility(!showLabel && !expanded ? GONE : VISIBLE);
    }

    public final void resetState() {
        animating = false;
        // A null token removes every callback and message on this handler, both tickers included.
        handler.removeCallbacksAndMessages(null);
        orb.setTranslationY(0);
        orb.setEyesOpen(true);
        orb.setEyeScale(1.0f);
        setTranslationX(0);
        setTranslationY(0);
    }

    @Override
    public final void onDetachedFromWindow() {
        // Cancels the tickers first so none keeps running against a view that has left the window.
        resetState();
        super.onDetachedFromWindow();
    }
}
