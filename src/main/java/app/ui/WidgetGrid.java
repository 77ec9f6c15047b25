/*
 * Lays out home-screen widget cards from a JSON list on a 12-column by 6-row grid that fills this
 * view, building one card per widget of the current page according to its "type". refresh loads
 * the cached settings into the grid, then rebuild clears every child and recreates the cards,
 * sizing and placing each from the view's width and height. Image widgets download in background
 * threads through downloadBitmap and a shared cache, while Home Assistant cards hand loading and
 * live updates to executor tasks and attach listeners. focusedId and focusX..focusH let one widget
 * be drawn at a transient position without changing its JSON.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.MultiHandler;
import app.homeassistant.HaClient;
import app.homeassistant.HaSocket;
import app.web.WidgetValidator;
import com.dorravio.home.R;

public final class WidgetGrid extends FrameLayout
{
	public final Activity activity;
	public final float scale;
	public final Typeface reg, bold;
	public ThemePalette theme;
	/**
	 * Widgets of every page; rebuild draws only those that WidgetValidator.widgetsOnPage returns
	 * for page.
	 */
	public JSONArray widgets = new JSONArray();
	public int page = 1;
	/**
	 * Id of the widget drawn from focusX, focusY, focusW and focusH instead of its stored x, y, w,
	 * h; while it is non-null, refresh does not rebuild.
	 */
	public String focusedId;
	public String focusedState;
	/**
	 * refresh reaches the home view and its grid through this reference rather than through this
	 * instance.
	 */
	public final ViewRef host;
	// Views placed on the grid, and the transient position and size of the focused widget
	public final ArrayList<View> placedViews = new ArrayList<View>();
	public int focusX, focusY, focusW, focusH;
	// In-memory cache of downloaded widget images
	public static final BitmapCache imageCache = new BitmapCache(6 * 1024 * 1024);

/** Downloads and decodes a bitmap from URL. Returns scaled Bitmap, or null on failure. */
public static Bitmap downloadBitmap(int maxW, int maxH, String url) {
	java.net.HttpURLConnection conn = null;
	try {
		java.net.URL u = new java.net.URL(url);
		conn = (java.net.HttpURLConnection) u.openConnection();
		conn.setConnectTimeout(4000);
		conn.setReadTimeout(6000);
		// Redirects are not followed
		conn.setInstanceFollowRedirects(false);
		// Because redirects are off, a 3xx answer also ends here with null.
		if (conn.getResponseCode() != 200) return null;
		java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		try (java.io.InputStream is = conn.getInputStream()) {
			while ((n = is.read(buf)) > 0) {
				bos.write(buf, 0, n);
				// The check runs after each write, so a body of exactly 524,288 bytes is still
				// accepted; one more byte aborts.
				if (bos.size() > 512 * 1024) return null; // max 512KB image
			}
		}
		byte[] bytes = bos.toByteArray();
		// Scale down to the requested size
		android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
		// First pass reads only the dimensions, so no pixel memory is allocated for a possibly
		// large image.
		opts.inJustDecodeBounds = true;
		android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) return null;
		int sample = 1;
		while (opts.outWidth / sample / 2 >= maxW && opts.outHeight / sample / 2 >= maxH) sample *= 2;
		android.graphics.BitmapFactory.Options decodeOpts = new android.graphics.BitmapFactory.Options();
		decodeOpts.inSampleSize = sample;
		// RGB_565 uses two bytes per pixel and drops the alpha channel.
		decodeOpts.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565;
		return android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decodeOpts);
	}
	catch (Exception e) { return null; }
	catch (OutOfMemoryError oom) { return null; }
	finally { if (conn != null) conn.disconnect(); }
}

/**
 * scale is the pixel-per-dp factor used by dp and createText; host must already hold the home view
 * when refresh runs.
 */
