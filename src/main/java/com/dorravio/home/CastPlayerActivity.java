/*
 * Plays one cast stream full screen and exposes it to remote cast control. onCreate reads the
 * launch intent's cast extras, builds the overlay views, picks a buffer profile and data-source
 * factory, and builds a PlaybackEngine bound to the SurfaceView. It then starts a single media
 * entry, seeking first to any resume position. Key presses and remote actions arriving through
 * onResult drive that engine, and list extras let channel keys swap the entry in place through
 * playIndex. State goes to LinkService through reportStatus and showError, guarded by the stopped
 * and closing flags. Teardown runs through releasePlayer, which saves the resume position, cancels
 * handler work, stops the filter and nulls the player.
 */
package com.dorravio.home;

import app.decoder.ActionCallback;

import app.ui.AmbilightClient;
import app.ui.AquariumView;
import app.ui.CallbackRunnable;
import app.ui.CastIntents;
import app.ui.CastProgressTask;
import app.ui.HomeUtils;
import app.ui.LanHttpDataSource;
import app.ui.LinkService;
import app.ui.LiveOrMirrorTask;
import app.ui.OverlayView;
import app.ui.PlayerListener;
import app.ui.ProviderFactory;
import app.ui.ResultCallback;
import app.ui.TvHelpers;
import app.ui.TvSettings;
import app.ui.ThemePalette;

import app.playback.masking.ComponentProvider;
import app.playback.masking.DataSourceHolder;

import alloc.BufferAllocator;

import com.google.common.base.Preconditions;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import http.HttpSourceFactory;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import media.ClipBuilder;
import media.ClipSettings;
import media.DrmBuilder;
import media.DrmSettings;
import media.EntryMetadata;
import media.LiveBuilder;
import media.LiveSettings;
import media.MediaEntry;
import media.MimeTypeUtils;
import media.PlaybackSettings;
import media.RequestInfo;
import media.SubtitleBuilder;
import media.SubtitleTrack;

import source.SourceFactory;

import player.BufferSettings;
import player.ContextSupplier;
import player.EngineBuilder;
import player.PlaybackEngine;

import app.iptv.IntArrays;

import com.google.common.collect.ImmutableList;

/**
 * Full-screen video player for cast media.
 *
 * <p>Streams are rendered to a {@link SurfaceView}. A lean overlay HUD
 * (title, state symbol, time, progress bar) auto-hides after a few
 * seconds. Position is saved for non-live casts so replays can resume.
 *
 * <p>Controls:
 * <ul>
 *   <li>Enter / DPAD_CENTER / PLAY_PAUSE — play / pause</li>
 *   <li>← / → (and rewind / fast-forward) — seek ∓10 / +30 seconds</li>
 *   <li>V / Menu / Blue / ↑ — cycle the filter (normal, VHS, ASCII)</li>
 *   <li>H — hand off to PC mpv</li>
 *   <li>Stop / Back — stop and exit</li>
 *   <li>DPAD_DOWN — show controls</li>
 * </ul>
 */
public final class CastPlayerActivity extends Activity implements ResultCallback {
    /**
     * Delay, in milliseconds, before showControls posts hideControlsRunnable; audio casts never
     * get it posted, so their controls stay on screen.
     */
    private static final int CONTROLS_AUTOHIDE_MS = 4000;

    /**
     * Null when onCreate exits before building the engine (no cast id, rejected mime type, missing
     * file) and after releasePlayer, so every later use is null-checked.
     */
    public PlaybackEngine player;
    public SurfaceView surfaceView;
    public FrameLayout rootLayout;
    public LinearLayout controlsLayout;
    public TextView titleView;
    public TextView stateLabel;
    public TextView timeLabel;
    public TextView infoLabel;
    public FrameLayout progressTrack;
    public View progressFill;
    /**
     * Added hidden; while it is visible, the next key down hides it again and, if playback was
     * paused, resumes it.
     */
    public AquariumView helpOverlay;
    /**
     * Created only for non-audio casts whose title check in isOmastormTitle fails, so each use
     * first checks it for null.
     */
    public OverlayView filterView;
    public TextView filterLabel;

    /**
     * Static so a mode picked during one cast carries into the next instance; releasePlayer resets
     * only the view's mode, not this field.
     */
    public static String filterMode = "normal"; // persists across casts in one session

    public String castId;
    public String castKind;
    public String url;
    public String title;
    /**
     * From the "cast.live" extra; when true it turns off seeking, the progress bar, position
     * values in reports and resume saving, and selects the tighter buffer profile.
     */
    public boolean live;
    /**
     * Set once a final state (stopped, live ended, error or remote stop) has been recorded; after
     * that reportStatus sends nothing and showError skips its report.
     */
    public boolean stopped;
    /**
     * Set only by onDone; it silences reportStatus and the live-link notice sent from onDestroy.
     */
    public boolean closing;
    /**
     * Last state reported, so a repeat of the same state with played false is dropped.
     */
    public String lastStatus;

