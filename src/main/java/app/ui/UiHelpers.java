/*
 * Helpers for the entity dashboard: one worker thread, a main-thread Handler, a 30 s poll that
 * refreshes entity states while a layout is attached, and builders for entity buttons, state text
 * and focus backgrounds. Each poll queues a MultiTask kind 5 on the worker, which posts its
 * results back through mainHandler.
 */
package app.ui;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.config.MultiHandler;
import app.homeassistant.HaClient;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class UiHelpers {

    /**
     * A single thread, so state fetches queued here run strictly one after another.
     */
    public static final ExecutorService worker = Executors.newSingleThreadExecutor(new NamedThreadFactory(1));
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Adds ~30s polling for the attached dashboard LinearLayout. */
    public static void scheduleRefresh(final LinearLayout list, final HaClient client,
                                final JSONArray entities,
                                final Map rows,
                                final Map media) {
        // Once the list is detached, no fetch is queued and no next poll is posted from here.
        if (!list.isAttachedToWindow()) {
            return;
        }
        MultiTask task = new MultiTask(entities, client, rows, media, 5);
        UiHelpers.worker.execute(task);
        // The list is used as the message token, so pending polls can be removed with
        // removeCallbacksAndMessages(list). LayoutFillTask kind 0 runs 30000 ms later.
        mainHandler.postAtTime(new LayoutFillTask(list, client, entities, rows, media, 0),
                list, SystemClock.uptimeMillis() + 30000L);
    }

    public static void addEntityButtons(final Activity activity, final LinearLayout dashboardCol,
                                 final ArrayList entities, final int hPad,
                                 final ThemePalette theme, final MultiHandler multiHandlers,
                                 final FramedLabel error, final HaClient client) {
        ViewGroup row = null;
        final Activity activity2 = activity;
        for (int entityIndex = 0; entityIndex < entities.size(); entityIndex = entityIndex + 1) {
            // hPad is the number of buttons per row, and a new row starts at each multiple of it:
            // with hPad 3, entities 0 to 2 fill row one and 3 to 5 fill row two. An hPad of 0
            // throws ArithmeticException.
            if (entityIndex % hPad == 0) {
                row = new LinearLayout(activity2);
                dashboardCol.addView(row);
            }
            JSONObject entity = (JSONObject) entities.get(entityIndex);
            String entityId = entity.optString("entity");
            String label = entity.optString("label", entityId);
            String iconPrefix = entityIcon(entity);
            TextView button = ((WidgetGrid) multiHandlers.target).createText(
                    18.0f,
                    theme.foreground,
                    iconPrefix + label,
                    false);
            button.setTag("ha:" + entityId);
            button.setFocusable(true);
            // Padding is 8 dp at the sides and half that at top and bottom, so at density 2 it is
            // 16 px and 8 px.
            float dp = error.getResources().getDisplayMetrics().density;
            int pad = Math.round(8.0f * dp);
            button.setPadding(pad, pad / 2, pad, pad / 2);
            button.setBackground(focusedBackground(theme));
            button.setOnLongClickListener(new LongClickForwarder(error, 1));
            button.setOnClickListener(new ConfirmClickListener(activity2, button, entityId, theme, client, entity));
            // Width 0 with weight 1 and WRAP_CONTENT height splits each row evenly among its
            // buttons.
            row.addView(button, new LinearLayout.LayoutParams(0, -2, 1.0f));
        }
    }

    public static void showState(TextView selectedText, String hint, String entityId, JSONObject state) {

        if (selectedText == null) {
            return;
        }
        // A non-empty hint wins over the state's name, which falls back to entityId. The unit is
        // added after a space only when present: name Lamp, state on and no unit give Lamp: on.
        String displayName = (hint == null || hint.isEmpty()) ? state.optString("name", entityId) : hint;
        selectedText.setText(displayName + ": " + state.optString("state")
                + (state.optString("unit").isEmpty() ? "" : " " + state.optString("unit")));
    }

    public static StateListDrawable focusedBackground(ThemePalette theme) {
        StateListDrawable s = new StateListDrawable();
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(theme.selection);
        focused.setStroke(3, theme.accent);
        // StateListDrawable uses the first state set that matches, so the empty catch-all, a
        // transparent color, must come after the focused entry.
        s.addState(new int[]{android.R.attr.state_focused}, focused);
        s.addState(new int[0], new ColorDrawable(0));
        return s;
    }

    public static String entityIcon(JSONObject entity) {
        String given = entity.optString("icon");
        // An explicit icon wins. Otherwise the entity id's prefix picks a symbol, and any other
        // domain, or a missing entity, gets ✦.
        if (!given.isEmpty()) return given + " ";
        String domain = entity.optString("entity");
        if (domain.startsWith("script.")) return "▶ ";
        if (domain.startsWith("automation.")) return "⚙ ";
        return "✦ ";
    }
}
