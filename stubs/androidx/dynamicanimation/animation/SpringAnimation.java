// A small stand-in for androidx's SpringAnimation (androidx.dynamicanimation), because Google's Maven is out
// of reach. Written from this app's callers: moves a property of an object (a view's translation X or Y) to
// a final position under its SpringForce, one step per Choreographer frame on the main thread, until it is
// at rest or cancelled. A new final position given while running takes over halfway through the next frame.
package androidx.dynamicanimation.animation;

import android.os.SystemClock;
import android.view.Choreographer;
import android.view.View;

public final class SpringAnimation {
    static final float UNSET = Float.MAX_VALUE;

    public static final FloatPropertyCompat<View> TRANSLATION_X = new FloatPropertyCompat<View>() {
        @Override
        public float getValue(View view) {
            return view.getTranslationX();
        }

        @Override
        public void setValue(View view, float value) {
            view.setTranslationX(value);
        }
    };

    public static final FloatPropertyCompat<View> TRANSLATION_Y = new FloatPropertyCompat<View>() {
        @Override
        public float getValue(View view) {
            return view.getTranslationY();
        }

        @Override
        public void setValue(View view, float value) {
            view.setTranslationY(value);
        }
    };

    final Object target;
    final FloatPropertyCompat property;
    public SpringForce force = new SpringForce();
    public float value;
    public float velocity;
    // Time of the last step (0: none yet, so the first frame only starts the clock).
    public long lastUpdateMs;
    public float pendingTarget = UNSET;
    boolean running;

    final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            step(SystemClock.uptimeMillis());
            if (running) Choreographer.getInstance().postFrameCallback(this);
        }
    };

    public <K> SpringAnimation(K object, FloatPropertyCompat<K> property) {
        this.target = object;
        this.property = property;
    }

    public SpringAnimation setSpring(SpringForce spring) {
        force = spring;
        return this;
    }

    public boolean isRunning() {
        return running;
    }

    public void animateToFinalPosition(float finalPosition) {
        if (running) {
            pendingTarget = finalPosition;
            return;
        }
        force.finalPosition = finalPosition;
        running = true;
        value = property.getValue(target);
        lastUpdateMs = 0;
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    public void cancel() {
        if (running) notifyEnd();
    }

    @SuppressWarnings("unchecked")
    public void setValue(float newValue) {
        property.setValue(target, newValue);
    }

    public void notifyEnd() {
        running = false;
        lastUpdateMs = 0;
        pendingTarget = UNSET;
        Choreographer.getInstance().removeFrameCallback(frameCallback);
    }

    void step(long nowMs) {
        if (lastUpdateMs == 0) {
            lastUpdateMs = nowMs;
            setValue(value);
            return;
        }
        long elapsed = nowMs - lastUpdateMs;
        lastUpdateMs = nowMs;
        android.graphics.PointF result;
        if (pendingTarget != UNSET) {
            result = force.step(value, velocity, elapsed / 2);
            force.finalPosition = pendingTarget;
            pendingTarget = UNSET;
            result = force.step(result.x, result.y, elapsed / 2);
        } else {
            result = force.step(value, velocity, elapsed);
        }
        value = Math.max(-Float.MAX_VALUE, Math.min(Float.MAX_VALUE, result.x));
        velocity = result.y;
        boolean atRest = Math.abs(velocity) < force.velocityThreshold
                && Math.abs(value - (float) force.finalPosition) < force.valueThreshold;
        if (atRest) {
            value = (float) force.finalPosition;
            velocity = 0f;
        }
        setValue(value);
        if (atRest) notifyEnd();
    }
}
