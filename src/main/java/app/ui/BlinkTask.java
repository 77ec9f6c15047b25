/*
 * Runs one of two self-rescheduling loops on the activity's handler. Mode 0 toggles the header and
 * the other blinking cursors every 530 ms. Any other mode refreshes the network label, the views
 * and the home content about once a minute. Every run reposts this same instance, so a loop needs
 * only one initial post and continues until the callback is removed from the handler; posting the
 * instance twice would run two interleaved chains. All state it reads or changes lives on
 * MainActivity and the helpers it holds.
 */
package app.ui;

import android.os.SystemClock;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.dorravio.home.MainActivity;

/**
 * Repeating tasks of {@link MainActivity}: mode 0 blinks the cursors every 530 ms,
 * any other mode refreshes the home screen once a minute.
 */
public final class BlinkTask implements Runnable {

    public final int mode;
    public final MainActivity mainActivity;

    public BlinkTask(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.mainActivity = mainActivity;
    }

    @Override public void run() {
        MainActivity a = mainActivity;
        switch (mode) {
            case 0: {
                View header = a.headerView;
                // The header toggle sets the phase: on is read back after the flip, so every other
                // cursor below follows the header's new visibility.
                header.setVisibility(header.getVisibility() == View.VISIBLE
                        ? View.INVISIBLE : View.VISIBLE);
                boolean on = a.headerView.getVisibility() == View.VISIBLE;

                if (a.overflowDecoration != null) {
                    // The overflow badge shows only in the visible phase and only while fadeStep
                    // is 0 or 1. The recycler is invalidated only when the flag actually changes,
                    // which avoids a redraw on every tick.
                    boolean showCursor = a.fadeStep <= 1 && on;
                    if (showCursor != a.overflowDecoration.showBadge) {
                        a.overflowDecoration.showBadge = showCursor;
                        a.recyclerView.invalidate();
                    }
                }
                // The footer and the channel header each flip their own visibility, so they blink
                // independently, and only while their highlighted or headerVisible flag is set.
                if (a.choiceAdapter != null && a.choiceAdapter.footerView != null &&
                        a.choiceAdapter.highlighted) {
                    a.choiceAdapter.footerView.setVisibility(
                            a.choiceAdapter.footerView.getVisibility() == View.VISIBLE
                                    ? View.INVISIBLE : View.VISIBLE);
                }
                if (a.channelHelper != null && a.channelHelper.headerView != null &&
                        a.channelHelper.headerVisible) {
                    a.channelHelper.headerView.setVisibility(
                            a.channelHelper.headerView.getVisibility() == View.VISIBLE
                                    ? View.INVISIBLE : View.VISIBLE);
                }

                // --- Blink the cursor in the contentRows prompt ---
                HomeView s = a.contentRows;
                if (s != null && s.cursorSpan != null && s.promptBuilder != null &&
                        s.page == 1 && s.palette != null) {
                    int start = s.promptBuilder.getSpanStart(s.cursorSpan);
                    int end = s.promptBuilder.getSpanEnd(s.cursorSpan);
                    if (start >= 0) {
                        // The span's color is not changed in place; the old span is removed and a
                        // new one is set over the same start and end. Color 0 is fully
                        // transparent, which hides the cursor in the off phase.
                        s.promptBuilder.removeSpan(s.cursorSpan);
                        int color = on ? s.palette.foreground : 0;
                        s.cursorSpan = new ForegroundColorSpan(color);
                        s.promptBuilder.setSpan(s.cursorSpan, start, end,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        s.promptLabel.setText(s.promptBuilder, TextView.BufferType.SPANNABLE);

                        if (s.companionPanel.getVisibility() == View.VISIBLE) {
                            s.companionFace.setText(on ? "[ ◉ ◉ ]" : "[ ▬ ▬ ]");
                            s.companionFace.setTextColor(on ? s.palette.accent
                                    : s.palette.brightMagenta);
                            // In the off phase the eyes close only when uptime modulo 4000 is at
                            // most 600, so the orb blinks only on off ticks that fall in the first
                            // 600 ms of each 4000 ms window.
                            boolean glow = on || SystemClock.uptimeMillis() % 4000 > 600;
                            s.orb.setEyesOpen(glow);
                        }
                    }
                }
                a.handler.postDelayed(this, 530L); // blink cadence
                break; }

            default: {
                // Once-a-minute refresh, rescheduled just after the next minute starts
                a.updateNetworkLabel();
                a.refreshViews();
                HomeView hv = a.contentRows;
                if (hv != null) {
                    hv.refresh();
                    TvSettings s = TvSettings.loadCached(a);
                    HomeUtils.refreshLocation(a, s,
                            new HomeScreenTask(a.contentRows, 17));
                    if (s.racingHome || s.racingBar)
                        RacingSchedule.refreshIfStale(a, s.racingSeries,
                                new HomeScreenTask(a.contentRows, 17));
                    RemotePaneUtils.refreshRemotePanes(a, s.remotePaneUrl,
                            s.remoteRefreshSec, new HomeScreenTask(a.contentRows, 17));
                }
                // The delay aims 50 ms past the next minute boundary. At 59000 ms into a minute it
                // is 60050 - 59000 = 1050 ms; exactly on the boundary it is 60050 ms.
                a.handler.postDelayed(this, 60050L - System.currentTimeMillis() % 60000L);
                break; }
        }
    }
}
