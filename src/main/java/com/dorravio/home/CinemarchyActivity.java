/*
 * Builds a full-screen, keyboard-driven media browser. onCreate lays out a rail of eight sources,
 * a list panel, an inspector pane and a command line, and selectSource rebuilds the list for the
 * chosen source from the settings JSON, the channel feed, the PC link or the IPTV channel cache.
 * The rebuilt entries live in items, and renderList draws at most 60 of them starting at
 * scrollOffset; dispatchKeyEvent moves that window when focus steps or pages past the drawn rows.
 * showInspector records focusedItem, which the letter keys act on, and activateItem uses each
 * entry's kind string to pick what opening it does. PC folder browsing is asynchronous: browseDir
 * sets browsePath and sends a media_list request, and onEvent stores the matching reply in
 * pcListing and re-renders.
 */
package com.dorravio.home;

import app.config.MultiHandler;

import app.ui.ChatSendListener;
import app.ui.CinemarchyTask;
import app.ui.OmarchyUtils;
import app.ui.DispatchingClickListener;
import app.ui.TvHelpers;
import app.ui.MultiTask;
import app.ui.LastSeenStamp;
import app.ui.ListEntry;
import app.ui.EventCallback;
import app.ui.BackgroundTask2;
import app.ui.LinkService;
import app.ui.FeedVideo;
import app.ui.ThemePalette;
import app.ui.DelayedTask;
import app.ui.DeferredAction2;
import app.ui.TvSettings;
import app.ui.ActionClickListener2;
import app.ui.HomeUtils;
import app.ui.AmbilightClient;
import app.ui.CommandParser;
import app.ui.FocusChangeHandler2;
import app.ui.EditorActionHandler;
import app.ui.FocusChangeHandler;

import app.playlist.ChannelEntry;
import app.playlist.M3uParser;
import app.playlist.EpgProgram;

import app.homeassistant.LightHubs;

import app.decoder.SettingsMigrator;

import app.iptv.IntArrays;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cinemarchy: a terminal-styled cinema browser with a source rail, a list of
 * items and an inspector pane over the wallpaper, plus a command line at the
 * bottom.
 *
 *   1 @dhh37 . Omarchy    channel feed merged with a curated list, NEW badges
 *   2 omarchy-link://pc   browse the paired PC (media_list), sends, library
 *   3 mpv://handoff       last PC -> TV handoff and handoff hints
 *   4 stream://services   installed streaming apps, plus X
 *   5 livetv://tuner-iptv the system Live TV app
 *   6 snippets://4k-loops configured snippets plus the bundled test clip
 *   7 iptv://playlists    user M3U/M3U8 playlists with XMLTV now / next
 *   8 queue://up-next     the up-next queue
 */
public final class CinemarchyActivity extends Activity implements EventCallback {
    /** The 8 rail entries, in keybinding order. */
    public static final String[] sourceLabels = new String[]{
        "@dhh37 \u00b7 Omarchy",
        "omarchy-link://pc",
        "mpv://handoff",
        "stream://services",
        "livetv://tuner-iptv",
        "snippets://4k-loops",
        "iptv://playlists",
        "queue://up-next",
    };
    /**
     * updateStatus picks frame framePhase % 4, so as framePhase grows the four glyphs repeat in
     * this order.
     */
    public static final String[] spinnerFrames = new String[]{"\u25D0", "\u25D3", "\u25D1", "\u25D2"};

    /** Open demo films listed at the PC source's root. */
    public static final String[][] sampleVideos = new String[][]{
        {"Big Buck Bunny", "https://archive.org/download/BigBuckBunny_124/Content/big_buck_bunny_720p_surround.mp4"},
        {"Tears of Steel", "https://download.blender.org/demo/movies/ToS/tears_of_steel_720p.mov"},
        {"Elephants Dream", "https://download.blender.org/ED/elephantsdream-720-h264-st-aac.mov"},
    };

    // Source rail.
    public int sourceIndex = 0;
    /**
     * Entry i is the tab for sourceLabels[i] and for selectSource(i). styleSourceTab finds a tab
     * by indexOf on this list, so tabs must be added in label order, which is why onCreate clears
     * the list before filling it.
     */
    public final ArrayList<TextView> sourceViews = new ArrayList<>();

    // Dynamic list data.
    public final ArrayList<ListEntry> items = new ArrayList<>();
    /**
     * Holds only the rendered window of rows, so child i shows items.get(scrollOffset + i). Code
     * that maps a focused child back to an entry must add scrollOffset.
     */
    public LinearLayout listContainer;
    /**
     * Status line in the header; updateStatus returns early while this is still null.
     */
    public TextView statusView;
    /**
     * stateView through hintView form the inspector pane, and every call to showInspector rewrites
     * them.
     */
    public TextView stateView;
    public TextView titleView;
    public TextView subtitleView;
    public TextView detailView;
    public TextView hintView;
    /**
     * Bottom command line. While it has focus, dispatchKeyEvent hands every key to the default
     * handling so typed letters and digits are not taken as shortcuts.
     */
    public EditText commandInput;
    public WordmarkView wordmarkView;

    /**
     * makeText reads these two fields, so onCreate sets them before it builds any text view.
     */
    public Typeface baseTypeface;
    public Typeface boldTypeface;
    /**
     * Bound to the main looper, so the tick and feed-refresh tasks it posts run on the UI thread.
     * onPause removes both, so neither runs while the activity is paused.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Read by updateStatus to choose the spinner glyph.
     */
    public int framePhase = 0;
    /** Folder being browsed on the linked PC, "" at its root, null outside it. */
    public String browsePath = null;
    /** Last media_list response from the PC (null while in flight). */
    public JSONObject pcListing = null;

    /** Index in items of the first rendered row. */
    public int scrollOffset = 0;

    /**
     * Posted at once in onResume and removed in onPause. onResume removes it before posting, so at
     * most one copy is ever pending.
     */
    public final DelayedTask tickTask = new DelayedTask(3, this);

    /** Public Atom feed of the @dhh37 channel. */
    private static final String FEED_URL =
        "https://www.youtube.com/feeds/videos.xml?channel_id=UCUkM9uMpWatT7gVWShgtKFw";

    /**
     * Volatile because the reference can be swapped from other threads. selectSource copies it
     * into a local first, so a single render always reads a single list.
     */
    public volatile List<FeedVideo> feedEntries = new ArrayList<>();
    /**
     * While true, refreshFeed starts no new load and the feed header row reads "checking the
     * feed…".
     */
    public volatile boolean feedLoading;
    /**
     * Empty means the header reads just "curated list"; otherwise its text appears in parentheses
     * in the offline status.
     */
    public volatile String feedSource = "";
    /**
     * Time of the last feed update in epoch milliseconds. A value of 0 or less makes the header
     * say "just now".
     */
    public volatile long feedUpdatedAt;
    /** Publish time of the newest upload already seen, -1 until read from the config. */
    public long lastSeenUpload = -1L;
    /**
     * Set when source 0 is rendered. onPause advances the stored last-seen time only when this is
     * true, so NEW badges stay until the list has actually been shown.
     */
    public boolean feedShown;
    /**
     * Posted 6 h ahead by every refreshFeed call and removed in onPause.
     */
    public final CinemarchyTask feedRefreshTask = new CinemarchyTask(this, 1);

    /** Whether the inspector's hint box is shown. */
    public boolean hintVisible = true;
    /**
     * Set only by showInspector, and null until the first row is shown. F, H, P and Q act on it.
     */
    public ListEntry focusedItem;
    /** IPTV group filter: ALL, \u2605 FAV or a playlist group title; OK on the group row cycles it. */
    public String iptvGroup = "ALL";
    /**
     * Filled from outside the UI thread, hence volatile. When source 6 renders with playlists
     * configured and this list is empty, a load starts, unless epgFetching shows one is already
     * running.
     */
    public volatile ArrayList<ChannelEntry> iptvChannels = new ArrayList<>();
    /**
     * Set before the load task is posted, so a second render in the meantime starts no duplicate
     * load. While true, the group row shows a loading label instead of a channel count.
     */
    public volatile boolean epgFetching;

    @Override
    public final void attachBaseContext(Context newBase) {
        // Every resource lookup in this activity, getString included, goes through the context
        // that TvSettings.localizedContext returns.
        super.attachBaseContext(TvSettings.localizedContext(newBase));
    }

