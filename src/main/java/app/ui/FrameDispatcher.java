/*
 * Runs once per Choreographer frame, in one of two modes. In the first mode it watches the gaps
 * between frames on a FractalView. After each long gap it lowers render cost step by step, and it
 * limits how often it asks for a render. In the second mode it advances every spring animation of
 * an AnimationHandler by the elapsed time, then clears out null slots. All state lives on the
 * target objects, such as lastFrameTime, the stall timestamps, frameCount, the animators and
 * timeMap. Each mode posts a callback for the next frame only while it still has work to do.
 */
package app.ui;

import android.graphics.PointF;
import android.os.SystemClock;
import android.util.Log;
import android.view.Choreographer;

import androidx.dynamicanimation.animation.SpringAnimation;

import app.commandInput.AnimationHandler;
import app.config.FrameScheduler;
import app.decoder.ActionCallback;

// Choreographer frame callback: kind 0 paces a FractalView, any other kind
// steps the spring animations of an AnimationHandler.
public final class FrameDispatcher implements android.view.Choreographer.FrameCallback {
    /**
     * Kind 0 casts target to FractalView and every other kind casts it to FrameScheduler, so a
     * mismatched pair throws ClassCastException on the first frame.
     */
    public final int kind;
	public final Object target;

    public FrameDispatcher(int kind, Object target) {
        this.kind = kind;
		this.target = target;
    }