    /** Current position in the channel/file list, so the channel keys can step between items. */
    public int listIndex = -1;
    /** Previously-played list index, so the last-channel key can bounce back. */
    public int previousListIndex = -1;

    /**
     * Main-looper handler for the show, hide and toggle runnables; releasePlayer removes
     * everything pending on it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void attachBaseContext(Context newBase) {
        // Wraps the base context before anything else reads resources, so getString and the labels
        // resolve through TvSettings' localized context.
        super.attachBaseContext(TvSettings.localizedContext(newBase));
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemePalette palette = ThemePalette.current();

        // castId is the key that every LinkService report carries, so it is read first and checked
        // below.
        castId = getIntent().getStringExtra("cast.id");
        castKind = getIntent().getStringExtra("cast.kind");
        live = getIntent().getBooleanExtra("cast.live", false);
        title = getIntent().getStringExtra("cast.title");
        AmbilightClient.sendAmbilightSettings(this);
        String from = getIntent().getStringExtra("cast.from");
        String mime = getIntent().getStringExtra("cast.mime");
        // Without a cast id the activity finishes before any view or engine exists.
        if (castId == null) {
            finish();
            return;
        }

        rootLayout = new FrameLayout(this);
        // Keeps the palette's RGB bits and forces full alpha, so a background of 0x80123456 is
        // drawn as 0xff123456 behind the video.
        rootLayout.setBackgroundColor(0xff000000 | (palette.background & 0x00ffffff));

        // Video surface — centered, fills screen
        surfaceView = new SurfaceView(this);
        FrameLayout.LayoutParams svParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        rootLayout.addView(surfaceView, svParams);

        // Audio casts show a large note glyph in place of the filter overlay; Omastorm titles get
        // neither, which leaves filterView null.
        boolean audio = "audio".equals(castKind);
        if (audio) {
            TextView note = HomeUtils.makeLabel(this, "♪", 96, palette.accent);
            FrameLayout.LayoutParams noteParams =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            rootLayout.addView(note, noteParams);
        } else if (!isOmastormTitle()) {
            // The overlay is given surfaceView and two callbacks bound to this activity; it fills
            // the whole root layout above the video.
            filterView = new OverlayView(this, surfaceView,
                    new ActionCallback(5, this),
                    new CallbackRunnable(this, 2));
            rootLayout.addView(filterView,
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // Controls overlay — bottom-left
        controlsLayout = new LinearLayout(this);
        controlsLayout.setOrientation(LinearLayout.VERTICAL);
        controlsLayout.setBackground(HomeUtils.panelBackground(this));
        // Horizontal padding is 14dp plus 4dp, that is 18dp per side, while top and bottom get
        // 14dp.
        controlsLayout.setPadding(
                HomeUtils.dpToPx(this, 14) + HomeUtils.dpToPx(this, 4),
                HomeUtils.dpToPx(this, 14),
                HomeUtils.dpToPx(this, 14) + HomeUtils.dpToPx(this, 4),
                HomeUtils.dpToPx(this, 14));

        // Falls back to the audio or video string resource when the title extra is missing or
        // empty.
        String displayTitle = (title == null || title.isEmpty())
                ? getString(audio ? R.string.tv_player_audio : R.string.tv_player_video) : title;
        titleView = HomeUtils.makeLabel(this, displayTitle, 20, palette.foreground);
        // The hint toast is shown once per launch, when the Omastorm check passes.
        if (isOmastormTitle()) {
            Toast.makeText(this, R.string.tv_omastorm_scale_hint, Toast.LENGTH_LONG).show();
        }
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        controlsLayout.addView(titleView);
        // Subtitle: "from device" label
        if (from != null && !from.isEmpty()) {
            TextView fromView = HomeUtils.makeLabel(this,
                    getString(R.string.tv_player_from_device, from), 13, palette.muted);
            fromView.setPadding(0, HomeUtils.dpToPx(this, 6), 0, 0);
            controlsLayout.addView(fromView);
        }

        // Progress bar
        progressTrack = new FrameLayout(this);
        progressTrack.setBackgroundColor(palette.selection);
        progressFill = new View(this);
        progressFill.setBackgroundColor(palette.accent);
        // The fill starts at width 0; refreshDisplay later sets its pixel width as a share of the
        // track's width.
        progressTrack.addView(progressFill,
                new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams trackParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        HomeUtils.dpToPx(this, 3));
        trackParams.topMargin = HomeUtils.dpToPx(this, 12);
        controlsLayout.addView(progressTrack, trackParams);

        // State + time
        LinearLayout statusRow = new LinearLayout(this);
        statusRow.setOrientation(LinearLayout.HORIZONTAL);
        stateLabel = HomeUtils.makeLabel(this, "", 13, palette.accent);
        timeLabel = HomeUtils.makeLabel(this, "", 13, palette.contrastText);
        // Width 0 with weight 1 makes the state label take all spare row width, which pushes the
        // time label to the right edge.
        statusRow.addView(stateLabel,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        statusRow.addView(timeLabel);
        statusRow.setPadding(0, HomeUtils.dpToPx(this, 8), 0, 0);
        controlsLayout.addView(statusRow);

        // Filter-mode indicator line ("▲ [VHS] · ASCII · NORMAL")
        if (filterView != null) {
            filterLabel = HomeUtils.makeLabel(this, "", 12, palette.muted);
            filterLabel.setPadding(0, HomeUtils.dpToPx(this, 6), 0, 0);
            controlsLayout.addView(filterLabel);
            // The static mode is applied to the new overlay before refreshFilterLabel reads
            // filterView.mode, so the label matches the restored mode.
            filterView.setMode(filterMode);
            refreshFilterLabel();
        }

        // Live streams get no progress bar because refreshDisplay never sizes it for them.
        if (live) progressTrack.setVisibility(View.GONE);

        FrameLayout.LayoutParams controlsParams = new FrameLayout.LayoutParams(
                HomeUtils.dpToPx(this, 560), ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START);
        // The panel is 560dp wide, 56dp from the start edge and 40dp above the bottom.
        controlsParams.setMargins(HomeUtils.dpToPx(this, 56), 0, 0, HomeUtils.dpToPx(this, 40));
        rootLayout.addView(controlsLayout, controlsParams);

        // Full-screen overlay, hidden at start
        helpOverlay = new AquariumView(this);
        helpOverlay.setAlpha(0.92f);
        helpOverlay.setVisibility(View.GONE);
        rootLayout.addView(helpOverlay,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        // The content view is set before the checks below, so an early showError still has a
        // visible state label to write into.
        setContentView(rootLayout);

        // HLS / DASH streams are rejected
        if (mime != null && (mime.contains("mpegurl") || mime.contains("dash+xml"))) {
            showError(getString(R.string.tv_player_hls_unsupported));
            return;
        }

        // Resolve the URI
        String file = getIntent().getStringExtra("cast.file");
        url = getIntent().getStringExtra("cast.url");
        Uri videoUri;
        // A cached file name wins over a URL; it is resolved inside the cast cache directory and
        // must exist as a regular file, else an error is shown.
        if (file != null) {
            File cached = new File(CastIntents.castCacheDir(this), file);
            if (!cached.isFile()) {
                showError("file gone");
                return;
            }
            videoUri = Uri.fromFile(cached);
        } else if (url != null) {
            videoUri = Uri.parse(url);
        } else {
            // With neither a file nor a URL the activity just finishes, without an error report
            // from here.
            finish();
            return;
        }

        // Buffering: tighter limits for live streams
        BufferSettings loadControl;
        if (live) {
            // These checks validate the live values passed below: minimum 500 is at least playback
            // 250 and rebuffer 500, and maximum 2000 is at least minimum 500.
            BufferSettings.checkAtLeast(250, 0, "bufferForPlaybackMs", "0");
            BufferSettings.checkAtLeast(500, 0, "bufferForPlaybackAfterRebufferMs", "0");
            BufferSettings.checkAtLeast(500, 250, "minBufferMs", "bufferForPlaybackMs");
            BufferSettings.checkAtLeast(500, 500, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
            BufferSettings.checkAtLeast(2000, 500, "maxBufferMs", "minBufferMs");
            // Live profile: 500ms minimum and 2000ms maximum buffer, 250ms to start playback and
            // 500ms to resume after a rebuffer.
            loadControl = new BufferSettings(new BufferAllocator(), 500, 2000, 250, 500, true);
        } else {
            loadControl = new BufferSettings();
        }

        // Plain HTTP factory with a 10s connect timeout and a read timeout of 5s for live or 15s
        // otherwise.
        HttpSourceFactory httpDataSourceFactory =
                new HttpSourceFactory(3, false);
        httpDataSourceFactory.userAgent = "DorraVio";
        httpDataSourceFactory.connectTimeoutMs = 10000;
        httpDataSourceFactory.readTimeoutMs = live ? 5000 : 15000;
        // URIs that LanHttpDataSource accepts go through ProviderFactory with the same 5s or 15s
        // value; all others use the plain HTTP factory.
        SourceFactory dataSourceFactory =
                LanHttpDataSource.isLanHttpUri(videoUri)
                        ? new ProviderFactory(live ? 5000 : 15000)
                        : httpDataSourceFactory;

        EngineBuilder builder = new EngineBuilder(this,
                new ContextSupplier(this, 3), new ContextSupplier(this, 4));
        // Each checkState throws IllegalStateException if the builder was already consumed;
        // buildCalled is set just before the engine is built from it.
        Preconditions.checkState(!builder.buildCalled);
        builder.loadControlProvider = new ComponentProvider(3, loadControl);
        DataSourceHolder sourceHolder = new DataSourceHolder(dataSourceFactory);
        Preconditions.checkState(!builder.buildCalled);
        builder.sourceFactoryProvider = new ComponentProvider(1, sourceHolder);
        Preconditions.checkState(!builder.buildCalled);
        builder.buildCalled = true;
        PlaybackEngine engine = new PlaybackEngine(builder);
        player = engine;

        // Attach the video surface
        SurfaceView view = surfaceView;
        engine.verifyApplicationThread();
        SurfaceHolder holder = view == null ? null : view.getHolder();
        engine.verifyApplicationThread();
        // Only reached without a view; output is cleared and the size reported as 0 by 0.
        if (holder == null) {
            engine.verifyApplicationThread();
            engine.removeSurfaceCallbacks();
            engine.setVideoOutput(null);
            engine.onSurfaceSizeChanged(0, 0);
        } else {
            engine.removeSurfaceCallbacks();
            engine.surfaceHolderAttached = true;
            engine.surfaceHolder = holder;
            holder.addCallback(engine.surfaceCallback);
            Surface surface = holder.getSurface();
            // Right after creation the surface is usually not valid yet, so output stays null at 0
            // by 0 until the holder callback reports a real surface.
            if (surface != null && surface.isValid()) {
                engine.setVideoOutput(surface);
                Rect frame = holder.getSurfaceFrame();
                engine.onSurfaceSizeChanged(frame.width(), frame.height());
            } else {
                engine.setVideoOutput(null);
                engine.onSurfaceSizeChanged(0, 0);
            }
        }
        // The listener is added before media is set, so it sees the state changes caused by
        // prepare below.
        player.listeners.add(new PlayerListener(this));

        // Build the media item (with optional subtitle) and start playback
        MediaEntry item = buildMediaItem(videoUri, getIntent().getStringExtra("cast.subtitle"));
        ImmutableList itemsExpr = ImmutableList.of(item);
        player.verifyApplicationThread();
        ArrayList sources = player.createMediaSources(itemsExpr);
        player.verifyApplicationThread();
        // Replaces the engine's playlist with the single source built from this entry.
        player.setMediaSourcesInternal(sources, -1, -9223372036854775807L, true);
        // Seek to resume position for VOD content
        double pos = getIntent().getDoubleExtra("cast.position", 0);
        if (!live && pos > 0) player.seekTo((long) (pos * 1000));
        player.setPlayWhenReady(true);
        player.prepare();

        // A weak reference lets other code reach the running player without holding the activity
        // alive; onDestroy clears it only if it still points here.
        CastIntents.activityRef = new WeakReference<>(this);
        CastIntents.lastCastUrl = null;

        // Shows the panel with the usual 4s auto-hide, or keeps it up for audio.
        showControls(true);
    }

    /**
     * True only for the exact title "Omastorm" with the cached setting on; it is evaluated again
     * on each key event, so a settings change applies at once.
     */
    public boolean isOmastormTitle() {
        return "Omastorm".equals(getIntent().getStringExtra("cast.title"))
                && TvSettings.loadCached(this).omastorm;
    }

