// A small stand-in for androidx's SpringForce (androidx.dynamicanimation), because Google's Maven is out of
// reach. Written from this app's callers: a damped spring of unit mass pulling towards finalPosition, with
// the exact solution of its motion over a time step (over-, critically or under-damped).
package androidx.dynamicanimation.animation;

import android.graphics.PointF;

public final class SpringForce {
    // Natural frequency in rad/s (the square root of the stiffness) and damping ratio.
    double naturalFrequency = Math.sqrt(1500.0);
    double dampingRatio = 0.5;
    // Whether the coefficients below were worked out for the current frequency and ratio.
    boolean initialized;
    double gammaPlus;
    double gammaMinus;
    double dampedFrequency;
    public double finalPosition;
    // At rest when both the distance to finalPosition (px) and the speed (px/s) are below these.
    public float valueThreshold = 0.5f;
    public float velocityThreshold = 30.0f;

    public SpringForce setStiffness(float stiffness) {
        naturalFrequency = Math.sqrt(stiffness);
        initialized = false;
        return this;
    }

    public SpringForce setDampingRatio(float ratio) {
        dampingRatio = ratio;
        initialized = false;
        return this;
    }

    /** Value (x) and velocity (y) after elapsedMs, starting from value and velocity. */
    public PointF step(float value, float velocity, long elapsedMs) {
        double w = naturalFrequency;
        double z = dampingRatio;
        if (!initialized) {
            if (z > 1.0) {
                double root = w * Math.sqrt(z * z - 1.0);
                gammaPlus = -z * w + root;
                gammaMinus = -z * w - root;
            } else if (z < 1.0) {
                dampedFrequency = w * Math.sqrt(1.0 - z * z);
            }
            initialized = true;
        }
        double t = elapsedMs / 1000.0;
        double x0 = value - finalPosition;
        double v0 = velocity;
        double x;
        double v;
        if (z > 1.0) {
            double a = (v0 - gammaMinus * x0) / (gammaPlus - gammaMinus);
            double b = x0 - a;
            x = a * Math.exp(gammaPlus * t) + b * Math.exp(gammaMinus * t);
            v = a * gammaPlus * Math.exp(gammaPlus * t) + b * gammaMinus * Math.exp(gammaMinus * t);
        } else if (z == 1.0) {
            double b = v0 + w * x0;
            double decay = Math.exp(-w * t);
            x = (x0 + b * t) * decay;
            v = (b - w * (x0 + b * t)) * decay;
        } else {
            double s = z * w;
            double b = (v0 + s * x0) / dampedFrequency;
            double decay = Math.exp(-s * t);
            double cos = Math.cos(dampedFrequency * t);
            double sin = Math.sin(dampedFrequency * t);
            x = decay * (x0 * cos + b * sin);
            v = -s * x + decay * (-x0 * dampedFrequency * sin + b * dampedFrequency * cos);
        }
        return new PointF((float) (x + finalPosition), (float) v);
    }
}
