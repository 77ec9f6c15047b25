// A small stand-in for the media library's player (PlaybackEngine), which is not served here. It hands the
// work on to android.media.MediaPlayer: one media item at a time (URL, file or an app data source), prepare,
// play when ready, pause, seek, position, duration, states (1 idle, 2 buffering, 3 ready, 4 ended), errors,
// video size, surface, volume, and text cues from the item's SRT/WebVTT subtitle file.
package player;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import app.playback.masking.DataSourceHolder;

import com.google.common.collect.ImmutableList;

import http.HttpSourceFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import media.MediaEntry;
import media.SubtitleTrack;

import n.Listener;
import n.PlaybackException;
import n.VideoSize;

import p.Cue;
import p.CueGroup;

import source.SourceFactory;

public class PlaybackEngine {
    public static final long TIME_UNSET = -9223372036854775807L;

    public final Context context;
    public final Looper looper;
    public final Handler handler;
    public final SourceFactory sourceFactory;
    public final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    public AudioAttributes audioAttributes;

    public boolean surfaceHolderAttached;
    public SurfaceHolder surfaceHolder;
    public final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            setVideoOutput(holder.getSurface());
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            onSurfaceSizeChanged(width, height);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            setVideoOutput(null);
            onSurfaceSizeChanged(0, 0);
        }
    };
    public Surface surface;
    public int surfaceWidth;
    public int surfaceHeight;

    public MediaPlayer mediaPlayer;
    public boolean prepared;
    public List<MediaEntry> items = new ArrayList<>();
    public int index;
    public int playbackState = 1;
    public boolean playWhenReady;
    public boolean reportedPlaying;
    public long pendingSeekMs;
    /** The target of a seek MediaPlayer has not finished yet (-1: none); the position reads it meanwhile. */
    public long seekingMs = -1;
    public float volume = 1f;

    public SubtitleCues subtitleCues;
    public ImmutableList<Cue> shownCues = ImmutableList.of();
    public final Runnable cueTicker = new Runnable() {
        @Override
        public void run() {
            updateCues();
            if (mediaPlayer != null && subtitleCues != null) {
                handler.postDelayed(this, 200);
            }
        }
    };

    public PlaybackEngine(EngineBuilder builder) {
        this.context = builder.context;
        Looper current = Looper.myLooper();
        this.looper = current != null ? current : Looper.getMainLooper();
        this.handler = new Handler(looper);
        Object holder = builder.sourceFactoryProvider != null ? builder.sourceFactoryProvider.get() : null;
        this.sourceFactory = holder instanceof DataSourceHolder ? ((DataSourceHolder) holder).factory : null;
        this.audioAttributes = builder.audioAttributes;
    }

    public final void verifyApplicationThread() {
        if (Looper.myLooper() != looper) {
            throw new IllegalStateException("Player is accessed on the wrong thread");
        }
    }

    // ── Surface ──

    public final void removeSurfaceCallbacks() {
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(surfaceCallback);
            surfaceHolder = null;
        }
        surfaceHolderAttached = false;
    }

    public final void setVideoOutput(Surface surface) {
        this.surface = surface;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    public final void onSurfaceSizeChanged(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    // ── Media items ──

    public final ArrayList createMediaSources(List<MediaEntry> mediaItems) {
        // Unlike the media library, no media source is built for each item: the entries are kept
        // as they are and opened by prepare().
        return new ArrayList(mediaItems);
    }

    /** Replaces the items; the player goes idle until prepare(). */
    public final void setMediaSourcesInternal(List sources, int startIndex, long startPositionMs, boolean resetPosition) {
        items = new ArrayList<MediaEntry>(sources);
        index = Math.max(0, startIndex);
        pendingSeekMs = resetPosition || startPositionMs == TIME_UNSET ? 0 : startPositionMs;
        releaseMediaPlayer();
        subtitleCues = null;
        updateCues();
        setState(1);
    }

    public final void prepare() {
        // With an empty list, prepare() leaves the player idle, whereas the media library's player
        // goes to the ended state.
        if (playbackState != 1 || index >= items.size() || items.get(index).playback == null) {
            return;
        }
        MediaEntry item = items.get(index);
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        prepared = false;
        player.setOnPreparedListener(mp -> onPrepared(mp));
        player.setOnCompletionListener(mp -> {
            if (mp == mediaPlayer) {
                // Completion ends playback here, whereas the media library's player moves on to
                // the next entry of the list.
                setState(4);
            }
        });
        player.setOnSeekCompleteListener(mp -> seekingMs = -1);
        player.setOnInfoListener((mp, what, extra) -> {
            if (mp == mediaPlayer && what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                setState(2);
            } else if (mp == mediaPlayer && what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                setState(3);
            }
            return false;
        });
        player.setOnVideoSizeChangedListener((mp, width, height) -> {
            VideoSize size = new VideoSize(width, height, 1f);
            for (Listener listener : listeners) {
                listener.onVideoSizeChanged(size);
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            if (mp == mediaPlayer) {
                fail(new PlaybackException("MediaPlayer error " + what + "/" + extra, null, errorCodeName(what, extra)));
            }
            return true;
        });
        try {
            if (audioAttributes != null) {
                player.setAudioAttributes(audioAttributes);
            }
            player.setVolume(volume, volume);
            player.setSurface(surface);
            openSource(player, item.playback.uri);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(new PlaybackException(e.getMessage(), e, e instanceof IOException
                    ? "ERROR_CODE_IO_FILE_NOT_FOUND" : "ERROR_CODE_UNSPECIFIED"));
            return;
        }
        setState(2);
        List<SubtitleTrack> subtitles = item.playback.subtitles;
        if (subtitles != null && !subtitles.isEmpty()) {
            // Only the first subtitle track is read, whereas the media library's player can select
            // among all side-loaded text tracks.
            loadSubtitles(player, subtitles.get(0).uri);
        }
    }

    public final void openSource(MediaPlayer player, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            player.setDataSource(uri.getPath());
        } else if (sourceFactory == null || sourceFactory instanceof HttpSourceFactory) {
            HashMap<String, String> headers = new HashMap<>();
            if (sourceFactory != null && ((HttpSourceFactory) sourceFactory).userAgent != null) {
                headers.put("User-Agent", ((HttpSourceFactory) sourceFactory).userAgent);
            }
            player.setDataSource(context, uri, headers);
        } else {
            player.setDataSource(new SourceBridge(sourceFactory, uri));
        }
    }

    public final void onPrepared(MediaPlayer player) {
        if (player != mediaPlayer) {
            return;
        }
        prepared = true;
        if (pendingSeekMs > 0) {
            seekingMs = pendingSeekMs;
            player.seekTo((int) pendingSeekMs);
        }
        pendingSeekMs = 0;
        if (playWhenReady) {
            player.start();
        }
        setState(3);
    }

    // ── Playback control ──

    public final void setPlayWhenReady(boolean play) {
        playWhenReady = play;
        if (prepared && playbackState != 4) {
            if (play) {
                mediaPlayer.start();
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        updateIsPlaying();
    }

    public final boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public final boolean isPlaying() {
        return playWhenReady && playbackState == 3;
    }

    public final int getPlaybackState() {
        return playbackState;
    }

    public final void seekTo(long positionMs) {
        if (!prepared) {
            pendingSeekMs = Math.max(0L, positionMs);
            return;
        }
        seekingMs = Math.max(0L, positionMs);
        mediaPlayer.seekTo((int) seekingMs);
        if (playbackState == 4) {
            // Seeking back from the end makes the item ready again; it plays on if play is wanted.
            if (playWhenReady) {
                mediaPlayer.start();
            }
            setState(3);
        }
        updateCues();
    }

    /** Position in ms. */
    public final long getCurrentPosition() {
        return !prepared ? pendingSeekMs : seekingMs >= 0 ? seekingMs : mediaPlayer.getCurrentPosition();
    }

    /** Duration in ms, TIME_UNSET while unknown. */
    public final long getDuration() {
        int duration = prepared ? mediaPlayer.getDuration() : -1;
        return duration > 0 ? duration : TIME_UNSET;
    }

    public final void setVolume(float volume) {
        // Unlike the media library, which keeps the volume between 0 and 1, any value is stored
        // and passed on unchanged.
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /** Used from the next prepare() on, as MediaPlayer takes attributes only before preparing. */
    public final void setAudioAttributes(AudioAttributes attributes) {
        audioAttributes = attributes;
    }

    public final void release() {
        handler.removeCallbacksAndMessages(null);
        removeSurfaceCallbacks();
        releaseMediaPlayer();
    }

    // ── Internals ──

    public final void releaseMediaPlayer() {
        handler.removeCallbacks(cueTicker);
        if (mediaPlayer != null) {
            MediaPlayer player = mediaPlayer;
            mediaPlayer = null;
            prepared = false;
            seekingMs = -1;
            player.release();
        }
    }

    public final void setState(int state) {
        if (state != playbackState) {
            playbackState = state;
            for (Listener listener : listeners) {
                listener.onPlaybackStateChanged(state);
            }
        }
        updateIsPlaying();
    }

    public final void updateIsPlaying() {
        boolean playing = isPlaying();
        if (playing != reportedPlaying) {
            reportedPlaying = playing;
            for (Listener listener : listeners) {
                listener.onIsPlayingChanged(playing);
            }
        }
    }

    public final void fail(PlaybackException error) {
        releaseMediaPlayer();
        setState(1);
        for (Listener listener : listeners) {
            listener.onPlayerError(error);
        }
    }

    public static String errorCodeName(int what, int extra) {
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                return "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED";
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                return "ERROR_CODE_PARSING_CONTAINER_MALFORMED";
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                return "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED";
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                return "ERROR_CODE_TIMEOUT";
            default:
                return what == MediaPlayer.MEDIA_ERROR_SERVER_DIED ? "ERROR_CODE_REMOTE_ERROR" : "ERROR_CODE_UNSPECIFIED";
        }
    }

    /** Reads the subtitle file off the main thread, then shows its cues as the position moves. */
    public final void loadSubtitles(MediaPlayer player, Uri uri) {
        HttpSourceFactory http = sourceFactory instanceof HttpSourceFactory ? (HttpSourceFactory) sourceFactory : null;
        new Thread(() -> {
            try {
                SubtitleCues cues = SubtitleCues.parse(new String(readAll(uri, http), StandardCharsets.UTF_8));
                handler.post(() -> {
                    if (player == mediaPlayer) {
                        subtitleCues = cues;
                        handler.post(cueTicker);
                    }
                });
            } catch (IOException | RuntimeException e) {
                // Playback goes on without subtitles.
            }
        }, "subtitle-load").start();
    }

    public final byte[] readAll(Uri uri, HttpSourceFactory http) throws IOException {
        String scheme = uri.getScheme();
        InputStream in;
        if ("http".equals(scheme) || "https".equals(scheme)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            if (http != null) {
                if (http.userAgent != null) {
                    connection.setRequestProperty("User-Agent", http.userAgent);
                }
                connection.setConnectTimeout(http.connectTimeoutMs);
                connection.setReadTimeout(http.readTimeoutMs);
            }
            in = connection.getInputStream();
        } else {
            in = context.getContentResolver().openInputStream(uri);
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0 && out.size() < (8 << 20); ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    public final void updateCues() {
        ImmutableList<Cue> cues = subtitleCues == null || !prepared
                ? ImmutableList.of() : subtitleCues.at(getCurrentPosition());
        boolean same = cues.size() == shownCues.size();
        for (int i = 0; same && i < cues.size(); i++) {
            same = cues.get(i).text.equals(shownCues.get(i).text);
        }
        if (same) {
            return;
        }
        shownCues = cues;
        CueGroup group = new CueGroup(cues, getCurrentPosition() * 1000);
        for (Listener listener : listeners) {
            listener.onCues(group);
        }
    }
}
