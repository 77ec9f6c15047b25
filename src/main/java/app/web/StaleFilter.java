/*
 * Filters either ApiKeys that GrantStore reports as expired (mode 0) or map entries whose long[]
 * value starts with a timestamp more than 60,000 ms before now.
 */
package app.web;

import java.util.Map;

public final class StaleFilter
        implements java.util.function.Predicate {

    public StaleFilter(int mode, long now) {
        this.mode=mode; this.now=now; }

    public final int mode;
    public final long now;

        @Override public final boolean test(Object o) {
            switch(mode) {
            case 0: // expired keys
            return GrantStore.isExpired((ApiKey) o, now);
            default: // entries older than a minute
            return now - ((long[]) ((Map.Entry) o).getValue())[0] > 60000L;
            }
        }
}
