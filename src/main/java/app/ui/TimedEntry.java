/*
 * An immutable pair of a long time value and its text.
 */
package app.ui;

public final class TimedEntry {
		public final long time;
		public final String text;
		public TimedEntry(final long time, final String text) {
			this.time = time;
			this.text = text;
		}
	}
