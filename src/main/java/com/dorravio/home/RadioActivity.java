/*
 * Builds and runs a full-screen TV radio screen: pane tabs, a list of songs, episodes, queue or
 * settings, and a now-playing panel with transport buttons, equalizer and lyrics. A demo overlay
 * fades the panels out over a fractal or slide background. onCreate builds every view in code,
 * reads saved settings from the shared RadioPlayer's preferences and posts background loads. While
 * resumed, the activity sits in player.listeners, and its onDone callback redraws through
 * refreshUi. dispatchKeyEvent routes remote keys by demoMode and saverMode. rebuildList recreates
 * list rows, while refreshUi, refreshControls, styleRow and updateProgress restyle existing views
 * in place.
 */
package com.dorravio.home;

import app.config.MultiHandler;
import app.config.Utils;

import app.homeassistant.LightHubs;

import player.PlaybackEngine;

import app.ui.ActionClickListener2;
import app.ui.BackgroundTask3;
import app.ui.DelayedTask;
import app.ui.EqualizerView;
import app.ui.FocusChangeHandler;
import app.ui.FractalRenderer;
import app.ui.FractalView;
import app.ui.HomeUtils;
import app.ui.KenBurnsView;
import app.ui.MarqueeView;
import app.ui.Notifier;
import app.ui.PlaybackItem;
import app.ui.PlaylistLoadTask;
import app.ui.RadioActionRunnable;
import app.ui.RadioClickListener;
import app.ui.RadioFocusListener;
import app.ui.RadioLoadTask;
import app.ui.RadioPlayTask;
import app.ui.RadioTask;
import app.ui.RenderStatusLogger;
import app.ui.TaskDispatcher2;
import app.ui.TaskRunnable2;
import app.ui.ThemePalette;
import app.ui.TimedEntry;
import app.ui.TvSettings;

import android.animation.Animator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as a Notifier so the shared player can ask it to redraw. Every view field below is created
 * in onCreate, so the other methods assume onCreate has run.
 */
public final class RadioActivity extends Activity implements Notifier {
    public static final int NONE;
    /**
     * Top-right label that is visible only while the overlay is on. updateTitleBar writes the
     * current renderer mode and the overlay key hints into it.
     */
    public TextView overlayLabel;
    /**
     * Inside this class it only changes wording: the songs pane title, the empty placeholder and
     * the status line all mention the offline copy.
     */
    public boolean offline;
    /**
     * True while the overlay hides the panels. setOverlay is the only writer here, and the flag
     * switches dispatchKeyEvent to its overlay key map.
     */
    public boolean demoMode;
    /**
     * Read from the saver extra in onCreate. In this mode any non-media key closes the activity,
     * pausing closes it, and playFirstIfIdle starts music by itself.
     */
    public boolean saverMode;
    /**
     * Colour palette index, kept in 0..3 by the up and down keys and saved under "palette".
     * startRenderer and the key handler also clamp it into FractalView.fractalType.
     */
    public int palette;
    /**
     * Saved quality choice. A value of 0 means automatic; startRenderer maps any higher value to a
     * renderer preset index of value minus one, capped at 3.
     */
    public int quality;
    /**
     * The shared instance from RadioPlayer.getInstance, assigned at the start of onCreate; every
     * playback call in this class goes through it.
     */
    public RadioPlayer player;
    public Typeface typeface;
    public Typeface boldTypeface;
    public FrameLayout root;
    public FractalView fractalView;
    public KenBurnsView slidesView;
    public View scrim;
    public boolean plainBackground;
    public long startTime;
    public LinearLayout content;
    public LinearLayout listLayout;
    public ScrollView scrollView;
    public TextView statusText;
    public TextView stateText;
    public TextView titleText;
    public TextView artistText;
    public TextView albumText;
    public TextView timeText;
    public TextView progressText;
    public TextView lyricsText;
    public TextView linkText;
    public TextView tickerText;
    public TextView paneTitle;
    public EqualizerView equalizer;
    public MarqueeView marquee;
    /**
     * Bound to the main looper, so the tick task, the saver task and the delayed fractal-switch
     * action all run on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the five pane tab views in pane order, so tabs.get(pane) returns the tab of the
     * selected pane.
     */
    public final ArrayList tabs = new ArrayList<>();
    /**
     * Holds the five transport buttons in the order performTransport numbers them; refreshControls
     * restyles them by that index.
     */
    public final ArrayList controls = new ArrayList<>();
    /**
     * Selected pane: 0 songs, 1 stories, 2 queue, 4 settings. Value 3 has no list of its own and
     * falls into the songs branch of rebuildList.
     */
    public int pane = 0;
    public List songs = new ArrayList<>();
    public List episodes = new ArrayList<>();
    /**
     * Picks the placeholder text of an empty songs or stories pane, showing "loading" rather than
     * "empty"; onCreate sets it true before the first build.
     */
    public boolean loading = true;
    /**
     * Elapsed-realtime stamp refreshed on every key down, every transport action and every resume.
     */
    public long lastInput = SystemClock.elapsedRealtime();
    /**
     * Media URL of the track whose lyrics are held in lyrics. refreshUi compares it with the
     * current URL so that a fetch is posted once per track change, not on every redraw.
     */
    public String lyricsFor = "";
    public List lyrics = new ArrayList<>();
    /**
     * Maps a lyrics URL to its list of timed lines. refreshUi looks here before posting a fetch.
     */
    public final HashMap lyricsCache = new HashMap<>();
    /**
     * Line last drawn by updateLyrics. Values 0 and up are a timed line and -1 means untimed text.
     * Three sentinels: -4 for the no-lyrics text, -3 for an episode description, -2 to force a
     * redraw.
     */
    public int lyricLine = -2;
    /**
     * A value of -1 lets the renderer cycle scenes; 0 or more pins FractalView.FRACTAL_TYPES at
     * that index, which startRenderer applies on creation.
     */
    public int scene = -1;
    public boolean showExplicit = true;
    /**
     * When nothing is saved, onCreate defaults it to the opposite of FractalView.canRunFractals.
     */
    public boolean autoDemo = true;
    /**
     * onResume posts it at once after removing any pending copy, so only one tick chain is queued;
     * onPause removes it.
     */
    public final DelayedTask tickTask = new DelayedTask(12, this);
    /**
     * Posted 400 ms after each resume in saver mode and removed in onPause.
     */
    public final RadioActionRunnable saverTask = new RadioActionRunnable(this, 12);

    static {
        NONE = 0;
    }

    // Mixes two opaque colours, weight 0 giving "from" and 1 giving "to".
    public static int blend(float weight, int from, int to) {
        float rest = 1.0F - weight;
        // Each channel is mixed separately and alpha is forced to 0xff. For weight 0.5, from black
        // and to white, each channel gives 255 * 0.5 = 127.5, cut to 127, so the result is
        // 0xff7f7f7f.
        return (int) ((to & 0xff) * weight + (from & 0xff) * rest) | (0xff000000
                | (int) ((to >> 16 & 0xff) * weight + (from >> 16 & 0xff) * rest) << 16
                | (int) ((to >> 8 & 0xff) * weight + (from >> 8 & 0xff) * rest) << 8);
    }

    /**
     * Always opens the screen in demo overlay mode; saver mode is added only on request.
     */
    public static void launch(Context context, boolean saver) {
        Intent intent = new Intent(context, RadioActivity.class);
        intent.putExtra("dorravio.demo", true);
        if (saver) {
            intent.putExtra("dorravio.saver", true);
        }
        // A context that is not an Activity has no task to start into, so
        // Intent.FLAG_ACTIVITY_NEW_TASK is added; without it startActivity fails from such a
        // context.
        if (!(context instanceof Activity)) {
            intent.addFlags(268435456);
        }
        context.startActivity(intent);
    }

    @Override
    public final void onDone() {
        // The Notifier callback can arrive while the activity is closing, and redrawing then would
        // touch views of a dying screen.
        if (isFinishing()) {
            return;
        }
        refreshUi(false);
    }

    @Override
    public final void attachBaseContext(Context context) {
        // Wrapping the context before super means getString and every resource lookup in this
        // activity resolve through the localized context from TvSettings.
        super.attachBaseContext(TvSettings.localizedContext(context));
    }

