/*
 * Keeps a CastPlayerActivity's video surface, status reports, screen state and subtitle label in
 * step with player events. Size changes fit the surface inside the root layout. Playing and state
 * changes report status strings, schedule or cancel the host's progress and toggle runnables, and
 * then refresh the host's display. Errors are sorted by HTTP response code and media URL: a
 * YouTube 4xx with a usable video ID hands off to YoutubeEmbedActivity and finishes the host, and
 * every other error goes through showError.
 */
package app.ui;

import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.config.ActionRunnable;

import com.dorravio.home.CastPlayerActivity;
import com.dorravio.home.R;
import com.dorravio.home.YoutubeEmbedActivity;

import java.util.Locale;

import n.Listener;
import n.PlaybackException;
import n.VideoSize;

import p.Cue;
import p.CueGroup;

import s.PlaybackError;

import com.google.common.collect.UnmodifiableListIterator;

public final class PlayerListener implements Listener {
    public final CastPlayerActivity host;
    public PlayerListener(CastPlayerActivity host) { this.host = host; }
    @Override
    public final void onVideoSizeChanged(VideoSize videoSize) {
        String unused = CastPlayerActivity.filterMode;
            CastPlayerActivity self = host;
        // Zero sizes are skipped, which avoids dividing by a zero height and sizing against a root
        // that hasn't been laid out yet.
        if (videoSize.width != 0 && videoSize.height != 0 && self.rootLayout.getWidth() != 0) {
            float f = videoSize.pixelWidthHeightRatio;
            float ra = (videoSize.width * f) / videoSize.height;
            int rw = self.rootLayout.getWidth();
            int rh = self.rootLayout.getHeight();
            // Fits to the width first and caps by height if too tall; e.g. 1920x1080 at pixel
            // ratio 1 gives ra ≈ 1.778, so a 1280x1000 root yields 1280x720, while a 1280x600 root
            // caps the height at 600 and narrows the width to round(600 × 1.778) = 1067.
            int vh = Math.round(((float) rw) / ra);
            if (vh > rh) { vh = rh; rw = Math.round(((float) vh) * ra); }
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) self.surfaceView.getLayoutParams();
            lp.width = rw;
            lp.height = vh;
            self.surfaceView.setLayoutParams(lp);
        }
    }
    @Override
    public final void onPlayerError(PlaybackException playbackException) {
        String unused = CastPlayerActivity.filterMode;
            CastPlayerActivity self = host;
        int code = -1; Throwable cause = playbackException;
        // Walks the cause chain to the first PlaybackError to read its HTTP response code; code
        // stays -1 when none is found, and a cause that is its own cause ends the walk instead of
        // looping forever.
        while (cause != null) {
            if (cause instanceof PlaybackError) { code = ((PlaybackError) cause).responseCode; break; }
            if (cause.getCause() == cause) { break; }
            cause = cause.getCause();
        }
        String name = playbackException.getErrorCodeName().replace("ERROR_CODE_", "").toLowerCase(Locale.ROOT);
        int i = self.listIndex;
        String media = self.url;
        // Uses the current list entry when listIndex is in range, so a playlist error is judged by
        // the item that failed rather than the base url.
        if (i >= 0 && self.getUrls() != null && i < self.getUrls().length) {
            media = self.getUrls()[i];
        }
        String s2 = media;
        // A YouTube URL with no response code is treated as a 403, which sends it into the YouTube
        // 4xx branch below.
        if (code < 0 && CommandParser.isYouTubeUrl(s2)) {
            code = 403;
        }
        String message;
        if (code >= 0) {
            String branch;
            // A YouTube 4xx opens the embed player when a valid video ID can be extracted and
            // otherwise reports an expired stream; any other coded error is reported as refused.
            if (CommandParser.isYouTubeUrl(s2) && code >= 400 && code < 500) {
                String id = CommandParser.extractVideoId(s2);
                if (OmarchyUtils.isVideoId(id)) {
                    branch = "app";
                } else {
                    branch = "expired";
                }
            } else {
                branch = "refused";
            }
            if ("app".equals(branch)) {
                Toast.makeText(self, self.getString(R.string.youtube_fallback_toast, code), Toast.LENGTH_LONG).show();
                // Reported only while the player is still active, and setting stopped right after
                // means a repeated error callback won't report again.
                if (!self.stopped && !self.closing) {
                    LinkService.sendLocation(self.castId, "error", -1.0, -1.0, "youtube_" + code + "_app");
                }
                self.stopped = true;
                self.releasePlayer();
                String vid = CommandParser.extractVideoId(s2);
                String title = self.getIntent().getStringExtra("cast.title");
                YoutubeEmbedActivity.openVideo(self, vid, title, true);
                self.finish();
            } else {
                if ("expired".equals(branch)) {
                    message = self.getString(R.string.youtube_stream_expired, code);
                } else {
                    message = self.getString(R.string.youtube_stream_error, code);
                }
                self.showError(message);
            }
        } else {
            message = self.getString(R.string.playback_error_detail, name);
            self.showError(message);
        }
    }
    @Override
    public final void onIsPlayingChanged(boolean playing) {
            CastPlayerActivity self = host;
        if (playing) {
            self.getWindow().addFlags(128);
            // Removing each runnable before posting it keeps at most one progress update
            // scheduled, and starting playback cancels a pending toggle.
            self.handler.removeCallbacks(self.togglePlaybackRunnable);
            if (self.helpOverlay != null && self.helpOverlay.getVisibility() == 0) { self.helpOverlay.pause(); self.helpOverlay.setVisibility(8); }
            self.reportStatus("playing", false);
            self.handler.removeCallbacks(self.progressUpdater);
            self.handler.postDelayed(self.progressUpdater, 10_000L);
        } else {
            self.getWindow().clearFlags(128);
            self.handler.removeCallbacks(self.progressUpdater);
            // Only state 3 reports paused and arms the toggle runnable for 8 seconds, so buffering
            // (2) or reaching the end (4) does neither.
            if (self.player.getPlaybackState() == 3) {
                self.reportStatus("paused", false);
                self.handler.removeCallbacks(self.togglePlaybackRunnable);
                self.handler.postDelayed(self.togglePlaybackRunnable, 8_000L);
            }
        }
        CastPlayerActivity.refreshDisplay(self);
    }
    @Override
    public final void onPlaybackStateChanged(int i) {
            CastPlayerActivity self = host;
        if (i == 2) {
            String unused = CastPlayerActivity.filterMode;
            self.reportStatus("buffering", false);
        } else if (i == 4) {
            self.reportStatus(self.live ? "stopped" : "ended", false);
            self.showControls(false);
            String[] urls = self.getUrls();
            // In queue mode, an ActionRunnable is posted only while entries remain after
            // currentIndex(); the last entry just stays ended.
            if (urls != null && "queue".equals(self.getIntent().getStringExtra("omarchy.list.mode")) && self.currentIndex() + 1 < urls.length) {
                self.handler.post(new ActionRunnable(8, this));
            }
        } else if (i == 3 && !self.player.getPlayWhenReady()) {
            self.reportStatus("paused", false);
        }
        CastPlayerActivity.refreshDisplay(self);
    }
    @Override
    public final void onCues(CueGroup cueGroup) {
            String unused = CastPlayerActivity.filterMode;
            CastPlayerActivity self = host;
        StringBuilder sb = new StringBuilder();
        UnmodifiableListIterator listIterator = cueGroup.cues.listIterator(0);
        while (listIterator.hasNext()) {
            Cue cue = (Cue) listIterator.next();
            if (cue.text != null) {
                if (sb.length() > 0) { sb.append('\n'); }
                sb.append(cue.text);
            }
        }
        // The label is created only once there is text to show, then kept and hidden whenever a
        // later cue group is empty.
        if (self.infoLabel == null) {
            if (sb.length() == 0) { return; }
            self.infoLabel = new TextView(self);
            self.infoLabel.setTextSize(26.0f);
            self.infoLabel.setTextColor(-1);
            self.infoLabel.setShadowLayer(6.0f, 0.0f, 0.0f, -16777216);
            self.infoLabel.setGravity(17);
            int h = 48; int v = 8;
            self.infoLabel.setPadding(h, v, h, v);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2, 81);
            lp.bottomMargin = 64;
            self.rootLayout.addView(self.infoLabel, lp);
        }
        self.infoLabel.setText(sb);
        self.infoLabel.setVisibility(sb.length() == 0 ? 8 : 0);
    }
}
