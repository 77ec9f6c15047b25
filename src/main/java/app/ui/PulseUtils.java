/*
 * Reads the pulse saver page as UTF-8 and builds a JSON config from the cached TvSettings: the
 * scene, graphics, sound and speed, the accent colour and a flag per pulse panel. The config goes
 * into a window.PULSE script placed before </head>, so the page's scripts can read it. The given
 * stream is used up and closed, and a new stream of the edited page is returned.
 */
package app.ui;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Prepares the pulse saver page: its settings go in as window.PULSE before the page's own scripts. */
public final class PulseUtils {

    public static InputStream prepareHtml(InputStream in, Context context) throws Exception {
        String html;
        try {
            html = new String(SystemMetrics.readAll(in), StandardCharsets.UTF_8);
        } finally {
            // The caller's stream is closed here even when reading fails.
            in.close();
        }
        TvSettings s = TvSettings.loadCached(context);
        JSONObject panels = new JSONObject();
        for (String key : TvSettings.pulsePanelKeys) panels.put(key, s.isPulsePanelEnabled(key));
        // The accent keeps only its low 24 bits, so 0xff3366cc becomes "#3366cc" and alpha is
        // dropped.
        JSONObject config = new JSONObject()
                .put("scene", s.pulseScene)
                .put("graphics", s.pulseGraphics)
                .put("planesNm", s.planesNm)
                .put("opensky", s.opensky)
                .put("clock", s.clock)
                .put("sound", s.sound)
                .put("speed", s.speed)
                .put("accent", String.format("#%06x", s.themeSpec.accent & 0xffffff))
                .put("panels", panels);
        String script = "<script>window.PULSE=" + config + ";</script>";
        int head = html.indexOf("</head>");
        // A page without </head> gets the script at its very start.
        html = head >= 0 ? html.substring(0, head) + script + html.substring(head) : script + html;
        return new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8));
    }
}