    // Index of the transport button: 0 previous, 1 play/pause, 2 next, 3 shuffle, else repeat.
    public final void performTransport(int button) {
        // Every button press counts as user input, the same way a key down does in
        // dispatchKeyEvent.
        lastInput = SystemClock.elapsedRealtime();
        if (button == 0) {
            this.player.skip(-1, true);
        } else if (button == 1) {
            // With nothing loaded, play starts the filtered song list rather than toggling. With
            // 10 visible songs and shuffle on, Math.random() 0.37 gives index 3; with shuffle off
            // it starts at index 0.
            if (this.player.getCurrentStation() == null) {
                List list = visibleSongs();
                if (!list.isEmpty()) {
                    RadioPlayer player = this.player;
                    player.playStations(player.shuffle ? (int) (Math.random() * list.size()) : 0, list);
                }
            } else {
                this.player.togglePlayPause();
            }
        } else if (button == 2) {
            this.player.skip(1, true);
        } else if (button == 3) {
            RadioPlayer player = this.player;
            player.setShuffle(!player.shuffle);
        } else {
            this.player.cycleRepeatMode();
        }
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest pixel; dp(12) at a
     * density of 2.0 returns 24.
     */
    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        // Action 0 is KeyEvent.ACTION_DOWN. Every other action of the listed Android media and
        // channel key codes is swallowed, so each press acts only once.
        if (action != 0) {
            // Media keys act on key down; their key up is consumed.
            switch (keyCode) {
                case 85:
                case 87:
                case 88:
                case 89:
                case 90:
                case 126:
                case 127:
                case 166:
                case 167:
                    return true;
                // Key ups of all other keys pass to the framework unchanged, so focus navigation
                // keeps working.
                default:
                    return super.dispatchKeyEvent(event);
            }
        }
        // From here on only key-down events arrive, and each one refreshes the idle timestamp,
        // even when it ends up unused.
        lastInput = SystemClock.elapsedRealtime();
        // These media keys are handled before the saver and demo checks, so they work in every
        // mode. The codes are the Android constants for play/pause, play, pause, next, previous,
        // channel up and down, rewind and fast forward; rewind and fast forward seek by 15000 ms.
        switch (keyCode) {
            case 85:
                performTransport(1);
                return true;
            case 126:
                // A play key never pauses: it only acts when nothing is playing.
                if (!this.player.isPlaying()) {
                    performTransport(1);
                }
                return true;
            case 127: {
                // Pause goes straight to the engine rather than through togglePlayPause, so it
                // never resumes playback. If no engine exists yet, the key is still consumed.
                PlaybackEngine engine = this.player.player;
                if (engine != null) {
                    engine.setPlayWhenReady(false);
                }
                return true;
            }
            case 87:
            case 166:
                this.player.skip(1, true);
                return true;
            case 88:
            case 167:
                this.player.skip(-1, true);
                return true;
            case 89:
                this.player.seekBy(-15000L);
                return true;
            case 90:
                this.player.seekBy(15000L);
                return true;
            default:
                break;
        }
        // In saver mode any other key ends the screen. Passing zero animations to
        // overridePendingTransition makes it vanish without a transition.
        if (saverMode) {
            finish();
            overridePendingTransition(0, 0);
            return true;
        }
        // Overlay keys: up and down change the palette, left and right change the fractal, OK or
        // Enter plays, and any other key leaves the overlay.
        if (demoMode) {
            switch (keyCode) {
                case 19:
                case 20: {
                    // Up adds 1 and down adds 3, which is minus one modulo 4. Palette 0 with down
                    // gives 3, and palette 3 with up gives 0.
                    int step = keyCode == 19 ? 1 : 3;
                    palette = (palette + step) % 4;
                    this.player.getPreferences().edit().putInt("palette", palette).apply();
                    FractalView view = this.fractalView;
                    if (view != null) {
                        // Setting paletteDirty makes the renderer rebuild its colours for the new
                        // type; without it the view would keep the old palette.
                        view.fractalType = Math.max(0, Math.min(3, palette));
                        view.renderer.paletteDirty = true;
                    }
                    return true;
                }
                case 21: {
                    FractalView view = this.fractalView;
                    if (view != null) {
                        view.shiftFractal(-1);
                    }
                    handler.postDelayed(new RadioActionRunnable(this, 13), 100L);
                    return true;
                }
                case 22: {
                    FractalView view = this.fractalView;
                    if (view != null) {
                        view.shiftFractal(1);
                    }
                    handler.postDelayed(new RadioActionRunnable(this, 13), 100L);
                    return true;
                }
                case 23:
                case 66:
                    performTransport(1);
                    return true;
                default:
                    // Even unknown keys are consumed here, so the first stray press only brings
                    // the panels back and does nothing else.
                    setOverlay(false);
                    return true;
            }
        }
        RadioPlayer player;
        // Outside the overlay, D or red opens the overlay, E or blue toggles explicit songs, R or
        // yellow cycles repeat, and S or green toggles shuffle.
        switch (keyCode) {
            case 32:
            case 183:
                setOverlay(true);
                return true;
            case 33:
            case 186:
                showExplicit = !showExplicit;
                // The choice is saved before the rebuild, which filters through visibleSongs and
                // leaves focus where it is.
                this.player.getPreferences().edit().putBoolean("explicit", showExplicit).apply();
                rebuildList(false);
                return true;
            case 46:
            case 185:
                this.player.cycleRepeatMode();
                return true;
            case 47:
            case 184:
                player = this.player;
                player.setShuffle(!player.shuffle);
                return true;
            default:
                // Number keys 1-5 pick a pane; 4 switches to the demo overlay instead.
                if (keyCode >= 8 && keyCode <= 12) {
                    int index = keyCode - 8;
                    if (index == 3) {
                        setOverlay(true);
                    } else {
                        // pane changes before styleTabs so the highlight follows it, and
                        // rebuildList(true) then moves focus onto the playing row or the first
                        // row.
                        pane = index;
                        styleTabs();
                        rebuildList(true);
                    }
                    return true;
                }
                return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Clears every row and rebuilds the list for the selected pane, then optionally moves focus
     * into it. Rows come from addRow or addAction, and each carries a click action that the row's
     * listener runs.
     */
    public final void rebuildList(boolean focusCurrent) {
        ThemePalette.current();
        // A focused row that is removed hands focus to the first tab, whose focus listener would
        // select the songs pane, so focus waits on the selected tab while the rows are rebuilt.
        if (this.listLayout.findFocus() != null) {
            ((View) tabs.get(pane)).requestFocus();
        }
        this.listLayout.removeAllViews();
        // The current item is read once and used for the queue header row and for the final focus
        // search.
        PlaybackItem current = this.player.getCurrentStation();
        int selected = pane;
        if (selected == 1) {
            // The title counts every episode, including null entries.
            paneTitle.setText("\u2500 [2] Omarchy Stories \u00b7 " + episodes.size() + " \u2500");
            if (episodes.isEmpty()) {
                addRow(null, "\u2026", loading ? getString(R.string.radio_loading) : getString(R.string.radio_empty), "", null);
            } else {
                for (int i = 0; i < episodes.size(); i++) {
                    PlaybackItem episode = (PlaybackItem) episodes.get(i);
                    RadioPlayer player = this.player;
                    long resume;
                    // A null episode only skips the saved-position lookup. Resume positions are
                    // stored per episode under "pos:" plus the media URL.
                    if (episode == null) {
                        resume = 0L;
                    } else {
                        resume = player.getPreferences().getLong("pos:" + episode.url, 0L);
                    }
                    StringBuilder builder = new StringBuilder();
                    // With a duration of 185000 ms, formatDuration receives 185.0 seconds. A
                    // duration of 0 or less adds nothing to the details.
                    long duration = episode.durationMs;
                    StringBuilder withDuration = builder.append(duration > 0L ? HomeUtils.formatDuration(duration / 1000.0) : "");
                    String published = episode.published;
                    // Only published strings of at least 16 characters add a part, taken from
                    // characters 5 to 15. A resume position above 0 appends the resume label with
                    // that time.
                    String details = withDuration.append(published.length() >= 16 ? "  \u00b7  " + published.substring(5, 16) : "")
                            .append(resume > 0L ? "  \u00b7  " + getString(R.string.radio_resume_at, HomeUtils.formatDuration(resume / 1000.0)) : "").toString();
                    // Titles that start with two or more digits already carry a number, so they
                    // get a symbol. Other titles count down, so with 12 episodes the first row
                    // reads "12" and the last reads "01".
                    String number = episode.title.matches("^\\d{2,}.*") ? "\ud83c\udf99"
                            : String.format(Locale.ROOT, "%02d", Integer.valueOf(episodes.size() - i));
                    // The row's action receives the episode's index in the unfiltered episodes
                    // list, with mode 0.
                    addRow(episode, number, episode.title, details, new RadioTask(this, i, 0));
                }
            }
        } else if (selected == 2) {
            RadioPlayer player = this.player;
            ArrayList queue = new ArrayList<>();
            // Up to 60 upcoming items in play order, wrapping unless repeat is off.
            for (int offset = 1; offset <= 60; offset++) {
                ArrayList order = player.playOrder;
                // The offset must stay below the order size, so the current item never appears
                // again. With 5 entries and currentIndex 3, repeat off lists only index 4;
                // otherwise indexes 4, 0, 1 and 2 follow.
                if (offset >= order.size()) {
                    break;
                }
                int index = player.currentIndex + offset;
                if (index >= order.size()) {
                    if (player.repeatMode == 2) {
                        break;
                    }
                    index %= order.size();
                }
                // order holds indexes into player.stations, so the queue follows the shuffled play
                // order rather than list order.
                queue.add((PlaybackItem) player.stations.get(((Integer) order.get(index)).intValue()));
            }
            paneTitle.setText("\u2500 [2] " + getString(R.string.radio_queue) + " \u00b7 " + queue.size() + " \u2500");
            // The playing item heads the queue with its own row and action. The placeholder
            // appears only when both the item and the queue are missing.
            if (current != null) {
                addRow(current, "\u25b6", current.title, current.artist, new RadioActionRunnable(this, 1));
            }
            if (queue.isEmpty() && current == null) {
                addRow(null, "\u2026", getString(R.string.radio_nothing_playing), "", null);
            }
            for (int i = 0; i < queue.size(); i++) {
                int number = i + 1;
                PlaybackItem item = (PlaybackItem) queue.get(i);
                String label = String.format(Locale.ROOT, "%2d", number);
                // Each queue action gets the item's 1-based distance from the current item, with
                // mode 1.
                addRow(item, label, item.title, item.artist, new RadioTask(this, number, 1));
            }
        } else if (selected != 4) {
            List list = visibleSongs();
            paneTitle.setText(new StringBuilder("\u2500 [2] ").append(getString(R.string.radio_songs)).append(" \u00b7 ")
                    .append(list.size()).append(offline ? " \u00b7 offline" : "").append(" \u2500").toString());
            if (list.isEmpty()) {
                addRow(null, "\u2026", loading ? getString(R.string.radio_loading) : getString(R.string.radio_empty), offline ? getString(R.string.radio_offline) : "",
                        null);
            } else {
                // Two fixed rows precede the songs, and both hand the filtered list to
                // RadioPlayTask, with mode 0 for play all and mode 1 for shuffle all.
                addRow(null, "\u25b6", getString(R.string.radio_play_all),
                        new StringBuilder().append(list.size()).append(" \u00b7 radio.omarchy.org")
                        .append(this.player.shuffle ? " \u00b7 \ud83d\udd00" : "").toString(), new RadioPlayTask(this, list, 0));
                addRow(null, "\ud83d\udd00", getString(R.string.radio_shuffle_all), getString(R.string.radio_shuffle), new RadioPlayTask(this, list, 1));
                for (int i = 0; i < list.size(); i++) {
                    PlaybackItem song = (PlaybackItem) list.get(i);
                    String number = String.format(Locale.ROOT, "%02d", i + 1);
                    String album = song.album;
                    // The subtitle is the artist, followed by the album only when the album is not
                    // empty.
                    addRow(song, number, song.title, song.artist + (album.isEmpty() ? "" : "  \u00b7  ".concat(album)),
                            new TaskDispatcher2(this, list, i, 6));
                }
            }
        } else {
            // Settings rows show the current value as their subtitle. Each action runs through
            // addAction's wrapper, and the about text is appended last.
            paneTitle.setText("\u2500 [2] " + getString(R.string.radio_settings) + " \u2500");
            ThemePalette theme = ThemePalette.current();
            addAction(getString(R.string.radio_explicit), getString(showExplicit ? R.string.radio_explicit_shown : R.string.radio_explicit_hidden), new RadioActionRunnable(this, 2));
            String paletteLabel = getString(R.string.radio_palette);
            int paletteIndex = palette;
            // Palette 1 shows the current theme's name, palette 0 the classic label, and any other
            // index its name in FractalView.COLOR_SCHEMES.
            addAction(paletteLabel, paletteIndex == 1 ? "Omarchy \u00b7 " + theme.name
                    : paletteIndex == 0 ? getString(R.string.radio_palette_classic) : FractalView.COLOR_SCHEMES[paletteIndex],
                    new RadioActionRunnable(this, 4));
            String qualityLabel = getString(R.string.radio_quality);
            String qualityValue;
            // In automatic mode the label names the preset the running renderer picked, or "plain"
            // when no fractal view exists. A fixed choice is looked up directly in QUALITY_LEVELS.
            if (quality == 0) {
                FractalView view = this.fractalView;
                qualityValue = getString(R.string.radio_quality_auto, view != null ? FractalView.QUALITY_PRESETS[view.renderer.quality].name : "plain");
            } else {
                qualityValue = FractalView.QUALITY_LEVELS[quality];
            }
            addAction(qualityLabel, qualityValue, new RadioActionRunnable(this, 5));
            String animated = RadioPlayer.getAnimatedSetting(this);
            // Any setting other than "on" or "off" is labelled auto.
            int animatedText = "on".equals(animated) ? R.string.mode_on : "off".equals(animated) ? R.string.mode_off : R.string.mode_auto;
            addAction(getString(R.string.fractal_animation), getString(animatedText), new RadioActionRunnable(this, 6));
            String sceneLabel = getString(R.string.radio_fractal);
            addAction(sceneLabel, scene < 0 ? getString(R.string.radio_fractal_cycle) : FractalView.FRACTAL_TYPES[scene], new RadioActionRunnable(this, 7));
            addAction(getString(R.string.radio_auto_demo), getString(autoDemo ? R.string.value_on : R.string.value_off), new RadioActionRunnable(this, 8));
            PlaybackItem playing = this.player.getCurrentStation();
            if (playing != null) {
                String link = playing.link;
                // Only https links get a row, and the scheme is stripped from the displayed text.
                if (link != null && link.startsWith("https://")) {
                    addRow(null, "\u25a3", getString(R.string.radio_open_link), link.replaceFirst("^https://", ""),
                            new TaskRunnable2(19, this, playing));
                }
            }
            addAction(getString(R.string.radio_home_music), getString(this.player.getPreferences().getBoolean("homeMusic", false) ? R.string.value_on : R.string.value_off),
                    new RadioActionRunnable(this, 9));
            String timerLabel = getString(R.string.radio_sleep_timer);
            String timerValue = this.player.sleepTimerMinutes == 0 ? getString(R.string.value_off)
                    : getString(R.string.radio_sleep_minutes, Integer.valueOf(this.player.sleepTimerMinutes));
            addAction(timerLabel, timerValue, new PlaylistLoadTask(this.player, 1));
            addAction(getString(R.string.radio_shuffle), getString(!this.player.shuffle ? R.string.value_off : R.string.value_on), new RadioActionRunnable(this, 10));
            String repeatLabel = getString(R.string.radio_repeat);
            int repeatMode = this.player.repeatMode;
            int repeatText;
            // The player's repeat codes are 1 for one track and 2 for off; every other value is
            // shown as repeat all.
            if (repeatMode == 1) {
                repeatText = R.string.radio_repeat_one;
            } else if (repeatMode != 2) {
                repeatText = R.string.radio_repeat_all;
            } else {
                repeatText = R.string.value_off;
            }
            addAction(repeatLabel, getString(repeatText), new PlaylistLoadTask(this.player, 0));
            addAction(getString(R.string.radio_stop), "\u25a0", new RadioActionRunnable(this, 3));
            String about = "\nRadiomarchy 0.1.0 \u00b7 DorraVio\n\n" + getString(R.string.radio_about);
            // The about text is a plain TextView, not a LinearLayout row, so it cannot take focus
            // and the styleRow loops skip it.
            TextView view = makeText(11.0F, theme.muted, about, false);
            view.setPadding(dp(12), 0, dp(12), 0);
            this.listLayout.addView(view);
        }
        // Focus goes to the row tagged with the current item, matched by media URL, and otherwise to the
        // first row, which may be a header or placeholder.
        if (focusCurrent && this.listLayout.getChildCount() > 0) {
            View target = this.listLayout.getChildAt(0);
            for (int i = 0; i < this.listLayout.getChildCount(); i++) {
                Object tag = this.listLayout.getChildAt(i).getTag();
                // Rows are matched by media URL, not by object identity, so a freshly loaded copy
                // of the playing item is still found.
                if (current != null && tag instanceof PlaybackItem && ((PlaybackItem) tag).url.equals(current.url)) {
                    target = this.listLayout.getChildAt(i);
                    break;
                }
            }
            target.requestFocus();
        }
    }

    public final TextView makeText(float size, int color, String text, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so text follows the user's font scale.
        view.setTextSize(2, size);
        view.setTextColor(color);
        view.setTypeface(bold ? boldTypeface : typeface);
        return view;
    }

    /**
     * Logs the renderer name, the GPU, total RAM and the time since onCreate began. Total RAM of
     * 2147483648 bytes divided by 1048576 logs 2048MB; an empty or null GPU logs "-".
     */
    public final void logRendererStart(String renderer, String gpu) {
        long ramMb = FractalView.readTotalMemory(this) / 1048576L;
        long elapsed = SystemClock.elapsedRealtime() - startTime;
        Log.i("Radiomarchy",
                "start renderer=" + renderer + " gpu=" + (gpu == null || gpu.isEmpty() ? "-" : gpu) + " ram=" + ramMb + "MB ttf=" + elapsed
                + "ms");
    }

    /**
     * Builds a vertical panel with a translucent dark fill and a focus-coloured border. The title
     * is always child 0, which onCreate relies on to find paneTitle.
     */
    public final LinearLayout makePanel(ThemePalette theme, String title) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(1);
        layout.setPadding(dp(14), dp(12), dp(14), dp(12));
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(ThemePalette.withAlpha(0.8F, theme.darkBackground));
        drawable.setStroke(dp(2), theme.focusBorder);
        layout.setBackground(drawable);
        layout.addView(makeText(12.0F, theme.accent, title, true));
        return layout;
    }

    /**
     * Rewrites the status line, the now-playing texts, the lyrics state, every row's style, the
     * controls, the ticker and the progress from the player's current state. The flag only decides
     * whether lyrics are redrawn now instead of at the next progress update.
     */
    public final void refreshUi(boolean updateLyricsNow) {
        ThemePalette theme = ThemePalette.current();
        PlaybackItem current = player.getCurrentStation();
        statusText.setText(new StringBuilder().append(player.isPlaying() ? "\u25cf on air" : current != null ? "\u2016 paused" : "\u25cb ready")
                .append("  \u00b7  ").append(songs.size()).append(" songs  \u00b7  ").append(episodes.size())
                .append(" episodes\nradio.omarchy.org  \u00b7  ")
                .append(offline ? "offline copy" : "every song a pull request").toString());
        if (current == null) {
            this.stateText.setText("[ READY ]");
            titleText.setText(getString(R.string.radio_nothing_playing));
            this.artistText.setText("");
            this.albumText.setText("");
            linkText.setText("");
            lyricsText.setText("");
        } else {
            // A non-empty currentTitle is treated as an error. It replaces the state label and
            // turns it red; otherwise buffering, playing or paused is shown.
            String error = player.currentTitle;
            TextView stateText = this.stateText;
            String state;
            if (!error.isEmpty()) {
                state = Utils.concat3("[ ! ", error, " ]");
            } else {
                PlaybackEngine engine = player.player;
                state = engine != null && engine.getPlaybackState() == 2 ? "[ \u2026 BUFFERING ]"
                        : player.isPlaying() ? "[ \u25cf ON AIR ]" : "[ \u2016 PAUSED ]";
            }
            stateText.setText(state);
            this.stateText.setTextColor(!error.isEmpty() ? theme.red : player.isPlaying() ? theme.green : theme.yellow);
            SpannableStringBuilder builder = new SpannableStringBuilder(current.title);
            if (current.explicit) {
                int length = builder.length();
                builder.append("  E");
                // Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE. Starting at the old length, it
                // greys only the appended "  E".
                builder.setSpan(new ForegroundColorSpan(theme.muted), length, builder.length(), 33);
            }
            titleText.setText(builder);
            TextView artistText = this.artistText;
            boolean episode = current.isEpisode();
            String artist = current.artist;
            // Songs get the by-artist format, with "?" standing in for an empty artist; episodes
            // show the artist field unchanged.
            if (!episode) {
                if (artist.isEmpty()) {
                    artist = "?";
                }
                artist = getString(R.string.radio_by_artist, artist);
            }
            artistText.setText(artist);
            TextView albumText = this.albumText;
            String album = current.album;
            // An empty album falls back to the publish string for episodes and to a fixed playlist
            // label for songs.
            if (album.isEmpty()) {
                if (current.isEpisode()) {
                    album = current.published;
                } else {
                    album = "Omarchy Radio \u00b7 community playlist";
                }
            }
            albumText.setText(album);
            linkText.setText(current.link.replaceFirst("^https://", ""));
            String lyricsUrl = current.lyricsUrl;
            String id = current.url;
            // Without a lyrics URL the list is emptied on every redraw. With one, nothing changes
            // until the track URL differs from lyricsFor.
            if (lyricsUrl.isEmpty()) {
                lyrics = new ArrayList<>();
                lyricsFor = id;
            } else if (!id.equals(lyricsFor)) {
                lyricsFor = id;
                // No real line index equals -2, so the next updateLyrics call always redraws for
                // the new track.
                lyricLine = -2;
                // The cache is keyed by lyrics URL and the fetch carries the track URL. lyricsFor
                // stops a second fetch while the same track stays current.
                List cached = (List) lyricsCache.get(lyricsUrl);
                if (cached != null) {
                    lyrics = cached;
                } else {
                    lyrics = new ArrayList<>();
                    // The background task receives this activity, the lyrics URL and the track
                    // URL. Until it delivers, lyrics stays empty and the no-lyrics text shows.
                    LightHubs.post(new BackgroundTask3((Object) this, (Object) lyricsUrl, (Object) id, 13));
                }
            }
        }
        if (updateLyricsNow) {
            updateLyrics(true);
        }
        // Only LinearLayout children are rows; the settings about text is skipped.
        for (int i = 0; i < listLayout.getChildCount(); i++) {
            View childAt = listLayout.getChildAt(i);
            if (childAt instanceof LinearLayout) {
                styleRow((LinearLayout) childAt, childAt.hasFocus());
            }
        }
        refreshControls();
        tickerText.setText(current == null ? getString(R.string.radio_station)
                : new StringBuilder().append(player.isPlaying() ? "\u266b " : "\u2016 ").append(current.displayLabel()).append("   \u00b7   ")
                .append(getString(R.string.radio_station)).toString());
        // The marquee and overlay label are only refreshed while the overlay is showing.
        if (demoMode) {
            updateTitleBar();
        }
        updateProgress();
    }

    /**
     * Builds one focusable row: a marker column, a text column with the title, an optional E badge
     * and the subtitle, and a trailing state TextView. The item is stored as the row's tag for
     * current-item matching; a null item gives a plain row.
     */
    public final void addRow(PlaybackItem item, String marker, String title, String subtitle, Runnable action) {
        ThemePalette theme = ThemePalette.current();
        LinearLayout layout = new LinearLayout(this);
        // Gravity 16 is Gravity.CENTER_VERTICAL, which lines the marker, text column and state
        // view up on one axis.
        layout.setGravity(16);
        layout.setFocusable(true);
        layout.setTag(item);
        layout.setPadding(dp(12), dp(8), dp(12), dp(8));
        TextView markerView = makeText(12.0F, theme.accent, marker, true);
        markerView.setMinWidth(dp(30));
        layout.addView(markerView);
        LinearLayout textColumn = new LinearLayout(this);
        textColumn.setOrientation(1);
        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setGravity(16);
        TextView titleView = makeText(14.0F, theme.foreground, title, true);
        titleView.setSingleLine(true);
        TextUtils.TruncateAt end = TextUtils.TruncateAt.END;
        titleView.setEllipsize(end);
        // A width of 0 with weight 1 lets the title take the remaining width, so the ellipsis
        // applies before the badge is pushed out.
        titleRow.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1.0F));
        if (item != null && item.explicit) {
            ThemePalette badgeTheme = ThemePalette.current();
            TextView badge = makeText(10.0F, badgeTheme.background, "E", true);
            badge.setGravity(17);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(badgeTheme.muted);
            drawable.setCornerRadius(dp(3));
            badge.setBackground(drawable);
            badge.setPadding(dp(5), 0, dp(5), 0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.leftMargin = dp(8);
            badge.setLayoutParams(params);
            titleRow.addView(badge);
        }
        textColumn.addView(titleRow, new LinearLayout.LayoutParams(-1, -2));
        TextView subtitleView = makeText(11.0F, theme.muted, subtitle, false);
        subtitleView.setSingleLine(true);
        subtitleView.setEllipsize(end);
        textColumn.addView(subtitleView);
        layout.addView(textColumn, new LinearLayout.LayoutParams(0, -2, 1.0F));
        // The state view must stay the last child, because styleRow writes its marker or bar graph
        // into the last child.
        TextView stateView = makeText(13.0F, theme.green, "", true);
        stateView.setPadding(dp(8), 0, 0, 0);
        layout.addView(stateView);
        // Rows start unfocused; the focus listener restyles them as focus moves.
        styleRow(layout, false);
        layout.setOnFocusChangeListener(new RadioFocusListener(this, 0));
        // Rows without an action, such as placeholders, can take focus but do nothing when
        // clicked.
        if (action != null) {
            layout.setOnClickListener(new ActionClickListener2(7, this, action));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(5);
        listLayout.addView(layout, params);
    }

    /**
     * Switches between the panels and the full-screen overlay, fading the content and the scrim in
     * opposite directions over 600 ms.
     */
    public final void setOverlay(boolean enabled) {
        demoMode = enabled;
        ViewPropertyAnimator animator = content.animate();
        // The content fades out for the overlay and in for the panels. RadioActionRunnable 0 runs
        // when the fade ends.
        animator.alpha(enabled ? 0.0F : 1.0F).setDuration(600L).withEndAction(new RadioActionRunnable(this, 0)).start();
        // Visibility 0 is View.VISIBLE. It is set before the fade-in so the panels can be seen
        // while their alpha rises.
        if (!enabled) {
            content.setVisibility(0);
        }
        View scrimView = scrim;
        if (scrimView != null) {
            scrimView.animate().alpha(!enabled ? 1.0F : 0.0F).setDuration(600L).start();
        }
        FractalView view = this.fractalView;
        if (view != null) {
            // Both directions reset the render scale to 1.
            view.renderScale = 1.0F;
        }
        this.marquee.setVisibility(enabled ? 0 : 8);
        overlayLabel.setVisibility(enabled ? 0 : 8);
        if (enabled) {
            showOverlayRenderer();
        } else {
            // Leaving the overlay while animation is not wanted stops both renderers and paints an
            // opaque theme background instead, so nothing draws behind the panels.
            if (!RadioPlayer.shouldAnimate(this)) {
                FractalView fractal = this.fractalView;
                if (fractal != null) {
                    try {
                        fractal.onPause();
                    } catch (Throwable ignored) {}
                    this.fractalView.setVisibility(8);
                }
                KenBurnsView slides = this.slidesView;
                if (slides != null) {
                    slides.started = false;
                    KenBurnsView.mainHandler.removeCallbacks(slides.resetRunnable);
                    Animator slidesAnimator = slides.kenBurnsAnimator;
                    if (slidesAnimator != null) {
                        slidesAnimator.cancel();
                        slides.kenBurnsAnimator = null;
                    }
                    this.slidesView.setVisibility(8);
                }
                ThemePalette theme = ThemePalette.current();
                // The theme's alpha bits are replaced with 0xff, so the background stays opaque
                // whatever alpha the theme colour carries.
                root.setBackgroundColor(theme.background & 0xffffff | 0xff000000);
                plainBackground = true;
            }
            View currentFocus = getCurrentFocus();
            // Focus returns to the first row when nothing visible holds it, for example after the
            // hidden content kept focus during the overlay.
            if ((currentFocus == null || !currentFocus.isShown()) && listLayout.getChildCount() > 0) {
                listLayout.getChildAt(0).requestFocus();
            }
        }
    }

    /**
     * A settings row with a fixed marker and no item tag; the action is wrapped in TaskRunnable2
     * with code 20 rather than run directly.
     */
    public final void addAction(String label, String value, Runnable action) {
        addRow(null, "\u203a", label, value, new TaskRunnable2(20, this, action));
    }

    /**
     * Creates the slide view on first use only, then shows and starts it.
     */
    public final void showSlides() {
        if (isFinishing()) {
            return;
        }
        if (slidesView == null) {
            KenBurnsView view = slidesView = new KenBurnsView(this);
            // Index 0 places the slides beneath the scrim and the panels.
            root.addView(view, 0, new FrameLayout.LayoutParams(-1, -1));
        }
        slidesView.setVisibility(0);
        slidesView.start();
    }

    /**
     * Returns the songs list itself when explicit songs are shown, and otherwise a new list
     * without the explicit items, in the same order.
     */
    public final List visibleSongs() {
        List list = songs;
        if (!showExplicit) {
            ArrayList filtered = new ArrayList<>();
            for (PlaybackItem item : (List<PlaybackItem>) list) {
                if (!item.explicit) {
                    filtered.add(item);
                }
            }
            list = filtered;
        }
        return list;
    }

    @Override
    public final void onBackPressed() {
        // Back leaves the overlay instead of the screen, except in saver mode, where it closes as
        // usual.
        if (demoMode && !saverMode) {
            setOverlay(false);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // Taken before super.onCreate so logRendererStart measures the time to first frame from
        // the very start.
        this.startTime = SystemClock.elapsedRealtime();
        super.onCreate(bundle);
        // Flag 1024 is WindowManager.LayoutParams.FLAG_FULLSCREEN, which hides the status bar.
        getWindow().addFlags(1024);
        // Assigns the shared player first, because every method called later in onCreate reads
        // this.player.
        SharedPreferences preferences = (player = RadioPlayer.getInstance(this)).getPreferences();
        showExplicit = preferences.getBoolean("explicit", true);
        autoDemo = preferences.getBoolean("autoDemo", !FractalView.canRunFractals(this));
        palette = preferences.getInt("palette", 0);
        scene = preferences.getInt("scene", -1);
        quality = preferences.getInt("quality", 0);
        saverMode = getIntent() != null && getIntent().getBooleanExtra("dorravio.saver", false);
        ThemePalette theme = ThemePalette.current();
        // If the app typeface cannot be loaded, both typefaces fall back to system ones; style 1
        // is Typeface.BOLD.
        try {
            boldTypeface = Typeface.create(typeface = HomeUtils.getAppTypeface(this), 1);
        } catch (Exception e) {
            typeface = Typeface.MONOSPACE;
            boldTypeface = Typeface.DEFAULT_BOLD;
        }
        FrameLayout layout = root = new FrameLayout(this);
        int background = theme.background;
        // The root is opaque theme colour with alpha forced to 0xff.
        layout.setBackgroundColor(0xffffff & background | 0xff000000);
        // On devices FractalView.canRunFractals accepts, the scrim is left without a colour and the plain
        // background is assumed.
        this.plainBackground = FractalView.canRunFractals(this);
        View view = scrim = new View(this);
        if (!this.plainBackground) {
            view.setBackgroundColor(ThemePalette.withAlpha(0.42F, background));
        }
        root.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
        (content = new LinearLayout(this)).setOrientation(1);
        content.setPadding(dp(28), dp(16), dp(28), dp(16));
        LinearLayout header = new LinearLayout(this);
        header.setGravity(16);
        LinearLayout titleColumn = new LinearLayout(this);
        titleColumn.setOrientation(1);
        // A shimmering word mark; its animation start is set after setContentView.
        WordmarkView wordmark = new WordmarkView(this, null, "radiomarchy", 330.0F);
        wordmark.setContinuousShimmer(true);
        titleColumn.addView(wordmark, new LinearLayout.LayoutParams(-2, -2));
        String prompt = "radiomarchy@dorravio:~$ ./radiomarchy --station omarchy --fractals " + FractalView.FRACTAL_TYPES[0] + " --theme " + theme.name;
        int muted = theme.muted;
        TextView promptView = makeText(11.0F, muted, prompt, false);
        promptView.setPadding(0, dp(4), 0, 0);
        titleColumn.addView(promptView);
        header.addView(titleColumn, new LinearLayout.LayoutParams(0, -2, 1.0F));
        (statusText = makeText(11.0F, theme.cyan, "", true)).setGravity(8388613);
        header.addView(statusText);
        content.addView(header, new LinearLayout.LayoutParams(-1, -2));
        ViewGroup panels = new LinearLayout(this);
        LinearLayout.LayoutParams panelsParams = new LinearLayout.LayoutParams(-1, 0, 1.0F);
        panelsParams.topMargin = dp(10);
        // Left panel: five focusable pane tabs, followed by a static key help block.
        ViewGroup tabsPanel = makePanel(theme, "\u2500 [1] radio \u2500");
        String[] labels = {"\u266b " + getString(R.string.radio_songs), "\ud83c\udf99 Omarchy Stories",
                "\u2261 " + getString(R.string.radio_queue), "\u2726 " + getString(R.string.radio_fractals), "\u2699 " + getString(R.string.radio_settings)};
        ArrayList tabList = tabs;
        tabList.clear();
        int textColor = theme.foreground;
        for (int i = 0; i < 5; i++) {
            TextView tab = makeText(13.0F, textColor, labels[i], true);
            tab.setSingleLine(true);
            tab.setEllipsize(TextUtils.TruncateAt.END);
            tab.setFocusable(true);
            tab.setPadding(dp(12), dp(9), dp(12), dp(9));
            // Click listeners get the tab index with mode 0. Focus handlers get the index with
            // code 3, the listener that rebuildList's focus handling works around.
            tab.setOnClickListener(new RadioClickListener(this, i, 0));
            tab.setOnFocusChangeListener(new FocusChangeHandler(this, i, 3));
            LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(-1, -2);
            tabParams.topMargin = dp(6);
            tabsPanel.addView(tab, tabParams);
            tabList.add(tab);
        }
        tabsPanel.addView(makeText(11.0F, muted,
                "\n\u2500 keys \u2500\n[OK] play\n[\u23ef] pause \u00b7 resume\n[\u23ee \u23ed] previous \u00b7 next\n[\u23ea \u23e9] \u221215 s \u00b7 +15 s\n[RED] demo mode\n[GREEN] shuffle\n[YELLOW] repeat\n[BLUE] explicit on/off\n[1-5] the panes",
                false));
        // The three panels split the width 0.7 : 1.4 : 1.1, and each has a width of 0 so only the
        // weights count.
        LinearLayout.LayoutParams tabsParams = new LinearLayout.LayoutParams(0, -1, 0.7F);
        tabsParams.rightMargin = dp(12);
        panels.addView(tabsPanel, tabsParams);
        ViewGroup listPanel = makePanel(theme, "");
        // The list panel was built with an empty title, and its child 0 becomes paneTitle, which
        // rebuildList rewrites for each pane.
        paneTitle = (TextView) listPanel.getChildAt(0);
        (this.scrollView = new ScrollView(this)).setVerticalScrollBarEnabled(false);
        this.scrollView.setSmoothScrollingEnabled(true);
        (this.listLayout = new LinearLayout(this)).setOrientation(1);
        this.listLayout.setPadding(0, dp(6), 0, dp(6));
        // Rows are added to listLayout, which scrolls inside scrollView.
        this.scrollView.addView(this.listLayout, new FrameLayout.LayoutParams(-1, -2));
        listPanel.addView(this.scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0F));
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(0, -1, 1.4F);
        listParams.rightMargin = dp(12);
        panels.addView(listPanel, listParams);
        ViewGroup nowPanel = makePanel(theme, "\u2500 [3] now playing \u2500");
        int success = theme.green;
        (stateText = makeText(11.0F, success, "", true)).setPadding(0, dp(6), 0, 0);
        nowPanel.addView(stateText);
        int foreground = theme.foreground;
        (this.titleText = makeText(20.0F, foreground, "", true)).setMaxLines(2);
        TextView titleView = this.titleText;
        TextUtils.TruncateAt end = TextUtils.TruncateAt.END;
        titleView.setEllipsize(end);
        this.titleText.setPadding(0, dp(4), 0, 0);
        nowPanel.addView(this.titleText);
        int accent = theme.accent;
        (artistText = makeText(13.0F, accent, "", true)).setSingleLine(true);
        artistText.setEllipsize(end);
        nowPanel.addView(artistText);
        (this.albumText = makeText(11.0F, muted, "", false)).setSingleLine(true);
        this.albumText.setEllipsize(end);
        nowPanel.addView(this.albumText);
        // The equalizer gets this activity twice, as context and as a second argument; styleRow
        // later samples its barHeights.
        equalizer = new EqualizerView(this, this);
        LinearLayout.LayoutParams equalizerParams = new LinearLayout.LayoutParams(-1, dp(46));
        equalizerParams.topMargin = dp(8);
        nowPanel.addView(equalizer, equalizerParams);
        (progressText = makeText(12.0F, success, "", false)).setSingleLine(true);
        progressText.setPadding(0, dp(6), 0, 0);
        nowPanel.addView(progressText);
        nowPanel.addView(this.timeText = makeText(11.0F, muted, "", false));
        LinearLayout controlRow = new LinearLayout(this);
        controlRow.setGravity(16);
        ArrayList controlList = controls;
        controlList.clear();
        String[] symbols = {"\u23ee", "\u23ef", "\u23ed", "\ud83d\udd00", "\ud83d\udd01"};
        // Buttons carry index i with mode 1, matching the button numbers in performTransport.
        for (int i = 0; i < 5; i++) {
            TextView button = makeText(16.0F, foreground, symbols[i], true);
            button.setGravity(17);
            button.setFocusable(true);
            button.setPadding(dp(10), dp(4), dp(10), dp(4));
            button.setOnClickListener(new RadioClickListener(this, i, 1));
            button.setOnFocusChangeListener(new RadioFocusListener(this, 1));
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-2, -2);
            buttonParams.rightMargin = dp(8);
            controlRow.addView(button, buttonParams);
            controlList.add(button);
        }
        LinearLayout.LayoutParams controlParams = new LinearLayout.LayoutParams(-1, -2);
        controlParams.topMargin = dp(8);
        nowPanel.addView(controlRow, controlParams);
        TextView lyricsHeader = makeText(11.0F, accent, "\u2500 " + getString(R.string.radio_lyrics) + " \u2500", true);
        lyricsHeader.setPadding(0, dp(10), 0, 0);
        nowPanel.addView(lyricsHeader);
        (lyricsText = makeText(12.0F, textColor, "", false)).setPadding(0, dp(4), 0, 0);
        // Height 0 with weight 1 makes the lyrics fill the panel space left over after the fixed
        // views.
        nowPanel.addView(lyricsText, new LinearLayout.LayoutParams(-1, 0, 1.0F));
        (linkText = makeText(10.0F, muted, "", false)).setSingleLine(true);
        linkText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        nowPanel.addView(linkText);
        panels.addView(nowPanel, new LinearLayout.LayoutParams(0, -1, 1.1F));
        content.addView(panels, panelsParams);
        LinearLayout bottomBar = new LinearLayout(this);
        bottomBar.setGravity(16);
        bottomBar.setPadding(dp(12), dp(6), dp(12), dp(6));
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(ThemePalette.withAlpha(0.88F, theme.darkBackground));
        drawable.setStroke(dp(1), theme.muted);
        bottomBar.setBackground(drawable);
        TextView badge = makeText(11.0F, background, "RADIO", true);
        badge.setBackgroundColor(accent);
        badge.setPadding(dp(8), dp(2), dp(8), dp(2));
        bottomBar.addView(badge);
        (tickerText = makeText(11.0F, muted, "", false)).setSingleLine(true);
        tickerText.setEllipsize(TextUtils.TruncateAt.END);
        tickerText.setPadding(dp(10), 0, 0, 0);
        bottomBar.addView(tickerText, new LinearLayout.LayoutParams(0, -2, 1.0F));
        bottomBar.addView(makeText(11.0F, muted, getString(R.string.radio_keys_hint), false));
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(-1, -2);
        bottomParams.topMargin = dp(8);
        content.addView(bottomBar, bottomParams);
        root.addView(content, new FrameLayout.LayoutParams(-1, -1));
        (this.marquee = new MarqueeView(this, this)).setVisibility(8);
        // Gravity 80 is Gravity.BOTTOM: the hidden marquee is 120 dp tall and sits 36 dp above the
        // bottom edge.
        FrameLayout.LayoutParams marqueeParams = new FrameLayout.LayoutParams(-1, dp(120), 80);
        marqueeParams.bottomMargin = dp(36);
        root.addView(this.marquee, marqueeParams);
        (overlayLabel = makeText(11.0F, foreground, "", true)).setVisibility(8);
        overlayLabel.setShadowLayer(6.0F, 0.0F, 0.0F, -16777216);
        // Gravity 8388661 is top and end, placing the overlay label in the top corner; -16777216
        // is opaque black for its shadow.
        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(-2, -2, 8388661);
        labelParams.topMargin = dp(20);
        labelParams.rightMargin = dp(28);
        root.addView(overlayLabel, labelParams);
        setContentView(root);
        // Resets the word mark's animation clock after the view hierarchy is set, then asks it to
        // redraw.
        wordmark.animStart = SystemClock.uptimeMillis();
        wordmark.invalidate();
        loading = true;
        // Opens on the stories pane when an episode is already playing, and on songs otherwise.
        pane = player.getCurrentStation() != null && player.getCurrentStation().isEpisode() ? 1 : 0;
        // Tabs are styled before the first list build and before refreshUi, so the first frame
        // already shows the selection and the current state.
        styleTabs();
        rebuildList(false);
        refreshUi(true);
        // Posting to the root runs RadioActionRunnable 11 after the first layout pass.
        root.post(new RadioActionRunnable(this, 11));
        File playlistFile = new File(getFilesDir(), "radio-playlist.json");
        File storiesFile = new File(getFilesDir(), "radio-stories.rss");
        // Posts a load task with mode 1 for the playlist and stories files in the app files
        // directory.
        LightHubs.post(new RadioLoadTask(this, playlistFile, storiesFile, 1));
        // Saver mode and the demo extra both open straight into the overlay.
        if (saverMode || getIntent() != null && getIntent().getBooleanExtra("dorravio.demo", false)) {
            setOverlay(true);
        }
        if (saverMode) {
            playFirstIfIdle();
        }
        File playlistRefresh = new File(getFilesDir(), "radio-playlist.json");
        File storiesRefresh = new File(getFilesDir(), "radio-stories.rss");
        // A second load task with mode 0 uses the same two files and is posted after the overlay
        // and saver setup.
        LightHubs.post(new RadioLoadTask(this, playlistRefresh, storiesRefresh, 0));
    }

