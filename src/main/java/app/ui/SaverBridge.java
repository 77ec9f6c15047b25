package app.ui;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * JavaScript bridge "OmarchySaver" of the saver pages: hands them their text, colour, excluded
 * effects, option and requested effect, and takes their ready and log calls.
 */
public final class SaverBridge {
    public final SaverController controller;
    public final String text;
    public final String color;
    public final String excluded;
    public final String option;
    public final Context context;
    public final Logger logger = new Logger();

    public SaverBridge(SaverController controller, String text, String color, String excluded, String option,
            Context context) {
        this.controller = controller;
        this.text = text;
        this.color = color;
        this.excluded = excluded;
        this.option = option;
        this.context = context;
    }

    @JavascriptInterface
    public String text() { return text; }

    @JavascriptInterface
    public String color() { return color; }

    @JavascriptInterface
    public String excluded() { return excluded; }

    @JavascriptInterface
    public String option() { return option; }

    /** The effect asked for by the launch intent ("" = the page picks). */
    @JavascriptInterface
    public String effect() { return controller.lastMessage; }

    /** The page has drawn: the watchdog stands down, the page is shown, and a frame is checked. */
    @JavascriptInterface
    public void ready() {
        // Bridge calls arrive on a binder thread, so the work is posted to the main handler.
        controller.stopped = true;
        controller.handler.post(new OverlayTask(this, 1));
        controller.handler.postDelayed(new OverlayTask(this, 0), 1500L);
    }

    @JavascriptInterface
    public void log(String message) {
        controller.handler.post(new TaskRunnable2(23, message, this));
    }

    /** Writes the page's messages to the log. */
    public static final class Logger {
        public void log(String message) {
            Log.i("DorraVio", "salvaschermo: " + message);
        }
    }
}