    /**
     * frameTimeNanos is the frame's vsync time in nanoseconds. Kind 0 measures with it, while the
     * default branch ignores it and reads SystemClock.uptimeMillis instead.
     */
    @Override public final void doFrame(long frameTimeNanos) {
        switch (kind) {

            case 0: {
                // A gap of more than 500ms between two frames counts as a UI stall.
                FractalView surface = (FractalView) target;
                // Breaking here posts no next frame, so the callback chain stops and lastFrameTime
                // keeps its old value.
                if (!surface.isAnimating) break;
                // A zero lastFrameTime marks the first frame after the chain starts, so there is
                // no gap to measure.
                if (surface.lastFrameTime != 0) {
                        long dt = frameTimeNanos - surface.lastFrameTime;
                        if (dt > 500_000_000L) {
                            // The gap is now in milliseconds, for the log and for chooseQuality;
                            // for example, 750_000_000 ns becomes 750.
                            dt /= 1_000_000L;
                        // Stalls in the first 8s are ignored, unless the surface is sized,
                        // has presented at least 8 frames and has run for at least 5s.
                        long startupFilterMs = 5000;
                        long slowStartupFilterMs = 8000;
                        long startupSampleFilterFrames = 8;
                        long sincePresentedMs = SystemClock.elapsedRealtime() - surface.startTime;
                        boolean rendererHasSizedFrame = surface.getWidth() > 0
                                && surface.getHeight() > 0;
                        // Worked cases: at 3 s every stall is ignored, and at 9 s none is. At 6 s
                        // a stall counts only if the surface is sized and frameIndex is at least
                        // 8.
                        boolean isStartupStall = sincePresentedMs < slowStartupFilterMs
                                && !(rendererHasSizedFrame
                                        && surface.frameIndex >= startupSampleFilterFrames
                                        && sincePresentedMs >= startupFilterMs);
                 
                      if (isStartupStall) {
                          Log.i("Radiomarchy", "grace: ignore UI stall " + dt + "ms presented=" + surface.frameIndex
                                  + " elapsed=" + sincePresentedMs + "ms");
                      } else {
                            // Keep only the stalls of the last 20s and record this one.
                            long now = SystemClock.elapsedRealtime();
                            // Only the first tileCount slots of frameTimes hold stall timestamps.
                            // Entries older than 20 s are dropped in place and the current time is
                            // appended. With a 4-slot array and 4 fresh entries, the last slot is
                            // overwritten and tileCount stays 4.
                            int kept = 0;
                            for (int i = 0; i < surface.tileCount; i++)
                                if (now - surface.frameTimes[i] <= 20_000) surface.frameTimes[kept++] = surface.frameTimes[i];
                            if (kept < surface.frameTimes.length) surface.frameTimes[kept] = now;
                            else surface.frameTimes[surface.frameTimes.length - 1] = now;
                            surface.tileCount = Math.min(kept + 1, surface.frameTimes.length);
							// True when no preset change is pending and the quality index is below
							// 4; chooseQuality gets it as its last argument.
							boolean suddenDropOnly = surface.pendingIndex < 0
									&& surface.renderer.quality < 4;
                            // An action of 2 switches to light mode at once; any other value takes
                            // the graded steps below.
                            int action = FractalView.chooseQuality(surface.renderer.quality, dt,
									surface.renderer.slowFrameCount, surface.tileCount, suddenDropOnly);
                            if (action == 2) {
                                surface.switchToLightMode("UI stall " + dt + "ms ("
                                        + surface.tileCount + " in 20s at "
                                        + FractalView.QUALITY_PRESETS[surface.renderer.quality].name + ")");
                            } else {
                                // On small screens each counted stall raises the quality index by
                                // one, up to 3. After that the frame cap is set to 15, and only
                                // when the cap is already 15 or lower does it switch to light
                                // mode.
                                if (surface.isSmallScreen) {
                                    int current = surface.renderer.quality;
                                    if (current < 3) {
                                        surface.renderer.quality = current + 1;
                                        surface.renderer.adjustQuality();
                                        surface.updateSurfaceSize();
                                        Log.i("Radiomarchy", "UI stall " + dt + "ms: beauty drop to "
                                                + FractalView.QUALITY_PRESETS[surface.renderer.quality].name
                                                + " cap=" + surface.renderer.targetFps);
                                        // frameCount = 4 holds back render requests for the next
                                        // four frames, because the branch below decrements it once
                                        // per frame and requests nothing until it reaches 0.
                                        surface.frameCount = 4;
                        } else if (surface.renderer.targetFps > 15) {
                                        surface.renderer.targetFps = 15;
                                        Log.i("Radiomarchy", "UI stall " + dt + "ms: beauty fps=" + surface.renderer.targetFps);
                                        surface.frameCount = 4;
                                    } else {
                                            surface.switchToLightMode("UI stall " + dt + "ms ("
                                                    + surface.tileCount + " in 20s at beauty "
                                                    + FractalView.QUALITY_PRESETS[surface.renderer.quality].name + ")");
                                        }
                                    } else if (FractalView.isHighQualityLevel(surface.renderer.quality)) {
                                // At a high quality level nothing is changed beyond logging and
                                // pausing render requests for four frames.
                                Log.i("Radiomarchy", "UI stall " + dt + "ms: light cap=" + surface.renderer.targetFps);
                                        surface.frameCount = 4;
                                    } else if (surface.pendingIndex >= 0 || surface.renderer.quality >= 4) {
							// No quality step left (or a preset change is pending):
							// cut detail and iterations instead.
							surface.renderer.capApplied = true;
							// With no index step taken, cost is cut in place instead:
							// renderDivisor grows by one up to 3, and detail is clamped to at most
							// 0.4. adjustQuality then recomputes the derived settings.
							surface.renderer.paletteStatic = true;
							if (surface.renderer.renderDivisor < 3) surface.renderer.renderDivisor++;
							if (surface.renderer.detail > 0.4F)
									surface.renderer.detail = 0.4F;
							surface.renderer.adjustQuality();
							Log.i("Radiomarchy", "UI stall " + dt + "ms: floor, reduce iters/fps cap="
									+ surface.renderer.targetFps + " cheap=" + surface.renderer.renderDivisor);
							surface.frameCount = 4;
						} else {
                                        // Otherwise the quality index goes up by one, and the
                                        // surface is resized to match the new preset.
                                        surface.renderer.quality++;
                                        surface.renderer.adjustQuality();
                                        surface.updateSurfaceSize();
                                        Log.i("Radiomarchy", "UI stall " + dt + "ms: drop to "
                                                + FractalView.QUALITY_PRESETS[surface.renderer.quality].name
                                                + " cheap=" + surface.renderer.renderDivisor
                                                + " cap=" + surface.renderer.targetFps);
                                        surface.frameCount = 4;
                                    }
                                }
                                // If a fallback has been applied, it returns without storing
                                // lastFrameTime or posting the next frame, which ends the chain.
                                if (surface.fallbackApplied) return;
                            }
                        }
                    }
                // Stored even for ignored stalls, so the next gap is measured from this frame.
                surface.lastFrameTime = frameTimeNanos;
                if (surface.frameCount > 0) {
                    surface.frameCount--;
                } else {
                    // Math.max keeps a zero or negative targetFps from dividing by zero; a cap of
                    // 30 gives 33_333_333 ns.
                    long targetInterval = 1_000_000_000L / Math.max(1, surface.renderer.targetFps);
                    long deltaInterval = surface.renderer.frameDeltaNanos;
                    long lastRenderNanos = surface.renderer.lastFrameNanos;
                    // Wait for the renderer's own frame interval before requesting a render.
                    if (lastRenderNanos == 0
                            || deltaInterval <= 0
                            || frameTimeNanos - lastRenderNanos >= deltaInterval) {
                        // A render is requested at most once per targetInterval, counted from
                        // fpsWindowStart. For example, 60 Hz frames with a cap of 30 request about
                        // every second frame.
                        if (surface.fpsWindowStart == 0 || frameTimeNanos - surface.fpsWindowStart >= targetInterval) {
                            surface.fpsWindowStart = frameTimeNanos;
                            surface.requestRender();
                        }
                    }
                }
                if (surface.isAnimating) {
                    Choreographer.getInstance().postFrameCallback(this);
                }
                break;
            }

            default: {
                // The AnimationHandler is reached through the scheduler's callback, an
                // ActionCallback, and its animationHandler field.
                ActionCallback actionCallback = (ActionCallback) ((FrameScheduler) target).callback;
                long frameTimeMs = SystemClock.uptimeMillis();
                AnimationHandler ah = (AnimationHandler) actionCallback.animationHandler;
                // currentTime is checked against timeMap entries, while frameTimeMs sets the step
                // length.
                long currentTime = SystemClock.uptimeMillis();
                for (int i = 0; i < ah.animators.size(); i++) {
                    SpringAnimation spring = (SpringAnimation) ah.animators.get(i);
                    if (spring == null) continue;
                    // A spring whose timeMap time is now or later is skipped this frame. Once that
                    // time has passed, the entry is removed and the spring is stepped from then
                    // on.
                    Long endTime = ah.timeMap.getOrDefault(spring, null);
                    if (endTime != null && endTime >= currentTime) {
                        continue;
                    }
                    if (endTime != null) {
                        ah.timeMap.remove(spring);
                    }
                    // On a spring's first frame it only records the time and pushes the current
                    // value, because there is no elapsed time to step by yet.
                    if (spring.lastUpdateMs == 0) {
                        spring.lastUpdateMs = frameTimeMs;
                        spring.setValue(spring.value);
                    } else {
                        long elapsed = frameTimeMs - spring.lastUpdateMs;
                        spring.lastUpdateMs = frameTimeMs;
                        // A pendingTarget other than Float.MAX_VALUE is a new final position. The
                        // spring steps half the interval toward the old target, switches to the
                        // new one, then steps the other half. Each half is elapsed / 2 in integer
                        // division, so 17 ms gives two 8 ms steps.
                        if (spring.pendingTarget != Float.MAX_VALUE) {
                            double origFinal = spring.force.finalPosition;
                            PointF halfResult = spring.force.step(spring.value, spring.velocity, elapsed / 2);
                            spring.force.finalPosition = spring.pendingTarget;
                            spring.pendingTarget = Float.MAX_VALUE;
                            PointF result = spring.force.step(halfResult.x, halfResult.y, elapsed / 2);
                            spring.value = result.x;
                            spring.velocity = result.y;
                        } else {
                            PointF result = spring.force.step(spring.value, spring.velocity, elapsed);
                            spring.value = result.x;
                            spring.velocity = result.y;
                        }
                        // Clamps the value to the finite float range before the rest test.
                        spring.value = Math.max(spring.value, -Float.MAX_VALUE);
                        spring.value = Math.min(spring.value, Float.MAX_VALUE);
                        // At rest once both the velocity and the distance to the final position are below their thresholds.
                        boolean atRest = Math.abs(spring.velocity) < spring.force.velocityThreshold
                                && Math.abs(spring.value - (float) spring.force.finalPosition) < spring.force.valueThreshold;
                        // Once at rest, the spring snaps exactly to its final position with zero
                        // velocity.
                        if (atRest) {
                            spring.value = (float) spring.force.finalPosition;
                            spring.velocity = 0f;
                        }
                        spring.value = Math.min(spring.value, Float.MAX_VALUE);
                        spring.value = Math.max(spring.value, -Float.MAX_VALUE);
                        spring.setValue(spring.value);
                        // notifyEnd runs after setValue, so anything notified sees the final
                        // value.
                        if (atRest) {
                            spring.notifyEnd();
                         }
                    }
                }
                // The loop above skips null slots, so removal is left until here. Walking
                // backwards keeps the remaining indices valid while elements are removed.
                if (ah.needsCompaction) {
                    for (int i = ah.animators.size() - 1; i >= 0; i--) {
                        if (ah.animators.get(i) == null) {
                            ah.animators.remove(i);
                        }
                    }
                    ah.needsCompaction = false;
                }
                // The next frame is posted only while animators remain, and the scheduler is
                // created lazily from the handler's choreographer.
                if (ah.animators.size() > 0) {
                    if (ah.scheduler == null) {
                        ah.scheduler = new FrameScheduler(ah.choreographer);
                    }
                    FrameScheduler scheduler = ah.scheduler;
                    FrameDispatcher frameCallback = (FrameDispatcher) scheduler.frameCallback;
                    ((Choreographer) scheduler.choreographer).postFrameCallback(frameCallback);
                }
                break;
            }

        }
    }
}