    @Override
    public final void onPause() {
        // Unregisters from the player and removes both scheduled tasks, so no callback redraws a
        // paused screen. Both renderers stop as well.
        player.listeners.remove(this);
        Handler handler = this.handler;
        handler.removeCallbacks(tickTask);
        handler.removeCallbacks(saverTask);
        FractalView view = this.fractalView;
        if (view != null) {
            view.onPause();
        }
        KenBurnsView slides = this.slidesView;
        if (slides != null) {
            slides.started = false;
            KenBurnsView.mainHandler.removeCallbacks(slides.resetRunnable);
            Animator slidesAnimator = slides.kenBurnsAnimator;
            if (slidesAnimator != null) {
                slidesAnimator.cancel();
                slides.kenBurnsAnimator = null;
            }
        }
        super.onPause();
        // A saver screen ends as soon as it loses the foreground.
        if (saverMode && !isFinishing()) {
            finish();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        View view = this.fractalView;
        // Only renderers that are visible resume, so one hidden by setOverlay or
        // showOverlayRenderer stays stopped.
        if (view != null && view.getVisibility() == 0) {
            this.fractalView.onResume();
        }
        View slides = this.slidesView;
        if (slides != null && slides.getVisibility() == 0) {
            this.slidesView.start();
        }
        // addIfAbsent keeps a second resume from registering the activity twice.
        player.listeners.addIfAbsent(this);
        Handler handler = this.handler;
        DelayedTask tick = tickTask;
        handler.removeCallbacks(tick);
        handler.post(tick);
        lastInput = SystemClock.elapsedRealtime();
        // Forces one full redraw, since player changes made while paused never reached this
        // activity.
        onDone();
        // Saver mode restarts playback on every resume and schedules the saver task 400 ms later.
        if (saverMode) {
            playFirstIfIdle();
            RadioActionRunnable saver = saverTask;
            handler.removeCallbacks(saver);
            handler.postDelayed(saver, 400L);
        }
    }

    // Shows fractals or slides behind the overlay depending on the animation setting.
    public final void showOverlayRenderer() {
        // Does nothing outside the overlay or while finishing, so calls from lifecycle paths
        // cannot start a renderer behind the panels.
        if (demoMode && !isFinishing()) {
            String setting = RadioPlayer.getAnimatedSetting(this);
            boolean demo = FractalView.canRunFractals(this);
            // Fractals run when the setting is "on", or when it is "auto" on a device
            // FractalView.canRunFractals rejects as false; every other case shows slides. Each path stops
            // the other renderer first, so only one animates.
            if (!"on".equals(setting) && (!"auto".equals(setting) || demo)) {
                FractalView view = this.fractalView;
                if (view != null) {
                    try {
                        view.onPause();
                    } catch (Throwable ignored) {}
                    this.fractalView.setVisibility(8);
                }
                showSlides();
            } else {
                KenBurnsView slides = this.slidesView;
                if (slides != null) {
                    slides.started = false;
                    KenBurnsView.mainHandler.removeCallbacks(slides.resetRunnable);
                    Animator slidesAnimator = slides.kenBurnsAnimator;
                    if (slidesAnimator != null) {
                        slidesAnimator.cancel();
                        slides.kenBurnsAnimator = null;
                    }
                    this.slidesView.setVisibility(8);
                }
                View view = this.fractalView;
                if (view == null) {
                    startRenderer(true);
                } else {
                    view.setVisibility(0);
                    try {
                        this.fractalView.onResume();
                    } catch (Throwable ignored) {}
                }
            }
            // The mode label is refreshed after the switch, so it names the renderer just chosen.
            updateTitleBar();
        }
    }

    /**
     * Creates the fractal view once, applies the saved palette, quality and scene, picks demo or
     * adaptive settings, and inserts it behind everything. A second call returns early while a
     * view exists.
     */
    public final void startRenderer(boolean forceDemo) {
        if (!isFinishing() && fractalView == null) {
            boolean lowRamDevice;
            try {
                // Any failure while asking ActivityManager counts as a normal-RAM device instead
                // of ending creation.
                ActivityManager activityManager = (ActivityManager) getSystemService("activity");
                if (activityManager != null) {
                    lowRamDevice = activityManager.isLowRamDevice();
                } else {
                    lowRamDevice = false;
                }
            } catch (Throwable e) {
                lowRamDevice = false;
            }
            String gpu = FractalView.getSavedGpu(this);
            // Support depends on total RAM, the saved GPU name and the low-RAM flag.
            boolean supported = FractalView.supportsFractals(FractalView.readTotalMemory(this), gpu, false, lowRamDevice);
            FractalView view = new FractalView(this);
            view.fractalType = Math.max(0, Math.min(3, palette));
            view.renderer.paletteDirty = true;
            int qualitySetting = quality;
            // Quality 0 gives -1, meaning automatic. Quality 1 gives preset 0, 2 gives 1, 3 gives
            // 2, and 4 or more stop at 3.
            view.pendingIndex = qualitySetting <= 0 ? -1 : Math.min(3, qualitySetting - 1);
            view.renderer.resetPending = true;
            int sceneSetting = scene;
            if (sceneSetting >= 0) {
                // A saved scene pins the start index, and switchRequested makes the renderer load
                // it.
                view.currentIndex = sceneSetting;
                view.renderer.switchRequested = true;
            }
            view.frameListener = new MultiHandler(7, this);
            // RenderStatusLogger receives the support result and the demo flag.
            view.pendingTask = new RenderStatusLogger(this, supported, forceDemo);
            // Demo settings apply only when the device is supported and either demo is forced or
            // animation is wanted. Otherwise the frame rate comes from RAM and the quality from
            // the saved choice or a RAM-based pick.
            if (supported && (forceDemo || RadioPlayer.shouldAnimate(this))) {
                view.isSmallScreen = true;
                view.preferLight = false;
                FractalRenderer renderer = view.renderer;
                // Demo rendering is pinned to quality preset 1 at 18 fps with adaptive scaling
                // off (a forced level), so load does not change it.
                renderer.quality = 1;
                renderer.targetFps = 18;
                renderer.detail = 1;
                view.renderScale = 1.0F;
                view.pendingIndex = renderer.quality;
                renderer.adjustQuality();
                view.updateSurfaceSize();
            } else {
                view.isSmallScreen = false;
                view.renderer.targetFps = FractalView.pickFpsTarget(view.totalRam, "");
                view.renderer.quality = view.pendingIndex >= 0 ? view.pendingIndex : FractalView.pickFloatPrecision(view.totalRam, "", false, view.preferLight);
                view.renderer.adjustQuality();
                view.updateSurfaceSize();
            }
            // Index 0 puts the fractal beneath the scrim and panels.
            root.addView(view, 0, new FrameLayout.LayoutParams(-1, -1));
            fractalView = view;
            // Once a renderer exists the background is no longer plain.
            this.plainBackground = false;
            if (forceDemo) {
                RadioPlayer.shouldAnimate(this);
            }
            // The new view is resumed at once, so it starts drawing without waiting for the next
            // lifecycle resume.
            view.onResume();
        }
    }

    /**
     * Only in saver mode: asks the player to resume first, and starts the visible songs only if
     * still nothing is loaded. The start index follows the same shuffle rule as performTransport.
     */
    public final void playFirstIfIdle() {
        if (saverMode && !isFinishing()) {
            this.player.resumePlayback();
            if (this.player.getCurrentStation() != null) {
                return;
            }
            List list = visibleSongs();
            if (list.isEmpty()) {
                return;
            }
            RadioPlayer player = this.player;
            player.playStations(player.shuffle ? (int) (Math.random() * list.size()) : 0, list);
        }
    }

    public final void refreshControls() {
        ThemePalette theme = ThemePalette.current();
        ArrayList list = controls;
        for (int i = 0; i < list.size(); i++) {
            TextView view = (TextView) list.get(i);
            // The shuffle button is lit while shuffle is on and the repeat button while repeat is
            // not off (2); the other buttons light only when focused.
            boolean active = i == 3 && player.shuffle || i == 4 && player.repeatMode != 2;
            GradientDrawable drawable = new GradientDrawable();
            // A focused button gets the selection fill and a 2 dp focus border; unfocused ones get
            // a translucent background.
            drawable.setColor(view.hasFocus() ? theme.selection : ThemePalette.withAlpha(0.7F, theme.background));
            drawable.setStroke(dp(view.hasFocus() ? 2 : 1), view.hasFocus() ? theme.focusBorder : active ? theme.accent : theme.muted);
            drawable.setCornerRadius(dp(4));
            view.setBackground(drawable);
            view.setTextColor(!active && !view.hasFocus() ? theme.muted : theme.foreground);
            // The play button shows pause while playing, and the repeat button shows a separate
            // symbol for repeat one (1).
            if (i == 1) {
                view.setText(player.isPlaying() ? "\u23f8" : "\u25b6");
            }
            if (i == 4) {
                view.setText(player.repeatMode == 1 ? "\ud83d\udd02" : "\ud83d\udd01");
            }
        }
    }

    /**
     * Colours a row by focus first, then by whether its tag matches the current item by URL. The
     * last child then shows a live bar graph, a paused mark, a play mark when focused, or nothing.
     */
    public final void styleRow(LinearLayout layout, boolean focused) {
        ThemePalette theme = ThemePalette.current();
        PlaybackItem tag = (PlaybackItem) layout.getTag();
        PlaybackItem current = player.getCurrentStation();
        boolean isCurrent = tag != null && current != null && tag.url.equals(current.url);
        GradientDrawable drawable = new GradientDrawable();
        int color;
        if (focused) {
            color = theme.selection;
        } else if (isCurrent) {
            color = ThemePalette.withAlpha(0.9F, theme.lighterBackground);
        } else {
            color = ThemePalette.withAlpha(0.72F, theme.background);
        }
        drawable.setColor(color);
        drawable.setStroke(dp(focused ? 2 : 1), focused ? theme.focusBorder : isCurrent ? theme.accent : theme.muted);
        layout.setBackground(drawable);
        // Relies on addRow making the state view the last child; other layouts would get their
        // last TextView overwritten.
        View childAt = layout.getChildAt(layout.getChildCount() - 1);
        if (childAt instanceof TextView) {
            TextView view = (TextView) childAt;
            String marker = "\u25b6";
            if (isCurrent) {
                if (player.isPlaying()) {
                    EqualizerView equalizerView = this.equalizer;
                    float[] levels;
                    if (equalizerView != null) {
                        levels = equalizerView.barHeights;
                    } else {
                        levels = null;
                    }
                    if (levels != null) {
                        // A small bar graph sampled from the equalizer levels.
                        StringBuilder builder = new StringBuilder();
                        // Reads equalizer levels 1, 5, 9 and 13, so barHeights needs at least 14
                        // entries. A level of 0.5 times 7 is 3.5, rounded to 4, and picks the
                        // fifth block; values are clamped into 0..7.
                        for (int i = 1; i < 14; i += 4) {
                            builder.append("\u2581\u2582\u2583\u2584\u2585\u2586\u2587\u2588"
                                    .charAt(Math.max(0, Math.min(7, Math.round(levels[i] * 7.0F)))));
                        }
                        marker = builder.toString();
                    }
                } else {
                    // The current row shows a paused mark when the player is not playing.
                    marker = "\u2016";
                }
            } else if (!focused) {
                marker = "";
            }
            view.setText(marker);
        }
    }

    /**
     * Same rule as styleRow for the tabs: focus wins, then the selected pane, then muted. Text is
     * muted only when a tab is neither focused nor selected.
     */
    public final void styleTabs() {
        ThemePalette theme = ThemePalette.current();
        ArrayList list = tabs;
        for (int i = 0; i < list.size(); i++) {
            TextView view = (TextView) list.get(i);
            boolean selected = i == pane;
            boolean hasFocus = view.hasFocus();
            GradientDrawable drawable = new GradientDrawable();
            int color;
            if (hasFocus) {
                color = theme.selection;
            } else if (selected) {
                color = ThemePalette.withAlpha(0.92F, theme.lighterBackground);
            } else {
                color = ThemePalette.withAlpha(0.65F, theme.background);
            }
            drawable.setColor(color);
            drawable.setStroke(dp(hasFocus ? 2 : 1), hasFocus ? theme.focusBorder : selected ? theme.accent : theme.muted);
            view.setBackground(drawable);
            view.setTextColor(!hasFocus && !selected ? theme.muted : theme.foreground);
        }
    }

    public final void updateTitleBar() {
        PlaybackItem current = this.player.getCurrentStation();
        String nowPlaying;
        if (current != null) {
            String title = current.title;
            if (current.isEpisode()) {
                nowPlaying = Utils.concat("OMARCHY STORIES  \u00b7  ", title);
            } else {
                Locale locale = Locale.ROOT;
                // Songs read as title by artist in upper case with the root locale, so the output
                // does not change with the device language.
                nowPlaying = title.toUpperCase(locale) + "  BY  " + current.artist.toUpperCase(locale);
            }
        } else {
            nowPlaying = "RADIOMARCHY  \u00b7  OMARCHY RADIO ON YOUR TV";
        }
        MarqueeView marqueeView = this.marquee;
        String text = Utils.concat3("\u2605  NOW PLAYING  \u00b7  ", nowPlaying,
                "  \u00b7  RADIO.OMARCHY.ORG  \u00b7  EVERY SONG A PULL REQUEST FROM THE OMARCHY COMMUNITY  \u00b7  FRACTALS: MANDELBROT  JULIA  PLASMA  TUNNEL  KALISET  \u00b7  GREETZ TO EVERY DOTFILE TWEAKER OUT THERE  \u2605          ");
        // The marquee text is only replaced when it changes.
        if (!text.equals(marqueeView.text)) {
            marqueeView.text = text;
        }
        String mode;
        // With a fractal view the label names the current scene and quality preset; otherwise it
        // says slides when they are visible, or plain.
        if (this.fractalView != null) {
            String fractal = FractalView.FRACTAL_TYPES[this.fractalView.renderer.currentScene];
            mode = fractal + " \u00b7 " + FractalView.QUALITY_PRESETS[this.fractalView.renderer.quality].name;
        } else {
            View slides = this.slidesView;
            mode = slides != null && slides.getVisibility() == 0 ? "slides" : "plain";
        }
        // Saver mode hides the key hints, since any key closes it.
        overlayLabel.setText(new StringBuilder("RADIOMARCHY  \u00b7  ").append(mode)
                .append(saverMode ? "" : "\n\u25c0 \u25b6 fractal  \u00b7  \u25b2 \u25bc colours  \u00b7  BACK").toString());
    }

    /**
     * Draws lyrics for songs, or the description for episodes and for no item, and skips redrawing
     * when nothing changed unless forced. Sentinels in lyricLine record what was drawn last.
     */
    public final void updateLyrics(boolean force) {
        PlaybackItem current = player.getCurrentStation();
        ThemePalette theme = ThemePalette.current();
        if (current != null && !current.isEpisode()) {
            int muted = theme.muted;
            if (lyrics.isEmpty()) {
                // -4 marks the no-lyrics text as drawn, so later ticks only reapply the colour.
                if (force || lyricLine != -4) {
                    lyricsText.setText(getString(R.string.radio_no_lyrics));
                }
                lyricsText.setTextColor(muted);
                lyricLine = -4;
                return;
            }
            List entries = lyrics;
            long position = player.getPosition();
            // Last line already reached; stays -1 when the lyrics carry no timestamps.
            int line = -1;
            int candidate = -1;
            for (int i = 0; ; i++) {
                if (i < entries.size()) {
                    if (((TimedEntry) entries.get(i)).time < 0L) {
                        break;
                    }
                    if (((TimedEntry) entries.get(i)).time <= position) {
                        candidate = i;
                        continue;
                    }
                }
                line = candidate;
                break;
            }
            // Unforced calls from updateProgress stop here while the same line stays current, so
            // the text is not rebuilt every tick.
            if (!force && line == lyricLine) {
                return;
            }
            lyricLine = line;
            int textColor = theme.foreground;
            lyricsText.setTextColor(textColor);
            SpannableStringBuilder builder = new SpannableStringBuilder();
            int start = 0;
            if (line >= 0) {
                start = Math.max(0, line - 2);
            }
            int end = Math.min(lyrics.size(), (line < 0 ? 40 : 9) + start);
            for (int i = start; i < end; i++) {
                int length = builder.length();
                String text = ((TimedEntry) lyrics.get(i)).text;
                // Blank lyric lines become a space so each line keeps its height.
                builder.append(text.isEmpty() ? " " : text).append('\n');
                // The current line uses the foreground colour and the others are muted; untimed
                // lyrics are all foreground.
                builder.setSpan(new ForegroundColorSpan(i == line ? theme.foreground : line < 0 ? textColor : muted), length, builder.length(), 33);
            }
            lyricsText.setText(builder);
            return;
        }
        // -3 marks the description as drawn, so unforced calls leave it alone.
        if (force || lyricLine != -3) {
            String description;
            if (current == null || (description = current.description).isEmpty()) {
                description = "";
            }
            lyricsText.setText(description);
        }
        lyricLine = -3;
    }

    /**
     * Redraws the 26-cell progress bar and the time line, then updates lyrics. While playing, it
     * restyles the current item's rows so their bar graphs move.
     */
    public final void updateProgress() {
        PlaybackItem current = player.getCurrentStation();
        long position = player.getPosition();
        long duration = player.getDuration();
        // Position 30000 of 120000 ms gives 0.25 * 26 = 6.5, rounded to 7 filled cells. A duration
        // of 0 or less gives 0 cells, and the ratio is capped at 1.
        int filled = (int) Math.round((duration > 0L ? Math.min(1.0, (double) position / duration) : 0.0) * 26);
        StringBuilder bar = new StringBuilder();
        for (int i = 0; i < 26; i++) {
            bar.append(i < filled ? '\u2588' : '\u2591');
        }
        progressText.setText(current == null ? "" : bar.toString());
        String time = "";
        if (current != null) {
            // An unknown duration shows "--:--", and shuffle and repeat one are appended as
            // suffixes.
            StringBuilder builder = new StringBuilder().append(HomeUtils.formatDuration(position / 1000.0)).append(" / ")
                    .append(duration > 0L ? HomeUtils.formatDuration(duration / 1000.0) : "--:--").append(player.shuffle ? "  \u00b7  shuffle" : "");
            if (player.repeatMode == 1) {
                time = "  \u00b7  repeat one";
            }
            time = builder.append(time).toString();
        }
        timeText.setText(time);
        updateLyrics(false);
        // Only rows tagged with the current item are restyled, because only their marker changes
        // while playing.
        if (listLayout != null && player.isPlaying()) {
            for (int i = 0; i < listLayout.getChildCount(); i++) {
                View childAt = listLayout.getChildAt(i);
                if (childAt instanceof LinearLayout && childAt.getTag() instanceof PlaybackItem && current != null
                        && ((PlaybackItem) childAt.getTag()).url.equals(current.url)) {
                    styleRow((LinearLayout) childAt, childAt.hasFocus());
                }
            }
        }
    }
}
