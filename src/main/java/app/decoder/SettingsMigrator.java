/*
 * Implements several callback interfaces in one class, with the int fixed at construction choosing
 * what handle(JSONObject), apply and handle(TextUpdate) do. Most settings modes are one-shot edits
 * to the settings JSON: migrations guarded by boolean marker keys, key removals, or wallpaper and
 * screensaver resets. The static decodeBitmap is what AsyncDecoder calls in bitmap mode, and it
 * turns parse failures into BitmapDecodeException. The remaining members forward directly: run and
 * execute end a shift, accept runs a popup action, and the constructor lookup probes an optional
 * FLAC extension by reflection.
 */
package app.decoder;

import app.config.Utils;

import app.ui.ActionHandler;
import app.ui.LinkService;
import app.ui.JsonCommand;
import app.ui.JsonHandler;
import app.ui.TvSettings;
import app.ui.TextUpdate;

import app.playback.masking.ActionHost;
import app.playback.masking.OptionsPopup;
import app.playback.masking.TaskList;

import app.web.Channel;
import app.web.GrantStore;
import app.web.ShiftException;
import app.web.ShiftUtil;
import app.web.TextUtil;
import app.web.TimedAction;

import media.ConstructorProvider;
import media.ImageLoadTask2;

import imaging.IntArrays;

import android.graphics.Bitmap;

import com.dorravio.home.CinemarchyActivity;
import com.dorravio.home.MainActivity;
import com.dorravio.home.ShiftActivity;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CopyOnWriteArrayList;

import base.CancelableTask;
import base.MalformedDataException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.ByteConsumer;

import subtitle.SubtitleResult;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

/**
 * Multi-purpose callback whose behaviour is selected by {@link #mode}.
 */
public final class SettingsMigrator implements JsonHandler, ActionHandler, JsonCommand, Function, ByteConsumer, TimedAction, ConstructorProvider {

    /**
     * Chooses the branch in each switch; values with no case fall to the default branch.
     */
    public final int mode;

    public SettingsMigrator(int mode) {
        this.mode = mode;
    }

    /**
     * length may be smaller than data.length, because AsyncDecoder passes the buffer's remaining
     * count; both values are kept in the error message.
     */
    public static Bitmap decodeBitmap(int length, byte[] data) throws BitmapDecodeException {
        Bitmap result;
        try {
            result = IntArrays.decodeBitmap(length, data);
        } catch (MalformedDataException e) {
            throw new BitmapDecodeException("Could not decode image data with BitmapFactory. "
                    + "(data.length = " + data.length + ", input length = " + length + ")", e);
        } catch (IOException e) {
            throw new BitmapDecodeException(e);
        }
        return result;
    }

    /**
     * Runs the popup's action synchronously on the calling thread.
     */
    @Override
    public void accept(Object o) {
        ((OptionsPopup) o).action.run();
    }

