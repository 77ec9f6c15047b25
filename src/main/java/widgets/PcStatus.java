package widgets;

import org.json.JSONObject;

/**
 * The latest PC status (cpu, ram, deploys ...) pushed over the link; the link service stores each
 * "stats" payload with update() and the home screen's PC panel reads it with snapshot().
 */
public final class PcStatus {
    private static volatile JSONObject latest;

    public static JSONObject snapshot() {
        return latest;
    }

    public static void update(JSONObject stats) {
        latest = stats;
    }
}