    /**
     * Plays an entry fullscreen together with every other entry of its kind,
     * so the player can step through the list.
     */
    public final void playList(ListEntry it, String mode) {
        // Three parallel lists: index n of urls, titles and subs always describes the same entry,
        // which is how the player pairs them.
        ArrayList u = new ArrayList();
        ArrayList t = new ArrayList();
        ArrayList s = new ArrayList();
        // Index of the played entry inside the collected lists. If several entries share its URL
        // the last match wins, and it stays 0 if nothing matches.
        int idx = 0;
        for (ListEntry e : items) {
            if (!it.kind.equals(e.kind) || e.url == null || e.url.isEmpty()) {
                continue;
            }
            if (e == it || it.url.equals(e.url)) {
                idx = u.size();
            }
            u.add(e.url);
            t.add(e.title);
            // An empty string stands in for a missing subtitle so the three arrays stay the same
            // length.
            s.add(e.subs == null ? "" : e.subs);
        }
        // No playable sibling was found, so nothing is started.
        if (u.isEmpty()) {
            return;
        }
        if ("iptv".equals(mode)) {
            IntArrays.saveLastChannel(this, it.url); // shown as the LAST row
        }
        // cast.id is made unique per launch from the current time. The omarchy.list extras carry
        // the whole list plus the start index so the player can step through it in mode order.
        Intent i = new Intent(this, CastPlayerActivity.class)
            .putExtra("cast.id", "cinemarchy-" + System.currentTimeMillis())
            .putExtra("cast.kind", "video")
            .putExtra("cast.url", it.url)
            .putExtra("cast.title", it.title)
            .putExtra("cast.from", "Cinemarchy")
            .putExtra("cast.position", it.position)
            .putExtra("cast.live", it.live)
            .putExtra("omarchy.list.urls", (String[]) u.toArray(new String[0]))
            .putExtra("omarchy.list.titles", (String[]) t.toArray(new String[0]))
            .putExtra("omarchy.list.index", idx)
            .putExtra("omarchy.list.subs", (String[]) s.toArray(new String[0]))
            .putExtra("omarchy.list.mode", mode);
        // The single-item subtitle extra is added only when the played entry has one.
        if (it.subs != null && !it.subs.isEmpty()) {
            i.putExtra("cast.subtitle", it.subs);
        }
        startActivity(i);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is read once to build the layout; the styling helpers call
        // ThemePalette.current() again each time they restyle.
        ThemePalette theme = ThemePalette.current();
        // If loading the app typeface fails, monospace and the default bold are used instead, so
        // both fields are set before makeText runs.
        try {
            baseTypeface = HomeUtils.getAppTypeface(this);
            boldTypeface = Typeface.create(baseTypeface, Typeface.BOLD);
        } catch (Exception e) {
            baseTypeface = Typeface.MONOSPACE;
            boldTypeface = Typeface.DEFAULT_BOLD;
        }

        FrameLayout root = new FrameLayout(this);
        // ORing 0xFF000000 forces full alpha, so the root is opaque whatever alpha the theme
        // colour carries.
        root.setBackgroundColor(theme.darkerBackground | 0xFF000000);

        // Faded wallpaper under the panels.
        WallpaperView aurora = new WallpaperView(this, null);
        // The wallpaper shows at 24 % opacity so the panels on top stay readable.
        aurora.setAlpha(0.24f);
        root.addView(aurora, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout outerBox = new LinearLayout(this);
        outerBox.setOrientation(LinearLayout.VERTICAL);
        // 28 dp on the sides and 18 dp at top and bottom, converted to pixels by dp().
        int outerPad = dp(28);
        int outerVertPad = dp(18);
        outerBox.setPadding(outerPad, outerVertPad, outerPad, outerVertPad);

        // HEADER: wordmark + branding.
        LinearLayout statusBar = new LinearLayout(this);
        statusBar.setOrientation(LinearLayout.HORIZONTAL);
        statusBar.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout titleBox = new LinearLayout(this);
        titleBox.setOrientation(LinearLayout.VERTICAL);

        wordmarkView = new WordmarkView(this, null, "cinemarchy", 320f);
        wordmarkView.setContinuousShimmer(true);
        LinearLayout.LayoutParams wordmarkParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        titleBox.addView(wordmarkView, wordmarkParams);

        TextView alphaBadge = makeText(11.0f, theme.accent, "[ALPHA] Cinemarchy 0.1.0-alpha (preview)", true);
        titleBox.addView(alphaBadge);

        String cmdLine = "cinemarchy@dorravio:~$ ./cinemarchy --tui --handoff mpv --theme " + theme.name;
        TextView cmdText = makeText(11.0f, theme.contrastText, cmdLine, false);
        cmdText.setPadding(0, dp(3), 0, 0);
        titleBox.addView(cmdText);

        // Zero width with weight 1 lets the title box take all spare width, which pushes
        // statusView to the right edge.
        statusBar.addView(titleBox, new LinearLayout.LayoutParams(0, -2, 1.0f));
        statusView = makeText(11.0f, theme.cyan, "", true);
        // Called as soon as statusView exists; before that updateStatus would return early and
        // leave it blank.
        updateStatus();
        statusBar.addView(statusView);
        outerBox.addView(statusBar, new LinearLayout.LayoutParams(-1, -2));

        // BODY: [1] SOURCES | [2] LIBRARY | [3] INSPECTOR.
        LinearLayout bodyRow = new LinearLayout(this);
        bodyRow.setOrientation(LinearLayout.HORIZONTAL);
        // Zero height with weight 1: the body fills whatever height the header and command box
        // leave.
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, 0, 1.0f);
        bodyParams.topMargin = dp(10);

        LinearLayout sourcesCol = makePanel(theme, "\u2500 [1] sources \u2500");
        // Cleared so the tab indices rebuilt below line up with sourceLabels again.
        sourceViews.clear();
        for (int i = 0; i < sourceLabels.length; i++) {
            TextView tab = makeText(13.0f, theme.foreground, sourceLabels[i], true);
            tab.setSingleLine(true);
            tab.setEllipsize(TextUtils.TruncateAt.END);
            tab.setFocusable(true);
            tab.setPadding(dp(12), dp(9), dp(12), dp(9));
            LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(-1, -2);
            tabParams.topMargin = dp(6);
            // The click listener gets the tab index; the focus handler gets the index and the
            // label array.
            tab.setOnClickListener(new DispatchingClickListener(this, i, 0));
            tab.setOnFocusChangeListener(new FocusChangeHandler(this, i, sourceLabels));
            sourceViews.add(tab);
            sourcesCol.addView(tab, tabParams);
        }
        String sourceHelp = "\n\u2500 keybindings \u2500\n"
            + "[1-8] switch source\n[j/k] navigate list\n[g/G] first / last\n[p/OK] play / open\n"
            + "[H] handoff -> PC mpv\n[Q] queue \u00b7 [F] \u2605 fav\n[s] aquarium saver\n"
            + "[: or /] cmd palette";
        sourcesCol.addView(makeText(11.0f, theme.contrastText, sourceHelp, false));
        // The three columns split the body width by weight 0.72 : 1.38 : 1.05. Those weights total
        // 3.15, giving about 23 %, 44 % and 33 % of the width.
        LinearLayout.LayoutParams sourceColParams = new LinearLayout.LayoutParams(0, -1, 0.72f);
        sourceColParams.rightMargin = dp(12);
        bodyRow.addView(sourcesCol, sourceColParams);

        LinearLayout libraryPanel = makePanel(theme, "\u2500 [2] library \u00b7 streams \u00b7 progress \u2500");
        // The scroller only ever holds the current 60-row window; moving that window is done in
        // dispatchKeyEvent, not by scrolling.
        ScrollView listScroller = new ScrollView(this);
        listScroller.setVerticalScrollBarEnabled(false);
        listContainer = new LinearLayout(this);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        listContainer.setPadding(0, dp(6), 0, dp(6));
        listScroller.addView(listContainer, new FrameLayout.LayoutParams(-1, -2));
        libraryPanel.addView(listScroller, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        LinearLayout.LayoutParams libraryParams = new LinearLayout.LayoutParams(0, -1, 1.38f);
        libraryParams.rightMargin = dp(12);
        bodyRow.addView(libraryPanel, libraryParams);

        LinearLayout inspectorCol = makePanel(theme, "\u2500 [3] inspector \u00b7 nfo \u00b7 tutorial cli \u2500");
        stateView = makeText(12.0f, theme.green, "[ READY ]", true);
        stateView.setPadding(0, dp(6), 0, 0);
        inspectorCol.addView(stateView);
        titleView = makeText(17.0f, theme.brightForeground, "Select an item", true);
        titleView.setPadding(0, dp(6), 0, 0);
        inspectorCol.addView(titleView);
        subtitleView = makeText(12.0f, theme.cyan, "", false);
        subtitleView.setPadding(0, dp(4), 0, 0);
        inspectorCol.addView(subtitleView);
        detailView = makeText(12.0f, theme.foreground, "", false);
        detailView.setPadding(0, dp(8), 0, 0);
        inspectorCol.addView(detailView);
        hintView = makeText(11.0f, theme.yellow, "", false);
        hintView.setPadding(dp(10), dp(8), dp(10), dp(8));
        GradientDrawable hintBg = new GradientDrawable();
        hintBg.setColor(ThemePalette.withAlpha(0.92f, theme.darkerBackground));
        hintBg.setStroke(dp(1), theme.hyprlandInactive);
        hintView.setBackground(hintBg);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1, -2);
        hintParams.topMargin = dp(10);
        inspectorCol.addView(hintView, hintParams);
        // An empty view with weight 1 acts as a spacer and pushes the command table below it to
        // the bottom of the inspector.
        inspectorCol.addView(new View(this), new LinearLayout.LayoutParams(-1, 0, 1.0f));

        String cmdTable = "\u2500 omarchy-tv cli & mpv handoff \u2500\n"
            + "$ omarchy-tv handoff              # PC mpv -> TV\n"
            + "$ omarchy-tv handoff --back       # TV -> PC mpv\n"
            + "$ omarchy-tv play <file|url>";
        inspectorCol.addView(makeText(11.0f, theme.contrastText, cmdTable, false));
        bodyRow.addView(inspectorCol, new LinearLayout.LayoutParams(0, -1, 1.05f));

        outerBox.addView(bodyRow, bodyParams);

        // BOTTOM COMMAND LINE, opened with : or /.
        LinearLayout commandBox = new LinearLayout(this);
        commandBox.setOrientation(LinearLayout.HORIZONTAL);
        commandBox.setGravity(Gravity.CENTER_VERTICAL);
        commandBox.setPadding(dp(12), dp(6), dp(12), dp(6));
        GradientDrawable cmdBg = new GradientDrawable();
        cmdBg.setColor(ThemePalette.withAlpha(0.9f, theme.background));
        cmdBg.setStroke(dp(1), theme.hyprlandInactive);
        commandBox.setBackground(cmdBg);
        LinearLayout.LayoutParams cmdBoxParams = new LinearLayout.LayoutParams(-1, -2);
        cmdBoxParams.topMargin = dp(8);
        // Fixed "NORMAL" label; nothing in this class changes it.
        TextView modeLabel = makeText(11.0f, theme.darkerBackground, "NORMAL", true);
        modeLabel.setBackgroundColor(theme.accent);
        modeLabel.setPadding(dp(8), dp(2), dp(8), dp(2));
        commandBox.addView(modeLabel);
        commandBox.addView(makeText(11.0f, theme.contrastText,
            "  hjkl/arrows move \u00b7 p play \u00b7 H handoff->PC \u00b7 s saver \u00b7 : command  ", false));
        commandInput = new EditText(this);
        commandInput.setSingleLine(true);
        commandInput.setHint(":play | :pause | :queue | :handoff | :iptv <url> | :tutorial | "
            + ":saver | :theme <name>");
        commandInput.setHintTextColor(theme.contrastText);
        commandInput.setTextColor(theme.brightForeground);
        commandInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
        commandInput.setTypeface(baseTypeface);
        // A null background removes the default underline so the field blends into commandBox.
        commandInput.setBackground(null);
        commandInput.setPadding(dp(8), dp(2), dp(8), dp(2));
        // The enter key reaches the editor-action listener as IME_ACTION_DONE.
        commandInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        commandInput.setOnEditorActionListener(new EditorActionHandler(this, 2));
        commandBox.addView(commandInput, new LinearLayout.LayoutParams(0, -2, 1.0f));
        outerBox.addView(commandBox, cmdBoxParams);

        FrameLayout.LayoutParams outerParams = new FrameLayout.LayoutParams(-1, -1);
        root.addView(outerBox, outerParams);

        setContentView(root);

        // Tint the ambilight with the theme unless it is switched off.
        TvSettings settings = TvSettings.loadCached(this);
        // Any mode other than exactly "off", including an empty one, tints the lights with the
        // theme.
        if (!"off".equals(settings.ambilightMode)) {
            ThemePalette palette = ThemePalette.current();
            LightHubs.pushColor(this, palette.accent, palette.brightMagenta, palette.background,
                settings.ambilightBrightness, true);
            // The level is capped at 15 before scaleColor, while pushColor above gets it
            // uncapped. Example: a configured 20 gives pushColor 20 and scaleColor 15.
            int level = Math.min(settings.ambilightBrightness, 15);
            int color = AmbilightClient.scaleColor(palette.brightMagenta, level);
            // The colour is sent on AmbilightClient.executor rather than inline in onCreate.
            AmbilightClient.executor.execute(new DeferredAction2(color, 1, settings.ambilightTvIp));
        }

        selectSource(0, false);
        // Setting animStart to now and invalidating restarts the wordmark pulse; the R and
        // Menu keys do the same.
        wordmarkView.animStart = SystemClock.uptimeMillis();
        wordmarkView.invalidate();

        if (listContainer.getChildCount() > 0) {
            listContainer.getChildAt(0).requestFocus();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Removing before posting keeps exactly one tick pending after repeated resumes.
        uiHandler.removeCallbacks(tickTask);
        uiHandler.post(tickTask);

        // Registers for link events, which arrive at onEvent; onPause unregisters.
        LinkService.addListener(this);
        // Check the feed on open and re-arm the 6 h check.
        refreshFeed(false);
        // Re-render the sources whose content may have changed meanwhile.
        if (sourceIndex == 1 || sourceIndex == 0 || sourceIndex == 7) {
            selectSource(sourceIndex, false);
        }
    }

    @Override
    public final void onPause() {
        // Both tasks and the link listener are dropped, so no tick, refresh or media_list reply is
        // handled while paused.
        uiHandler.removeCallbacks(tickTask);
        uiHandler.removeCallbacks(feedRefreshTask);
        LinkService.removeListener(this);
        // Uploads count as seen only once the @dhh37 source was opened.
        if (feedShown) {
            // newest is the latest publish time in the current feed. With an empty feed it stays
            // 0, which is never above the stored value refreshFeed has already loaded, so nothing
            // is written.
            long newest = 0;
            for (FeedVideo v : feedEntries) {
                newest = Math.max(newest, v.publishedMillis);
            }
            // The stamp is written only when it moves forward, which avoids a settings write on
            // every pause.
            if (newest > lastSeenUpload) {
                TvSettings.update(this, new LastSeenStamp(newest));
            }
        }
        super.onPause();
    }

    @Override
    public final void onEvent(String kind, JSONObject event) {
        // Only media_list replies matter here; every other event kind is dropped.
        if (!"media_list".equals(kind)) {
            return;
        }
        // A null browsePath means the user has left folder view, so a late reply is dropped.
        if (browsePath == null) {
            return;
        }
        // Accept only the answer for the folder the user is waiting on, or an error.
        String answerPath = event.optString("path", "");
        // Example: while waiting on "Videos/Films", a reply for "Videos" is ignored. A reply
        // carrying an error is kept whatever its path, so failures still reach the list.
        if (!answerPath.equals(browsePath) && !event.has("error")) {
            return;
        }
        // Stored even when another source is showing; it is drawn the next time source 1 renders
        // with browsePath set.
        pcListing = event;
        if (sourceIndex == 1) {
            selectSource(1, true);
        }
    }

    public final void moveFocus(int delta) {
        // Works only on the rendered window; it clamps at the window's edges and never moves
        // scrollOffset.
        int i = listContainer.getChildCount();
        if (i == 0) {
            return;
        }
        // Finds the focused row. If none has focus, j falls back to 0, so the move is counted from
        // the first row.
        int j = 0;
        while (true) {
            if (j < i) {
                if (listContainer.getChildAt(j).hasFocus()) {
                    break;
                } else {
                    j++;
                }
            } else {
                j = 0;
                break;
            }
        }
        // Clamped to [0, rows-1]. Example: 60 rows, row 58 focused, delta +5 gives row 59.
        int target = Math.max(0, Math.min(i - 1, j + delta));
        listContainer.getChildAt(target).requestFocus();
    }

    @Override
    public final boolean dispatchKeyEvent(android.view.KeyEvent event) {
        // Only key-down events, repeats included, are handled; key-ups go to the default handling.
        if (event.getAction() != android.view.KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        // While the command line has focus, everything below is skipped so keys type into it.
        if (commandInput == null || !commandInput.hasFocus()) {
            int code = event.getKeyCode();

            // Up/Down and page scrolling through the rendered window of the list.
            if ((code == android.view.KeyEvent.KEYCODE_DPAD_DOWN || code == android.view.KeyEvent.KEYCODE_DPAD_UP ||
                 code == android.view.KeyEvent.KEYCODE_PAGE_DOWN || code == android.view.KeyEvent.KEYCODE_PAGE_UP) &&
                listContainer.hasFocus()) {

                // Up and Down step one item, PageUp and PageDown step 20.
                int step = 0;
                if (code == android.view.KeyEvent.KEYCODE_DPAD_DOWN) {
                    step = 1;
                } else if (code == android.view.KeyEvent.KEYCODE_DPAD_UP) {
                    step = -1;
                } else if (code == android.view.KeyEvent.KEYCODE_PAGE_DOWN) {
                    step = 20;
                } else {
                    step = -20;
                }

                int absStep = Math.abs(step);
                final java.util.ArrayList itemsRef = this.items;

                // The paging path: the target is computed in item indices, then clamped to the
                // list.
                if (absStep > 1) {
                    int count = listContainer.getChildCount();
                    int currentVisualIdx = 0;
                    // currentVisualIdx stays 0 when no row has focus, so a page counts from the
                    // top of the window.
                    for (int i = 0; i < count; i++) {
                        if (listContainer.getChildAt(i).hasFocus()) {
                            currentVisualIdx = i;
                            break;
                        }
                    }
                    // Clamped to [0, size-1]. Example: 130 items, offset 100, row 25 focused,
                    // PageDown gives min(129, 145), which is 129.
                    int targetDataIdx = Math.max(0, Math.min(itemsRef.size() - 1, scrollOffset + currentVisualIdx + step));
                    // If the target is already drawn, it just gets focus and nothing is rebuilt.
                    if (targetDataIdx >= scrollOffset && targetDataIdx < scrollOffset + count) {
                        View targetRow = listContainer.getChildAt(targetDataIdx - scrollOffset);
                        targetRow.requestFocus();
                        return true;
                    } else {
                        // Otherwise the window is recentred so the target lands about 30 rows in,
                        // with offset clamped to [0, size-60]. Example: 200 items, offset 0, row
                        // 50 focused, PageDown targets 70; offset becomes min(140, 40) = 40, rows
                        // 40–99 are drawn and child 30 is focused.
                        scrollOffset = Math.max(0, Math.min(Math.max(0, itemsRef.size() - 60), targetDataIdx - 30));
                        renderList(itemsRef);
                        View targetRow = listContainer.getChildAt(targetDataIdx - scrollOffset);
                        // getChildAt returns null when the index is past the drawn rows, for
                        // example on an empty list.
                        if (targetRow != null) targetRow.requestFocus();
                        return true;
                    }
                } else {
                    int count = listContainer.getChildCount();
                    int currentVisualIdx = -1;
                    for (int i = 0; i < count; i++) {
                        if (listContainer.getChildAt(i).hasFocus()) {
                            currentVisualIdx = i;
                            break;
                        }
                    }
                    // With no focused row, single steps fall through to the default focus
                    // handling.
                    if (currentVisualIdx >= 0) {
                        int targetDataIdx = scrollOffset + currentVisualIdx + step;
                        // At the first or last item the key falls through, and the default
                        // handling decides what happens.
                        if (targetDataIdx >= 0 && targetDataIdx < itemsRef.size()) {
                            int targetVisualIdx = currentVisualIdx + step;
                            // Stepping off the rendered rows: move the window and re-render.
                            if (targetVisualIdx < 0 || targetVisualIdx >= count) {
                                // Example: 200 items, offset 40, 60 rows drawn, child 59 (item 99)
                                // focused. Down targets item 100 at child 60, which is past the
                                // window, so offset becomes min(140, 70) = 70 and child 30 (item
                                // 100) is focused. Steps that stay inside the window fall through
                                // to the default focus movement.
                                scrollOffset = Math.max(0, Math.min(Math.max(0, itemsRef.size() - 60), targetDataIdx - 30));
                                renderList(itemsRef);
                                View targetRow = listContainer.getChildAt(targetDataIdx - scrollOffset);
                                if (targetRow != null) targetRow.requestFocus();
                                return true;
                            }
                        }
                    }
                }
            }

            // In PC folder view, Back climbs one folder instead of leaving the activity. At the
            // root folder browseUp leaves folder view.
            if (code == KeyEvent.KEYCODE_BACK && sourceIndex == 1 && browsePath != null) {
                browseUp();
                return true;
            }
            // 1 - 8 source tab shortcuts
            if (code >= KeyEvent.KEYCODE_1 && code <= KeyEvent.KEYCODE_8) {
                // KEYCODE_1 to KEYCODE_8 are consecutive, so the subtraction gives 0–7, the
                // sourceLabels index. Example: key 3 selects index 2.
                selectSource(code - KeyEvent.KEYCODE_1, true);
                return true;
            }
            // j = next item
            if (code == KeyEvent.KEYCODE_J) {
                moveFocus(1);
                return true;
            }
            // k = previous item
            if (code == KeyEvent.KEYCODE_K) {
                moveFocus(-1);
                return true;
            }
            // : or / = command input
            if (code == KeyEvent.KEYCODE_SEMICOLON || code == KeyEvent.KEYCODE_SLASH) {
                if (commandInput != null) {
                    // The field is focused, given a leading ':' and the cursor set after it, so
                    // typing continues straight into the command.
                    commandInput.requestFocus();
                    commandInput.setText(":");
                    commandInput.setSelection(commandInput.getText().length());
                    return true;
                }
            }
            // F = toggle favorite
            if (code == KeyEvent.KEYCODE_F) {
                if (focusedItem != null && "iptv_channel".equals(focusedItem.kind)) {
                    String url = focusedItem.url;
                    // Copied because the set SharedPreferences returns must not be changed in
                    // place.
                    HashSet<String> favs = new HashSet<>(getApplicationContext()
                        .getSharedPreferences("omarchy_iptv", 0)
                        .getStringSet("fav", new HashSet<>()));
                    // add returns false when the URL is already a favourite, and then it is
                    // removed, so the key toggles. For channel rows the URL is the channel's
                    // rawLine, the same value selectSource checks with contains.
                    boolean added = favs.add(url);
                    if (!added) favs.remove(url);

                    getApplicationContext().getSharedPreferences("omarchy_iptv", 0).edit()
                        .putStringSet("fav", favs).apply();
                    String msg = getString(added ? R.string.cin_gap4 : R.string.cin_gap6) + ": " + focusedItem.title;
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

                    // Re-render list to show favorite indicator
                    selectSource(6, false);
                }
                return true;
            }
            // g
            if (code == KeyEvent.KEYCODE_G) {
                // Shift tells G from g. Both jump to the last or first rendered row of the window,
                // not of the whole items list.
                if (event.isShiftPressed()) {
                    // G = last item
                    if (listContainer.getChildCount() > 0) {
                        listContainer.getChildAt(listContainer.getChildCount() - 1).requestFocus();
                    }
                } else {
                    // single g = first item
                    if (listContainer.getChildCount() > 0) {
                        listContainer.getChildAt(0).requestFocus();
                    }
                }
                return true;
            }
            // H = handoff focused item to PC mpv
            if (code == KeyEvent.KEYCODE_H) {
                if (focusedItem != null) {
                    // The focused entry's position, title and URL are passed to
                    // LinkService.sendAgentSpeech.
                    LinkService.sendAgentSpeech(focusedItem.position, focusedItem.title, focusedItem.url);
                    Toast.makeText(this, "Handoff to PC mpv: " + focusedItem.title, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            // P = play
            if (code == KeyEvent.KEYCODE_P) {
                // activateItem returns at once for a null entry, so P before any row is shown does
                // nothing.
                activateItem(focusedItem);
                return true;
            }
            // Q = queue focused item
            if (code == KeyEvent.KEYCODE_Q) {
                // showItemActions adds the focused entry to the up-next queue.
                showItemActions(focusedItem);
                return true;
            }
            // R or Menu = pulse the wordmark
            if (code == KeyEvent.KEYCODE_R || code == KeyEvent.KEYCODE_MENU) {
                if (wordmarkView != null) {
                    wordmarkView.animStart = SystemClock.uptimeMillis();
                    wordmarkView.invalidate();
                }
                return true;
            }
            // S = screensaver
            if (code == KeyEvent.KEYCODE_S) {
                startActivity(new Intent(this, ScreensaverPreviewActivity.class));
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Plays a YouTube id in YoutubeEmbedActivity when the embed player is on,
     * otherwise through YoutubeEmbedActivity.openVideo. Ids that do not
     * validate are ignored.
     */
    public final void playYoutube(String videoId, String title) {
        // Ids that fail OmarchyUtils.isVideoId start nothing.
        if (!OmarchyUtils.isVideoId(videoId)) {
            return;
        }
        // The setting is read from the config on every call, so a change takes effect on the next
        // play.
        if (isEmbedEnabled()) {
            startActivity(new Intent(this, YoutubeEmbedActivity.class)
                .putExtra("yt_id", videoId)
                .putExtra("yt_title", title));
        } else {
            YoutubeEmbedActivity.openVideo(this, videoId, title, true);
        }
    }

    public final boolean isEmbedEnabled() {
        JSONObject config = TvSettings.readConfigJson(this);
        JSONObject section = config.optJSONObject("cinemarchy");
        // Defaults to on when the cinemarchy section or its embedPlayer key is missing.
        return section == null || section.optBoolean("embedPlayer", true);
    }

    public final int dp(int value) {
        // Rounded to the nearest pixel. Example: at density 1.5, dp(9) = 13.5, which rounds to 14.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final TextView makeText(float sp, int color, String text, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        // The bold flag chooses between the two typefaces set in onCreate.
        view.setTypeface(bold ? boldTypeface : baseTypeface);
        return view;
    }

    public final void renderList(ArrayList<ListEntry> data) {
        // Every call rebuilds the whole window, including new listeners for each row. A removed
        // focused row would pass focus to the first focusable view, a source tab whose focus
        // handler switches the source, so the list itself holds focus until row 0 takes it back.
        boolean listFocused = listContainer.hasFocus();
        if (listFocused) {
            listContainer.setFocusable(true);
            listContainer.requestFocus();
        }
        listContainer.removeAllViews();
        ThemePalette theme = ThemePalette.current();

        // Only a window of 60 rows, starting at scrollOffset, is rendered.
        int end = Math.min(data.size(), scrollOffset + 60);
        for (int i = scrollOffset; i < end; i++) {
            ListEntry entry = data.get(i);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setFocusable(true);
            row.setPadding(dp(12), dp(9), dp(12), dp(9));
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
            rowParams.bottomMargin = dp(6);

            TextView badge = makeText(11.0f, theme.accent, entry.badge, true);
            badge.setPadding(0, 0, dp(10), 0);
            row.addView(badge);

            LinearLayout info = new LinearLayout(this);
            info.setOrientation(LinearLayout.VERTICAL);
            TextView title = makeText(14.0f, theme.brightForeground, entry.title, true);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            TextView subtitle = makeText(11.0f, theme.contrastText, entry.subtitle, false);
            subtitle.setSingleLine(true);
            subtitle.setEllipsize(TextUtils.TruncateAt.END);
            info.addView(title);
            info.addView(subtitle);
            row.addView(info, new LinearLayout.LayoutParams(0, -2, 1.0f));

            // The status column is added only when non-empty; status must be non-null, since
            // isEmpty is called on it.
            if (!entry.status.isEmpty()) {
                String statusLabel = entry.status + "  ";
                row.addView(makeText(11.0f, theme.green, statusLabel, false));
            }
            row.addView(makeText(13.0f, theme.cyan, "\u25B6", true));

            // Every row starts in the unfocused style.
            styleRow(row, false);
            row.setOnFocusChangeListener(new FocusChangeHandler2(1, this, entry));
            row.setOnClickListener(new ActionClickListener2(2, this, entry));
            listContainer.addView(row, rowParams);

            // The inspector is filled from the first drawn row, so after a render it and
            // focusedItem describe the entry at scrollOffset.
            if (i == scrollOffset) {
                showInspector(entry);
            }
        }
        if (listFocused && listContainer.getChildCount() > 0) {
            listContainer.getChildAt(0).requestFocus();
        }
        listContainer.setFocusable(false);
    }

    /** Adds the entry to the up-next queue, unless it is an IPTV or queue row. */
    public final void showItemActions(ListEntry entry) {
        // Entries without a URL, and IPTV or queue rows, are refused with a toast instead of being
        // queued.
        if (entry == null || entry.url == null || entry.url.isEmpty() ||
            entry.kind.startsWith("iptv_") || entry.kind.startsWith("queue_")) {
            Toast.makeText(this, R.string.cin_gap10, Toast.LENGTH_SHORT).show();
            return;
        }
        // The entry is handed to TvSettings.update inside a MultiHandler.
        TvSettings.update(this, new MultiHandler(2, entry));
        Toast.makeText(this, getString(R.string.home_gap7) + ": " + entry.title, Toast.LENGTH_SHORT).show();
    }

    public final void showInspector(ListEntry item) {
        // The letter-key actions use whichever entry was last shown here.
        focusedItem = item;
        stateView.setText(item.badge + "  \u00b7  " + item.group
            + (item.status.isEmpty() ? "" : "  \u00b7  " + item.status));
        titleView.setText(item.title);
        subtitleView.setText(item.subtitle);
        // The host is parsed for the detail line; a null URL gives a null host.
        String host = item.url == null ? null : Uri.parse(item.url).getHost();
        String kind = item.kind;
        String extra = item.extra;
        boolean live = item.live;
        if (extra == null || extra.isEmpty() || "youtube".equals(kind)) {
            extra = host == null ? "" : ((live ? getString(R.string.cin_gap1) + " \u00b7 " : "") + host);
        }
        detailView.setText(extra
            + (extra.isEmpty() ? "" : "\n")
            + "[OK] " + getString(R.string.cin_gap8)
            + "  \u00b7  [Q] " + getString(R.string.cin_gap10)
            + "  \u00b7  [H] \u2192 PC mpv");
        // Visibility is reapplied on every call from hintVisible.
        hintView.setVisibility(hintVisible ? View.VISIBLE : View.GONE);

        // The item's own doc, else its resume progress, else its group and kind.
        if (!item.doc.isEmpty()) {
            hintView.setText(item.doc);
        } else {
            // Resume progress is looked up only for non-live rows with a URL. Element 0 is shown
            // as the elapsed time and element 1 as the total.
            double[] live60 = null; if (item.url != null && !item.live) { live60 = TvHelpers.getResumeProgress(this, item.url); }
            if (live60 != null) {
                String bar = TvHelpers.progressBar(this, item.url);
                hintView.setText("\u2500 " + String.format(getString(R.string.home_gap1),
                    HomeUtils.formatDuration(live60[0]))
                    + " \u2500\n" + bar + "  " + HomeUtils.formatDuration(live60[0])
                    + " / " + HomeUtils.formatDuration(live60[1]));
            } else {
                // With no doc and no progress, the hint shows the group heading plus either the
                // live label or the raw kind string.
                hintView.setText("\u2500 " + item.group + " \u2500\n"
                    + (live ? getString(R.string.cin_gap1) : kind));
            }
        }
    }

    public final void updateStatus() {
        if (statusView == null) {
            return;
        }
        // Only the spinner glyph changes between calls; the rest of the status text is fixed.
        String spinner = spinnerFrames[framePhase % 4];
        statusView.setText(spinner + " 35mm  [ mpv handoff"
            + ": Super+Shift+Alt+T \u00b7 ambilight: " + "cinema"
            + " \u00b7 8s saver ]");
    }

    public final void styleRow(LinearLayout row, boolean focused) {
        ThemePalette theme = ThemePalette.current();
        // A new drawable is built on each call. Focused rows get the selection fill and a 2 dp
        // active border; others get the dark background at 75 % alpha and a 1 dp inactive border.
        GradientDrawable bg = new GradientDrawable();
        int fill;
        if (focused) {
            fill = theme.selection;
        } else {
            fill = ThemePalette.withAlpha(0.75f, theme.darkerBackground);
        }
        bg.setColor(fill);
        int stroke = focused ? theme.hyprlandActiveStart : theme.hyprlandInactive;
        bg.setStroke(dp(focused ? 2 : 1), stroke);
        row.setBackground(bg);
    }

    public final LinearLayout makePanel(ThemePalette theme, String label) {
        // Vertical panel at 86 % alpha with a 2 dp active border. The label is its first child, so
        // whatever callers add goes below it.
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(14);
        panel.setPadding(padding, dp(12), padding, dp(12));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(ThemePalette.withAlpha(0.86f, theme.background));
        bg.setStroke(dp(2), theme.hyprlandActiveStart);
        panel.setBackground(bg);
        panel.addView(makeText(12.0f, theme.accent, label, true));
        return panel;
    }

    // ---- @dhh37 channel feed -------------------------------------------

    /** Loads the feed in the background (cached in dhh37-feed.xml) and re-arms the 6 h check. */
    public final void refreshFeed(boolean onlyIfStale) {
        // -1 marks "not yet read", so the config is read once. A missing section or key gives 0,
        // which makes selectSource use its 14-day rule for NEW.
        if (lastSeenUpload < 0) {
            JSONObject config = TvSettings.readConfigJson(this);
            JSONObject section = config.optJSONObject("cinemarchy");
            lastSeenUpload = section == null ? 0 : section.optLong("dhhLastSeen", 0);
        }
        // Each call pushes the next check a full 6 h out: 6 × 60 × 60 × 1000 = 21,600,000 ms.
        uiHandler.removeCallbacks(feedRefreshTask);
        uiHandler.postDelayed(feedRefreshTask, 6 * 60 * 60 * 1000L);
        // The reschedule above still happens while a load is running; only the new load is
        // skipped.
        if (feedLoading) {
            return;
        }
        feedLoading = true;
        // The cache file in the app cache directory and the onlyIfStale flag go to the background
        // task.
        File cache = new File(getCacheDir(), "dhh37-feed.xml");
        LightHubs.post(new BackgroundTask2(this, cache, onlyIfStale, 1));
    }

    public static byte[] fetchFeedBytes() throws IOException {
        // Blocking network I/O; Android throws NetworkOnMainThreadException if this runs on the
        // main thread.
        HttpURLConnection connection = (HttpURLConnection) new URL(FEED_URL).openConnection();
        // Waits 6 s to connect and 12 s between reads before failing with an IOException.
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(12000);
        connection.setRequestProperty("User-Agent", "DorraVio (Android TV launcher)");
        try {
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                int n;
                // read returns -1 at the end of the stream, and the loop stops on any count that
                // is not positive.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    // 2 << 20 is 2,097,152 bytes. A larger body throws before toByteArray, so a
                    // huge response never reaches the parser.
                    if (out.size() > 2 << 20) {
                        throw new IOException("too large");
                    }
                }
                return out.toByteArray();
            }
        } finally {
            // The connection is released on success and on failure alike.
            connection.disconnect();
        }
    }

    /**
     * One dialog serves both the playlist and the EPG URL; the flag picks the texts and travels
     * with the field to ChatSendListener.
     */
    public final void showAddDialog(final boolean epg) {
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint(epg ? "https://example.com/epg.xml.gz"
            : "https://example.com/playlist.m3u8");
        // A null negative listener just dismisses the dialog.
        new AlertDialog.Builder(this)
            .setTitle(epg ? "XMLTV EPG URL" : "Add M3U / M3U8 playlist URL")
            .setMessage(epg ? "Optional XMLTV (.xml or .xml.gz) for Now/Next."
                : "Only streams you have the legal right to watch.")
            .setView(input)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, new ChatSendListener(this, input, epg, 0))
            .show();
    }

    /** Loads the configured playlists and EPG in the background. */
    public final void loadIptvChannels(JSONObject config) {
        ArrayList playlists = IntArrays.parsePlaylists(config);
        JSONObject iptv = IntArrays.iptvSection(config);
        String epg = iptv == null ? "" : iptv.optString("epg", "").trim();
        // An EPG entry that fails isValidUrl becomes an empty string, so no EPG URL is passed on.
        String epgUrl = IntArrays.isValidUrl(epg) ? epg : "";
        JSONObject iptvAgain = IntArrays.iptvSection(config);
        String configuredUa = iptvAgain == null ? "" : iptvAgain.optString("userAgent", "").trim();
        // Used when no user agent is configured.
        String ua = "VLC/3.0.20 LibVLC/3.0.20";
        if (!configuredUa.isEmpty()) {
            // Line breaks would corrupt the HTTP header.
            String cleaned = configuredUa.replace('\r', ' ').replace('\n', ' ').trim();
            // A value made only of spaces and line breaks, such as "\r\n", ends up empty and the
            // default stays.
            if (!cleaned.isEmpty()) {
                ua = cleaned;
            }
        }
        // Set before posting, so a render that happens meanwhile sees the flag and starts no
        // second load.
        epgFetching = true;
        LightHubs.post(new MultiTask(
            this, playlists, ua, epgUrl, 0));
    }

    public final void selectSource(int sourceIdx, boolean moveFocus) {
        // Set first; onEvent and onResume read it to decide whether to re-render.
        sourceIndex = sourceIdx;
        for (int i = 0; i < sourceViews.size(); i++) {
            TextView view = sourceViews.get(i);
            // Selected marks the current source; focus is taken from the view itself.
            boolean selectedAndFocused = (i == sourceIndex);
            styleSourceTab(view, selectedAndFocused, view.hasFocus(), sourceLabels[i]);
        }

        ArrayList<ListEntry> listItems = new ArrayList<>();
        // The config is read once per render and shared by every branch.
        JSONObject config = TvSettings.readConfigJson(this);
        JSONObject cinemarchySection = config.optJSONObject("cinemarchy");

        if (sourceIdx == 0) { // @dhh37 . Omarchy feed
            // Marks the feed as shown, which lets onPause advance the last-seen time.
            feedShown = true;
            long now = System.currentTimeMillis();
            List<FeedVideo> videos = feedEntries;
            boolean embedOn = isEmbedEnabled();
            String playAction = embedOn ? "Plays inside Cinemarchy (official YouTube embed); falls back to the YouTube app"
                : "Opens in the YouTube app";
            String refreshStatus;
            // Loading takes priority, then the empty-feed offline text, then the age of the last
            // update.
            if (feedLoading) {
                refreshStatus = "checking the feed\u2026";
            } else if (videos.isEmpty()) {
                refreshStatus = feedSource.isEmpty() ? "curated list" : "offline: curated list (" + feedSource + ")";
            } else {
                long updatedAt = feedUpdatedAt;
                String age = "just now";
                if (updatedAt > 0) {
                    // Integer minutes since the update. Example: 45 gives "45 min ago", 95 and 119
                    // both give "1 h ago", and under a minute stays "just now".
                    long minutes = Math.max(0L, (now - updatedAt) / 60000L);
                    if (minutes >= 1) {
                        age = minutes < 60 ? minutes + " min ago" : (minutes / 60) + " h ago";
                    }
                }
                refreshStatus = "feed updated " + age;
            }
            // The header row's kind makes OK call refreshFeed(true).
            listItems.add(new ListEntry(
                "@dhh37 \u00b7 " + (videos.isEmpty()
                    ? "curated" : videos.size() + " from the feed"),
                refreshStatus + " \u00b7 OK refresh \u00b7 :embed " + (embedOn ? "off" : "on"),
                "Channel", "[@dhh37]", "https://www.youtube.com/@dhh37/videos", null,
                "dhh_refresh", false, "",
                "\u2500 @dhh37 channel \u2500\nFeed: youtube.com/feeds/videos.xml?channel_id=UCUkM9uMpWatT7gVWShgtKFw\n"
                    + "Checked on open and every 6 h, cached; "
                    + "NEW = newer than the last upload you saw.\n"
                    + "Links and metadata only: nothing is downloaded.",
                0));

            // Hand-picked Omarchy uploads, shown even when offline and merged with the feed.
            String[][] featured = new String[][]{
                {"F7fe9pa8OeE", "Omarchy Quattro"},
                {"jgSjG0IYw4o", "Omarchy running on 2011 X220 2GB RAM (with room to spare)"},
                {"sMxskir7Rug", "Omacon Keynote"},
                {"jqDZy2zaxcE", "Tmux comes to the next Omarchy"},
                {"L3EafsSCv80", "Omarchy 3"},
                {"TcHY0AEd2Uw", "Omarchy 2.0"},
                {"I5Mnni7cea8", "Omarchy"},
                {"Cft6mZDzIng", "Omarchy: The Unified Menu System"},
                {"YRqHxBY3wps", "Omarchy: Install extra theme"},
                {"P9qzvCkqLAA", "Omarchy: Change font"},
                {"c8sJ2gmA_Zo", "Omarchy: Change background"},
            };
            // Curated entries get publish time 0, so they are never NEW and show "curated" instead
            // of a date.
            ArrayList<FeedVideo> curated = new ArrayList<>();
            for (String[] f : featured) {
                curated.add(new FeedVideo(f[0], f[1],
                    OmarchyUtils.videoUrl(f[0]),
                    "https://i.ytimg.com/vi/" + f[0] + "/hqdefault.jpg", 0));
            }
            // Feed first, curated after, id-deduped.
            ArrayList<FeedVideo> merged = new ArrayList<>();
            // Feed entries go in first, so when an id appears in both lists the feed's copy is
            // kept and the curated one dropped.
            HashSet<String> seen = new HashSet<>();
            for (FeedVideo v : videos) {
                if (seen.add(v.id)) {
                    merged.add(v);
                }
            }
            for (FeedVideo v : curated) {
                if (seen.add(v.id)) {
                    merged.add(v);
                }
            }
            for (FeedVideo v : merged) {
                long seenWatermark = lastSeenUpload;
                // NEW: newer than the last seen upload, or from the last 14 days if none was seen.
                boolean isNew = v.publishedMillis > 0
                    && (seenWatermark > 0
                        ? v.publishedMillis > seenWatermark
                        : v.publishedMillis > now - 14L * 86400000L);
                // A date such as "5 Mar 2024" in the device locale; a new formatter is made per
                // entry.
                String published = v.publishedMillis > 0
                    ? new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(new Date(v.publishedMillis))
                    : "curated";
                // youtube kind with the video id in extra, which activateItem and showInspector
                // both read.
                listItems.add(new ListEntry(
                    v.title, "@dhh37 \u00b7 " + published + " \u00b7 " + playAction,
                    "Omarchy Official", isNew ? "[NEW]" : "[@dhh37]",
                    v.link, v.id, "youtube", false, "",
                    "\u2500 tutorial mode \u00b7 chapters \u2500\n"
                        + (embedOn ? "Inside Cinemarchy: 1-4 jump to 0/25/50/75 %, \u2190/\u2192 \u00b130 s (seekTo).\n"
                        : "Turn on :embed to play here with chapter jumps (seekTo).\n")
                        + "Thumbnail: " + v.thumbnail + "\nLink: " + v.link,
                    0));
            }
            // A service row with no package, so activateItem goes straight to its URL.
            listItems.add(new ListEntry("Omarchy Manual (omarchy.org)",
                "Official Omarchy documentation in the WebApp",
                "Documentation", "[DOCS]", "https://omarchy.org",
                null, "service", false, "",
                "\u2500 tutorial mode \u00b7 quick reference \u2500\n"
                    + "$ curl -fsSL https://omarchy.org/install | bash\n"
                    + "$ omarchy-tv pair             # Pair PC with DorraVio",
                0));
        } else if (sourceIdx == 1) { // Linked PC
            // Null browsePath shows the hub; any other value, "" included, shows a folder listing.
            if (browsePath == null) {
                String titleHub = "\uD83D\uDCC1 " + getString(R.string.home_gap3);
                String hub = getString(R.string.cin_gap12);
                // pc_root: OK calls browseDir("") and starts browsing at the PC's root.
                listItems.add(new ListEntry(titleHub, "~/Videos \u00b7 ~/Music \u00b7 ~/Pictures \u00b7 ~/Downloads",
                    hub, "[DIR]", "", null, "pc_root", false, "", "", 0));
                JSONArray fromPc = cinemarchySection == null ? null : cinemarchySection.optJSONArray("fromPc");
                int shown = 0;
                // At most 10 sent items are shown. The counter also advances past non-object
                // slots, so those count towards the 10.
                while (fromPc != null && shown < fromPc.length() && shown < 10) {
                    JSONObject item = fromPc.optJSONObject(shown);
                    if (item != null) {
                        String url = item.optString("url", "");
                        // Sends through the /cast/ relay were streamed live and cannot be replayed.
                        boolean streaming = !url.isEmpty() && !url.contains("/cast/");
                        String from = item.optString("from", "PC");
                        String title = item.optString("title", "Untitled");
                        // Items that cannot be replayed get kind noop and an empty URL, so OK does
                        // nothing on them.
                        String st = streaming
                            ? ("Sent from " + from + (item.has("subs") ? " \u00b7 subtitles" : ""))
                            : ("Sent from " + from + " \u00b7 streamed live, re-send with: omarchy-tv send");
                        // Progress bars and resume positions are looked up only for replayable
                        // items.
                        String bar = streaming ? TvHelpers.progressBar(this, url) : "";
                        double pos = 0;
                        if (streaming) {
                            double[] resume = TvHelpers.getResumeProgress(this, url);
                            pos = resume != null ? resume[0] : 0;
                        }
                        listItems.add(new ListEntry(title, st, "From PC", "[FROM PC]", streaming ? url : "", null,
                            streaming ? "video" : "noop", false, bar,
                            "$ omarchy-tv send <file|url> [--sub file.srt] [--queue]", pos));
                    }
                    shown++;
                }
                JSONArray cinemarchyArr = cinemarchySection == null ? null : cinemarchySection.optJSONArray("library");
                int i = 0;
                while (cinemarchyArr != null && i < cinemarchyArr.length()) {
                    JSONObject item = cinemarchyArr.optJSONObject(i);
                    if (item != null) {
                        String t = item.optString("title", "").trim();
                        String u = item.optString("url", "").trim();
                        // Library items need both a title and a URL after trimming. A saved resume
                        // position, when one exists, overrides the position stored in the config.
                        if (!t.isEmpty() && !u.isEmpty()) { double pos = item.optDouble("position", 0); String bar100 = TvHelpers.progressBar(this, u); double[] r100 = TvHelpers.getResumeProgress(this, u); if (r100 != null) { pos = r100[0]; } listItems.add(new ListEntry(t, item.optString("subtitle", "Synced from Omarchy Linux PC"), item.optString("category", "PC Library"), item.optString("badge", "[PC]"), u, null, item.optString("kind", "video"), item.optBoolean("live", false), bar100, "", pos)); }
                    }
                    i++;
                }
                // After the library come the bundled test clip and then the sample films, each
                // with its own resume position.
                listItems.add(buildTestClip());
                for (int i2 = 0; i2 < sampleVideos.length; i2++) {
                    String title = sampleVideos[i2][0];
                    String subtitle = getString(R.string.home_gap5);
                    String category = getString(R.string.cin_gap11);
                    String sampleUrl = sampleVideos[i2][1];
                    String bar101 = TvHelpers.progressBar(this, sampleUrl);
                    double[] r101 = TvHelpers.getResumeProgress(this, sampleVideos[i2][1]);
                    listItems.add(new ListEntry(title, subtitle, category, "[OPEN]", sampleUrl, null, "video", false, bar101, "", r101 == null ? 0.0 : r101[0]));
                }
            } else {
                // Inside a folder on the PC: '..' + the media_list answer.
                {
                    listItems = new ArrayList<>();
                    // The '..' row has kind pc_up, which activateItem sends to browseUp; its
                    // subtitle shows the current path.
                    listItems.add(new ListEntry(getString(R.string.cin_gap5), "/" + browsePath, "PC", "[..]", "", null, "pc_up", false, "", "", 0));
                    JSONObject reply = pcListing;
                    // A null reply means the media_list request is still out, so a single loading
                    // row is shown.
                    if (reply == null) {
                        listItems.add(new ListEntry(getString(R.string.home_gap10), "", "PC", "[\u2026]", "", null, "noop", false, "", "", 0));
                    } else {
                        // An error becomes its own row, and any dirs or files in the same reply
                        // are still listed after it.
                        if (reply.has("error")) {
                            listItems.add(new ListEntry(reply.optString("error"), "", "PC", "[!]", "", null, "noop", false, "", "", 0));
                        }
                        JSONArray listing10 = reply.optJSONArray("dirs");
                        JSONArray listing11 = reply.optJSONArray("files");
                        int i11 = 0;
                        while (listing10 != null && i11 < listing10.length()) { JSONObject dir10 = listing10.optJSONObject(i11); if (dir10 != null) { listItems.add(new ListEntry(dir10.optString("name") + "/", "", "PC", "[DIR]", dir10.optString("path"), null, "pc_dir", false, "", "", 0)); }; i11++; };
                        i11 = 0;
                        while (listing11 != null && i11 < listing11.length()) { JSONObject file10 = listing11.optJSONObject(i11); if (file10 != null) { String kind10 = file10.optString("kind"); listItems.add(new ListEntry(file10.optString("name"), Math.round(file10.optLong("size") / 1.048576E06) + " MB \u00b7 " + kind10, "PC", "video".equals(kind10) ? "[\u25B6]" : "audio".equals(kind10) ? "[\u266A]" : "[IMG]", file10.optString("path"), null, "pc_file", false, "", "omarchy-pc:/" + file10.optString("path"), 0)); }; i11++; };
                        // The empty-folder row appears only when both arrays are missing or empty
                        // and there is no error.
                        if ((listing10 == null || listing10.length() == 0) && (listing11 == null || listing11.length() == 0) && !reply.has("error")) {
                            listItems.add(new ListEntry(getString(R.string.cin_gap17), "", "PC", "[ ]", "", null, "noop", false, "", "", 0));
                        }
                    }
                }
            }
        } else if (sourceIdx == 2) { // PC mpv -> TV Handoff
            JSONObject lastHandoffObj = cinemarchySection == null ? null : cinemarchySection.optJSONObject("lastHandoff");
            // A resume row is added only when the last handoff has a URL; its position defaults to
            // 0.
            if (lastHandoffObj != null && !lastHandoffObj.optString("url").isEmpty()) {
                double pos44 = lastHandoffObj.optDouble("position", 0);
                String title44 = "Resume: " + lastHandoffObj.optString("title", "PC mpv Stream");
                String subtitle44 = "Handed off @ " + HomeUtils.formatDuration(pos44) + " (" + lastHandoffObj.optString("direction", "pc_to_tv") + ")";
                String url44 = lastHandoffObj.optString("url");
                String status44 = "\u25B6 " + HomeUtils.formatDuration(pos44);
                String detail44 = "\u2500 active mpv handoff state \u2500\n"
                    + "Position: " + HomeUtils.formatDuration(pos44) + " (" + Math.round(pos44) + "s)\n"
                    + "Press [OK] to resume on TV or [H] to send back to PC mpv.";
                // Kind video, so OK opens the cast player with cast.position set to the handoff
                // position.
                listItems.add(new ListEntry(title44, subtitle44, "mpv Handoff", "[RESUME]", url44, null, "video", false, status44, detail44, pos44));
            }
            // The two guide rows are noop and only explain the handoff directions.
            listItems.add(new ListEntry("PC mpv \u2192 TV", "$ omarchy-tv handoff   \u00B7   Super + Shift + Alt + T",
                "mpv Handoff", "[PC\u2192TV]", "", null, "noop", false, "",
                "\u2500 pc -> tv mpv handoff \u2500\n"
                    + "Keybind: Super + Shift + Alt + T\n"
                    + "CLI:     $ omarchy-tv handoff\n"
                    + "The TV resumes where mpv was.",
                0));
            listItems.add(new ListEntry("TV \u2192 PC mpv", "[H] " + getString(R.string.cin_gap8) + " \u00B7 $ omarchy-tv handoff --back",
                "mpv Handoff", "[TV\u2192PC]", "", null, "noop", false, "",
                "\u2500 tv -> pc mpv handoff \u2500\n"
                    + "Press [H] on any item here or during playback,\n"
                    + "or run `$ omarchy-tv handoff --back` on your PC.",
                0));
        } else if (sourceIdx == 3) { // Streaming Services
            int beforeCnt = listItems.size();
            // Each service row keeps its package name in extra; addIfInstalled checks that package
            // and activateItem launches it.
            addIfInstalled(listItems, new ListEntry("Jellyfin Media Server", "Self-hosted cinema & TV server (LAN / WebApp)",
                "Self-Hosted", "[JELLYFIN]", "https://jellyfin.org", "org.jellyfin.androidtv", "service", false, "", "", 0));
            addIfInstalled(listItems, new ListEntry("Plex", "Personal media server & live channels",
                "Media Server", "[PLEX]", "https://app.plex.tv", "com.plexapp.android", "service", false, "", "", 0));
            addIfInstalled(listItems, new ListEntry("Stremio", "Unified streaming hub & add-ons",
                "Media Center", "[STREMIO]", "https://web.stremio.com", "com.stremio.one", "service", false, "", "", 0));
            addIfInstalled(listItems, new ListEntry("YouTube", "Native Android TV app or WebApp",
                "Streaming", "[YT]", "https://www.youtube.com/tv", "com.google.android.youtube.tv", "service", false, "", "", 0));
            addIfInstalled(listItems, new ListEntry("Netflix", "Cinema & series streaming",
                "Streaming", "[NETFLIX]", "https://www.netflix.com", "com.netflix.ninja", "service", false, "", "", 0));
            // The x_app row is added unconditionally, without a package check.
            listItems.add(new ListEntry("X", "x.com \u00b7 videos, the remote mapped to X's keys",
                "Social", "[X]", "", null, "x_app", false, "", "", 0));
            addIfInstalled(listItems, new ListEntry("Prime Video", "Amazon Prime cinema & live sports",
                "Streaming", "[PRIME]", "https://www.primevideo.com", "com.amazon.amazonvideo.livingroom", "service", false, "", "", 0));
            addIfInstalled(listItems, new ListEntry("Disney+", "Disney, Pixar, Marvel, Star Wars",
                "Streaming", "[DISNEY+]", "https://www.disneyplus.com", "com.disney.disneyplus", "service", false, "", "", 0));
            addIfInstalled(listItems, new ListEntry("Apple TV+", "Apple Original films & series",
                "Streaming", "[APPLETV]", "https://tv.apple.com", "com.apple.atve.androidtv.appletv", "service", false, "", "", 0));
            addIfInstalled(listItems, new ListEntry("Twitch", "Live coding, gaming & creator streams",
                "Live Stream", "[TWITCH]", "https://www.twitch.tv", "tv.twitch.android.app", "service", false, "", "", 0));
            addIfInstalled(listItems, new ListEntry("Crunchyroll", "Anime simulcasts & cinema",
                "Anime", "[ANIME]", "https://www.crunchyroll.com", "com.crunchyroll.crunchyroid", "service", false, "", "", 0));
            addIfInstalled(listItems, new ListEntry("RaiPlay", "Italian live TV & cinema on demand",
                "Broadcaster", "[RAI]", "https://www.raiplay.it", "it.rainet.androidtv", "service", false, "", "", 0));
            if (listItems.size() == beforeCnt) {
                String subpl59 = new StringBuilder(getString(R.string.home_gap9)).toString();
                listItems.add(new ListEntry(subpl59, "", "", "[ ]", "", null, "noop", false, "", "", 0));
            }
        } else if (sourceIdx == 4) { // System Live TV
            // A single live row whose kind makes activateItem open the system channel list.
            listItems.add(new ListEntry("System Live TV (DVB-T2 / S2 / HDMI Tuner)", "Opens native Android TV hardware tuner",
                "Hardware Tuner", "[TUNER]", "", null, "livetv_sys", true, "\u25CF LIVE", "", 0));
        } else if (sourceIdx == 5) { // Custom Snippets
            // Only snippets with both a title and a URL after trimming are listed, each with
            // status LOOP.
            JSONArray snippetsArr = cinemarchySection == null ? null : cinemarchySection.optJSONArray("snippets");
            if (snippetsArr != null) {
                for (int j = 0; j < snippetsArr.length(); j++) {
                    JSONObject snippet = snippetsArr.optJSONObject(j);
                    if (snippet == null) continue;
                    String title = snippet.optString("title", "").trim();
                    String url = snippet.optString("url", "").trim();
                    if (!title.isEmpty() && !url.isEmpty()) {
                        String subtitle = snippet.optString("subtitle", "Custom Video Snippet");
                        String category = snippet.optString("category", "Snippet");
                        String badge = snippet.optString("badge", "[SNIP]");
                        listItems.add(new ListEntry(title, subtitle, category, badge, url, null, "video", false, "LOOP", "", 0));
                    }
                }
            }
            // The bundled test clip always comes last.
            listItems.add(buildTestClip());
        } else if (sourceIdx == 6) { // IPTV M3U/M3U8 Playlists
            listItems = new ArrayList<>();
            ArrayList playlists = IntArrays.parsePlaylists(config);
            JSONObject iptvSection = IntArrays.iptvSection(config);
            String epgUrl = iptvSection == null ? "" : iptvSection.optString("epg", "").trim();
            // An invalid EPG URL is treated as unset, both in the title and in the row's URL.
            if (!IntArrays.isValidUrl(epgUrl)) {
                epgUrl = "";
            }
            String setupSubtitle = playlists.isEmpty()
                ? "User-supplied playlists only \u00b7 or push via: omarchy-tv iptv add <url>"
                : playlists.size() + " playlist(s) configured";
            // OK on this row opens the playlist dialog, and on the next row the EPG dialog.
            listItems.add(new ListEntry(getString(R.string.cin_gap3), setupSubtitle, "IPTV Setup", "[+M3U]", "", null,
                "iptv_add", false, "",
                "$ omarchy-tv iptv add https://example.com/channels.m3u8 --name \"Home\"\n$ omarchy-tv iptv list",
                0));
            String epgTitle = "XMLTV EPG URL: " + (epgUrl.isEmpty() ? "(optional, not set)" : epgUrl);
            listItems.add(new ListEntry(epgTitle, "Shows Now / Next programme in the right pane (.xml or .xml.gz)",
                "IPTV EPG", "[EPG]", epgUrl, null, "iptv_epg", false, "",
                "$ omarchy-tv iptv add <m3u-url> --epg https://example.com/guide.xml.gz", 0));
            if (!playlists.isEmpty()) {
                // The load starts only when playlists exist, the channel cache is empty and no
                // load is running. This render shows the cache as it is now, possibly empty.
                if (iptvChannels.isEmpty() && !epgFetching) {
                    loadIptvChannels(config);
                }
                ArrayList<ChannelEntry> channels = iptvChannels;
                // Favourite channel URLs; rows are matched by rawLine.
                HashSet<String> favorites = new HashSet<>(getApplicationContext()
                    .getSharedPreferences("omarchy_iptv", 0)
                    .getStringSet("fav", new HashSet<>()));
                ArrayList groups = M3uParser.getGroupTitles(channels);
                String groupTitle = String.format(getString(R.string.home_gap2), iptvGroup) + " \u00b7 "
                    + (epgFetching ? getString(R.string.home_gap10) : channels.size() + " ch");
                String groupHint = "Press OK to cycle: ALL -> \u2605 FAV -> " + TextUtils.join(" -> ", groups);
                listItems.add(new ListEntry(groupTitle, groupHint, "IPTV Groups", "[GRP]", "", null, "iptv_group",
                    false, "", "", 0));
                // A LAST row repeats the channel stored under "prev" at the top, outside the group
                // filter, so that channel can appear twice.
                String lastUrl = getApplicationContext().getSharedPreferences("omarchy_iptv", 0)
                    .getString("prev", "");
                if (!lastUrl.isEmpty()) {
                    for (ChannelEntry ch : channels) {
                        if (lastUrl.equals(ch.rawLine)) {
                            listItems.add(buildChannelItem(ch, favorites.contains(ch.rawLine), "\u21BA LAST"));
                            break;
                        }
                    }
                }
                for (ChannelEntry ch : channels) {
                    boolean isFav = favorites.contains(ch.rawLine);
                    // An empty group counts as "Other" for filtering, while buildChannelItem shows
                    // it as "Live".
                    String group = ch.groupTitle.isEmpty() ? "Other" : ch.groupTitle;
                    // ★ FAV keeps only favourites, ALL keeps everything, and any other value needs
                    // an exact group match. Example: with iptvGroup "News" only channels whose
                    // group is "News" remain.
                    if ("\u2605 FAV".equals(iptvGroup) && !isFav
                        || !"ALL".equals(iptvGroup) && !"\u2605 FAV".equals(iptvGroup) && !iptvGroup.equals(group)) {
                        continue;
                    }
                    listItems.add(buildChannelItem(ch, isFav, "\u25CF LIVE"));
                }
            }
        } else if (sourceIdx == 7) { // queue.up-next Queue
            listItems = new ArrayList<>();
            JSONArray queueArr = cinemarchySection == null ? null : cinemarchySection.optJSONArray("queue");
            if (queueArr != null && queueArr.length() != 0) {
                for (int q = 0; q < queueArr.length(); q++) {
                    JSONObject entry = queueArr.optJSONObject(q);
                    if (entry == null) continue;
                    String title = entry.optString("title", "Stream");
                    // The subtitle falls back to the URL and gets " · CC" when the entry has
                    // subtitles.
                    String subtitle = entry.optString("subtitle", entry.optString("url"))
                        + (entry.optString("subs", "").isEmpty() ? "" : " \u00B7 CC");
                    int number = q + 1;
                    String url = entry.optString("url", "");
                    boolean live = entry.optBoolean("live");
                    String bar = TvHelpers.progressBar(this, entry.optString("url", ""));
                    // The stored pos is replaced by the resume position when one exists.
                    double pos = entry.optDouble("pos", 0);
                    double[] resume = TvHelpers.getResumeProgress(this, url);
                    if (resume != null) {
                        pos = resume[0];
                    }
                    ListEntry queued = new ListEntry(title, subtitle, "Up-Next #" + number, "[#" + number + "]", url,
                        null, "queue_item", live, bar, "# [OK] play queue from here \u00B7 [CH+/CH-] skip", pos);
                    // Set after construction; playList forwards it in the list's subs array.
                    queued.subs = entry.optString("subs", "");
                    listItems.add(queued);
                }
                // The clear row's title carries the queue length.
                String clearTitle = getString(R.string.cin_gap0) + " (" + queueArr.length() + ")";
                listItems.add(new ListEntry(clearTitle, "", "Up-Next Queue", "[CLEAR]", "", null, "queue_clear", false,
                    "", "", 0));
            } else {
                // An empty queue shows one noop row that points at Q and :queue.
                listItems.add(new ListEntry(getString(R.string.cin_gap7), "[Q] \u00B7 :queue", "Up-Next Queue",
                    "[EMPTY]", "", null, "noop", false, "", "", 0));
            }
        }

        // items is replaced wholesale and the window reset to the top, so every source switch
        // starts at row 0.
        items.clear();
        items.addAll(listItems);
        scrollOffset = 0;
        renderList(listItems);
        // Row 0 gets focus only when the caller asks for it.
        if (moveFocus && listContainer.getChildCount() > 0) {
            listContainer.getChildAt(0).requestFocus();
        }
    }

    public final void addIfInstalled(ArrayList<ListEntry> list, ListEntry entry) {
        PackageManager packageManager = getPackageManager();
        String pkg = entry.extra;
        // The leanback launch intent is tried first, then the regular one. Rows with a null
        // package, or with neither intent, are left out.
        if (pkg != null && (packageManager.getLeanbackLaunchIntentForPackage(pkg) != null || packageManager.getLaunchIntentForPackage(pkg) != null)) {
            list.add(entry);
        }
    }

    public final void activateItem(ListEntry item) {
        // Null entries and noop rows do nothing.
        if (item == null || "noop".equals(item.kind)) {
            return;
        }
        if ("x_app".equals(item.kind)) {
            AmbilightClient.sendAmbilightSettings(this);
            // Opens the WebApp with a desktop user agent, clearing activities above any existing
            // instance.
            startActivity(new Intent(this, WebAppActivity.class)
                .putExtra("id", "x")
                .putExtra("name", "X")
                .putExtra("url", "https://x.com/home")
                .putExtra("ua", "desktop")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            return;
        }
        // PC browsing and the IPTV / queue actions.
        if ("pc_root".equals(item.kind)) {
            // The PC root is the empty path.
            browseDir("");
            return;
        }
        if ("pc_dir".equals(item.kind)) {
            browseDir(item.url);
            return;
        }
        if ("pc_up".equals(item.kind)) {
            browseUp();
            return;
        }
        if ("pc_file".equals(item.kind)) {
            // Playing a PC file needs a live link; otherwise a toast is shown and nothing is sent.
            if (!LinkService.isPcConnected()) {
                Toast.makeText(this, R.string.home_gap6, Toast.LENGTH_SHORT).show();
                return;
            }
            AmbilightClient.sendAmbilightSettings(this);
            LinkService.sendSpoken(0.0, "media_play", item.url); // item.url = PC path
            Toast.makeText(this, R.string.home_gap11, Toast.LENGTH_SHORT).show();
            return;
        }
        if ("iptv_add".equals(item.kind)) {
            showAddDialog(false);
            return;
        }
        if ("iptv_epg".equals(item.kind)) {
            showAddDialog(true);
            return;
        }
        // The cycle order is ALL, ★ FAV, then each group title. Example with groups [News, Sport]:
        // ALL → ★ FAV → News → Sport → ALL. A value no longer in the list has indexOf -1, and (-1
        // + 1) % n = 0 sends it back to ALL.
        if ("iptv_group".equals(item.kind)) {
            ArrayList<String> groups = new ArrayList<>();
            groups.add("ALL");
            groups.add("\u2605 FAV");
            groups.addAll(M3uParser.getGroupTitles(iptvChannels));
            iptvGroup = groups.get((groups.indexOf(iptvGroup) + 1) % groups.size());
            // Re-rendering puts focus on row 0, which is the add-playlist row.
            selectSource(6, true);
            return;
        }
        if ("queue_clear".equals(item.kind)) {
            // The queue is cleared through a settings update, then source 7 is rebuilt to show the
            // empty state.
            TvSettings.update(this, new SettingsMigrator(1));
            selectSource(7, false);
            return;
        }

        // youtube rows carry the id in extra; other rows derive it from their URL. This check runs
        // before the queue and service branches, so a queued or service row with a video URL also
        // opens in the video player path.
        String videoId = "youtube".equals(item.kind) ? item.extra : CommandParser.extractVideoId(item.url);
        // IPTV URLs never go to the YouTube player.
        if (!item.kind.startsWith("iptv_") && OmarchyUtils.isVideoId(videoId)) {
            AmbilightClient.sendAmbilightSettings(this);
            playYoutube(videoId, item.title);
            return;
        }
        if ("iptv_channel".equals(item.kind)) {
            AmbilightClient.sendAmbilightSettings(this);
            // Channels play as a list of every channel row in items, in iptv mode.
            playList(item, "iptv");
            return;
        }
        if ("queue_item".equals(item.kind)) {
            AmbilightClient.sendAmbilightSettings(this);
            // Queue rows play the whole queue from the chosen entry.
            playList(item, "queue");
            return;
        }
        // The ambient lights are updated for every kind that reaches this point, the refresh row
        // included.
        AmbilightClient.sendAmbilightSettings(this);
        if ("handoff_to_pc".equals(item.kind)) {
            // Sends the entry's position, title and URL to the PC, as the H key does.
            LinkService.sendAgentSpeech(item.position, item.title, item.url);
            Toast.makeText(this, "Sent mpv handoff to paired Omarchy PC", Toast.LENGTH_SHORT).show();
            return;
        }
        if ("livetv_sys".equals(item.kind)) {
            // Asks the system to view the TV channel list. If no app handles it, startActivity
            // throws and a toast is shown instead.
            Intent liveIntent = new Intent(Intent.ACTION_VIEW, TvContract.Channels.CONTENT_URI);
            liveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(liveIntent);
            } catch (Exception ignored) {
                Toast.makeText(this, R.string.home_gap4, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if ("dhh_refresh".equals(item.kind)) {
            // onlyIfStale true is passed on to the background load.
            refreshFeed(true);
            return;
        }
        if ("youtube".equals(item.kind)) {
            playYoutube(item.extra, item.title);
            return;
        }
        if ("service".equals(item.kind)) {
            // Launching the package is tried first. If there is no package, no intent, or the
            // launch throws, the row's URL is used instead.
            if (item.extra != null && !item.extra.isEmpty()) {
                PackageManager pm = getPackageManager();
                Intent intent = pm.getLeanbackLaunchIntentForPackage(item.extra);
                if (intent == null) {
                    intent = pm.getLaunchIntentForPackage(item.extra);
                }
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                        return;
                    } catch (Exception ignored) {
                        // Fall back to the URL below.
                    }
                }
            }
            if (item.url == null || item.url.isEmpty()) {
                return;
            }
            // Direct media links play in the cast player, anything else opens as a WebApp.
            boolean media = false;
            // Lowercased with Locale.ROOT, so the extension match works in any case and any device
            // locale.
            String lower = item.url.trim().toLowerCase(Locale.ROOT);
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                int end = lower.length();
                // Cut at the first '?' or '#' so query strings and fragments do not hide the
                // extension.
                for (char c : new char[]{'?', '#'}) {
                    int at = lower.indexOf(c);
                    if (at >= 0 && at < end) {
                        end = at;
                    }
                }
                String path = lower.substring(0, end);
                for (String ext : new String[]{".m3u8", ".mp4", ".ts", ".mkv", ".webm", ".mp3", ".aac"}) {
                    if (path.endsWith(ext)) {
                        media = true;
                        break;
                    }
                }
            }
            // Anything else opens in the WebApp; media links fall through to the cast player
            // below.
            if (!media) {
                WebAppActivity.launchDesktop(this, item.title, item.url);
                return;
            }
        }
        String url = item.url;
        // Every remaining kind with a URL opens in the cast player; audio rows are passed as audio
        // and all others as video.
        if (url != null && !url.isEmpty()) {
            Intent castIntent = new Intent(this, CastPlayerActivity.class)
                .putExtra("cast.id", "cinemarchy-" + System.currentTimeMillis())
                .putExtra("cast.kind", "audio".equals(item.kind) ? "audio" : "video")
                .putExtra("cast.url", item.url)
                .putExtra("cast.title", item.title)
                .putExtra("cast.from", "Cinemarchy")
                .putExtra("cast.position", item.position)
                .putExtra("cast.live", item.live);
            startActivity(castIntent);
        }
    }

    public final void browseDir(String path) {
        // Without a PC link nothing changes: browsePath keeps its value and only a toast appears.
        if (!LinkService.isPcConnected()) {
            Toast.makeText(this, R.string.home_gap6, Toast.LENGTH_SHORT).show();
            return;
        }
        browsePath = path;
        // Clearing the old listing makes the render below show the loading row until onEvent
        // stores the reply.
        pcListing = null;
        LinkService.sendSpoken(-1.0, "media_list", path);
        selectSource(1, true);
    }

    public final void browseUp() {
        if (browsePath == null) {
            return;
        }
        // "" is the PC root, so going up from it leaves folder view and shows the hub again.
        if (browsePath.isEmpty()) {
            browsePath = null;
            pcListing = null;
            selectSource(1, true);
            return;
        }
        // Examples: "Videos/Films" gives "Videos"; "Videos" has no slash (-1) and gives "";
        // "/Videos" has its slash at 0 and also gives "".
        int slash = browsePath.lastIndexOf('/');
        browseDir(slash > 0 ? browsePath.substring(0, slash) : "");
    }

    public static ListEntry buildChannelItem(ChannelEntry ch, boolean isFav, String status) {
        // Channels without a group title are shown under "Live".
        String group = ch.groupTitle.isEmpty() ? "Live" : ch.groupTitle;
        // Now / next from the loaded EPG, keyed by tvg-id, tvg-name or name.
        HashMap<String, List<EpgProgram>> epgData = IntArrays.epgByKey;
        String epg = "";
        if (epgData != null) {
            // The lookup key is tvg-id, else tvg-name, else the channel name.
            String epgId = ch.tvgId;
            if (epgId.isEmpty()) {
                epgId = ch.tvgName;
                if (epgId.isEmpty()) epgId = ch.name;
            }
            List<EpgProgram> programs = epgData.get(epgId);
            // The name is retried only when the first key was not already the name.
            if (programs == null && !ch.name.equals(ch.tvgId.isEmpty() ? (ch.tvgName.isEmpty() ? ch.name : ch.tvgName) : ch.tvgId)) {
                programs = epgData.get(ch.name);
            }
            long now = System.currentTimeMillis();
            EpgProgram current = null;
            EpgProgram next = null;
            if (programs != null) {
                // A programme spanning now becomes current. The first programme starting after now
                // becomes next and ends the scan, so next is the earliest upcoming one only when
                // the list is in start order.
                for (EpgProgram prog : programs) {
                    if (prog.startTimeMs <= now && now < prog.endTimeMs) {
                        current = prog;
                    } else if (prog.startTimeMs > now) {
                        next = prog;
                        break;
                    }
                }
            }
            StringBuilder epgText = new StringBuilder();
            // Yields "Now: A · Next: B", "Now: A", "Next: B" or an empty string.
            if (current != null) epgText.append("Now: ").append(current.title);
            if (next != null) {
                if (epgText.length() > 0) epgText.append(" \u00b7 Next: ");
                else epgText.append("Next: ");
                epgText.append(next.title);
            }
            epg = epgText.toString();
        }

        String iconVar = isFav ? "\u2605 " : "";
        // Used as the row's subtitle: a star for favourites, then the group, then the EPG text if
        // any.
        String name = iconVar + group + (epg.isEmpty() ? "" : " \u00b7 " + epg);

        StringBuilder fullEpg = new StringBuilder();
        if (!epg.isEmpty()) {
            // In the hint box, Next moves onto its own line.
            fullEpg.append("\u2500 EPG now / next \u2500\n").append(epg.replace(" \u00b7 Next: ", "\nNext: ")).append("\n\n");
        }
        fullEpg.append("# [OK] Watch \u00b7 [F] \u2605 Favorite \u00b7 [CH+/CH- / PgUp/PgDn] Zap \u00b7 [LAST] Recall");

        // The raw playlist line serves as the row's URL, and rows are always live with kind
        // iptv_channel; the F key and the LAST match both key on that URL.
        return new ListEntry(
            ch.name,
            name,
            group,
            isFav ? "[\u2605]" : "[TV]",
            ch.rawLine,
            null,
            "iptv_channel",
            true,
            status,
            fullEpg.toString(),
            0
        );
    }

    public final void styleSourceTab(TextView view, boolean selected, boolean focused, String label) {
        ThemePalette theme = ThemePalette.current();
        StringBuilder text = new StringBuilder();
        // ▸ marks the selected source; other tabs get two spaces so their labels stay aligned.
        if (selected) {
            text.append("\u25B8 ");
        } else {
            text.append("  ");
        }
        // The view must be in sourceViews for indexOf to place it. Tabs 2 and 5 keep the passed
        // sourceLabels text; the others take it from string resources.
        switch (sourceViews.indexOf(view)) {
            case 0: label = getString(R.string.cin_gap2); break;
            case 1: label = getString(R.string.cin_gap12); break;
            case 3: label = getString(R.string.cin_gap13); break;
            case 4: label = getString(R.string.cin_gap14); break;
            case 6: label = getString(R.string.cin_gap15); break;
            case 7: label = getString(R.string.cin_gap16); break;
            case 5:
            case 2:
            default:
                break;
        }
        text.append(label);
        view.setText(text.toString());

        GradientDrawable bg = new GradientDrawable();
        int fill;
        // Focus takes precedence over selection when choosing the fill.
        if (focused) {
            fill = theme.selection;
        } else {
            int base;
            float alpha;
            if (selected) {
                base = theme.lighterBackground;
                alpha = 0.92f;
            } else {
                base = theme.darkerBackground;
                alpha = 0.65f;
            }
            fill = ThemePalette.withAlpha(alpha, base);
        }
        bg.setColor(fill);
        // Focused tabs get a 2 dp active border, the selected tab a 1 dp accent border, and the
        // rest a 1 dp inactive border.
        int stroke = focused ? theme.hyprlandActiveStart : (selected ? theme.accent : theme.hyprlandInactive);
        bg.setStroke(dp(focused ? 2 : 1), stroke);
        view.setBackground(bg);
        // Focused and selected tabs use bright text; the others use the dimmer contrast colour.
        view.setTextColor((focused || selected) ? theme.brightForeground : theme.contrastText);
    }

    public final ListEntry buildTestClip() {
        // An asset URL for the clip bundled with the app. It is used both for playback and as the
        // key for its progress bar.
        String url = "asset:///cinemarchy/dorravio-test.mp4";
        return new ListEntry(
            "DorraVio \u00b7 test clip (24 s)",
            getString(R.string.cin_gap9),
            getString(R.string.cin_gap11),
            "[TEST]",
            url,
            null,
            "video",
            false,
            TvHelpers.progressBar(this, url),
            "",
            0
        );
    }

}