    @Override
    public void handle(JSONObject settings) throws JSONException {
        // Modes 0, 3, 4, 17 to 19 and any other value without a case take the default, which marks
        // the shift prompt as shown only if a "shift" object exists.
        switch (mode) {
            default:
                JSONObject shift = settings.optJSONObject("shift");
                if (shift != null) shift.put("wakeShown", true);
                break;
            case 1: {
                String[] names = CinemarchyActivity.sourceLabels;
                // cinemarchy config
                JSONObject cm = settings.optJSONObject("cinemarchy");
                // Replaces any stored queue with an empty array; nothing is created when the
                // object is absent.
                if (cm != null) { cm.put("queue", new JSONArray()); }
                break;
            }
            case 2: {
                String[] names = CinemarchyActivity.sourceLabels;
                // cinemarchy config
                JSONObject cm = settings.optJSONObject("cinemarchy");
                if (cm != null) { cm.put("queue", new JSONArray()); }
                break;
            }
            case 5: {
                // One-time switch of the screensaver to "pulse", keeping a snapshot of the previous choice.
                if (!settings.optBoolean("pulseDefault215", false)) {
                    JSONObject ss = settings.optJSONObject("screensaver");
                    if (ss == null) ss = Utils.createChildObject("screensaver", settings);
                    JSONObject living = settings.optJSONObject("living");
                    JSONObject defaultBefore = new JSONObject();
                    String artBefore = ss.optString("art", "");
                    boolean livingBefore = living != null && living.optBoolean("enabled", false);
                    // The snapshot falls back to "aquarium" for missing keys, while artBefore
                    // falls back to an empty string so the "pulse" test below fails when art is
                    // unset.
                    defaultBefore.put("art", ss.optString("art", "aquarium"));
                    defaultBefore.put("mode", ss.optString("mode", "aquarium"));
                    defaultBefore.put("living", livingBefore);
                    boolean previousPulseWallpaper = "pulse".equals(artBefore);
                    // Example: art already "pulse" with living off saves no snapshot and sets no
                    // notice; any other art, or living on, saves both.
                    if (!previousPulseWallpaper || livingBefore) {
                        settings.put("ssBefore215", defaultBefore);
                        settings.put("pulseNotice", true);
                    }
                    ss.put("art", "pulse").put("mode", "pulse");
                    if (living != null) living.put("enabled", false);
                    settings.put("pulseDefault215", true);
                }
                // One-time move onto the "omarchy" wallpaper unless the user picked or kept another one.
                if (!settings.optBoolean("eyesWp221", false)) {
                    // The marker is written first, so this block runs at most once.
                    settings.put("eyesWp221", true);
                    // Read before it is set, so the fractal check below sees the earlier state.
                    boolean hadFractalOptOut = settings.optBoolean("fractalWp220", false);
                    // Setting fractalWp220 here means the fractals block below is skipped in any
                    // call that runs this block; it can only run in a later call where this marker
                    // was already true.
                    settings.put("fractalWp220", true);
                    boolean picked = settings.optBoolean("wallpaperPicked", false);
                    if (!picked) {
                        // Rotation counts as off only when either key spelling exists and is
                        // false; a missing key counts as on.
                        boolean randomOff = settings.has("random_wallpaper") && !settings.optBoolean("random_wallpaper", true)
                                || settings.has("randomWallpaper") && !settings.optBoolean("randomWallpaper", true);
                        String existingWallpaper = "";
                        if (settings.has("wallpaper")) {
                            existingWallpaper = settings.optString("wallpaper", "").trim();
                        }
                        // Example: an empty wallpaper gives keepsWallpaper false, so it is moved;
                        // the fractals wallpaper with the older marker already set is kept, yet
                        // still moved through hadFractalWallpaper.
                        boolean keepsWallpaper = !existingWallpaper.isEmpty()
                                && (!"omarchy".equals(existingWallpaper) || randomOff);
                        boolean hadFractalWallpaper = "radiomarchy:fractals".equals(existingWallpaper)
                                && hadFractalOptOut;
                        boolean shouldMoveWallpaper = !keepsWallpaper || hadFractalWallpaper;
                        if (shouldMoveWallpaper) {
                            settings.put("wallpaper", "omarchy");
                            settings.put("wallpaper_bg", 0);
                            settings.put("random_wallpaper", false);
                            // The theme changes only when random_theme is missing or true.
                            if (!settings.has("random_theme") || settings.optBoolean("random_theme", true)) {
                                TvSettings.setThemeFromTv("last-horizon", settings);
                            }
                            settings.put("wallpaperLoop", true);
                        }
                    }
                }
                // One-time move onto the fractals wallpaper when no other wallpaper or rotation setting was chosen.
                if (!settings.optBoolean("fractalWp220", false)) {
                    settings.put("fractalWp220", true);
                    boolean fractalBoot = settings.has("random_wallpaper") && !settings.optBoolean("random_wallpaper", true)
                            || settings.has("randomWallpaper") && !settings.optBoolean("randomWallpaper", true);
                    String wp = settings.has("wallpaper") ? settings.optString("wallpaper", "").trim() : "";
                    boolean otherCustom = !wp.isEmpty() && !"omarchy".equals(wp) && !"radiomarchy:fractals".equals(wp);
                    // Moves to fractals only if rotation is not off and the wallpaper is empty or
                    // one of the two built-in values.
                    if (!fractalBoot && !otherCustom) {
                        settings.put("wallpaper", "radiomarchy:fractals");
                        settings.put("random_wallpaper", false);
                    }
                }
                break;
            }
            case 6: {
                settings.remove("pulseNotice");
                break;
            }
            case 7: {
                // The screensaver object comes from MainActivity.optScreensaverObject, and both
                // art and mode are set on it.
                MainActivity.optScreensaverObject(settings)
                        .put("art", "aquarium")
                        .put("mode", "aquarium");
                break;
            }
            case 8: {
                // Restores the screensaver and living settings saved in the "ssBefore215" snapshot.
                JSONObject ssBefore = settings.optJSONObject("ssBefore215");
                if (ssBefore != null) {
                    JSONObject ss = settings.optJSONObject("screensaver");
                    if (ss == null) ss = Utils.createChildObject("screensaver", settings);
                    String prevArt = ssBefore.optString("art", "");
                    // An empty or missing snapshot value removes the key instead of storing an
                    // empty string.
                    if (prevArt.isEmpty()) ss.remove("art"); else ss.put("art", prevArt);
                    String prevMode = ssBefore.optString("mode", "");
                    if (prevMode.isEmpty()) ss.remove("mode"); else ss.put("mode", prevMode);
                    boolean prevLiving = ssBefore.optBoolean("living", false);
                    // Living is only turned back on; a false snapshot leaves the current setting
                    // unchanged.
                    if (prevLiving) {
                        JSONObject living = settings.optJSONObject("living");
                        if (living == null) living = Utils.createChildObject("living", settings);
                        living.put("enabled", true);
                    }
                    // Removing the snapshot makes the restore apply once.
                    settings.remove("ssBefore215");
                }
                break;
            }
            case 9: {
                // The pairingCode, token and pc keys are removed from the link object.
                MainActivity.optLinkObject(settings).remove("pairingCode");
                MainActivity.optLinkObject(settings).remove("token");
                MainActivity.optLinkObject(settings).remove("pc");
                break;
            }
            case 10: {
                settings.remove("workspaces");
                break;
            }
            case 11: {
                TvSettings.setWallpaper(settings, "procedural", 0);
                break;
            }
            case 12: {
                // The first five built-in AI web apps are added; the first two also go on the dock.
                for (int i = 0; i < 5; i++) {
                    // aiWebApps needs at least five entries. Apps past the fifth are not
                    // touched.
                    TvSettings.addWebAppToConfig(settings, TvSettings.aiWebApps[i], i < 2);
                }
                break;
            }
            case 13: {
                settings.remove("panelPos");
                break;
            }
            case 14: {
                TvSettings.setWallpaper(settings, "radiomarchy:fractals", 0);
                break;
            }
            case 15: {
                // "Restore hidden apps": the hidden list (read from "hidden") goes back to its default.
                settings.remove("order");
                settings.remove("hidden");
                break;
            }
            case 16: {
                settings.remove("weather");
                break;
            }
            case 20: {
                JSONObject briefing = settings.optJSONObject("briefing");
                if (briefing != null) briefing.put("shown", true);
                break;
            }
        }
    }

