/*
 * Passes a received JSON object and the held WebApp to TvSettings.addWebAppToConfig, choosing the
 * boolean argument by mode: mode 1 passes false, and every other mode, 0 included, passes true.
 */
package app.ui;

import com.dorravio.home.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResponseHandler implements JsonHandler {
    public final int mode;
    public final WebApp callback;

    public ResponseHandler(WebApp webApp, int mode) {
        this.mode = mode;
        this.callback = webApp;
    }

    @Override
    public final void handle(JSONObject json) throws JSONException {
        WebApp webApp = this.callback;
        switch (this.mode) {
            case 0:
                TvSettings.addWebAppToConfig(json, webApp, true);
                break;
            case 1:
                TvSettings.addWebAppToConfig(json, webApp, false);
                break;
            default:
                TvSettings.addWebAppToConfig(json, webApp, true);
                break;
        }
    }
}
