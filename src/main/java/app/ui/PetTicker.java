/*
 * A runnable that reposts itself on the bubble's handler for as long as the bubble is animating.
 * Mode 0 updates motion every 50 ms; the other mode picks an idle behaviour every 3.5 to 7
 * seconds. Once animating is false, a run simply returns without reposting, so the loop ends and
 * must be posted again to restart.
 */
package app.ui;

import android.os.Handler;

public final class PetTicker implements Runnable {
    public final int mode;
    public final CompanionBubbleView pet;

    public PetTicker(CompanionBubbleView companionBubbleView, int mode) {
        this.mode = mode;
        this.pet = companionBubbleView;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Gentle floating motion: a short bob of the orb plus a slow drift of the bubble
                CompanionBubbleView bubble = this.pet;
                if (bubble.animating) {
                    long elapsed = System.currentTimeMillis() - bubble.createdAt;
                    // The bob has a 4.2 s period and a 4 dp amplitude: at 1050 ms into a cycle,
                    // the sine is 1, giving 4 × density px.
                    long bobPhase = elapsed % 4200L;
                    // A sleeping orb holds still instead of bobbing.
                    boolean sleeping = "sleep".equals(bubble.orb.expression);
                    bubble.orb.setTranslationY(sleeping ? 0.0f : (float) (Math.sin(bobPhase * 6.283185307179586d / 4200.0d) * 4.0d) * bubble.density);
                    // The drift takes one full cycle per 600000 ms. X swings 7 dp each way; Y
                    // swings 4 dp at twice the frequency, shifted by 1 radian.
                    double angle = elapsed / 600000.0d * 3.141592653589793d * 2.0d;
                    bubble.setTranslationX((float) (Math.sin(angle) * 14.0d * bubble.density / 2.0d));
                    bubble.setTranslationY((float) (Math.sin(angle * 2.0d + 1.0d) * 8.0d * bubble.density / 2.0d));
                    bubble.handler.postDelayed(this, 50L);
                    return;
                }
                return;
            default:
                // Random idle behaviour; falls asleep after two minutes without activity
                CompanionBubbleView companion = this.pet;
                if (companion.animating) {
                    // Idle time is measured from lastShownAt, not from creation.
                    long idleFor = System.currentTimeMillis() - companion.lastShownAt;
                    boolean idleAnimation = companion.idleAnimationEnabled;
                    OrbView orbView = companion.orb;
                    Handler handler = companion.handler;
                    // Sleep needs idle animation enabled and over 120000 ms idle. After that the
                    // expression is no longer "idle", so random behaviours stop until something
                    // else changes it.
                    if (idleAnimation && idleFor > 120000) {
                        orbView.setExpression("sleep");
                        orbView.setOffset(0.0f, 0.0f);
                    } else if ("idle".equals(orbView.expression)) {
                        double random = Math.random();
                        // With shapeIndex ≥ 0, 35% of ticks move the offset, 20% squint and 45%
                        // run the visibility steps. With shapeIndex < 0, 55% squint. Offsets are
                        // rounded to tenths: x in [-1, 1], y in [-0.8, 0.6].
                        if (orbView.shapeIndex >= 0 && random < 0.35d) {
                            orbView.setOffset((float) (Math.round(((Math.random() * 2.0d) - 1.0d) * 10.0d) / 10.0d), (float) (Math.round(((Math.random() * 1.4d) - 0.8d) * 10.0d) / 10.0d));
                            handler.postDelayed(new PetMoodTask(this, 0), 1600L);
                        } else if (random < 0.55d) {
                            orbView.setEyeScale(0.5f);
                            handler.postDelayed(new PetMoodTask(this, 1), 1400L);
                        } else {
                            handler.postDelayed(new VisibilityRunnable(companion, 0), 0L);
                            handler.postDelayed(new VisibilityRunnable(companion, 1), 150L);
                            // Another pair of visibility steps follows in one case out of four.
                            if (Math.random() < 0.25d) {
                                handler.postDelayed(new VisibilityRunnable(companion, 0), 320L);
                                handler.postDelayed(new VisibilityRunnable(companion, 1), 470L);
                            }
                        }
                    }
                    // The next tick comes 3500 to 7000 ms later; the clamp keeps the factor within
                    // [0, 1].
                    handler.postDelayed(this, (long) (Math.max(0.0d, Math.min(1.0d, Math.random())) * 3500.0d) + 3500);
                    return;
                }
                return;
        }
    }
}
