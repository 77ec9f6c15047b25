// A small stand-in for the media library's fixed-value supplier (ComponentProvider), which is not served here.
package app.playback.masking;

import java.util.function.Supplier;

public final class ComponentProvider implements Supplier<Object> {
    public final int kind;
    public final Object value;

    public ComponentProvider(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public Object get() {
        return value;
    }
}
