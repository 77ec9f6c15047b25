/*
 * Shows a focusable status screen for a shift, built from the JSON that ShiftUtil.shiftView
 * derives from the stored config and the current time. render clears the container and rebuilds a
 * header, a briefing-replay row, stats, the approval queue, tasks, the log and an end row. It
 * skips the rebuild when the view string matches lastSnapshot, unless forced, and it restores
 * focus through row tags. A refresh task is posted on resume and removed on pause. sendDecision
 * forwards an approval and forces a re-render.
 */
package com.dorravio.home;

import app.ui.PendingApprovalHandler;
import app.ui.WindowFlags;
import app.ui.ShiftClickListener;
import app.ui.TaskDetailClickListener;
import app.ui.LinkService;
import app.ui.ThemePalette;
import app.ui.DelayedTask;
import app.ui.TvSettings;
import app.ui.HomeUtils;

import app.web.ShiftUtil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShiftActivity extends Activity {

    public final Handler handler = new Handler(Looper.getMainLooper());
    // Read by the helpers before they touch the activity; holds no setting.
    public static final int defaultValue = 0;
    public ThemePalette t;
    public LinearLayout container;
    /**
     * Holds the string form of the last rendered view; it starts empty so the first comparison
     * always differs.
     */
    public String lastSnapshot = "";

    public final DelayedTask refreshTask = new DelayedTask(14, this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "wake" extra comes from createIntent's nightfall argument; from O_MR1 the helpers
        // are used, and older releases set window flags.
        if (getIntent().getBooleanExtra("wake", false)) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                WindowFlags.showWhenLocked(this);
                WindowFlags.turnScreenOn(this);
            } else {
                getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
        }
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (getIntent().getBooleanExtra("wake", false)) {
            // When a briefing is also due, LiveActivity starts in briefing mode on top of this
            // screen.
            HomeUtils.consumeDueShiftWake(this);
            if (HomeUtils.consumeDueBriefing(this)) {
                startActivity(LiveActivity.modeIntent(this, "briefing"));
            }
        }
        // The palette is read once per creation and supplies every colour used by render.
        t = ThemePalette.current();
        ScrollView root = new ScrollView(this);
        root.setBackgroundColor(t.background);
        root.setFillViewport(true);
        container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(48);
        container.setPadding(pad, dp(32), pad, dp(32));
        root.addView(container);
        setContentView(root);
        // The forced first render builds the screen and focuses the first focusable row.
        render(true);
    }

    /**
     * The refresh task is posted here 10 seconds after each resume; onPause removes it so it does
     * not fire while the screen is hidden.
     */
    @Override
    public final void onResume() {
        super.onResume();
        /* Re-check the shift state while visible. */
        handler.postDelayed(refreshTask, 10_000);
    }

    @Override
    public final void onPause() {
        // Callbacks are removed before super so a pending refresh cannot run after the pause.
        handler.removeCallbacks(refreshTask);
        super.onPause();
    }

    @Override
    public final void onBackPressed() {
        finish();
    }

    /* --- rendering --- */

    public final void render(boolean force) {
        // If reading the config or building the view throws, the current screen stays as it is.
        JSONObject view;
        try {
            view = ShiftUtil.shiftView(TvSettings.readConfigJson(this),
                    System.currentTimeMillis());
        } catch (Exception e) {
            return;
        }
        String snapshot = view.toString();
        // Two refreshes that produce an identical view string make the second return here, while
        // force always rebuilds.
        if (!force && snapshot.equals(lastSnapshot)) return;
        lastSnapshot = snapshot;
        // The focused row's tag is captured before removeAllViews so it can be matched against the
        // new rows.
        android.view.View keep = getCurrentFocus();
        Object keepTag = keep != null ? keep.getTag() : null;
        container.removeAllViews();

        TextView header = label("🌙 " + getString(R.string.shift_title), 30,
                t.brightForeground, true);
        container.addView(header);

        String state = view.optString("state");
        // With state "none", only the header and a message are shown, and this return comes before
        // the focus-restore loop.
        if ("none".equals(state)) {
            container.addView(label(getString(R.string.shift_none), 18, t.foreground, false));
            return;
        }

        JSONObject counts = view.optJSONObject("counts");

        TextView briefing = row("▶ " + getString(R.string.shift_briefing),
                t.accent, new ShiftClickListener(this, 0));
        // Tags ("replay", "q:id", "l:at:index", "end") stay stable across renders so focus can
        // find the same row again.
        briefing.setTag("replay");
        container.addView(briefing);

        StringBuilder stats = new StringBuilder();
        // A running shift shows its "until" time as the end; otherwise "endedAt" is shown, or
        // "until" when "endedAt" is absent.
        if ("running".equals(state)) {
            stats.append(getString(R.string.shift_ends,
                    DateFormat.getTimeInstance(DateFormat.SHORT)
                            .format(new Date(view.optLong("until")))));
        } else {
            long ended = view.has("endedAt") ? view.optLong("endedAt") : view.optLong("until");
            stats.append(getString(R.string.shift_ended,
                    DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(ended))));
        }
        // Missing ok, fail or info counts show as 0 through optInt.
        stats.append("   ✓ ").append(counts.optInt("ok"))
                .append("   ✗ ").append(counts.optInt("fail"))
                .append("   · ").append(counts.optInt("info"));
        container.addView(label(stats.toString(), 18, t.foreground, false));

        JSONArray queue = view.optJSONArray("queue");
        // The heading count comes from counts.waiting, not the queue length, and the dash appears
        // whenever waiting is zero, even if queue rows follow.
        addSection(getString(R.string.shift_queue, counts.optInt("waiting")));
        if (counts.optInt("waiting") == 0) {
            container.addView(label("  —", 18, t.foreground, false));
        }
        for (int i = 0; queue != null && i < queue.length(); i++) {
            JSONObject q = queue.optJSONObject(i);
            String qs = q.optString("state");
            // "pending" gets ◆, "approved" gets ✓, and any other state gets ✗.
            String mark = "pending".equals(qs) ? "◆ " : ("approved".equals(qs) ? "✓ " : "✗ ");
            String line = mark + q.optString("title") + "  · " + q.optString("agent")
                    + (q.has("risk") ? " · " + q.optString("risk") : "");
            // Pending rows use the brighter colour, and queue rows open details with listener code
            // 0.
            TextView row = row(line, "pending".equals(qs) ? t.brightForeground : t.foreground,
                    new TaskDetailClickListener(this, q, 0));
            row.setTag("q:" + q.optString("id"));
            container.addView(row);
        }

        JSONArray tasks = view.optJSONArray("tasks");
        addSection(getString(R.string.shift_tasks));
        for (int i = 0; tasks != null && i < tasks.length(); i++) {
            container.addView(label("  " + (i + 1) + ". " + tasks.optJSONObject(i).optString("text"),
                    18, t.foreground, false));
        }

        JSONArray log = view.optJSONArray("log");
        addSection(getString(R.string.shift_log));
        if (log == null || log.length() == 0) {
            container.addView(label("  —", 18, t.foreground, false));
        }
        // Entries are walked from the last array index down to 0; with three entries the order is
        // 2, 1, 0.
        for (int i = log != null ? log.length() - 1 : -1; i >= 0; i--) {
            JSONObject e = log.optJSONObject(i);
            String el = e.optString("level");
            // Level "ok" is green and "fail" is red; any other level uses the plain foreground
            // colour.
            int color = "ok".equals(el) ? t.green : "fail".equals(el) ? t.red : t.foreground;
            String mark = "ok".equals(el) ? "✓ " : "fail".equals(el) ? "✗ " : "· ";
            String line = DateFormat.getTimeInstance(DateFormat.SHORT)
                    .format(new java.util.Date(e.optLong("at"))) + "  " + mark + e.optString("text")
                    + "  · " + e.optString("agent");
            // Only entries that carry "detail" become clickable, with listener code 1.
            TextView row = row(line, color, e.has("detail")
                    ? new TaskDetailClickListener(this, e, 1) : null);
            // The index in the tag keeps two entries with the same timestamp distinct.
            row.setTag("l:" + e.optLong("at") + ":" + i);
            container.addView(row);
        }

        // The end-shift row appears only while the shift is running.
        if ("running".equals(state)) {
            TextView end = row("■ " + getString(R.string.shift_end_confirm),
                    t.red, new ShiftClickListener(this, 1));
            end.setTag("end");
            container.addView(end);
        }

        /* Give focus back to the row that had it before re-rendering; on a forced render fall back to the first focusable row. */
        android.view.View restore = null;
        for (int i = 0; i < container.getChildCount(); i++) {
            android.view.View c = container.getChildAt(i);
            // A tag match overrides the forced fallback: after a forced render that had focus on
            // "end", restore first becomes the briefing row, then is replaced by the end row.
            if (keepTag != null && keepTag.equals(c.getTag())) restore = c;
            if (restore == null && force && c.isFocusable()) restore = c;
        }
        if (restore != null) restore.requestFocus();
    }

    public final void addSection(String title) {
        TextView s = label(title, 20, t.accent, true);
        // Sections get 22dp of space above and 6dp below.
        s.setPadding(0, dp(22), 0, dp(6));
        container.addView(s);
    }

    public final TextView label(String text, int sp, int color, boolean bold) {
        TextView v = new TextView(this);
        v.setText(text);
        v.setTextSize(sp);
        v.setTextColor(color);
        v.setTypeface(HomeUtils.getAppTypeface(this), bold ? android.graphics.Typeface.BOLD
                : android.graphics.Typeface.NORMAL);
        return v;
    }

    public final int dp(int dp) {
        // Rounds to whole pixels: at density 2.0, dp(48) gives 96 and dp(14) gives 28.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public static Intent createIntent(android.content.Context context, boolean nightfall) {
        // CLEAR_TOP clears any activities above an existing instance of this screen in the task.
        return new Intent(context, ShiftActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("wake", nightfall);
    }

    public final void showDetail(String title, String body) {
        // The body is set in monospace inside a scroll view so long details can scroll; OK just
        // dismisses the dialog.
        TextView t2 = label(body, 15, t.foreground, false);
        t2.setTypeface(android.graphics.Typeface.MONOSPACE);
        t2.setPadding(dp(20), dp(12), dp(20), dp(12));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(t2);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public final void sendDecision(String id, boolean ok) {
        try {
            // The decision is sent as "approved" or "denied", and failures are ignored so the
            // forced re-render still runs.
            LinkService.notifyShiftChanged(this, new PendingApprovalHandler(id, ok, 4), ok ? "approved" : "denied");
        } catch (Exception ignored) {
        }
        render(true);
    }

    public final TextView row(String text, int color, android.view.View.OnClickListener click) {
        // Rows are focusable and limited to two lines, with an ellipsis at the end.
        TextView v = label(text, 18, color, false);
        v.setPadding(dp(14), dp(8), dp(14), dp(8));
        v.setFocusable(true);
        v.setMaxLines(2);
        v.setEllipsize(android.text.TextUtils.TruncateAt.END);
        android.graphics.drawable.GradientDrawable normal =
                new android.graphics.drawable.GradientDrawable();
        android.graphics.drawable.GradientDrawable focused =
                new android.graphics.drawable.GradientDrawable();
        normal.setColor(Color.TRANSPARENT);
        focused.setColor(t.lighterBackground);
        focused.setStroke(dp(2), t.accent);
        android.graphics.drawable.StateListDrawable sel =
                new android.graphics.drawable.StateListDrawable();
        // The focused state must be added before the empty catch-all set, because
        // StateListDrawable uses the first state that matches.
        sel.addState(new int[]{android.R.attr.state_focused}, focused);
        sel.addState(new int[0], normal);
        v.setBackground(sel);
        if (click != null) v.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(2);
        // Rows span the full width with a 2dp gap above each.
        v.setLayoutParams(lp);
        return v;
    }
}
