/*
 * Runnable that performs one radio-screen action chosen by its kind code. Most actions flip or
 * cycle a field on the activity and persist it to the player's preferences. When the fractal view
 * exists, they also push the new value to it and raise a flag on its renderer so the change is
 * picked up. Other kinds drive playback, renderer startup and the title bar.
 */
package app.ui;

import com.dorravio.home.RadioActivity;
import com.dorravio.home.RadioPlayer;

public final class RadioActionRunnable implements Runnable {
    public final int kind;
    public final RadioActivity activity;

    public RadioActionRunnable(RadioActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                RadioActivity activity = this.activity;
                // Content stays hidden (INVISIBLE, 4) in demo mode and is shown (VISIBLE, 0)
                // otherwise.
                activity.content.setVisibility(!activity.demoMode ? 0 : 4);
                break;
            }
            case 1:
                this.activity.player.togglePlayPause();
                break;
            case 2: {
                RadioActivity activity = this.activity;
                // Toggles the explicit flag and saves the new value under the explicit key.
                activity.showExplicit = !activity.showExplicit;
                activity.player.getPreferences().edit().putBoolean("explicit", activity.showExplicit).apply();
                break;
            }
            case 3:
                this.activity.player.release();
                break;
            case 4: {
                RadioActivity activity = this.activity;
                int next = activity.palette + 1;
                String[] types = FractalView.FRACTAL_TYPES;
                // Palette cycles 0, 1, 2, 3 and wraps back to 0.
                activity.palette = next % 4;
                activity.player.getPreferences().edit().putInt("palette", activity.palette).apply();
                FractalView renderer = activity.fractalView;
                if (renderer != null) {
                    renderer.fractalType = Math.max(0, Math.min(3, activity.palette));
                    renderer.renderer.paletteDirty = true;
                    break;
                }
                break;
            }
            case 5: {
                RadioActivity activity = this.activity;
                int next = activity.quality + 1;
                String[] types = FractalView.FRACTAL_TYPES;
                // Quality cycles 0 to 4 and wraps back to 0.
                activity.quality = next % 5;
                activity.player.getPreferences().edit().putInt("quality", activity.quality).apply();
                FractalView renderer = activity.fractalView;
                if (renderer != null) {
                    // Quality 0 maps to -1, and 1..4 map to 0..3; for example, quality 3 gives
                    // pending index 2.
                    int resolveQuality = activity.quality > 0 ? Math.min(3, activity.quality - 1) : -1;
                    renderer.pendingIndex = resolveQuality;
                    renderer.renderer.resetPending = true;
                    break;
                }
                break;
            }
            case 6: {
                int none = RadioActivity.NONE;
                RadioActivity activity = this.activity;
                String setting = RadioPlayer.getAnimatedSetting(activity);
                // Cycles auto, on, off, auto; any other stored value restarts at auto.
                RadioPlayer.setAnimatedSetting(activity, "auto".equals(setting) ? "on" : "on".equals(setting) ? "off" : "auto");
                break;
            }
            case 7: {
                RadioActivity activity = this.activity;
                int nextScene = activity.scene + 1;
                String[] types = FractalView.FRACTAL_TYPES;
                // Scene steps -1, 0, 1, 2, 3, 4 and then back to -1; for example, 4 + 1 = 5 fails
                // the bound and becomes -1.
                activity.scene = nextScene < 5 ? nextScene : -1;
                activity.player.getPreferences().edit().putInt("scene", activity.scene).apply();
                FractalView renderer = activity.fractalView;
                if (renderer != null) {
                    renderer.currentIndex = activity.scene;
                    renderer.renderer.switchRequested = true;
                    break;
                }
                break;
            }
            case 8: {
                RadioActivity activity = this.activity;
                activity.autoDemo = !activity.autoDemo;
                activity.player.getPreferences().edit().putBoolean("autoDemo", activity.autoDemo).apply();
                break;
            }
            case 9: {
                RadioPlayer player = this.activity.player;
                // Flips the stored home-music flag; turning it off also clears the player's
                // pending load request.
                boolean playStation = !player.getPreferences().getBoolean("homeMusic", false);
                player.getPreferences().edit().putBoolean("homeMusic", playStation).apply();
                if (!playStation) {
                    player.loadRequested = false;
                    break;
                }
                break;
            }
            case 10: {
                RadioPlayer player = this.activity.player;
                player.setShuffle(!player.shuffle);
                break;
            }
            case 11: {
                int none = RadioActivity.NONE;
                RadioActivity activity = this.activity;
                // Skipped if the activity is finishing. Otherwise it picks live rendering or a
                // plain background from the animation setting and logs which one with the saved
                // GPU string. In demo mode it also shows the overlay renderer.
                if (!activity.isFinishing()) {
                    String gpu = FractalView.getSavedGpu(activity);
                    if (RadioPlayer.shouldAnimate(activity)) {
                        activity.plainBackground = false;
                        activity.logRendererStart("live", gpu);
                        activity.startRenderer(false);
                    } else {
                        activity.plainBackground = true;
                        activity.logRendererStart("plain", gpu);
                    }
                    if (activity.demoMode) {
                        activity.showOverlayRenderer();
                        break;
                    }
                }
                break;
            }
            case 12: {
                int none = RadioActivity.NONE;
                this.activity.playFirstIfIdle();
                break;
            }
            // Any kind above 12 refreshes the title bar.
            default: {
                int none = RadioActivity.NONE;
                this.activity.updateTitleBar();
                break;
            }
        }
    }
}
