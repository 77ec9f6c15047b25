/*
 * Applies one fixed boolean to a config JSON tree. The constructor fixes the setting id and value,
 * handle writes the value to the key that id selects, and bindTo pushes the same value into a
 * Binding target. Keys live either on the root or in a nested object, which is looked up through
 * MainActivity helpers or, when missing, obtained from Utils.createChildObject.
 */
package app.ui;

import binding.Binder;

import com.dorravio.home.MainActivity;

import app.config.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import typeface.Binding;

/** Writes one boolean setting, chosen by {@code settingId}, into the config JSON. */
public final class IntBoolSetting implements JsonHandler, Binder {
    public final boolean enabled;
    public final int settingId;
    public IntBoolSetting(int id, boolean enabled) {
        settingId = id;
        this.enabled = enabled;
    }
    /**
     * Ids 0 to 15 each pick a key; any other id, negative ones included, falls to default and
     * stores tempUnit as "F" for true or "C" for false.
     */
    @Override public void handle(JSONObject root) throws JSONException {
        boolean value = this.enabled;
        switch (settingId) {
            case 0: {
                // An existing "plugins" object is reused so sibling plugin flags survive;
                // createChildObject is called only when it is missing.
                JSONObject plugins = root.optJSONObject("plugins");
                (plugins == null ? Utils.createChildObject("plugins", root) : plugins).put("radio", value);
                return;
            }
            case 1:
                MainActivity.optLivingObject(root).put("notes", value);
                return;
            case 2:
                root.put("anti_burn_in", value);
                return;
            case 3: {
                JSONObject link = root.optJSONObject("link");
                if (link == null) link = Utils.createChildObject("link", root);
                // Stored inverted: enabling removes notifySound instead of writing true, and only
                // disabling stores an explicit false.
                if (value) {
                    link.remove("notifySound");
                } else {
                    link.put("notifySound", false);
                }
                return;
            }
            case 4:
                MainActivity.optPluginsObject(root).put("companionBadge", value);
                return;
            case 5: {
                JSONObject screensaver = MainActivity.optScreensaverObject(root);
                screensaver.put("clock", value);
                return;
            }
            case 6:
                root.put("syncPcWallpaper", value);
                return;
            case 7: {
                // channels is removed from the root each time this flag is written, whichever
                // value it takes, before tv.enabled is set.
                root.remove("channels");
                JSONObject tv = root.optJSONObject("tv");
                (tv == null ? Utils.createChildObject("tv", root) : tv).put("enabled", value);
                return;
            }
            case 8:
                root.put("wallpaperLoop", value);
                return;
            case 9: {
                JSONObject link = root.optJSONObject("link");
                (link == null ? Utils.createChildObject("link", root) : link).put("tailscale", value);
                return;
            }
            case 10:
                root.put("arcadePcTheme", value);
                return;
            case 11: {
                JSONObject plugins = root.optJSONObject("plugins");
                (plugins == null ? Utils.createChildObject("plugins", root) : plugins).put("omastorm", value);
                return;
            }
            case 12: {
                JSONObject screensaver = MainActivity.optScreensaverObject(root);
                // Unlike the other screensaver flags, this one goes through
                // TvSettings.setPulsePanel with the "racing" name instead of a direct put.
                TvSettings.setPulsePanel(screensaver, "racing", value);
                return;
            }
            case 13: {
                JSONObject screensaver = MainActivity.optScreensaverObject(root);
                screensaver.put("system", value);
                return;
            }
            case 14: {
                JSONObject plugins = root.optJSONObject("plugins");
                (plugins == null ? Utils.createChildObject("plugins", root) : plugins).put("grokbot", value);
                return;
            }
            case 15:
                MainActivity.optLivingObject(root).put("github", value);
                return;
            default:
                root.put("tempUnit", value ? "F" : "C");
        }
    }
    /**
     * target must be a Binding, or the cast throws ClassCastException.
     */
    @Override public void bindTo(Object target) {
        ((Binding) target).setValue(enabled);
    }
}
