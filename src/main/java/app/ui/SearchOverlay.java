/*
 * A full-screen search dialog built in code: a framed pane holds an input row, a divider, a
 * fixed-height result list and a hint line. The constructor wires listeners to the query field and
 * calls filter, which ranks entries into results and calls refreshRows. refreshRows rebuilds only
 * the rows inside a seven-row window around selectedIndex. activateSelected closes the overlay
 * before running the chosen entry's action.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorravio.home.R;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Search overlay: a text field over a filtered, paged list of
 * {@link SearchEntry} rows.
 */
 public final class SearchOverlay extends FrameLayout {

		/**
		 * Used to build every child view and to look up the input method service in close.
		 */
		public final Activity activity;

		/**
		 * The pixel factor that dp() and all text sizes multiply by, so at a scale of 2.0, dp(28)
		 * is 56 px.
		 */
		public final float scale;

		/**
		 * close clears host.activity.launcherView and posts work on host.activity.contentRows, so
		 * the host must expose both.
		 */
		public final SpeechCallbackImpl host;

		/**
		 * Every element must be a SearchEntry, because filter casts each one.
		 */
		public final List entries;

		public final Typeface regularFont, boldFont;

		/**
		 * The palette is read once at construction, so rows rebuilt later still use these colours.
		 */
		public final ThemePalette theme = ThemePalette.current();

		/**
		 * The query field.
		 */
		public final EditText searchInput;

		/**
		 * The result rows.
		 */
		public final LinearLayout resultList;

		/**
		 * The current matches, in ranked order.
		 */
		public final ArrayList results = new ArrayList<>();

		public boolean pending;

		/**
		 * selectedIndex indexes results and scrollOffset is the first result shown; refreshRows
		 * keeps scrollOffset <= selectedIndex < scrollOffset + NO_ROWS.
		 */
		public int selectedIndex, scrollOffset;

		public SearchOverlay(Activity activity, float scale, ArrayList entries, SpeechCallbackImpl host) {
			super(activity);
			this.activity = activity;
			this.scale = scale;
			this.host = host;
			this.entries = entries;

			this.regularFont = HomeUtils.getAppTypeface(activity);
			this.boldFont = Typeface.create(regularFont, Typeface.BOLD);

			// Dim backdrop that absorbs every touch.
			setBackgroundColor(0x80000000);
			setClickable(true);
			setElevation(900f);

			final FramedLabel pane = new FramedLabel(activity, scale, regularFont);
			pane.setColors(ThemePalette.withAlpha(1.0f, theme.background), theme.accent, theme.accent, theme.cyan);
			pane.setText(dp(28), dp(28), null);
			// The pane is 920 units wide and centred, and its height wraps its content.
			addView(pane, new FrameLayout.LayoutParams(dp(920), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

			final LinearLayout inputRow = new LinearLayout(activity);
			inputRow.setGravity(Gravity.CENTER_VERTICAL);
			final ImageView searchIcon = new ImageView(activity);
			searchIcon.setImageResource(R.drawable.ic_search_svg);
			searchIcon.setColorFilter(theme.accent);
			inputRow.addView(searchIcon, new LinearLayout.LayoutParams(dp(30), dp(30)));
			searchInput = new EditText(activity);
			searchInput.setTypeface(regularFont);
			searchInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * scale);
			searchInput.setTextColor(theme.brightForeground);
			searchInput.setHintTextColor(theme.contrastText);
			searchInput.setHint(R.string.search_hint);
			searchInput.setBackgroundColor(Color.TRANSPARENT);
			searchInput.setSingleLine(true);
			// With GO as the IME action, the keyboard's action key reaches the EditorActionHandler
			// registered at the end of the constructor.
			searchInput.setImeOptions(EditorInfo.IME_ACTION_GO);
			searchInput.setPadding(dp(16), dp(4), 0, dp(4));
			// A zero width with weight 1 gives the field all the row width left after the icon.
			inputRow.addView(searchInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			pane.addView(inputRow, new LinearLayout.LayoutParams(-1, -2));

			final View divider = new View(activity);
			divider.setBackgroundColor(theme.muted);
			final LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1,
					Math.max(2, dp(2)));
			dividerParams.topMargin = dp(16);
			dividerParams.bottomMargin = dp(8);
			pane.addView(divider, dividerParams);

			resultList = new LinearLayout(activity);
			resultList.setOrientation(LinearLayout.VERTICAL);
			// The height is fixed at NO_ROWS rows of 64 units, so the pane does not resize as the
			// result count changes; at a scale of 1.5 that is 96 × 7 = 672 px.
			pane.addView(resultList, new LinearLayout.LayoutParams(-1, dp(64) * NO_ROWS));

			// Hint line below the results.
			final TextView solar = new TextView(activity);
			solar.setTypeface(regularFont);
			solar.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20f * scale);
			solar.setTextColor(theme.foreground);
			solar.setText(R.string.search_time_hint);
			solar.setSingleLine(true);
			solar.setEllipsize(TextUtils.TruncateAt.END);
			final LinearLayout.LayoutParams solarParams = new LinearLayout.LayoutParams(-1, -2);
			solarParams.topMargin = dp(16);
			pane.addView(solar, solarParams);

			searchInput.addTextChangedListener(new TextChangeForwarder(this));
			searchInput.setOnEditorActionListener(new EditorActionHandler(this, 6));
			// Filtering on the empty query fills the list with every entry before any typing.
			filter("");
		}

		/**
		 * Removes the overlay, hides the keyboard and hands control back to the host.
		 */
		public final void close() {
			// The overlay is removed only while attached, so a repeated close skips this step.
			if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
			final InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
			if (imm != null) imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
			host.activity.launcherView = null;
			// The contentRows task is posted, not run, so it executes after this close returns.
			host.activity.contentRows.post(new HomeScreenTask(host.activity.contentRows,1));
		}

		/**
		 * Rebuilds {@link #results} for the query: prefix matches first, then substring
		 * and subsequence matches, ignoring accents and case. The selection goes back
		 * to the first row.
		 */
		public final void filter(String query) {
			results.clear();
			// Accents are removed by NFD decomposition and stripping combining marks, then the
			// text is lowercased with Locale.ROOT, e.g. "  Café " becomes "cafe"; titles get the
			// same treatment below.
			final String needle = Normalizer.normalize(query.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "")
					.toLowerCase(Locale.ROOT);
			final ArrayList prefix = new ArrayList<>(), fuzzy = new ArrayList<>();
			for (Object o : entries) {
				final SearchEntry e = (SearchEntry) o;
				final String hay = Normalizer.normalize(e.title, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
						.toLowerCase(Locale.ROOT);
				// An empty query counts as a prefix of every title, so every entry is listed in
				// its original order.
				if (needle.isEmpty() || hay.startsWith(needle)) prefix.add(e);
				else if (hay.contains(needle)) fuzzy.add(e);
				// Scattered subsequence match: one cursor pass, only for queries of
				// at least 3 characters.
				else {
					// n counts the query characters found in order within the title; "ktn" against
					// "kitchen" matches k, t and n, so n reaches 3 and the entry qualifies.
					int n = 0;
					for (int j = 0; j < hay.length() && n < needle.length(); j++)
						if (hay.charAt(j) == needle.charAt(n)) n++;
					// Queries shorter than 3 characters match only by prefix or substring.
					if (n == needle.length() && needle.length() >= 3) fuzzy.add(e);
				}
			}
			results.addAll(prefix);
			results.addAll(fuzzy);
			// The selection returns to the first row on every query; refreshRows then clamps
			// scrollOffset to the new result count.
			selectedIndex = 0;
			refreshRows();
		}

		/**
		 * Rows visible at once.
		 */
		private static final int NO_ROWS = 7;

		/** Launch the selected match like a tap (close, then run the entry's action). */
		public final void activateSelected() {
			// The bounds check makes this a no-op when there are no results.
			if (selectedIndex >= 0 && selectedIndex < results.size()) {
				final SearchEntry sel = (SearchEntry) results.get(selectedIndex);
				// Closing first removes the overlay and hides the keyboard before the entry's
				// action runs.
				close();
				sel.action.run();
			}
		}

		public final int dp(float dp) {
			// Rounds to the nearest pixel, e.g. dp(28) at a scale of 1.5 gives 42.
			return Math.round(dp * scale);
		}

		public final void refreshRows() {
			resultList.removeAllViews();
			// Keep the selection inside the visible window of rows.
			if (selectedIndex < scrollOffset) scrollOffset = selectedIndex;
			if (selectedIndex >= scrollOffset + NO_ROWS) scrollOffset = selectedIndex - NO_ROWS + 1;
			if (scrollOffset > Math.max(0, results.size() - NO_ROWS))
				scrollOffset = Math.max(0, results.size() - NO_ROWS);
			// count is the exclusive end index, so a short list shows all its rows.
			final int count = Math.min(results.size(), scrollOffset + NO_ROWS);
			for (int index = scrollOffset; index < count; index++) {
				final SearchEntry item = (SearchEntry) results.get(index);
				final boolean sel = index == selectedIndex;
				final LinearLayout row = new LinearLayout(activity);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setPadding(dp(16), 0, dp(16), 0);
				if (sel) row.setBackgroundColor(theme.selection);

				final TextView title = new TextView(activity);
				title.setTypeface(sel ? boldFont : regularFont);
				title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 26 * scale);
				title.setTextColor(sel ? theme.brightForeground : theme.foreground);
				title.setText(item.title);
				title.setSingleLine(true);
				title.setEllipsize(TextUtils.TruncateAt.END);
				row.addView(title, new LinearLayout.LayoutParams(0, -2, 1));

				final TextView subtitle = new TextView(activity);
				subtitle.setTypeface(regularFont);
				subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * scale);
				subtitle.setTextColor(sel ? theme.brightForeground : theme.contrastText);
				subtitle.setText(item.subtitle);
				subtitle.setSingleLine(true);
				row.addView(subtitle);

				// The listener receives the absolute index into results, not the row's visible
				// position.
				row.setOnClickListener(new DispatchingClickListener(this, index, 2));
				resultList.addView(row, new LinearLayout.LayoutParams(-1, dp(64)));
			}
		}
	}
