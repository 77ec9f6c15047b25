// A small stand-in for androidx's FloatPropertyCompat (androidx.dynamicanimation), because Google's Maven is
// out of reach. Written from this app's callers: the float property of an object that a SpringAnimation drives.
package androidx.dynamicanimation.animation;

public abstract class FloatPropertyCompat<T> {
    public abstract float getValue(T object);

    public abstract void setValue(T object, float value);
}
