/*
 * Builds the active LightBridge from stored preferences and runs light work on one shared
 * background thread. currentHub maps the "hub" preference to a bridge mode and its three settings,
 * returning null for "none" or unknown values; pushColor and post both queue onto the same
 * executor, so tasks run one at a time in submission order.
 */
package app.homeassistant;

import app.ui.NamedThreadFactory;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class LightHubs {

    /**
     * One thread means colour pushes, leave tasks and snapshot tasks never overlap.
     */
    public final static ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(3));

    public static LightBridge currentHub(Context context) {
        SharedPreferences prefs = LightSupport.prefs(context);
        String hub = prefs.getString("hub", "none");
        return switch (hub) {
            case "homeassistant" -> new LightBridge(0, LightSupport.getPref(context, "ha_url"), LightSupport.getPref(context, "ha_token"), LightSupport.getPref(context, "ha_entities"));
            case "hue" -> new LightBridge(1, LightSupport.getPref(context, "hue_ip"), LightSupport.getPref(context, "hue_user"), LightSupport.getPref(context, "hue_group"));
            default -> null;
        };
    }

    public static void pushColor(Context context, int accent, int magenta, int foreground, int brightness, boolean darken) {
        LightBridge hub = currentHub(context);
        if (hub == null || !hub.isConfigured()) return;
        Runnable r = new SyncTask(hub, accent, magenta, foreground, brightness, darken);
        executor.execute(r);
    }

    public static void post(Runnable r) {
        executor.execute(r);
    }
}