    @Override
    public void onDestroy() {
        // Reports a stop unless a final state was already sent or onDone is closing the activity.
        if (!stopped && !closing) reportStatus("stopped", false);
        // Live casts notify the link service when the player goes away.
        if (live && !closing) {
            // The live notice runs on LinkService's executor rather than the main thread, and only
            // while the server is running.
            LinkService service = LinkService.instance;
            if (service != null && service.isServerRunning())
                LinkService.executor.execute(
                        new LiveOrMirrorTask(service, false, 1));
        }
        // After onStop or exitPlayback the player is already null, so this second call skips the
        // engine release and the position save.
        releasePlayer();
        // Clears the shared reference only if it still points here, so a newer instance that has
        // registered itself keeps its entry.
        if (CastIntents.activityRef.get() == this)
            CastIntents.activityRef = new WeakReference<>(null);
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // If the activity is already finishing, teardown has run or onDestroy will do it;
        // otherwise leaving the screen reports a stop and closes the player instead of letting it
        // play in the background.
        if (isFinishing()) return;
        reportStatus("stopped", false);
        releasePlayer();
        finish();
    }

    @Override
    public void onBackPressed() {
        exitPlayback();
    }

    public void exitPlayback() {
        // Reporting comes before releasePlayer because the report reads the position from the
        // engine, which releasePlayer nulls.
        reportStatus("stopped", false);
        releasePlayer();
        finish();
    }