    public void sleepMillis(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    @Override
    public Object apply(Object o) {
        switch (mode) {
            case 22:
                // Returns the simple class name of the task's delegate.
                return (new StringBuilder()).append(((ImageLoadTask2) o).getDelegate().getClass().getSimpleName()).toString();
            case 23: {
                TaskList taskList = ((ActionHost) o).getTaskList();
                // A mode-25 instance maps each task item to its value; copyOf evaluates the lazy
                // Lists.transform view at once, giving a fixed list.
                SettingsMigrator mapper = new SettingsMigrator(25);
                return ImmutableList.copyOf(Lists.transform(taskList.items, mapper));
            }
            case 25:
                return ((CancelableTask) o).value;
            case 26:
                return ((SubtitleResult) o).first;
            default:
                // Any other mode, including 24, returns the second field of a SubtitleResult.
                return ((SubtitleResult) o).second;
        }
    }

    @Override
    public Constructor getFlacExtractorConstructor() throws ClassNotFoundException,
            IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Boolean.TRUE.equals is false for a null or false result, so null is returned unless the
        // library reports it is available.
        if (Boolean.TRUE.equals(Class.forName("androidx.media3.decoder.flac.FlacLibrary")
                .getMethod("isAvailable")
                .invoke(null))) {
            // asSubclass fails with ClassCastException if the loaded class does not extend
            // ImageLoadTask2; the constructor takes one int.
            return Class.forName("androidx.media3.decoder.flac.FlacExtractor")
                    .asSubclass(ImageLoadTask2.class)
                    .getConstructor(int.class);
        }
        return null;
    }

    @Override
    public JSONObject run(JSONObject settings, long now) throws ShiftException, JSONException {
        // Ends the shift at the time supplied by the caller.
        return ShiftUtil.endShift(settings, now);
    }

    @Override
    public boolean handle(TextUpdate textUpdate) {
        // Every mode except 17 revokes app access; both branches return true.
        switch (mode) {
            default: {
                int count1 = 0;
                LinkService analytics = LinkService.instance;
                if (analytics != null && analytics.isServerRunning()) {
                    GrantStore grantStore1 = analytics.server.agentApi.appTokens;
                    // Counted under the grant store's own monitor, the same one used when the
                    // grants are cleared below.
                    synchronized (grantStore1) {count1 = grantStore1.grants.size();}
                }
                boolean present1 = count1 > 0;

                // Closes the "app:" channels and clears all stored grants.
                if (present1) {
                    // LinkService.instance is read again because the instance or its server state
                    // may have changed since the count.
                    LinkService current = LinkService.instance;
                    if (current != null && current.isServerRunning()) {
                        TextUtil textUtil1 = current.server;

                        for (Channel channel : textUtil1.agentApi.streams) {
                            // Only channels whose names begin with "app:" are marked closed; other
                            // channels are left alone.
                            if (channel.name.startsWith("app:"))
                                channel.closed = true;
                        }
                        GrantStore grantStore = textUtil1.agentApi.appTokens;

                        synchronized (grantStore) {
                            grantStore.grants.clear();
                            // Clearing and saving share one lock, so the stored grants match the
                            // emptied set.
                            grantStore.save();
                        }
                    }
                }

                // The text is set to "0" even when nothing was cleared or the server is not
                // running.
                textUpdate.setText("0");
                break;
            }
            case 17: {
                break;
            }
        }
        return true;
    }

    @Override
    public JSONObject execute(JSONObject settings) throws ShiftException, JSONException {
        int default0 = ShiftActivity.defaultValue;
        // Same as run, but uses the current wall-clock time.
        return ShiftUtil.endShift(settings, System.currentTimeMillis());
    }
}
