package app.ui;

/**
 * Search entry: a title, a subtitle, and the action run when the entry
 * is chosen ({@link #action}).
 */
public final class SearchEntry {
		 public final String title;
		        /**
		         * Immutable. Only title is matched by the search, and subtitle is only displayed.
		         */
		        public SearchEntry(final String title, final String subtitle, final Runnable action) {
		            this.title = title; this.subtitle = subtitle; this.action = action;
		        }         public final String subtitle;
		              public final Runnable action;
		    }