    // ── Dispatch ──────────────────────────────────────────────────────────────

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // In Omastorm mode mapped keys are sent to the agent on key down and consumed on both down
        // and up, so normal handling never sees them.
        if (isOmastormTitle()) {
            int keyCode = event.getKeyCode();
            String omastormKey = null;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP: omastormKey = "up"; break;
                case KeyEvent.KEYCODE_DPAD_DOWN: omastormKey = "down"; break;
                case KeyEvent.KEYCODE_DPAD_LEFT: omastormKey = "left"; break;
                case KeyEvent.KEYCODE_DPAD_RIGHT: omastormKey = "right"; break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: omastormKey = "play"; break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                case KeyEvent.KEYCODE_CHANNEL_UP: omastormKey = "next"; break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_CHANNEL_DOWN: omastormKey = "prev"; break;
                case KeyEvent.KEYCODE_0: omastormKey = "reset"; break;
                case KeyEvent.KEYCODE_1: omastormKey = "pixels"; break;
                case KeyEvent.KEYCODE_2: omastormKey = "glyphs"; break;
                case KeyEvent.KEYCODE_3: omastormKey = "stipple"; break;
                case KeyEvent.KEYCODE_4: omastormKey = "nearest"; break;
                case KeyEvent.KEYCODE_5: omastormKey = "zoom_in"; break;
                case KeyEvent.KEYCODE_6: omastormKey = "zoom_out"; break;
                case KeyEvent.KEYCODE_7: omastormKey = "mosaic"; break;
                case KeyEvent.KEYCODE_8: omastormKey = "locate"; break;
                case KeyEvent.KEYCODE_9: omastormKey = "aviation"; break;
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_INFO: omastormKey = "help"; break;
            }
            if (omastormKey != null) {
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    LinkService.sendAgentLine("key", omastormKey);
                return true;
            }
            // Back sends "stop" on key up and then takes the default path, which reaches
            // onBackPressed and exitPlayback.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) LinkService.sendAgentLine("stop", null);
                return super.dispatchKeyEvent(event);
            }
        }
        // Only key-down events are handled from here on; key-up events take the default dispatch.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event);
        // Channel / item stepping within the current list.
        if (getUrls() != null) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT || keyCode == 92
                    || keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
                // With 5 entries at index 4, next asks for index 5, which playIndex wraps to 0; a
                // false result (no player) falls back to default handling.
                return playIndex(currentIndex() + 1) || super.dispatchKeyEvent(event);
            }
            // Raw key codes 92 and 93 step the same way as the media and channel keys.
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS || keyCode == 93
                    || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                return playIndex(currentIndex() - 1) || super.dispatchKeyEvent(event);
            }
            // Bounce back to the previously-played channel
            if (keyCode == KeyEvent.KEYCODE_LAST_CHANNEL && previousListIndex >= 0) {
                return playIndex(previousListIndex);
            }
        }
        // Any key down closes the help overlay; if playback was paused the key is consumed to
        // resume it, otherwise it goes on to the switch below.
        if (helpOverlay != null && helpOverlay.getVisibility() == View.VISIBLE) {
            helpOverlay.pause();
            helpOverlay.setVisibility(View.GONE);
            if (player != null && !player.getPlayWhenReady()) {
                player.setPlayWhenReady(true);
                showControls(true);
                return true;
            }
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_V:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_PROG_BLUE:
            case KeyEvent.KEYCODE_DPAD_UP:
                if (filterView != null) {
                    // Cycles normal to vhs to ascii and back to normal; any other mode value also
                    // goes to normal.
                    String next = "normal";
                    if ("normal".equals(filterView.mode)) next = "vhs";
                    else if ("vhs".equals(filterView.mode)) next = "ascii";
                    filterMode = next;
                    filterView.setMode(filterMode);
                    refreshFilterLabel();
                    // The normal mode's toast text reuses the play-action string resource.
                    Toast.makeText(this, "vhs".equals(filterMode) ? "VHS · CRT"
                                    : "ascii".equals(filterMode) ? "ASCII"
                                    : getString(R.string.tv_cast_action_play),
                            Toast.LENGTH_SHORT).show();
                }
                showControls(true);
                return true;
            case KeyEvent.KEYCODE_S:
                // Pauses first, then drops any pending toggle and runs togglePlaybackRunnable at
                // once instead of waiting for the handler.
                if (player != null && player.isPlaying()) {
                    player.setPlayWhenReady(false);
                }
                handler.removeCallbacks(togglePlaybackRunnable);
                togglePlaybackRunnable.run();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                showControls(true);
                return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Flips the play-when-ready flag, so one key both starts and pauses playback.
                if (player != null) player.setPlayWhenReady(!player.getPlayWhenReady());
                showControls(true);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // Routed through onResult so a play on an ended stream rewinds to the start first.
                onResult(0.0, "play");
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                onResult(0.0, "pause");
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                // seekBy ignores live streams and clamps to the stream, so these keys do nothing
                // visible on live casts.
                seekBy(-10_000);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                seekBy(30_000);
                return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                exitPlayback();
                return true;
            case KeyEvent.KEYCODE_H:
                if (player != null) {
                    // The handoff sends the position in seconds with the title and URL, then
                    // closes local playback; without a player the key is still consumed.
                    double audioPos = player.getCurrentPosition() / 1000.0;
                    LinkService.sendAgentSpeech(audioPos, title, url);
                    Toast.makeText(this,
                            "Handoff to PC mpv @ " + HomeUtils.formatDuration(audioPos),
                            Toast.LENGTH_SHORT).show();
                    exitPlayback(); // PC mpv takes over playback, so close the local player
                }
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    // ── Internals ─────────────────────────────────────────────────────────────

    public void showControls(boolean autohide) {
        // Removing before posting keeps at most one pending show runnable, and the hide timer
        // restarts from this call, so each key press gives a fresh 4s.
        controlsLayout.setVisibility(View.VISIBLE);
        handler.removeCallbacks(showControlsRunnable);
        handler.post(showControlsRunnable);
        handler.removeCallbacks(hideControlsRunnable);
        // With autohide false, or for audio, the hide just cancelled is not rescheduled and the
        // panel stays visible.
        if (autohide && !"audio".equals(castKind))
            handler.postDelayed(hideControlsRunnable, CONTROLS_AUTOHIDE_MS);
    }

    public void showError(String msg) {
        // The error goes out only if no final state was sent; stopped is then set regardless, so
        // later reportStatus calls stay silent.
        if (!stopped && !closing) {
            LinkService.sendLocation(castId, "error", -1, -1, msg);
        }
        stopped = true;
        // Guards calls made before the views exist.
        if (stateLabel != null) {
            stateLabel.setText("✗ " + msg);
            stateLabel.setTextColor(ThemePalette.current().red);
            controlsLayout.setVisibility(View.VISIBLE);
        }
        releasePlayer();
    }

    public void releasePlayer() {
        // Must run while the engine still exists, because savePosition reads its position and
        // duration.
        savePosition();
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
        if (helpOverlay != null) helpOverlay.pause();
        if (filterView != null) {
            // Returns the overlay to normal, stops its frame loop and quits the ASCII thread after
            // its queued work (quitSafely), then drops the thread references.
            filterView.mode = "normal";
            filterView.mainHandler.removeCallbacks(filterView.frameRunnable);
            if (filterView.asciiThread != null)
                filterView.asciiThread.quitSafely();
            filterView.asciiThread = null;
            filterView.asciiHandler = null;
            filterView.asciiReady = false;
        }
        // Lets the screen sleep again once playback has ended.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Report playback position as a status event to the monitor. */
    public void reportStatus(String state, boolean played) {
        // Example: two "playing" reports with played false send only the first; played true
        // resends a repeated state.
        if (stopped || closing || (!played && state.equals(lastStatus))) return;
        lastStatus = state;
        // -1 means unknown; live casts always send -1 for both, and duration stays -1 while the
        // engine reports it as 0 or less.
        double pos = -1, dur = -1;
        if (player != null && !live) {
            pos = player.getCurrentPosition() / 1000.0;
            if (player.getDuration() > 0) dur = player.getDuration() / 1000.0;
        }
        LinkService.sendLocation(castId, state, pos, dur, null);
        // "stopped" is always final; "ended" is final only for live, since a finished VOD can
        // still restart through a play action.
        if ("stopped".equals(state) || ("ended".equals(state) && live))
            stopped = true;
    }

    public void savePosition() {
        // Live streams have no resume point to store.
        if (player == null || live) return;
        try {
            String u = url;
            // In list mode the position is stored against the current list entry's URL, if the
            // index is within range, rather than the launch URL.
            if (listIndex >= 0 && getUrls() != null && listIndex < getUrls().length)
                u = getUrls()[listIndex];
            long dur = player.getDuration();
            // Saved only when the duration is known; both values go in seconds, with the launch
            // title.
            if (dur > 0)
                TvHelpers.saveResumePosition(this, u, player.getCurrentPosition() / 1000.0,
                        dur / 1000.0, getIntent().getStringExtra("cast.title"));
        } catch (Exception ignored) {
            // position-only update; never let it break teardown
        }
    }

    public void seekBy(long deltaMs) {
        // Example: at 5000ms, seeking -10000 clamps to 0; at 590000ms in a 600000ms stream, +30000
        // clamps to 600000; with unknown duration there is no upper clamp.
        if (player == null || live) return;
        long dur = player.getDuration();
        long target = Math.max(0L, player.getCurrentPosition() + deltaMs);
        player.seekTo(dur > 0 ? Math.min(dur, target) : target);
        showControls(true);
    }

    public int currentIndex() {
        // Before the first step listIndex is -1, so the launch index extra (default 0) is used.
        return listIndex >= 0 ? listIndex
                : getIntent().getIntExtra("omarchy.list.index", 0);
    }

    public String[] getUrls() {
        // Read from the intent on each call; null means the cast was not started from a list.
        return getIntent().getStringArrayExtra("omarchy.list.urls");
    }

    /** Step the playing channel/item within the same list to index `idx`. false = no list or player. */
    public boolean playIndex(int idx) {
        String[] urls = getUrls();
        String[] titles = getIntent().getStringArrayExtra("omarchy.list.titles");
        // Without a list or a player nothing is changed and false lets the key fall back to
        // default handling.
        if (urls == null || urls.length == 0 || player == null) return false;
        // Runs before listIndex changes, so it records the entry being left; on the first step
        // listIndex is still -1 and the launch URL is used.
        savePosition(); // remember where we were on the current channel before leaving it
        if (listIndex < 0) listIndex = getIntent().getIntExtra("omarchy.list.index", 0);
        // Wraps in both directions: with 5 URLs, -1 becomes ((−1 % 5) + 5) % 5 = 4 and 5 becomes
        // 0.
        idx = ((idx % urls.length) + urls.length) % urls.length;
        // Only a real change updates previousListIndex, so stepping onto the same index (as in a
        // one-item list) keeps the older value.
        if (idx != listIndex) previousListIndex = listIndex;
        listIndex = idx;
        url = urls[idx];
        // Falls back to the URL when there is no title at this index.
        title = titles != null && idx < titles.length ? titles[idx] : url;
        if (titleView != null) {
            // IPTV lists get a 1-based channel prefix, so index 2 shows as "CH 3 · " before the
            // title.
            String prefix = "iptv".equals(getIntent().getStringExtra("omarchy.list.mode"))
                    ? "CH " + (idx + 1) + " · " : "";
            titleView.setText(prefix + title);
        }
        // Remember the selected IPTV channel.
        if ("iptv".equals(getIntent().getStringExtra("omarchy.list.mode")))
            IntArrays.saveLastChannel(this, url);
        String[] subs = getIntent().getStringArrayExtra("omarchy.list.subs");
        // The subtitle is taken from the per-entry subs array when it has a value at this index.
        MediaEntry item = buildMediaItem(Uri.parse(url),
                subs != null && idx < subs.length ? subs[idx] : null);
        ImmutableList idxItems = ImmutableList.of(item);
        player.verifyApplicationThread();
        ArrayList sources = player.createMediaSources(idxItems);
        player.verifyApplicationThread();
        // The single-entry playlist is replaced in place, keeping the same engine, surface and
        // listener.
        player.setMediaSourcesInternal(sources, -1, -9223372036854775807L, true);
        player.prepare();
        player.setPlayWhenReady(true);
        showControls(true);
        return true;
    }

    // ── Cast callbacks ────────────────────────────────────────────────────────

    @Override
    public String getText() {
        // The cast id serves as this callback's identifying text.
        return castId;
    }

    @Override
    public void onResult(double position, String action) {
        if (player == null) {
            // After teardown only a stop still closes the activity; other actions are no-ops.
            if ("stop".equals(action)) exitPlayback();
            return;
        }
        switch (action) {
            case "play":
                // State 4 is ended, so play first rewinds to 0 and the stream restarts instead of
                // staying at its end.
                if (player.getPlaybackState() == 4) // ended
                    player.seekTo(0L);
                player.setPlayWhenReady(true);
                break;
            case "pause":
                player.setPlayWhenReady(false);
                break;
            case "seek":
                // The remote position is in seconds, so 42.0 seeks to 42000ms; live streams ignore
                // seeks.
                if (!live) player.seekTo((long) (position * 1000));
                break;
            case "stop":
                // Marks the cast final without sending a report, so onDestroy and later
                // reportStatus calls stay silent; returning skips showControls on a closing
                // screen.
                stopped = true;
                releasePlayer();
                finish();
                return;
        }
        showControls(true);
    }

    @Override
    public void onDone() {
        // closing suppresses both the stop report and the live notice when onDestroy runs.
        closing = true;
        releasePlayer();
        finish();
    }

    // ── Runnables (run on main handler) ───────────────────────────────────────

    public final CastProgressTask progressUpdater = new CastProgressTask(this, 0);
    /**
     * Held as fields so removeCallbacks can cancel a pending instance by identity in showControls
     * and dispatchKeyEvent.
     */
    public final CastProgressTask showControlsRunnable = new CastProgressTask(this, 1);
    public final CallbackRunnable hideControlsRunnable = new CallbackRunnable(this, 0);
    public final CallbackRunnable togglePlaybackRunnable = new CallbackRunnable(this, 1);

    public void refreshFilterLabel() {
        // Marks the active mode in brackets; for example mode "vhs" gives "▲ [VHS] · ASCII · "
        // followed by the play-action string.
        if (filterLabel == null || filterView == null) return;
        String m = filterView.mode;
        String vhs = "vhs".equals(m) ? "[VHS]" : "VHS";
        String ascii = "ascii".equals(m) ? "[ASCII]" : "ASCII";
        String norm = "normal".equals(m) ? "[" + getString(R.string.tv_cast_action_play) + "]"
                : getString(R.string.tv_cast_action_play);
        filterLabel.setText("▲ " + vhs + " · " + ascii + " · " + norm);
    }

    public static void refreshDisplay(CastPlayerActivity a) {
        // Static and player-guarded, so a runnable that fires after teardown leaves the views
        // untouched.
        if (a.player == null) return;
        ThemePalette palette = ThemePalette.current();

        boolean playing = a.player.isPlaying();
        // Playback states used here: 2 means buffering and 4 means ended.
        int state = a.player.getPlaybackState(); // 2 = buffering, 4 = ended

        // Live: a red dot while playing, an ellipsis while buffering, a pause bar otherwise; the
        // time label is cleared.
        if (a.live) {
            if (playing) {
                a.stateLabel.setText("● live");
                a.stateLabel.setTextColor(palette.red);
            } else if (state == 2) {
                a.stateLabel.setText("… live");
                a.stateLabel.setTextColor(palette.muted);
            } else {
                a.stateLabel.setText("‖ live");
                a.stateLabel.setTextColor(palette.muted);
            }
            a.timeLabel.setText("");
        } else {
            String stateSymbol;
            // Buffering and ended are checked before playing, so each shows its own symbol even
            // when the playing flag is set.
            if (state == 2) {
                stateSymbol = "…";
            } else if (state == 4) {
                stateSymbol = "■";
            } else if (playing) {
                stateSymbol = "▶";
            } else {
                stateSymbol = "‖";
            }
            a.stateLabel.setText(stateSymbol);
            a.stateLabel.setTextColor(palette.accent);

            double posSecs = a.player.getCurrentPosition() / 1000.0;
            // -1 marks an unknown duration for formatDuration and zeroes the bar below.
            double durSecs = a.player.getDuration() > 0 ? a.player.getDuration() / 1000.0 : -1;
            a.timeLabel.setText(HomeUtils.formatDuration(posSecs) + " / " + HomeUtils.formatDuration(durSecs));

            int trackWidth = a.progressTrack.getWidth();
            ViewGroup.LayoutParams params = a.progressFill.getLayoutParams();
            // Example: a 500px track at 30s of 120s gives 125px; min caps the width when position
            // passes duration, and a track not yet laid out has width 0.
            params.width = durSecs > 0 ? (int) Math.min(trackWidth, posSecs * trackWidth / durSecs) : 0;
            a.progressFill.setLayoutParams(params);
        }
    }

    // ── Media source building ─────────────────────────────────────────────────

    public static MediaEntry buildMediaItem(Uri uri,
            String subUrl) {
        // With a subtitle URL the entry carries one subtitle track; otherwise the same entry is
        // built with an empty subtitle list.
        if (subUrl != null && !subUrl.isEmpty()) {
            // The type comes from the path's extension, lowercased, so a path such as /subs/a.VTT
            // counts as WebVTT; the query is ignored and any other extension is taken as SubRip.
            String lower = Uri.parse(subUrl).getPath();
            if (lower == null) lower = "";
            lower = lower.toLowerCase(Locale.ROOT);
            String mime = lower.endsWith(".vtt")
                    ? "text/vtt" : "application/x-subrip";
            SubtitleBuilder subBuilder = new SubtitleBuilder();
            subBuilder.uri = Uri.parse(subUrl);
            subBuilder.mimeType = MimeTypeUtils.normalize(mime);
            subBuilder.selectionFlags = 1;
            SubtitleTrack sub = new SubtitleTrack(subBuilder);
            ClipBuilder clip = new ClipBuilder();
            DrmBuilder drm = new DrmBuilder();
            List keys = Collections.emptyList();
            LiveBuilder liveBuilder = new LiveBuilder();
            RequestInfo request = RequestInfo.EMPTY;
            ImmutableList subtitles = ImmutableList.copyOf(Collections.singletonList(sub));
            // DrmSettings is attached only if the builder has a scheme UUID, and the check
            // requires a scheme whenever a license URI is set.
            Preconditions.checkState(drm.licenseUri == null || drm.schemeUuid != null);
            // A null URI yields no playback settings, leaving the entry without a source.
            PlaybackSettings playback = uri != null
                    ? new PlaybackSettings(uri, null,
                            drm.schemeUuid != null ? new DrmSettings(drm) : null,
                            keys, null, subtitles, null, -9223372036854775807L)
                    : null;
            // The entry id is the empty string and the clip, live and metadata parts are left at
            // their builders' settings.
            return new MediaEntry("", new ClipSettings(clip), playback,
                    new LiveSettings(liveBuilder), EntryMetadata.EMPTY, request);
        }
        ClipBuilder clip = new ClipBuilder();
        DrmBuilder drm = new DrmBuilder();
        List keys = Collections.emptyList();
        ImmutableList noSubtitles = ImmutableList.of();
        LiveBuilder liveBuilder = new LiveBuilder();
        RequestInfo request = RequestInfo.EMPTY;
        // Same DRM rule as the subtitle branch above; only the subtitle list differs between the
        // two branches.
        Preconditions.checkState(drm.licenseUri == null || drm.schemeUuid != null);
        PlaybackSettings playback = uri != null
                ? new PlaybackSettings(uri, null,
                        drm.schemeUuid != null ? new DrmSettings(drm) : null,
                        keys, null, noSubtitles, null, -9223372036854775807L)
                : null;
        return new MediaEntry("", new ClipSettings(clip), playback,
                new LiveSettings(liveBuilder), EntryMetadata.EMPTY, request);
    }
}
