/*
 * Runs one of many periodic UI jobs, picked by kind, against a target object whose type must match
 * that kind or the cast fails. Most cases do one step of work and then re-post this same instance
 * on the target's handler or view with a fixed delay, so a single object drives a self-repeating
 * loop. A loop stops when its case returns without re-posting, usually because a flag or state on
 * the target says the work is done. Cases 16, 17 and the default do their work once and never
 * re-post.
 */
package app.ui;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.core.Refresher;
import app.widget.FadeOutAnimator;

import com.dorravio.home.AgentActivity;
import com.dorravio.home.AskActivity;
import com.dorravio.home.CinemarchyActivity;
import com.dorravio.home.ClockDream;
import com.dorravio.home.GuideActivity;
import com.dorravio.home.LiveActivity;
import com.dorravio.home.OfficeActivity;
import com.dorravio.home.R;
import com.dorravio.home.RadioActivity;
import com.dorravio.home.RadioPlayer;
import com.dorravio.home.ShiftActivity;
import com.dorravio.home.TeletextActivity;

import java.util.Map;

/** Repeating UI task; {@code kind} selects which target it drives. */
public final class DelayedTask implements Runnable {
    /**
     * Selects the case in run; each value expects a different target type.
     */
    public final int kind;
    /**
     * Object the chosen case casts and drives; it also owns the handler or view used for
     * re-posting.
     */
    public final Object target;

