/*
 * Performs one settings-menu action, chosen by actionId, against the current TvSettings snapshot.
 * Most cases compute the next value of a single setting by flipping a boolean or stepping through
 * a fixed cycle of strings. They pass that value to MainActivity.applyConfig with a section name,
 * the row tag and a small writer object built from a number and the new value. A few cases also
 * push settings over the link, change system state or ask for a permission. Case 9 instead defers
 * its work to the activity's handler, and it is the only case where handle returns false.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import app.homeassistant.LightHubs;
import com.dorravio.home.MainActivity;
import com.dorravio.home.R;

import java.util.List;

public final class SettingsAction implements ActionHandler {
    public final MainActivity activity;
    public final TvSettings settings;
    public final String tag;
    /**
     * Chooses the case handle runs; the three-argument constructor always picks 9.
     */
    public final int actionId;

    public SettingsAction(MainActivity activity, String tag, TvSettings settings) {
        this.actionId = 9;
        this.activity = activity;
        this.tag = tag;
        this.settings = settings;
    }

    public SettingsAction(MainActivity activity, TvSettings settings, String tag, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
        this.settings = settings;
        this.tag = tag;
    }

    @Override
    public final boolean handle(TextUpdate actionContext) {
        MainActivity mainActivity = this.activity;
        switch (this.actionId) {
            case 0:
                // Each toggle writes the negation of the value read from settings, so it relies on
                // settings matching the currently stored state.
                mainActivity.applyConfig("launcher", tag, new BoolSettingWriter(25, !settings.bootSound));
                return true;
            case 1:
                mainActivity.applyConfig("launcher", tag, new BoolSettingWriter(24, !settings.themeToPc));
                return true;
            case 2:
                mainActivity.applyConfig("launcher", tag, new BoolSettingWriter(7, !settings.arcadeSound));
                return true;
            case 3:
                mainActivity.applyConfig("launcher", tag, new IntBoolSetting(10, !settings.arcadePcTheme));
                return true;
            case 4: {
                List assistants = settings.aiProviders;
                if (!assistants.isEmpty()) {
                    // Cycle to the entry after the currently selected one
                    int current = 0;
                    // If no label matches the current provider, current stays 0 and the next pick
                    // is index 1, or 0 with a single entry. With [a, b, c] and c selected, (2 + 1)
                    // % 3 gives a. Duplicate labels resolve to the last match.
                    for (int index = 0; index < assistants.size(); index++) {
                        if (((LabeledValue) assistants.get(index)).label.equals(settings.assistantProvider)) {
                            current = index;
                        }
                    }
                    String nextId = ((LabeledValue) assistants.get((current + 1) % assistants.size())).label;
                    mainActivity.applyConfig("assistant", tag, new SettingApplier(14, nextId));
                    return true;
                }
                // An empty provider list changes nothing but still reports the action as handled.
                return true;
            }
            case 5:
                mainActivity.applyConfig("assistant", tag, new BoolSettingWriter(29, !settings.assistantTts));
                return true;
            case 6:
                // Rotates companion to launcher and launcher to assistant. Any other value,
                // including assistant or null, becomes companion.
                mainActivity.applyConfig("assistant", tag, new SettingApplier(7, !"companion".equals(settings.voiceKey) ? "launcher".equals(settings.voiceKey) ? "assistant" : "companion" : "launcher"));
                return true;
            case 7:
                // Toggles between hide and stale; any value other than hide becomes hide.
                mainActivity.applyConfig("ai", tag, new SettingApplier(26, "hide".equals(settings.aiOfflineMode) ? "stale" : "hide"));
                return true;
            case 8: {
                String nextMode = AmbilightClient.nextMode(settings.ambilightMode);
                // off is never written here: if nextMode returns off, theme is used instead, so
                // the cycle skips past it.
                final String mode = "off".equals(nextMode) ? "theme" : nextMode;
                mainActivity.applyConfig("ambilight", tag, new SettingWriter3(2, mode));
                return true;
            }
            case 9:
                // The only case that returns false; its work runs later on the activity's handler
                // as a BackgroundTask3.
                mainActivity.handler.post(new BackgroundTask3(mainActivity, tag, settings, 6));
                return false;
            case 10: {
                String hubId = settings.ambilightTvIp;
                // The row shows an ellipsis right away. The MultiTask posted to LightHubs carries
                // the row, the tag and the configured ambilightTvIp.
                actionContext.setText("\u2026");
                LightHubs.post(new MultiTask(mainActivity, hubId, actionContext, tag, 7));
                return true;
            }
            case 11:
                mainActivity.applyConfig("tv", tag, new IntBoolSetting(7, !settings.tvEnabled));
                return true;
            case 12:
                mainActivity.applyConfig("widgets", tag, new BoolSettingWriter(1, !settings.racingBar));
                return true;
            case 13:
                mainActivity.applyConfig("widgets", tag, new BoolSettingWriter(17, !settings.pcShortcuts));
                return true;
            case 14:
                // Reads the same aiOfflineMode field as case 7, but builds the SettingApplier with
                // 19 under the widgets section.
                mainActivity.applyConfig("widgets", tag, new SettingApplier(19, "hide".equals(settings.aiOfflineMode) ? "stale" : "hide"));
                return true;
            case 15:
                mainActivity.applyConfig("screensaver", tag, new IntBoolSetting(5, !settings.clock));
                return true;
            case 16:
                mainActivity.applyConfig("screensaver", tag, new BoolSettingWriter(9, !settings.livingEnabled));
                // Also calls LinkService.sendSettings after writing the config.
                LinkService.sendSettings();
                return true;
            case 17: {
                boolean enabled = !settings.livingNotes;
                mainActivity.applyConfig("screensaver", "  " + tag, new IntBoolSetting(1, enabled));
                // A toast is shown only when notes are being turned on, not when they are turned
                // off.
                if (enabled) {
                    Toast.makeText(mainActivity, R.string.settings_living_notes_toast, 1).show();
                }
                LinkService.sendSettings();
                return true;
            }
            case 18: {
                boolean enabled = !settings.systemSaver;
                // The system dream setting is changed first, with the same new value, and then the
                // config is written.
                mainActivity.setDreamsEnabled(enabled);
                mainActivity.applyConfig("screensaver", tag, new IntBoolSetting(13, enabled));
                return true;
            }
            case 19:
                mainActivity.applyConfig("screensaver", tag, new IntBoolSetting(12, !settings.racingSaver));
                return true;
            case 20:
                mainActivity.applyConfig("screensaver", tag, new BoolSettingWriter(4, !settings.pcText));
                return true;
            case 21:
                mainActivity.applyConfig("workspaces", tag, new BoolSettingWriter(13, !settings.workspaceNamed));
                return true;
            case 22:
                mainActivity.applyConfig("wallpaper", tag, new BoolSettingWriter(5, !settings.randomWallpaper));
                return true;
            case 23:
                mainActivity.applyConfig("wallpaper", tag, new BoolSettingWriter(14, !settings.omafireSound));
                return true;
            case 24:
                mainActivity.applyConfig("wallpaper", tag, new IntBoolSetting(6, !settings.syncPcWallpaper));
                return true;
            case 25: {
                boolean enabled = !settings.wallpaperLoop;
                try {
                    // Clears the stored wallpaper.loopStutter preference before toggling. A
                    // RuntimeException there is ignored so the toggle still happens.
                    mainActivity.getSharedPreferences("dorravio", 0).edit().remove("wallpaper.loopStutter").apply();
                } catch (RuntimeException e) {
                }
                mainActivity.applyConfig("wallpaper", tag, new IntBoolSetting(8, enabled));
                return true;
            }
            case 26:
                mainActivity.applyConfig("grok-bot", tag, new BoolSettingWriter(19, !settings.agentAlert));
                return true;
            case 27: {
                String nextLevel = "info";
                // Cycles info to warn, warn to alert, and alert back to info. Any unrecognised
                // value also becomes info.
                if ("info".equals(settings.agentAlertMin)) {
                    nextLevel = "warn";
                } else if ("warn".equals(settings.agentAlertMin)) {
                    nextLevel = "alert";
                }
                mainActivity.applyConfig("grok-bot", tag, new SettingApplier(25, nextLevel));
                return true;
            }
            case 28:
                mainActivity.applyConfig("grok-bot", tag, new IntBoolSetting(3, !settings.notifySound));
                return true;
            default: {
                // Cycles off to questions, questions to live, and live back to off. Any other
                // value becomes off.
                String nextEffect = "off".equals(settings.liveCorner) ? "questions" : "questions".equals(settings.liveCorner) ? "live" : "off";
                if (!"off".equals(nextEffect)) {
                    Handler overlayHandler = LiveCornerOverlay.mainHandler;
                    // From API 23 the permission screen opens only when the overlay is not granted.
                    // The config is written whether or not permission is granted.
                    if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(mainActivity)) {
                        try {
                            mainActivity.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + mainActivity.getPackageName())));
                        } catch (RuntimeException e) {
                            String packageName = mainActivity.getPackageName();
                            Toast.makeText(mainActivity, mainActivity.getString(R.string.live_corner_overlay_need, packageName), 1).show();
                        }
                    }
                }
                mainActivity.applyConfig("grok-bot", tag, new SettingApplier(10, nextEffect));
                return true;
            }
        }
    }
}
