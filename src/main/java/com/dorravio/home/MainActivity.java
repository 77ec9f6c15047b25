/*
 * Drives the TV home screen: it wires the app grid, the widget frames, the focus frame and the
 * popup settings menus, and routes remote keys among them. The grid is one RecyclerView fed by a
 * ConcatAdapter of apps, PC shortcut channels and a trailing choice row, and onItemFocused turns a
 * grid position back into one of those rows to move the spring-animated focus frame, the typed
 * title and its accent glow. Settings menus are MenuBuilder trees that showMenu opens by section
 * name. Their row actions write through TvSettings.update, after which applyConfig or
 * applySettingsChange decides between refreshing views in place and recreating the activity.
 * Static fields such as savedDisplayMode, columnCount, pendingAction and pendingArgument carry
 * state across that recreate, and onCreate reads them back. onResume starts the minute refresh,
 * cursor blink and idle timer, onPause stops them, and autoRefresh marks the span in between.
 */
package com.dorravio.home;

import app.decoder.SettingsMigrator;

import app.config.Utils;
import app.ui.ItemEventListener;
import app.ui.AppListAdapter;
import app.ui.MenuActionRunnable;
import app.ui.MultiActionHandler;
import app.ui.RemoteButton;
import app.ui.OmarchyUtils;
import app.ui.ServerMessageHandler;
import app.ui.MenuActionHandler3;
import app.ui.NetworkChangeCallback;
import app.ui.Navigator;
import app.ui.ChannelAdapter;
import app.ui.CompanionBubbleView;
import app.ui.LinkService;
import app.ui.MenuBuilder;
import app.ui.SpeechCallbackImpl;
import app.ui.BlinkTask;
import app.ui.ContextMenuPopup;
import app.ui.HomeView;
import app.ui.OverflowDecoration;
import app.ui.VoiceInput;
import app.ui.FractalBackdrop;
import app.ui.KeyValue;
import app.ui.Marker;
import app.ui.ChoiceAdapter;
import app.ui.FractalView;
import app.ui.WebApp;
import app.ui.TvSettings;
import app.ui.HomeUtils;
import app.ui.SearchOverlay;
import app.ui.RemotePaneUtils;
import app.ui.LiveCornerOverlay;
import app.ui.SettingsAction;
import app.ui.SettingsActionHandler;
import app.ui.MenuActionHandler;
import app.ui.PluginToggleAction;
import app.ui.LayoutPickerAction;
import app.ui.DialogClickListener2;
import app.ui.LightsOptionAction;
import app.ui.AppActionHandler;
import app.ui.SystemActionHandler;
import app.ui.ThemePalette;
import app.ui.MenuActions;
import app.ui.TaskAction;
import app.ui.LayoutTask;
import app.ui.SettingsAction2;
import app.ui.JsonHandler;
import app.ui.UpdateHelper;
import app.ui.MainActionCallback;
import app.ui.StationTask;
import app.ui.SettingWriter3;
import app.ui.MainActionRunner;
import app.homeassistant.LightSupport;
import app.web.PairedClient;
import app.web.GrantStore;
import app.ui.UsageMetric;
import app.ui.LinkPane;
import app.ui.StatusOverlayView;
import app.web.Agent;
import app.web.StatusSnapshot;
import app.ui.CommandRunnable;
import app.ui.MainActivityTask;
import app.ui.MenuActionHandler2;
import app.ui.MenuItem2;
import app.ui.MainMenuActions;
import app.ui.WallpaperChoice;
import app.ui.MenuActionHandler4;
import app.ui.TypewriterText;
import app.ui.ChannelItem;
import app.ui.LauncherItem;
import app.ui.PlaylistBundle;
import app.ui.ThemeChoiceTask;
import app.ui.AiSource;
import app.ui.PlaceSearchTask;
import app.ui.BootView;
import app.ui.SettingsSaveListener;
import app.ui.OrbView;
import app.config.MultiHandler;
import app.ui.CrashWatchdogHandler;
import app.ui.FocusFadeListener;
import app.ui.GridSpanLookup;
import app.ui.JsonFieldWriter;
import app.ui.KeyComparator;
import app.ui.KeyNavListener;
import app.ui.LabeledValue;
import app.ui.LocalizedAction;
import app.ui.MainClickListener;
import app.ui.NoFocusGridLayoutManager;
import app.ui.ScreenLayoutListener;
import app.ui.ScreenStateReceiver;
import app.ui.ScrollSyncListener;
import app.ui.TvHelpers;
import app.homeassistant.LightLifecycle;
import app.config.OrderComparator;
import app.ui.ChatSendListener;
import app.ui.CommandRunnable2;
import app.ui.DockOrderWriter;
import app.ui.FocusOnIdleListener;
import app.ui.OptionsDialogListener;
import app.ui.TaskRunnable2;
import app.ui.TvInputComparator;
import app.ui.DismissListener;
import app.ui.BackgroundTask2;
import app.ui.SettingsToggleHandler;
import app.ui.ThemeApplier;
import app.web.ThemeStore;
import app.ui.ListHost;
import app.ui.SearchEntry;
import app.ui.TunnelAction;
import app.ui.CompatLaunchAction;
import app.ui.DialogClickListener3;
import app.ui.TileContrastUpdater;
import app.ui.RowActionCallback;
import app.ui.TaskCallback;
import app.ui.PanelOpener;
import app.ui.PendingApprovalHandler;
import app.ui.LocationListRunnable;
import app.ui.ActionClickListener2;
import app.ui.EditorActionHandler;
import app.ui.ConfigAction;
import app.ui.MainActivityTask2;
import app.ui.RacingSchedule;
import app.ui.AgentPage;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AndroidRuntimeException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import androidx.dynamicanimation.animation.SpringAnimation;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONArray;
import androidx.dynamicanimation.animation.FloatPropertyCompat;
import androidx.dynamicanimation.animation.SpringForce;
import androidx.recyclerview.widget.ConcatAdapter;

/**
 * Home screen activity. Every key passes through dispatchKeyEvent, which checks its layers in a
 * fixed order: overlays, then radio, then companion bubble, then search overlay, then home view,
 * then reorder mode. The first layer that applies consumes the key.
 * <p>
 * It builds the options popup menus and lists the HDMI inputs.
 */
public class MainActivity extends Activity implements ItemEventListener, Marker, Navigator, ListHost {
    // ── State ────────────────────────────────────────────────────────

    public static final int NO_FLAGS = 0;
    /**
     * Static fields outlive the activity instance, so they keep their values across recreate().
     * Grid span used when moving a tile up or down in reorder mode.
     */
    public static int columnCount = 4;
    public static String pendingTitle;
    public static String pendingSubtitle;
    /**
     * Key name of a remote button. showMenu("remote-key") opens the binding menu of the first
     * connected remote that has a button with this key, and sendRemoteKey passes it to the writer
     * of the binding it changes.
     */
    public static String statusText = "";
    /**
     * Set in onCreate to the current instance; being weak, it lets a destroyed activity be
     * collected even though the field itself is static.
     */
    public static WeakReference activityRef;
    public LinearLayout rowContainer;
    public ArrayList items;
    public boolean started;
    public boolean visible;
    public boolean busy;
    public boolean pendingReload;
    public String pendingPackage;
    /**
     * Frame around the grid whose top fade onItemFocused tunes: it sets the frame's minimum top,
     * fade colour and section label there, and setDisplayMode hides it.
     */
    public FadeTopFrame fadeTop;
    /**
     * Settings snapshot last applied to the views. applySettingsChange compares the object from
     * TvSettings.loadCached with it by identity, so a null here, set before recreate, can never
     * match and forces the full path.
     */
    public TvSettings cachedSettings;
    public String currentPackage;
    /**
     * Floating orb added over the home container in onCreate; while it is visible dispatchKeyEvent
     * gives it the blue key, a held MENU and, once expanded, any other key.
     */
    public CompanionBubbleView companionBubble;
    /**
     * The player and its TextureView are torn down together by releasePlayer, which nulls both
     * fields.
     */
    public TextureView videoView;
    public MediaPlayer mediaPlayer;
    public String videoUrl;
    public long lastTimestamp;
    public boolean autoPlay;
    public String lastMessage;
    public String currentAction;
    /**
     * True from startPreview until the next onNewIntent; both places mirror it into
     * LinkService.screensaverActive and ask the running service to refresh.
     */
    public boolean screensaverActive;
    public RecyclerView recyclerView;
    public FrameLayout container;
    /**
     * Outline drawn around the focused tile; onItemFocused sizes it and moves it with frameSpringX
     * and frameSpringY.
     */
    public FocusFrameView focusFrame;
    /**
     * Widget bar at the bottom; refreshViews does nothing until it is set, and finishMoveMode
     * shows it again only when history holds widget frames.
     */
    public LinearLayout bottomBar;
    public LinearLayout sideBar;
    public View headerView;
    public View footerView;
    // Latches once a held voice/search key has fired its long-press action.
    public boolean destroyed;
    public View overlayView;
    public TextView titleView;
    /**
     * Grid decoration whose limit reloadItems sets to the app count; onItemFocused clears its
     * badge once focus moves below the app rows.
     */
    public OverflowDecoration overflowDecoration;
    public GradientDrawable focusBackground;
    public int selectedRow;
    public int selectedColumn;
    public boolean menuVisible;
    /**
     * Created on first use by showDialog and reused after; activity results and permission results
     * are forwarded to it, and onDestroy destroys its recognizer.
     */
    public VoiceInput voiceInput;
    public TextView bannerText;
    public boolean pendingRefresh;
    /**
     * Display density from onCreate; dp values across the class are multiplied by it, so the 6dp
     * frame margin is 12px at density 2.
     */
    public float density;
    public boolean dpadEnabled;
    /**
     * Base unit for addDivider: the divider is this many pixels tall, with 6 units of vertical and
     * 12 of horizontal margin.
     */
    public float baseSize;
    public View dimView;
    public TextView clockView;
    // Index of the tile being moved in reorder mode, or -1.
    public int movingIndex = -1;
    /**
     * Main-looper handler, so every runnable posted here runs on the UI thread alongside key and
     * focus handling.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Registered as the default-network callback in onCreate and unregistered in onDestroy.
     */
    public final NetworkChangeCallback networkCallback = new NetworkChangeCallback(2, this);
    /**
     * The cursor blink and the minute refresh share one BlinkTask class, told apart by the mode
     * number passed to it.
     */
    public final BlinkTask cursorBlink = new BlinkTask(this, 0);
    public final BlinkTask minuteRefresh = new BlinkTask(this, 1);
    /**
     * Key code whose ACTION_UP must be swallowed because its down or repeat already acted, -1 when
     * none; dispatchKeyEvent resets it as it swallows that release.
     */
    public int heldKeyCode = -1;
    /**
     * Workspace number currently shown, 1 to 5, where 1 is home; BACK in any other mode returns to
     * 1, and the channel keys step from it.
     */
    public int currentMode = 1;
    public String lastHeaderText = "";
    public String currentPackageLabel;
    public String lastWorkspace = "";
    public String lastSearch = "";
    public int pendingIndex = -1;
    /**
     * Idle check that resetIdleTimer reschedules idleSec seconds ahead; onPause removes it.
     */
    public final MenuActionRunnable idleTimer = new MenuActionRunnable(this, 2);
    /**
     * Key codes already written to the log; HashSet.add returns false for a repeat, so each listed
     * key is logged once per activity instance.
     */
    public final HashSet<Integer> selectedKeys = new HashSet<>();
    /**
     * Widget frames in the bottom bar. refreshViews rebinds each by its tag, findAgentsView
     * searches it, and finishMoveMode shows the bar only when it is non-empty.
     */
    public final ArrayList<View> history = new ArrayList<>();
    /** Re-posted once a second while agents are active. */
    public final MenuActionRunnable clockTick = new MenuActionRunnable(this, 3);
    /**
     * Home view added to the container in onCreate; much of the key routing, settings refresh and
     * workspace switching goes through it.
     */
    public HomeView contentRows;
    /**
     * Search overlay while it is open, null otherwise; showLauncher returns at once when it is
     * set, and dispatchKeyEvent checks it before the home layer.
     */
    public SearchOverlay launcherView;
    public boolean paused;
    public boolean showMenu;
    /**
     * Package of the preferred TV app from findLauncherPackage. It may be an empty string but is
     * tested with isEmpty, so it must not be null once onCreate has run.
     */
    public String activeName;
    public AppListAdapter appAdapter;
    public ChoiceAdapter choiceAdapter;
    public boolean autoStart;
    public TextView moveHintView;
    public static String lastState;
    public boolean active;
    /** The menu section and row a preset (applyPreset) opens again once the new screen has its focus. */
    public static String pendingAction;
    /** Elapsed-realtime stamp of the running update, for the overlay's elapsed seconds. */
    public long updateStartedAt;
    public boolean followsDrag;
    public TextView hintView;
    public String updateId = "";
    public String updateName = "";
    public static int lastSelectedIndex;
    public static int savedDisplayMode = 1;
    public LinearLayout topBar;
    /**
     * True between onResume and onPause. applySettingsChange, refreshOpenMenu, resetIdleTimer and
     * the agents clock check it, so nothing rebuilds or reschedules while the screen is in the
     * background.
     */
    public boolean autoRefresh;
    /**
     * Set instead of recreating when applySettingsChange finds a menu popup showing.
     */
    public boolean recreatePending;
    public ChannelAdapter channelHelper;
    public String videoUri;
    public String startAction;
    /**
     * Numbered page dots for the app grid, rebuilt by onItemFocused when the page count changes.
     */
    public LinearLayout pageDots;
    /**
     * Tab strip that fades in only while focus is on the first app row.
     */
    public LinearLayout tabsWrapper;
    public boolean hasUpdate;
    /**
     * Radial gradient behind the title, coloured from the focused tile's accent.
     */
    public GradientDrawable overlayGradient;
    /**
     * Accent colour currently painted into overlayGradient; onItemFocused compares the next tile's
     * accent with it before fading to a new one.
     */
    public int overlayColor;
    /**
     * Row of the focused grid item: 0 the first app row, 1 later app rows, 2 the choice row, 3 the
     * channel row, -1 before any tile has focus. onKeyDown acts on the search, teletext and guide
     * keys only while it is negative.
     */
    public int focusRow = -1;
    public boolean titleShown;
    public float focusY;
    /**
     * False until the first tile gets focus, so the frame jumps there once and springs on each
     * later move.
     */
    public boolean focusVisible;
    /**
     * Popup that shows the settings menus; showMenu, searchChannels and showSpaceXMenu dismiss the
     * old one and replace it.
     */
    public ContextMenuPopup menuPopup;
    public TextView infoText;
    /**
     * Index of the page dot currently activated; -1 forces the next focus to activate one again.
     */
    public int activePage = -1;
    public String lastInfo = "";
    /**
     * These labels pair by index with TvSettings.pulsePanelKeys in buildPulsePanelsMenu. The loop
     * there runs over this array's length, so both arrays must list features in the same order,
     * and pulsePanelKeys must be at least as long.
     */
    public static final int[] FEATURE_LABELS = {
        R.string.feature_11,
        R.string.feature_01,
        R.string.feature_10,
        R.string.feature_08,
        R.string.feature_09,
        R.string.feature_03,
        R.string.feature_06,
        R.string.feature_02,
        R.string.feature_07,
        R.string.feature_04,
        R.string.feature_05,
    };
    public LinearLayout menuContainer;
    /**
     * Row title that applyPreset wants focused after recreate; static like pendingAction so it
     * outlives the old instance.
     */
    public static String pendingArgument;
    public boolean voiceRequested;
    /**
     * True only while refreshOpenMenu dismisses the popup before rebuilding it.
     */
    public boolean reopeningMenu;
    /**
     * Section id of the submenu last built, set to "link" and "ai" by their builders;
     * refreshOpenMenu rebuilds only when it matches.
     */
    public String currentMenuId;
    public String selectedPackage;
    public boolean panesReady;
    public SpringAnimation frameSpringY;
    public float textScale;
    public boolean animating;
    /**
     * Menu button view; menu popups are anchored to it.
     */
    public View anchorView;
    public int pendingPosition = -1;
    public long lastEventTime;
    public int fadeStep;
    public SpringAnimation frameSpringX;
    public TextView statusView;
    public final ServerMessageHandler serviceListener = new ServerMessageHandler(this);
    public String lastQuery = "";
    public static String pendingText;
    /**
     * Snapshot of the grid order taken before a tile move; cancelling sorts the items back with
     * it, and both finish paths clear it.
     */
    public ArrayList orderBeforeMove;
    public String lastLabel;
    public View mainView;
    /**
     * Read by setViewVisible, which posts its follow-up task only while this is false.
     */
    public boolean hasFocus;
    public boolean ready;
    public static int lastTab;
    public boolean inGrid;
    public boolean gridFocused;
    public String remoteUrl;
    public LinearLayout menuRow;
    public boolean videoReady;
    public boolean menuShown;
    public TextView subtitleView;
    public int selectedIndex = -1;
    public int currentPage = 1;
    public final HashSet hiddenSlots = new HashSet<>();

