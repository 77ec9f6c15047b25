/*
 * Runs one of several small jobs chosen by kind, using six untyped fields that each branch casts
 * to the types it needs. The first constructor fixes kind 2 and the other two take kind as given;
 * they differ in parameter order, so callers must put each argument where its branch reads it.
 * Kinds 0 to 4 update a cast screen, start speech playback, call a home service, report a config
 * lookup and drive the radio. Any other kind releases an audio track. Every Throwable from a
 * branch is rethrown unchanged through sneakyThrow.
 */
package app.ui;

import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import app.decoder.ActionCallback;
import app.homeassistant.HaClient;

import com.dorravio.home.CastViewActivity;
import com.dorravio.home.GrokbotDirectActivity;
import com.dorravio.home.MainActivity;
import com.dorravio.home.R;
import com.dorravio.home.RadioPlayer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

import player.PlaybackEngine;

public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch in run; any value outside 0 to 4 takes the default branch.
     */
    public final int kind;
    public final Object owner;
    public final Object text;
    public final Object target;
    public final Object payload;
    public final Object extra;

    public TaskRunnable(HaClient client, String command, TextView status, CharSequence label, ThemePalette theme) {
        kind = 2;
        owner = client;
        text = command;
        target = status;
        payload = label;
        extra = theme;
    }

    public TaskRunnable(Object owner, Object payload, Object target, Object extra, Object text, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.target = target;
        this.extra = extra;
        this.text = text;
    }

    /**
     * Assigns the same fields as the previous constructor; only the parameter order and the String
     * and Serializable types differ.
     */
    public TaskRunnable(Object owner, String text, Object payload, Serializable target, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.text = text;
        this.payload = payload;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void run() {
        try {
            switch (this.kind) {
                // Releases the track; the finally part runs even when flush or release throws.
                default:
                    AudioTrack audioTrack = (AudioTrack) this.owner;
                    ActionCallback method = (ActionCallback) this.payload;
                    Handler handler = (Handler) this.target;
                    feedFetching.ReleaseCallback releaseCallback = (feedFetching.ReleaseCallback) this.extra;
                    lifecycle.Releasable releasable = (lifecycle.Releasable) this.text;
                    try {
                        audioTrack.flush();
                        audioTrack.release();
                        return;
                    } finally {
                        // The completion callback is posted only when one was supplied and the
                        // handler's looper thread is still alive.
                        if (method != null && handler.getLooper().getThread().isAlive()) {
                            handler.post(new tasks.DispatchRunnable(7, method, releaseCallback));
                        }
                        releasable.release();
                        // Drops one reference to the shared executor under its lock; the release
                        // that brings the count to zero shuts the executor down and nulls the
                        // field.
                        synchronized (feedFetching.SharedExecutor.lock) {
                            int remaining = feedFetching.SharedExecutor.refCount - 1;
                            feedFetching.SharedExecutor.refCount = remaining;
                            if (remaining == 0) {
                                feedFetching.SharedExecutor.executor.shutdown();
                                feedFetching.SharedExecutor.executor = null;
                            }
                        }
                    }
                case 0:
                    CastViewActivity castActivity = (CastViewActivity) this.owner;
                    // Does nothing once the activity is finishing or destroyed.
                    if (!castActivity.isFinishing() && !castActivity.isDestroyed()) {
                        Bitmap bitmap = (Bitmap) this.payload;
                        TextView status = (TextView) this.target;
                        if (bitmap != null) {
                            // A bitmap means success: the status view is hidden (8 is View.GONE)
                            // and the image is shown.
                            status.setVisibility(8);
                            ((ImageView) this.extra).setImageBitmap(bitmap);
                            castActivity.reportEndState();
                            return;
                        }
                        String message = (String) this.text;
                        status.setText("✗ " + message);
                        status.setTextColor(ThemePalette.current().red);
                        // The error goes to the link service only once and not after a requested
                        // stop; setting finished blocks repeats.
                        if (!castActivity.stopRequested && !castActivity.finished) {
                            LinkService.sendLocation(castActivity.castId, "error", -1.0d, -1.0d, message);
                        }
                        castActivity.finished = true;
                        return;
                    }
                    return;
                case 1:
                    String url = (String) this.text;
                    String fallbackText = (String) this.payload;
                    String fallbackVoice = (String) this.target;
                    String fallbackLanguage = (String) this.extra;
                    int noFlags = GrokbotDirectActivity.NO_FLAGS;
                    GrokbotDirectActivity grokbotDirectActivity = (GrokbotDirectActivity) this.owner;
                    if (!grokbotDirectActivity.isFinishing() && !grokbotDirectActivity.isDestroyed()) {
                        try {
                            MediaPlayer mediaPlayer = grokbotDirectActivity.mediaPlayer;
                            // Any earlier player is released before it is replaced.
                            if (mediaPlayer != null) {
                                mediaPlayer.release();
                            }
                            MediaPlayer newPlayer = new MediaPlayer();
                            grokbotDirectActivity.mediaPlayer = newPlayer;
                            newPlayer.setDataSource(url);
                            grokbotDirectActivity.mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(0, grokbotDirectActivity));
                            grokbotDirectActivity.mediaPlayer.setOnErrorListener(new ErrorListener(grokbotDirectActivity, fallbackText, fallbackVoice, fallbackLanguage));
                            // prepare runs synchronously on this thread. A failure anywhere in
                            // setup falls back to speakWithFallback with the same text, voice and
                            // language the error listener uses.
                            grokbotDirectActivity.mediaPlayer.prepare();
                            grokbotDirectActivity.mediaPlayer.start();
                            return;
                        } catch (Exception e) {
                            grokbotDirectActivity.speakWithFallback(fallbackText, fallbackVoice, fallbackLanguage);
                            return;
                        }
                    }
                    return;
                case 2:
                    // The reply is posted to the UiHelpers.mainHandler handler as a kind-3 MultiTask,
                    // together with the status view, label and theme.
                    String reply = ((HaClient) this.owner).callService((String) this.text);
                    UiHelpers.mainHandler.post(new MultiTask((TextView) this.target, reply, (CharSequence) this.payload, (ThemePalette) this.extra, 3));
                    return;
                case 3:
                    MainActivity mainActivity = (MainActivity) this.owner;
                    String value = (String) this.text;
                    TextUpdate textUpdate = (TextUpdate) this.payload;
                    // A missing value shows the nothing-found string, and a value equal to target
                    // is confirmed with an ok prefix. Any other value is written back through
                    // applyConfig under ambilight.
                    if (value == null) {
                        textUpdate.setText(mainActivity.getString(R.string.nothing_found));
                        return;
                    } else if (value.equals((String) this.target)) {
                        textUpdate.setText("ok · ".concat(value));
                        return;
                    } else {
                        SettingWriter3 m = new SettingWriter3(13, value);
                        mainActivity.applyConfig("ambilight", (String) this.extra, m);
                        return;
                    }
                case 4:
                    LinkService linkService = (LinkService) this.owner;
                    String command = (String) this.text;
                    JSONObject request = (JSONObject) this.payload;
                    // response is a one-slot array that the waiting caller reads after the latch
                    // releases it.
                    JSONObject[] response = (JSONObject[]) this.target;
                    CountDownLatch latch = (CountDownLatch) this.extra;
                    try {
                        try {
                            RadioPlayer inst = RadioPlayer.getInstance(linkService.context);
                            JSONObject radioConfig = TvSettings.readConfigJson(linkService.context).optJSONObject("radio");
                            // An unknown command performs no action but still falls through to the
                            // status report.
                            switch (command) {
                                case "play":
                                    if (request.has("station")) {
                                        ArrayList stations = RadioStationParser.parseStations(radioConfig);
                                        RadioStation findStation = RadioStationParser.findStation(request.optString("station"), stations);
                                        if (findStation == null) {
                                            // An unknown station writes an error object and
                                            // returns early, skipping the status report; the
                                            // finally still counts the latch down.
                                            response[0] = new JSONObject().put("error", "no_such_station").put("message", request.optString("station"));
                                            return;
                                        } else {
                                            // Plain-http stations are allowed only when the radio
                                            // config exists and sets allowHttp.
                                            boolean allowHttp = radioConfig != null && radioConfig.optBoolean("allowHttp");
                                            inst.playStation(findStation, allowHttp);
                                            break;
                                        }
                                    } else {
                                        inst.playOrResume();
                                        break;
                                    }
                                case "pause":
                                    PlaybackEngine playbackEngine = inst.player;
                                    if (playbackEngine != null) {
                                        // Pause only clears playWhenReady; without a player it
                                        // does nothing.
                                        playbackEngine.setPlayWhenReady(false);
                                        break;
                                    }
                                    break;
                                case "stop":
                                    inst.release();
                                    break;
                                case "volume":
                                    inst.setVolume(request.optInt("volume", 100));
                                    break;
                                case "next":
                                    inst.skip(1, true);
                                    break;
                                case "previous":
                                    inst.skip(-1, true);
                                    break;
                                case "sleep":
                                    inst.startSleepTimer(request.optInt("minutes", 0));
                                    break;
                            }
                            PlaybackItem currentStation = inst.getCurrentStation();
                            String stationId = inst.stationId;
                            // volume is scaled back to a percentage, so 0.5 gives 50. artist is
                            // the station name when a station id is set and the item artist
                            // otherwise, and a missing station gives JSONObject.NULL.
                            response[0] = new JSONObject().put("playing", inst.isPlaying()).put("title", currentStation == null ? JSONObject.NULL : currentStation.title).put("artist", currentStation == null ? JSONObject.NULL : stationId != null ? inst.getStationName() : currentStation.artist).put("station", (stationId == null || currentStation == null) ? "Omarchy Radio" : currentStation.title).put("stationId", stationId == null ? "omarchy" : stationId).put("volume", Math.round(inst.volume * 100.0f)).put("sleepMinutes", inst.getSleepTimerRemainingMinutes());
                            break;
                        } catch (Exception e) {
                            // A failure is logged and leaves response[0] as it was, so the waiter
                            // may find the slot unset.
                            Log.w("OmarchyLink", "radio " + command + ": " + e);
                            return;
                        }
                    } finally {
                        // Counted down on every path, including early returns and exceptions, so
                        // the waiting thread is always released.
                        latch.countDown();
                    }
            }
        } catch (Throwable thr) {
            // Rethrows the original throwable unwrapped.
            throw sneakyThrow(thr);
        }
    }

    /**
     * Erasure makes the cast to T a no-op at run time, so any Throwable, checked or not,
     * propagates unchanged. The RuntimeException return type only lets the caller write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
