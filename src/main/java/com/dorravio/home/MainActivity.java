package com.dorravio.home;

import app.decoder.SettingsMigrator;

import app.config.Utils;
import app.ui.ItemEventListener;
import app.ui.AppListAdapter;
import app.ui.MenuActionRunnable;
import app.ui.MultiActionHandler;
import app.ui.RemoteButton;
import ui.RemoteProfile;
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

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import anim.SpringAnimator;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements ItemEventListener, Marker, Navigator {
    public static int columnCount = 4;
    public static int savedIndex;
    public static String pendingTitle;
    public static String pendingSubtitle;
    public static int savedMode = 1;
    public static String statusText = "";
    public static WeakReference activityRef;
    public static final int[] STRING_RES_IDS = {2131558986, 2131558976, 2131558985, 2131558983, 2131558984,
            2131558978, 2131558981, 2131558977, 2131558982, 2131558979, 2131558980};
    public LinearLayout rowContainer;
    public ArrayList items;
    public HomeView homeView;
    public SearchOverlay searchOverlay;
    public boolean started;
    public boolean visible;
    public boolean busy;
    public boolean pendingReload;
    public String pendingPackage;
    public ChannelAdapter channelAdapter;
    public FadeTopFrame fadeTop;
    public TvSettings cachedSettings;
    public String currentPackage;
    public CompanionBubbleView companionBubble;
    public TextureView videoView;
    public MediaPlayer mediaPlayer;
    public String videoUrl;
    public long lastTimestamp;
    public boolean autoPlay;
    public String lastMessage;
    public String currentAction;
    public boolean screensaverActive;
    public AppListAdapter appListAdapter;
    public RecyclerView recyclerView;
    public FrameLayout container;
    public FocusFrameView focusFrame;
    public LinearLayout bottomBar;
    public LinearLayout sideBar;
    public View headerView;
    public View footerView;
    public boolean destroyed;
    public View overlayView;
    public TextView titleView;
    public OverflowDecoration overflowDecoration;
    public GradientDrawable focusBackground;
    public ChoiceAdapter choiceAdapter;
    public int selectedRow;
    public int selectedColumn;
    public boolean menuVisible;
    public VoiceInput voiceInput;
    public TextView bannerText;
    public boolean pendingRefresh;
    public SpringAnimator focusAnimator;
    public SpringAnimator fadeAnimator;
    public float density;
    public boolean dpadEnabled;
    public float baseSize;
    public ContextMenuPopup contextMenu;
    public View dimView;
    public TextView clockView;
    public int focusedIndex = -1;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final NetworkChangeCallback networkCallback = new NetworkChangeCallback(2, this);
    public final BlinkTask delayedRefresh = new BlinkTask(this, 0);
    public final BlinkTask dpadDownListener = new BlinkTask(this, 1);
    public int heldKeyCode = -1;
    public int currentMode = 1;
    public final ServerMessageHandler serverMessageHandler = new ServerMessageHandler(this);
    public String lastHeaderText = "";
    public String currentPackageLabel;
    public String lastWorkspace = "";
    public String lastSearch = "";
    public int pendingIndex = -1;
    public final MenuActionRunnable hideTask = new MenuActionRunnable(this, 2);
    public final HashSet selectedKeys = new HashSet<>();
    public final ArrayList history = new ArrayList<>();
    public final MenuActionRunnable clockTick = new MenuActionRunnable(this, 3);

    // Filled squares up to the step nearest to the value, then the value as a percentage.
    public static String formatScaleBar(Float[] steps, float value) {
        // An empty array gives "[] " plus the percentage. Ties keep the earlier step. For steps
        // {0.5, 1.0, 1.5} and 1.1 the result is "[■■□] 110%".
        int nearest = 0;
        for (int i = 0; i < steps.length; i++) {
            if (Math.abs(steps[i].floatValue() - value) < Math.abs(steps[nearest].floatValue() - value)) {
                nearest = i;
            }
        }
        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < steps.length; i++) {
            builder.append(i <= nearest ? '\u25a0' : '\u25a1');
        }
        return builder.append("] ").append(Math.round(value * 100.0F)).append('%').toString();
    }

    public static String formatSizeBar(Integer[] steps, int value) {
        StringBuilder builder = new StringBuilder("[");
        for (Integer step : steps) {
            // This fills every step at or below the value, not a prefix by position, so the bar is
            // only contiguous when steps are sorted ascending. For {48, 64, 80} and 64 the result
            // is "[■■□] 64dp".
            builder.append(step.intValue() <= value ? '\u25a0' : '\u25a1');
        }
        return builder.append("] ").append(value).append("dp").toString();
    }

    public static SpannableString coloredLabel(int color, String text) {
        // The label is left-justified and padded to 8 characters so values line up across rows.
        // Longer text is not cut. The colour also covers the padding.
        SpannableString label = new SpannableString(String.format("%-8s", text));
        label.setSpan(new ForegroundColorSpan(color), 0, label.length(), 0);
        return label;
    }

    // The section helpers return the named child object, creating it when it is missing.
    public static JSONObject linkSection(JSONObject root) throws JSONException {
        // optJSONObject also returns null when the key holds a non-object value, so that case goes
        // to newChild as well.
        JSONObject section = root.optJSONObject("link");
        return section == null ? Utils.newChild("link", root) : section;
    }

    public static String findLauncherPackage(Context context) {
        PackageManager pm = context.getPackageManager();
        ArrayList<String> ranked = new ArrayList<>();

        // Candidate order is the brand package first, then the array entries, with blanks and
        // duplicates dropped.
        String brandPackage = context.getString(2131558732).trim();
        if (!brandPackage.isEmpty()) ranked.add(brandPackage);

        for (String candidate : context.getResources().getStringArray(2130771971)) {
            String trimmed = candidate.trim();
            if (!trimmed.isEmpty() && !ranked.contains(trimmed)) ranked.add(trimmed);
        }

        ArrayList<String> launchable = (ArrayList<String>) RemotePaneUtils.normalizePackages(ranked);

        // First pass: the first normalized candidate with a leanback or regular launch intent
        // wins.
        for (String packageName : launchable) {
            if (pm.getLeanbackLaunchIntentForPackage(packageName) != null
                    || pm.getLaunchIntentForPackage(packageName) != null) {
                return packageName;
            }
        }

        // Second pass: any installed candidate from the un-normalized list, even one without a
        // launcher entry.
        for (String packageName : ranked) {
            try {
                pm.getPackageInfo(packageName, 0);
                return packageName;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }

        // If nothing is installed, the brand value is returned unchecked.
        return brandPackage;
    }

    public static JSONObject livingSection(JSONObject root) throws JSONException {
        JSONObject section = root.optJSONObject("living");
        return section == null ? Utils.newChild("living", root) : section;
    }

    // The element after the given one, wrapping around; the first element if it is absent.
    public static Object nextOf(Object[] values, Object current) {
        // Elements must be non-null, because equals is called on each one. An empty array throws
        // when the first element is read as the fallback.
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(current)) {
                return values[(i + 1) % values.length];
            }
        }
        return values[0];
    }

    // The step after the one nearest to the value, wrapping around.
    public static float nextNearest(Float[] steps, float value) {
        int nearest = 0;
        for (int i = 0; i < steps.length; i++) {
            if (Math.abs(steps[i].floatValue() - value) < Math.abs(steps[nearest].floatValue() - value)) {
                nearest = i;
            }
        }
        // With an empty array this divides by zero and throws ArithmeticException. Ties keep the
        // earlier step because the comparison is strict. For steps {0.5, 1.0, 1.5} and 1.4 the
        // nearest is 1.5, so the result wraps to 0.5.
        return steps[(nearest + 1) % steps.length];
    }

    public static JSONObject workspacesSection(JSONObject root) throws JSONException {
        JSONObject section = root.optJSONObject("workspaces");
        return section == null ? Utils.newChild("workspaces", root) : section;
    }

    public static void sendStart(MainActivity activity) {
        if (!LinkService.isConnected()) {
            Toast.makeText(activity, 2131558815, Toast.LENGTH_LONG).show();
        } else {
            LinkService.sendCommand("start", null);
            Toast.makeText(activity, 2131558818, Toast.LENGTH_LONG).show();
        }
    }

    public static void appendRow(SpannableStringBuilder builder, int color, String label, String value) {
        builder.append(coloredLabel(color, label)).append("  ").append(value).append('\n');
    }

    public static String formatAmount(double amount, String unit) {
        if ("$".equals(unit)) {
            // Locale.ROOT keeps '.' as the decimal separator whatever the device language is.
            return String.format(Locale.ROOT, "$%.2f", Double.valueOf(amount));
        }
        if ("tokens".equals(unit)) {
            if (amount >= 1E06) {
                return String.format(Locale.ROOT, "%.1fM", Double.valueOf(amount / 1E06));
            }
            if (amount >= 1000.0) {
                // %.0f rounds half up, so 1500 shows "2k" and 999999 shows "1000k" rather than
                // "1.0M".
                return String.format(Locale.ROOT, "%.0fk", Double.valueOf(amount / 1000.0));
            }
            // Below 1000 the fraction is truncated, so 999.9 shows "999".
            return String.valueOf((long) amount);
        }
        String number;
        // Whole values print without decimals ("3 GB"); others get one decimal ("2.5 GB"). unit
        // must be non-null.
        if (amount == Math.rint(amount)) {
            number = String.valueOf((long) amount);
        } else {
            number = String.format(Locale.ROOT, "%.1f", Double.valueOf(amount));
        }
        return !unit.isEmpty() ? number + " " + unit : number;
    }

    public static JSONObject assistantSection(JSONObject root) throws JSONException {
        JSONObject section = root.optJSONObject("assistant");
        return section == null ? Utils.newChild("assistant", root) : section;
    }

    public static JSONObject screensaverSection(JSONObject root) throws JSONException {
        JSONObject section = root.optJSONObject("screensaver");
        return section == null ? Utils.newChild("screensaver", root) : section;
    }

    public static JSONObject pluginsSection(JSONObject root) throws JSONException {
        JSONObject section = root.optJSONObject("plugins");
        return section == null ? Utils.newChild("plugins", root) : section;
    }

    public static String formatAge(long millis) {
        long minutes = millis / 60000L;
        if (minutes < 60L) {
            // Anything under a minute, including negative input, shows "1m".
            return Math.max(1L, minutes) + "m";
        }
        // Hours are used up to 48 hours, so the output reaches "47h" before it switches to days:
        // 2880 minutes shows "2d".
        if (minutes < 2880L) {
            return minutes / 60L + "h";
        }
        return minutes / 1440L + "d";
    }

    public static JSONObject geometrySection(JSONObject root) throws JSONException {
        JSONObject section = root.optJSONObject("geometry");
        return section == null ? Utils.newChild("geometry", root) : section;
    }

    // Language tag for speech input, taken from the first configured locale.
    public static String speechLocaleTag(Context context) {
        LocaleList locales = context.getResources().getConfiguration().getLocales();
        // get(0) is null for an empty list, which falls back to "en" and so to "en-US".
        Locale locale = locales.get(0);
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
            // Both Norwegian codes map to the same Bokmål tag.
            case "no":
                return "nb-NO";
            case "nl":
                return "nl-NL";
            case "pl":
                return "pl-PL";
            case "pt":
                // Only Brazil gets pt-BR; every other Portuguese country gets pt-PT.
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

    public final MenuBuilder buildWorkspaceMenu() {
        TvSettings cfg = TvSettings.loadCached(this);
        MenuBuilder menu = new MenuBuilder(getString(2131558903));
        // With nothing hidden a single placeholder entry is shown instead of an empty menu.
        if (cfg.hiddenIds.isEmpty())
            menu.addItem(getString(2131558602), null,
                    new SettingsMigrator(17));
        for (String id : (List<String>) cfg.hiddenIds) {
            // The package is the part before the first '/', or the whole id when there is none.
            String pkg = id.contains("/") ? id.substring(0, id.indexOf('/')) : id;
            String label;
            if (id.startsWith("web:")) {
                String webId = id.substring(4);
                String key = webId.trim().toLowerCase(Locale.ROOT);
                // A second "web:" prefix is stripped so doubled prefixes still match a built-in
                // entry.
                if (key.startsWith("web:")) key = key.substring(4);
                WebApp builtIn = null;
                WebApp[] defaults = TvSettings.defaultWebApps;
                // Only the first five defaults are searched, so defaultWebApps must hold at least
                // five entries.
                for (int i = 0; i < 5; i++) {
                    if (defaults[i].id.equalsIgnoreCase(key) || defaults[i].name.equalsIgnoreCase(key)) {
                        builtIn = defaults[i];
                        break;
                    }
                }
                label = builtIn != null ? builtIn.name : webId;
                // A configured web app with the exact id overrides the built-in name. When several
                // match, the last one wins.
                for (WebApp w : (List<WebApp>) cfg.webApps)
                    if (w.id.equals(webId)) label = w.name;
            } else {
                try {
                    label = String.valueOf(getPackageManager()
                            .getApplicationLabel(getPackageManager().getApplicationInfo(pkg, 0)));
                } catch (Exception e) {
                    // An uninstalled or unreadable package still gets an entry, labelled with its
                    // package name.
                    label = pkg;
                }
            }
            menu.addItem(label, getString(2131559012),
                    new MultiActionHandler(this, cfg, id, pkg, 1));
        }
        return menu;
    }

    public final void startScreensaver() {
        // Running visuals are stopped before the flags are set and the service state is pushed, so
        // the overlay and the service see the screensaver as active before it opens.
        OmarchyUtils.suspend();
        FractalBackdrop.stopAll();
        screensaverActive = true;
        LinkService.screensaverActive = true;
        LinkService service = LinkService.instance;
        if (service != null) {
            service.updateState();
        }
        LiveCornerOverlay.update();
        try {
            if ("radiomarchy".equals(TvSettings.loadCached(this).screensaverStartAction)) {
                RadioActivity.start(this, true);
            } else {
                startActivity(new Intent(this, ScreensaverPreviewActivity.class));
            }
            // Passing 0, 0 suppresses the transition animation.
            overridePendingTransition(0, 0);
        } catch (Exception e) {
            // The screensaver did not start: undo the state set above.
            if (screensaverActive) {
                screensaverActive = false;
                LinkService.screensaverActive = false;
                LinkService current = LinkService.instance;
                if (current != null) {
                    current.updateState();
                }
                LiveCornerOverlay.update();
            }
        }
    }

    public final String powerModeLabel(String mode) {
        if ("on".equals(mode)) return getString(2131558819);
        if ("off".equals(mode)) return getString(2131558774);
        // A failing system service counts as not low-RAM.
        boolean lowRam = false;
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null && activityManager.isLowRamDevice()) {
                lowRam = true;
            }
        } catch (RuntimeException ignored) {
        }
        // Any mode other than "on" or "off" is shown as automatic, followed by the state it
        // resolves to on this device.
        boolean on = HomeUtils.resolveMode(FractalView.modeSetting(this), "auto", lowRam);
        return getString(2131558840) + " \u00b7 " + getString(on ? 2131558819 : 2131558774);
    }

    public final void showDialog() {
        // A single VoiceInput is created lazily and reused for later requests.
        if (voiceInput == null) {
            voiceInput = new VoiceInput(this, getString(2131558897), new SpeechCallbackImpl(this));
        }
        voiceInput.checkPermissionAndStart();
    }

    public final String workspaceLabel(String ws) {
        // Only the last character is kept, so "workspace-3" gives "3" but "workspace-12" gives
        // "2".
        if (ws.startsWith("workspace-"))
            return getString(2131558629, ws.substring(ws.length() - 1));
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
                return getString(2131558628);
            case "screensaver":
                return getString(2131558626);
            case "ask":
                return getString(2131558622);
            case "home":
                return getString(2131558623);
            case "menu":
                return getString(2131558624);
            case "radio":
                return "♫ Radiomarchy";
            case "voice":
                return getString(2131558627);
            case "grokbot":
                return "● Grok Bot";
            case "next-theme":
                return getString(2131558625);
            default:
                return ws;
        }
    }

    public final MenuBuilder buildBindingMenu(RemoteProfile cfg, RemoteButton key) {
        // An unknown key name yields KEYCODE_UNKNOWN, which is then used as the lookup key.
        int code = KeyEvent.keyCodeFromString("KEYCODE_".concat(key.keyName));
        KeyValue[] binding = (KeyValue[]) TvSettings.loadCached(this).keyBindings.get(code);
        MenuBuilder menu = new MenuBuilder(cfg.name + " \u00b7 " + key.label);
        int[] verLabels = {2131558641, 2131558632, 2131558642, 2131558638};
        for (int i = 0; i < 4; i++) {
            String verLabel = getString(verLabels[i]);
            String display;
            // A binding array needs four slots, in the same order as verLabels. A missing array or
            // slot shows the same string as an unset entry.
            KeyValue b = (binding == null) ? null : binding[i];
            if (b == null) display = getString(2131558774);
            else {
                display = b.value;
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
                    // Any other binding kind shows one fixed string instead of its raw value.
                    default:
                        display = getString(2131558637);
                        break;
                }
            }
            menu.addItem(verLabel, display, new MenuActionHandler3(this, i, 0));
        }
        String hint = key.hint;
        // hint must be non-null. An empty hint adds no section.
        if (!hint.isEmpty())
            menu.addSection(getString(2131558631, hint));
        return menu;
    }
}