public WidgetGrid(Activity act, float scale, Typeface rgl, Typeface bld, ViewRef host)
	{
		super(act); activity = act; this.scale = scale; this.reg = rgl; this.bold = bld; this.host = host;
		// Let widget cards draw outside their bounds
		setClipChildren(false);
		addOnLayoutChangeListener(new View.OnLayoutChangeListener()
		{
			public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or_, int ob_)
			{
				// Only a change in size rebuilds the grid, since every cell size comes from the
				// width and height; a pure move keeps the current views. The rebuild is posted: cards
				// added inside this layout pass would stay unmeasured until some later layout.
				if ((r - l) != (or_ - ol) || (b - t) != (ob_ - ot)) post(new Runnable() { public void run() { rebuild(); } });
			}
		});
	}

	/**
	 * The config write is attempted first; if it throws, only a toast is shown and the cached
	 * settings are still applied below.
	 */
	public final void refresh(JsonArrayCallback dcb)
	{
		// Push the config; show a toast if that fails
		try { TvSettings.writeConfig(activity, new MultiHandler(9, dcb)); }
		catch (Exception e) { android.widget.Toast.makeText(activity, R.string.widget_update_offline, android.widget.Toast.LENGTH_SHORT).show(); }
		HomeView view = host.view;
		TvSettings local = TvSettings.loadCached(view.activity);
		if (local != null)
		{
			view.settings = local;
			ThemePalette palette = view.palette;
			WidgetGrid grid = view.widgetGrid;
			JSONArray loaded = local.widgets;
			grid.widgets = loaded != null ? loaded : new JSONArray();
			grid.theme = palette;
			// With a widget focused, the new list is stored but the cards stay as they are until a
			// later rebuild.
			if (grid.focusedId == null) grid.rebuild();
			// Reset to widget page 0 if the update removed the active page
			if (view.widgetPage > 0) {
				TreeSet<Integer> pages = new TreeSet<Integer>();
				// A missing or non-positive "page" counts as page 1. Example: widgets on pages 2
				// and 3 give {1, 2, 3}, so widgetPage 3 is kept and widgetPage 4 is reset to 0.
				for (int i = 0; loaded != null && i < loaded.length(); i++)
				{
					JSONObject w = loaded.optJSONObject(i);
					if (w != null) pages.add(Math.max(1, w.optInt("page", 1)));
				}
				// Page 1 is added only when some widget exists; with no widgets the set stays
				// empty and any positive widgetPage is reset.
				if (!pages.isEmpty()) pages.add(1);
				if (!new ArrayList<Integer>(pages).contains(view.widgetPage)) view.setWidgetPage(0, "remote");
			}
		}
	}

	/** Shows the long-press menu for a widget */
	public final void showWidgetMenu(View anchor, final JSONObject w)
	{
		// Item ids 1, 2 and 3 are what the click listener gets for include, focus and remove; the
		// order values keep that display order.
		PopupMenu menu = new PopupMenu(activity, anchor);
		menu.getMenu().add(0, 1, 0, R.string.include_fullsize);
		menu.getMenu().add(0, 2, 1, R.string.focus_expand);
		menu.getMenu().add(0, 3, 2, R.string.widget_remove);
		menu.setOnMenuItemClickListener(new MenuClickListener2(this, w));
		menu.show();
	}

	@Override public final void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Clearing the focus makes the next rebuild place every widget at its stored position.
		focusedId = null;
	}

	/**
	 * Rounds dp to pixels; with scale 1.5, dp(8) is 12.
	 */
	public final int dp(float x) { return Math.round(x * scale); }

	/** Builds the widget cards of the current page on a grid of 12 columns by 6 rows */
	public final void rebuild()
	{
		// Remember the focused view's tag before removeAllViews drops it
		View saved = activity.getCurrentFocus();
		// Card frames and shortcut tiles carry the widget id as tag, so focus on either comes back
		// to that widget after the rebuild.
		String savedTag = (saved != null && saved.getTag() instanceof String) ? (String) saved.getTag() : null;
		removeAllViews();
		placedViews.clear();
		// Returning after the clear leaves the grid empty; the layout listener calls rebuild again
		// once the size becomes non-zero.
		if (theme == null || getWidth() <= 0 || getHeight() <= 0) return;
		JSONArray page1;
		try { page1 = WidgetValidator.widgetsOnPage(widgets, page); }
		catch (Exception e) { return; }

		// Timestamps are in seconds; a widget without "updatedAt" gets age 0 and is never hidden
		// or dimmed.
		long now = System.currentTimeMillis() / 1000;
		int margin = dp(8);
		for (int i = 0; i < page1.length(); i++)
		{
			JSONObject w = page1.optJSONObject(i);
			if (w == null) continue;

			// Hide widgets older than twice their TTL
			int ttl = w.optInt("ttl", 0);
			long updatedAt = w.optLong("updatedAt", now);
			long age = now - updatedAt;
			// Example: ttl 60 hides the widget once age exceeds 120; at age 90 it is drawn but
			// dimmed below.
			if (ttl > 0 && age > ttl * 2L) continue;

			// The focused widget uses its transient position and size
			boolean isFocused = w.optString("id").equals(focusedId);
			int x = isFocused ? focusX : w.optInt("x");
			int y = isFocused ? focusY : w.optInt("y");
			int ww = isFocused ? focusW : w.optInt("w", 1);
			int hh = isFocused ? focusH : w.optInt("h", 1);

			// Cell width is width/12 per column minus the margin. Example: width 1920, w 3, margin
			// 8 gives 480 - 8 = 472; pw and ph also bound image decoding and the stat text size.
			int pw = Math.round(getWidth() / 12f * ww) - margin;
			int ph = Math.round(getHeight() / 6f * hh) - margin;

			String type = w.optString("type");
			String id = w.optString("id");
			JSONObject data = w.optJSONObject("data");
			if (data == null) data = new JSONObject();

			// Card frame with the widget's icon and title
			FramedLabel frame = new FramedLabel(activity, scale, reg);
			// The icon is prefixed with a space when present; an empty title falls back to the
			// widget id.
			frame.setText(dp(10), dp(14), (w.optString("icon", "").isEmpty() ? "" : w.optString("icon", "") + " ") + (w.optString("title", "").isEmpty() ? id : w.optString("title", "")));
			frame.setColors(ThemePalette.withAlpha(0.92f, theme.background), theme.muted, theme.accent, theme.cyan);
			frame.highlightOnFocus = true;
			frame.setFocusable(true);
			frame.setTag(id);
			frame.setOnLongClickListener(new WidgetLongClickListener(1, this, w));
			LinearLayout inner = new LinearLayout(activity);
			inner.setOrientation(LinearLayout.VERTICAL);
			frame.addView(inner, new LinearLayout.LayoutParams(-1, -1));
			View body = null;

			// optString never returns null, so the switch cannot throw; an unknown type leaves
			// body null and the card is not added.
			switch (type)
			{
				case "text":
					String txt = data.optString("text");
					TextView tv = createText(18, theme.foreground, txt, false);
					// Overrides createText's single-line default so long text wraps and is cut
					// with an ellipsis at the end.
					tv.setSingleLine(false);
					tv.setEllipsize(android.text.TextUtils.TruncateAt.END);
					inner.addView(tv, new LinearLayout.LayoutParams(-1, -1));
					body = frame;
					break;

				case "qr":
					boolean qs = "skill".equals(data.optString("preset"));
					String qUrl = qs ? OmarchyUtils.skillsReadmeUrl(activity) : data.optString("url");
					String qLabel = qs ? activity.getString(R.string.link_omarchy_readme) : data.optString("label");
					// Without a label, show the URL's host
					String qShown = qLabel;
					// A label that cannot be parsed as a URL host falls back to the raw URL; the
					// click action still receives the original, possibly empty, label.
					if (qLabel.isEmpty())
					{
						try { qShown = new java.net.URL(qUrl).getHost(); }
						catch (Exception e) { qShown = qUrl; }
					}
					inner.addView(createText(18, theme.foreground, "▣ " + qShown, false));
					inner.addView(createText(18, theme.accent, "OK ▸", true));
					frame.setOnClickListener(new ClickAction(this, qUrl, qLabel));
					body = frame;
					break;

				case "image":
					ImageView iv = new ImageView(activity);
					iv.setScaleType("contain".equals(data.optString("fit")) ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
					inner.addView(iv, new LinearLayout.LayoutParams(-1, -1));
					String imgUrl = data.optString("url");
					// A cache hit sets the bitmap at once; a disallowed URL leaves the image view
					// empty.
					android.graphics.Bitmap cached = imageCache.get(imgUrl);
					if (cached != null)
					{
						iv.setImageBitmap(cached);
					}
					else if (!RemotePaneUtils.isAllowedImageUrl(imgUrl))
					{
						// URLs that are not allowed are not downloaded
					}
					else
					{
						// Download in the background
						new Thread(new ImageLoadTask(imgUrl, pw, ph, iv, 1), "widget-image").start();
					}
					body = frame;
					break;

				case "stat":
					String statVal = data.optString("value") + (data.optString("unit").isEmpty() ? "" : " " + data.optString("unit"));
					// Text size follows card height, clamped to 28..72 before createText
					// multiplies by scale. Example: ph 300, scale 1.5 gives 66.7, drawn at 100 px.
					TextView sv = createText(Math.min(72, Math.max(28, ph / scale / 3)), theme.brightForeground, statVal, true);
					inner.addView(sv);
					String statLabel = data.optString("label");
					String trend = data.optString("trend");
					String delta = data.optString("delta");
					// Example: label "Temp", trend "up", delta "+2" becomes "Temp  ▲ +2", drawn in
					// green on the next line.
					if (!delta.isEmpty() || !trend.isEmpty()) statLabel = (statLabel.isEmpty() ? "" : statLabel + "  ") + ("up".equals(trend) ? "▲ " : "down".equals(trend) ? "▼ " : "flat".equals(trend) ? "▬ " : "") + delta;
					inner.addView(createText(18, "up".equals(trend) ? theme.green : "down".equals(trend) ? theme.red : theme.contrastText, statLabel, false));
					body = frame;
					break;

				case "lines":
					JSONArray lines = data.optJSONArray("lines");
					for (int j = 0; lines != null && j < lines.length(); j++)
					{
						JSONObject linesStat = lines.optJSONObject(j);
						if (linesStat == null) continue;
						LinearLayout row = new LinearLayout(activity);
						TextView lk = createText(18, theme.contrastText, linesStat.optString("label"), false);
						TextView lv = createText(18, "up".equals(linesStat.optString("tone")) ? theme.green : "down".equals(linesStat.optString("tone")) ? theme.red : theme.foreground, linesStat.optString("value"), false);
						lv.setGravity(android.view.Gravity.END);
						// The label takes the remaining width with weight 1, so the end-aligned
						// value keeps its natural width at the right.
						row.addView(lk, new LinearLayout.LayoutParams(0, -2, 1));
						row.addView(lv, new LinearLayout.LayoutParams(-2, -2));
						inner.addView(row);
					}
					body = frame;
					break;

				case "chart":
					inner.addView(new ChartView(this, data), new LinearLayout.LayoutParams(-1, -1));
					body = frame;
					break;

				case "shortcuts":
					// Shortcut tiles inside this card
					final JSONArray itemsList = data.optJSONArray("items");
					final String cardId = id;
					LinearLayout scHolder = new LinearLayout(activity);
					scHolder.setOrientation(LinearLayout.HORIZONTAL);
					for (int j = 0; itemsList != null && j < itemsList.length(); j++)
					{
						final JSONObject it = itemsList.optJSONObject(j);
						if (it == null) continue;
						final ChannelItem ci = TvSettings.parseShortcut(it);
						// Items that parseShortcut rejects get no tile.
						if (ci == null) continue;
						final String label = (it.optString("icon").isEmpty() ? "" : it.optString("icon") + " ") + it.optString("label");
						TextView tileTv = createText(18, theme.foreground, label, false);
						tileTv.setPadding(dp(10), dp(6), dp(10), dp(6));
						tileTv.setFocusable(true);
						tileTv.setTag(cardId);
						android.graphics.drawable.StateListDrawable sf = new android.graphics.drawable.StateListDrawable();
						android.graphics.drawable.GradientDrawable fb = new android.graphics.drawable.GradientDrawable();
						fb.setColor(theme.selection);
						fb.setStroke(dp(2), theme.accent);
						// The focused state is added before the empty state set, which matches
						// every state, so the highlight wins when focused.
						sf.addState(new int[] { android.R.attr.state_focused }, fb);
						sf.addState(new int[] {}, new android.graphics.drawable.ColorDrawable(0));
						tileTv.setBackground(sf);
						tileTv.setOnClickListener(new ActionClickListener2(8, this, ci));
						tileTv.setOnLongClickListener(new ItemLongPressListener(this, frame, w));
						scHolder.addView(tileTv);
					}
					inner.addView(scHolder);
					// The card itself takes focus only when "items" is missing or empty; otherwise
					// D-pad focus goes to the tiles.
					frame.setFocusable(itemsList == null || itemsList.length() == 0);
					body = frame;
					break;

				case "radio":
					TextView npTitle = createText(20, theme.brightForeground, "♪ Radio", true);
					TextView npInfo = createText(18, theme.foreground, "", false);
					inner.addView(npTitle);
					inner.addView(npInfo);
					LinearLayout bar = new LinearLayout(activity);
					inner.addView(bar);
					frame.setFocusable(false);
					String[] syms = {"⏮", "⏯", "⏭", "☰"};
					for (int j = 0; j < 4; j++)
					{
						TextView btn = createText(24, theme.foreground, syms[j], false);
						// Padding uses display density rather than scale; with density 2 it is 20
						// px sideways and 6 px vertically.
						int pad = Math.round(activity.getResources().getDisplayMetrics().density * 10f);
						btn.setPadding(pad, pad / 3, pad, pad / 3);
						btn.setFocusable(true);
						btn.setBackground(UiHelpers.focusedBackground(theme));
						// The loop index 0..3 tells the listener which of the four symbols was
						// pressed.
						btn.setOnClickListener(new DispatchingClickListener(activity, j, 1));
						btn.setOnLongClickListener(new LongClickForwarder(frame, 2));
						bar.addView(btn);
					}
					RadioState rs = new RadioState(inner, npTitle, npInfo);
					// Tie the radio state to the attach state of the view tree
					inner.addOnAttachStateChangeListener(new ViewAttachListener(rs, npTitle, npInfo));
					body = frame;
					break;

				case "page":
					// Shows the page's host; OK opens the page
					String pageUrl = data.optString("url");
					String pageUrlHost = pageUrl;
					// A malformed URL leaves the raw string as the shown text.
					try { pageUrlHost = new java.net.URL(pageUrl).getHost(); } catch (Exception ignored) {}
					inner.addView(createText(18, theme.contrastText, pageUrlHost, false));
					inner.addView(createText(18, theme.accent, "OK ▸", true));
					frame.setOnClickListener(new ClickAction(this, pageUrl, w.optString("title", ""), w.optString("id", "")));
					body = frame;
					break;

				case "homeassistant.entities":
				case "homeassistant.scenes":
					// Home Assistant entities or scenes inside one card
					boolean isScenes = "homeassistant.scenes".equals(type);
					final ThemePalette haTheme = theme;
					final MultiHandler haDcb = new MultiHandler(8, this);
					final java.util.concurrent.ExecutorService ioService = UiHelpers.worker;
					final HaClient haClient = HaClient.fromContext(activity);

					// Without a configured client the card shows only this warning and builds no
					// buttons or socket.
					if (!haClient.isConfigured())
					{
						TextView warn = createText(18, haTheme.contrastText, activity.getString(R.string.ha_auth_fail), false);
						warn.setSingleLine(false);
						inner.addView(warn);
					}
					// Scenes: either all of them, loaded in the background, or the selected ones
					else if (isScenes)
					{
						// Columns default to 3 and are clamped to 1..6, so 10 becomes 6 and 0
						// becomes 1.
						int cols = Math.max(1, Math.min(6, data.optInt("columns", 3)));
						LinearLayout sceneWrap = new LinearLayout(activity);
						sceneWrap.setOrientation(LinearLayout.VERTICAL);
						inner.addView(sceneWrap);
						frame.setFocusable(false);
						// "items" may be the string "all", which loads every scene in the
						// background, or an array of selected scenes.
						if ("all".equals(data.opt("items")))
							ioService.execute(new SceneLoadTask(haClient, activity, sceneWrap, cols, haTheme, haDcb, frame));
						else
						{
							JSONArray sSel = data.optJSONArray("items");
							java.util.ArrayList<JSONObject> sArr = new java.util.ArrayList<>();
							for (int j = 0; sSel != null && j < sSel.length(); j++)
								if (sSel.optJSONObject(j) != null)
									sArr.add(sSel.optJSONObject(j));
							UiHelpers.addEntityButtons(activity, sceneWrap, sArr, cols, haTheme, haDcb, frame, haClient);
							// Kind 3 fetches each unlabelled scene's name; the Object cast keeps the list in second.
							ioService.execute(new BackgroundTask3((Object) sArr, haClient, sceneWrap, 3));
						}
					}
					else
					{
						// Entities: one row per entity with its state
						JSONArray itemsArray = data.optJSONArray("items");
						final JSONArray watch = new JSONArray();
						final HashMap<String, View> cells = new HashMap<String, View>();
						final HashMap<String, String> names = new HashMap<String, String>();
						frame.setFocusable(false);
						for (int j = 0; itemsArray != null && j < itemsArray.length(); j++)
						{
							JSONObject sel = itemsArray.optJSONObject(j);
							if (sel == null) continue;
							final String eid = sel.optString("entity");
							watch.put(eid);
							names.put(eid, sel.optString("label", ""));
							// The row reads as the label or entity id followed by an ellipsis
							// until a state arrives.
							String display = (sel.optString("label").isEmpty() ? eid : sel.optString("label")) + "  …";
							TextView entityTv = createText(18, haTheme.foreground, display, false);
							entityTv.setTag("ha:" + eid);
							View cell = entityTv;
							// Only entities with a service, other than scenes and scripts, become
							// focusable and clickable.
							if (HaClient.serviceFor(eid) != null && !eid.startsWith("scene.") && !eid.startsWith("script."))
							{
								entityTv.setFocusable(true);
								entityTv.setBackground(UiHelpers.focusedBackground(haTheme));
								entityTv.setOnClickListener(new ConfirmClickListener(activity, entityTv, eid, haTheme, haClient, new JSONObject()));
								entityTv.setOnLongClickListener(new LongClickForwarder(frame, 0));
							}
							// A duplicate entity id replaces the earlier map entry, though both
							// rows stay in the card.
							cells.put(eid, cell);
							inner.addView(cell);
						}
						final CueTimeline hcb = new CueTimeline(
							cells, names, inner, haClient, watch);
						// One-element holder so the attach listener can store and later reach the
						// socket it opens.
						final HaSocket[] socketRef = new HaSocket[1];
						inner.addOnAttachStateChangeListener(new SocketAttachListener(socketRef, watch, haClient, hcb, inner));
					}
					body = frame;
					break;

				default:
					body = null;
					break;
			}

			if (body != null)
			{
				// Dim widgets past their TTL
				if (ttl > 0 && (age > (long) ttl)) body.setAlpha(0.55f);
				// Mark the focused widget
				if (isFocused) body.setAlpha(0.8f);
				FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(Math.round(getWidth() / 12f * ww) - margin, Math.round(getHeight() / 6f * hh) - margin);
				// Half the margin on each side, so neighbouring cards are one margin apart.
				// Example: width 1920, x 2, margin 8 gives 320 + 4 = 324.
				p.leftMargin = Math.round(getWidth() / 12f * x) + margin / 2;
				p.topMargin = Math.round(getHeight() / 6f * y) + margin / 2;
				addView(body, p);
				placedViews.add(body);
				// Refocus the previously focused widget or the focused widget
				if (w.optString("id").equals(savedTag) || isFocused)
				{
					// Posting runs the focus request on a later message-loop turn, after this card
					// is attached.
					body.post(new FocusRunnable(body, 1));
				}
			}
		}
	}

	public final TextView createText(float textSize, int color, String text, boolean useBold)
	{
		// Text size is in pixels, textSize * scale; every text starts single-line with an end
		// ellipsis unless the caller changes it.
		TextView tv = new TextView(activity); tv.setText(text); tv.setTypeface(useBold ? bold : reg); tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * scale); tv.setIncludeFontPadding(false); tv.setTextColor(color); tv.setSingleLine(true); tv.setEllipsize(android.text.TextUtils.TruncateAt.END); return tv;
	}

}