    public DelayedTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // The re-post delay sets each loop's rate: for example 16 ms for text streaming, 1000 ms
        // for the teletext clock and 60000 ms for the clock dream.
        switch (kind) {
            case 0:
                // Streams pending text into the transcript three characters per 16 ms tick; a
                // 10-character backlog takes four ticks (3, 3, 3, 1).
                AgentActivity agent = (AgentActivity) target;
                // A null activeBuffer means no stream is in progress, so the loop ends without
                // touching streamBuffer.
                if (agent.activeBuffer == null) {
                    return;
                }
                int step = Math.min(agent.streamBuffer.length(), 3);
                agent.activeBuffer.append(agent.streamBuffer, 0, step);
                agent.streamBuffer.delete(0, step);
                agent.render();
                if (agent.streamBuffer.length() > 0) {
                    agent.transcriptView.postDelayed(this, 16);
                } else {
                    // Clearing activeBuffer once the backlog is empty ends this stream, and later
                    // runs return at once.
                    agent.activeBuffer = null;
                }
                return;
            case 1:
                // Same streaming idea at four characters per tick, scrolling to the bottom after
                // each chunk so the newest text stays visible.
                AskActivity ask = (AskActivity) target;
                int count = Math.min(ask.pendingText.length(), 4);
                ask.transcript.append(ask.pendingText, 0, count);
                ask.pendingText.delete(0, count);
                ask.outputView.setText(ask.transcript);
                ask.outputScroll.fullScroll(View.FOCUS_DOWN);
                if (ask.pendingText.length() > 0) {
                    ask.outputView.postDelayed(this, 16);
                } else {
                    // Clearing flushScheduled lets a new flush be scheduled for later text.
                    ask.flushScheduled = false;
                    // The answer is finalised only when no request is still pending and an output
                    // start position has been recorded.
                    if (ask.pendingRequestId == null && ask.outputStart >= 0) {
                        ask.finishAnswer();
                    }
                }
                return;
            case 2:
                // Re-posts first, every 90 ms, for as long as the mode is "ascii", so ticks keep
                // coming even when a capture is skipped.
                OverlayView overlay = (OverlayView) target;
                if ("ascii".equals(overlay.mode)) {
                    overlay.mainHandler.postDelayed(this, 90);
                    SurfaceView view = overlay.surfaceView;
                    int width = view.getWidth();
                    int height = view.getHeight();
                    // A new capture starts only when none is in flight (asciiReady false), a
                    // capture handler exists and the surface has a non-zero size.
                    if (!overlay.asciiReady && overlay.asciiHandler != null && width != 0 && height != 0) {
                        Surface surface = view.getHolder().getSurface();
                        if (surface.isValid()) {
                            // Capture a 120-pixel-wide copy of the surface, keeping its aspect ratio
                            int captureHeight = Math.max(20, Math.round((float) height * 120.0f / width * 0.5f));
                            // Width is fixed at 120, so the bitmap is reallocated only when the
                            // computed height changes.
                            if (overlay.bitmap == null || overlay.bitmap.getHeight() != captureHeight) {
                                overlay.bitmap = Bitmap.createBitmap(120, captureHeight, Bitmap.Config.ARGB_8888);
                            }
                            Bitmap bitmap = overlay.bitmap;
                            // Set before the request so later ticks do not start a second copy
                            // while this one is outstanding.
                            overlay.asciiReady = true;
                            try {
                                PixelCopy.request(view, bitmap, new AsciiArtCapture(this, bitmap), overlay.asciiHandler);
                                return;
                            } catch (RuntimeException e) {
                                // A thrown request clears the in-flight flag and counts the
                                // failure in cursorX, which here serves as the retry counter.
                                overlay.asciiReady = false;
                                int attempts = overlay.cursorX + 1;
                                overlay.cursorX = attempts;
                                // Give up on ASCII mode after repeated capture failures
                                if (attempts >= 15) {
                                    overlay.setMode("normal");
                                    if (overlay.readyRunnable != null) {
                                        overlay.readyRunnable.run();
                                        return;
                                    }
                                    return;
                                }
                                return;
                            }
                        }
                        return;
                    }
                }
                return;
            case 3:
                CinemarchyActivity cinemarchy = (CinemarchyActivity) target;
                // Cycles framePhase through 0, 1, 2, 3 every 260 ms to animate the status display.
                cinemarchy.framePhase = (cinemarchy.framePhase + 1) % 4;
                cinemarchy.updateStatus();
                cinemarchy.uiHandler.postDelayed(this, 260);
                return;
            case 4:
                ClockDream clockDream = (ClockDream) target;
                // Each minute the clock fades out over 900 ms; the end action handles the fade
                // back in.
                clockDream.clockView.animate().alpha(0.0f).setDuration(900).withEndAction(new ClockFadeIn(clockDream, 1)).start();
                int fromColor = clockDream.color;
                // Moves to the next palette colour, wrapping to the first after the last, and
                // blends to it over 8 seconds.
                clockDream.colorIndex = (clockDream.colorIndex + 1) % clockDream.palette.length;
                ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), Integer.valueOf(fromColor), Integer.valueOf(clockDream.palette[clockDream.colorIndex]));
                colorAnimator.setDuration(8000);
                colorAnimator.addUpdateListener(new AnimatorUpdater(clockDream, 0));
                colorAnimator.start();
                clockDream.handler.postDelayed(this, 60000);
                return;
            case 5:
                // Picks a brightness in [0.97, 1.0) every 120 ms, so the overlay flickers
                // slightly.
                float fade = 0.97f + ((float) Math.random() * 0.03f);
                ScreenOverlayView overlayView = (ScreenOverlayView) target;
                overlayView.brightness = fade;
                overlayView.invalidate();
                overlayView.postDelayed(this, 120);
                return;
            case 6:
                GuideActivity guide = (GuideActivity) target;
                guide.refreshSchedule(false);
                guide.handler.postDelayed(this, 5000);
                return;
            case 7:
                StatusOverlayView status = (StatusOverlayView) target;
                status.invalidate();
                // Dismisses 5 seconds after an "ok" state or 120 seconds after a "failed" state,
                // both measured from okSince; otherwise redraws every 80 ms.
                String state = status.status.optString("state");
                long elapsed = SystemClock.uptimeMillis() - status.okSince;
                // okSince must be positive for either timeout to apply; while it is zero or less,
                // the overlay keeps redrawing.
                if (!"ok".equals(state) || status.okSince <= 0 || elapsed <= 5000) {
                    if ("failed".equals(state) && status.okSince > 0 && elapsed > 120000) {
                        status.dismiss();
                        return;
                    } else {
                        status.handler.postDelayed(this, 80);
                        return;
                    }
                }
                status.dismiss();
                return;
            case 8:
                LiveActivity live = (LiveActivity) target;
                // Briefing and debate modes take priority over replay; when none applies, live
                // data is refreshed instead.
                if ("briefing".equals(live.mode)) {
                    live.showBriefing();
                } else if ("debate".equals(live.mode)) {
                    live.showDebate();
                } else if (live.replay) {
                    if (!live.events.isEmpty()) {
                        live.showEvent();
                        if (!live.paused) {
                            // Replay advances one event per tick until the last, then pauses and
                            // marks the run finished without moving the cursor past the end.
                            if (live.cursor < live.events.size() - 1) {
                                live.cursor++;
                            } else {
                                live.paused = true;
                                live.finished = true;
                                live.playLabel.setText("STOP ■");
                                live.hintText.setText(live.getString(R.string.live_finished) + "   OK → " + live.getString(R.string.menu_shift));
                            }
                        }
                    }
                } else {
                    live.refreshLive();
                }
                // The replay interval shrinks with playSpeed but never drops below 400 ms: at
                // speed 4 it is 2500 / 4 = 625 ms, and at speed 8 the 312 is raised to 400. Live
                // mode polls once a second.
                live.handler.postDelayed(this, live.replay ? Math.max(400, 2500 / live.playSpeed) : 1000L);
                return;
            case 9:
                OfficeActivity office = (OfficeActivity) target;
                office.reloadState(false);
                // Polling every 3 seconds continues only while the activity is resumed.
                if (office.resumed) {
                    office.handler.postDelayed(this, 3000);
                    return;
                }
                return;
            case 10:
                SoundPoolPlayer player = (SoundPoolPlayer) target;
                // stepVolume reports whether it moved a value, and moved collects that over the
                // master targets and every loop.
                boolean moved = SoundPoolPlayer.stepVolume(player.targets);
                for (Map.Entry<String, float[]> entry : player.loopVolumes.entrySet()) {
                    moved |= SoundPoolPlayer.stepVolume(entry.getValue());
                    Integer sound = player.loopStreams.get(entry.getKey());
                    // Each loop's effective volume is its own level times the master level
                    // targets[0], applied to both channels.
                    float value = entry.getValue()[0] * player.targets[0];
                    if (sound != null) {
                        player.soundPool.setVolume(sound, value, value);
                    }
                }
                // Once disabled and both master targets reach zero, the loops are stopped.
                if (!player.enabled && player.targets[0] <= 0.0f && player.targets[1] <= 0.0f) {
                    player.stopLoops();
                }
                if (moved && !player.paused) {
                    player.handler.postDelayed(this, 40);
                    return;
                } else {
                    // Clearing fadeScheduled when nothing moved or playback is paused lets a new
                    // fade loop be started later.
                    player.fadeScheduled = false;
                    return;
                }
            case 11:
                // Services are refreshed every 10 seconds while the server runs on a bound port,
                // skipping the work while the screen is off.
                if (((LinkService) target).isServerRunning() && ((LinkService) target).server.getPort() != 0) {
                    if (((LinkService) target).isScreenOn()) {
                        ((LinkService) target).refreshServices();
                    }
                    LinkService.mainHandler.postDelayed(this, 10000L);
                    return;
                }
                ((LinkService) target).active = false;
                return;
            case 12:
                RadioActivity radio = (RadioActivity) target;
                radio.updateProgress();
                // After 60 seconds without input during playback, the overlay is shown if auto
                // demo is on and neither demo nor saver mode is active.
                if (!radio.demoMode && !radio.saverMode && radio.autoDemo && radio.player.isPlaying() && SystemClock.elapsedRealtime() - radio.lastInput > 60000) {
                    radio.setOverlay(true);
                }
                radio.handler.postDelayed(this, 250L);
                return;
            case 13:
                RadioPlayer player2 = (RadioPlayer) target;
                // Samples and saves the playback position every 250 ms, and stops once the player
                // has been released.
                player2.samplePosition();
                player2.savePosition(false);
                if (player2.player != null) {
                    player2.handler.postDelayed(this, 250L);
                    return;
                }
                return;
            case 14:
                ShiftActivity shift = (ShiftActivity) target;
                shift.render(false);
                shift.handler.postDelayed(this, 10000L);
                return;
            case 15:
                TeletextActivity teletext = (TeletextActivity) target;
                teletext.updateDisplay(false);
                teletext.mainHandler.postDelayed(this, 1000);
                return;
            case 16:
                ((Refresher) target).refresh();
                return;
            case 17:
                FadeOutAnimator fader = (FadeOutAnimator) target;
                // State 1 cancels the running animation first, state 2 proceeds directly, and any
                // other state leaves the fader alone.
                int state2 = fader.state;
                ValueAnimator animator = fader.animator;
                if (state2 != 1) {
                    if (state2 != 2) {
                        return;
                    }
                } else {
                    animator.cancel();
                }
                // State 3 marks the fade-out; it starts from the current animated value so there
                // is no jump, and reaches 0 in 500 ms.
                fader.state = 3;
                animator.setFloatValues(((Float) animator.getAnimatedValue()).floatValue(), 0.0f);
                animator.setDuration(500);
                animator.start();
                return;
            default:
                ((StaggeredGridLayoutManager) target).checkForGaps();
                return;
        }
    }
}
