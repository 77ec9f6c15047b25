/*
 * Supplies a new empty ArrayList for any String key, giving computeIfAbsent a fresh per-channel
 * programme list.
 */
package app.playlist;

import java.util.ArrayList;
import java.util.function.Function;

public final class NewListFunction implements Function {
    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        String str = (String) obj;
        return new ArrayList();
    }
}
