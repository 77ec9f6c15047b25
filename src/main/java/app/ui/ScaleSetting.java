package app.ui;

import app.widget.ScaleTarget;

import com.dorravio.home.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/** Stores a font scale (mode 0) or tile scale into the display settings and applies it to a target. */
public final class ScaleSetting implements JsonHandler, spinnerIndex.Binder {
    public final int mode; public final float scale;
    /**
     * Note the argument order: scale comes first, then mode.
     */
    public ScaleSetting(float s, int m) { mode = m; scale = s; }

    @Override
    public void handle(JSONObject object) throws JSONException {
        // Mode 0 writes "fontScale". Every other mode writes "tileScale".
        switch (mode) {
            case 0:
                MainActivity.optGeometryObject(object).put("fontScale", scale);
                return;
            default:
                MainActivity.optGeometryObject(object).put("tileScale", scale);
                return;
        }
    }

    @Override
    public void dispatch(Object target) {
        ((ScaleTarget) target).setScale(scale);
    }
}
