/*
 * Keeps a playlist of playback items, plays them through a playback engine that is built on first
 * use, and mirrors its state into an Android media session, a foreground service and registered
 * listeners. `stations` holds the items. `playOrder` holds indices into `stations`, with the
 * starting item first. `currentIndex` points into `playOrder`. Play, skip, seek and toggle actions
 * go through playFromPosition or straight to the engine, then through notifyListeners, which
 * samples the position, refreshes the session and calls each listener. Shuffle, repeat, episode
 * resume positions and display settings persist in the "radiomarchy" shared preferences.
 */
package com.dorravio.home;

import app.ui.BackgroundTask2;
import app.ui.DelayedTask;
import app.ui.FeedParser;
import app.ui.FrameState2;
import app.ui.FractalView;
import app.ui.MediaSessionCallback;
import app.ui.NotificationChannels;
import app.ui.Notifier;
import app.ui.PcmBuffer;
import app.ui.PlayerListener2;
import app.ui.PlaybackItem;
import app.ui.PlaylistLoadTask;
import app.ui.RadioStation;
import app.ui.SpectrumAnalyzer;
import app.ui.WebEngineFactory;

import app.playback.masking.ComponentProvider;
import app.playback.masking.DataSourceHolder;

import app.homeassistant.LightHubs;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.common.collect.ImmutableList;

import http.HttpSourceFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import media.ClipBuilder;
import media.ClipSettings;
import media.DrmBuilder;
import media.DrmSettings;
import media.EntryMetadata;
import media.LiveBuilder;
import media.LiveSettings;
import media.MediaEntry;
import media.PlaybackSettings;
import media.RequestInfo;

import player.ContextSupplier;
import player.EngineBuilder;
import player.PlaybackEngine;

import w.Q_2;

public final class RadioPlayer {
    /**
     * Sleep timer choices in minutes, where 0 means off; cycleSleepTimer steps through them and
     * hard-codes their count of five.
     */
    public static final int[] sleepTimerOptions = { 0, 15, 30, 60, 90 };
    /**
     * Created by the first getInstance call, which wraps the application context rather than the
     * caller's.
     */
    public static RadioPlayer instance;

    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds Notifier objects that notifyListeners calls; copy-on-write lets iteration run while
     * entries are added or removed.
     */
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
    /**
     * Its timeOffset is reset in microseconds (milliseconds times 1000) on every seek and new
     * item.
     */
    public final SpectrumAnalyzer sampleBuffer = new SpectrumAnalyzer();
    public final ArrayList stations = new ArrayList();
    public final ArrayList playOrder = new ArrayList();
    /**
     * -1 means nothing is selected, and getCurrentStation then returns null.
     */
    public int currentIndex = -1;
    /**
     * Cycles through 0, 1 and 2; only mode 2 makes an unforced skip past either end pause instead
     * of wrapping.
     */
    public int repeatMode = 0;
    public boolean shuffle;
    public String currentTitle = "";
    public final PlaylistLoadTask sleepTimerTask = new PlaylistLoadTask(this, 2);

    public PlaybackEngine player;
    public MediaSession mediaSession;
    /**
     * Volatile so writes made on one thread are visible to readers on others, such as
     * fillPlaybackSample.
     */
    public volatile String stationId;
    public volatile String stationName;
    /**
     * Position and elapsedRealtime captured together by samplePosition; fillPlaybackSample
     * extrapolates the current play time from this pair.
     */
    public volatile long savedPosition;
    public volatile long positionTimestamp;
    public volatile boolean playing;
    public volatile boolean active;
    /**
     * Throttles unforced savePosition calls to one every 15 seconds.
     */
    public long lastSaveTime;
    public final DelayedTask playerStartTask = new DelayedTask(13, this);
    public float volume = 1f;
    public volatile long lastCheckTime;
    public int skipCounter;
    public int sleepTimerMinutes;
    /**
     * elapsedRealtime deadline of the sleep timer, or 0 when it is off.
     */
    public long sleepTimerEndTime;
    /**
     * Set once playback starts from the cached file or a load is posted, so resumeOrLoadPlaylist
     * posts the background load only once.
     */
    public boolean loadRequested;

