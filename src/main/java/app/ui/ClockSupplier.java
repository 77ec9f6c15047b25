/*
 * Supplies wall-clock epoch milliseconds, which follow device clock changes.
 */
package app.ui;

import java.util.function.LongSupplier;

public final class ClockSupplier implements LongSupplier {
	@Override public long getAsLong() {return System.currentTimeMillis();}
}
