/*
 * Full-screen TV activity that presents agent activity in one layout chosen by its launch extras:
 * a live agent feed from AgentBoard, a replay of the shift log, a morning briefing built from
 * config sections, or a side-by-side debate. onCreate builds the whole view tree in code and keeps
 * the views in fields, then the show* methods refill those same views, with showPreview,
 * showProgress and setTicker as shared sinks. onResume posts refreshTask and clockTask to the
 * main-thread handler and installs an AgentBoard listener, and onPause removes all of them.
 * onKeyDown routes keys by mode (debate, then briefing, then replay, then live), and fields such
 * as currentAgent, cursor, briefingIndex and debateIndex carry the selection between ticks and key
 * presses.
 */
package com.dorravio.home;

import app.ui.AiOrbView;
import app.ui.AnimatorUpdater;
import app.ui.LinkService;
import app.ui.BlinkTask2;
import app.ui.DeferredAction2;
import app.ui.DelayedTask;
import app.ui.HomeUtils;
import app.ui.KeyComparator;
import app.ui.LedTask;
import app.ui.LiveActivityTask;
import app.ui.ProgressBarView2;
import app.ui.ThemePalette;
import app.ui.TvSettings;

import app.web.AgentBoard;
import app.web.Debates;
import app.web.ShiftUtil;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveActivity extends Activity {
    /**
     * Read once from the "replay" extra in onCreate; it picks the replay widgets, the replay event
     * load and the replay branch of onKeyDown.
     */
    public boolean replay;
    /**
     * Replay events, each with at, agent, kind, text and detail keys, sorted in onCreate; cursor
     * indexes into this list and showEvent clamps it into range.
     */
    public ArrayList<JSONObject> events = new ArrayList<>();
    public int cursor;
    /**
     * Replay speed factor, cycled 1 → 2 → 4 → 1 by the fast-forward key and shown in playLabel
     * when above 1.
     */
    public int playSpeed = 1;
    /**
     * paused is toggled by OK during replay; finished is set when the replay list is empty and
     * cleared by skipToAlert, and while it is set showEvent leaves playLabel alone.
     */
    public boolean paused, finished;
    /**
     * Bound to the main looper so posted tasks and preview callbacks run on the UI thread, where
     * views may be touched.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Name of the agent on screen; refreshLive stores "·" when no agents are listed, so the
     * fallback focusAgent("AI") animation runs once per empty period instead of every tick.
     */
    public String currentAgent = "";
    /**
     * agentSince marks when focus last changed and drives the 12 s round-robin turn;
     * agentHoldUntil is set 30 s ahead by a manual left/right choice and pins that agent until
     * then.
     */
    public long agentSince, agentHoldUntil;
    /**
     * Selected card in debate mode and shown section in briefing mode; both are clamped before use
     * because the underlying lists can shrink between calls.
     */
    public int debateIndex, briefingIndex;
    /**
     * Time the briefing section last changed, by key or by the 9 s auto-advance in showBriefing.
     */
    public long sectionChangedAt;
    /**
     * Empty when the "mode" extra is absent, so the equals checks fall through to live or replay
     * behavior.
     */
    public String mode = "";
    /**
     * Taken from the "arg" extra, or filled in by findOpenDebate once it finds an open debate,
     * after which later calls take the direct lookup.
     */
    public String debateId = "";
    public LinearLayout debateRow;
    public LinearLayout contentRow;
    public TextView modeBadge;

    /**
     * With a known id the debate is fetched directly and that result is returned as is; an empty
     * id or a thrown lookup falls to a full scan. Example: debates A (open), B (closed), C (open)
     * in iteration order return C and store C's id.
     */
    public final JSONObject findOpenDebate() {
        try {
            if (!debateId.isEmpty()) return Debates.getDebate(debateId);
        } catch (Exception e) {}
        JSONObject open;
        // The scan holds the Debates class lock while iterating debates. If several debates are open,
        // the last one in iteration order wins.
        synchronized (Debates.class) {
            open = null;
            for (JSONObject debate : Debates.debates.values()) {
                if ("open".equals(debate.optString("state"))) open = debate;
            }
        }
        if (open != null) debateId = open.optString("id");
        return open;
    }
    /**
     * Time of the last left/right press in debate mode; OK is ignored for 1500 ms after it, so a
     * quick move followed by OK does not vote for a card the viewer has not yet seen.
     */
    public long lastDebateKeyTime;

    public String tickerText = "";
    public ValueAnimator tickerAnimator;
    public AiOrbView orbView;
    public TextView agentName, agentLine, screenBadge;
    public TextView breakingBanner;
    public View progressFill, progressTrack;
    public TextView progressLabel;
    public ProgressBarView2 timeline;
    public TextView playLabel, timestampText;

    public TextView headerTitle, headerSubtitle;
    public LinearLayout headerRow;
    public TextView ticker, agentStrip, clockText, hintText;
    public FrameLayout tickerContainer;
    public ImageView previewImage;
    public TextView diffText;
    public String previewUrl = "";
    public ThemePalette theme;

    /**
     * All views are built and attached before the replay, briefing and debate setup below, because
     * those steps write text into them at once.
     */
    @Override public final void onCreate(Bundle b) {
        super.onCreate(b);
        // A TV screen showing a passive feed would otherwise dim or sleep while no keys are
        // pressed.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        replay = getIntent().getBooleanExtra("replay", false);
        // Absent extras become empty strings so the later equals and isEmpty checks never see
        // null.
        mode = getIntent().getStringExtra("mode") == null ? "" : getIntent().getStringExtra("mode");
        debateId = getIntent().getStringExtra("arg") == null ? "" : getIntent().getStringExtra("arg");
        theme = ThemePalette.current();
        FrameLayout root = new FrameLayout(this);
        // Diagonal three-stop gradient from the theme's background shades behind every panel.
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[]{theme.darkerBackground, theme.background, theme.darkBackground}));

        // top badges
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        // Default LIVE or REPLAY label; briefing and debate modes overwrite its text and color
        // further down.
        modeBadge = newLabel(17, Color.WHITE, true);
        modeBadge.setText(replay ? "▶ REPLAY" : "● LIVE");
        modeBadge.setBackground(roundedBackground(dp(3), replay ? theme.blue : 0xFFD7263D));
        modeBadge.setPadding(dp(12), dp(4), dp(12), dp(4));
        top.addView(modeBadge);
        TextView newsBadge = newLabel(19, theme.background, true);
        newsBadge.setText("AI LIVE");
        newsBadge.setBackground(roundedBackground(dp(3), theme.accent));
        newsBadge.setPadding(dp(12), dp(4), dp(12), dp(4));
        LinearLayout.LayoutParams nbLp = new LinearLayout.LayoutParams(-2, -2);
        nbLp.leftMargin = dp(6);
        top.addView(newsBadge, nbLp);
        // frameParams takes width, height, gravity, then left, top, right and bottom margins; -2
        // and -1 are WRAP_CONTENT and MATCH_PARENT.
        root.addView(top, frameParams(-2, -2, Gravity.TOP | Gravity.START, dp(36), dp(24), 0, 0));

        // clock + brand
        LinearLayout right = new LinearLayout(this);
        right.setOrientation(LinearLayout.VERTICAL);
        right.setGravity(Gravity.END);
        clockText = newLabel(22, theme.brightForeground, true);
        clockText.setBackground(roundedBackground(dp(3), 0x66000000));
        clockText.setPadding(dp(10), dp(2), dp(10), dp(2));
        right.addView(clockText);
        TextView brand = newLabel(14, theme.brightForeground, true);
        brand.setText("DorraVio"); brand.setAlpha(0.45f);
        right.addView(brand);
        root.addView(right, frameParams(-2, -2, Gravity.TOP | Gravity.END, 0, dp(22), dp(36), 0));

        // agent strip
        agentStrip = newLabel(15, theme.foreground, false);
        agentStrip.setSingleLine(true); agentStrip.setEllipsize(TextUtils.TruncateAt.END);
        // The dp(160) right margin keeps the agent strip clear of the clock column in the
        // top-right corner.
        root.addView(agentStrip, frameParams(-1, -2, Gravity.TOP, dp(36), dp(70), dp(160), 0));

        // focus column (left)
        contentRow = new LinearLayout(this);
        // Local alias of the field; debate mode later hides this row and adds debateRow to the
        // same parent at nearly the same place.
        LinearLayout contentRow = this.contentRow;
        contentRow.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(contentRow, frameParams(-1, -1, Gravity.TOP, dp(36), dp(104), dp(36), dp(176)));
        LinearLayout focus = new LinearLayout(this);
        focus.setOrientation(LinearLayout.VERTICAL);
        focus.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weights 1.15 and 1.85 splits the row's width between the focus column
        // and the preview panel in that ratio.
        contentRow.addView(focus, new LinearLayout.LayoutParams(0, -1, 1.15f));

        orbView = new AiOrbView(this);
        focus.addView(orbView, new LinearLayout.LayoutParams(dp(128), dp(128)));
        agentName = newLabel(38, theme.brightForeground, true);
        agentName.setSingleLine(true); agentName.setEllipsize(TextUtils.TruncateAt.END);
        agentName.setPadding(0, dp(10), dp(16), 0);
        focus.addView(agentName);
        agentLine = newLabel(21, theme.foreground, false);
        agentLine.setMaxLines(3); agentLine.setEllipsize(TextUtils.TruncateAt.END);
        agentLine.setPadding(0, 0, dp(16), 0);
        focus.addView(agentLine);

        // progress bar
        FrameLayout bar = new FrameLayout(this);
        progressTrack = new View(this);
        progressTrack.setBackground(roundedBackground(dp(3), theme.lighterBackground));
        bar.addView(progressTrack, new FrameLayout.LayoutParams(-1, dp(6)));
        progressFill = new View(this);
        progressFill.setBackground(roundedBackground(dp(3), theme.accent));
        // The fill starts at zero width; showProgress sizes it later from a percent once the track
        // can be measured.
        bar.addView(progressFill, new FrameLayout.LayoutParams(0, dp(6)));
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(-1, dp(6));
        barLp.topMargin = dp(12); barLp.rightMargin = dp(24);
        focus.addView(bar, barLp);
        progressLabel = newLabel(14, theme.muted, false);
        progressLabel.setPadding(0, dp(6), 0, 0);
        focus.addView(progressLabel);

        // preview panel (right)
        FrameLayout preview = new FrameLayout(this);
        GradientDrawable pBg = roundedBackground(dp(6), theme.darkerBackground);
        pBg.setStroke(dp(3), theme.muted);
        preview.setBackground(pBg);
        preview.setPadding(dp(14), dp(14), dp(14), dp(14));
        LinearLayout.LayoutParams prevLp = new LinearLayout.LayoutParams(0, -1, 1.85f);
        prevLp.topMargin = dp(18);
        contentRow.addView(preview, prevLp);
        previewImage = new ImageView(this);
        previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Image and text share the frame below screenBadge; showPreview blanks one whenever it
        // fills the other, so they never overlap with content.
        preview.addView(previewImage, frameParams(-1, -1, Gravity.TOP, 0, dp(18), 0, 0));
        diffText = newLabel(14, theme.foreground, false);
        diffText.setTypeface(Typeface.MONOSPACE);
        preview.addView(diffText, frameParams(-1, -1, Gravity.TOP, 0, dp(18), 0, 0));
        screenBadge = newLabel(12, theme.background, true);
        screenBadge.setBackground(roundedBackground(dp(2), theme.muted));
        screenBadge.setPadding(dp(8), dp(1), dp(8), dp(1));
        preview.addView(screenBadge, frameParams(-2, -2, Gravity.TOP | Gravity.START, 0, 0, 0, 0));

        // replay / breaking banner
        breakingBanner = newLabel(20, Color.WHITE, true);
        breakingBanner.setBackground(roundedBackground(0, 0xFFD7263D));
        breakingBanner.setPadding(dp(18), dp(8), dp(18), dp(8));
        breakingBanner.setSingleLine(true);
        breakingBanner.setEllipsize(TextUtils.TruncateAt.END);
        // Hidden until an agent is waiting on a question, a replay event is queued, or debate mode
        // shows its prompt.
        breakingBanner.setVisibility(View.GONE);
        root.addView(breakingBanner, frameParams(-1, -2, Gravity.BOTTOM, dp(36), 0, dp(36), dp(130)));

        // bottom headline row
        headerRow = new LinearLayout(this);
        // Local alias of the field; focusAgent and showBriefing slide this row in from the left.
        LinearLayout headlineRow = this.headerRow;
        headlineRow.setGravity(Gravity.CENTER_VERTICAL);
        headerTitle = newLabel(20, theme.background, true);
        headerTitle.setBackground(roundedBackground(0, theme.accent));
        headerTitle.setPadding(dp(16), dp(8), dp(16), dp(8));
        headerTitle.setSingleLine(true);
        headlineRow.addView(headerTitle);
        headerSubtitle = newLabel(19, theme.background, false);
        headerSubtitle.setBackground(roundedBackground(0, theme.brightForeground));
        headerSubtitle.setPadding(dp(16), dp(8), dp(16), dp(8));
        headerSubtitle.setSingleLine(true);
        headerSubtitle.setEllipsize(TextUtils.TruncateAt.END);
        // Weight 1 gives the subtitle all width left over after the title, and ellipsizes anything
        // longer.
        headlineRow.addView(headerSubtitle, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(headlineRow, frameParams(-1, -2, Gravity.BOTTOM, dp(36), 0, dp(120), dp(80)));

        // replay controls + timeline
        timeline = new ProgressBarView2(this, this);
        // Timeline, play label and timestamp only appear in replay; showEvent invalidates the
        // timeline on every step.
        timeline.setVisibility(replay ? View.VISIBLE : View.GONE);
        root.addView(timeline, frameParams(-1, dp(20), Gravity.BOTTOM, dp(36), 0, dp(36), dp(140)));
        playLabel = newLabel(30, Color.WHITE, true);
        playLabel.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        playLabel.setShadowLayer(dp(2), dp(2), dp(2), 0xCC000000);
        playLabel.setVisibility(replay ? View.VISIBLE : View.GONE);
        root.addView(playLabel, frameParams(-2, -2, Gravity.TOP | Gravity.END, 0, dp(92), dp(40), 0));
        timestampText = newLabel(20, Color.WHITE, true);
        timestampText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        timestampText.setShadowLayer(dp(2), dp(2), dp(2), 0xCC000000);
        timestampText.setVisibility(replay ? View.VISIBLE : View.GONE);
        root.addView(timestampText, frameParams(-2, -2, Gravity.BOTTOM | Gravity.END, 0, 0, dp(40), dp(166)));

        // ticker tape
        LinearLayout tickerWrap = new LinearLayout(this);
        tickerWrap.setBackground(roundedBackground(0, 0xEE000000));
        tickerWrap.setGravity(Gravity.CENTER_VERTICAL);
        TextView tag = newLabel(17, Color.WHITE, true);
        tag.setText(replay ? "TAPE" : "NEWS");
        tag.setBackground(roundedBackground(0, replay ? theme.blue : 0xFFD7263D));
        tag.setPadding(dp(14), dp(8), dp(14), dp(8));
        tickerWrap.addView(tag);
        tickerContainer = new FrameLayout(this);
        // Clipping hides the ticker while its translation places it outside the container during
        // the scroll.
        tickerContainer.setClipChildren(true);
        ticker = newLabel(18, Color.WHITE, false);
        ticker.setSingleLine(true);
        // Wrap-content width lets setTicker measure the full single-line text width it needs for
        // the scroll distance.
        tickerContainer.addView(ticker, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_VERTICAL));
        tickerWrap.addView(tickerContainer, new LinearLayout.LayoutParams(0, -1, 1));
        root.addView(tickerWrap, frameParams(-1, -2, Gravity.BOTTOM, 0, 0, 0, dp(28)));
        hintText = newLabel(13, theme.muted, false);
        hintText.setText(replay
            ? "OK ⏯   ▶▶ ×2   ◀ ▶ highlights   BACK"
            : "◀ ▶ camera   OK " + getString(R.string.watch_on_led) + "   BACK");
        root.addView(hintText, frameParams(-2, -2, Gravity.BOTTOM | Gravity.START, dp(36), 0, 0, dp(6)));

        // The tree is attached here, before the mode branches, so later layout-dependent reads
        // happen on a live window.
        setContentView(root);

        // Replay mode turns the shift's log and queued questions into one event list.
        replayLoad:
        if (replay) {
            JSONObject shift;
            try {
                // If the shift view cannot be read, the labelled block is left early, events stays
                // empty and no replay content is shown.
                shift = ShiftUtil.shiftView(TvSettings.readConfigJson(this), System.currentTimeMillis());
            } catch (Exception e) {
                break replayLoad;
            }
            ArrayList<JSONObject> all = new ArrayList<>();
            JSONArray log = shift.optJSONArray("log");
            JSONArray queue = shift.optJSONArray("queue");
            // Log entries are reshaped into the common event form: "level" becomes "kind" and a
            // missing detail becomes an empty string.
            for (int i = 0; log != null && i < log.length(); i++) {
                JSONObject e = log.optJSONObject(i);
                // Each entry is wrapped in its own try, so a failing entry is skipped without
                // losing the rest of the list.
                try { all.add(new JSONObject().put("at", e.optLong("at")).put("agent", e.optString("agent"))
                    .put("kind", e.optString("level")).put("text", e.optString("text")).put("detail", e.optString("detail", ""))); } catch (Exception ex) {}
            }
            // Queued questions become events of kind "queued", which skipToAlert treats as stops
            // and showEvent shows in the banner.
            for (int i = 0; queue != null && i < queue.length(); i++) {
                JSONObject q = queue.optJSONObject(i);
                try { all.add(new JSONObject().put("at", q.optLong("at")).put("agent", q.optString("agent"))
                    .put("kind", "queued").put("text", q.optString("title")).put("detail", q.optString("detail", ""))); } catch (Exception ex) {}
            }
            // Both sources are merged into one list and sorted with KeyComparator(2) before
            // replacing events.
            all.sort(new KeyComparator(2));
            events = all;
            cursor = 0;
            // An empty replay shows a quiet message and STOP; OK then cannot reach the shift
            // screen because the events-not-empty check fails, so it only toggles paused.
            if (all.isEmpty()) {
                agentName.setText(getString(R.string.quiet_night));
                agentLine.setText(getString(R.string.nothing_ran));
                headerTitle.setText("REPLAY");
                headerSubtitle.setText(getString(R.string.nothing_ran));
                playLabel.setText("STOP ■");
                finished = true;
            }
        }
        // Briefing mode restyles the badge and hint, starts at section 0 and resets the section
        // timer so the first showBriefing does not advance at once.
        if ("briefing".equals(mode)) {
            modeBadge.setText("◆ MORNING");
            modeBadge.setBackground(roundedBackground(dp(3), theme.yellow));
            hintText.setText("◀ ▶ news   OK →   BACK");
            briefingIndex = 0;
            sectionChangedAt = System.currentTimeMillis();
            JSONObject br = TvSettings.readConfigJson(this).optJSONObject("briefing");
            // The spoken line is sent only when it is non-empty and a LinkService instance exists.
            if (br != null && !br.optString("say").isEmpty()) {
                String say = br.optString("say");
                LinkService analytics = LinkService.instance;
                if (analytics != null) analytics.sendTicker(say);
            }
            // Focuses the briefing author, or "AI" when no briefing or no "by" is configured.
            focusAgent(br != null ? br.optString("by", "AI") : "AI");
            showBriefing();
        }
        if ("debate".equals(mode)) {
            modeBadge.setText("◆ DEBATE");
            modeBadge.setBackground(roundedBackground(dp(3), theme.brightMagenta));
            hintText.setText("◀ ▶ answer   OK " + getString(R.string.watch_debate) + "   BACK");
            // Debate mode replaces the focus/preview row with debateRow in the same parent, with a
            // slightly lower top margin, and showDebate fills it.
            contentRow.setVisibility(View.GONE);
            debateRow = new LinearLayout(this);
            ((FrameLayout) contentRow.getParent()).addView(debateRow, frameParams(-1, -1, Gravity.TOP, dp(36), dp(110), dp(36), dp(176)));
            showDebate();
        }
    }

    /**
     * Converts density-independent pixels to whole pixels; on a density of 2.0, dp(12) gives 24.
     */
    public final int dp(float d) { return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, d, getResources().getDisplayMetrics())); }

    // A repeat launch (SINGLE_TOP) builds the screen again from the new intent's mode, replay and arg.
    @Override public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // recreate discards the current views and runs onCreate again, which rereads the extras
        // from the intent set just above.
        recreate();
    }

    @Override public final void onResume() {
        super.onResume();
        // Both tasks go on the main handler here and are removed in onPause, so they are queued
        // only while the screen is resumed.
        handler.post(refreshTask);
        handler.post(clockTask);
        orbView.attached = true;
        orbView.invalidate();
        // Installs a fresh LiveActivityTask as the board listener; onPause clears it so the board
        // does not hold a paused screen.
        AgentBoard.INSTANCE.listener = new LiveActivityTask(this, 0);
    }
    @Override public final void onPause() {
        handler.removeCallbacks(refreshTask);
        handler.removeCallbacks(clockTask);
        AgentBoard.INSTANCE.listener = null;
        if (tickerAnimator != null) tickerAnimator.cancel();
        // Clearing tickerText makes the next setTicker call restart the animation even if the text
        // is unchanged after resuming.
        tickerText = "";
        orbView.attached = false;
        super.onPause();
    }

    /**
     * Each focus change replays the slide and fade, then gives the orb up to two initials and a
     * ring color picked from the agent name.
     */
    public final void focusAgent(String agent) {
        // Camera move: headline row glides in from the left, content fades in.
        float off = -(headerRow.getWidth() > 0 ? headerRow.getWidth() : getResources().getDisplayMetrics().widthPixels) - dp(40);
        headerRow.setTranslationX(off);
        headerRow.animate().translationX(0).setDuration(450).setInterpolator(new DecelerateInterpolator()).start();
        contentRow.setAlpha(0.2f);
        contentRow.animate().alpha(1).setDuration(350).start();
        // Orb avatar with the agent's initials.
        String a = agent == null ? "" : agent.trim();
        StringBuilder init = new StringBuilder();
        // Words are split on whitespace, middle dot, underscore or hyphen; "build_bot" gives "BB",
        // "x" gives "X", and an empty name falls back to "AI".
        for (String word : a.split("[\\s·_-]+")) {
            if (!word.isEmpty() && init.length() < 2) init.appendCodePoint(word.codePointAt(0));
        }
        orbView.label = init.length() == 0 ? "AI" : init.toString().toUpperCase(Locale.ROOT);
        ThemePalette orbTheme = orbView.palette;
        int[] palette = {orbTheme.accent, orbTheme.brightMagenta, orbTheme.blue, orbTheme.cyan,
            orbTheme.green, orbTheme.magenta, orbTheme.yellow};
        // Masking the sign bit keeps the modulo non-negative, so the same name always lands on the
        // same of the seven palette colors.
        orbView.ringColor = palette[(a.hashCode() & 0x7fffffff) % palette.length];
        orbView.invalidate();
    }

    /**
     * Maps event kinds from the log levels, queue and board to one symbol, with a dot for any
     * other kind; callers pass optString results, which are never null.
     */
    public static String kindIcon(String k) {
        switch (k) {
            case "ok": return "✓";
            case "fail": case "alert": return "✗";
            case "queued": case "ask": return "◆";
            case "answer": return "↩";
            case "talk": return "🎙";
            case "status": return "▶";
            default: return "·";
        }
    }
    /**
     * Latest board snapshot; onKeyDown reads its agent list for manual selection and OK handling,
     * so it stays null until the first successful refresh.
     */
    public JSONObject feed;
    public final DelayedTask refreshTask = new DelayedTask(8, this);
    public final BlinkTask2 clockTask = new BlinkTask2(this);

    /**
     * Updates the clock, takes a snapshot of up to 40 items, picks one agent to focus, then
     * rebuilds the strip and ticker; a failed snapshot leaves only the clock updated.
     */
    public final void refreshLive() {
        long now = System.currentTimeMillis();
        clockText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(now)));
        try { feed = AgentBoard.INSTANCE.snapshot(40, now); }
        catch (Exception e) { return; }
        JSONArray agents = feed.optJSONArray("agents");
        if (agents == null || agents.length() == 0) {
            // The "·" sentinel keeps the fallback focus animation from replaying on every tick
            // while the list stays empty.
            if (!"·".equals(currentAgent)) focusAgent("AI");
            currentAgent = "·";
            agentName.setText("AI LIVE");
            agentLine.setText(getString(R.string.everything_calm));
            headerTitle.setText("AI LIVE");
            headerSubtitle.setText(getString(R.string.everything_calm));
            breakingBanner.setVisibility(View.GONE);
            progressLabel.setText("");
            // -1 hides the progress bar; a null preview shows the empty STUDIO panel.
            showProgress(-1);
            showPreview(null);
            agentStrip.setText("");
            setTicker("");
            orbView.setState(false, false);
            return;
        }
        // Focus selection: asking > busy with fresh work > round-robin.
        JSONObject focus = null, current = null;
        for (int i = 0; i < agents.length(); i++) {
            JSONObject a = agents.optJSONObject(i);
            if (a.optString("agent").equals(currentAgent)) current = a;
            if (focus == null && a.has("waiting")) focus = a;
        }
        if (focus == null || now < agentHoldUntil) {
            JSONObject next = null;
            // Example: agents [A, B, C], A focused for 13 s, B last active 20 min ago, C 1 min
            // ago; step 1 rejects B and step 2 picks C. If none qualifies, next stays null and
            // current is kept.
            if (current == null || (now - agentSince > 12000 && now >= agentHoldUntil)) {
                // Next busy agent in round-robin order, recent activity only.
                int base = 0;
                // When the current agent is gone, base stays 0, so the search starts at index 1
                // and reaches index 0 last.
                for (int i = 0; current != null && i < agents.length(); i++)
                    if (agents.optJSONObject(i).optString("agent").equals(current.optString("agent"))) base = i;
                for (int step = 1; step <= agents.length(); step++) {
                    JSONObject a = agents.optJSONObject((base + step) % agents.length());
                    // 600000 ms is ten minutes; an agent counts as busy if it acted within that
                    // window or has a question waiting.
                    if (now - a.optLong("at") < 600000 || a.has("waiting")) { next = a; break; }
                }
            }
            focus = next != null ? next : current;
        }
        // Last resort when there is no current agent and no busy agent is found.
        if (focus == null) focus = agents.optJSONObject(0);
        // agentSince resets only on a real change, so the 12 s turn timer measures how long one
        // agent has held focus.
        if (!focus.optString("agent").equals(currentAgent)) {
            agentSince = now;
            currentAgent = focus.optString("agent");
            focusAgent(currentAgent);
        }
        showAgent(focus, now);

        StringBuilder strip = new StringBuilder();
        for (int i = 0; i < agents.length(); i++) {
            JSONObject a = agents.optJSONObject(i);
            boolean current2 = a.optString("agent").equals(currentAgent);
            // Strip markers: a diamond for waiting, a filled dot for activity within ten minutes,
            // a hollow dot otherwise.
            String dot = a.has("waiting") ? "◆" : (now - a.optLong("at") < 600000 ? "●" : "○");
            strip.append(current2 ? "▶ " : "").append(dot).append(' ').append(a.optString("agent"))
                 .append("      ");
        }
        agentStrip.setText(strip.toString().trim());

        JSONArray events = feed.optJSONArray("events");
        StringBuilder tape = new StringBuilder();
        // Events are read from the last index back; the 700-char check runs before each append, so
        // the tape can end somewhat longer than 700.
        for (int e = events == null ? -1 : events.length() - 1; e >= 0 && tape.length() < 700; e--) {
            JSONObject ev = events.optJSONObject(e);
            tape.append(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(ev.optLong("at"))))
                .append("  ").append(kindIcon(ev.optString("kind"))).append(' ')
                .append(ev.optString("agent").toUpperCase(Locale.ROOT)).append(" · ")
                .append(ev.optString("text")).append("        ▪        ");
        }
        setTicker(tape.toString());
    }

    /**
     * Fills the focus column, headline, progress, banner, orb and preview from one agent entry;
     * refreshLive calls it each tick and onKeyDown on manual selection.
     */
    public final void showAgent(JSONObject a, long now) {
        String text = a.optString("text").isEmpty() ? "…" : a.optString("text");
        agentName.setText(a.optString("agent"));
        agentLine.setText(text);
        headerTitle.setText(a.optString("agent").toUpperCase(Locale.ROOT));
        headerSubtitle.setText(text);
        // Whole minutes since "since": 5.5 minutes gives 5, and a missing value defaults to now
        // and gives 0.
        long mins = Math.max(0, now - a.optLong("since", now)) / 60000;
        progressLabel.setText(getString(R.string.working_for, mins));
        showProgress(a.optInt("progress", -1));
        JSONObject question = a.optJSONObject("waiting");
        boolean wasVisible = breakingBanner.getVisibility() == View.VISIBLE;
        breakingBanner.setVisibility(question != null ? View.VISIBLE : View.GONE);
        if (question != null) {
            breakingBanner.setText("BREAKING  ◆  " + a.optString("agent") + " " + getString(R.string.act_asked)
                + ": " + question.optString("question") + "   [ OK ]");
            // The slide-in plays only when the banner first appears, so repeated refreshes of the
            // same question do not restart it.
            if (!wasVisible) {
                breakingBanner.setTranslationX(getResources().getDisplayMetrics().widthPixels);
                breakingBanner.animate().translationX(0).setDuration(400)
                    .setInterpolator(new DecelerateInterpolator()).start();
            }
        }
        // First flag: activity within ten minutes; second flag: a question is waiting.
        orbView.setState(now - a.optLong("at") < 600000, question != null);
        showPreview(a.optJSONObject("preview"));
    }

    /**
     * Fills the right panel by preview kind: image, diff, text or chart, with any other kind or
     * null clearing it and showing the STUDIO badge.
     */
    public final void showPreview(JSONObject p) {
        String kind = p == null ? "" : p.optString("kind");
        String title = p == null ? "" : p.optString("title", "");
        screenBadge.setText(kind.isEmpty() ? "STUDIO" : "ON SCREEN" + (title.isEmpty() ? "" : " · " + title));
        screenBadge.setBackground(roundedBackground(dp(2), kind.isEmpty() ? theme.muted : theme.accent));
        if ("image".equals(kind)) {
            diffText.setText("");
            String url = p.optString("url");
            // The image is refetched only when the URL changes, on a separate thread sized to at
            // least 320 × 180 in case the view has not been laid out.
            if (!url.equals(previewUrl)) {
                previewUrl = url;
                previewImage.setImageDrawable(null);
                int w = Math.max(320, previewImage.getWidth()), h = Math.max(180, previewImage.getHeight());
                new Thread(new LedTask(this, url, w, h), "live-preview").start();
            }
        } else {
            previewUrl = "";
            previewImage.setImageDrawable(null);
            if ("diff".equals(kind) || "text".equals(kind)) {
                // Diff text gets green and red line highlighting from AgentQuestionActivity; plain
                // text is shown as is.
                diffText.setText("diff".equals(kind) ? AgentQuestionActivity.highlightDiff(theme.green, theme.red, p.optString("text")) : p.optString("text"));
            } else if ("chart".equals(kind)) {
                JSONArray pts = p.optJSONArray("points");
                double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
                for (int i = 0; i < pts.length(); i++) { lo = Math.min(lo, pts.optDouble(i)); hi = Math.max(hi, pts.optDouble(i)); }
                StringBuilder label = new StringBuilder(p.optString("label")).append("\n\n");
                String bars = "▁▂▃▄▅▆▇█";
                for (int i = 0; i < pts.length(); i++) {
                    // Each point maps to one of eight block characters by round((v − lo) / (hi −
                    // lo) × 7); points [2, 4, 6] give indices 0, 4 and 7, and a flat series uses
                    // index 3 throughout.
                    int idx = hi > lo ? (int) Math.round((pts.optDouble(i) - lo) / (hi - lo) * 7) : 3;
                    label.append(bars.charAt(idx));
                }
                diffText.setText(label.toString());
            } else {
                diffText.setText("");
            }
        }
    }

    /**
     * A text equal to the current one returns at once, so per-tick calls with the same tape do not
     * restart the scroll.
     */
    public final void setTicker(String text) {
        if (text.equals(tickerText)) return;
        tickerText = text;
        ticker.setText(text);
        if (tickerAnimator != null) tickerAnimator.cancel();
        if (text.isEmpty()) return;
        // measure(0, 0) uses unspecified specs, giving the full single-line text width rather than
        // the container width.
        ticker.measure(0, 0);
        int textW = ticker.getMeasuredWidth();
        int containerW = Math.max(1, tickerContainer.getWidth() > 0 ? tickerContainer.getWidth() : getResources().getDisplayMetrics().widthPixels);
        int distance = containerW + textW;
        tickerAnimator = ValueAnimator.ofFloat(containerW, -textW);
        // The text scrolls from the container's right edge until it is fully past the left; at 9
        // ms per pixel, a 1000 px container and 3000 px text give 36000 ms, never below 8000.
        tickerAnimator.setDuration(Math.max(8000, distance * 9L));
        tickerAnimator.setInterpolator(new LinearInterpolator());
        tickerAnimator.setRepeatCount(ValueAnimator.INFINITE);
        // Repeats forever; AnimatorUpdater(this, 1) receives each frame's value until setTicker or
        // onPause cancels the animator.
        tickerAnimator.addUpdateListener(new AnimatorUpdater(this, 1));
        tickerAnimator.start();
    }

    // --- replay ---
    public final void skipToAlert(int direction) {
        finished = false;
        for (int i = cursor + direction; i >= 0 && i < events.size(); i += direction) {
            String kind = events.get(i).optString("kind");
            if ("fail".equals(kind) || "queued".equals(kind)) {
                cursor = i; showEvent(); return;
            }
        }
        cursor = direction >= 0 ? Math.max(0, events.size() - 1) : 0;
        // An empty list leaves cursor at 0 without calling showEvent, which needs at least one
        // event.
        if (!events.isEmpty()) showEvent();
    }

    /**
     * Rereads the briefing config on every call, so edits show up on the next pass; sections
     * rotate every 9 s unless a key reset the timer.
     */
    public final void showBriefing() {
        long now = System.currentTimeMillis();
        clockText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(now)));
        JSONObject config = TvSettings.readConfigJson(this);
        JSONObject br = config.optJSONObject("briefing");
        JSONArray sections = br == null ? null : br.optJSONArray("sections");
        // With no sections only the focus text is set, leaving headline, strip and ticker as they
        // were.
        if (sections == null || sections.length() == 0) {
            agentName.setText("AI LIVE");
            agentLine.setText(getString(R.string.nothing_ran));
            return;
        }
        if (now - sectionChangedAt > 9000) {
            briefingIndex = (briefingIndex + 1) % sections.length();
            sectionChangedAt = now;
            headerRow.setTranslationX(-dp(900));
            headerRow.animate().translationX(0).setDuration(450).start();
        }
        // Clamps the index in case the config now has fewer sections than when the index was set.
        briefingIndex = Math.max(0, Math.min(briefingIndex, sections.length() - 1));
        JSONObject section = sections.optJSONObject(briefingIndex);
        JSONArray lines = section.optJSONArray("lines");
        agentName.setText(br.optString("title"));
        agentLine.setText(br.optString("by"));
        headerTitle.setText(section.optString("title").toUpperCase(Locale.ROOT));
        headerSubtitle.setText(lines != null && lines.length() > 0 ? lines.optString(0) : "");
        StringBuilder body = new StringBuilder();
        for (int i = 0; lines != null && i < lines.length(); i++) {
            body.append("▪ ").append(lines.optString(i)).append("\n\n");
        }
        // The section's lines are passed to showPreview as a text preview, so they appear in the
        // right panel.
        try { showPreview(new JSONObject().put("kind", "text").put("title", section.optString("title"))
            .put("text", body.toString().trim())); } catch (Exception e) {}
        StringBuilder strip = new StringBuilder();
        for (int i = 0; i < sections.length(); i++) {
            strip.append(i == briefingIndex ? "▶ " : "").append(sections.optJSONObject(i).optString("title")).append("      ");
        }
        agentStrip.setText(strip.toString().trim());
        // Progress is the share of sections reached; the 2nd of 4 gives 50.
        showProgress((briefingIndex + 1) * 100 / sections.length());
        progressLabel.setText((briefingIndex + 1) + " / " + sections.length());
        breakingBanner.setVisibility(View.GONE);
        StringBuilder tape = new StringBuilder();
        for (int i = 0; i < sections.length(); i++) {
            JSONArray l = sections.optJSONObject(i).optJSONArray("lines");
            for (int j = 0; l != null && j < l.length(); j++)
                tape.append(sections.optJSONObject(i).optString("title").toUpperCase(Locale.ROOT))
                    .append(" · ").append(l.optString(j)).append("        ▪        ");
        }
        // The ticker cycles every line of every section, each prefixed by its section title.
        setTicker(tape.toString());
        orbView.setState(true, false);
    }

    /**
     * Shows the open debate as one card per entry, redrawn on every call; with no open debate only
     * the headline is set.
     */
    public final void showDebate() {
        clockText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(System.currentTimeMillis())));
        JSONObject debate = findOpenDebate();
        if (debate == null) {
            headerTitle.setText("DEBATE");
            headerSubtitle.setText("—");
            return;
        }
        JSONArray entries = debate.optJSONArray("entries");
        int count = entries == null ? 0 : entries.length();
        // Clamps the index into the entry range; with zero entries it becomes 0.
        debateIndex = Math.max(0, Math.min(debateIndex, Math.max(0, count - 1)));
        headerTitle.setText("THE QUESTION");
        headerSubtitle.setText(debate.optString("topic"));
        String winner = debate.optString("winner", "");
        breakingBanner.setVisibility(View.VISIBLE);
        // Before a winner exists the banner asks for a choice and names the selected agent;
        // afterwards it turns green and names the winner.
        breakingBanner.setBackground(roundedBackground(0, winner.isEmpty() ? 0xFFD7263D : theme.green));
        breakingBanner.setText(winner.isEmpty()
            ? (count == 0 ? ("◆ " + getString(R.string.debate_waiting)) : ("◆ " + getString(R.string.live_choose) + " · OK → " + entries.optJSONObject(debateIndex).optString("agent")))
            : ("🏆 " + winner));

        // Rebuild the side-by-side cards each tick.
        debateRow.removeAllViews();
        for (int i = 0; i < count; i++) {
            JSONObject e = entries.optJSONObject(i);
            boolean focused = i == debateIndex, isWinner = winner.equals(e.optString("agent"));
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable cardBg = roundedBackground(dp(6), theme.darkerBackground);
            // Winner borders are green, the selected card uses the accent, others are muted;
            // winner or selected cards get a 4 dp stroke instead of 2 dp.
            cardBg.setStroke(dp(focused || isWinner ? 4 : 2), isWinner ? theme.green : (focused ? theme.accent : theme.muted));
            card.setBackground(cardBg);
            card.setPadding(dp(16), dp(12), dp(16), dp(12));
            TextView who = newLabel(22, theme.brightForeground, true);
            who.setText((isWinner ? "🏆 " : "") + e.optString("agent"));
            card.addView(who);
            TextView body = newLabel(16, theme.foreground, false);
            body.setText(e.optString("text"));
            body.setPadding(0, dp(8), 0, 0);
            card.addView(body);
            JSONObject preview = e.optJSONObject("preview");
            if (preview != null && ("text".equals(preview.optString("kind")) || "diff".equals(preview.optString("kind")))) {
                TextView diff = newLabel(13, theme.foreground, false);
                diff.setTypeface(Typeface.MONOSPACE);
                boolean isDiff = "diff".equals(preview.optString("kind"));
                CharSequence diffText = isDiff ? AgentQuestionActivity.highlightDiff(theme.green, theme.red, preview.optString("text")) : preview.optString("text");
                diff.setText(diffText);
                diff.setPadding(0, dp(10), 0, 0);
                card.addView(diff);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1);
            // Outer edges get no margin and inner edges 8 dp, so adjacent cards sit 16 dp apart.
            lp.setMargins(i == 0 ? 0 : dp(8), 0, i == count - 1 ? 0 : dp(8), 0);
            debateRow.addView(card, lp);
        }
        StringBuilder strip = new StringBuilder();
        for (int i = 0; i < count; i++)
            strip.append(i == debateIndex ? "▶ " : "").append(entries.optJSONObject(i).optString("agent")).append("      ");
        agentStrip.setText(strip.toString().trim());
        // Debate mode shows no ticker; the empty text also stops any earlier scroll.
        setTicker("");
    }

    /**
     * Shows the event at cursor in every panel; callers only call it when events is non-empty,
     * since the clamp still needs one element.
     */
    public final void showEvent() {
        JSONObject e = events.get(Math.max(0, Math.min(cursor, events.size() - 1)));
        String agent = e.optString("agent");
        if (!agent.equals(currentAgent)) {
            currentAgent = agent;
            focusAgent(currentAgent);
        }
        clockText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(e.optLong("at"))));
        if (!finished) playLabel.setText(paused ? "PAUSE ‖" : (playSpeed > 1 ? "PLAY ▶▶ ×" + playSpeed : "PLAY ▶"));
        timestampText.setText(new SimpleDateFormat("MMM dd yyyy  HH:mm", Locale.getDefault())
            .format(new Date(e.optLong("at"))).toUpperCase(Locale.getDefault()));
        progressLabel.setText((cursor + 1) + " / " + events.size());
        // Example: cursor 4 of 10 events shows "5 / 10" and 50 percent.
        showProgress((cursor + 1) * 100 / events.size());
        String kind = e.optString("kind");
        String what = kindIcon(kind) + " " + e.optString("text");
        agentName.setText(agent);
        agentLine.setText(what);
        headerTitle.setText(agent.toUpperCase(Locale.ROOT));
        headerSubtitle.setText(what);
        boolean ask = "queued".equals(kind);
        breakingBanner.setVisibility(ask ? View.VISIBLE : View.GONE);
        if (ask) breakingBanner.setText("◆  " + agent + " " + getString(R.string.act_asked) + ": " + e.optString("text"));
        orbView.setState(true, ask || "fail".equals(kind));

        String detail = e.optString("detail");
        try {
            // A detail is treated as a diff when it starts with "diff" or contains a line starting
            // with "+", and as plain text otherwise.
            showPreview(detail.isEmpty() ? null : new JSONObject().put("kind",
                (detail.startsWith("diff") || detail.contains("\n+")) ? "diff" : "text").put("text", detail));
        } catch (Exception ig) {}
        timeline.invalidate();
        // Ticker: the events after the current one.
        StringBuilder next = new StringBuilder();
        // The ticker previews the events after the cursor, stopping once it reaches 500
        // characters.
        for (int i = cursor + 1; i < events.size() && next.length() < 500; i++) {
            JSONObject ev = events.get(i);
            next.append(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(ev.optLong("at"))))
                .append("  ").append(kindIcon(ev.optString("kind"))).append(' ')
                .append(ev.optString("agent").toUpperCase(Locale.ROOT)).append(" · ")
                .append(ev.optString("text")).append("        ▪        ");
        }
        setTicker(next.toString());
    }

    /**
     * Debate mode handles its keys first, then briefing, then replay, then live; debate and
     * briefing consume every key except BACK.
     */
    @Override public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if ("debate".equals(mode) && keyCode != KeyEvent.KEYCODE_BACK) {
            JSONObject debate = findOpenDebate();
            JSONArray entries = debate == null ? null : debate.optJSONArray("entries");
            int count = entries == null ? 0 : entries.length();
            // With no entries there is nothing to select, so keys are consumed without action.
            if (count == 0) return true;
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // Left/right wrap around: with 3 entries, left from index 0 gives (0 − 1 + 3) % 3
                // = 2.
                debateIndex = (debateIndex + (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1) + count) % count;
                lastDebateKeyTime = System.currentTimeMillis(); showDebate(); return true;
            }
            // OK votes only while no winner is set and at least 1.5 s after the last left/right
            // press.
            if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) && debate.optString("winner", "").isEmpty()
                && System.currentTimeMillis() - lastDebateKeyTime > 1500) {
                try { LinkService.chooseDebateAnswer(debateIndex, debateId); } catch (Exception e2) {}
                showDebate(); return true;
            }
            return true;
        }
        if ("briefing".equals(mode) && keyCode != KeyEvent.KEYCODE_BACK) {
            JSONObject config = TvSettings.readConfigJson(this);
            JSONObject br = config.optJSONObject("briefing");
            // The count is at least 1, so the modulo below never divides by zero even with no
            // sections configured.
            int count = br == null || br.optJSONArray("sections") == null ? 1 : Math.max(1, br.optJSONArray("sections").length());
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                briefingIndex = (briefingIndex + (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1) + count) % count;
                sectionChangedAt = System.currentTimeMillis(); showBriefing(); return true;
            }
            // OK leaves the briefing.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) { finish(); return true; }
            return true;
        }
        if (replay) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // At the end of a finished replay with events, OK opens the shift screen and
                    // closes this one instead of toggling pause.
                    if (finished && cursor >= events.size() - 1 && !events.isEmpty()) {
                        startActivity(ShiftActivity.createIntent(this, false));
                        finish();
                        return true;
                    }
                    paused = !paused;
                    if (!events.isEmpty()) showEvent();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Speed cycles 1 → 2 → 4 → 1, and the label refreshes right away.
                    playSpeed = playSpeed >= 4 ? 1 : playSpeed * 2;
                    if (!events.isEmpty()) showEvent();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    skipToAlert(-1); return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    skipToAlert(1); return true;
            }
            // Other replay keys, BACK included, get default handling.
            return super.onKeyDown(keyCode, event);
        }

        long now = System.currentTimeMillis();
        JSONArray agents = feed == null ? null : feed.optJSONArray("agents");
        // Live mode: left/right move focus through the agent list with wraparound and pin it for
        // 30 s, so refreshLive does not switch away.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
            && agents != null && agents.length() > 0) {
            int base = 0;
            for (int i = 0; i < agents.length(); i++)
                if (agents.optJSONObject(i).optString("agent").equals(currentAgent)) base = i;
            int next = (base + (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1) + agents.length()) % agents.length();
            JSONObject a = agents.optJSONObject(next);
            currentAgent = a.optString("agent");
            agentHoldUntil = now + 30000;
            agentSince = now;
            focusAgent(currentAgent);
            showAgent(a, now);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            // OK opens the focused agent's pending question.
            if (agents != null) for (int i = 0; i < agents.length(); i++) {
                JSONObject a = agents.optJSONObject(i);
                if (!a.optString("agent").equals(currentAgent) || !a.has("waiting")) continue;
                String askId = a.optJSONObject("waiting").optString("id");
                LinkService analytics = LinkService.instance;
                // Nothing opens if there is no LinkService, its server is not running, or the
                // question has no id.
                if (analytics == null || !analytics.isServerRunning() || askId == null) break;
                for (String[] q : analytics.server.pendingQuestions()) {
                    if (askId.equals(q[0])) {
                        // Question array layout as used here: index 0 matches the id, indices 3, 4
                        // and 5 feed the time, detail and risk, and everything from index 6 on
                        // becomes the answer options.
                        ArrayList<String> options = new ArrayList<>(Arrays.asList(q).subList(6, q.length));
                        JSONObject qPreview = AgentBoard.INSTANCE.preview(System.currentTimeMillis(), q[1]);
                        startActivity(AgentQuestionActivity.createIntent(this, q[0], q[1], q[2], options, Long.parseLong(q[3]))
                            .putExtra("detail", q[4]).putExtra("risk", q[5]).putExtra("preview", qPreview != null ? qPreview.toString() : ""));
                        break;
                    }
                }
                // Only the first agent matching currentAgent with a question is tried, whether or
                // not a pending question was found.
                break;
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A negative percent hides both bars; INVISIBLE keeps their space so the layout does not jump.
     */
    public final void showProgress(int percent) {
        boolean show = percent >= 0;
        progressTrack.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        progressFill.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        if (!show) return;
        // Sizing the fill is deferred through post so it runs on a later turn of the UI loop, when
        // the track may already have its laid-out width.
        progressTrack.post(new DeferredAction2(percent, 3, this));
    }

    /**
     * Creates a text label in sp units using the app typeface, bold or normal.
     */
    public final TextView newLabel(float sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setTypeface(HomeUtils.getAppTypeface(this), bold ? Typeface.BOLD : Typeface.NORMAL);
        return t;
    }

    /**
     * SINGLE_TOP makes a repeat launch while this screen is on top arrive through onNewIntent,
     * which rebuilds the screen for the new mode.
     */
    public static Intent modeIntent(Context context, String mode) {
        return new Intent(context, LiveActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("mode", mode);
    }

    /**
     * Without SINGLE_TOP each call starts a fresh instance; the boolean becomes the "replay" extra
     * read in onCreate.
     */
    public static Intent replayIntent(Context context, boolean allowShiftReplay) {
        return new Intent(context, LiveActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("replay", allowShiftReplay);
    }

    /**
     * Solid rounded rectangle; a radius of 0 gives square corners.
     */
    public static GradientDrawable roundedBackground(float radius, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * Builds FrameLayout parameters with gravity and margins in left, top, right, bottom order,
     * already in pixels.
     */
    public static FrameLayout.LayoutParams frameParams(int width, int height, int gravity, int left,
            int top, int right, int bottom) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, gravity);
        params.setMargins(left, top, right, bottom);
        return params;
    }

}