    /**
     * Shuffle defaults to on and repeat to mode 0 when the preferences hold no value.
     */
    public RadioPlayer(Context context) {
        this.context = context;
        SharedPreferences preferences = getPreferences();
        shuffle = preferences.getBoolean("shuffle", true);
        repeatMode = preferences.getInt("repeat", 0);
    }

    public static RadioPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new RadioPlayer(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Counts as not playing when play-when-ready is off or the engine reports state 4, even if a
     * track is loaded.
     */
    public final boolean isPlaying() {
        return player != null && player.getPlayWhenReady() && player.getPlaybackState() != 4;
    }

    /**
     * Clamps a negative engine position to 0.
     */
    public final long getPosition() {
        return player != null ? Math.max(0L, player.getCurrentPosition()) : 0L;
    }

    public final void seekBy(long offsetMs) {
        seekTo(getPosition() + offsetMs);
    }

    /**
     * Keeps the target at least 500 ms before the end. Example: duration 180000, request 200000
     * gives 179500; a request of -3000 gives 0; when the duration is unknown (0), only the lower
     * bound applies.
     */
    public final void seekTo(long positionMs) {
        if (player == null) {
            return;
        }
        long duration = getDuration();
        long target = Math.max(0L, duration > 0 ? Math.min(positionMs, duration - 500L) : positionMs);
        sampleBuffer.timeOffset = Math.max(0L, 1000L * target);
        player.seekTo(target);
        notifyListeners();
    }

    /**
     * Falls back to the item's durationMs when the engine reports the sentinel or a non-positive
     * value, and returns 0 when there is no item.
     */
    public final long getDuration() {
        long duration = player != null ? player.getDuration() : -9223372036854775807L;
        if (duration == -9223372036854775807L || duration <= 0L) {
            PlaybackItem station = getCurrentStation();
            return station != null ? station.durationMs : 0L;
        }
        return duration;
    }

    /**
     * Rebuilds the order around the item now playing so it stays first, which is why currentIndex
     * is reset to 0.
     */
    public final void setShuffle(boolean enabled) {
        shuffle = enabled;
        getPreferences().edit().putBoolean("shuffle", enabled).apply();
        if (!playOrder.isEmpty()) {
            buildPlayOrder(((Integer) playOrder.get(currentIndex)).intValue());
            currentIndex = 0;
        }
        notifyListeners();
    }

    public final void cycleRepeatMode() {
        repeatMode = (repeatMode + 1) % 3;
        getPreferences().edit().putInt("repeat", repeatMode).apply();
        notifyListeners();
    }

    /**
     * Example: at 30 minutes, index 2 is found and 60 is chosen; 90 wraps to 0, which turns the
     * timer off. A value not in the table is treated as index 0, so the next choice is 15.
     */
    public final void cycleSleepTimer() {
        int currentIndex = 0;
        for (int i = 0; i < 5; i++) {
            if (sleepTimerOptions[i] == sleepTimerMinutes) {
                currentIndex = i;
                break;
            }
        }
        startSleepTimer(sleepTimerOptions[(currentIndex + 1) % 5]);
    }

    /**
     * Cancels any pending timer first so only one is ever queued; negative input clamps to 0.
     * Example: 15 minutes sets the deadline to now plus 900000 ms.
     */
    public final void startSleepTimer(int minutes) {
        handler.removeCallbacks(sleepTimerTask);
        sleepTimerMinutes = Math.max(0, minutes);
        sleepTimerEndTime = sleepTimerMinutes == 0 ? 0L : SystemClock.elapsedRealtime() + sleepTimerMinutes * 60_000L;
        if (sleepTimerMinutes > 0) {
            handler.postDelayed(sleepTimerTask, sleepTimerMinutes * 60_000L);
        }
    }

    /**
     * Example: 150 becomes 1.0 and 37 becomes 0.37. The value is kept without an engine, and
     * getPlayer applies it when it builds one.
     */
    public final void setVolume(int percent) {
        volume = Math.max(0, Math.min(100, percent)) / 100f;
        if (player != null) {
            player.setVolume(volume);
        }
        notifyListeners();
    }

    /**
     * Rounds up to whole minutes, so 61 s left gives (61000 + 59999) / 60000 = 2. It never drops
     * below 1 while a deadline is set, even after the deadline has passed.
     */
    public final int getSleepTimerRemainingMinutes() {
        if (sleepTimerEndTime == 0) {
            return 0;
        }
        return (int) Math.max(1L, (sleepTimerEndTime - SystemClock.elapsedRealtime() + 59_999) / 60_000);
    }

    /**
     * With an item loaded, only starts play when not already playing. Otherwise it reads the
     * cached playlist, drops filtered items and starts at a random index when shuffle is on. With
     * nothing usable it posts a background load.
     */
    public final void playOrResume() {
        if (getCurrentStation() != null) {
            if (!isPlaying()) {
                togglePlayPause();
            }
        } else {
            String json = FeedParser.readTextFile(new File(context.getFilesDir(), "radio-playlist.json"));
            List tracks = json == null ? Collections.emptyList() : filterExplicit(FeedParser.parsePlaylistTracks(json));
            if (!tracks.isEmpty()) {
                playStations(shuffle ? new Random().nextInt(tracks.size()) : 0, tracks);
            } else {
                LightHubs.post(new PlaylistLoadTask(this, 5));
            }
        }
    }

    /**
     * Re-posts itself to the main thread when called elsewhere. With an item, it resumes when the
     * engine wants to play, or else only refreshes the session and service. With no item, it acts
     * only when the "homeMusic" preference is set.
     */
    public final void resumeOrLoadPlaylist() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new PlaylistLoadTask(this, 3));
            return;
        }
        if (getCurrentStation() != null) {
            if (player != null && player.getPlayWhenReady()) {
                resumePlayback();
            } else if (getCurrentStation() != null && player != null) {
                updateMediaSession();
                ensureServiceRunning();
            }
        } else if (getPreferences().getBoolean("homeMusic", false)) {
            File playlistFile = new File(context.getFilesDir(), "radio-playlist.json");
            String json = FeedParser.readTextFile(playlistFile);
            List tracks = json == null ? Collections.emptyList() : filterExplicit(FeedParser.parsePlaylistTracks(json));
            if (!tracks.isEmpty()) {
                loadRequested = true;
                playStations(shuffle ? new Random().nextInt(tracks.size()) : 0, tracks);
            } else if (!loadRequested) {
                loadRequested = true;
                LightHubs.post(new PlaylistLoadTask(this, 4));
            }
        }
    }

    /**
     * Builds the engine if needed. In state 1 or 4 the item is reloaded from its saved position;
     * otherwise only play-when-ready is switched on. A failure to set audio attributes is ignored.
     */
    public final void resumePlayback() {
        if (getCurrentStation() == null) {
            return;
        }
        PlaybackEngine player = getPlayer();
        player.setVolume(volume);
        try {
            player.setAudioAttributes(new AudioAttributes.Builder().setContentType(2).build());
        } catch (Throwable ignored) {
        }
        int state = player.getPlaybackState();
        if (state == 1 || state == 4) {
            playFromPosition(getSavedPosition(getCurrentStation()));
        } else if (!player.getPlayWhenReady()) {
            player.setPlayWhenReady(true);
            ensureServiceRunning();
        }
        if (getCurrentStation() != null && this.player != null) {
            updateMediaSession();
            ensureServiceRunning();
        }
        notifyListeners();
    }

    /**
     * The position is saved before the engine is released, because savePosition does nothing once
     * player is null.
     */
    public final void release() {
        savePosition(true);
        if (player != null) {
            player.release();
            player = null;
        }
        active = false;
        stopRadioService();
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
        notifyListeners();
    }

    /**
     * The flag is cleared before stopService, so it stays false even when stopping throws.
     */
    public final void stopRadioService() {
        if (RadioService.running) {
            RadioService.running = false;
            try {
                context.stopService(new Intent(context, RadioService.class));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Builds the engine only once and caches it in player. The HTTP source gets a fixed user agent
     * plus 10 s connect and 20 s read timeouts, and the PcmBuffer sink receives this object. Each
     * builder change is preceded by a call passed !builder.buildCalled, and buildCalled is set
     * just before construction. The start task is posted to the main handler, so it runs after
     * this method returns.
     */
    public final PlaybackEngine getPlayer() {
        if (player != null) {
            return player;
        }
        Q_2 audioSink = new Q_2(new PcmBuffer(this));
        WebEngineFactory renderersFactory = new WebEngineFactory(context, audioSink);
        HttpSourceFactory httpFactory = new HttpSourceFactory(3, false);
        httpFactory.userAgent = "DorraVio-Radiomarchy";
        httpFactory.connectTimeoutMs = 10_000;
        httpFactory.readTimeoutMs = 20_000;
        EngineBuilder builder = new EngineBuilder(context, new ComponentProvider(2, renderersFactory), new ContextSupplier(context, 0));
        DataSourceHolder mediaSourceFactory = new DataSourceHolder(httpFactory);
        q.a_2.i(!builder.buildCalled);
        builder.sourceFactoryProvider = new ComponentProvider(1, mediaSourceFactory);
        AudioAttributes attributes = new AudioAttributes.Builder().setContentType(2).build();
        q.a_2.i(!builder.buildCalled);
        builder.audioAttributes = attributes;
        builder.handleAudioFocus = true;
        q.a_2.i(!builder.buildCalled);
        builder.handleAudioBecomingNoisy = true;
        q.a_2.i(!builder.buildCalled);
        builder.wakeMode = 2;
        q.a_2.i(!builder.buildCalled);
        builder.buildCalled = true;
        player = new PlaybackEngine(builder);
        player.setVolume(volume);
        player.listeners.add(new PlayerListener2(this));
        handler.post(playerStartTask);
        return player;
    }

    /**
     * Creates the session on the first call that has both an item and an engine, with a callback,
     * a launch intent and a media-button receiver. Metadata falls back to a fixed album name
     * chosen by isEpisode. Engine state 2 maps to session state 6; otherwise the state is 3 when
     * playing and 2 when not, with speed 1 or 0. The elapsedRealtime stamp lets controllers
     * extrapolate the position. It ends by reposting the service notification.
     */
    public final void updateMediaSession() {
        PlaybackItem item = getCurrentStation();
        if (item == null || player == null) {
            return;
        }
        if (mediaSession == null) {
            mediaSession = new MediaSession(context, "Radiomarchy");
            mediaSession.setCallback(new MediaSessionCallback(this));
            mediaSession.setFlags(3);
            Intent sessionIntent = new Intent(context, RadioActivity.class).addFlags(268435456);
            mediaSession.setSessionActivity(PendingIntent.getActivity(context, 7, sessionIntent, 67108864 | 134217728));
            Intent mediaButtonIntent = new Intent("android.intent.action.MEDIA_BUTTON").setComponent(new ComponentName(context, RadioService.Buttons.class));
            mediaSession.setMediaButtonReceiver(PendingIntent.getBroadcast(context, 8, mediaButtonIntent, 67108864 | 134217728));
        }
        MediaSession session = mediaSession;
        MediaMetadata.Builder builder = new MediaMetadata.Builder()
            .putString("android.media.metadata.TITLE", item.title)
            .putString("android.media.metadata.ARTIST", item.artist)
            .putString("android.media.metadata.ALBUM", item.album.isEmpty() ? (item.isEpisode() ? "Omarchy Stories" : "Omarchy Radio") : item.album)
            .putString("android.media.metadata.DISPLAY_SUBTITLE", item.artist)
            .putLong("android.media.metadata.DURATION", getDuration());

        session.setMetadata(builder.build());
        int state = player.getPlaybackState();
        PlaybackState playbackState = new PlaybackState.Builder()
            .setActions(895L)
            .setState(state == 2 ? 6 : (!isPlaying() ? 2 : 3), getPosition(), isPlaying() ? 1f : 0f, SystemClock.elapsedRealtime())
            .build();
        mediaSession.setPlaybackState(playbackState);
        mediaSession.setActive(true);
        RadioService.postNotification(context);
    }

    /**
     * Any value other than "on" or "off" is stored as "auto"; preference failures are swallowed.
     */
    public static void setAnimatedSetting(Context context, String setting) {
        String normalized = !"on".equals(setting) && !"off".equals(setting) ? "auto" : setting;
        try {
            getInstance(context).getPreferences().edit().putString("animated", normalized).apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Treats "yes" and "si" as "on" and "no" as "off". Any other value, or a failure, gives
     * "auto".
     */
    public static String getAnimatedSetting(Context context) {
        try {
            String setting = getInstance(context).getPreferences().getString("animated", "auto");
            if ("on".equals(setting) || "yes".equals(setting) || "si".equals(setting)) {
                return "on";
            }
            if ("off".equals(setting) || "no".equals(setting)) {
                return "off";
            }
            return "auto";
        } catch (Throwable ignored) {
            return "auto";
        }
    }

    /**
     * In "auto" mode, animates only when FractalView.canRunFractals returns false.
     */
    public static boolean shouldAnimate(Context context) {
        String setting = getAnimatedSetting(context);
        if ("off".equals(setting)) {
            return false;
        }
        if ("on".equals(setting)) {
            return true;
        }
        return !FractalView.canRunFractals(context);
    }

    /**
     * Samples the position before refreshing the session, so the snapshot and the session state
     * match the same moment.
     */
    public final void notifyListeners() {
        samplePosition();
        updateMediaSession();
        for (Notifier listener : (CopyOnWriteArrayList<Notifier>) listeners) {
            listener.onDone();
        }
    }

    /**
     * Resolves two levels of index and returns null when currentIndex is out of range or the
     * stored index exceeds the stations list.
     */
    public final PlaybackItem getCurrentStation() {
        if (currentIndex < 0 || currentIndex >= playOrder.size() || ((Integer) playOrder.get(currentIndex)).intValue() >= stations.size()) {
            return null;
        }
        return (PlaybackItem) stations.get(((Integer) playOrder.get(currentIndex)).intValue());
    }

    /**
     * Ignores null or empty lists. An external station's id and name are cleared unless the first
     * item's type is "station". The index is clamped, so 7 with five items becomes 4, and
     * buildPlayOrder puts it first.
     */
    public final void playStations(int index, List list) {
        if (list != null && !list.isEmpty()) {
            if (!"station".equals(((PlaybackItem) list.get(0)).type)) {
                stationId = null;
                stationName = null;
            }
            stations.clear();
            stations.addAll(list);
            buildPlayOrder(Math.max(0, Math.min(index, list.size() - 1)));
            currentIndex = 0;
            playFromPosition(getSavedPosition(getCurrentStation()));
        }
    }

    /**
     * Example: four stations with currentPosition 2 give [0, 1, 3], which may shuffle to [3, 0, 1]
     * and then becomes [2, 3, 0, 1]. The position is inserted even when stations is empty;
     * getCurrentStation's bounds check then returns null.
     */
    public final void buildPlayOrder(int currentPosition) {
        playOrder.clear();
        for (int i = 0; i < stations.size(); i++) {
            if (i != currentPosition) {
                playOrder.add(Integer.valueOf(i));
            }
        }
        if (shuffle) {
            Collections.shuffle(playOrder, new Random());
        }
        playOrder.add(0, Integer.valueOf(currentPosition));
    }

    /**
     * Clears the title, resets the analyzer offset, and replaces the engine's sources with a
     * single entry for the item's URL at the start position. It then prepares, plays and refreshes
     * the service and listeners.
     */
    public final void playFromPosition(long positionMs) {
        PlaybackItem station = getCurrentStation();
        if (station == null) {
            return;
        }
        currentTitle = "";
        PlaybackEngine player = getPlayer();
        sampleBuffer.timeOffset = Math.max(0L, 1000L * positionMs);
        // Media item for the station URL, without DRM, clipping or subtitles
        ClipBuilder clippingBuilder = new ClipBuilder();
        DrmBuilder drmBuilder = new DrmBuilder();
        List streamKeys = Collections.emptyList();
        ImmutableList subtitles = ImmutableList.of();
        LiveBuilder liveBuilder = new LiveBuilder();
        RequestInfo requestMetadata = RequestInfo.EMPTY;
        String url = station.url;
        Uri uri = Uri.parse(url);
        q.a_2.i(drmBuilder.licenseUri == null || drmBuilder.schemeUuid != null);
        PlaybackSettings localConfiguration = uri != null
            ? new PlaybackSettings(uri, null, drmBuilder.schemeUuid != null ? new DrmSettings(drmBuilder) : null, streamKeys, null, subtitles, null, -9223372036854775807L)
            : null;
        MediaEntry mediaItem = new MediaEntry(url, new ClipSettings(clippingBuilder), localConfiguration, new LiveSettings(liveBuilder), EntryMetadata.EMPTY, requestMetadata);
        // Negative start positions are clamped to 0.
        long startPositionMs = Math.max(0L, positionMs);
        PlaybackEngine engine = player;
        // The engine's thread check runs before each source call.
        engine.verifyApplicationThread();
        ArrayList mediaSources = engine.createMediaSources(ImmutableList.of(mediaItem));
        engine.verifyApplicationThread();
        engine.setMediaSourcesInternal(mediaSources, 0, startPositionMs, false);
        engine.prepare();
        engine.setPlayWhenReady(true);
        ensureServiceRunning();
        notifyListeners();
    }

    /**
     * When the flag is set, only the notification is refreshed. The flag is set only after a start
     * call returns, so a swallowed failure leaves it false and the next call tries again. SDK 26
     * and later starts the service in the foreground.
     */
    public final void ensureServiceRunning() {
        if (RadioService.running) {
            RadioService.postNotification(context);
            return;
        }
        try {
            Intent serviceIntent = new Intent(context, RadioService.class);
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannels.launchForegroundService(context, serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
            RadioService.running = true;
        } catch (Exception ignored) {
        }
    }

    /**
     * Only episodes resume, and they rewind 3 s. Example: a stored 125000 gives 122000, and a
     * stored 2000 gives 0; other items always start at 0.
     */
    public final long getSavedPosition(PlaybackItem station) {
        return station != null && station.isEpisode() ? Math.max(0L, getPreferences().getLong("pos:" + station.url, 0L) - 3000L) : 0L;
    }

    /**
     * Without an engine, only playing is cleared, and the old position pair is kept.
     */
    public final void samplePosition() {
        if (player == null) {
            playing = false;
            return;
        }
        savedPosition = Math.max(0L, player.getCurrentPosition());
        positionTimestamp = SystemClock.elapsedRealtime();
        playing = player.isPlaying();
    }

    /**
     * Applies only to episodes. The position counts as finished in state 4 or within the last 30
     * s. Example: with duration 600000, position 575000 exceeds 570000, so the key is removed.
     * Positions of 10 s or less are not written, and any earlier stored value is left in place.
     */
    public final void savePosition(boolean force) {
        PlaybackItem station = getCurrentStation();
        if (player == null || station == null || !station.isEpisode()) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (!force && now - lastSaveTime < 15_000L) {
            return;
        }
        lastSaveTime = now;
        long position = player.getCurrentPosition();
        long duration = getDuration();
        boolean finished = player.getPlaybackState() == 4 || duration > 0 && position > duration - 30_000L;
        SharedPreferences.Editor editor = getPreferences().edit();
        String key = "pos:" + station.url;
        if (finished) {
            editor.remove(key);
        } else if (position > 10_000L) {
            editor.putLong(key, position);
        }
        editor.apply();
    }

    /**
     * Returns the name only when both the id and the name are set, and "" otherwise.
     */
    public final String getStationName() {
        return stationId != null && stationName != null ? stationName : "";
    }

    /**
     * Extrapolates the play time in microseconds. Example: position 10000 sampled at 50000, now
     * 50250, gives (250 + 10000) * 1000 = 10250000. It copies the newest frame not after that
     * time, then stamps the target time on it. Without an engine, without active or playing, or
     * with no frames, it writes a synthetic frame and returns false.
     */
    public final boolean fillPlaybackSample(FrameState2 state) {
        long now = SystemClock.elapsedRealtime();
        lastCheckTime = now;
        if (player != null && active && playing) {
            long targetUs = (now - positionTimestamp + savedPosition) * 1000L;
            boolean found = false;
            synchronized (sampleBuffer.lock) {
                int writeIndex = sampleBuffer.latestFrame;
                if (writeIndex >= 0) {
                    // Walk the ring buffer back from the newest frame to the first one not after the target time
                    FrameState2 match = sampleBuffer.frames[writeIndex];
                    // Walks at most the stored frame count, capped at the 512-slot ring. If every
                    // frame is newer, the oldest one examined is used.
                    int count = Math.min(sampleBuffer.frameCount, 512);
                    for (int i = 0; i < count; i++) {
                        // Wraps backwards around the ring; for example, writeIndex 3 and i = 5
                        // give (3 - 5 + 512) % 512 = 510.
                        match = sampleBuffer.frames[(writeIndex - i + 512) % 512];
                        if (match.time <= targetUs) {
                            break;
                        }
                    }
                    state.copyFrom(match);
                    found = true;
                }
            }
            if (found) {
                state.time = targetUs;
                return true;
            }
        }
        SpectrumAnalyzer.fillSyntheticFrame(now * 1000L, state);
        return false;
    }

    /**
     * Reloads from the saved position in state 1 or 4; otherwise flips play-when-ready and starts
     * the service only when playback turns on.
     */
    public final void togglePlayPause() {
        if (getCurrentStation() == null) {
            return;
        }
        PlaybackEngine player = getPlayer();
        if (player.getPlaybackState() == 1 || player.getPlaybackState() == 4) {
            playFromPosition(getSavedPosition(getCurrentStation()));
        } else {
            player.setPlayWhenReady(!player.getPlayWhenReady());
            if (player.getPlayWhenReady()) {
                ensureServiceRunning();
            }
            notifyListeners();
        }
    }

    /**
     * Going back after 4 s restarts the current item instead. Example with five entries: forward
     * from index 4 gives 5. In repeat mode 2 without force, that pauses and returns false;
     * otherwise it wraps with (5 + 5) % 5 = 0. Back from 0 wraps to (5 - 1) % 5 = 4.
     */
    public final boolean skip(int direction, boolean force) {
        if (playOrder.isEmpty()) {
            return false;
        }
        if (direction < 0 && player != null && player.getCurrentPosition() > 4000L) {
            seekTo(0L);
            return true;
        }
        int nextIndex = currentIndex + direction;
        if (nextIndex >= playOrder.size() || nextIndex < 0) {
            if (repeatMode == 2 && !force) {
                if (player != null) {
                    player.setPlayWhenReady(false);
                }
                return false;
            }
            nextIndex = (playOrder.size() + nextIndex) % playOrder.size();
        }
        if (direction > 0 && force) {
            skipCounter = 0;
        }
        currentIndex = nextIndex;
        playFromPosition(getSavedPosition(getCurrentStation()));
        return true;
    }

    /**
     * Does nothing without an item. Keys 79 and 85 toggle, 87 and 88 force a skip forward or back,
     * and 89 and 90 seek 15 s back or ahead. Key 126 only starts playback, and 127 only pauses.
     */
    public final void onMediaKey(int keyCode) {
        if (getCurrentStation() == null) {
            return;
        }
        switch (keyCode) {
            case 79:
            case 85:
                togglePlayPause();
                break;
            case 87:
                skip(1, true);
                break;
            case 88:
                skip(-1, true);
                break;
            case 89:
                seekBy(-15_000L);
                break;
            case 90:
                seekBy(15_000L);
                break;
            case 126:
                if (!isPlaying()) {
                    togglePlayPause();
                }
                break;
            case 127:
                if (player != null) {
                    player.setPlayWhenReady(false);
                }
                break;
        }
    }

    /**
     * For the "omarchy" id, any external station's playlist is dropped before the cached playlist
     * plays. Other stations load on a background task.
     */
    public final void playStation(RadioStation station, boolean playAfterLoad) {
        if (station == null) {
            return;
        }
        if ("omarchy".equals(station.id)) {
            if (stationId != null) {
                stationId = null;
                stationName = null;
                stations.clear();
                playOrder.clear();
                currentIndex = -1;
            }
            playOrResume();
        } else {
            LightHubs.post(new BackgroundTask2(this, station, playAfterLoad, 6));
        }
    }

    public final SharedPreferences getPreferences() {
        return context.getSharedPreferences("radiomarchy", 0);
    }

    /**
     * Keeps every item when the "explicit" preference is on (the default), and otherwise drops
     * items marked explicit. It always returns a new list.
     */
    public final ArrayList filterExplicit(List list) {
        boolean explicit = getPreferences().getBoolean("explicit", true);
        ArrayList filtered = new ArrayList();
        for (PlaybackItem item : (List<PlaybackItem>) list) {
            if (explicit || !item.explicit) {
                filtered.add(item);
            }
        }
        return filtered;
    }
}
