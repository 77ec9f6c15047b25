/*
 * Builds a TV guide screen with a title, a scrolling column of focusable agenda rows and a footer
 * line. onCreate lays out the views and draws the agenda once by force. onResume queues
 * refreshTask on the main-thread handler after 5000 ms, and onPause removes it. refreshSchedule
 * asks GuideSchedule.agendaFor for the agenda, using the saved config and the current time. It
 * compares the agenda's JSON text with lastAgenda and rebuilds the rows only on a change. Each row
 * passes its own agenda item to its focus handler and its click listener.
 */
package com.dorravio.home;

import app.ui.ActionClickListener2;
import app.ui.DelayedTask;
import app.ui.FocusChangeHandler2;
import app.ui.ThemePalette;
import app.ui.TvSettings;
import app.web.GuideSchedule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** The agents' programme guide: the agenda of /v1/guide (agent programmes, the night shift, a
 *  pending briefing) as one row each, past / on air / next. OK on a row opens what it shows
 *  (ActionClickListener2 kind 3); the footer shows the focused row's detail; refreshed every 5 s
 *  (DelayedTask kind 6). */
public class GuideActivity extends Activity {
    public static final int NO_FLAGS = 0;

    /**
     * NEW_TASK lets a non-Activity context start this screen. SINGLE_TOP reuses an instance
     * already on top instead of stacking a second one.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, GuideActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    // State
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final DelayedTask refreshTask = new DelayedTask(6, this);
    public ThemePalette theme;
    public LinearLayout listView;
    public TextView footerView;
    // The agenda last shown; the rows are rebuilt only when it changed.
    public String lastAgenda = "";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        theme = ThemePalette.current();
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackgroundColor(theme.background);
        // Padding is in dp, so at density 1.5 the sides get 72 px and the top and bottom get 41
        // px.
        screen.setPadding(dp(48), dp(27), dp(48), dp(27));
        TextView title = new TextView(this);
        title.setText("> guide");
        title.setTextColor(theme.accent);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        screen.addView(title);
        ScrollView scroll = new ScrollView(this);
        listView = new LinearLayout(this);
        listView.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(listView);
        // A height of 0 with weight 1 gives the scroll view all the height left after the title
        // and footer, which keeps the footer at the bottom.
        screen.addView(scroll, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        footerView = new TextView(this);
        footerView.setTextColor(theme.muted);
        footerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        footerView.setPadding(0, dp(8), 0, 0);
        screen.addView(footerView);
        setContentView(screen);
        // Forced, so the first build runs whatever lastAgenda holds.
        refreshSchedule(true);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Removing first means a second onResume without a pause cannot queue the task twice.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 5000);
    }

    @Override
    public final void onPause() {
        // Removed before super.onPause so no refresh fires while the screen is not in front.
        handler.removeCallbacks(refreshTask);
        super.onPause();
    }

    // Logic
    /** Reads the agenda and rebuilds the rows when it changed (always when forced). */
    public final void refreshSchedule(boolean force) {
        JSONArray agenda;
        try {
            // Any failure reading the config or building the agenda gives an empty agenda. It is
            // still drawn, and the footer then shows "—".
            agenda = GuideSchedule.agendaFor(TvSettings.readConfigJson(this), System.currentTimeMillis());
        } catch (Exception e) {
            agenda = new JSONArray();
        }
        // The JSON text is the change test, so any difference in the items' text counts as a
        // change.
        String signature = agenda.toString();
        if (!force && signature.equals(lastAgenda)) return;
        lastAgenda = signature;
        // Read before removeAllViews, because removing the focused row takes focus away from the
        // list.
        boolean hadFocus = listView.hasFocus();
        listView.removeAllViews();
        // A 24-hour clock in the device's default time zone. A row reads like "● 14:00–15:30
        // Title  · agent".
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm", Locale.ROOT);
        for (int i = 0; i < agenda.length(); i++) {
            JSONObject item = agenda.optJSONObject(i);
            // Entries that are not objects make no row.
            if (item == null) continue;
            String now = item.optString("now");
            TextView row = new TextView(this);
            // The two spaces for upcoming items keep their times lined up under the marked rows.
            String mark = "on_air".equals(now) ? "● " : "past".equals(now) ? "✓ " : "  ";
            String agent = item.optString("agent");
            // A missing start or end becomes 0 through optLong and is formatted as the epoch in
            // the local zone.
            row.setText(mark + clock.format(new Date(item.optLong("start"))) + "–"
                + clock.format(new Date(item.optLong("end"))) + "  " + item.optString("title")
                + (agent.isEmpty() ? "" : "  · " + agent));
            // Past rows are muted, the on-air row is green and upcoming rows use the normal
            // foreground.
            row.setTextColor("past".equals(now) ? theme.muted
                : "on_air".equals(now) ? theme.green : theme.foreground);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            row.setPadding(dp(12), dp(8), dp(12), dp(8));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(theme.lighterBackground);
            bg.setCornerRadius(dp(6));
            row.setBackground(bg);
            row.setFocusable(true);
            // The row's own item is handed to both listeners, so focus and OK act on that entry.
            row.setOnFocusChangeListener(new FocusChangeHandler2(2, this, item));
            row.setOnClickListener(new ActionClickListener2(3, this, item));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dp(6);
            listView.addView(row, lp);
        }
        if (agenda.length() == 0) {
            footerView.setText("—");
        } else if (hadFocus || getCurrentFocus() == null) {
            listView.getChildAt(0).requestFocus();
        }
    }

    public final int dp(int value) {
        // Rounds to the nearest pixel: 27 dp at density 1.5 is 40.5, plus 0.5 is 41.0, which
        // truncates to 41.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
