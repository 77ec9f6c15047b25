/*
 * Shows a full-screen launch-style overlay for a status item whose state is running, ok or failed.
 * The static show2 filters each item and raises an alarm and toast for a newly failed id. It then
 * uses static ids to decide whether to create the single shared overlay, skip the item, or update
 * the overlay. setStatus stores the item, resets the clock and requests a redraw. onDraw renders
 * from the status JSON and the uptime clock, with the ticker posted to the main handler at
 * creation; dismiss stops that ticker, detaches the view and clears the shared instance.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.dorravio.home.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lift-off status overlay for running, ok and failed items. One instance at a
 * time, drawn full-screen over the given layout.
 */
public final class StatusOverlayView extends View {

        /**
         * The overlay currently attached, or null; set by show2 and cleared by dismiss.
         */
        public static StatusOverlayView instance;
        public static String shownId = "";
        public static String alertedId = "";
        /**
         * Id of the last item that reached the overlay stage of show2; an ok item may only open a
         * new overlay if it matches.
         */
        public static String pendingId = "";
        /**
         * Id plus finished state most recently shown; an identical finished report is ignored
         * afterwards, even after dismiss.
         */
        public static String dismissedKey = "";

        /** Shows or updates the overlay for one status-bearing item. */
        public static void show2(final Activity activity, final FrameLayout root,
                JSONObject item, boolean suppressWay) {
            String state = item.optString("state");
            // Items in any other state, or with no state, are ignored entirely.
            if (!"running".equals(state) && !"ok".equals(state) && !"failed".equals(state)) {
                return;
            }
            String id = item.optString("id");
            // Alarm and toast fire once per id: repeated failed reports for the same id stay
            // silent until a different id has failed.
            if ("failed".equals(state) && !id.equals(alertedId)) {
                alertedId = id;
                // Runs on its own thread so show2 returns without waiting for the sound.
                new Thread(new SoundAlertTask(0), "liftoff-alarm").start();
                if (!suppressWay) {
                    Toast.makeText(activity, activity.getString(R.string.liftoff_alert, item.optString("name")), Toast.LENGTH_LONG).show();
                }
            }
            // The toast above appears only when suppressWay is false, while the overlay below
            // needs it true and a root to attach to.
            if (!suppressWay || root == null) {
                return;
            }
            boolean finished = !"running".equals(state);
            // A still-running item whose id equals shownId is not pushed again.
            if (id.equals(shownId) && !finished) {
                return;
            }
            if (finished && (id + state).equals(dismissedKey)) {
                return;
            }
            if (instance == null) {
                // Running or failed items always open an overlay; an ok item opens one only for
                // the id that passed last. For example, running then ok reopens after a dismiss,
                // while an ok never seen here does not.
                if ("ok".equals(state) && !id.equals(pendingId)) {
                    return;
                }
                instance = new StatusOverlayView(activity);
                root.addView(instance, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // Posted once per new overlay; dismiss removes it.
                instance.handler.post(instance.ticker);
            }
            pendingId = id;
            if (finished) {
                dismissedKey = id + state;
            } else if (dismissedKey.equals(id + "ok") || dismissedKey.equals(id + "failed")) {
                // A new run of the same id lets its next finished state through again.
                dismissedKey = "";
            }
            instance.setStatus(item);
        }

        /**
         * Main-thread handler, so ticker runs happen where views may be touched.
         */
        public final Handler handler = new Handler(Looper.getMainLooper());

        public JSONObject status = new JSONObject();
        /**
         * Uptime of the last setStatus; onDraw measures clockSec from it.
         */
        public long startTime;
        /**
         * Uptime when the item last turned finished, 0 while running; drives the rising logo.
         */
        public long okSince;
        public final Paint strokePaint;
        public final Paint textPaint;
        public final Paint fillPaint;
        public final int bgColor;
        public final int textColor;
        public final int pendingColor;
        public final int baseColor;
        public final int okColor;
        public final int failColor;
        public final int highlightColor;

        /** Task posted to the main handler while the overlay is attached. */
        public final DelayedTask ticker = new DelayedTask(7, this);

        public StatusOverlayView(Context context) {
            super(context);
            ThemePalette colors = ThemePalette.current();
            bgColor = colors.darkerBackground;
            textColor = colors.foreground;
            pendingColor = colors.contrastText;
            baseColor = colors.accent;
            okColor = colors.green;
            failColor = colors.red;
            highlightColor = colors.yellow;
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint = new Paint();
            Typeface face = HomeUtils.getAppTypeface(context);
            strokePaint.setTypeface(face);
            textPaint.setTypeface(Typeface.create(face, Typeface.BOLD));
            // Not focusable, so D-pad focus stays on the views underneath.
            setFocusable(false);
        }

        private void setStatus(JSONObject item) {
            String previous = status.optString("state");
            status = item;
            startTime = SystemClock.uptimeMillis();
            // A finished state stamps okSince when it follows running or when okSince is unset.
            // Repeated finished updates keep the first stamp, so the lift-off animation does not
            // restart.
            if (!"running".equals(item.optString("state")) && (okSince == 0
                    || "running".equals(previous))) {
                okSince = startTime;
            }
            if ("running".equals(item.optString("state"))) {
                okSince = 0;
            }
            invalidate();
        }

        /** Stops the ticker and removes the overlay from its parent. */
        public void dismiss() {
            // Cancels any pending ticker run before the view is detached.
            handler.removeCallbacks(ticker);
            if (getParent() instanceof FrameLayout) {
                ((FrameLayout) getParent()).removeView(this);
            }
            // Clears the shared slot only if it still points here, so dismissing a stale overlay
            // leaves a newer one in place.
            if (instance == this) {
                instance = null;
            }
        }

        @Override
        public void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            long now = SystemClock.uptimeMillis();
            // Whole seconds since the last status update, passed to HomeUtils.elapsedSeconds.
            long clockSec = (now - startTime) / 1000;
            String state = status.optString("state");
            boolean failed = "failed".equals(state);
            boolean ok = "ok".equals(state);
            // Toggles every 400 ms, e.g. uptime 1200 gives 3, odd, so false.
            boolean flash = now / 400 % 2 == 0;

            // Keeps the background RGB at alpha 0xE0, about 88% opaque.
            fillPaint.setColor(0xE0000000 | (bgColor & 0xFFFFFF));
            canvas.drawRect(0, 0, width, height, fillPaint);
            if (failed && flash) {
                // On flash frames a failed item adds a faint red tint.
                fillPaint.setColor(0x33000000 | (failColor & 0xFFFFFF));
                canvas.drawRect(0, 0, width, height, fillPaint);
            }

            // Panel is 74% by 70% and centred; on 1920x1080 it is 1420.8 by 756 at (249.6, 162).
            float panelW = width * 0.74f;
            float panelH = height * 0.70f;
            float panelX = (width - panelW) / 2;
            float panelY = (height - panelH) / 2;
            int frame = failed ? failColor : ok ? okColor : baseColor;
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(Math.max(2, height / 360f));
            // Failed frames alternate between the fail and pending colours.
            strokePaint.setColor(failed && !flash ? pendingColor : frame);
            canvas.drawRect(new RectF(panelX, panelY, panelX + panelW, panelY + panelH), strokePaint);
            strokePaint.setStyle(Paint.Style.FILL);

            // Base text unit, about 31.8 px on a 1080 px tall view.
            float unit = height / 34f;
            String kindLabel = "update".equals(status.optString("kind"))
                ? getContext().getString(R.string.liftoff_kind_update)
                : getContext().getString(R.string.liftoff_kind_app);
            String header = " " + getContext().getString(R.string.liftoff_title) + " · " + kindLabel + " · " + status.optString("name") + " ";
            strokePaint.setTextSize(unit);
            float headerWidth = strokePaint.measureText(header);
            fillPaint.setColor(0xFF000000 | (bgColor & 0xFFFFFF));
            // A background-coloured strip behind the header cuts the frame line, so the title sits
            // on the border.
            canvas.drawRect(panelX + unit, panelY - 0.7f * unit, panelX + unit + headerWidth, panelY + 0.4f * unit, fillPaint);
            strokePaint.setColor(frame);
            canvas.drawText(header, panelX + unit, panelY + 0.3f * unit, strokePaint);

            float logoSize = height / 26f;
            textPaint.setTextSize(logoSize);
            float logoX = panelX + panelW * 0.08f;
            float logoY = panelY + panelH * 0.22f;
            // After lift-off the logo climbs with the square of elapsed time; at height 1080 it
            // rises about 194 px after 1 s and about 778 px after 2 s.
            if (ok && okSince > 0) {
                float secs = (now - okSince) / 1000f;
                logoY -= secs * secs * height * 0.18f;
            }
            textPaint.setColor(failed ? failColor : textColor);
            // Draws seven logo rows at 1.15 line spacing, so HomeUtils.logoLines needs at least
            // seven entries.
            for (int row = 0; row < 7; row++) {
                canvas.drawText(HomeUtils.logoLines[row], logoX, logoY + row * logoSize * 1.15f, textPaint);
            }
            // Steam frames flip every 120 ms; on ok a second row shows the opposite frame.
            String[] steam = HomeUtils.steamFrames[ok ? 1 : 0];
            if (!failed) {
                textPaint.setColor(ok ? highlightColor : baseColor);
                float steamY = logoY + 7 * logoSize * 1.15f;
                canvas.drawText(steam[(int) (now / 120 % 2)], logoX, steamY, textPaint);
                if (ok) {
                    canvas.drawText(steam[(int) ((now / 120 + 1) % 2)], logoX, steamY + logoSize * 1.15f, textPaint);
                }
            }

            float rightX = panelX + panelW * 0.38f;
            String timer;
            if (ok) {
                timer = getContext().getString(R.string.liftoff_lift_off);
            } else if (failed) {
                timer = getContext().getString(R.string.liftoff_abort);
            } else {
                String timerState = status.optString("state");
                if ("failed".equals(timerState)) {
                    timer = "ABORT";
                } else {
                    long elapsed = HomeUtils.elapsedSeconds(status, clockSec);
                    long expected = status.optLong("expectedS", 0L);
                    // Counts down while running with a known expected duration, then counts up;
                    // expected 90 and elapsed 30 show T- with 60 s.
                    timer = "running".equals(timerState) && expected > 0 && elapsed < expected
                        ? "T-".concat(HomeUtils.formatDuration(expected - elapsed))
                        : "T+".concat(HomeUtils.formatDuration(elapsed));
                }
            }
            textPaint.setTextSize(height / 9f);
            long remaining = status.optLong("expectedS", 0L) - HomeUtils.elapsedSeconds(status, clockSec);
            // In the last 10 s of a countdown, non-flash frames draw the timer in the pending
            // colour, so it blinks.
            boolean pending = "running".equals(status.optString("state"))
                && status.optLong("expectedS", 0L) > 0
                && remaining > 0 && remaining <= 10 && !flash;
            textPaint.setColor(failed ? failColor : ok ? okColor : pending ? pendingColor : baseColor);
            canvas.drawText(timer, rightX, panelY + panelH * 0.36f, textPaint);

            strokePaint.setTextSize(unit * 1.1f);
            strokePaint.setColor(textColor);
            String stage = status.optString("stage");
            // Known stages are localized; any other value is shown as given.
            switch (stage) {
                case "launch":
                    stage = getContext().getString(R.string.liftoff_stage_launch);
                    break;
                case "verify":
                    stage = getContext().getString(R.string.liftoff_stage_verify);
                    break;
                case "sign":
                    stage = getContext().getString(R.string.liftoff_stage_sign);
                    break;
                case "download":
                    stage = getContext().getString(R.string.liftoff_stage_download);
                    break;
                case "install":
                    stage = getContext().getString(R.string.liftoff_stage_install);
                    break;
                default:
                    break;
            }
            // A failed item with an exit code appends it to the stage line.
            if (failed && status.has("code")) {
                stage = (stage.isEmpty() ? "" : stage + " · ") + getContext().getString(R.string.liftoff_exit, String.valueOf(status.optInt("code")));
            }
            if (!stage.isEmpty()) {
                canvas.drawText(stage, rightX, panelY + panelH * 0.47f, strokePaint);
            }

            int pct;
            // Only ok reaches 100. A reported pct is clamped to 0..99, and an estimate of elapsed
            // over expected is capped at 99, so 45 of 60 s gives 75. With neither pct nor an
            // expected duration, pct is -1 and no bar is drawn.
            if ("ok".equals(status.optString("state"))) {
                pct = 100;
            } else if (status.has("pct") && !status.isNull("pct")) {
                pct = Math.max(0, Math.min(99, status.optInt("pct")));
            } else {
                long expected = status.optLong("expectedS", 0L);
                if (expected <= 0) {
                    pct = -1;
                } else {
                    pct = (int) Math.min(99L, HomeUtils.elapsedSeconds(status, clockSec) * 100L / expected);
                }
            }
            String bar;
            if (pct < 0) {
                bar = "";
            } else {
                // Bar has 24 cells, rounded: 75% fills 18, while 99% rounds up to all 24.
                int filled = Math.round(pct * 24 / 100f);
                StringBuilder builder = new StringBuilder("[");
                for (int cell = 0; cell < 24; cell++) {
                    builder.append(cell < filled ? '\u2588' : '\u2591');
                }
                bar = builder.append("] ").append(pct).append('%').toString();
            }
            // Failed items show their output tail instead of the bar.
            if (!bar.isEmpty() && !failed) {
                strokePaint.setColor(ok ? okColor : baseColor);
                canvas.drawText(bar, rightX, panelY + panelH * 0.57f, strokePaint);
            }
            // While running, an extra line shows elapsed time.
            if (!failed && !ok) {
                strokePaint.setColor(pendingColor);
                strokePaint.setTextSize(unit * 0.9f);
                canvas.drawText("T+".concat(HomeUtils.formatDuration(HomeUtils.elapsedSeconds(status, clockSec))), rightX, panelY + panelH * 0.65f, strokePaint);
            }

            JSONArray tail = status.optJSONArray("tail");
            if (failed && tail != null) {
                strokePaint.setTextSize(unit * 0.85f);
                strokePaint.setColor(textColor);
                float tailY = panelY + panelH * 0.66f;
                for (int i = 0; i < tail.length(); i++) {
                    String line = tail.optString(i);
                    float maxWidth = panelX + panelW - unit - logoX;
                    // Trims two characters at a time until the line fits between the logo column
                    // and the panel's right inset, stopping at four characters or fewer.
                    while (line.length() > 4 && strokePaint.measureText(line) > maxWidth) {
                        line = line.substring(0, line.length() - 2);
                    }
                    canvas.drawText(line, logoX, tailY + i * unit * 1.05f, strokePaint);
                }
            }

            strokePaint.setTextSize(unit * 0.8f);
            strokePaint.setColor(pendingColor);
            String hint = getContext().getString(R.string.liftoff_dismiss);
            // Right-aligned one unit inside the panel's bottom-right corner.
            canvas.drawText(hint, panelX + panelW - strokePaint.measureText(hint) - unit, panelY + panelH - 0.6f * unit, strokePaint);
        }
}