    // Filled squares up to the step nearest to the value, then the value as a percentage.
    public static String formatScaleBar(Float[] steps, float value) {
        // The nearest step is found with a strict less-than, so a tie keeps the earlier step.
        // Example with steps 0.85, 1.0, 1.15, 1.3 and value 1.1: the distances are 0.25, 0.1, 0.05
        // and 0.2, nearest is index 2, and the result is [■■■□] 110%.
        int nearest = 0;
        for (int i = 0; i < steps.length; i++) {
            // Comparing against steps[nearest] each time means the scan keeps the best distance
            // seen so far without a separate variable.
            if (Math.abs(steps[i].floatValue() - value) < Math.abs(steps[nearest].floatValue() - value)) {
                nearest = i;
            }
        }
        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < steps.length; i++) {
            builder.append(i <= nearest ? '\u25a0' : '\u25a1');
        }
        // The percentage comes from the value itself, not from the chosen step, so 1.1 prints 110
        // even though it lies between steps.
        return builder.append("] ").append(Math.round(value * 100.0F)).append('%').toString();
    }

    /**
     * Unlike formatScaleBar, fills each step at or below the value rather than up to the nearest
     * one. Example with steps 0, 5, 8, 12, 16 and value 8: three steps qualify, giving [■■■□□]
     * 8dp; a value below the first step leaves every square empty.
     */
    public static String formatSizeBar(Integer[] steps, int value) {
        StringBuilder builder = new StringBuilder("[");
        for (Integer step : steps) {
            builder.append(step.intValue() <= value ? '\u25a0' : '\u25a1');
        }
        return builder.append("] ").append(value).append("dp").toString();
    }

    /**
     * Pads the text on the right to eight characters so labels line up in columns; longer text is
     * kept whole, and the colour span covers the padding too.
     */
    public static SpannableString coloredLabel(int color, String text) {
        SpannableString label = new SpannableString(String.format("%-8s", text));
        label.setSpan(new ForegroundColorSpan(color), 0, label.length(), 0);
        return label;
    }

    // The section helpers return the named child object, creating it when it is missing.
    public static JSONObject optLinkObject(JSONObject root) throws JSONException {
        JSONObject section = root.optJSONObject("link");
        return section == null ? Utils.createChildObject("link", root) : section;
    }

    /**
     * Picks the TV app to launch: the configured brand package first, then each distinct non-blank
     * entry of tv_app_packages, in that order. The candidates pass through
     * RemotePaneUtils.normalizePackages, and the first with a leanback or ordinary launch intent
     * wins.
     */
    public static String findLauncherPackage(Context context) {
        PackageManager pm = context.getPackageManager();
        ArrayList<String> ranked = new ArrayList<>();

        String brandPackage = context.getString(R.string.tv_brand_package).trim();
        if (!brandPackage.isEmpty()) ranked.add(brandPackage);

        for (String candidate : context.getResources().getStringArray(R.array.tv_app_packages)) {
            String trimmed = candidate.trim();
            if (!trimmed.isEmpty() && !ranked.contains(trimmed)) ranked.add(trimmed);
        }

        ArrayList<String> launchable = (ArrayList<String>) RemotePaneUtils.normalizePackages(ranked);

        for (String packageName : launchable) {
            if (pm.getLeanbackLaunchIntentForPackage(packageName) != null
                    || pm.getLaunchIntentForPackage(packageName) != null) {
                return packageName;
            }
        }

        // Second pass over the raw ranked list, not the normalized one: the first candidate that
        // is installed at all is taken even without a launch intent.
        for (String packageName : ranked) {
            try {
                pm.getPackageInfo(packageName, 0);
                return packageName;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }

        // With nothing installed the brand package comes back as is, which can be the empty
        // string; callers such as findLiveTvIntent test isEmpty before using it.
        return brandPackage;
    }

    public static JSONObject optLivingObject(JSONObject root) throws JSONException {
        JSONObject section = root.optJSONObject("living");
        return section == null ? Utils.createChildObject("living", root) : section;
    }

    // The element after the given one, wrapping around; the first element if it is absent.
    public static <T> T nextInCycle(T[] values, T current) {
        // Matching uses equals, so elements must be non-null. Example: values a, b, c with current
        // c return a; a current not in the array also returns a; an empty array throws on
        // values[0].
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(current)) {
                return values[(i + 1) % values.length];
            }
        }
        return values[0];
    }

    // The step after the one nearest to the value, wrapping around.
    public static float scaleFor(Float[] steps, float value) {
        // Same nearest-step search as formatScaleBar, ties keeping the earlier step, but the
        // method returns the step after it.
        int nearest = 0;
        for (int i = 0; i < steps.length; i++) {
            if (Math.abs(steps[i].floatValue() - value) < Math.abs(steps[nearest].floatValue() - value)) {
                nearest = i;
            }
        }
        // Example with steps 0.85, 1.0, 1.15, 1.3: value 1.02 is nearest to 1.0 and returns 1.15;
        // value 1.3 is the last step and wraps to 0.85.
        return steps[(nearest + 1) % steps.length];
    }

    public static JSONObject optWorkspacesObject(JSONObject root) throws JSONException {
        JSONObject section = root.optJSONObject("workspaces");
        return section == null ? Utils.createChildObject("workspaces", root) : section;
    }

    /**
     * Asks the paired PC to start through the link service; a toast reports either that no PC is
     * connected or that the start was sent.
     */
    public static void sendStart(MainActivity activity) {
        if (!LinkService.isPcConnected()) {
            Toast.makeText(activity, R.string.toast_pc_not_connected, Toast.LENGTH_LONG).show();
        } else {
            LinkService.sendCommand("start", null);
            Toast.makeText(activity, R.string.toast_pc_starting, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One line of a label/value table: the label padded by coloredLabel, two spaces, the value,
     * then a newline.
     */
    public static void appendRow(SpannableStringBuilder builder, int color, String label, String value) {
        builder.append(coloredLabel(color, label)).append("  ").append(value).append('\n');
    }

    /**
     * Formats a usage amount by unit, with Locale.ROOT so the decimal mark is a dot. Examples:
     * 3.456 with $ gives $3.46; 2,500,000 tokens give 2.5M; 1,500 tokens give 2k because %.0f
     * rounds 1.5 up; 999 tokens give 999.
     */
    public static String formatAmount(double amount, String unit) {
        if ("$".equals(unit)) {
            return String.format(Locale.ROOT, "$%.2f", Double.valueOf(amount));
        }
        if ("tokens".equals(unit)) {
            if (amount >= 1E06) {
                return String.format(Locale.ROOT, "%.1fM", Double.valueOf(amount / 1E06));
            }
            if (amount >= 1000.0) {
                return String.format(Locale.ROOT, "%.0fk", Double.valueOf(amount / 1000.0));
            }
            return String.valueOf((long) amount);
        }
        String number;
        // Whole numbers print without a fraction through the long cast, others keep one decimal:
        // 5.0 with GB gives 5 GB, 1.5 with an empty unit gives 1.5.
        if (amount == Math.rint(amount)) {
            number = String.valueOf((long) amount);
        } else {
            number = String.format(Locale.ROOT, "%.1f", Double.valueOf(amount));
        }
        // A non-empty unit is appended after a space; unit must not be null here, since isEmpty is
        // called on it.
        return !unit.isEmpty() ? number + " " + unit : number;
    }

    public static JSONObject optAssistantObject(JSONObject root) throws JSONException {
        JSONObject section = root.optJSONObject("assistant");
        return section == null ? Utils.createChildObject("assistant", root) : section;
    }

    public static JSONObject optScreensaverObject(JSONObject root) throws JSONException {
        JSONObject section = root.optJSONObject("screensaver");
        // No object reads as the Pulse screensaver, but an object without "art" reads as a
        // pre-Pulse config (Aquarium), so a new object says Pulse.
        return section == null ? Utils.createChildObject("screensaver", root).put("art", "pulse") : section;
    }

    public static JSONObject optPluginsObject(JSONObject root) throws JSONException {
        JSONObject section = root.optJSONObject("plugins");
        return section == null ? Utils.createChildObject("plugins", root) : section;
    }

    /**
     * Rounds down to whole units: minutes under an hour, hours under two days, then days.
     * Examples: 30 seconds gives 1m because of the Math.max floor, 90 minutes 1h, 47 hours 47h, 3
     * days 3d; a negative span also prints 1m.
     */
    public static String formatAge(long millis) {
        long minutes = millis / 60000L;
        if (minutes < 60L) {
            return Math.max(1L, minutes) + "m";
        }
        if (minutes < 2880L) {
            return minutes / 60L + "h";
        }
        return minutes / 1440L + "d";
    }

    public static JSONObject optGeometryObject(JSONObject root) throws JSONException {
        JSONObject section = root.optJSONObject("geometry");
        return section == null ? Utils.createChildObject("geometry", root) : section;
    }

    // Language tag for speech input, taken from the first configured locale.
    public static String currentLocaleTag(Context context) {
        // The language of the first configured locale decides, except for Portuguese, where the
        // country picks pt-BR or pt-PT.
        LocaleList locales = context.getResources().getConfiguration().getLocales();
        Locale locale = locales.get(0);
        // A missing first locale is treated as English, which the default branch maps to en-US, as
        // it does any language not listed.
        String language = locale == null ? "en" : locale.getLanguage();
        switch (language) {
            case "ar":
                return "ar-SA";
            case "cs":
                return "cs-CZ";
            case "da":
                return "da-DK";
            case "de":
                return "de-DE";
            case "el":
                return "el-GR";
            case "es":
                return "es-ES";
            case "fi":
                return "fi-FI";
            case "fr":
                return "fr-FR";
            case "hu":
                return "hu-HU";
            case "it":
                return "it-IT";
            case "ja":
                return "ja-JP";
            case "nb":
            case "no":
                return "nb-NO";
            case "nl":
                return "nl-NL";
            case "pl":
                return "pl-PL";
            case "pt":
                return "BR".equals(locale.getCountry()) ? "pt-BR" : "pt-PT";
            case "ro":
                return "ro-RO";
            case "ru":
                return "ru-RU";
            case "sv":
                return "sv-SE";
            case "tr":
                return "tr-TR";
            case "uk":
                return "uk-UA";
            case "zh":
                return "zh-CN";
            default:
                return "en-US";
        }
    }

    /**
     * Lists the hidden ids from the cached settings, each with an unhide action. Ids may be
     * component names written package/class or web app ids with a web: prefix.
     */
    public final MenuBuilder buildWorkspaceMenu() {
        TvSettings cfg = TvSettings.loadCached(this);
        MenuBuilder menu = new MenuBuilder(getString(R.string.setting_hidden_apps));
        // With nothing hidden a single placeholder row stands in, and the loop below then adds
        // nothing.
        if (cfg.hiddenIds.isEmpty())
            menu.addItem(getString(R.string.hidden_none), null,
                    new SettingsMigrator(17));
        for (String id : cfg.hiddenIds) {
            // The package is the part before the first slash: com.example.tv/.Main gives
            // com.example.tv, and an id without a slash is used whole.
            String pkg = id.contains("/") ? id.substring(0, id.indexOf('/')) : id;
            String label;
            if (id.startsWith("web:")) {
                String webId = id.substring(4);
                // The lookup key is trimmed, lower-cased and stripped of one more web: prefix, so
                // web:web:Chat is looked up as chat.
                String key = webId.trim().toLowerCase(Locale.ROOT);
                if (key.startsWith("web:")) key = key.substring(4);
                WebApp builtIn = null;
                WebApp[] defaults = TvSettings.aiWebApps;
                // Searches the first five built-in web apps by id or name, ignoring case;
                // TvSettings.aiWebApps must hold at least five entries for this fixed bound.
                for (int i = 0; i < 5; i++) {
                    if (defaults[i].id.equalsIgnoreCase(key) || defaults[i].name.equalsIgnoreCase(key)) {
                        builtIn = defaults[i];
                        break;
                    }
                }
                label = builtIn != null ? builtIn.name : webId;
                // A user web app whose id equals the raw id overrides the built-in name; with
                // several matches the last one wins.
                for (WebApp w : cfg.webApps)
                    if (w.id.equals(webId)) label = w.name;
            } else {
                try {
                    label = String.valueOf(getPackageManager()
                            .getApplicationLabel(getPackageManager().getApplicationInfo(pkg, 0)));
                } catch (Exception e) {
                    // An uninstalled or unreadable package shows its package name.
                    label = pkg;
                }
            }
            // The unhide action gets both the full id and the derived package.
            menu.addItem(label, getString(R.string.hidden_unhide),
                    new MultiActionHandler(this, cfg, id, pkg, 1));
        }
        return menu;
    }

    /**
     * Starts the screensaver: the fire overlay and fractal backdrops are stopped first, the
     * screensaver flag is set here and in LinkService, and the service and live corner overlay are
     * refreshed before the screensaver screen opens.
     */
    public final void startPreview() {
        OmarchyUtils.removeFireOverlay();
        FractalBackdrop.stopAll();
        screensaverActive = true;
        LinkService.screensaverActive = true;
        LinkService service = LinkService.instance;
        if (service != null) {
            service.refreshServices();
        }
        LiveCornerOverlay.refresh();
        try {
            // The radio art opens RadioActivity; any other art opens ScreensaverPreviewActivity,
            // and either way the window transition is turned off.
            if ("radiomarchy".equals(TvSettings.loadCached(this).screensaverArt)) {
                RadioActivity.launch(this, true);
            } else {
                startActivity(new Intent(this, ScreensaverPreviewActivity.class));
            }
            overridePendingTransition(0, 0);
        } catch (Exception e) {
            // The screensaver did not start: undo the state set above.
            if (screensaverActive) {
                screensaverActive = false;
                LinkService.screensaverActive = false;
                LinkService current = LinkService.instance;
                if (current != null) {
                    current.refreshServices();
                }
                LiveCornerOverlay.refresh();
            }
        }
    }

    /**
     * Describes a three-way mode: "on" and "off" map to their labels directly, and any other value
     * is shown as Auto with the on/off result that HomeUtils.isKeepAliveEnabled works out from
     * total memory and the low-RAM flag.
     */
    public final String describeToggleState(String mode) {
        if ("on".equals(mode)) return getString(R.string.value_on);
        if ("off".equals(mode)) return getString(R.string.value_off);
        boolean lowRam = false;
        // A failing ActivityManager call leaves lowRam false rather than failing the menu.
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null && activityManager.isLowRamDevice()) {
                lowRam = true;
            }
        } catch (RuntimeException ignored) {
        }
        boolean on = HomeUtils.isKeepAliveEnabled(FractalView.readTotalMemory(this), mode, lowRam);
        return getString(R.string.mode_auto) + " \u00b7 " + getString(on ? R.string.value_on : R.string.value_off);
    }

    /**
     * Keeps one VoiceInput per activity; the microphone permission answer reaches it through
     * onRequestPermissionsResult.
     */
    public final void showDialog() {
        if (voiceInput == null) {
            voiceInput = new VoiceInput(this, getString(R.string.voice_prompt_search), new SpeechCallbackImpl(this));
        }
        voiceInput.checkPermissionAndStart();
    }

    /**
     * Names a workspace or action id for display. For workspace-N ids the last character is passed
     * to the format string, so workspace-3 is shown with 3; ids not listed come back unchanged.
     */
    public final String workspaceLabel(String ws) {
        if (ws.startsWith("workspace-"))
            return getString(R.string.ws_workspace, ws.substring(ws.length() - 1));
        switch (ws) {
            case "cinemarchy":
                return "🎬 Cinemarchy";
            case "arcade":
                return "🕹 DorraVio Arcade";
            case "terminal":
                return "▌ Grok terminal";
            case "office":
                return "\udb81\udea9 GrokBot Office";
            case "walker":
                return getString(R.string.ws_walker);
            case "screensaver":
                return getString(R.string.ws_screensaver);
            case "ask":
                return getString(R.string.ws_ask);
            case "home":
                return getString(R.string.ws_home);
            case "menu":
                return getString(R.string.ws_menu);
            case "radio":
                return "♫ Radiomarchy";
            case "voice":
                return getString(R.string.ws_voice);
            case "grokbot":
                return "● Grok Bot";
            case "next-theme":
                return getString(R.string.ws_next_theme);
            default:
                return ws;
        }
    }

    /**
     * Builds the menu of one remote button: its key name gets KEYCODE_ prefixed and is turned into
     * a key code, so PROG_RED becomes KEYCODE_PROG_RED, and the settings' binding for that code is
     * read.
     */
    public final MenuBuilder buildKeyBindingMenu(PlaylistBundle cfg, RemoteButton key) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_".concat(key.key));
        KeyValue[] binding = TvSettings.loadCached(this).keyBindings.get(code);
        MenuBuilder menu = new MenuBuilder(cfg.name + " \u00b7 " + key.label);
        int[] verLabels = {R.string.press_single, R.string.press_double, R.string.press_triple, R.string.press_long};
        // Four rows, one per press kind (single, double, triple, long); the binding array is
        // indexed the same way, so a bound key must carry at least four slots, a null slot reading
        // as off.
        for (int i = 0; i < 4; i++) {
            String verLabel = getString(verLabels[i]);
            String display;
            KeyValue b = (binding == null) ? null : binding[i];
            if (b == null) display = getString(R.string.value_off);
            else {
                display = b.value;
                // An app binding shows the app's label, falling back to the stored package name;
                // an action binding shows its workspaceLabel; any other kind shows the custom
                // label.
                switch (b.key) {
                    case "app":
                        try {
                            display = String.valueOf(getPackageManager()
                                    .getApplicationLabel(getPackageManager().getApplicationInfo(display, 0)));
                        } catch (PackageManager.NameNotFoundException ignored) {
                        }
                        break;
                    case "action":
                        display = workspaceLabel(display);
                        break;
                    default:
                        display = getString(R.string.bind_custom);
                        break;
                }
            }
            // Each row's action carries its press index i.
            menu.addItem(verLabel, display, new MenuActionHandler3(this, i, 0));
        }
        String hint = key.hint;
        // The button's hint adds a section only when it is non-empty.
        if (!hint.isEmpty())
            menu.addSection(getString(R.string.bind_hint, hint));
        return menu;
    }

    /**
     * General settings menu: language, interface size, logo, theme, boot screen and sound, PC
     * theme sync, QR sharing, arcade options, PC power, version, sub-menus and the
     * original-launcher and home-override switches.
     */
    public final MenuBuilder buildMainMenu() {
        TvSettings s = TvSettings.loadCached(this);
        // Preference value lists.
        String[] uiSizes = { "small", "medium", "large" };
        String[] logos = { "omarchy-tv", "omarchy", "cinemarchy", "original" };
        MenuBuilder m = new MenuBuilder(getString(R.string.menu_general));
        String lang = getString(R.string.setting_language);
        String uiSize = getString(R.string.setting_ui_size);
        String logo = getString(R.string.setting_logo);
        String theme = getString(R.string.setting_theme);
        String language = s.language;
        // A null or auto language shows the automatic label; a known code shows its language name;
        // an unlisted code is shown as the raw code.
        if (language != null && !"auto".equals(language)) {
            switch (language) {
                case "ar":
                    language = getString(R.string.lang_ar);
                    break;
                case "cs":
                    language = getString(R.string.lang_cs);
                    break;
                case "da":
                    language = getString(R.string.lang_da);
                    break;
                case "de":
                    language = getString(R.string.lang_de);
                    break;
                case "el":
                    language = getString(R.string.lang_el);
                    break;
                case "en":
                    language = getString(R.string.lang_en);
                    break;
                case "es":
                    language = getString(R.string.lang_es);
                    break;
                case "fi":
                    language = getString(R.string.lang_fi);
                    break;
                case "fr":
                    language = getString(R.string.lang_fr);
                    break;
                case "hu":
                    language = getString(R.string.lang_hu);
                    break;
                case "it":
                    language = getString(R.string.lang_it);
                    break;
                case "ja":
                    language = getString(R.string.lang_ja);
                    break;
                case "nb":
                    language = getString(R.string.lang_nb);
                    break;
                case "nl":
                    language = getString(R.string.lang_nl);
                    break;
                case "pl":
                    language = getString(R.string.lang_pl);
                    break;
                case "ro":
                    language = getString(R.string.lang_ro);
                    break;
                case "ru":
                    language = getString(R.string.lang_ru);
                    break;
                case "sv":
                    language = getString(R.string.lang_sv);
                    break;
                case "tr":
                    language = getString(R.string.lang_tr);
                    break;
                case "uk":
                    language = getString(R.string.lang_uk);
                    break;
                case "pt-BR":
                    language = getString(R.string.lang_pt_br);
                    break;
                case "pt-PT":
                    language = getString(R.string.lang_pt_pt);
                    break;
                case "zh-CN":
                    language = getString(R.string.lang_zh_cn);
                    break;
                default:
                    break;
            }
        } else {
            // "auto" or unset: follow the system language.
            language = getString(R.string.lang_auto);
        }
        m.addItem(lang, language, new SettingsAction2(this, s, lang, 6));
        String size = s.uiSize;
        // Any size other than small or large reads as medium.
        m.addItem(uiSize, getString("small".equals(size) ? R.string.size_small : "large".equals(size) ? R.string.size_large : R.string.size_medium),
                new SettingsActionHandler(this, uiSizes, s, uiSize, 9));
        m.addItem(logo, screensaverLabel(s.logo), new SettingsActionHandler(this, logos, s, logo, 10));
        // The theme row cycles through the names ThemePalette lists and shows the current
        // palette's name.
        String[] themeCycle = ThemePalette.listThemeNames(this);
        ThemePalette curPal = ThemePalette.current();
        m.addItem(theme, curPal.name, new TaskAction(this, themeCycle, theme, 1));
        String boot = getString(R.string.setting_boot_screen);
        String[] bootModes = { "boot", "wake", "off" };
        // Boot screen values: wake and off get their labels, anything else reads as boot.
        String bootLbl = "wake".equals(s.bootScreen) ? getString(R.string.boot_screen_wake)
                : "off".equals(s.bootScreen) ? getString(R.string.value_off) : getString(R.string.boot_screen_boot);
        m.addItem(boot, bootLbl, new SettingsActionHandler(this, bootModes, s, boot, 11));
        String bootSound = "  " + getString(R.string.setting_boot_sound);
        m.addItem(bootSound, getString(s.bootSound ? R.string.value_on : R.string.value_off), new SettingsAction(this, s, bootSound, 0));
        String t2pc = getString(R.string.setting_theme_to_pc);
        m.addItem(t2pc, getString(s.themeToPc ? R.string.value_on : R.string.value_off), new SettingsAction(this, s, t2pc, 1));
        String shareQrLbl = getString(R.string.setting_share_qr);
        String[] shareQrModes = { "live", "boot", "off" };
        String shareQrMode = s.shareQr;
        // QR sharing: boot shows boot + Live, off shows off, and any other value reads as Live.
        String shareQrValue = "boot".equals(shareQrMode) ? "boot + Live"
                : ("off".equals(shareQrMode) ? getString(R.string.value_off) : "Live");
        m.addItem(shareQrLbl, shareQrValue, new SettingsActionHandler(this, shareQrModes, s, shareQrLbl, 0));
        String arcade = "\ud83d\udd79 " + getString(R.string.setting_arcade_sound);
        m.addItem(arcade, getString(s.arcadeSound ? R.string.value_on : R.string.value_off), new SettingsAction(this, s, arcade, 2));
        String arcadeTheme = "\ud83d\udd79 " + getString(R.string.setting_arcade_pc_theme);
        m.addItem(arcadeTheme, getString(s.arcadePcTheme ? R.string.value_on : R.string.value_off), new SettingsAction(this, s, arcadeTheme, 3));
        String pcPower = getString(R.string.setting_pc_power);
        m.addItem(pcPower, getString(s.pcPower ? R.string.value_on : R.string.value_off), new SettingsAction2(this, s, pcPower, 7));
        m.addItem(getString(R.string.setting_version), UpdateHelper.getInstalledVersion(this), new MenuActions(this, 25));
        m.addItem(getString(R.string.menu_home_screen), "\u203a", new MenuActions(this, 26));
        // Rendered only while a pad is connected.
        if (!getConnectedGamepads().isEmpty()) {
            m.addItem(getString(R.string.menu_remote_buttons), "\u203a", new MenuActions(this, 27));
        }
        m.addItem(getString(R.string.setting_prompt_user), s.promptUser, new MenuActions(this, 28));
        m.addItem(getString(R.string.setting_prompt_host), s.promptHost, new MenuActions(this, 29));
        String original = getString(R.string.setting_original_launcher);
        // The original-launcher switch is read from the "originale" preferences file, key "on",
        // defaulting to off.
        boolean originalRegion = getApplicationContext().getSharedPreferences("originale", 0).getBoolean("on", false);
        m.addItem(original, getString(originalRegion ? R.string.value_on : R.string.value_off), new SystemActionHandler(this, 0));
        // Home override counts as on while a HomeOverride instance exists.
        boolean isKidsMode = HomeOverride.instance != null;
        m.addItem(getString(R.string.setting_home_override), getString(isKidsMode ? R.string.value_on : R.string.value_off), new SystemActionHandler(this, 1));
        m.addItem(getString(R.string.setting_hidden_apps), String.valueOf(s.hiddenIds.size()), new SystemActionHandler(this, 2));
        m.addItem(getString(R.string.menu_system), "\u203a", new SystemActionHandler(this, 3));
        m.addItem(getString(R.string.setting_restore_hidden), null, new SystemActionHandler(this, 4));
        return m;
    }

    /**
     * Stops and releases the player in separate try blocks, so a failing stop still lets release
     * run, then drops the reference. The view is removed only when both it and the container
     * exist; videoView is cleared before removeView.
     */
    public final void releasePlayer() {
        if (mediaPlayer != null) {
            try { mediaPlayer.stop(); } catch (Throwable t) {}
            try { mediaPlayer.release(); } catch (Throwable t) {}
            mediaPlayer = null;
        }
        if (videoView != null && container != null) {
            TextureView tv = videoView;
            videoView = null;
            container.removeView(tv);
        }
    }

    /**
     * Display layout menu: font and tile scale as nearest-step bars, gaps, border and transparency
     * as threshold bars, plus app size, wallpaper dim, anti-burn-in and bias lighting rows.
     */
    public final MenuBuilder buildDisplayMenu() {
        TvSettings s = TvSettings.loadCached(this);
        MenuBuilder m = new MenuBuilder(getString(R.string.menu_display) + "  \u00b7  " + getString(R.string.menu_display_layout));
        Float[] fontSteps = { 0.85F, 1.0F, 1.15F, 1.3F };
        Float[] tileSteps = { 0.85F, 0.92F, 1.0F, 1.1F };
        Integer[] gapSteps = { 0, 5, 8, 12, 16 };
        Integer[] borderSteps = { 1, 2, 3, 4 };
        String fontLabel = getString(R.string.setting_font_size);
        String tileLabel = getString(R.string.setting_tile_size);
        String gaps = getString(R.string.setting_gaps);
        String tileBorder = getString(R.string.setting_tile_border);
        String transparency = getString(R.string.setting_transparency);
        // The transparency steps are the first six values of OmarchyUtils.timeoutMinutes, which
        // must hold at least six.
        Integer[] transparencySteps = new Integer[6];
        for (int i = 0; i < 6; i++) {
            transparencySteps[i] = OmarchyUtils.timeoutMinutes[i];
        }
        m.addItem(fontLabel, formatScaleBar(fontSteps, s.fontScale), new LayoutTask(this, fontSteps, s, fontLabel, 0));
        String fontApp = getString(R.string.setting_app_size);
        // The app size index is the position of appSize in TvSettings.appSizes, an unknown value
        // falling to 0, and the name comes from sizeNames at the same index, which has four
        // entries. The per-row count is index plus four, so index 1 reads as medium · 5 per row.
        int ix = Arrays.asList(TvSettings.appSizes).indexOf(s.appSize);
        int xi = Math.max(0, ix);
        int[] sizeNames = { R.string.size_large, R.string.size_medium, R.string.size_small, R.string.size_compact };
        m.addItem(fontApp, getString(sizeNames[xi]) + "  \u00b7  " + getString(R.string.app_size_per_row, xi + 4),
                new SettingsAction2(this, s, fontApp, 0));
        m.addItem(tileLabel, formatScaleBar(tileSteps, s.tileScale), new LayoutTask(this, tileSteps, s, tileLabel, 1));
        m.addItem(gaps, formatSizeBar(gapSteps, s.gaps), new LayoutPickerAction(this, gapSteps, s, gaps, 2));
        m.addItem(tileBorder, formatSizeBar(borderSteps, s.border), new LayoutPickerAction(this, borderSteps, s, tileBorder, 3));
        // The transparency value is shown with a trailing "%" in place of the bar's "dp".
        m.addItem(transparency, Utils.appendTwo(new StringBuilder(), formatSizeBar(transparencySteps, s.transparency).replace("dp", ""), "%"),
                new LayoutPickerAction(this, transparencySteps, s, transparency, 4));
        String wallpaper = getString(R.string.setting_wallpaper_dim);
        // parseLightMode result 1 reads as light, 2 as medium and anything else as off.
        int dim = OmarchyUtils.parseLightMode(s.wallpaperDim);
        m.addItem(wallpaper, dim != 1 ? dim != 2 ? getString(R.string.dim_off) : getString(R.string.dim_medium) : getString(R.string.dim_light),
                new SettingsAction2(this, s, wallpaper, 1));
        m.addItem("OLED anti-burn-in drift", getString(s.antiBurnIn ? R.string.value_on : R.string.value_off), new PluginToggleAction(this, s, 18));
        // The bias lighting row shows the raw ambilightMode value.
        PluginToggleAction ca = new PluginToggleAction(this, s, 19);
        m.addItem("Ambilight / Bias lighting", s.ambilightMode, ca);
        return m;
    }

    /**
     * Smart-home menu keyed on the hub preference: hue, homeassistant, or anything else as none.
     * The hue branch adds bridge and address rows before the rest.
     */
    public final MenuBuilder showHubMenu() {
        String hubv = LightSupport.prefs(this).getString("hub", "none");
        MenuBuilder m = new MenuBuilder(getString(R.string.menu_smart_home));
        String hueitem = getString(R.string.setting_lights_hub);
        String hueMode = "hue".equals(hubv) ? "Philips Hue"
                : ("homeassistant".equals(hubv) ? "Home Assistant" : getString(R.string.hub_none));
        m.addItem(hueitem, hueMode, new LightsOptionAction(this, hubv, hueitem, 0));
        if ("hue".equals(hubv)) {
            SharedPreferences op = getApplicationContext().getSharedPreferences("omarchy_lights", 0);
            String bridgeip = op.getString("hue_ip", "");
            boolean hasToken = !LightSupport.prefs(this).getString("hue_user", "").isEmpty();
            String room = op.getString("hue_group_name", "");
            String bridge = getString(R.string.hue_bridge);
            String address = getString(R.string.hue_address);
            String pairing = getString(R.string.hue_pairing);
            String roomLabel = getString(R.string.hue_room);
            m.addItem(bridge, "\u203a", new MainActionCallback(this, bridge, this, pairing, 0));
            m.addItem(address, bridgeip.isEmpty() ? "\u2014" : bridgeip, new StationTask(this, address, bridgeip, this, pairing, 0));
            // Pairing and the room section appear only after a bridge address is stored; the room
            // row needs a stored user token as well.
            if (!bridgeip.isEmpty()) {
                m.addItem(pairing, getString(hasToken ? R.string.hue_paired : R.string.hue_press_button), new MainActionCallback(this, bridgeip, this, roomLabel, 1));
                m.addSection(getString(R.string.hue_section_room));
            }
            if (hasToken) {
                m.addItem(roomLabel, room.isEmpty() ? "\u2014" : room, new StationTask(this, bridgeip, this, roomLabel, room));
            }
        } else if ("homeassistant".equals(hubv)) {
            // For the homeassistant hub the URL, token and entity rows come first.
            addLightsItems(m, true);
        }
        // For other hubs, none included, addLightsItems still adds the URL and token rows without
        // the entity row; the homeassistant hub gets its section heading here instead.
        if (!"homeassistant".equals(hubv))
            addLightsItems(m, false);
        else
            m.addSection(getString(R.string.section_home_assistant));
        // Scenes, leave mode, test and disconnect appear for any hub except none.
        if (!"none".equals(hubv)) {
            m.addItem(getString(R.string.lights_scenes), "\u203a", new MenuActionHandler(this, 8));
            String leave = getString(R.string.setting_lights_leave);
            // The leave mode is normalized first; restore and keep get their labels and anything
            // else reads as off.
            String leaveMode = LightSupport.normalizeLeaveMode(getApplicationContext().getSharedPreferences("omarchy_lights", 0).getString("leave", ""));
            String leaveMode2 = leaveMode.equals("restore") ? getString(R.string.leave_restore) : (leaveMode.equals("keep") ? getString(R.string.leave_keep) : getString(R.string.leave_off));
            m.addItem(leave, leaveMode2, new LightsOptionAction(this, leaveMode, leave, 1));
            m.addItem(getString(R.string.lights_test), "\u203a", new MenuActionHandler(this, 9));
            m.addSection("\u2500\u2500");
            m.addItem(getString(R.string.lights_disconnect), null, new MenuActionHandler(this, 10));
        }
        return m;
    }

    /**
     * Writes a change, keeps the returned settings as the applied snapshot and re-applies it to
     * the home view with the app adapter, then restarts the idle countdown.
     */
    public final void applySettings(JsonHandler json) {
        cachedSettings = TvSettings.update(this, json);
        contentRows.applySettings(cachedSettings, appAdapter);
        resetIdleTimer();
    }

    /**
     * Builds a VIEW intent for the passthrough channel of a tuner input, or returns null when
     * there is no input manager, no tuner input or no activity to open it.
     */
    public final Intent findPassthroughInputIntent() {
        TvInputManager inputManager = (TvInputManager) getSystemService("tv_input");
        if (inputManager == null) {
            return null;
        }
        PackageManager pm = getPackageManager();
        String inputId = null;
        try {
            // Tuner inputs: the first one found wins unless a system input with a smaller id follows.
            for (TvInputInfo info : inputManager.getTvInputList()) {
                if (info.getType() == TvInputInfo.TYPE_TUNER) {
                    boolean system = info.getServiceInfo() != null && info.getServiceInfo().applicationInfo != null
                            && (info.getServiceInfo().applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                    // A later tuner is skipped when one is already chosen and it is either not a
                    // system app's or its id does not sort lower. Example: a non-system tuner b is
                    // taken first, a system tuner a then replaces it, and a non-system tuner 0
                    // after that is skipped.
                    if (inputId != null && (!system || info.getId().compareTo(inputId) >= 0)) {
                        continue;
                    }
                    inputId = info.getId();
                }
            }
        } catch (RuntimeException e) {}
        // If the input list throws, the scan stops and the tuner chosen so far is used; none means
        // null.
        if (inputId == null) {
            return null;
        }
        Intent intent = new Intent("android.intent.action.VIEW")
                .setDataAndType(TvContract.buildChannelUriForPassthroughInput(inputId), "vnd.android.cursor.item/channel");
        // The preferred TV app is tried first so it opens the channel; activeName must not be null
        // here.
        if (!activeName.isEmpty()) {
            Intent targeted = new Intent(intent).setPackage(activeName);
            if (targeted.resolveActivity(pm) != null) {
                return targeted;
            }
        }
        // Otherwise any app that handles the channel URI, or null when none resolves.
        return intent.resolveActivity(pm) != null ? intent : null;
    }

    /**
     * Remote link menu: address, pair code, paired devices with their online state, cast, token
     * grants, tool profiles, tailscale, web settings, theme sharing, fan-out state, server
     * profile, remote service and usage access.
     */
    public final MenuBuilder buildRemoteMenu() {
        // The shown code is the active pairing code, or a fresh one from generatePairCode when
        // pairing is not active; it must be at least three characters long for the split below.
        String code = LinkService.pairActive ? LinkService.pairCode : null;
        if (code == null) {
            code = LinkService.generatePairCode();
        }
        List<PairedClient> peers = LinkService.getAgents();
        String ip = localIpAddress();
        MenuBuilder m = new MenuBuilder(getString(R.string.menu_remote_link));
        // Recorded so refreshOpenMenu("link") can rebuild this menu while it is open.
        currentMenuId = "link";
        m.onDismiss = new MainActionRunner(this, 27);
        m.addItem(getString(R.string.link_address), ip == null ? getString(R.string.link_no_address) : ip + ":47800", new SettingsMigrator(17));
        // The code is shown in two groups split after the third character, so 123456 appears as
        // 123 456.
        m.addItem(getString(R.string.link_pair_code), code.substring(0, 3) + " " + code.substring(3),
                new SettingsMigrator(17));
        m.addItem(getString(R.string.link_devices), !peers.isEmpty()
                ? getString(R.string.link_devices_count, peers.size())
                : getString(R.string.link_devices_none), new SettingsMigrator(17));
        // One row per paired device.
        for (PairedClient peer : peers) {
            // A device counts as online only when the service instance exists, its server runs and
            // the server reports that id online.
            String id = peer.id;
            String sub = peer.lastAddress == null ? "" : " \u00b7 " + peer.lastAddress;
            LinkService server = LinkService.instance;
            String remain = getString(server != null && server.isServerRunning() && server.server.isOnline(id)
                    ? R.string.link_online : R.string.link_not_connected);
            remain = remain + " \u00b7 " + getString(R.string.link_forget);
            // Each device row's value ends with the forget hint, and its action carries the device
            // id.
            m.addItem(Utils.appendTwo(new StringBuilder(), peer.name, sub), remain, new SettingWriter3(14, id));
        }
        m.addItem(getString(R.string.setting_cast), getString(TvSettings.loadCached(this).castEnabled ? R.string.value_on : R.string.value_off), new MenuActions(this, 22));
        LinkService live = LinkService.instance;
        int allowed;
        if (live != null && live.isServerRunning()) {
            GrantStore grants = live.server.agentApi.appTokens;
            // The grant count is read while holding the store's monitor; with no running server it
            // is 0.
            synchronized (grants) { allowed = grants.grants.size(); }
        } else {
            allowed = 0;
        }
        // Zero shows a bare 0; otherwise the count with the forget hint.
        m.addItem(getString(R.string.link_grants), allowed == 0 ? "0" : (allowed + " \u00b7 " + getString(R.string.link_forget)), new SettingsMigrator(18));
        // One row per tool profile, each action carrying the profile name.
        String[] toolProfiles = { "read", "notify", "control" };
        for (String profile : toolProfiles) {
            String zm = getString(R.string.link_tool_profile) + " \u00b7 " + profile;
            m.addItem(zm, "\u203a", new AppActionHandler(12, this, profile));
        }
        m.addItem(getString(R.string.setting_tailscale), describeLinkAddress(TvSettings.loadCached(this).tailscale), new MenuActions(this, 23));
        boolean hasTailscaleApp;
        // The tailscale app counts as installed when its package info can be read.
        try {
            getPackageManager().getPackageInfo("com.tailscale.ipn", 0);
            hasTailscaleApp = true;
        } catch (Exception e) {
            hasTailscaleApp = false;
        }
        m.addItem(getString(R.string.tailscale_app), getString(hasTailscaleApp ? R.string.tailscale_installed : R.string.tailscale_get), new MenuActions(this, 24));
        boolean webOn = TvSettings.loadCached(this).webSettings;
        m.addItem(getString(R.string.setting_web_settings), getString(webOn ? R.string.value_on : R.string.value_off), new MenuActions(this, 15));
        // The QR row for web settings appears only while web settings are on.
        if (webOn) {
            m.addItem(getString(R.string.web_settings_qr), "QR \u203a", new MenuActions(this, 16));
        }
        m.addItem(getString(R.string.setting_share_theme), getString(TvSettings.loadCached(this).shareTheme ? R.string.value_on : R.string.value_off), new MenuActions(this, 17));
        m.addItem(getString(R.string.link_pair_new), null, new MenuActions(this, 18));
        String fan = getString(R.string.link_fan_out);
        LinkService live2 = LinkService.instance;
        // Fan-out counts as running only when the service exists and both isServerRunning and
        // isRunning hold.
        String fanMode = getString(live2 != null && live2.isServerRunning() && live2.isRunning()
                ? R.string.link_server_running : R.string.link_server_stopped);
        m.addItem(fan, fanMode, new SettingsMigrator(17));
        m.addItem(getString(R.string.setting_server_profile), describeToggleState(TvSettings.loadCached(this).keepAlive), new MenuActions(this, 19));
        m.addItem(getString(R.string.setting_remote_service), getString(OmarchyRemote.instance != null ? R.string.value_on : R.string.value_off), new MenuActions(this, 20));
        String usage = getString(R.string.setting_usage_access);
        AppOpsManager appOps = getSystemService(AppOpsManager.class);
        // Usage access counts as on only when the op is allowed (mode 0).
        int usageMode = appOps == null ? 2
                : appOps.checkOpNoThrow("android:get_usage_stats", android.os.Process.myUid(), getPackageName());
        m.addItem(usage, getString(usageMode == 0 ? R.string.value_on : R.string.value_off), new MenuActions(this, 21));
        return m;
    }

    /**
     * Off when the setting is off; otherwise On followed by the tailnet address the link service
     * finds, with port 47800, or the no-address label.
     */
    public final String describeLinkAddress(boolean tailscale) {
        if (!tailscale) return getString(R.string.value_off);
        LinkService live = LinkService.instance;
        InetAddress address = live != null ? live.findTailnetAddress() : null;
        String addr = address != null ? address.getHostAddress() : null;
        return getString(R.string.value_on)
                + " \u00b7 " + (addr != null ? addr + ":47800" : getString(R.string.link_no_address));
    }

    /**
     * Finds an app to open live TV: activeName first if non-empty, then each distinct non-blank
     * entry of tv_app_packages, all passed through normalizePackages.
     */
    public final Intent findLiveTvIntent() {
        PackageManager pm = getPackageManager();
        ArrayList<String> cand = new ArrayList<>();
        if (!activeName.isEmpty())
            cand.add(activeName);
        for (String raw : getResources().getStringArray(R.array.tv_app_packages)) {
            String pkg = raw.trim();
            if (!pkg.isEmpty() && !cand.contains(pkg))
                cand.add(pkg);
        }
        for (String pkg : RemotePaneUtils.normalizePackages(cand)) {
            // Amazon's live TV app is opened straight into its guide.
            String guide = null;
            if ("com.amazon.tv.livetv".equals(pkg))
                guide = "com.amazon.tv.livetv/.GuideWrapperActivity";
            Intent intent;
            if (guide != null) {
                intent = new Intent(Intent.ACTION_MAIN)
                        .setComponent(ComponentName.unflattenFromString(guide));
                if (intent.resolveActivity(pm) != null)
                    return intent;
            }
            // Then the package's leanback launch intent, its ordinary launch intent, and last an
            // activity named package.TvActivity if one resolves; the first candidate yielding any
            // of these wins, and null means none did.
            intent = pm.getLeanbackLaunchIntentForPackage(pkg);
            if (intent == null)
                intent = pm.getLaunchIntentForPackage(pkg);
            if (intent == null) {
                Intent tvActivity = new Intent(Intent.ACTION_MAIN)
                        .setClassName(pkg, pkg + ".TvActivity");
                if (tvActivity.resolveActivity(pm) != null)
                    intent = tvActivity;
            }
            if (intent != null)
                return intent;
        }
        return null;
    }

    /**
     * Single-line text prompt; OK hands the field and onConfirmed to DialogClickListener2, and
     * cancel just closes the dialog.
     */
    public final void showTextInputDialog(String title, String value, String hint, boolean password,
            Consumer onConfirmed) {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        // Secrets are never pre-filled.
        if (!password) {
            input.setText(value);
            input.setSelection(input.getText().length());
        }
        input.setHint(hint);
        // Password fields use the password variation, which hides the text; other fields turn off
        // suggestions.
        int type = InputType.TYPE_CLASS_TEXT | (password
                ? InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setInputType(type);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogClickListener2(0, onConfirmed, input))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Fallback order: a live TV app, then a tuner's passthrough channel, then any activity for the
     * channels content URI; null when none resolves. buildMenu uses the null case to show the
     * unavailable note.
     */
    public final Intent launchIntent() {
        Intent live = findLiveTvIntent();
        if (live != null) return live;
        Intent input = findPassthroughInputIntent();
        if (input != null) return input;
        PackageManager pm = getPackageManager();
        Intent view = new Intent(Intent.ACTION_VIEW, TvContract.Channels.CONTENT_URI);
        return view.resolveActivity(pm) == null ? null : view;
    }

    /** Forwards text to the paired PC when {@link TvSettings#themeToPc} is on and a PC is connected. */
    public final void notifyTv(String text) {
        // Both the themeToPc setting and a connected PC are needed; otherwise the text is dropped.
        if (!TvSettings.loadCached(this).themeToPc || !LinkService.isPcConnected()) return;
        LinkService.notifyAgentText(text);
    }

    /**
     * Null returns false without trying. FLAG_ACTIVITY_NEW_TASK is added to the caller's own
     * intent object. Only a missing activity or a SecurityException becomes false; other
     * exceptions reach the caller.
     */
    public final boolean startIntentSafely(Intent intent) {
        if (intent == null) return false;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            return false;
        }
    }

    /** The link service's address if it has one, else the first IPv4 address of the active network. */
    public final String localIpAddress() {
        // The link service's own report wins when it has one.
        String reported = LinkService.reportedLocalAddress();
        if (reported != null) return reported;
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        // Otherwise the active network's link addresses are scanned and the first IPv4 one is
        // returned; an IPv6-only network or missing link properties give null.
        if (cm != null && cm.getActiveNetwork() != null) {
            LinkProperties props = cm.getLinkProperties(cm.getActiveNetwork());
            if (props == null) return null;
            for (LinkAddress address : props.getLinkAddresses()) {
                if (address.getAddress() instanceof Inet4Address) {
                    return address.getAddress().getHostAddress();
                }
            }
        }
        return null;
    }

    /** Pushes the update's progress to the status overlay; a negative percent is left out. */
    public final void publishUpdate(int percent, String state, String stage, String line) {
        // The status names kind update and an expected 90 seconds, and elapsedS is the whole
        // seconds since updateStartedAt. A JSONException drops the update without a trace.
        try {
            JSONObject status = new JSONObject().put("id", updateId).put("kind", "update").put("name", updateName)
                    .put("state", state).put("stage", stage).put("expectedS", 90)
                    .put("elapsedS", (SystemClock.elapsedRealtime() - updateStartedAt) / 1000L);
            if (percent >= 0) {
                status.put("pct", percent);
            }
            // One tail line at most is sent, clipped to its first 120 characters; a null line
            // sends an empty tail.
            JSONArray tail = new JSONArray();
            if (line != null) {
                tail.put(line.length() > 120 ? line.substring(0, 120) : line);
            }
            StatusOverlayView.show2(this, (FrameLayout) findViewById(R.id.overlay_container),
                    status.put("tail", tail), autoRefresh);
        } catch (JSONException ignored) {}
    }

    /**
     * Live TV menu: the on/off switch, plus a note when launchIntent finds nothing to open.
     */
    public final MenuBuilder buildMenu() {
        TvSettings settings = TvSettings.loadCached(this);
        MenuBuilder menu = new MenuBuilder(getString(R.string.live_tv_menu_title));
        String label = getString(R.string.live_tv_menu_toggle);
        menu.addItem(label, getString(settings.tvEnabled ? R.string.state_on : R.string.state_off),
                new SettingsAction(this, settings, label, 11));
        if (launchIntent() == null) {
            menu.addSection(getString(R.string.live_tv_unavailable));
        }
        return menu;
    }

    /** Display name of a screensaver style key. */
    public final String screensaverLabel(String key) {
        // Known art keys get fixed names; omarchy and original map to their strings, and any other
        // key, null included, to the default saver name.
        if ("pulse".equals(key)) return "Omarchy Pulse";
        if ("aquarium".equals(key)) return "Omarchy Aquarium (homage)";
        if ("aquarium-classic".equals(key)) return "Aquarium Classic";
        if ("cinemarchy".equals(key)) return "CINEMARCHY";
        if ("radiomarchy".equals(key)) return getString(R.string.saver_radiomarchy);
        return getString("omarchy".equals(key) ? R.string.saver_omarchy
                : "original".equals(key) ? R.string.saver_original : R.string.saver_default);
    }

    /**
     * Fills the agents widget. Its queued clock tick is cancelled first, so at most one stays
     * queued. Without a PC the view shows a hint and is visible only if settings.agentsAt is
     * positive.
     */
    public final void bindAgentsView(View agentView, TvSettings settings) {
        handler.removeCallbacks(clockTick);
        TextView lw = agentView.findViewById(R.id.lines);
        if (!LinkService.hasPcs()) {
            setViewVisible(agentView, settings.agentsAt > 0L);
            SpannableString hint = new SpannableString(getString(R.string.widgets_hint));
            hint.setSpan(new ForegroundColorSpan(ThemePalette.themeColor(0xffff9e64)), 0, hint.length(), 0);
            lw.setText(hint);
            return;
        }
        // The agent state comes from the link service as JSON; the widget shows only when that
        // state is enabled and lists agents.
        StatusSnapshot state = StatusSnapshot.fromJson(LinkService.getAgentState());
        ArrayList<Agent> agents = state.agents;
        boolean shown = state.enabled && !agents.isEmpty();
        if (!shown && agentView.hasFocus()) findViewById(R.id.menu).requestFocus();   // never strand focus
        setViewVisible(agentView, shown);
        if (!shown) return;
        long now = System.currentTimeMillis();
        SpannableStringBuilder out = new SpannableStringBuilder();
        // Each agent line: status glyph, name ellipsized and padded to 10, detail padded to 24,
        // then the elapsed time right-aligned in 3 characters.
        for (Agent a : agents) {
            if (out.length() > 0) out.append('\n');
            // row marks where this agent's line starts, for the idle highlight.
            int row = out.length();
            String icon = HomeUtils.statusGlyph(a.status);
            out.append(coloredLabel(HomeUtils.statusColor(a.status), icon)).append(' ');
            String label = String.format(Locale.ROOT, "%-10s", HomeUtils.ellipsize(10, a.agentName));
            out.append(coloredLabel(TvSettings.loadCached(this).themeDim, label)).append(' ');
            // detail marks where the detail column starts on this agent's line.
            int detail = out.length();
            String tail;
            // The detail is the idle text for idle agents, the step text when there is one, or a
            // state word chosen by status.
            if ("idle".equals(a.status)) {
                tail = getString(R.string.widgets_idle);
            } else if (a.step.isEmpty()) {
                int res;
                switch (a.status) {
                    case "done":
                        res = R.string.agent_state_done;
                        break;
                    case "error":
                        res = R.string.agent_state_error;
                        break;
                    case "waiting":
                        res = R.string.agent_state_waiting;
                        break;
                    case "thinking":
                        res = R.string.agent_state_thinking;
                        break;
                    case "running":
                        res = R.string.agent_state_running;
                        break;
                    default:
                        res = R.string.agent_state_other;
                        break;
                }
                tail = getString(res);
            } else {
                tail = a.step;
            }
            // liveElapsed gets the same now for each line, so all times share one reference
            // instant.
            String time = StatusSnapshot.formatDuration(state.liveElapsed(a, now));
            out.append(String.format(Locale.ROOT, "%-24s", HomeUtils.ellipsize(24, tail))).append(' ');
            int on = out.length();
            out.append(String.format(Locale.ROOT, "%3s", time));
            // Only the time gets the contrast colour.
            out.setSpan(new ForegroundColorSpan(ThemePalette.current().contrastText), on, out.length(), 0);
            if ("idle".equals(a.status)) {
                // Idle lines get a background of the palette's yellow at 16% alpha across the
                // whole line.
                out.setSpan(new BackgroundColorSpan(ThemePalette.withAlpha(0.16f, ThemePalette.current().yellow)), row, out.length(), 0);
                // Starting at the detail column, after the padded icon, the label and their
                // spaces, makes the yellow text cover only the detail column and stop where the
                // time begins.
                out.setSpan(new ForegroundColorSpan(ThemePalette.current().yellow), detail, on, 0);
            }
        }
        lw.setText(out);
        // autoRefresh is false while paused, so a paused screen keeps the tick cancelled from the
        // top of this call.
        if (autoRefresh && state.hasActive()) handler.postDelayed(clockTick, 1000L);
    }

    /**
     * Inflates a bordered widget frame, tags it, and titles it {@code ─ title ─}.
     */
    public final View createHeaderRow(LinearLayout bar, Object tag, String title) {
        // The header is inflated with the bar as parent for its layout params but not attached;
        // the caller adds it. The border colour comes from the transparency setting through
        // OmarchyUtils.overlayColor.
        View v = getLayoutInflater().inflate(R.layout.widget_header, bar, false);
        ThemePalette.applyTheme(v);
        v.setBackground(makeBorder(
                OmarchyUtils.overlayColor(TvSettings.loadCached(this).transparency)));
        lastHeaderText = "";
        v.setTag(tag);
        v.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Separate horizontal widgets so adjacent frames never read as one joined box.
        ((LinearLayout.LayoutParams) v.getLayoutParams()).setMarginStart(
                (int) (density * 10.0f));
        ((TextView) v.findViewById(R.id.header_title)).setText("\u2500 " + title + " \u2500");
        return v;
    }

    /**
     * Rebinds each widget frame in history by its tag: LinkPane tags are PC-fed tables, the
     * strings agents, clock, ai and sysinfo pick their renderers, and any other string is treated
     * as weather.
     */
    public final void refreshViews() {
        if (bottomBar == null) return;
        TvSettings settings = TvSettings.loadCached(this);
        for (View v : history) {
            TextView lw = v.findViewById(R.id.lines);
            Object tag = v.getTag();
            long age = 0L;
            // LinkPane age is in seconds: now in epoch seconds minus seenAt, or minus
            // settings.widgetsAt when the pane has none; no timestamp at all leaves age 0.
            if (tag instanceof LinkPane) {
                LinkPane p = (LinkPane) tag;
                boolean conn = LinkService.hasPcs();
                long at = p.seenAt;
                if (at <= 0L) at = settings.widgetsAt;
                if (at > 0L) age = System.currentTimeMillis() / 1000L - at;
                int staleSec = p.staleSec;
                // With a PC connected the pane hides after twice its stale time and dims after
                // once; without one it hides only in hide mode. Example with staleSec 60: at 70
                // seconds it dims to 0.55 alpha, at 130 it hides.
                v.setVisibility((conn ? age > staleSec * 2L : "hide".equals(settings.aiOfflineMode))
                        ? View.GONE : View.VISIBLE);
                lw.setAlpha(conn && age > staleSec ? 0.55f : 1f);
                int dim = settings.themeDim;
                SpannableStringBuilder out = new SpannableStringBuilder();
                // A disconnected pane starts with the hint text in the warning colour, then its
                // last rows.
                if (!conn) {
                    out.append(getString(R.string.widgets_hint));
                    out.setSpan(new ForegroundColorSpan(ThemePalette.themeColor(0xffff9e64)),
                            0, out.length(), 0);
                }
                // The key column aligns the values; keys clip at 8 characters, values at 24.
                int keyCol = 0;
                // Example: keys cpu and temperature give a column of 8, so cpu is padded to 8 and
                // temperature clipped to temperat; with no rows or only empty keys the column is 0
                // and keys are left out.
                for (String[] line : p.rows)
                    keyCol = Math.max(keyCol, Math.min(8, line[0].length()));
                for (String[] line : p.rows) {
                    if (out.length() > 0) out.append('\n');
                    String key = line[0].length() > 8 ? line[0].substring(0, 8) : line[0];
                    // A long value keeps 23 characters plus an ellipsis, 24 in all.
                    String value = line[1].length() > 24
                            ? line[1].substring(0, 23) + "\u2026" : line[1];
                    if (keyCol > 0)
                        out.append(coloredLabel(dim, String.format(Locale.ROOT,
                                "%-" + keyCol + "s", key))).append(' ');
                    out.append(value);
                }
                lw.setText(out);
                continue;
            }
            // Any tag that is not a LinkPane is cast to String here, so frames must carry one of
            // the two.
            String kind = (String) tag;
            if ("agents".equals(kind)) {
                bindAgentsView(v, settings);
            } else if ("clock".equals(kind)) {
                // Clock widget: the time in the system's 12/24-hour format, four times larger and
                // bold, over the date from calendar_header_format.
                Date date = new Date();
                String hm = DateFormat.getTimeFormat(this).format(date);
                String day = DateFormat.format(getString(R.string.calendar_header_format), date).toString();
                SpannableStringBuilder lines = new SpannableStringBuilder(hm);
                lines.setSpan(new RelativeSizeSpan(4f), 0, lines.length(), 0);
                lines.setSpan(new StyleSpan(Typeface.BOLD), 0, lines.length(), 0);
                lines.setSpan(new ForegroundColorSpan(TvSettings.loadCached(this).themeDim),
                        0, lines.length(), 0);
                lines.append('\n').append(day);
                lw.setText(lines);
            } else if ("ai".equals(kind)) {
                // The AI widget hides only in hide mode with stored accounts, a stored timestamp
                // and no PC connected, which is the stale case below.
                v.setVisibility(("hide".equals(settings.aiOfflineMode)
                        && !settings.aiAccounts.isEmpty() && settings.aiAt > 0L && !LinkService.hasPcs())
                        ? View.GONE : View.VISIBLE);
                TvSettings cfg = TvSettings.loadCached(this);
                CharSequence text;
                if (cfg.aiAccounts.isEmpty()) {
                    SpannableString empty = new SpannableString(getString(R.string.ai_usage_empty));
                    text = empty;
                    empty.setSpan(new ForegroundColorSpan(
                            ThemePalette.themeColor(0xff7f88b3)), 0, empty.length(), 0);
                } else {
                    SpannableStringBuilder out = new SpannableStringBuilder();
                    long nowMs = System.currentTimeMillis();
                    List<UsageMetric> accounts = cfg.aiAccounts;
                    // Stale means accounts were stored earlier, with aiAt set, but no PC is
                    // connected now; a warning line then leads the list.
                    boolean staleAi = !accounts.isEmpty() && cfg.aiAt > 0L
                            && !LinkService.hasPcs();
                    if (staleAi) {
                        out.append(getString(R.string.ai_usage_stale));
                        out.setSpan(new ForegroundColorSpan(
                                ThemePalette.themeColor(0xffff9e64)), 0, out.length(), 0);
                    }
                    // The label column aligns the bars; labels clip at 8 characters.
                    int labelCol = 4;
                    // The column starts at 4 and grows to the longest label, up to 8.
                    for (UsageMetric m : accounts)
                        labelCol = Math.max(labelCol, Math.min(8, m.label.length()));
                    for (int j = 0; j < accounts.size(); j++) {
                        UsageMetric m = accounts.get(j);
                        if (out.length() > 0) out.append('\n');
                        String name = m.label.length() > 8
                                ? m.label.substring(0, 8) : m.label;
                        out.append(coloredLabel(cfg.themeDim, String.format(Locale.ROOT,
                                "%-" + labelCol + "s", name))).append(' ');
                        // A fraction of 0 or more draws a five-cell bar: 0.73 fills round(3.65) =
                        // 4 cells in the 0.7 colour and prints 73%; 0.95 switches to the 0.9
                        // colour, and below 0.7 the third colour is used.
                        double f = m.computeFraction();
                        if (f >= 0) {
                            int filled = (int) Math.round(5 * f);
                            int color = f >= 0.9 ? ThemePalette.themeColor(0xfff7768e)
                                    : f >= 0.7 ? ThemePalette.themeColor(0xffff9e64)
                                    : ThemePalette.themeColor(0xff9ece6a);
                            out.append('[');
                            int s = out.length();
                            for (int k = 0; k < 5; k++) out.append(k < filled ? '\u25a0' : '\u25a1');
                            out.setSpan(new ForegroundColorSpan(color), s, out.length(), 0);
                            out.append("] ").append(String.format(Locale.ROOT,
                                    "%3d%%", Math.round(f * 100)));
                        } else {
                            // A fraction of -2 marks an amount with no known total.
                            double value = m.value;
                            String unit = m.unit;
                            // A fraction of -2 prints value/? through formatAmount, or ? when the
                            // value is NaN; any other negative fraction prints the amount alone.
                            if (f == -2.0) {
                                out.append(Double.isNaN(value) ? "?" : formatAmount(value, unit) + "/?");
                            } else {
                                out.append(formatAmount(value, unit));
                            }
                        }
                        int errStart = out.length();
                        // A reset still ahead appends ↻ and its remaining time: 90 minutes away
                        // prints ↻1h.
                        if (m.startMs > nowMs)
                            out.append(" \u21bb").append(formatAge(m.startMs - nowMs));
                        long end = m.endMs;
                        long since;
                        // When the window ended more than an hour ago, a reset-ago note follows in
                        // the warning colour, e.g. 3h for three hours; the ↻ part gets the dim
                        // colour in both branches.
                        if (end > 0 && (since = nowMs - end) > 3600000L) {
                            out.setSpan(new ForegroundColorSpan(ThemePalette.themeColor(0xff7f88b3)),
                                    errStart, out.length(), 0);
                            int s = out.length();
                            out.append(' ').append(
                                    getString(R.string.ai_usage_reset_ago, formatAge(since)));
                            out.setSpan(new ForegroundColorSpan(
                                    ThemePalette.themeColor(0xffff9e64)), s, out.length(), 0);
                        } else {
                            out.setSpan(new ForegroundColorSpan(ThemePalette.themeColor(0xff7f88b3)),
                                    errStart, out.length(), 0);
                        }
                    }
                    text = out;
                }
                lw.setText(text);
            } else if ("sysinfo".equals(kind)) {
                // System info: Android release, model, uptime, memory and real display size.
                SpannableStringBuilder out = new SpannableStringBuilder();
                int dim = TvSettings.loadCached(this).themeDim;
                appendRow(out, dim, getString(R.string.sysinfo_device),
                        "Android " + Build.VERSION.RELEASE);
                appendRow(out, dim, getString(R.string.sysinfo_hardware), Build.MODEL);
                // Uptime from elapsedRealtime in whole minutes, split into hours and minutes: 125
                // minutes is passed as 2 and 5.
                long minutes = SystemClock.elapsedRealtime() / 60000L;
                appendRow(out, dim, getString(R.string.sysinfo_uptime),
                        getString(R.string.sysinfo_uptime_value,
                                (int) (minutes / 60L),
                                (int) (minutes % 60L)));
                ActivityManager am = getSystemService(ActivityManager.class);
                if (am != null) {
                    ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                    am.getMemoryInfo(info);
                    // Memory in MiB by shifting 20 bits; used is total minus available.
                    appendRow(out, dim, getString(R.string.sysinfo_memory), getString(
                            R.string.memory_used_total,
                            (int) ((info.totalMem - info.availMem) >> 20),
                            (int) (info.totalMem >> 20)));
                }
                DisplayMetrics dm = new DisplayMetrics();
                // getRealMetrics includes the system decoration areas, so the full panel
                // resolution is shown.
                getWindowManager().getDefaultDisplay().getRealMetrics(dm);
                out.append(coloredLabel(dim, getString(R.string.sysinfo_display)))
                        .append("  ").append(dm.widthPixels + "x" + dm.heightPixels);
                lw.setText(out);
            } else {
                TvSettings cfg = TvSettings.loadCached(this);
                CharSequence text;
                // Weather: a NaN latitude or longitude means no place is set; a missing cached
                // forecast shows the loading text, and a forecast without current data shows
                // unavailable.
                if (Double.isNaN(cfg.weatherLat) || Double.isNaN(cfg.weatherLon)) {
                    text = getString(R.string.weather_no_location);
                } else {
                    JSONObject forecast = HomeUtils.readWeatherJson(this);
                    if (forecast == null) {
                        text = getString(R.string.weather_loading);
                    } else {
                        JSONObject current = forecast.optJSONObject("current");
                        JSONObject daily = forecast.optJSONObject("daily");
                        if (current == null) {
                            text = getString(R.string.weather_unavailable);
                        } else {
                            SpannableStringBuilder out = new SpannableStringBuilder();
                            String city = cfg.weatherPlace;
                            if (!city.isEmpty()) out.append(city).append('\n');
                            int tStart = out.length();
                            double temp = current.optDouble("temperature_2m");
                            boolean fahrenheit = cfg.useFahrenheit;
                            // The temperature converts to Fahrenheit when useFahrenheit is set and
                            // gets the matching unit, drawn 1.8 times larger in the dim colour.
                            out.append(String.valueOf(HomeUtils.convertTemperature(temp, fahrenheit)))
                                    .append(fahrenheit ? "°F" : "°C");
                            out.setSpan(new RelativeSizeSpan(1.8f), tStart, out.length(), 0);
                            out.setSpan(new ForegroundColorSpan(cfg.themeDim), tStart, out.length(), 0);
                            int cond = current.optInt("weather_code");
                            out.append("  ").append(getString(HomeUtils.weatherIconRes(cond)));
                            // The high/low line uses the first daily entry and needs the max
                            // array; both values are converted, then cut to int.
                            if (daily != null && daily.optJSONArray("temperature_2m_max") != null) {
                                int lo = (int) HomeUtils.convertTemperature(daily.optJSONArray("temperature_2m_min").optDouble(0), fahrenheit);
                                int hi = (int) HomeUtils.convertTemperature(daily.optJSONArray("temperature_2m_max").optDouble(0), fahrenheit);
                                out.append('\n').append(getString(R.string.weather_high_low, lo, hi));
                            }
                            // Wind speed rounded to a whole number.
                            int wind = (int) Math.round(current.optDouble("wind_speed_10m"));
                            out.append('\n').append(getString(R.string.weather_wind, wind));
                            text = out;
                        }
                    }
                }
                lw.setText(text);
            }
        }
    }

    /** Shows the active network: Ethernet, the Wi-Fi SSID, or none. */
    public final void updateNetworkLabel() {
        // Starts at the disconnected label; any exception leaves it there.
        String netLabel = getString(R.string.network_disconnected);
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            Network net = cm == null ? null : cm.getActiveNetwork();
            NetworkCapabilities caps = net == null ? null : cm.getNetworkCapabilities(net);
            // No active network, or no capabilities for it, reads as none.
            if (caps == null) {
                netLabel = getString(R.string.network_none);
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                netLabel = getString(R.string.network_ethernet);
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                WifiInfo wifi = wm == null ? null : wm.getConnectionInfo();
                String ssid = wifi == null ? null : wifi.getSSID();
                if (ssid != null) {
                    // SSID quotes are stripped; an empty result, one containing unknown, or
                    // exactly 0x keeps the disconnected label.
                    String clean = ssid.replace("\"", "").trim();
                    if (!clean.isEmpty() && !clean.contains("unknown") && !clean.equals("0x"))
                        netLabel = clean;
                }
            }
        } catch (Exception ignored) {}
        hintView.setText(netLabel);
    }

    /** True when the companion mode is selected and enabled. */
    public final boolean isCompanionMode() {
        TvSettings s = TvSettings.loadCached(this);
        return "companion".equals(s.voiceKey) && s.grokbotPlugin;
    }

    /**
     * Brings the screen up to date with TvSettings. It does nothing while paused or when
     * loadCached returns the very object already applied. Then one of three paths runs: rebind the
     * agents widget, refresh views in place, or recreate.
     */
    public final void applySettingsChange() {
        if (!autoRefresh) {
            return;
        }
        TvSettings fresh = TvSettings.loadCached(this);
        TvSettings current = cachedSettings;
        if (fresh == current) {
            return;
        }
        // First path, same theme name and same signature: the new object is adopted and only the
        // agents widget is rebound.
        if (current != null && fresh.themeSpec.name.equals(current.themeSpec.name)) {
            String layout = cachedSettings.settingsSignature;
            if (fresh.settingsSignature.equals(layout)) {
                cachedSettings = fresh;
                View agentsView = findAgentsView();
                if (agentsView != null) {
                    bindAgentsView(agentsView, TvSettings.loadCached(this));
                }
                return;
            }
        }
        TvSettings previous = cachedSettings;
        // Second path, same theme but a new signature: shortcut channels are compared so the
        // channel row is rebuilt only when it changed.
        if (previous != null && fresh.themeSpec.name.equals(previous.themeSpec.name)) {
            TvSettings old = cachedSettings;
            boolean oldShowChannels = old.pcShortcuts;
            boolean newShowChannels = fresh.pcShortcuts;
            int sameChannels = 0;
            // Channels count as unchanged only when the show flag matches, the lists have the same
            // length and each pair, in order, concatenates label, key, type, package, uri and
            // command to equal text; a reorder therefore counts as a change.
            if (oldShowChannels == newShowChannels) {
                List oldChannels = old.shortcuts;
                int size = oldChannels.size();
                List newChannels = fresh.shortcuts;
                if (size == newChannels.size()) {
                    int index = 0;
                    while (true) {
                        if (index >= oldChannels.size()) {
                            sameChannels = 1;
                            break;
                        }
                        ChannelItem oldItem = (ChannelItem) oldChannels.get(index);
                        ChannelItem newItem = (ChannelItem) newChannels.get(index);
                        if (!(oldItem.label + oldItem.key + oldItem.type + oldItem.packageName + oldItem.uri
                                + oldItem.command).equals(newItem.label + newItem.key + newItem.type
                                + newItem.packageName + newItem.uri + newItem.command)) {
                            break;
                        }
                        index++;
                    }
                }
            }
            // Flips 1 to 0 and 0 to 1, so channelsChanged is nonzero exactly when sameChannels
            // stayed 0.
            int channelsChanged = sameChannels ^ 1;
            // The home view takes the new settings and refreshes, the bubble re-applies them and
            // the app list reloads whatever changed.
            cachedSettings = fresh;
            HomeView home = contentRows;
            if (home != null) {
                home.settings = fresh;
                home.refresh();
            }
            if (companionBubble != null) companionBubble.applySettings(fresh);
            reloadItems();
            if (channelsChanged != 0) {
                refreshChannels();
            }
            // Rebuilds the AI menu if it is the one open.
            refreshOpenMenu("ai");
            return;
        }
        // Third path, a different theme or no applied snapshot: with a menu showing,
        // recreatePending is set and the recreate skipped.
        ContextMenuPopup popup = this.menuPopup;
        if (popup != null && popup.popup.isShowing()) {
            recreatePending = true;
            return;
        }
        // The snapshot is cleared before recreate; onCreate loads a fresh one.
        cachedSettings = null;
        recreate();
    }

    /**
     * Wallpaper menu: motion, a cycle row and one row per theme wallpaper, two fire modes,
     * fractals and their animation, overlay sound, the procedural wallpaper, blur and parallax.
     */
    public final MenuBuilder buildWallpaperMenu() {
        int fireIndex = 0;
        TvSettings settings = TvSettings.loadCached(this);
        MenuBuilder menu = new MenuBuilder(getString(R.string.menu_wallpaper));
        String motionLabel = getString(R.string.wallpaper_motion);
        menu.addItem(motionLabel, getString(settings.randomWallpaper ? R.string.value_on : R.string.value_off),
                new SettingsAction(this, settings, motionLabel, 22));
        String wallpaper = settings.wallpaper;
        int isThemeImage;
        // The selected wallpaper counts as a theme image unless it is procedural, an absolute path
        // or under wallpapers/; only a theme image can mark a theme row.
        if (!"procedural".equals(wallpaper) && !wallpaper.startsWith("/") && !wallpaper.startsWith("wallpapers/")) {
            isThemeImage = 1;
        } else {
            isThemeImage = 0;
        }
        String[] wallpapers = WallpaperView.listWallpapers(this, ThemePalette.current().name);
        int selected;
        if (wallpapers.length > 0) {
            // wallpaperBg wraps around the list size: 5 with three wallpapers selects index 2.
            selected = settings.wallpaperBg % wallpapers.length;
        } else {
            selected = 0;
        }
        String cycleLabel = getString(R.string.wallpaper_cycle);
        // The cycle row appears only with two or more wallpapers and shows a 1-based position such
        // as 2/3.
        if (wallpapers.length > 1) {
            menu.addItem(cycleLabel, selected + 1 + "/" + wallpapers.length,
                    new WallpaperChoice(this, selected, wallpapers, cycleLabel));
        }
        int index = 0;
        String marker;
        while (true) {
            int length = wallpapers.length;
            // marker is reset at the top of each pass, including the pass that ends the loop, so
            // it leaves the loop empty.
            marker = "";
            if (index >= length) {
                break;
            }
            String path = wallpapers[index];
            // File name without a leading number prefix or the .webp extension
            String name = path.substring(path.lastIndexOf(47) + 1).replaceFirst("^\\d+-", "").replaceFirst("\\.webp$", "");
            String label = ThemePalette.current().name + " \u00b7 " + name;
            // The selected row gets the selected marker when random wallpaper is off and a dot
            // when it is on.
            if (!settings.randomWallpaper && isThemeImage != 0 && index == selected) {
                marker = getString(R.string.marker_selected);
            } else if (isThemeImage != 0 && index == selected) {
                marker = "\u25cf";
            }
            menu.addItem(label, marker, new MenuActionHandler4(this, label, index, 0));
            index++;
        }
        String[] fireModes = {"campfire", "embers"};
        for (; fireIndex < 2; fireIndex++) {
            String mode = fireModes[fireIndex];
            // A fire row is marked when wallpaper equals omafire: plus its mode, e.g.
            // omafire:embers.
            String label = new StringBuilder("OmaFire \u00b7 ")
                    .append(getString("campfire".equals(mode) ? R.string.omafire_campfire : R.string.omafire_fireplace)).toString();
            menu.addItem(label, ("omafire:" + mode).equals(wallpaper) ? getString(R.string.marker_selected) : "",
                    new LightsOptionAction(this, label, mode, 2));
        }
        String fractalsLabel = getString(R.string.wallpaper_fractals);
        Handler handler = FractalBackdrop.handler;
        menu.addItem(fractalsLabel, "radiomarchy:fractals".equals(wallpaper) ? getString(R.string.marker_selected) : "",
                new AppActionHandler(3, this, fractalsLabel));
        String modeLabel = getString(R.string.fractal_animation);
        // RadioPlayer's animated setting reads on, off, or anything else as auto.
        String mode = RadioPlayer.getAnimatedSetting(this);
        menu.addItem(modeLabel, getString("on".equals(mode) ? R.string.mode_on : "off".equals(mode) ? R.string.mode_off : R.string.mode_auto),
                new MainMenuActions(this, 10));
        String overlayLabel = "  " + getString(R.string.wallpaper_overlay);
        menu.addItem(overlayLabel, getString(settings.omafireSound ? R.string.value_on : R.string.value_off),
                new SettingsAction(this, settings, overlayLabel, 23));
        // The procedural row uses the marker left by the loop, which is empty, unless procedural
        // is selected.
        menu.addItem(getString(R.string.wallpaper_procedural), "procedural".equals(wallpaper) ? getString(R.string.marker_selected) : marker,
                new MainMenuActions(this, 11));
        String blurLabel = getString(R.string.soft_blur);
        menu.addItem(blurLabel, getString(settings.syncPcWallpaper ? R.string.value_on : R.string.value_off),
                new SettingsAction(this, settings, blurLabel, 24));
        String parallaxLabel = getString(R.string.wallpaper_parallax);
        menu.addItem(parallaxLabel, getString(settings.wallpaperLoop ? R.string.value_on : R.string.value_off),
                new SettingsAction(this, settings, parallaxLabel, 25));
        return menu;
    }

    /**
     * Opens a shortcut by type: app launches the package, view opens a URI, and any other type
     * sends the command to the PC.
     */
    public final void openChannel(ChannelItem item) {
        String type = item.type;
        if (!type.equals("app")) {
            if (!type.equals("view")) {
                // PC commands need a connected PC; otherwise a toast explains and nothing is sent.
                if (!LinkService.isPcConnected()) {
                    Toast.makeText(this, R.string.link_not_connected, 0).show();
                    return;
                }
                String command = item.command;
                LinkService service = LinkService.instance;
                // The command runs on the link service's executor when the instance exists and is
                // ready; the sent toast is shown after this check.
                if (service != null && service.ready) {
                    LinkService.executor.execute(new CommandRunnable(service, command, 2));
                }
                Toast.makeText(this, R.string.toast_sent_to_pc, 0).show();
            } else {
                String uri = item.uri;
                if (!uri.startsWith("https://") && !uri.startsWith("vnd.youtube:") && !uri.startsWith("nflx://")) {
                    return;
                }
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(uri));
                // A package hint targets the intent, but is dropped again when that package cannot
                // resolve it, so any handler may then open the URI.
                if (!item.packageName.isEmpty()) {
                    intent.setPackage(item.packageName);
                    if (intent.resolveActivity(getPackageManager()) == null) {
                        intent.setPackage(null);
                    }
                }
                launchOrToast(intent);
            }
        } else {
            PackageManager packageManager = getPackageManager();
            // App shortcuts prefer the leanback launch intent and fall back to the ordinary one;
            // with neither, a toast says it is not available.
            Intent leanbackLaunchIntentForPackage = packageManager.getLeanbackLaunchIntentForPackage(item.packageName);
            if (leanbackLaunchIntentForPackage == null) {
                leanbackLaunchIntentForPackage = packageManager.getLaunchIntentForPackage(item.packageName);
            }
            if (leanbackLaunchIntentForPackage == null) {
                Toast.makeText(this, R.string.toast_not_available, 0).show();
            } else {
                launchOrToast(leanbackLaunchIntentForPackage);
            }
        }
    }

    /**
     * Web apps menu: an add row, then one row per user web app labelled with its name and URL
     * host; a URL without a host leaves just the name and two spaces.
     */
    public final MenuBuilder buildServicesMenu() {
        TvSettings settings = TvSettings.loadCached(this);
        MenuBuilder menu = new MenuBuilder(getString(R.string.menu_web_apps));
        menu.addItem(getString(R.string.web_app_add), "+", new MenuActionHandler(this, 6));
        for (WebApp app : settings.webApps) {
            String host = Uri.parse(app.url).getHost();
            StringBuilder builder = new StringBuilder().append(app.name).append("  ");
            if (host == null) {
                host = "";
            }
            menu.addItem(builder.append(host).toString(), getString(R.string.web_app_edit), new MenuActionHandler2(this, app, 0));
        }
        return menu;
    }

    /**
     * Maps a focused grid position onto its section, then updates the indicators, page dots, focus
     * frame, title glow, scroll and top fade. Positions follow the ConcatAdapter order set in
     * onCreate: apps, then channels, then the choice row.
     */
    public final void onItemFocused(View view, int position) {
        int inApps;
        // Example with 10 apps, a channel adapter reporting 3 items and 4 columns: position 2 is
        // row 0, 6 is row 1, 11 is row 3 (channels) and 13 is row 2 (choices).
        if (position < appAdapter.items.size()) {
            inApps = 1;
        } else {
            inApps = 0;
        }
        int inChannels;
        if (inApps == 0) {
            int size = appAdapter.items.size();
            if (position < channelHelper.getItemCount() + size) {
                inChannels = 1;
            } else {
                inChannels = 0;
            }
        } else {
            inChannels = 0;
        }
        int row;
        if (inChannels != 0) {
            row = 3;
        } else if (inApps == 0) {
            row = 2;
        } else if (position < MainActivity.columnCount) {
            row = 0;
        } else {
            row = 1;
        }
        focusRow = row;
        ChoiceAdapter choices = choiceAdapter;
        boolean choicesActive;
        if (row == 2) {
            choicesActive = true;
        } else {
            choicesActive = false;
        }
        // The choice footer is visible only while the choice row has focus, and the channel header
        // only while the channel row has it.
        choices.highlighted = choicesActive;
        View choicesIndicator = choices.footerView;
        int hidden = 4;
        if (choicesIndicator != null) {
            choicesIndicator.setVisibility(choicesActive ? 0 : 4);
        }
        ChannelAdapter channels = channelHelper;
        boolean channelsActive;
        if (focusRow == 3) {
            channelsActive = true;
        } else {
            channelsActive = false;
        }
        channels.headerVisible = channelsActive;
        View channelsIndicator = channels.headerView;
        if (channelsIndicator != null) {
            channelsIndicator.setVisibility(channelsActive ? 0 : hidden);
        }
        View tabs = this.tabsWrapper;
        // The tab strip fades in over 120 ms for the first app row and out for any other.
        if (tabs != null) {
            tabs.animate().alpha(focusRow == 0 ? 1.0F : 0.0F).setDuration(120L).start();
        }
        // Below the app rows the overflow badge is cleared once and the grid redrawn.
        if (focusRow > 1) {
            OverflowDecoration decoration = overflowDecoration;
            if (decoration.showBadge) {
                decoration.showBadge = false;
                recyclerView.invalidate();
            }
        }
        if (inApps != 0) {
            // The static lastSelectedIndex remembers the tile across recreate, and that one tile
            // is rebound.
            MainActivity.lastSelectedIndex = position;
            appAdapter.notifyItemRangeChanged(position, 1);
            // Dots: pages = ceil(size / columns), clamped to 1..9. With 10 apps and 4 columns
            // there are 3 dots, and position 6 is on page 1, the second dot.
            int page = position / MainActivity.columnCount;
            int size = appAdapter.items.size();
            int columns = MainActivity.columnCount;
            int pages = Math.max(1, Math.min(9, (size + columns - 1) / columns));
            if (this.pageDots.getChildCount() != pages) {
                this.pageDots.removeAllViews();
                int dot = 0;
                while (dot < pages) {
                    View inflated = getLayoutInflater().inflate(R.layout.item_page_dot, this.pageDots, false);
                    ThemePalette.applyTheme(inflated);
                    TextView dotView = (TextView) inflated;
                    dot++;
                    dotView.setText(String.valueOf(dot));
                    this.pageDots.addView(dotView);
                }
                // New dots reset activePage so the check below activates one.
                activePage = -1;
            }
            if (page != activePage) {
                activePage = page;
                for (int dot = 0; dot < this.pageDots.getChildCount(); dot++) {
                    this.pageDots.getChildAt(dot).setActivated(dot == page);
                }
            }
        }
        // Size the focus frame slightly larger than the focused view and center it on it
        Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
        // The tile's bounds are converted into container coordinates.
        container.offsetDescendantRectToMyCoords(view, rect);
        // The frame is the tile scaled by 1.04 plus a 6dp margin on each side. Example: a 200x100
        // px tile at density 2 gives 232x128 px, centred on the tile.
        float margin = this.density * 6.0F;
        float scaledWidth = view.getWidth() * 1.04F;
        float doubleMargin = margin * 2.0F;
        float frameWidth = scaledWidth + doubleMargin;
        float frameHeight = view.getHeight() * 1.04F + doubleMargin;
        float frameX = rect.exactCenterX() - frameWidth / 2.0F;
        float frameY = rect.exactCenterY() - frameHeight / 2.0F;
        ViewGroup.LayoutParams layoutParams = focusFrame.getLayoutParams();
        int width = layoutParams.width;
        int newWidth = (int) frameWidth;
        // Layout params change only when the size does, so moves between tiles of equal size need
        // no relayout.
        if (width != newWidth || layoutParams.height != (int) frameHeight) {
            layoutParams.width = newWidth;
            layoutParams.height = (int) frameHeight;
            focusFrame.setLayoutParams(layoutParams);
            focusFrame.setRadius(0.0F);
        }
        focusY = frameY;
        // First show: running springs are cancelled and the frame jumps straight to the target,
        // then fades in over 90 ms.
        if (!focusVisible) {
            SpringAnimation springX = this.frameSpringX;
            // SpringAnimation.cancel requires the main thread, and the same check is made here
            // before it.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new AndroidRuntimeException("Animations may only be canceled on the main thread");
            }
            if (springX.isRunning()) {
                springX.cancel();
            }
            SpringAnimation springY = frameSpringY;
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new AndroidRuntimeException("Animations may only be canceled on the main thread");
            }
            if (springY.isRunning()) {
                springY.cancel();
            }
            focusFrame.setTranslationX(frameX);
            focusFrame.setTranslationY(frameY);
            focusFrame.animate().alpha(1.0F).setDuration(90L).start();
            focusVisible = true;
        } else {
            // Later moves spring to the new position; onCreate gave the springs stiffness 3000 and
            // damping ratio 1, which settles without overshoot.
            this.frameSpringX.animateToFinalPosition(frameX);
            frameSpringY.animateToFinalPosition(frameY);
        }
        View parent = (View) view.getParent();
        String fadeLabel;
        // Tiles in the first app row scroll the grid so their row sits 6dp under the grid's top
        // padding, and get the typed title with the accent glow.
        if (inApps != 0 && position < MainActivity.columnCount) {
            int scrollBy = parent.getTop() - (int) (this.density * 6.0F) - recyclerView.getPaddingTop();
            if (Math.abs(scrollBy) > 1) {
                recyclerView.smoothScrollBy(0, scrollBy);
            }
            // itemTop is where the tile will be once the scroll ends.
            float itemTop = rect.top - scrollBy;
            String label = appAdapter.getLabelAt(position);
            AppListAdapter adapter = appAdapter;
            int accent;
            if (position >= 0) {
                ArrayList items = adapter.items;
                if (position < items.size()) {
                    LauncherItem item = (LauncherItem) items.get(position);
                    // accentColor 0 means not yet computed; the result is stored on the item, and
                    // both results are nonzero, so the sampling runs once per item.
                    if (item.accentColor == 0) {
                        Drawable drawable = item.banner;
                        if (drawable == null) {
                            drawable = item.icon;
                        }
                        int color;
                        if (drawable == null) {
                            color = -12303292;
                        } else {
                            // A mutated copy is drawn when the drawable has constant state,
                            // leaving the shared drawable as it was; the bounds are restored after
                            // drawing in either case.
                            if (drawable.getConstantState() != null) {
                                drawable = drawable.getConstantState().newDrawable().mutate();
                            }
                            // Pick the most saturated and bright pixel of a 12x12 rendering as the accent
                            Rect oldBounds = new Rect(drawable.getBounds());
                            Bitmap bitmap = Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);
                            drawable.setBounds(0, 0, 12, 12);
                            drawable.draw(canvas);
                            drawable.setBounds(oldBounds);
                            float[] hsv = new float[3];
                            long greenSum = 0L;
                            long blueSum = 0L;
                            float bestScore = -1.0F;
                            int bestPixel = -12303292;
                            long redSum = 0L;
                            for (int y = 0; y < 12; y++) {
                                for (int x = 0; x < 12; x++) {
                                    int pixel = bitmap.getPixel(x, y);
                                    redSum += (long) Color.red(pixel);
                                    greenSum += (long) Color.green(pixel);
                                    blueSum += (long) Color.blue(pixel);
                                    Color.colorToHSV(pixel, hsv);
                                    float saturation = hsv[1];
                                    // The score favours saturated, bright pixels: value is boosted
                                    // by 1.4 and capped at 1, then multiplied by saturation. A
                                    // pixel of saturation 0.8 and value 0.5 scores 0.7 × 0.8 =
                                    // 0.56.
                                    float score = Math.min(1.0F, hsv[2] * 1.4F) * saturation;
                                    if (score > bestScore) {
                                        bestScore = score;
                                        bestPixel = pixel;
                                    }
                                }
                            }
                            bitmap.recycle();
                            if (bestScore < 0.25F) {
                                // Too dull: fall back to a brightened average color
                                long pixelCount = 144;
                                // The average over the 144 pixels has its value raised to at least
                                // 0.55.
                                Color.colorToHSV(Color.rgb((int) (redSum / pixelCount), (int) (greenSum / pixelCount),
                                        (int) (blueSum / pixelCount)), hsv);
                                hsv[2] = Math.max(hsv[2], 0.55F);
                                color = Color.HSVToColor(hsv);
                            } else {
                                // Otherwise the best pixel's saturation is raised by 10%, capped
                                // at 1, and its value to at least 0.5.
                                Color.colorToHSV(bestPixel, hsv);
                                hsv[1] = Math.min(1.0F, hsv[1] * 1.1F);
                                hsv[2] = Math.max(0.5F, hsv[2]);
                                color = Color.HSVToColor(hsv);
                            }
                        }
                        item.accentColor = color;
                    }
                    accent = item.accentColor;
                } else {
                    accent = -12303292;
                }
            } else {
                accent = -12303292;
            }
            float dp = this.density;
            // The title sits above the tile: 58dp (14 + 34 + 10) plus its own height above the
            // tile's top.
            float titleY = itemTop - 14.0F * dp - 34.0F * dp - dp * 10.0F - this.titleView.getHeight();
            boolean labelChanged = !label.contentEquals(this.titleView.getText());
            // First appearance: the title is placed and its label typed over 320 ms, and the
            // gradient is painted from the accent with alpha 0x5c, 0x26 and 0 from centre to edge
            // before the glow fades in over 600 ms.
            if (!titleShown) {
                this.titleView.setY(titleY);
                this.titleView.setAlpha(1.0F);
                TypewriterText.animateText(this.titleView, label, 320L, false);
                overlayColor = accent;
                int[] colors = new int[3];
                int rgb = 0xffffff & accent;
                GradientDrawable gradient = this.overlayGradient;
                colors[0] = 0x5c000000 | rgb;
                colors[1] = 0x26000000 | rgb;
                colors[2] = rgb;
                gradient.setColors(colors);
                this.overlayView.animate().alpha(1.0F).setDuration(600L).start();
                titleShown = true;
            } else if (labelChanged) {
                // A new label is retyped; a new accent dims the glow to 0.35 and hands the accent
                // to MainActivityTask mode 8 when that fade ends.
                this.titleView.setY(titleY);
                TypewriterText.animateText(this.titleView, label, 320L, false);
                if (accent != overlayColor) {
                    this.overlayView.animate().alpha(0.35F).setDuration(200L)
                            .withEndAction(new MainActivityTask(this, accent, 8)).start();
                }
            } else {
                // Same label: only the position follows the tile.
                this.titleView.setY(titleY);
            }
            fadeLabel = null;
        } else {
            // Leaving the first row hides the title and fades the glow out over 300 ms.
            if (!titleShown) {
                fadeLabel = null;
            } else {
                titleShown = false;
                TextView title = this.titleView;
                Random random = TypewriterText.random;
                // The tag holds the typewriter's pending Runnable, if any; it is removed and the
                // tag cleared before the text is emptied.
                Object tag = title.getTag(R.id.tag_typewriter);
                if (tag instanceof Runnable) {
                    title.removeCallbacks((Runnable) tag);
                }
                fadeLabel = null;
                title.setTag(R.id.tag_typewriter, null);
                title.setText("");
                this.titleView.setAlpha(0.0F);
                this.overlayView.animate().alpha(0.0F).setDuration(300L).start();
            }
            int top = parent.getTop();
            FadeTopFrame frame = fadeTop;
            View list;
            if (frame.getChildCount() > 0 && frame.getChildAt(0) instanceof RecyclerView) {
                list = (RecyclerView) frame.getChildAt(0);
            } else {
                list = null;
            }
            int inset;
            if (list == null) {
                inset = 0;
            } else {
                int paddingTop = list.getPaddingTop();
                inset = Math.round(frame.density * 6.0F) + paddingTop;
            }
            // Other rows scroll so their top meets the inner list's top padding plus 6dp, or the
            // frame's top when it holds no RecyclerView.
            int scrollBy = top - inset;
            if (Math.abs(scrollBy) > 1) {
                recyclerView.smoothScrollBy(0, scrollBy);
            }
        }
        int minTop;
        // The fade may not reach above the visible top bar: minTop is the lowest bottom among
        // visible bar children, the tabs counting only on row 0, moved from container into fadeTop
        // coordinates, plus 8dp.
        if (topBar.getVisibility() == 0) {
            int bottom = 0;
            for (int index = 0; index < topBar.getChildCount(); index++) {
                View child = topBar.getChildAt(index);
                if (child.getVisibility() == 0 && (child != this.tabsWrapper || focusRow == 0)) {
                    int barTop = topBar.getTop();
                    bottom = Math.max(bottom, child.getBottom() + barTop);
                }
            }
            int[] containerLocation = new int[2];
            int[] frameLocation = new int[2];
            container.getLocationInWindow(containerLocation);
            fadeTop.getLocationInWindow(frameLocation);
            if (bottom > 0) {
                // Example: a bar bottom of 120 px with fadeTop 100 px below the container top at
                // density 2 gives 120 − 100 + 16 = 36.
                minTop = bottom - (frameLocation[1] - containerLocation[1]) + (int) (this.density * 8.0F);
            } else {
                minTop = 0;
            }
        } else {
            minTop = 0;
        }
        fadeTop.setMinTop(Math.max(0, minTop));
        // The section label shows from the third app row on, e.g. position 8 with 4 columns, or on
        // channels once position minus apps minus one reaches the column count.
        if (inApps != 0 && position >= MainActivity.columnCount * 2) {
            fadeLabel = getString(R.string.section_apps_label);
        } else if (inChannels != 0 && position - appAdapter.items.size() - 1 >= MainActivity.columnCount) {
            fadeLabel = getString(R.string.section_channels_label);
        }
        FadeTopFrame frame = fadeTop;
        int fadeColor = TvSettings.loadCached(this).themeSpec.background;
        frame.fadePaint.setColor(fadeColor);
        String currentLabel = frame.label;
        // The frame is redrawn only when the label really changes, null counting as a value.
        if (fadeLabel == null ? currentLabel != null : !fadeLabel.equals(currentLabel)) {
            frame.label = fadeLabel;
            frame.invalidate();
        }
    }

    /**
     * Asks the VPN app to raise or lower the named tunnel by an explicit broadcast to its tunnel
     * receiver; the toast reports only that the request went out, not its outcome.
     */
    public final void setWireGuardTunnel(String tunnel, boolean up) {
        Intent intent = new Intent("com.wireguard.android"
                .concat(up ? ".action.SET_TUNNEL_UP" : ".action.SET_TUNNEL_DOWN"));
        intent.setClassName("com.wireguard.android", "com.wireguard.android.model.TunnelManager$IntentReceiver");
        intent.putExtra("tunnel", tunnel);
        sendBroadcast(intent);
        Toast.makeText(this,
                new StringBuilder("WireGuard: ").append(tunnel).append(up ? " up" : " down").append(" requested").toString(),
                0).show();
    }

    /**
     * Tries the ways into live TV in order and stops at the first that works: the tuner's
     * passthrough channel comes first.
     */
    public final void openLiveTv() {
        if (startIntentSafely(findPassthroughInputIntent())) {
            return;
        }
        ArrayList inputs = getHdmiInputs();
        // With exactly one HDMI entry its action runs directly.
        if (inputs.size() == 1) {
            ((MenuItem2) inputs.get(0)).action.run();
            return;
        }
        // With several, a home view whose workspace order includes 2 switches there; otherwise the
        // input-source popup opens.
        if (inputs.size() > 1) {
            if (contentRows != null) {
                TvSettings settings = TvSettings.loadCached(this);
                Integer inputsRow = 2;
                if (settings.workspaceOrder.contains(inputsRow)) {
                    setDisplayMode(2);
                    return;
                }
            }
            showInputSourceMenu();
            return;
        }
        // No HDMI entries: a live TV app, then any channels viewer, then a toast.
        if (startIntentSafely(findLiveTvIntent())) {
            return;
        }
        if (startIntentSafely(new Intent("android.intent.action.VIEW", TvContract.Channels.CONTENT_URI))) {
            return;
        }
        Toast.makeText(this, R.string.no_tv_inputs, 0).show();
    }

    /**
     * Home screen menu: pane toggles, racing status and series, remote pane URL, shortcuts and
     * visibility.
     */
    public final MenuBuilder buildAppsMenu() {
        TvSettings s = TvSettings.loadCached(this);
        MenuBuilder menu = new MenuBuilder(getString(R.string.menu_home_screen));
        getString(R.string.home_pinned_apps);
        getString(R.string.home_app_grid);
        String shortcutsLabel = getString(R.string.home_shortcuts);
        String labelsLabel = getString(R.string.visibility);

        String[][] kinds = {
            {"term",    getString(R.string.pane_terminal)},
            {"weather", getString(R.string.pane_weather)},
            {"pc",      getString(R.string.pane_pc)},
            {"ai",      getString(R.string.pane_ai)},
            {"deploys", getString(R.string.pane_deploys)},
            {"racing",  getString(R.string.pane_racing)},
        };
        // enabled pairs with kinds by index, so both lists must keep the same order and length.
        boolean[] enabled = {s.homeTerm, s.homeWeather, s.homePc, s.homeAi, s.homeDeploys, s.racingHome};
        for (int i = 0; i < kinds.length; i++) {
            final String kind = kinds[i][0];
            final String label = kinds[i][1];
            final boolean on = enabled[i];
            menu.addItem(label, getString(on ? R.string.value_on : R.string.value_off), new PanelOpener(this, label, kind, on, 0));
        }
        final String statusLabel = getString(R.string.racing_status);
        final boolean raceOn = s.racingBar;
        menu.addItem(statusLabel, getString(raceOn ? R.string.value_on : R.string.value_off), new SettingsAction(this, s, statusLabel, 12));
        // Per-series toggles, shown while racing or its status card is on.
        if (s.racingHome || raceOn) {
            // One toggle per series in RacingSchedule.seriesNames, shown on when its key is in
            // racingSeries.
            for (String[] sr : RacingSchedule.seriesNames) {
                String key = sr[0];
                String label = "  🏁 " + sr[1];
                final boolean sOn = s.racingSeries.contains(key);
                menu.addItem(label, getString(sOn ? R.string.value_on : R.string.value_off), new ConfigAction(this, label, key, sOn, s));
            }
        }

        String remoteUrl = s.remotePaneUrl;
        // The remote URL row shows its host, or off when the URL is empty or has no host.
        String remoteHost = remoteUrl.isEmpty() ? null : Uri.parse(remoteUrl).getHost();
        menu.addItem(getString(R.string.remote_url), remoteHost == null ? getString(R.string.value_off) : remoteHost, new MenuActionHandler(this, 13));

        List<ChannelItem> shortcuts = s.shortcuts;
        // Without shortcuts the value is a dash; otherwise it reflects pcShortcuts.
        menu.addItem(shortcutsLabel, shortcuts.isEmpty() ? "—" : getString(s.pcShortcuts ? R.string.value_on : R.string.value_off),
                new SettingsAction(this, s, shortcutsLabel, 13));
        menu.addItem(labelsLabel, getString("hide".equals(s.aiOfflineMode) ? R.string.visibility_hidden : R.string.visibility_shown),
                new SettingsAction(this, s, labelsLabel, 14));
        // The empty note appears only when there are neither dock ids nor shortcuts.
        if (s.dockIds.isEmpty() && shortcuts.isEmpty()) {
            menu.addSection(getString(R.string.home_empty_note));
        }
        return menu;
    }

    /**
     * Starts the intent through startIntentSafely and shows a not-available toast when it fails or
     * is null.
     */
    public final void launchOrToast(Intent intent) { if (!startIntentSafely(intent)) Toast.makeText(this, R.string.toast_not_available, 0).show(); }

    /**
     * VPN menu: the tunnel name stored under wg_tunnel in the dorravio preferences, defaulting to
     * wg0, connect and disconnect rows for it and an open-app row; the rows say install app when
     * the package is missing.
     */
    public final MenuBuilder buildWireGuardMenu() {
        SharedPreferences p = getSharedPreferences("dorravio", 0);
        String tunnel = p.getString("wg_tunnel", "wg0");
        boolean installed = false;
        try { getPackageManager().getPackageInfo("com.wireguard.android", 0); installed = true; }
        catch (Exception ignored) {}

        MenuBuilder menu = new MenuBuilder("WireGuard VPN");
        menu.addSection("Official WireGuard app · enable Advanced → Allow remote control apps");
        menu.addItem("Tunnel name", tunnel, new MenuActionHandler(this, 11));
        menu.addItem(Utils.appendTwo(new StringBuilder("Connect ("), tunnel, " up)"), installed ? "▶" : "install app",
                new TunnelAction(0, this, tunnel));
        menu.addItem(Utils.concat3("Disconnect (", tunnel, " down)"), installed ? "■" : "install app",
                new TunnelAction(1, this, tunnel));
        menu.addItem("Open WireGuard app", installed ? "›" : "not installed", new MenuActionHandler(this, 12));
        return menu;
    }

    /**
     * Collapses the bubble, then opens the direct chat when the mode is not ask, no PC is
     * connected and the direct screen is available; otherwise the companion chat. The voice flag
     * travels as an extra.
     */
    public final void openChat(boolean voice) {
        if (companionBubble != null) companionBubble.setExpanded(false);
        if (!"ask".equals(TvSettings.loadCached(this).grokbotMode) && !LinkService.isPcConnected() && GrokbotDirectActivity.isAvailable(this))
            launchOrToast(new Intent(this, GrokbotDirectActivity.class).putExtra("voice", voice));
        else launchOrToast(new Intent(this, CompanionChatActivity.class).putExtra("voice", voice));
    }

    /**
     * Slot actions over a copy of workspaceOrder. Example with order 1, 3, 2 and slot 3: its index
     * is 1, so move up, move down, remove and rename appear.
     */
    public final MenuBuilder buildSlotActions(final int slot) {
        TvSettings s = TvSettings.loadCached(this);
        final java.util.ArrayList<Integer> order = new java.util.ArrayList<>(s.workspaceOrder);
        final int idx = order.indexOf(slot);
        MenuBuilder menu = new MenuBuilder(s.workspaceNameAt(slot));
        if (idx > 0)
            menu.addItem(getString(R.string.slot_move_up), null, new RowActionCallback(this, slot, order, idx, 0));
        if (idx >= 0 && idx < order.size() - 1)
            menu.addItem(getString(R.string.slot_move_down), null, new RowActionCallback(this, slot, order, idx, 1));
        // Slot 1 has no remove row, and a slot absent from the order gets add instead of the move
        // and remove rows.
        if (slot != 1 && idx >= 0)
            menu.addItem(getString(R.string.slot_remove), null, new RowActionCallback(this, slot, order, idx, 2));
        if (idx < 0)
            menu.addItem(getString(R.string.slot_add), null, new TaskCallback(this, slot, order, 2));
        menu.addItem(getString(R.string.rename), null, new MenuActionHandler3(this, slot, 7));
        return menu;
    }

    /**
     * Closes the search overlay and any open menu first, then opens the ask screen with voice on.
     */
    public final void openAsk() {
        if (launcherView != null) launcherView.close();
        if (menuPopup != null && menuPopup.popup.isShowing()) menuPopup.dismiss();
        launchOrToast(new Intent(this, AskActivity.class).putExtra("voice", true));
    }

    /**
     * Builds the search overlay's entries and adds it full-screen; a call while it is open does
     * nothing.
     */
    public final void showLauncher() {
        if (launcherView != null) return;
        java.util.ArrayList<SearchEntry> items = new java.util.ArrayList<>();
        String built = getString(R.string.launcher_builtin);
        // Each grid tile becomes an entry that focuses it by position.
        for (int i = 0; i < appAdapter.items.size(); i++) {
            final int pos = i;
            items.add(new SearchEntry(appAdapter.getLabelAt(i), built, new MainActivityTask(this, pos, 3)));
        }
        TvSettings s = TvSettings.loadCached(this);
        // Titles already listed, so compatibility entries are not added twice.
        java.util.HashSet<String> have = new java.util.HashSet<>();
        for (SearchEntry it : items) have.add(it.title.toLowerCase(java.util.Locale.ROOT));
        // Built-in web apps are added unless their lower-cased name is already a title; the
        // grok-bot app instead gets a native entry under the same check plus a separate web entry.
        for (WebApp app : TvSettings.aiWebApps) {
            if ("grok-bot".equals(app.id)) {
                if (!have.contains(app.name.toLowerCase(java.util.Locale.ROOT)))
                    items.add(new SearchEntry(app.name, built, new MainActionRunner(this, 8)));
                items.add(new SearchEntry("Grok Web (grok.com)", built, new CompatLaunchAction(this, app, 0)));
            } else if (!have.contains(app.name.toLowerCase(java.util.Locale.ROOT))) {
                items.add(new SearchEntry(app.name, built, new CompatLaunchAction(this, app, 1)));
            }
        }
        items.add(new SearchEntry("X (x.com)", built, new MainActionRunner(this, 17)));
        // The pinned grid entry needs two or more pages; up to four page sources are collected.
        if (!s.agentPages.isEmpty()) {
            java.util.ArrayList<String> labels = new java.util.ArrayList<>();
            for (AgentPage t : s.agentPages) if (labels.size() < 4) labels.add(t.source);
            if (labels.size() > 1) items.add(new SearchEntry("▦ " + getString(R.string.launcher_pinned_grid), built, new LocationListRunnable(this, labels, 0)));
        }
        // The host link entry appears only with at least one client and shows the count.
        int hlConn = LinkService.isPcConnected() ? LinkService.instance.server.clients.size() : 0;
        if (hlConn > 0)
            items.add(new SearchEntry(
                    "● " + getString(R.string.launcher_host_link)
                            + " (" + (LinkService.isPcConnected() ? LinkService.instance.server.clients.size() : 0) + ")",
                    built, new MainActionRunner(this, 18)));
        if (s.omastorm)
            items.add(new SearchEntry("⛈ Omastorm (radar)", built, new MainActionRunner(this, 20)));
        items.add(new SearchEntry(
                "\uD83D\uDD79 DorraVio Arcade (V-HOLD · RICE WARS · FORK BOMB)", built, new MainActionRunner(this, 21)));
        items.add(new SearchEntry("\uD83C\uDFAC Cinemarchy (Media, Streaming, Live TV & Snippets)",
                getString(R.string.cinemarchy), new MainActionRunner(this, 22)));
        items.add(new SearchEntry("♫ Radiomarchy (Omarchy Radio · songs, Omarchy Stories, fractals)", getString(R.string.category_radio), new MenuActionRunnable(this, 19)));
        items.add(new SearchEntry("✦ Radiomarchy demo (fractals + music)", getString(R.string.category_radio), new MenuActionRunnable(this, 21)));
        // GrokBot Office is listed only while its "office" preference is enabled.
        if (getSharedPreferences("office", 0).getBoolean("enabled", false))
            items.add(new SearchEntry("\uDB81\uDEA9 GrokBot Office (your Grok Bot bots at their desks)", getString(R.string.grok_bot), new MenuActionRunnable(this, 23)));
        items.add(new SearchEntry("Aquarium Screensaver (Omarchy Cyber-TUI Ocean)", getString(R.string.screensaver), new MenuActionRunnable(this, 24)));
        items.add(new SearchEntry("> grok bot", getString(R.string.grok_bot), new MenuActionRunnable(this, 27)));
        items.add(new SearchEntry(getString(R.string.ask), getString(R.string.grok_bot), new MainActionRunner(this, 1)));
        items.add(new SearchEntry(getString(R.string.grok_bot), getString(R.string.category_system), new MainActionRunner(this, 3)));
        // PC shortcut entries appear only while pcShortcuts is on.
        if (s.pcShortcuts) for (ChannelItem shortcut : s.shortcuts) {
            final ChannelItem target = shortcut;
            items.add(new SearchEntry(shortcut.label, getString(R.string.category_shortcuts), new MainActivityTask2(this, target, 0)));
        }
        // The extra entry switches to live TV, listed while TV is on, as voice search lists it.
        if (s.tvEnabled) items.add(new SearchEntry(getString(R.string.launcher_extra), getString(R.string.category_shortcuts), new MainActionRunner(this, 5)));
        // The network label is refreshed first so the network entry reads the current name from
        // hintView.
        updateNetworkLabel();
        items.add(new SearchEntry("Wi-Fi: " + hintView.getText().toString(), getString(R.string.category_network), new MainActionRunner(this, 7)));
        String settingsCategory = getString(R.string.category_system);
        items.add(new SearchEntry(getString(R.string.sys_remotes), settingsCategory, new MainActionRunner(this, 12)));
        items.add(new SearchEntry(getString(R.string.sys_input), settingsCategory, new MainActionRunner(this, 15)));
        // Each pair is a settings string and a Settings action; TaskRunnable2 mode 24 carries the
        // action.
        for (Object[] o : new Object[][]{
                {R.string.sys_android, Settings.ACTION_SETTINGS},
                {R.string.sys_network, Settings.ACTION_WIRELESS_SETTINGS},
                {R.string.sys_bluetooth, Settings.ACTION_BLUETOOTH_SETTINGS},
                {R.string.sys_display, Settings.ACTION_DISPLAY_SETTINGS},
                {R.string.sys_sound, Settings.ACTION_SOUND_SETTINGS},
                {R.string.sys_apps, Settings.ACTION_APPLICATION_SETTINGS},
                {R.string.sys_storage, Settings.ACTION_INTERNAL_STORAGE_SETTINGS},
                {R.string.sys_date, Settings.ACTION_DATE_SETTINGS},
                {R.string.sys_dream, Settings.ACTION_DREAM_SETTINGS},
                {R.string.sys_developer, Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS},
                {R.string.sys_about, Settings.ACTION_DEVICE_INFO_SETTINGS}}) {
            final String act = (String) o[1];
            items.add(new SearchEntry(getString((Integer) o[0]), settingsCategory, new TaskRunnable2(24, act, this)));
        }
        // The overlay takes the home view's scale, so the home view must exist.
        launcherView = new SearchOverlay(this, contentRows.scale, items, new SpeechCallbackImpl(this));
        container.addView(launcherView, new FrameLayout.LayoutParams(-1, -1));
        // pending is cleared so only an OK pressed inside the overlay can activate a result on its
        // release.
        launcherView.pending = false;
        launcherView.searchInput.requestFocus();
    }

    /**
     * Workspace menu: the named-slots switch, each ordered workspace with its 1-based position,
     * the ids 1 to 5 missing from the order as off, and a reset row.
     */
    public final MenuBuilder buildSlotsMenu() {
        TvSettings s = TvSettings.loadCached(this);
        MenuBuilder menu = new MenuBuilder(getString(R.string.menu_system));
        String slotsLabel = getString(R.string.slots);
        menu.addItem(slotsLabel, getString(s.workspaceNamed ? R.string.slots_on : R.string.slots_off),
                new SettingsAction(this, s, slotsLabel, 21));
        for (int id : s.workspaceOrder) {
            menu.addItem(s.workspaceNameAt(id), String.valueOf(s.workspacePosition(id)), new MenuActionHandler3(this, id, 1));
        }
        for (int i = 1; i <= 5; i++) {
            if (!s.workspaceOrder.contains(i)) {
                menu.addItem(s.workspaceNameAt(i), getString(R.string.value_off), new MenuActionHandler3(this, i, 2));
            }
        }
        menu.addItem(getString(R.string.slots_reset), null, new MainMenuActions(this, 9));
        menu.addSection(getString(R.string.slots_note));
        return menu;
    }

    /**
     * The stroke is the border setting in dp, rounded, at least 1px: 2 at density 1.5 gives 3px, 0
     * gives 1px. It uses the palette's focus border colour.
     */
    public final GradientDrawable makeBorder(int color) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        int px = Math.max(1, Math.round(TvSettings.loadCached(this).border * density));
        g.setStroke(px, ThemePalette.current().focusBorder);
        return g;
    }

    /**
     * The base context is wrapped by TvSettings.localizedContext, so the language setting applies
     * when the activity is created; a new language takes effect through recreate, as applyPreset
     * does.
     */
    @Override
    public final void attachBaseContext(Context base) { super.attachBaseContext(TvSettings.localizedContext(base)); }

    /**
     * Rows for the homeassistant hub: URL and masked token, plus the entities when hasEntity is
     * set; the values come from the omarchy_lights preferences.
     */
    public final void addLightsItems(MenuBuilder menu, boolean hasEntity) {
        String url = getApplicationContext().getSharedPreferences("omarchy_lights", Context.MODE_PRIVATE)
                .getString("ha_url", "");
        String entities = getApplicationContext().getSharedPreferences("omarchy_lights", Context.MODE_PRIVATE)
                .getString("ha_entities", "");
        boolean hasToken = !getApplicationContext().getSharedPreferences("omarchy_lights", Context.MODE_PRIVATE).getString("ha_token", "").isEmpty();
        final String ttl1 = getString(R.string.ha_url);
        final String ttl2 = getString(R.string.ha_token);
        final String ttl3 = getString(R.string.ha_entities);
        menu.addItem(ttl1, url.isEmpty() ? "—" : url, new StationTask(this, ttl1, url, this, ttl2, 2));
        menu.addItem(ttl2, hasToken ? "••••••" : "—", new ConfigAction(this, this, ttl2, ttl3, hasEntity));
        if (hasEntity) {
            menu.addItem(ttl3, entities.isEmpty() ? "—" : entities, new MainActionCallback(this, ttl3, entities, this));
        }
    }

    /**
     * Plugin menu: each plugin switch, with extra rows for the radio and storm plugins when on, a
     * retro effect level and the arcade entry.
     */
    public final MenuBuilder buildPluginsMenu() {
        TvSettings s = TvSettings.loadCached(this);
        String yes = getString(R.string.value_on);
        String no = getString(R.string.value_off);
        MenuBuilder menu = new MenuBuilder("Plugins · v2.13 Sandbox");
        menu.addSection("Declarative JSON plugins · MIT credited · zero ADB/shell access");
        final boolean spx = s.spacexTv;
        menu.addItem("SpaceX TV (com.example.spacex-tv)", spx ? yes : no,
                new PluginToggleAction(this, s, 0));
        menu.addItem("Open SpaceX TV launches & streams", "🚀 ›", new MenuActionHandler(this, 3));
        final boolean radio = s.radioPlugin;
        menu.addItem("Radio (com.dorravio.radio) · mini player", radio ? yes : no,
                new PluginToggleAction(this, s, 1));
        // The radio key, http stream and station rows appear only while the radio plugin is on.
        if (radio) {
            menu.addItem("Radio · play / pause key", s.radioKey,
                    new PluginToggleAction(this, s, 2));
            // Reads allowHttp from the "radio" object, where the row writes it and the stations read
            // it. It counts as off when that object is absent.
            JSONObject radioPlugin = TvSettings.readConfigJson(this).optJSONObject("radio");
            final boolean sh = radioPlugin != null && radioPlugin.optBoolean("allowHttp");
            menu.addItem("Radio · allow http:// streams from the internet", sh ? yes : no,
                    new PendingApprovalHandler(this, sh, 5));
            menu.addItem("Radio · stations", "☰ ›", new MenuActionHandler(this, 4));
        }
        final boolean gc = s.grokbotPlugin;
        menu.addItem("Grok Bot Companion (TV) · experimental (@example-dev-a, MIT)", gc ? yes : no,
                new PluginToggleAction(this, s, 3));
        menu.addItem("Open Grok Bot Companion (TV)", "[ ◉ ◉ ] ›", new MenuActionHandler(this, 5));
        String effectLabel = getString(R.string.effect_level);
        String[] am = {"off", "light", "strong"};
        String cam = s.retroCrt;
        // Effect level: light and strong get labels, anything else reads as off.
        String val = "light".equals(cam) ? getString(R.string.effect_light)
                : ("strong".equals(cam) ? getString(R.string.effect_strong) : getString(R.string.value_off));
        menu.addItem(effectLabel, val, new SettingsActionHandler(this, am, s, effectLabel, 2));
        final boolean ot = s.omastorm;
        menu.addItem("Omastorm (@example-dev-b, MIT)", ot ? yes : no, new PluginToggleAction(this, s, 4));
        // The storm open row needs that plugin on.
        if (ot) menu.addItem(getString(R.string.omastorm_open), "⛈ ›", new MenuActionHandler(this, 1));
        menu.addItem("\uD83D\uDD79 OmarchyTV Arcade", "V-HOLD · RICE WARS · FORK BOMB ›", new MenuActionHandler(this, 2));
        return menu;
    }

    /**
     * Adds one popup row: kind 0 shows the connected text with a chevron, kind 2 the disconnected
     * text without it, and any other kind, -1 included, hides both. A click goes through
     * ActionClickListener2 with the popup and the action.
     */
    public final void addPopupRow(LinearLayout menu, PopupWindow menuWindow, int iconRes, String label, int kind,
                   Runnable action) {
        View row = getLayoutInflater().inflate(R.layout.item_popup_row, menu, false);
        ThemePalette.applyTheme(row);
        ((ImageView) row.findViewById(R.id.row_icon)).setImageResource(iconRes);
        ((TextView) row.findViewById(R.id.row_title)).setText(label);
        TextView meta = row.findViewById(R.id.row_meta);
        View chevron = row.findViewById(R.id.row_chevron);
        if (kind == 0) {
            meta.setText(R.string.row_meta_connected);
            chevron.setVisibility(View.VISIBLE);
        } else if (kind == 2) {
            meta.setText(R.string.row_meta_disconnected);
            chevron.setVisibility(View.GONE);
        } else {
            meta.setVisibility(View.GONE);
            chevron.setVisibility(View.GONE);
        }
        row.setOnClickListener(new ActionClickListener2(6, menuWindow, action));
        menu.addView(row);
    }

    /**
     * Edits a prompt name: user true edits promptHost with hint dorravio, false edits promptUser
     * with hint user, and either is cut at 16 characters.
     */
    public final void showNameDialog(boolean user) {
        TvSettings s = TvSettings.loadCached(this);
        EditText field = new EditText(this);
        field.setText(user ? s.promptHost : s.promptUser);
        field.setSelection(field.getText().length());
        field.setHint(user ? "dorravio" : "user");
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        String title = getString(user ? R.string.setting_prompt_host : R.string.setting_prompt_user);
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this)
                .setTitle(title)
                .setView(field)
                .setPositiveButton(android.R.string.ok, new SettingsSaveListener(this, field, user, title, 2))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        field.setSingleLine(true);
        // Done on the keyboard goes to EditorActionHandler with the dialog, and down moves focus
        // to the positive button.
        field.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        field.setNextFocusDownId(android.R.id.button1);
        field.setOnEditorActionListener(new EditorActionHandler(dialog, 4));
        dialog.show();
    }

    /**
     * Each row's state comes from isPulsePanelEnabled for the key at the same index; PanelOpener
     * mode 1 carries label, key and state.
     */
    public final MenuBuilder buildPulsePanelsMenu() {
        final TvSettings s = TvSettings.loadCached(this);
        MenuBuilder menu = new MenuBuilder(getString(R.string.menu_features));
        for (int i = 0; i < FEATURE_LABELS.length; i++) {
            final String key = TvSettings.pulsePanelKeys[i];
            final String label = getString(FEATURE_LABELS[i]);
            final boolean on = s.isPulsePanelEnabled(key);
            menu.addItem(label, getString(on ? R.string.value_on : R.string.value_off),
                    new PanelOpener(this, label, key, on, 1));
        }
        return menu;
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // A boot screen or a status overlay on top takes every key.
        BootView bootView = BootView.current;
        // The boot view consumes both down and up events, and only the down dismisses it, so its
        // release cannot reach a lower layer.
        if (bootView != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                bootView.dismiss();
            }
            return true;
        }
        StatusOverlayView statusOverlay = StatusOverlayView.instance;
        if (statusOverlay != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // The dismissed overlay's id is kept in StatusOverlayView.dismissedKey before it
                // closes.
                StatusOverlayView.dismissedKey = statusOverlay.status.optString("id");
                statusOverlay.dismiss();
            }
            return true;
        }

        TvSettings tvSettings = TvSettings.loadCached(this);
        // The radio key acts only with the radio plugin on, its key not off, and neither search
        // overlay nor menu showing.
        if (tvSettings.radioPlugin && !"off".equals(tvSettings.radioKey)
            && launcherView == null && (menuPopup == null || !menuPopup.popup.isShowing())) {
            int radioKeyCode;
            switch (tvSettings.radioKey) {
                case "yellow":
                    radioKeyCode = KeyEvent.KEYCODE_PROG_YELLOW;
                    break;
                case "red":
                    radioKeyCode = KeyEvent.KEYCODE_PROG_RED;
                    break;
                case "blue":
                    radioKeyCode = KeyEvent.KEYCODE_PROG_BLUE;
                    break;
                case "green":
                    radioKeyCode = KeyEvent.KEYCODE_PROG_GREEN;
                    break;
                default:
                    // An unrecognized key name falls back to play/pause.
                    radioKeyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
                    break;
            }
            if (event.getKeyCode() == radioKeyCode) {
                // The radio key starts the radio, or toggles play/pause once a station is set.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    RadioPlayer player = RadioPlayer.getInstance(this);
                    if (player.getCurrentStation() == null) {
                        player.playOrResume();
                    } else {
                        player.togglePlayPause();
                    }
                }
                return true;
            }
        }
        RadioPlayer radioPlayer = RadioPlayer.instance;
        // While a station is set, media keys go to the player; the first down acts, while repeats
        // and releases are only consumed.
        if (radioPlayer != null && radioPlayer.getCurrentStation() != null) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                        radioPlayer.onMediaKey(event.getKeyCode());
                    }
                    return true;
                }
                default:
                    break;
            }
        }
        // Swallow the key-up of a key that was already handled on key-down.
        if (heldKeyCode == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_UP) {
            heldKeyCode = -1;
            return true;
        }

        // Any key restarts the idle timer and wakes a sleeping orb.
        resetIdleTimer();
        // lastShownAt is refreshed for any key that gets this far, and a sleeping orb wakes to
        // idle.
        if (companionBubble != null) {
            companionBubble.lastShownAt = System.currentTimeMillis();
            OrbView orb = companionBubble.orb;
            if ("sleep".equals(orb.expression)) {
                orb.setExpression("idle");
            }
        }

        // Bubble layer: applies only with no search overlay, no reorder, no open menu and the
        // bubble visible.
        if (launcherView == null && movingIndex < 0
            && (menuPopup == null || !menuPopup.popup.isShowing())
            && companionBubble != null && companionBubble.getVisibility() == View.VISIBLE) {
            int keyCode = event.getKeyCode();
            String assistantKeyName = TvSettings.loadCached(this).assistantKey;

            // The blue key opens the chat unless blue is the assistant key, which onKeyDown
            // handles instead.
            if (keyCode == KeyEvent.KEYCODE_PROG_BLUE && !"blue".equals(assistantKeyName)) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    openChat(false);
                }
                return true;
            }

            // Holding MENU toggles the bubble.
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                // The toggle fires on the first repeat, that is once the key is held, and
                // heldKeyCode then swallows the MENU release so it does not also open the main
                // menu.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 1) {
                    companionBubble.setExpanded(!companionBubble.expanded); heldKeyCode = keyCode;
                }
                // A short MENU press with the bubble collapsed falls through to the main menu
                // handling further down.
                if (event.getRepeatCount() > 0 || companionBubble.expanded) {
                    return true;
                }
            } else if (companionBubble.expanded) {
                // While expanded: OK opens the chat, search/voice opens it with the mic,
                // any other key collapses the bubble.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Each acting down sets heldKeyCode so the matching release is swallowed at
                    // the top of this method.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                        heldKeyCode = keyCode; openChat(false);
                    } else if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_VOICE_ASSIST) {
                        heldKeyCode = keyCode; openChat(true);
                    } else {
                        companionBubble.setExpanded(false); heldKeyCode = keyCode;
                    }
                }
                return true;
            }
        }

        // ── Search overlay routing ────────────────────────────────────────
        if (launcherView != null) {
            int keyCode = event.getKeyCode();
            boolean down = event.getAction() == KeyEvent.ACTION_DOWN;

            switch (keyCode) {
                case KeyEvent.KEYCODE_ESCAPE:
                case KeyEvent.KEYCODE_BACK: {
                    // Back closes the overlay on release; its down is consumed too, so
                    // onBackPressed does not see it.
                    if (!down) this.launcherView.close();
                    break;
                }
                case KeyEvent.KEYCODE_SEARCH:
                case KeyEvent.KEYCODE_VOICE_ASSIST: {
                    if (!down) {
                        MainActivity activity = launcherView.host.activity;
                        // The spoken words go into the overlay's search field (SpeechCallbackImpl).
                        activity.paused = true;
                        activity.showDialog();
                    }
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER: {
                    if (down) {
                        // pending is set on the first down only; the release activates the
                        // selection unless the event was cancelled.
                        if (event.getRepeatCount() == 0) launcherView.pending       = true;
                    } else {
                        if (launcherView.pending) {
                            launcherView.pending = false;
                            if (!event.isCanceled()) this.launcherView.activateSelected();
                        }
                    }
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_DOWN: {
                    // The selection moves within the results and stops at both ends.
                    if (down && launcherView.selectedIndex < launcherView.results.size() - 1) {
                        launcherView.selectedIndex++;
                        launcherView.refreshRows();
                    }
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_UP: {
                    if (down && launcherView.selectedIndex > 0) {
                        launcherView.selectedIndex--;
                        launcherView.refreshRows();
                    }
                    break;
                }
                default:
                    // Other keys take the normal dispatch, so typing reaches the overlay's search
                    // field.
                    return super.dispatchKeyEvent(event);
            }
            return true;
        }

        // Home layer: applies with a home view, no reorder and no open menu.
        if (movingIndex < 0 && this.contentRows != null && (menuPopup == null || !menuPopup.popup.isShowing())) {
            int keyCode = event.getKeyCode();
            // Log each of these keys the first time it reaches the launcher.
            if ((keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9
                    || keyCode == KeyEvent.KEYCODE_CHANNEL_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN
                    || keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_VOICE_ASSIST
                    || keyCode == KeyEvent.KEYCODE_ASSIST || keyCode == KeyEvent.KEYCODE_PAGE_UP
                    || keyCode == KeyEvent.KEYCODE_PAGE_DOWN)
                    && selectedKeys.add(keyCode)) {
                Log.i("DorraVio", "tasto ricevuto dal launcher: " + KeyEvent.keyCodeToString(keyCode));
            }
            HomeView panel = this.contentRows;
            // While HomeView has a tile index set, every key goes to it.
            if (panel.tileIndex >= 0) return panel.dispatchHomeKey(event);
            if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_VOICE_ASSIST
                    || keyCode == KeyEvent.KEYCODE_ASSIST) {
                boolean companionAssistant = isCompanionMode();
                if (companionAssistant || "launcher".equals(TvSettings.loadCached(this).voiceKey)) {
                    // Short press opens chat or launcher, a hold of 700 ms opens ask.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                        this.destroyed = false;
                    } else if (event.getAction() == KeyEvent.ACTION_DOWN && !this.destroyed
                            && event.getEventTime() - event.getDownTime() >= 700L) {
                        this.destroyed = true;
                        openAsk();
                    } else if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (this.destroyed) {
                            this.destroyed = false;
                        } else if (companionAssistant) {
                            openChat(true);
                        } else {
                            showLauncher();
                        }
                    }
                    return true;
                }
            }
            // Digits 1 to 5 select the workspace at that slot; a slot with no workspace, 0 or
            // less, consumes the key without effect.
            if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_5) {
                int workspace = TvSettings.loadCached(this).workspaceAt(keyCode - KeyEvent.KEYCODE_0);
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0 && workspace > 0) {
                    setDisplayMode(workspace);
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN
                    || keyCode == KeyEvent.KEYCODE_PAGE_UP || keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
                // Channel up and page down step forward, channel down and page up step back.
                boolean forward = keyCode == KeyEvent.KEYCODE_CHANNEL_UP || keyCode == KeyEvent.KEYCODE_PAGE_DOWN;
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    HomeView home = contentRows;
                    int pageStep = forward ? 1 : -1;
                    // On page 1 with widget pages, the step moves through page 0 then the listed
                    // pages. Example: pages 2 and 5 on widget page 2 go forward to 5; from 5,
                    // forward runs past the end and falls through to workspace cycling.
                    if (home.page == 1) {
                        List<Integer> pages = home.visibleWidgetPages();
                        if (!pages.isEmpty()) {
                            // Page 0 comes first, then the listed pages.
                            List<Integer> ordered = new ArrayList<>();
                            ordered.add(0);
                            ordered.addAll(pages);
                            int position = ordered.indexOf(home.widgetPage) + pageStep;
                            if (position >= 0 && position < ordered.size()) {
                                home.setWidgetPage(ordered.get(position), "remote");
                                return true;
                            }
                        }
                    }
                    // Otherwise cycle through the configured workspaces.
                    TvSettings settings = TvSettings.loadCached(this);
                    int mode = currentMode;
                    int step = forward ? 1 : -1;
                    int position = settings.workspacePosition(mode);
                    int target;
                    // Workspace cycling uses the current mode's 1-based position in the order; 0,
                    // meaning not listed, jumps to workspace 1.
                    if (position == 0) {
                        target = 1;
                    } else {
                        List<Integer> workspaces = settings.workspaceOrder;
                        int size = workspaces.size();
                        // The double modulo keeps the index positive when stepping back from the
                        // first: order 1, 3, 4 at mode 1 going back gives ((0 − 1) % 3 + 3) % 3 =
                        // 2, workspace 4.
                        target = workspaces.get(((position - 1 + step) % size + size) % size);
                    }
                    setDisplayMode(target);
                }
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_MENU) {
                // A short MENU press opens the main menu on key-up; a held one toggles the bubble above.
                if (event.getAction() == KeyEvent.ACTION_UP) showMenu(null, null);
                return true;
            }

            // Outside home, Back returns to workspace 1 on release.
            if (currentMode != 1 && keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) setDisplayMode(1);
                return true;
            }

            // Keys HomeView declines continue to the reorder check and then the normal dispatch.
            if (this.contentRows.dispatchHomeKey(event)) return true;
        }

        if (movingIndex < 0) return super.dispatchKeyEvent(event);

        // ── Reorder mode ──────────────────────────────────────────────────
        // D-pad moves the tile, OK keeps the new order, BACK/ESCAPE cancels.
        int keyCode = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        // Reorder bounds: count is the app count and spanCount the grid's columns.
        int count    = appAdapter.items.size();
        int spanCount    = columnCount;

        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                return super.dispatchKeyEvent(event);
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                // A target is computed on key down only; releases give -1 and are just consumed.
                // Example with 10 apps, 4 columns and the tile at 6: up goes to 2, left to 5, and
                // down has no target because 10 is not below 10.
                int targetIndex;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:  targetIndex = (down && movingIndex > 0)          ? movingIndex - 1        : -1; break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT: targetIndex = (down && movingIndex < count - 1)  ? movingIndex + 1        : -1; break;
                    case KeyEvent.KEYCODE_DPAD_UP:    targetIndex = (down && movingIndex - spanCount >= 0)        ? movingIndex - spanCount : -1; break;
                    default:    targetIndex = (down && movingIndex + spanCount < count) ? movingIndex + spanCount : -1; break;
                }
                if (targetIndex >= 0) {
                    appAdapter.moveItem(movingIndex, targetIndex);
                    movingIndex = targetIndex;
                    // The adapter moves the tile at once, and MainActivityTask mode 0 is posted
                    // with the new index to run after the grid updates.
                    recyclerView.post(new MainActivityTask(this, targetIndex, 0));
                }
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // OK keeps the order and Back or Escape cancels, both on release.
                if (!down) finishMoveMode(true);
                return true;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                if (!down) finishMoveMode(false);
                return true;
            default:
                // swallow every other key while in move mode.
                return true;
        }
    }

    /**
     * Thin themed divider line across the full width, baseSize pixels tall.
     */
    public final void addDivider(LinearLayout layout) {
        View divider = new View(this);
        divider.setBackgroundColor(ThemePalette.themeColor(-14078398));
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(-1, (int) this.baseSize);
        float size = this.baseSize;
        int vertical = (int) (6.0F * size);
        int horizontal = (int) (size * 12.0F);
        params.setMargins(horizontal, vertical, horizontal, vertical);
        layout.addView(divider, params);
    }

    /**
     * Shows a submenu in the existing popup and focuses its first item; menuPopup must already
     * exist.
     */
    public final void showMenu(MenuBuilder menu) {
        ContextMenuPopup popup = this.menuPopup;
        popup.showMenu(menu);
        popup.focusFirstItem();
    }

    /**
     * First widget frame tagged agents, or null when that widget is absent.
     */
    public final View findAgentsView() {
        for (View view : history) {
            if ("agents".equals(view.getTag())) {
                return view;
            }
        }
        return null;
    }

    // Rebuilds the menu with this id if it is the one currently shown.
    public final void refreshOpenMenu(String menuId) {
        // Runs only while the screen is in front and the open popup shows the menu recorded in
        // currentMenuId; the rebuild goes through showMenu, so the id must be one of its section
        // names.
        if (autoRefresh) {
            ContextMenuPopup popup = this.menuPopup;
            if (popup != null && popup.popup.isShowing() && menuId.equals(currentMenuId)) {
                // reopeningMenu is true exactly for the duration of this dismiss call.
                reopeningMenu = true;
                this.menuPopup.dismiss();
                reopeningMenu = false;
                showMenu(menuId, null);
            }
        }
    }

    /**
     * AI menu: the bot entry, visibility, then one row per AI source showing unavailable, on or
     * off.
     */
    public final MenuBuilder buildAiMenu() {
        TvSettings settings = TvSettings.loadCached(this);
        MenuBuilder menu = new MenuBuilder(getString(R.string.menu_ai));
        // Recorded so that refreshOpenMenu("ai") can rebuild this menu in place.
        currentMenuId = "ai";
        menu.onDismiss = new MenuActionRunnable(this, 0);
        menu.addItem(getString(R.string.grok_bot), "\u203a", new MenuActionHandler(this, 0));
        String visibilityTitle = getString(R.string.visibility);
        menu.addItem(visibilityTitle, getString("hide".equals(settings.aiOfflineMode) ? R.string.visibility_hidden : R.string.visibility_shown),
                new SettingsAction(this, settings, visibilityTitle, 7));
        List<AiSource> sources = settings.aiSources;
        // With no sources a note follows and the method returns early.
        if (sources.isEmpty()) {
            menu.addSection(getString(R.string.ai_no_usage));
            return menu;
        }
        menu.addSection(getString(R.string.ai_sources_note));
        for (AiSource source : sources) {
            String state = getString(!source.available ? R.string.ai_source_unavailable : source.enabled ? R.string.value_on : R.string.value_off);
            MultiActionHandler action = new MultiActionHandler(this, settings, source, state);
            menu.addItem(source.name, state, action);
        }
        return menu;
    }

    /**
     * Reloads the app list, sizes the overflow decoration to the new count and refreshes channels;
     * the home view's two adapters are then told to rebind.
     */
    public final void reloadItems() {
        appAdapter.reloadApps();
        overflowDecoration.limit = appAdapter.getItemCount();
        refreshChannels();
        // The home row's tiles are bound from the reloaded list
        if (contentRows != null) {
            contentRows.appsAdapter.notifyDataSetChanged();
            contentRows.gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Bias lighting menu: the enable switch and, while ambilightMode is not off, its mode and
     * brightness; style, options, more, a note and the smart-home hub entry follow.
     */
    public final MenuBuilder buildLightingMenu() {
        TvSettings settings = TvSettings.loadCached(this);
        boolean enabled = !"off".equals(settings.ambilightMode);
        MenuBuilder menu = new MenuBuilder(getString(R.string.menu_lighting));
        String enabledTitle = getString(R.string.ambilight_enabled);
        String modeTitle = getString(R.string.ambilight_mode);
        String brightnessTitle = getString(R.string.ambilight_brightness);
        String styleTitle = getString(R.string.ambilight_style);
        String moreTitle = getString(R.string.ambilight_more);
        String optionsTitle = getString(R.string.ambilight_options);
        menu.addItem(enabledTitle, getString(enabled ? R.string.value_on : R.string.value_off), new ThemeChoiceTask(this, enabled, enabledTitle, 0));
        if (enabled) {
            String modeLabel;
            // Known modes get labels; an unlisted mode reads as off.
            switch (settings.ambilightMode) {
                case "cinema":
                    modeLabel = getString(R.string.ambilight_cinema);
                    break;
                case "hybrid":
                    modeLabel = getString(R.string.ambilight_hybrid);
                    break;
                case "theme":
                    modeLabel = getString(R.string.ambilight_theme);
                    break;
                case "video":
                    modeLabel = getString(R.string.ambilight_video);
                    break;
                default:
                    modeLabel = getString(R.string.value_off);
                    break;
            }
            menu.addItem(modeTitle, modeLabel, new SettingsAction(this, settings, modeTitle, 8));
            // Brightness choices run from 10 to 100 percent in steps of 15.
            Integer[] levels = {10, 25, 40, 55, 70, 85, 100};
            menu.addItem(brightnessTitle, settings.ambilightBrightness + "%",
                    new LayoutPickerAction(this, settings, levels, brightnessTitle));
        }
        SettingsAction styleAction = new SettingsAction(this, styleTitle, settings);
        // The style row's value is settings.ambilightTvIp.
        menu.addItem(styleTitle, settings.ambilightTvIp, styleAction);
        menu.addItem(optionsTitle, "\u203a", new SettingsAction(this, settings, styleTitle, 10));
        menu.addItem(moreTitle, "\u203a", new PluginToggleAction(this, settings, 5));
        menu.addSection(getString(R.string.ambilight_note));
        String hub = LightSupport.prefs(this).getString("hub", "none");
        menu.addItem(getString(R.string.menu_smart_home),
                "hue".equals(hub) ? "Philips Hue"
                : "homeassistant".equals(hub) ? "Home Assistant" : getString(R.string.hub_none), new MenuActionHandler(this, 7));
        return menu;
    }

    /**
     * Remote buttons menu: whether KeyMapService is an enabled accessibility service, then one row
     * per button of each registered remote.
     */
    public final MenuBuilder buildKeyMapMenu() {
        MenuBuilder menu = new MenuBuilder(getString(R.string.menu_remote_buttons));
        String enabledServices = Settings.Secure.getString(getContentResolver(), "enabled_accessibility_services");
        ComponentName service = new ComponentName(this, KeyMapService.class);
        String[] entries;
        if (enabledServices != null) {
            // The secure setting is a colon-separated list of flattened component names; each is
            // parsed and compared with this service's, and a malformed entry parses to null and
            // does not match.
            entries = enabledServices.split(":");
        } else {
            entries = new String[0];
        }
        boolean serviceEnabled = false;
        for (String entry : entries) {
            serviceEnabled |= service.equals(ComponentName.unflattenFromString(entry));
        }
        menu.addItem(getString(R.string.keymap_service), getString(serviceEnabled ? R.string.value_on : R.string.value_off), new MenuActions(this, 3));
        ArrayList<PlaylistBundle> bundles = new ArrayList<>(OmarchyUtils.loadRemotes(this));
        for (PlaylistBundle bundle : bundles) {
            // Rows read remote · button, each action carrying the button and its remote.
            for (RemoteButton button : (List<RemoteButton>) bundle.tags) {
                menu.addItem(bundle.name + " \u00b7 " + button.label, "\u203a", new TaskAction(this, button, bundle, 0));
            }
        }
        if (bundles.isEmpty()) {
            menu.addSection(getString(R.string.keymap_no_remotes));
        }
        menu.addSection(getString(R.string.keymap_note));
        return menu;
    }

    /**
     * Closes any popup, then posts the place search so it runs after the current event returns.
     */
    public final void runAfterMenu(String query) {
        ContextMenuPopup popup = this.menuPopup;
        if (popup != null) {
            popup.dismiss();
        }
        handler.post(new PlaceSearchTask(this, query));
    }

    /**
     * Enables or disables the two dream components; a state is written only when it differs, and
     * DONT_KILL_APP keeps the process running through the change.
     */
    public final void setDreamsEnabled(boolean on) {
        PackageManager pm = getPackageManager();
        Class<?>[] dreams = { OmarchyDream.class, ClockDream.class };
        for (Class<?> dream : dreams) {
            // When off, OmarchyDream falls back to its manifest default and ClockDream is disabled.
            int state = on ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : (dream == OmarchyDream.class
                    ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
            ComponentName cn = new ComponentName(this, dream);
            try {
                if (pm.getComponentEnabledSetting(cn) != state)
                    pm.setComponentEnabledSetting(cn, state, PackageManager.DONT_KILL_APP);
            } catch (RuntimeException e) {
                // A refused state change is ignored.
            }
        }
    }

    /**
     * Edits the direct chat's reply server or its token in the grokbot_direct preferences; token
     * mode hides the text and does not prefill, server mode prefills the stored server.
     */
    public final void showReplyServerDialog(boolean tokenMode) {
        SharedPreferences preferences = getSharedPreferences("grokbot_direct", 0);
        EditText input = new EditText(this);
        input.setSingleLine(true);
        if (tokenMode) {
            input.setHint("tk_\u2026");
            input.setInputType(129);
        } else {
            input.setText(preferences.getString("server", ""));
            input.setHint("https://ntfy.example.com/");
            input.setInputType(17);
        }
        new AlertDialog.Builder(this).setTitle(tokenMode ? "Reply server token (optional)" : "Reply server (empty = ntfy.sh)")
                .setView(input).setPositiveButton(android.R.string.ok, new SettingsSaveListener(this, input, tokenMode, preferences, 1))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * For a setting that only a new screen takes in (attachBaseContext: language, interface and text
     * size): writes it and recreates the screen, which opens section again on the row focusLabel.
     */
    public final void applyPreset(String section, String focusLabel, JsonHandler preset) {
        // The statics survive recreate; onCreate sees pendingAction and posts MainActivityTask
        // mode 10 to reopen the section.
        TvSettings.update(this, preset);
        MainActivity.pendingAction = section;
        MainActivity.pendingArgument = focusLabel;
        cachedSettings = null;
        ContextMenuPopup popup = this.menuPopup;
        if (popup != null) {
            popup.dismiss();
        }
        recreate();
    }

    public final void resetIdleTimer() {
        Handler mainHandler = handler;
        MenuActionRunnable task = this.idleTimer;
        // Any pending idle check is cancelled first, so at most one is ever queued.
        mainHandler.removeCallbacks(task);
        // Example: idleSec 300 queues the idle check 300,000 ms ahead; 0 or less, or a paused
        // screen, leaves none queued.
        int seconds = TvSettings.loadCached(this).idleSec;
        if (autoRefresh && seconds > 0) {
            mainHandler.postDelayed(task, seconds * 1000L);
        }
    }

    /**
     * Refills the channel adapter in place with the shortcuts while pcShortcuts is on, or empties
     * it.
     */
    public final void refreshChannels() {
        TvSettings settings = TvSettings.loadCached(this);
        ChannelAdapter channels = channelHelper;
        List list = settings.pcShortcuts ? settings.shortcuts : Collections.emptyList();
        ArrayList entries = channels.items;
        entries.clear();
        entries.addAll(list);
        channels.notifyDataSetChanged();
        // lastIndex records how many app items precede the channels in the combined grid, and the
        // choice adapter's columnCount becomes apps plus channels.
        channelHelper.lastIndex = appAdapter.items.size();
        ChoiceAdapter counter = choiceAdapter;
        int size = appAdapter.items.size();
        counter.columnCount = channelHelper.getItemCount() + size;
    }

    /**
     * Matches voice results against app tiles, PC shortcuts and a TV entry, then runs a clear
     * winner or shows the ranked matches in a menu.
     */
    public final void searchChannels(List utterances) {
        ArrayList actions = new ArrayList<>();
        for (int i = 0; i < appAdapter.items.size(); i++) {
            String label = appAdapter.getLabelAt(i);
            MainActivityTask focusAction = new MainActivityTask(this, i, 3);
            String[] terms = {appAdapter.getLabelAt(i)};
            actions.add(new LocalizedAction(label, focusAction, terms));
        }
        // Shortcut and TV entries are offered only with TV enabled; shortcuts need pcShortcuts as
        // well.
        if (TvSettings.loadCached(this).tvEnabled) {
            TvSettings settings = TvSettings.loadCached(this);
            if (settings.pcShortcuts) {
                for (ChannelItem shortcut : settings.shortcuts) {
                    String[] terms = new String[1];
                    String name = terms[0] = shortcut.label;
                    MainActivityTask2 launch = new MainActivityTask2(this, shortcut, 1);
                    actions.add(new LocalizedAction(name, launch, terms));
                }
            }
            String tvLabel = getString(R.string.tv_heading);
            MainActionRunner switchToTv = new MainActionRunner(this, 5);
            // The TV entry matches a fixed set of spoken terms in several languages.
            String[] terms = {"tv", "televisione", "live tv", "fernsehen", "tiv\u00f9"};
            actions.add(new LocalizedAction(tvLabel, switchToTv, terms));
        }
        // Each action scores the best match of any of its terms against any heard alternative.
        for (LocalizedAction action : (ArrayList<LocalizedAction>) actions) {
            // duration holds the action's best score over every heard alternative and term,
            // starting at 0.
            action.duration = 0.0;
            Iterator iterator = utterances.iterator();
            while (iterator.hasNext()) {
                // Padding with spaces lets whole-word prefixes be matched with startsWith.
                String heard = " " + TvHelpers.normalizeVoiceCommand((String) iterator.next()) + " ";
                // Strip leading command words until none is left.
                int stripped = 1;
                while (stripped != 0) {
                    String[] commandWords = TvHelpers.COMMAND_WORDS;
                    stripped = 0;
                    // The loop reads the first 27 COMMAND_WORDS, so that array needs at least 27
                    // entries. A word is stripped only when something follows it, so a command
                    // word heard alone stays as the query.
                    for (int index = 0; index < 27; index++) {
                        String prefix = " " + TvHelpers.normalizeVoiceCommand(commandWords[index]) + " ";
                        if (heard.startsWith(prefix) && heard.length() > prefix.length()) {
                            heard = " " + heard.substring(prefix.length());
                            stripped = 1;
                        }
                    }
                }
                String query = heard.trim();
                if (query.isEmpty()) {
                    continue;
                }
                for (String target : action.translatedArgs) {
                    double best = action.duration;
                    double score;
                    // An empty term scores 0.
                    if (target.isEmpty()) {
                        score = 0.0;
                    } else {
                        // Exact match scores 1.0, one being a word-prefix of the other 0.9,
                        // equality with spaces removed 0.97. Example: disney against disney plus
                        // scores 0.9, you tube against youtube 0.97.
                        boolean equals = query.equals(target);
                        score = 1.0;
                        if (!equals) {
                            if (!target.startsWith(query.concat(" ")) && !query.startsWith(target.concat(" "))) {
                                String joinedTarget = target.replace(" ", "");
                                String joinedQuery = query.replace(" ", "");
                                if (joinedTarget.equals(joinedQuery)) {
                                    score = 0.97;
                                } else {
                                    String[] queryWords = query.split(" ");
                                    String[] targetWords = target.split(" ");
                                    int matches = 0;
                                    for (String queryWord : queryWords) {
                                        for (String targetWord : targetWords) {
                                            if (queryWord.equals(targetWord)) {
                                                matches++;
                                                break;
                                            }
                                        }
                                    }
                                    // Otherwise the score is the larger of 0.85 × word overlap and
                                    // 0.95 × normalized edit similarity. Example: play store
                                    // against google play store has overlap 2/3, giving 0.567, and
                                    // edit distance 6 over 15, giving 0.57, so 0.57.
                                    double wordOverlap = (double) matches / Math.max(queryWords.length, targetWords.length);
                                    // Levenshtein distance between the space-free forms, two rows at a time.
                                    int[] previousRow = new int[joinedTarget.length() + 1];
                                    int[] currentRow = new int[joinedTarget.length() + 1];
                                    for (int col = 0; col <= joinedTarget.length(); col++) {
                                        previousRow[col] = col;
                                    }
                                    int row = 1;
                                    while (row <= joinedQuery.length()) {
                                        currentRow[0] = row;
                                        for (int col = 1; col <= joinedTarget.length(); col++) {
                                            char charAt = joinedQuery.charAt(row - 1);
                                            int prevCol = col - 1;
                                            int cost = charAt == joinedTarget.charAt(prevCol) ? 0 : 1;
                                            currentRow[col] = Math.min(Math.min(currentRow[prevCol] + 1, previousRow[col] + 1), previousRow[prevCol] + cost);
                                        }
                                        row++;
                                        // After each row the arrays swap, so the finished last row
                                        // is in previousRow when the loop ends. Example: netflx
                                        // against netflix has distance 1 over length 7, scoring
                                        // 0.95 × 6/7 ≈ 0.81.
                                        int[] swap = currentRow;
                                        currentRow = previousRow;
                                        previousRow = swap;
                                    }
                                    score = Math.max(wordOverlap * 0.85,
                                            0.95 * (1.0 - (double) previousRow[joinedTarget.length()] / Math.max(joinedQuery.length(), joinedTarget.length())));
                                }
                            } else {
                                score = 0.9;
                            }
                        }
                    }
                    action.duration = Math.max(best, score);
                }
            }
        }
        ArrayList ranked = new ArrayList<>();
        for (LocalizedAction candidate : (ArrayList<LocalizedAction>) actions) {
            // Matches above 0.45 are kept and sorted with KeyComparator mode 8.
            if (candidate.duration > 0.45) {
                ranked.add(candidate);
            }
        }
        Collections.sort(ranked, new KeyComparator(8));
        // Cut to the first six. The rule below runs the first at once when it scores 0.85 or more
        // and beats the second by more than 0.08: 1.0 against 0.57 runs, 0.97 against 0.9 opens
        // the menu.
        if (ranked.size() > 6) {
            List top = ranked.subList(0, 6);
            ranked = new ArrayList<>(top);
        }
        // A single clear winner runs at once; otherwise the matches are offered in a menu.
        if (!ranked.isEmpty() && ((LocalizedAction) ranked.get(0)).duration >= 0.85
                && (ranked.size() == 1 || ((LocalizedAction) ranked.get(1)).duration < ((LocalizedAction) ranked.get(0)).duration - 0.08)) {
            ((LocalizedAction) ranked.get(0)).action.run();
            return;
        }
        // The results menu replaces any open popup with a new one 420 wide.
        ContextMenuPopup popup = this.menuPopup;
        if (popup != null && popup.popup.isShowing()) {
            this.menuPopup.dismiss();
        }
        this.menuPopup = new ContextMenuPopup(this, 420);
        // The title quotes the first alternative, so utterances must not be empty.
        String title = "search: " + (String) utterances.get(0);
        MenuBuilder menu = new MenuBuilder(title);
        if (ranked.isEmpty()) {
            // No match leaves one placeholder row ahead of the retry row.
            menu.addItem(getString(R.string.no_match), null, new SettingsMigrator(17));
        }
        for (LocalizedAction match : (ArrayList<LocalizedAction>) ranked) {
            String label = match.label;
            Locale locale = Locale.ROOT;
            // Each match shows its score as a rounded percentage, e.g. 0.814 as 81%.
            menu.addItem(label, Math.round(match.duration * 100.0) + "%", new MultiHandler(4, match));
        }
        menu.addItem(getString(R.string.voice_change), "[mic]", new MenuActions(this, 14));
        this.menuPopup.show(anchorView, menu);
    }

    /**
     * Updates the choice adapter's count of the items before it and its TV flag, which needs TV
     * enabled and a live TV app found; the adapter is notified only when the flag changes.
     */
    public final void refreshStatus() {
        ChoiceAdapter counter = choiceAdapter;
        int appCount = appAdapter.getItemCount();
        counter.columnCount = channelHelper.getItemCount() + appCount;
        ChoiceAdapter counter2 = choiceAdapter;
        boolean tvRow;
        if (TvSettings.loadCached(this).tvEnabled && findLiveTvIntent() != null) {
            tvRow = true;
        } else {
            tvRow = false;
        }
        if (tvRow != counter2.loaded) {
            counter2.loaded = tvRow;
            counter2.notifyDataSetChanged();
        }
    }

    /**
     * statusIndex picks both the row title and the press kind, so it must be 0 to 3; the change
     * goes through applyConfig, which reopens remote-key focused on that title.
     */
    public final void sendRemoteKey(String key, int statusIndex, String detail) {
        int[] labels = {R.string.config_remote_pause, R.string.config_remote_hotkey,
                R.string.config_remote_quick, R.string.config_remote_hold};
        String status = MainActivity.statusText;
        String pressKind = TvSettings.pressKinds[statusIndex];
        applyConfig("remote-key", getString(labels[statusIndex]), new MultiActionHandler(status, key, pressKind, detail));
    }

    /**
     * Runs the caller's step first, then writes the workspace list as pane ids, so workspaces 1
     * and 3 become paneIdAt(1) and paneIdAt(3), and reopens the workspaces menu on the name of the
     * slot at index.
     */
    public final void updateWorkspaces(int index, List workspaces, Runnable runnable) {
        runnable.run();
        JSONArray array = new JSONArray();
        for (Integer workspace : (List<Integer>) workspaces) {
            array.put(TvSettings.paneIdAt(workspace.intValue()));
        }
        applyConfig("workspaces", TvSettings.loadCached(this).workspaceNameAt(index), new JsonFieldWriter(array, 0));
    }

    public final MenuBuilder buildSettingsMenu() {
        TvSettings menuSettings = TvSettings.loadCached(this);
        MenuBuilder menu = new MenuBuilder(getString(R.string.config_home_heading));
        String rowVoice = getString(R.string.config_voice_heading);
        String rowAssistant = getString(R.string.config_assistant_heading);
        String rowDictation = getString(R.string.config_dictation_heading);
        String rowRemoteActions = getString(R.string.config_quick_actions_heading);
        String providerName = "—";
        for (LabeledValue item : menuSettings.aiProviders) {
            if (item.label.equals(menuSettings.assistantProvider)) {
                providerName = item.value;
            }
        }
        // Fall back to the first provider when the active one matches no entry.
        boolean unresolved = "—".equals(providerName);
        List providers = menuSettings.aiProviders;
        String shownProvider = unresolved && !providers.isEmpty() ? ((LabeledValue) providers.get(0)).value : providerName;
        menu.addItem(rowVoice, providers.isEmpty() ? getString(R.string.ai_no_providers) : shownProvider,
                new SettingsAction(this, menuSettings, rowVoice, 4));
        menu.addItem(rowAssistant,
                getString(menuSettings.assistantTts ? R.string.named_on : R.string.named_off),
                new SettingsAction(this, menuSettings, rowAssistant, 5));
        String voiceKeyword = menuSettings.voiceKey;
        menu.addItem(rowDictation,
                getString("companion".equals(voiceKeyword) ? R.string.named_digit1
                        : "launcher".equals(voiceKeyword) ? R.string.named_digit2 : R.string.named_digit3),
                new SettingsAction(this, menuSettings, rowDictation, 6));
        String[] colours = {"none", "red", "green", "yellow", "blue"};
        SettingsActionHandler colourHandler = new SettingsActionHandler(this, colours, menuSettings, rowRemoteActions, 1);
        menu.addItem(rowRemoteActions, menuSettings.assistantKey, colourHandler);
        return menu;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        VoiceInput voice = this.voiceInput;
        if (voice != null) {
            voice.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The microphone request of voice search (code 46): listening starts once it is granted.
        if (voiceInput != null) voiceInput.onPermissionResult(requestCode, grantResults);
    }

    @Override
    public final void onBackPressed() {
        if (!HomeCheck.isHomeAppDefault(this) && HomeOverride.instance == null) {
            moveTaskToBack(true);
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        synchronized (CrashWatchdogHandler.class) {
            if (!CrashWatchdogHandler.installed) {
                CrashWatchdogHandler.installed = true;
                Context applicationContext = getApplicationContext();
                Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(new CrashWatchdogHandler(applicationContext, defaultUncaughtExceptionHandler));
            }
        }
        setContentView(R.layout.activity_main);
        ThemePalette.applyTheme(getWindow().getDecorView());
        FrameLayout layout = (FrameLayout) findViewById(R.id.home_container);
        BootView current = BootView.current;
        String bootScreen = TvSettings.loadCached(this).bootScreen;
        if ("wake".equals(bootScreen) && BootView.screenOnReceiver == null) {
            BootView.screenOnReceiver = new ScreenStateReceiver(0);
            try {
                getApplicationContext().registerReceiver(BootView.screenOnReceiver, new IntentFilter("android.intent.action.SCREEN_ON"));
            } catch (RuntimeException e) {
                BootView.screenOnReceiver = null;
            }
        }
        if (!"off".equals(bootScreen)) {
            // The boot time in minutes identifies the current boot, so the boot screen shows once per boot.
            SharedPreferences sharedPreferences = getSharedPreferences("boot_screen", 0);
            long bootMinute = (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 60000L;
            if (sharedPreferences.getLong("shownBoot", 0L) != bootMinute) {
                sharedPreferences.edit().putLong("shownBoot", bootMinute).apply();
                BootView.show(this, layout);
            }
        }
        activityRef = new WeakReference<>(this);
        FractalBackdrop.attach(this, findViewById(R.id.bg));
        SpeechCallbackImpl callbacks = new SpeechCallbackImpl(this);
        if (LightLifecycle.instance == null) {
            Context applicationContext = getApplicationContext();
            LightLifecycle.instance = new LightLifecycle(applicationContext, callbacks);
            getApplication().registerActivityLifecycleCallbacks(LightLifecycle.instance);
            IntentFilter filter = new IntentFilter("android.intent.action.SCREEN_OFF");
            filter.addAction("android.intent.action.SCREEN_ON");
            getApplicationContext().registerReceiver(new ScreenStateReceiver(2), filter);
            LightLifecycle.instance.start();
        }
        if (HomeUtils.isKeepAliveNeeded(this)) HomeUtils.startKeepAlive(this);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(ThemePalette.withAlpha(0.95F, ThemePalette.current().background));
        drawable.setStroke(Math.round(getResources().getDisplayMetrics().density * 2.0F), ThemePalette.current().accent);
        findViewById(R.id.status_box).setBackground(drawable);
        this.density = getResources().getDisplayMetrics().density;
        MainActivity.columnCount = TvSettings.loadCached(this).appColumns;
        activeName = findLauncherPackage(this);
        container = (FrameLayout) findViewById(R.id.home_container);
        this.focusFrame = (FocusFrameView) findViewById(R.id.focus_frame);
        this.overlayView = findViewById(R.id.glow);
        titleView = (TextView) findViewById(R.id.home_title);
        (overlayGradient = new GradientDrawable()).setGradientType(1);
        overlayGradient.setGradientCenter(0.32F, 0.42F);
        this.overlayView.setBackground(overlayGradient);
        this.overlayView.addOnLayoutChangeListener(new ScreenLayoutListener(this, 0));
        this.menuContainer = (LinearLayout) findViewById(R.id.menu_rows);
        headerView = findViewById(R.id.header_cursor);
        TextView promptView = (TextView) findViewById(R.id.prompt);
        TvSettings settings = TvSettings.loadCached(this);
        promptView.setText(settings.promptUser + "@" + settings.promptHost + ":~$");
        this.statusView = (TextView) findViewById(R.id.status_box);
        bottomBar = (LinearLayout) findViewById(R.id.widget_bar);
        (anchorView = findViewById(R.id.btn_menu)).setOnClickListener(new MainClickListener(this, 1));
        boolean primaryLayout = getResources().getBoolean(R.bool.home_primary_layout);
        findViewById(R.id.layout_primary).setVisibility(primaryLayout ? 0 : 8);
        findViewById(R.id.layout_secondary).setVisibility(primaryLayout ? 8 : 0);
        hintView = (TextView) findViewById(R.id.network_hint);
        recyclerView = (RecyclerView) findViewById(R.id.grid);
        fadeTop = (FadeTopFrame) findViewById(R.id.grid_fade);
        int backdropColor = 0xff000000 | ThemePalette.current().background;
        GradientDrawable barFill = new GradientDrawable();
        barFill.setColor(backdropColor);
        int edgeColor = ThemePalette.themeColor(-14078398);
        Drawable[] drawables = {new ColorDrawable(edgeColor), barFill};
        LayerDrawable barBackground = new LayerDrawable(drawables);
        barBackground.setLayerInset(1, 0, 0, 0, Math.round(this.density * 2.0F));
        findViewById(R.id.top_bar_bg).setBackground(barBackground);
        boolean dreamsEnabled = TvSettings.loadCached(this).systemSaver;
        Context applicationContext = getApplicationContext();
        BackgroundTask2 dreamsTask = new BackgroundTask2(this, dreamsEnabled, applicationContext, 3);
        new Thread(dreamsTask, "dreams").start();
        container.getViewTreeObserver().addOnGlobalLayoutListener(new TileContrastUpdater(this));
        int columns = MainActivity.columnCount;
        GridLayoutManager manager = new NoFocusGridLayoutManager(this, columns);
        manager.setSpanSizeLookup(new GridSpanLookup(this));
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null);
        int decorationColumns = MainActivity.columnCount;
        float scale = this.density;
        OverflowDecoration decoration = overflowDecoration = new OverflowDecoration(this, decorationColumns, scale);
        recyclerView.addItemDecoration(decoration);
        appAdapter = new AppListAdapter(this, this, MainActivity.columnCount);
        choiceAdapter = new ChoiceAdapter(this, this);
        ChannelAdapter channels = channelHelper = new ChannelAdapter(this, this);
        RecyclerView grid = recyclerView;
        ConcatAdapter.Config adapterConfig = new ConcatAdapter.Config.Builder()
                .setStableIdMode(ConcatAdapter.Config.StableIdMode.ISOLATED_STABLE_IDS).build();
        RecyclerView.Adapter[] adapters = {appAdapter, channels, choiceAdapter};
        grid.setAdapter(new ConcatAdapter(adapterConfig, adapters));
        recyclerView.addOnLayoutChangeListener(new ScreenLayoutListener(this, 1));
        recyclerView.addOnScrollListener(new ScrollSyncListener(0, this));
        FocusFrameView frame = this.focusFrame;
        FloatPropertyCompat<View> xProperty = SpringAnimation.TRANSLATION_X;
        this.frameSpringX = new SpringAnimation(frame, xProperty);
        SpringAnimation[] springs = new SpringAnimation[2];
        FocusFrameView frame1 = this.focusFrame;
        FloatPropertyCompat<View> yProperty = SpringAnimation.TRANSLATION_Y;
        SpringAnimation ySpring = frameSpringY = new SpringAnimation(frame1, yProperty);
        springs[0] = this.frameSpringX;
        springs[1] = ySpring;
        for (int i = 0; i < 2; i++) {
            SpringAnimation spring = springs[i];
            SpringForce springConfig = new SpringForce();
            springConfig.setStiffness(3000.0F);
            springConfig.setDampingRatio(1.0F);
            spring.setSpring(springConfig);
        }
        View leadingButton = findViewById(R.id.btn_inputs);
        View trailingButton = findViewById(R.id.btn_settings);
        leadingButton.setOnClickListener(new MainClickListener(this, 2));
        hintView.setOnClickListener(new MainClickListener(this, 3));
        trailingButton.setOnClickListener(new MainClickListener(this, 4));
        KeyNavListener keyNav = new KeyNavListener(1);
        anchorView.setOnKeyListener(keyNav);
        leadingButton.setOnKeyListener(keyNav);
        hintView.setOnKeyListener(keyNav);
        trailingButton.setOnKeyListener(keyNav);
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener(new FocusFadeListener(this));
        ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
        if (connectivityManager != null) {
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        }
        CopyOnWriteArrayList listeners = LinkService.listeners;
        LinkService.init(getApplicationContext());
        LinkService.addListener(serviceListener);
        HomeView home = contentRows = new HomeView(this, new SpeechCallbackImpl(this));
        container.addView(home, 2, new FrameLayout.LayoutParams(-1, -1));
        findViewById(R.id.top_bar_bg).setVisibility(4);
        findViewById(R.id.footer_bar).setVisibility(8);
        bottomBar.setVisibility(8);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) fadeTop.getLayoutParams();
        layoutParams.topMargin = contentRows.dp(52.0F) - (int) (this.density * 34.0F);
        fadeTop.setLayoutParams(layoutParams);
        // The settings and the apps are taken in before the first layout binds the home rows, which
        // read the palette; onResume's applySettingsChange then finds them unchanged.
        cachedSettings = TvSettings.loadCached(this);
        reloadItems();
        contentRows.applySettings(cachedSettings, appAdapter);
        // The floating companion orb over the home screen, parked in its corner by applySettings.
        container.addView(companionBubble = new CompanionBubbleView(this));
        companionBubble.applySettings(cachedSettings);
        setDisplayMode(savedDisplayMode);
        // After a preset's recreate: the focus comes back, then its menu opens again (MainActivityTask's default).
        if (pendingAction != null) recyclerView.post(new MainActivityTask(this, -1, 10));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        VoiceInput voice = this.voiceInput;
        if (voice != null) {
            voice.destroyRecognizer();
        }
        if (BootView.screenOnReceiver != null) {
            try {
                getApplicationContext().unregisterReceiver(BootView.screenOnReceiver);
            } catch (RuntimeException e) {
                // receiver was not registered
            }
            BootView.screenOnReceiver = null;
        }
        BootView current = BootView.current;
        if (current != null) {
            current.dismiss();
        }
        FractalBackdrop.releaseViews();
        ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
        if (connectivityManager != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        LinkService.removeListener(serviceListener);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        TvSettings settings = TvSettings.loadCached(this);
        // 84 = KEYCODE_SEARCH
        if (keyCode == 84 && SpeechRecognizer.isRecognitionAvailable(this) && focusRow < 0) {
            voiceRequested = true;
            showDialog();
            return true;
        }
        if (keyCode == 84 && "launcher".equals(settings.voiceKey) && focusRow < 0) {
            showLauncher();
            return true;
        }
        // The configured colour key (KEYCODE_PROG_RED..KEYCODE_PROG_BLUE) opens the assistant.
        int assistantKeyCode;
        if ("red".equals(settings.assistantKey)) {
            assistantKeyCode = 183;
        } else {
            String colour = settings.assistantKey;
            assistantKeyCode = "green".equals(colour) ? 184 : "yellow".equals(colour) ? 185 : "blue".equals(colour) ? 186 : -1;
        }
        if (keyCode == assistantKeyCode) {
            launchOrToast(new Intent(this, AskActivity.class));
            return true;
        }
        // 233 = KEYCODE_TV_TELETEXT
        if (keyCode == 233 && focusRow < 0) {
            startActivity(TeletextActivity.createIntent(this));
            return true;
        }
        // 172 = KEYCODE_GUIDE
        if (keyCode == 172 && focusRow < 0) {
            startActivity(GuideActivity.createIntent(this));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("homeCheck", false)) {
            setIntent(intent);
        }
        if ("android.intent.action.ASSIST".equals(intent.getAction())) {
            setIntent(intent);
        }
        if (screensaverActive) {
            screensaverActive = false;
            LinkService.screensaverActive = false;
            LinkService service = LinkService.instance;
            if (service != null) {
                service.refreshServices();
            }
            LiveCornerOverlay.refresh();
        }
        resetIdleTimer();
        if (intent.hasExtra("com.dorravio.home.extra.ACTION")) {
            setIntent(intent);
            return;
        }
        if (contentRows != null && launcherView == null) {
            ContextMenuPopup popup = this.menuPopup;
            if (popup == null || !popup.popup.isShowing()) {
                if (currentMode != 1) {
                    setDisplayMode(1);
                }
                contentRows.resetHome();
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        autoRefresh = true;
        LinkService.homeVisible = true;
        // The minute refresh (clock, network label, status widgets) and the cursor blink run while
        // the home screen is in front; each reposts itself.
        handler.removeCallbacks(minuteRefresh);
        handler.post(minuteRefresh);
        handler.removeCallbacks(cursorBlink);
        handler.post(cursorBlink);
        applySettingsChange();
        resetIdleTimer();
        handleMenuEntry();
    }

    @Override
    public final void onPause() {
        super.onPause();
        autoRefresh = false;
        LinkService.homeVisible = false;
        handler.removeCallbacks(idleTimer);
        handler.removeCallbacks(minuteRefresh);
        handler.removeCallbacks(cursorBlink);
    }

    /**
     * Writes one settings change and takes it in. With a section, the menu opens again on that
     * section with the row titled focusLabel focused, so the row shows its new value.
     */
    public final void applyConfig(String section, String focusLabel, JsonHandler writer) {
        TvSettings.update(this, writer);
        applySettingsChange();
        if (section != null) showMenu(section, focusLabel);
    }

    /** After a change to the light hub: the lights menu opens again on the row titled focusLabel. */
    public final void dismissAndRun(String focusLabel) {
        hideMenuPopup();
        showMenu("lights", focusLabel);
    }

    /**
     * Runs, once, the named action a remote key binding put into the launch intent (KeyMapService's
     * "action" bindings: workspace-N, home, cinemarchy, ...).
     */
    public final void handleMenuEntry() {
        Intent intent = getIntent();
        String action = intent != null ? intent.getStringExtra("com.dorravio.home.extra.ACTION") : null;
        if (action == null) return;
        intent.removeExtra("com.dorravio.home.extra.ACTION");
        handler.post(new CommandRunnable2(9, this, action));
    }

    /** Puts the app into the dock (the pinned apps) or takes it out, and reloads the grid. */
    public final void setPinned(String pkg, boolean pinned) {
        TvSettings s = TvSettings.loadCached(this);
        ArrayList<String> dock = new ArrayList<>(s.dockIds);
        dock.remove(pkg);
        if (pinned) dock.add(pkg);
        cachedSettings = TvSettings.update(this, new DockOrderWriter(dock, new ArrayList<>(s.order), 0));
        reloadItems();
    }

    public final void hideMenuPopup() {
        ContextMenuPopup popup = this.menuPopup;
        if (popup != null && popup.popup.isShowing()) popup.dismiss();
    }

    public static void launchScreensaver(MainActivity activity) {
        activity.startPreview();
    }

    // ── Menu system ────────────────────────────────────

    public final MenuBuilder buildScreensaverMenu() {
        final TvSettings s = TvSettings.loadCached(this);
        final String[] ART_MODES = {
            "pulse", "radiomarchy", "aquarium", "aquarium-classic", "omarchy-tv", "omarchy", "cinemarchy", "original"
        };
        final String[] SIZE_MODES = {"small", "medium", "large"};
        String title_saver       = getString(R.string.pref_title_saver);
        String title_imagesize   = getString(R.string.pref_title_imagesize);
        String title_clock       = getString(R.string.st_clock);
        MenuBuilder menu = new MenuBuilder(getString(R.string.screensaver));
        menu.addItem(getString(R.string.pref_summary_workspace),
            null, new MainMenuActions(this, 6));

        // ── Mode ──
        menu.addItem(title_saver,
            screensaverLabel(s.screensaverArt),
            new SettingsActionHandler(this, ART_MODES, s, title_saver, 4));

        // Pulse-only options
        if ("pulse".equals(s.screensaverArt)) {
            String[] SCENES = {"sphere", "skyline", "orbit", "calm", "hacker", "noir", "mars", "monolith"};
            String title_scene = getString(R.string.pref_title_orbsaver_scene);
            menu.addItem(title_scene,
                s.pulseScene, new SettingsActionHandler(this, SCENES, s, title_scene, 5));

            // ── Graphics ──
            String[] GFX_MODES = {"auto", "low", "medium", "high"};
            String title_gfx = getString(R.string.pref_title_orbsaver_graphics);
            menu.addItem(title_gfx,
                s.pulseGraphics, new SettingsActionHandler(this, GFX_MODES, s, title_gfx, 6));

            // ── Racing Saver ──
            boolean rcOn = s.racingSaver;
            String title_rc = getString(R.string.pref_title_racing_saver);
            menu.addItem(title_rc,
                getString(rcOn ? R.string.on : R.string.off),
                new SettingsAction(this, s, title_rc, 19));

            String title_rccosm = getString(R.string.pref_title_racing_cosmetics);
            menu.addItem(title_rccosm,
                "\u203A", new MainMenuActions(this, 8));
        }

        if (s.ssBefore215) {
            String title_ss2 = getString(R.string.pref_title_ss_source);
            menu.addItem(title_ss2, "\u203A", new AppActionHandler(2, this, title_ss2));
        }

        // ── PC app saver ──
        if (!s.screensaverName.isEmpty()) {
            String title_pc_enabled = getString(R.string.pref_title_pc_enabled);
            boolean pcOn = s.pcText;
            menu.addItem(title_pc_enabled,
                getString(pcOn ? R.string.on : R.string.off),
                new SettingsAction(this, s, title_pc_enabled, 20));
        }

        // ── Image size ──
        String size = s.screensaverSize;
        menu.addItem(title_imagesize,
            getString("small".equals(size) ? R.string.pref_size_small
                : "large".equals(size) ? R.string.pref_size_large : R.string.pref_size_medium),
            new SettingsActionHandler(this, SIZE_MODES, s, title_imagesize, 7));

        // ── Speed ──
        String[] SPEED_MODES = {"slow", "normal", "fast"};
        String titleSpeed = getString(R.string.pref_title_speed);
        String speed = s.speed;
        menu.addItem(titleSpeed,
            getString("slow".equals(speed) ? R.string.pref_speed_slow
                : "fast".equals(speed) ? R.string.pref_speed_fast : R.string.pref_speed_normal),
            new SettingsActionHandler(this, SPEED_MODES, s, titleSpeed, 8));

        // ── Clock ──
        boolean clkOn = s.clock;
        menu.addItem(title_clock,
            getString(clkOn ? R.string.on : R.string.off),
            new SettingsAction(this, s, title_clock, 15));

        // ── Feeds and their sources ──
        String titleFeeds = getString(R.string.feeds);
        String titleFeedsSecondary = getString(R.string.feeds_secondary);
        String titleFeedsDelivery = getString(R.string.feeds_delivery);
        menu.addItem(titleFeeds,
            getString(s.livingEnabled ? R.string.on : R.string.off),
            new SettingsAction(this, s, titleFeeds, 16));
        menu.addItem("  " + titleFeedsSecondary,
            getString(s.livingNotes ? R.string.on : R.string.off),
            new SettingsAction(this, s, titleFeedsSecondary, 17));
        String[] DELIVERY_MODES = {"off", "notify", "api"};
        String deliveryLabel = Utils.concat("  ", titleFeedsDelivery);
        String delivery = s.livingX;
        menu.addItem(deliveryLabel,
            "api".equals(delivery) ? getString(R.string.feeds_api)
                : "notify".equals(delivery) ? getString(R.string.feeds_notify) : getString(R.string.off),
            new SettingsActionHandler(this, DELIVERY_MODES, s, titleFeedsDelivery, 3));
        menu.addItem("  Omastorm radar",
            getString(s.livingRadar ? R.string.on : R.string.off),
            new PluginToggleAction(this, s, 6));
        menu.addItem("  GitHub",
            getString(s.livingGithub ? R.string.on : R.string.off),
            new PluginToggleAction(this, s, 7));
        menu.addItem("Aquarium ST3 Synth Audio",
            getString(s.sound ? R.string.on : R.string.off),
            new PluginToggleAction(this, s, 8));

        // ── Trigger (idle delay) ──
        Integer[] IDLE_OPTS = {60, 150, 300, 600, 0};
        String title_trig = getString(R.string.pref_title_trigger);
        int curIdle = s.idleSec;
        String curIdleLabel;
        if (curIdle <= 0) curIdleLabel = getString(R.string.pref_value_disabled);
        else if (curIdle % 60 == 0) curIdleLabel = curIdle / 60 + " min";
        else curIdleLabel = String.format(Locale.getDefault(), "%.1f min", curIdle / 60f);
        menu.addItem(title_trig, curIdleLabel, new LayoutPickerAction(this, IDLE_OPTS, s, title_trig, 1));

        // ── System screensaver gate ──
        boolean ssOn = s.systemSaver;
        String title_ss = getString(R.string.pref_title_system_screensaver);
        menu.addItem(title_ss,
            getString(ssOn ? R.string.on : R.string.off),
            new SettingsAction(this, s, title_ss, 18));
        if (ssOn) {
            menu.addItem(getString(R.string.pref_title_ss_customise),
                null, new MainMenuActions(this, 7));
        }

        return menu;
    }

    public final void setViewVisible(View v, boolean visible) {
        int vis = visible ? View.VISIBLE : View.GONE;
        if (v.getVisibility() == vis) return;
        v.setVisibility(vis);
        if (!hasFocus) handler.post(new TaskRunnable2(14, this, v));
    }

    /** Returns the registered remotes that are currently connected. */
    public final ArrayList getConnectedGamepads() {
        List<PlaylistBundle> remotes = OmarchyUtils.loadRemotes(this);
        ArrayList<PlaylistBundle> connected = new ArrayList<>();
        int[] deviceIds = InputDevice.getDeviceIds();
        for (int id : deviceIds) {
            InputDevice dev = InputDevice.getDevice(id);
            if (dev == null) continue;
            PlaylistBundle r = OmarchyUtils.findRemote(dev.getVendorId(), dev.getProductId(), remotes);
            if (r != null && !connected.contains(r)) connected.add(r);
        }
        return connected;
    }

    public final void setGrokMessage(String message) {
        // Keep the stored message short.
        String clipped = message.length() > 240 ? message.substring(0, 239) + "…" : message;
        TvSettings.update(this, new SettingWriter3(4, clipped));
        cachedSettings = TvSettings.loadCached(this);
        if (contentRows != null) contentRows.applySettings(cachedSettings, appAdapter);
    }

    /** Prompts for the routine's sender key or its webhook URL. */
    public final void showGrokCredentialDialog(boolean rotateKey) {
        SharedPreferences p = getSharedPreferences("grokbot_direct", MODE_PRIVATE);
        EditText edit = new EditText(this);
        edit.setSingleLine(true);
        if (rotateKey) { edit.setHint("crsr_…"); edit.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD); }
        else { edit.setText(p.getString("url", "")); edit.setHint("https://…");
               edit.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                       | android.text.InputType.TYPE_TEXT_VARIATION_URI); }
        new AlertDialog.Builder(this)
            .setTitle(rotateKey ? "Grok Bot routine Sender key" : "Grok Bot routine webhook URL")
            .setView(edit)
            .setPositiveButton(android.R.string.ok, new SettingsSaveListener(this, edit, p, rotateKey))
            .setNegativeButton(android.R.string.cancel, null).show();
    }

    // ── Mode switching (D-pad triggered) ────────────────────────

    public final void setDisplayMode(int mode) {
        if (mode < 1 || mode > 5) return;
        TvSettings ordered = TvSettings.loadCached(this);
        if (!ordered.workspaceOrder.contains(mode)) mode = 1;
        currentMode = mode;
        savedDisplayMode = mode;
        contentRows.showPage(mode);
        fadeTop.setVisibility(View.GONE);
    }

    public final void commitPendingOrder(boolean commit) {
        int cached = contentRows.tileIndex;
        contentRows.tileIndex = -1;
        contentRows.updateAppsHint();
        contentRows.appsHint.setText(contentRows.getContext().getString(R.string.multi_hint,
            contentRows.settings != null ? contentRows.settings.workspaceOrder.size() : 5));
        if (cached < 0) return;

        if (commit) {
            ArrayList<String> shortcutKeys = appAdapter.getItemKeys();
            int split = Math.min(columnCount, shortcutKeys.size());
            ArrayList<String> top1 = new ArrayList<>(shortcutKeys.subList(0, split));
            ArrayList<String> bottom1 = new ArrayList<>(shortcutKeys.subList(split, shortcutKeys.size()));
            cachedSettings = TvSettings.update(this, new DockOrderWriter(top1, bottom1, 0));
            Toast.makeText(this, R.string.pref_ordered, Toast.LENGTH_SHORT).show();
        } else {
            if (orderBeforeMove != null) {
                AppListAdapter adapt = appAdapter;
                // Cancelling restores the snapshot order kept in orderBeforeMove; without a snapshot
                // nothing is re-sorted.
                Collections.sort(adapt.items, new OrderComparator(2, orderBeforeMove));
                adapt.notifyDataSetChanged();
                Toast.makeText(this, R.string.pref_order_cancelled, Toast.LENGTH_SHORT).show();
            }
        }
        orderBeforeMove = null;
        contentRows.applySettings(TvSettings.loadCached(this), appAdapter);
    }

    public final void finishMoveMode(boolean success) {
        int fromIdx = movingIndex;
        if (fromIdx < 0) return;
        movingIndex = -1;
        moveHintView.setVisibility(View.GONE);
        bottomBar.setVisibility(history.isEmpty() ? View.GONE : View.VISIBLE);
        focusFrame.setMoving(false);
        if (success) {
            ArrayList<String> finalItems = appAdapter.getItemKeys();
            int dockCount = Math.min(columnCount, finalItems.size());
            ArrayList<String> dock = new ArrayList<>(finalItems.subList(0, dockCount));
            ArrayList<String> drawer = new ArrayList<>(finalItems.subList(dockCount, finalItems.size()));
            cachedSettings = TvSettings.update(this, new DockOrderWriter(dock, drawer, 1));
            Toast.makeText(this, R.string.pref_ordered, Toast.LENGTH_SHORT).show();
            scrollToChannel(fromIdx);
        } else {
            if (orderBeforeMove != null) {
                String key = appAdapter.getComponentName(fromIdx);
                AppListAdapter adapt = appAdapter;
                Collections.sort(adapt.items, new OrderComparator(2, orderBeforeMove));
                adapt.notifyDataSetChanged();
                Toast.makeText(this, R.string.pref_order_cancelled, Toast.LENGTH_SHORT).show();
                recyclerView.post(new CommandRunnable2(0, this, key));
            }
        }
        orderBeforeMove = null;
    }

    // ── Help panels ────────────────────────────────────────────────

    public final void showLicenseNotice() {
        View v = getLayoutInflater().inflate(R.layout.dialog_notice, null, false);
        ThemePalette.applyTheme(v);
        TextView body = v.findViewById(R.id.notice_body);
        String version = "";
        try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception ignored) {}
        StringBuilder notice = new StringBuilder(getString(R.string.about_body, version)).append("\n\n");
        // Append the bundled NOTICE file; a missing asset is tolerated.
        try (InputStream is = getAssets().open("licenses/NOTICE.txt")) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[4096];
            for (int n; (n = is.read(tmp)) > 0; ) buf.write(tmp, 0, n);
            notice.append(new String(buf.toByteArray(), java.nio.charset.StandardCharsets.UTF_8));
        } catch (IOException ignored) {}
        body.setText(notice);
        PopupWindow popup = new PopupWindow(v, (int)(720 * density), (int)(420 * density), true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setAnimationStyle(0);
        popup.showAtLocation(container, Gravity.CENTER, 0, 0);
        // Focus the close button.
        v.findViewById(R.id.notice_ok).requestFocus();
    }

    // ── Focus helpers ─────────────────────────────────────────────

    public final void focusChannelAt(int index) {
        RecyclerView.ViewHolder h = recyclerView.findViewHolderForAdapterPosition(index);
        if (h != null) {
            View tile = h.itemView.findViewById(R.id.tile);
            if (tile != null) {
                if (tile.isFocused()) onItemFocused(tile, index);
                else tile.requestFocus();
            }
        } else {
            recyclerView.scrollToPosition(index);
            recyclerView.post(new MainActivityTask(this, index, 1));
        }
    }

    /** Shows the Grok Bot companion dialog with a question field. */
    public final void showGrokBotDialog() {
        TvSettings tv = TvSettings.loadCached(this);
        final EditText edit = new EditText(this);
        edit.setSingleLine(true);
        boolean relay = tv.grokbotShortName != null && !tv.grokbotShortName.isEmpty()
                && LinkService.isPcConnected();
        String shortName = relay ? tv.grokbotShortName : "Grok Bot";
        edit.setHint(relay ? Utils.concat3("Ask ", shortName, " on the PC companion…") : "Ask Grok Bot…");

        String status = relay
            ? Utils.appendTwo(new StringBuilder("Mirroring ").append(shortName)
                    .append(" from @exampledev's Agent Desktop on the PC ("),
                "relay".equals(tv.grokbotMode) ? "replies come back here" : "replies stay in the desktop bubble",
                ").")
            : "Not linked to the desktop companion: questions open the Ask screen."
              + " Install omarchy-link and @exampledev's companion on the PC to mirror the bot here.";
        StringBuilder info = new StringBuilder();
        info.append(tv.grokbotMessage != null && !tv.grokbotMessage.isEmpty()
                ? Utils.concat3("Last: ", tv.grokbotMessage, "\n\n") : "")
            .append(status)
            .append("\n\nBuilt for @exampledev's Agent Desktop v0.3.3 (MIT)");
        String companion = "";
        if (relay && tv.grokbotVersion != null && !tv.grokbotVersion.isEmpty()) {
            companion = Utils.concat(" · companion v", tv.grokbotVersion);
        }
        String message = Utils.appendTwo(info, companion, " · built for v0.2.0.");

        new AlertDialog.Builder(this)
            .setTitle("Grok Bot Companion (TV)")
            .setMessage(message)
            .setView(edit)
            .setPositiveButton(relay ? Utils.concat("Ask ", shortName) : "Ask Grok Bot",
                    new ChatSendListener(this, edit, relay, 1))
            .setNeutralButton("Open Grok WebApp", new OptionsDialogListener(this, 0))
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    public final void scrollToChannel(int index) {
        if (appAdapter.items.size() == 0) return;
        int clamped = Math.max(0, Math.min(index, appAdapter.items.size() - 1));
        RecyclerView.ViewHolder h = recyclerView.findViewHolderForAdapterPosition(clamped);
        if (h != null) {
            View tile = h.itemView.findViewById(R.id.tile);
            if (tile == null) return;
            if (tile.isFocused()) onItemFocused(tile, clamped);
            else tile.requestFocus();
        } else {
            recyclerView.addOnScrollListener(new FocusOnIdleListener(clamped));
            recyclerView.smoothScrollToPosition(clamped);
        }
    }

    // ── Input source ────────────────────────────────────────────────

    public final void showInputSourceMenu() {
        View anchor = findViewById(R.id.row_header);
        View popupView = getLayoutInflater().inflate(R.layout.dialog_inputsource, container, false);
        ThemePalette.applyTheme(popupView);
        LinearLayout menu = popupView.findViewById(R.id.input_menu);

        int popupWidth = Math.max(anchor.getWidth(), (int)(150 * density));
        PopupWindow popup = new PopupWindow(popupView, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setAnimationStyle(0);
        popup.setElevation(0);

        TvInputManager tim = (TvInputManager) getSystemService(TV_INPUT_SERVICE);
        String menuVisibleDevice = null;
        if (tim != null) {
            ArrayList<TvInputInfo> inputs = new ArrayList<>(tim.getTvInputList());
            Collections.sort(inputs, new TvInputComparator(this, 1));
            int hdmiCount = 0, hdmiOn = 0;
            for (TvInputInfo input : inputs) {
                if (input.isPassthroughInput() && input.getType() == TvInputInfo.TYPE_HDMI) {
                    hdmiCount++;
                    if (tim.getInputState(input.getId()) == TvInputManager.INPUT_STATE_CONNECTED) hdmiOn++;
                }
            }
            // When several HDMI inputs all report connected, their state is not shown (-1).
            boolean trustHdmiState = hdmiCount > 1 && hdmiOn == hdmiCount;
            boolean firstHdmi = true;
            for (TvInputInfo input : inputs) {
                // Remember the system tuner input with the lowest id.
                if (input.getType() == TvInputInfo.TYPE_TUNER
                        && (input.getServiceInfo().applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                        && (menuVisibleDevice == null
                            || input.getId().compareTo(menuVisibleDevice) < 0)) {
                    menuVisibleDevice = input.getId();
                }
                if (!input.isPassthroughInput()) continue;
                CharSequence sequence = input.loadLabel(this);
                String name = sequence == null ? input.getId() : sequence.toString();
                boolean isHdmi = input.getType() == TvInputInfo.TYPE_HDMI;
                if (isHdmi && !name.toUpperCase(Locale.ROOT).contains("HDMI")) name = "HDMI " + name;
                String inputId = input.getId();
                int state = isHdmi && trustHdmiState
                    ? -1 : tim.getInputState(inputId);
                if (!isHdmi && menu.getChildCount() > 0 && firstHdmi) addDivider(menu);
                firstHdmi = isHdmi ? firstHdmi : false;
                addPopupRow(menu, popup, isHdmi ? R.drawable.ic_key_hdmi : R.drawable.ic_key_tv,
                    name, state, new CommandRunnable2(8, this, inputId));
            }
        }
        Intent ytIntent = null;
        // activeName must not be null; an empty value adds no app row.
        if (!activeName.isEmpty()) {
            ytIntent = getPackageManager().getLeanbackLaunchIntentForPackage(activeName);
        }
        if (ytIntent != null && menuVisibleDevice != null) {
            ytIntent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(TvContract.buildChannelUriForPassthroughInput(menuVisibleDevice),
                    TvContract.Channels.CONTENT_ITEM_TYPE)
                .setPackage(activeName);
        }
        if (ytIntent != null) {
            if (menu.getChildCount() > 0) addDivider(menu);
            addPopupRow(menu, popup, R.drawable.ic_key_yt, getString(R.string.input_youtube),
                -1, new TaskRunnable2(15, this, ytIntent));
        }

        if (menu.getChildCount() == 0) {
            Toast.makeText(this, R.string.no_inputs, Toast.LENGTH_SHORT).show();
            return;
        }

        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        popup.setWidth(Math.max(popupWidth, popupView.getMeasuredWidth()));

        popup.showAsDropDown(anchor, 0, (int)(6 * density), Gravity.START);

        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView t = menu.getChildAt(i).findViewById(R.id.input_option_text);
            if (t != null) TypewriterText.animateText(t, t.getText(), 260L, false);
        }
        menu.getChildAt(0).requestFocus();
    }

    public final void showMenu(String section, String focusLabel) {
        ContextMenuPopup oldPopup = this.menuPopup;
        if (oldPopup != null && oldPopup.popup.isShowing()) {
            this.menuPopup.dismiss();
        }
        ContextMenuPopup popup = new ContextMenuPopup(this, 420);
        this.menuPopup = popup;
        popup.onDismissListener = new DismissListener(1, this);
        MenuBuilder menu = new MenuBuilder(getString(R.string.menu_main));
        menu.addItem(getString(R.string.voice_search), "[mic]", new MenuActionHandler(this, 14));
        menu.addItem(getString(R.string.cinemarchy), "›", new MenuActionHandler(this, 25));
        JSONObject cinemarchy = TvSettings.readConfigJson(this).optJSONObject("cinemarchy");
        boolean embedPlayer = cinemarchy == null || cinemarchy.optBoolean("embedPlayer", true);
        menu.addItem("Cinemarchy · play @demo-channel inside (YouTube embed)", getString(embedPlayer ? R.string.value_on : R.string.value_off), new MenuActionHandler(this, 28));
        menu.addItem(getString(R.string.grok_bot), "›", new MenuActionHandler(this, 29));
        menu.addItem("Plugins (SpaceX TV · Grok Bot)", "›", new MainMenuActions(this, 0));
        menu.addItem(getString(R.string.ask), "›", new MainMenuActions(this, 1));
        menu.addItem(getString(R.string.menu_general), "›", new MainMenuActions(this, 2));
        menu.addItem(getString(R.string.menu_display), "›", new MainMenuActions(this, 3));
        menu.addItem(getString(R.string.menu_tv), "›", new MainMenuActions(this, 4));
        menu.addItem(getString(R.string.menu_web_apps), "›", new MainMenuActions(this, 5));
        menu.addItem(getString(R.string.menu_more_settings), "›", new MenuActionHandler(this, 15));
        menu.addItem(getString(R.string.menu_wallpaper), "›", new MenuActionHandler(this, 16));
        String screensLabel = getString(R.string.menu_screens);
        MenuActionHandler screensAction = new MenuActionHandler(this, 17);
        MenuBuilder subMenu = null;
        menu.addItem(screensLabel, null, screensAction);
        menu.addItem(getString(R.string.screensaver), "›", new MenuActionHandler(this, 18));
        menu.addItem(getString(R.string.menu_lighting), "›", new MenuActionHandler(this, 19));
        menu.addItem(getString(R.string.menu_ai), "›", new MenuActionHandler(this, 20));
        menu.addItem(getString(R.string.menu_home_screen), "›", new MenuActionHandler(this, 21));
        menu.addItem(getString(R.string.menu_remote_link), "›", new MenuActionHandler(this, 22));
        menu.addItem("WireGuard VPN", "›", new MenuActionHandler(this, 23));
        menu.addItem(getString(R.string.menu_tools), null, new MenuActionHandler(this, 24));
        menu.addItem(getString(R.string.menu_help), "›", new MenuActionHandler(this, 26));
        menu.addItem(getString(R.string.about), null, new MenuActionHandler(this, 27));
        if (section != null) {
            switch (section) {
                case "remote-key":
                    // Open the binding of the key named in statusText, if any connected remote has it
                    ArrayList<PlaylistBundle> groups = getConnectedGamepads();
                    int groupIndex = 0;
                    while (true) {
                        if (groupIndex < groups.size()) {
                            PlaylistBundle group = groups.get(groupIndex);
                            RemoteButton match = null;
                            Iterator it = group.tags.iterator();
                            while (true) {
                                if (it.hasNext()) {
                                    RemoteButton next = (RemoteButton) it.next();
                                    if (next.key.equals(statusText)) {
                                        match = next;
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                            if (match == null) {
                                groupIndex++;
                            } else {
                                subMenu = buildKeyBindingMenu(group, match);
                                break;
                            }
                        } else {
                            subMenu = buildKeyMapMenu();
                            break;
                        }
                    }
                    break;
                case "ambilight":
                    subMenu = buildLightingMenu();
                    break;
                case "themes": {
                    TvSettings settings = TvSettings.loadCached(this);
                    subMenu = new MenuBuilder(getString(R.string.settings_themes));
                    String webAppsLabel = getString(R.string.menu_wallpaper);
                    String highlightLabel = getString(R.string.soft_blur);
                    String autoThemeLabel = getString(R.string.theme_auto);
                    String overlayLabel = getString(R.string.wallpaper_motion);
                    subMenu.addItem(webAppsLabel, "›", new MenuActions(this, 5));
                    subMenu.addItem(autoThemeLabel, getString(settings.randomTheme ? R.string.value_on : R.string.value_off), new SettingsAction2(this, settings, autoThemeLabel, 2));
                    String scopeLabel = getString(R.string.theme_scope);
                    boolean allScreens = "all".equals(settings.randomScope);
                    subMenu.addItem(scopeLabel, getString(allScreens ? R.string.theme_scope_all : R.string.theme_scope_home), new ThemeChoiceTask(this, scopeLabel, allScreens));
                    subMenu.addItem(overlayLabel, getString(settings.randomWallpaper ? R.string.value_on : R.string.value_off), new SettingsAction2(this, settings, overlayLabel, 3));
                    subMenu.addItem(highlightLabel, getString(settings.syncPcWallpaper ? R.string.value_on : R.string.value_off), new SettingsAction2(this, settings, highlightLabel, 4));
                    String softEdgesLabel = getString(R.string.setting_theme_to_pc);
                    subMenu.addItem(softEdgesLabel, getString(settings.themeToPc ? R.string.value_on : R.string.value_off), new SettingsAction2(this, settings, softEdgesLabel, 5));
                    // Built-in themes, the active one marked
                    for (String themeName : ThemePalette.listThemeNames(this)) {
                        String marker = "";
                        if (!settings.randomTheme && themeName.equals(ThemePalette.current().name)) {
                            marker = getString(R.string.marker_selected);
                        } else if (themeName.equals(ThemePalette.current().name)) {
                            marker = "●";
                        }
                        subMenu.addItem(themeName, marker, new AppActionHandler(6, this, themeName));
                    }
                    // Themes found in the "link" folder, one entry per file
                    File externalFilesDir = getExternalFilesDir(null);
                    File linkDir = new File(externalFilesDir == null ? getFilesDir() : externalFilesDir, "link");
                    for (String linked : ThemeStore.listThemeNames(linkDir)) {
                        File[] files = ThemeStore.listBackgrounds(linkDir, linked);
                        int max = Math.max(1, files.length);
                        for (int fileIndex = 0; fileIndex < max; fileIndex++) {
                            String label = "★ " + linked + (files.length > 1 ? " · " + (fileIndex + 1) + "/" + files.length : "");
                            subMenu.addItem(label, linked.equals(ThemePalette.current().name) ? getString(R.string.marker_selected) : "", new ThemeApplier(this, label, linkDir, linked, fileIndex));
                        }
                    }
                    break;
                }
                case "wallpaper":
                    subMenu = buildWallpaperMenu();
                    break;
                case "screensaver":
                    subMenu = buildScreensaverMenu();
                    break;
                case "remote-keys":
                    subMenu = buildKeyMapMenu();
                    break;
                case "widgets":
                    subMenu = buildAppsMenu();
                    break;
                case "tv":
                    subMenu = buildMenu();
                    break;
                case "arrange":
                    subMenu = new MenuBuilder(getString(R.string.settings_arrange));
                    int[] paneLabels = {R.string.pane_terminal, R.string.pane_weather, R.string.pane_pc, R.string.pane_ai, R.string.pane_deploys};
                    for (int paneIndex = 0; paneIndex < paneLabels.length; paneIndex++) {
                        String paneKey = HomeView.paneKeys[paneIndex];
                        View paneView = contentRows.panelFor(paneKey);
                        boolean visible = paneView != null && paneView.getVisibility() == View.VISIBLE;
                        String paneLabel = getString(paneLabels[paneIndex]);
                        String paneState = visible ? "›" : getString(R.string.value_off);
                        subMenu.addItem(paneLabel, paneState, new ThemeChoiceTask(this, visible, paneKey, 1));
                    }
                    subMenu.addItem(getString(R.string.arrange_reset), null, new MenuActions(this, 4));
                    subMenu.addSection(getString(R.string.arrange_hint));
                    break;
                case "lights":
                    subMenu = showHubMenu();
                    break;
                case "hidden":
                    subMenu = buildWorkspaceMenu();
                    break;
                case "wireguard":
                    subMenu = buildWireGuardMenu();
                    break;
                case "layout":
                    subMenu = buildDisplayMenu();
                    break;
                case "workspaces":
                    subMenu = buildSlotsMenu();
                    break;
                case "webapps":
                    subMenu = buildServicesMenu();
                    break;
                case "pulse-panels":
                    subMenu = buildPulsePanelsMenu();
                    break;
                case "grok-bot":
                    subMenu = buildGrokBotMenu();
                    break;
                case "launcher":
                    subMenu = buildMainMenu();
                    break;
                case "plugins":
                    subMenu = buildPluginsMenu();
                    break;
                case "link":
                    subMenu = buildRemoteMenu();
                    break;
                case "assistant":
                    subMenu = buildSettingsMenu();
                    break;
                case "ai":
                    subMenu = buildAiMenu();
                    break;
            }
        }
        if (subMenu == null) {
            this.menuPopup.show(this.anchorView, menu);
        } else {
            ContextMenuPopup shown = this.menuPopup;
            View anchor = this.anchorView;
            if (anchor != null && anchor.getWindowToken() != null && anchor.isAttachedToWindow()) {
                shown.anchor = anchor;
                shown.dismissed = false;
                // The main menu stays below the submenu so Back returns to it
                shown.menuStack.clear();
                shown.menuStack.push(menu);
                shown.showMenu(subMenu);
                shown.showAtAnchor(anchor);
                shown.focusFirstItem();
            }
            if (focusLabel != null) {
                ContextMenuPopup target = this.menuPopup;
                for (int row = 1; row < target.itemsContainer.getChildCount(); row++) {
                    TextView itemTitle = (TextView) target.itemsContainer.getChildAt(row).findViewById(R.id.menu_label);
                    if (itemTitle != null && focusLabel.contentEquals(itemTitle.getText())) {
                        View childAt = target.itemsContainer.getChildAt(row);
                        childAt.requestFocus();
                        if (target.scrollView != null) {
                            target.scrollView.post(new BackgroundTask2(target, childAt, false, 0));
                        }
                        return;
                    }
                }
            }
        }
    }

    public final MenuBuilder buildGrokBotMenu() {
        MenuBuilder menu = new MenuBuilder(getString(R.string.grok_bot));
        WebApp[] webApps = TvSettings.aiWebApps;
        WebApp grokApp = webApps[0];
        TvSettings settings = TvSettings.loadCached(this);
        menu.addItem("Chat with the Grok Bot companion", "OK ›", new MainMenuActions(this, 12));
        menu.addItem("AI LIVE", "● ›", new MainMenuActions(this, 15));
        String liveLabel = getString(R.string.live_corner);
        String liveCorner = settings.liveCorner;
        int liveState = R.string.live_corner_live;
        if (!"live".equals(liveCorner)) {
            liveState = R.string.live_corner_questions;
            if (!"questions".equals(settings.liveCorner)) {
                liveState = R.string.value_off;
            }
        }
        menu.addItem(liveLabel, getString(liveState), new SettingsAction(this, settings, liveLabel, 29));
        menu.addItem("🎙 " + getString(R.string.phone_remote), "QR ›", new MainMenuActions(this, 25));
        menu.addItem("📺 " + getString(R.string.tv_guide), "›", new MainMenuActions(this, 27));
        menu.addItem("📟 " + getString(R.string.teletext), "100 ›", new MainMenuActions(this, 28));
        menu.addItem("🧩 " + getString(R.string.skills), "›", new MainMenuActions(this, 29));
        menu.addItem(getString(R.string.menu_shift), "🌙 ›", new MenuActions(this, 0));
        menu.addItem(getString(R.string.setup_on_phone), "QR ›", new MenuActions(this, 1));
        menu.addItem(getString(R.string.setup_on_phone) + " · " + getString(R.string.setup_with_pairing), "QR ›", new MenuActions(this, 2));
        menu.addItem(getString(R.string.office_launcher), getString(getSharedPreferences("office", 0).getBoolean("enabled", false) ? R.string.value_on : R.string.value_off), new MainMenuActions(this, 13));
        menu.addItem(getString(R.string.office_open), "OK ›", new MainMenuActions(this, 14));
        String alertLabel = getString(R.string.agent_alerts);
        boolean agentAlert = settings.agentAlert;
        menu.addItem(alertLabel, getString(agentAlert ? R.string.value_on : R.string.value_off), new SettingsAction(this, settings, alertLabel, 26));
        if (agentAlert) {
            String minLevelLabel = getString(R.string.agent_alert_min);
            int minLevel = R.string.alert_level_alert;
            if (!"alert".equals(settings.agentAlertMin)) {
                minLevel = "warn".equals(settings.agentAlertMin) ? R.string.alert_level_warn : R.string.alert_level_info;
            }
            menu.addItem(minLevelLabel, getString(minLevel), new SettingsAction(this, settings, minLevelLabel, 27));
            String soundLabel = getString(R.string.agent_alert_sound);
            menu.addItem(soundLabel, getString(settings.notifySound ? R.string.value_on : R.string.value_off), new SettingsAction(this, settings, soundLabel, 28));
        }
        menu.addItem("Floating companion on the home screen", getString(settings.companionOverlay ? R.string.value_on : R.string.value_off), new PluginToggleAction(this, settings, 9));
        menu.addItem("Companion corner", settings.companionCorner, new PluginToggleAction(this, settings, 10));
        menu.addItem("Companion offset (sideways · up/down, dp)", settings.companionOffsetX + " · " + settings.companionOffsetY, new PluginToggleAction(this, settings, 11));
        String shape = settings.companionShape;
        menu.addItem("Companion shape (Jordan Vale's 14)", shape.isEmpty() ? "follow PC bot" : shape, new PluginToggleAction(this, settings, 12));
        String color = settings.companionColor;
        menu.addItem("Companion colour", color.isEmpty() ? "follow PC bot" : color, new PluginToggleAction(this, settings, 13));
        menu.addItem("Companion size", settings.companionSize, new PluginToggleAction(this, settings, 14));
        menu.addItem("Companion name badge", getString(settings.companionBadge ? R.string.value_on : R.string.value_off), new PluginToggleAction(this, settings, 15));
        menu.addItem("Companion animation (bob, blink, look around, sleep, drift)", getString(settings.companionAnim ? R.string.value_on : R.string.value_off), new PluginToggleAction(this, settings, 16));
        menu.addItem("Companion agent", "ask".equals(settings.companionAgent) ? "DorraVio Ask" : "Grok Bot (PC companion)", new PluginToggleAction(this, settings, 17));
        SharedPreferences sh = getSharedPreferences("grokbot_direct", 0);
        menu.addItem("Grok Bot diretto (senza PC)", sh.getBoolean("enabled", false) ? getString(R.string.value_on) : getString(R.string.value_off), new SettingsToggleHandler(this, sh, 0));
        menu.addItem("  Webhook URL", sh.getString("url", "").isEmpty() ? "not set ›" : "set ✓ ›", new MainMenuActions(this, 16));
        menu.addItem("  Sender key", TvHelpers.maskKey(sh.getString("key", "")) + " ›", new MainMenuActions(this, 17));
        menu.addItem("  Reply server", Uri.parse(TvHelpers.normalizeServer(sh.getString("server", ""))).getHost() + " ›", new MainMenuActions(this, 18));
        menu.addItem("  Reply server token", sh.getString("ntfy_token", "").isEmpty() ? "none ›" : TvHelpers.maskKey(sh.getString("ntfy_token", "")) + " ›", new MainMenuActions(this, 19));
        menu.addItem("  Leggi risposte ad alta voce", sh.getBoolean("speak", true) ? getString(R.string.value_on) : getString(R.string.value_off), new SettingsToggleHandler(this, sh, 1));
        menu.addItem("  Voce di Grok (xAI)", sh.getBoolean("xai_on", false) ? getString(R.string.value_on) : getString(R.string.value_off), new SettingsToggleHandler(this, sh, 2));
        menu.addItem("    xAI API key", TvHelpers.maskKey(sh.getString("xai_key", "")) + " ›", new MainMenuActions(this, 20));
        menu.addItem("    Voce", GrokbotDirectActivity.getVoiceName(this) + " ›", new SettingsToggleHandler(this, sh, 3));
        menu.addItem("    Test voce di Grok", "›", new MainMenuActions(this, 21));
        menu.addItem("  Test Grok Bot diretto", "›", new MainMenuActions(this, 22));
        menu.addSection("Blue key on the remote opens the companion chat (or long-press Menu, then OK).");
        menu.addItem("Grok Bot (Omarchy TUI)", "tui ›", new MenuActionHandler2(this, grokApp, 1));
        menu.addItem(getString(R.string.grok_web), "grok.com ›", new MenuActionHandler2(this, grokApp, 2));
        menu.addItem("> agents", LinkService.hasPcs() ? "pc ›" : "›", new MainMenuActions(this, 23));
        for (int appIndex = 1; appIndex < 5; appIndex++) {
            WebApp app = webApps[appIndex];
            String host = Uri.parse(app.url).getHost();
            if (host == null) {
                host = "";
            }
            menu.addItem(app.name, host + " ›", new MenuActionHandler2(this, app, 3));
        }
        menu.addItem(getString(R.string.grok_add_bot), "+", new MainMenuActions(this, 24));
        String localIp = localIpAddress();
        menu.addItem(getString(R.string.mcp_server), (localIp == null ? "127.0.0.1" : localIp) + ":47800/mcp", new SettingsMigrator(17));
        menu.addItem(getString(R.string.menu_more_settings), "›", new MainMenuActions(this, 26));
        return menu;
    }

    public final void showSpaceXMenu() {
        ContextMenuPopup oldPopup = this.menuPopup;
        if (oldPopup != null && oldPopup.popup.isShowing()) {
            this.menuPopup.dismiss();
        }
        this.menuPopup = new ContextMenuPopup(this, 680);
        MenuBuilder menu = new MenuBuilder("SpaceX TV · com.example.spacex-tv (@plugin-author · MIT)");
        menu.addSection("Upcoming launches, Starship flight tests & X broadcasts");
        String[][] entries = {new String[]{"🚀 SpaceX launches · next-launch countdown", "https://www.spacex.com/launches/"}, new String[]{"🛰 SpaceX broadcasts on X", "https://x.com/SpaceX"}, new String[]{"🎬 Starship (spacex.com)", "https://www.spacex.com/vehicles/starship/"}, new String[]{"📺 Open Cinemarchy SpaceX / Sci-Fi Channel", "cinemarchy"}};
        for (String[] entry : entries) {
            String title = entry[0];
            String target = entry[1];
            menu.addItem(title, "▶", new AppActionHandler(8, this, target));
        }
        this.menuPopup.show(this.anchorView, menu);
    }

    public final ArrayList<MenuItem2> getHdmiInputs() {
        ArrayList<MenuItem2> items = new ArrayList<>();
        TvInputManager tvInputManager = (TvInputManager) getSystemService("tv_input");
        if (tvInputManager == null) {
            return items;
        }
        ArrayList<TvInputInfo> inputs;
        try {
            inputs = new ArrayList<>(tvInputManager.getTvInputList());
        } catch (RuntimeException e) {
            return items;
        }
        int hdmiCount = 0;
        int connectedCount = 0;
        for (TvInputInfo input : inputs) {
            if (input.isPassthroughInput() && input.getType() == 1007 && input.getParentId() == null) {
                hdmiCount++;
                if (tvInputManager.getInputState(input.getId()) == 0) {
                    connectedCount++;
                }
            }
        }
        // With several ports that all report connected, disconnected ports are not filtered out
        boolean showAll = hdmiCount > 1 && connectedCount == hdmiCount;
        ArrayList<TvInputInfo> hdmiInputs = new ArrayList<>();
        Iterator<TvInputInfo> inputIterator = inputs.iterator();
        while (inputIterator.hasNext()) {
            TvInputInfo input = inputIterator.next();
            if (input.isPassthroughInput() && input.getType() == 1007 && input.getParentId() == null) {
                hdmiInputs.add(input);
            }
        }
        Collections.sort(hdmiInputs, new TvInputComparator(this, 0));
        for (TvInputInfo hdmi : hdmiInputs) {
            // Label of a device attached to this port, preferring a connected one
            String deviceLabel = null;
            Iterator<TvInputInfo> childIterator = inputs.iterator();
            while (true) {
                if (!childIterator.hasNext()) {
                    break;
                }
                TvInputInfo child = childIterator.next();
                if (hdmi.getId().equals(child.getParentId())) {
                    CharSequence childLabel = child.loadLabel(this);
                    if (childLabel != null) {
                        deviceLabel = childLabel.toString();
                    }
                    if (tvInputManager.getInputState(child.getId()) == 0) {
                        break;
                    }
                }
            }
            int inputState = tvInputManager.getInputState(hdmi.getId());
            boolean skip = !showAll && inputState == 2 && deviceLabel == null;
            if (!skip) {
                CharSequence portLabel = hdmi.loadLabel(this);
                String portName = portLabel == null ? hdmi.getId() : portLabel.toString();
                if (!portName.toUpperCase(Locale.ROOT).contains("HDMI")) {
                    portName = "HDMI " + portName;
                }
                String id = hdmi.getId();
                items.add(new MenuItem2(deviceLabel != null ? deviceLabel : portName, deviceLabel == null ? "" : portName, R.drawable.ic_head_input, new CommandRunnable2(1, this, id)));
            }
        }
        return items;
    }
}
