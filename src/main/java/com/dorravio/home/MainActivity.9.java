package com.dorravio.home;

import app.decoder.SettingsMigrator;

import app.ui.SettingsAction;
import app.ui.ItemEventListener;
import app.ui.AppListAdapter;
import app.ui.CommandRunnable2;
import app.ui.MenuActionHandler;
import app.ui.MenuActionHandler2;
import app.ui.RemoteButton;
import app.ui.PlaylistBundle;
import app.ui.PluginToggleAction;
import ui.ApiKeyValidator;
import app.ui.ThemeChoiceTask;
import app.ui.TvInputComparator;
import app.ui.Navigator;
import app.ui.AppActionHandler;
import app.ui.DismissListener;
import app.ui.BackgroundTask2;
import app.ui.MenuItem2;
import app.ui.MainMenuActions;
import app.ui.LinkService;
import app.ui.MenuBuilder;
import ui.OptionsPopup;
import app.ui.HomeView;
import app.ui.SettingsToggleHandler;
import app.ui.ThemePalette;
import app.ui.MenuActions;
import app.ui.SettingsAction2;
import app.ui.ThemeApplier;
import app.ui.Marker;
import app.ui.WebApp;
import app.ui.TvSettings;
import app.ui.SearchOverlay;
import app.web.ThemeStore;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.Uri;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import anim.SpringAnimator;
import org.json.JSONObject;

/**
 * Home screen activity. It builds the options popup menus and lists the HDMI inputs.
 */
public class MainActivity extends Activity implements ItemEventListener, Marker, Navigator {
    public static int columnCount = 4;
    public static int lastTab;
    /**
     * Key name that the "remote-key" section of showMenu looks up among the connected remotes.
     */
    public static String statusText = "";
    public LinearLayout bottomBar;
    public HomeView contentRows;
    public SearchOverlay launcherView;
    public boolean inGrid;
    public boolean gridFocused;
    public TextureView videoView;
    public MediaPlayer mediaPlayer;
    public String remoteUrl;
    public AppListAdapter appListAdapter;
    public RecyclerView recyclerView;
    public FrameLayout contentFrame;
    public FocusFrameView focusFrame;
    public LinearLayout menuRow;
    public View headerView;
    public boolean videoReady;
    public View overlayView;
    public TextView titleView;
    public boolean menuShown;
    public boolean dpadEnabled;
    public SpringAnimator springAnimator;
    public boolean resumed;
    public float density;
    public OptionsPopup menuPopup;
    public View anchorView;
    public TextView subtitleView;
    public int selectedIndex = -1;
    public int currentPage = 1;
    public int pendingPosition = -1;
    public final HashSet hiddenSlots = new HashSet<>();

    /**
     * Replaces any open popup with a fresh one holding the main menu. When section names a known
     * submenu, that submenu is opened on top of the main menu, and the row titled focusLabel, if
     * present, is focused.
     */
    public final void showMenu(String section, String focusLabel) {
        OptionsPopup oldPopup = this.menuPopup;
        if (oldPopup != null && oldPopup.popupWindow.isShowing()) {
            this.menuPopup.dismiss();
        }
        OptionsPopup popup = new OptionsPopup(this, 420);
        this.menuPopup = popup;
        popup.dismissListener = new DismissListener(1, this);
        MenuBuilder menu = new MenuBuilder(getString(2131558764));
        menu.addItem(getString(2131558895), "[mic]", new MenuActionHandler(this, 14));
        menu.addItem(getString(2131558555), "›", new MenuActionHandler(this, 25));
        JSONObject cinemarchy = TvSettings.readConfigJson(this).optJSONObject("cinemarchy");
        // Embedding defaults to on when the "cinemarchy" object or its "embedPlayer" key is
        // missing.
        boolean embedPlayer = cinemarchy == null || cinemarchy.optBoolean("embedPlayer", true);
        menu.addItem("Cinemarchy · play @demo-channel inside (YouTube embed)", getString(embedPlayer ? 2131558819 : 2131558774), new MenuActionHandler(this, 28));
        menu.addItem(getString(2131558589), "›", new MenuActionHandler(this, 29));
        menu.addItem("Plugins (SpaceX TV · Grok Bot)", "›", new MainMenuActions(this, 0));
        menu.addItem(getString(2131558472), "›", new MainMenuActions(this, 1));
        menu.addItem(getString(2131558757), "›", new MainMenuActions(this, 2));
        menu.addItem(getString(2131558758), "›", new MainMenuActions(this, 3));
        menu.addItem(getString(2131558928), "›", new MainMenuActions(this, 4));
        menu.addItem(getString(2131559104), "›", new MainMenuActions(this, 5));
        menu.addItem(getString(2131558480), "›", new MenuActionHandler(this, 15));
        menu.addItem(getString(2131558765), "›", new MenuActionHandler(this, 16));
        String screensLabel = getString(2131558761);
        MenuActionHandler screensAction = new MenuActionHandler(this, 17);
        // subMenu stays null for a null or unrecognised section, and the plain main menu is shown.
        MenuBuilder subMenu = null;
        menu.addItem(screensLabel, null, screensAction);
        menu.addItem(getString(2131558762), "›", new MenuActionHandler(this, 18));
        menu.addItem(getString(2131558464), "›", new MenuActionHandler(this, 19));
        menu.addItem(getString(2131558447), "›", new MenuActionHandler(this, 20));
        menu.addItem(getString(2131558933), "›", new MenuActionHandler(this, 21));
        menu.addItem(getString(2131558759), "›", new MenuActionHandler(this, 22));
        menu.addItem("WireGuard VPN", "›", new MenuActionHandler(this, 23));
        menu.addItem(getString(2131558935), null, new MenuActionHandler(this, 24));
        menu.addItem(getString(2131558763), "›", new MenuActionHandler(this, 26));
        menu.addItem(getString(2131558753), null, new MenuActionHandler(this, 27));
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
                            subMenu = buildAccessibilityMenu();
                            break;
                        }
                    }
                    break;
                case "ambilight":
                    subMenu = buildAmbilightMenu();
                    break;
                case "themes": {
                    TvSettings settings = TvSettings.loadCached(this);
                    subMenu = new MenuBuilder(getString(2131559035));
                    String webAppsLabel = getString(2131558765);
                    String highlightLabel = getString(2131559134);
                    String autoThemeLabel = getString(2131558922);
                    String overlayLabel = getString(2131558923);
                    subMenu.addItem(webAppsLabel, "›", new MenuActions(this, 5));
                    subMenu.addItem(autoThemeLabel, getString(settings.autoTheme ? 2131558819 : 2131558774), new SettingsAction2(this, settings, autoThemeLabel, 2));
                    String scopeLabel = getString(2131558921);
                    boolean allScreens = "all".equals(settings.themeScope);
                    subMenu.addItem(scopeLabel, getString(allScreens ? 2131558919 : 2131558920), new ThemeChoiceTask(this, scopeLabel, allScreens));
                    subMenu.addItem(overlayLabel, getString(settings.themeOverlay ? 2131558819 : 2131558774), new SettingsAction2(this, settings, overlayLabel, 3));
                    subMenu.addItem(highlightLabel, getString(settings.themeHighlight ? 2131558819 : 2131558774), new SettingsAction2(this, settings, highlightLabel, 4));
                    String softEdgesLabel = getString(2131559008);
                    subMenu.addItem(softEdgesLabel, getString(settings.themeSoftEdges ? 2131558819 : 2131558774), new SettingsAction2(this, settings, softEdgesLabel, 5));
                    // Built-in themes, the active one marked
                    for (String themeName : ThemePalette.themeNames(this)) {
                        String marker = "";
                        // With auto theme off, the current theme gets the string marker. With auto
                        // theme on, it only gets "●", since it was chosen automatically.
                        if (!settings.autoTheme && themeName.equals(ThemePalette.current().name)) {
                            marker = getString(2131558752);
                        } else if (themeName.equals(ThemePalette.current().name)) {
                            marker = "●";
                        }
                        subMenu.addItem(themeName, marker, new AppActionHandler(6, this, themeName));
                    }
                    // Themes found in the "link" folder, one entry per file
                    File externalFilesDir = getExternalFilesDir(null);
                    // When external storage is unavailable, getExternalFilesDir returns null and
                    // the "link" folder is looked up under internal storage.
                    File linkDir = new File(externalFilesDir == null ? getFilesDir() : externalFilesDir, "link");
                    for (String linked : ThemeStore.listLinkedThemes(linkDir)) {
                        File[] files = ThemeStore.linkedThemeFiles(linkDir, linked);
                        // A linked theme with no files still gets one entry (index 0). Only themes
                        // with more than one file get a position suffix. Example: three files for
                        // "neon" give "★ neon · 1/3" through "★ neon · 3/3".
                        int max = Math.max(1, files.length);
                        for (int fileIndex = 0; fileIndex < max; fileIndex++) {
                            String label = "★ " + linked + (files.length > 1 ? " · " + (fileIndex + 1) + "/" + files.length : "");
                            subMenu.addItem(label, linked.equals(ThemePalette.current().name) ? getString(2131558752) : "", new ThemeApplier(this, label, linkDir, linked, fileIndex));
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
                    subMenu = buildAccessibilityMenu();
                    break;
                case "widgets":
                    subMenu = buildAppsMenu();
                    break;
                case "tv":
                    subMenu = buildMenu();
                    break;
                case "arrange":
                    subMenu = new MenuBuilder(getString(2131559023));
                    // These labels are matched by index to HomeView.paneKeys, so that array needs
                    // at least five keys in the same order.
                    int[] paneLabels = {2131559043, 2131559044, 2131559042, 2131559040, 2131559041};
                    for (int paneIndex = 0; paneIndex < paneLabels.length; paneIndex++) {
                        String paneKey = HomeView.paneKeys[paneIndex];
                        View paneView = contentRows.panelFor(paneKey);
                        // A pane with no panel counts as hidden, just like one that is not
                        // VISIBLE.
                        boolean visible = paneView != null && paneView.getVisibility() == View.VISIBLE;
                        String paneLabel = getString(paneLabels[paneIndex]);
                        String paneState = visible ? "›" : getString(2131558774);
                        subMenu.addItem(paneLabel, paneState, new ThemeChoiceTask(this, visible, paneKey, 1));
                    }
                    subMenu.addItem(getString(2131559025), null, new MenuActions(this, 4));
                    subMenu.addHint(getString(2131559024));
                    break;
                case "lights":
                    subMenu = buildHubMenu();
                    break;
                case "hidden":
                    subMenu = buildHiddenMenu();
                    break;
                case "wireguard":
                    subMenu = buildWireGuardMenu();
                    break;
                case "layout":
                    subMenu = buildDisplayMenu();
                    break;
                case "workspaces":
                    subMenu = buildSlotMenu();
                    break;
                case "webapps":
                    subMenu = buildWebAppsMenu();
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
            OptionsPopup shown = this.menuPopup;
            View anchor = this.anchorView;
            // The submenu is opened only while the anchor is attached to a window. Otherwise no
            // popup is shown for this call.
            if (anchor != null && anchor.getWindowToken() != null && anchor.isAttachedToWindow()) {
                shown.anchorView = anchor;
                shown.dismissed = false;
                // The main menu stays below the submenu so Back returns to it
                shown.menuStack.clear();
                shown.menuStack.push(menu);
                shown.showMenu(subMenu);
                shown.positionPopup(anchor);
                shown.focusFirstItem();
            }
            if (focusLabel != null) {
                OptionsPopup target = this.menuPopup;
                // Row 0 of the items container is never compared. The first row whose title equals
                // focusLabel takes focus, and the method returns there, so later duplicates are
                // ignored.
                for (int row = 1; row < target.itemsContainer.getChildCount(); row++) {
                    TextView itemTitle = (TextView) target.itemsContainer.getChildAt(row).findViewById(2131230845);
                    if (itemTitle != null && focusLabel.contentEquals(itemTitle.getText())) {
                        View childAt = target.itemsContainer.getChildAt(row);
                        childAt.requestFocus();
                        if (target.scrollView != null) {
                            // The scroll is posted so that it runs after the popup has laid out
                            // its rows.
                            target.scrollView.post(new BackgroundTask2(target, childAt, false, 0));
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Builds the Grok Bot submenu from cached TvSettings and the "grokbot_direct" and "office"
     * preferences. Rows are built fresh on each call, so their values reflect the stored state at
     * that moment.
     */
    public final MenuBuilder buildGrokBotMenu() {
        MenuBuilder menu = new MenuBuilder(getString(2131558589));
        WebApp[] webApps = TvSettings.webApps;
        // Entry 0 of TvSettings.webApps is used as the Grok app. Entries 1 to 4 are listed below,
        // so the array needs at least five entries.
        WebApp grokApp = webApps[0];
        TvSettings settings = TvSettings.loadCached(this);
        menu.addItem("Chat with the Grok Bot companion", "OK ›", new MainMenuActions(this, 12));
        menu.addItem("AI LIVE", "● ›", new MainMenuActions(this, 15));
        String liveLabel = getString(2131558560);
        String liveCorner = settings.liveCorner;
        // There are three states: "live", "questions", and any other value. Any other value shows
        // the same string used for false toggles.
        int liveState = 2131558557;
        if (!"live".equals(liveCorner)) {
            liveState = 2131558559;
            if (!"questions".equals(settings.liveCorner)) {
                liveState = 2131558774;
            }
        }
        menu.addItem(liveLabel, getString(liveState), new SettingsAction(this, settings, liveLabel, 29));
        menu.addItem("🎙 " + getString(2131559005), "QR ›", new MainMenuActions(this, 25));
        menu.addItem("📺 " + getString(2131558596), "›", new MainMenuActions(this, 27));
        menu.addItem("📟 " + getString(2131559007), "100 ›", new MainMenuActions(this, 28));
        menu.addItem("🧩 " + getString(2131558966), "›", new MainMenuActions(this, 29));
        menu.addItem(getString(2131558945), "🌙 ›", new MenuActions(this, 0));
        menu.addItem(getString(2131558961), "QR ›", new MenuActions(this, 1));
        menu.addItem(getString(2131558961) + " · " + getString(2131558962), "QR ›", new MenuActions(this, 2));
        menu.addItem(getString(2131558804), getString(getSharedPreferences("office", 0).getBoolean("enabled", false) ? 2131558819 : 2131558774), new MainMenuActions(this, 13));
        menu.addItem(getString(2131558796), "OK ›", new MainMenuActions(this, 14));
        String alertLabel = getString(2131558409);
        boolean agentAlert = settings.agentAlert;
        menu.addItem(alertLabel, getString(agentAlert ? 2131558819 : 2131558774), new SettingsAction(this, settings, alertLabel, 26));
        // The minimum level and sound rows exist only while agent alerts are on.
        if (agentAlert) {
            String minLevelLabel = getString(2131558407);
            int minLevel = 2131558405;
            // Values other than "alert" or "warn" fall back to the third level string.
            if (!"alert".equals(settings.agentAlertMin)) {
                minLevel = "warn".equals(settings.agentAlertMin) ? 2131558408 : 2131558406;
            }
            menu.addItem(minLevelLabel, getString(minLevel), new SettingsAction(this, settings, minLevelLabel, 27));
            String soundLabel = getString(2131558410);
            menu.addItem(soundLabel, getString(settings.notifySound ? 2131558819 : 2131558774), new SettingsAction(this, settings, soundLabel, 28));
        }
        menu.addItem("Floating companion on the home screen", getString(settings.companionOverlay ? 2131558819 : 2131558774), new PluginToggleAction(this, settings, 9));
        menu.addItem("Companion corner", settings.companionCorner, new PluginToggleAction(this, settings, 10));
        menu.addItem("Companion offset (sideways · up/down, dp)", settings.companionOffsetX + " · " + settings.companionOffsetY, new PluginToggleAction(this, settings, 11));
        String shape = settings.companionShape;
        // An empty shape or colour is displayed as following the PC bot.
        menu.addItem("Companion shape (Jordan Vale's 14)", shape.isEmpty() ? "follow PC bot" : shape, new PluginToggleAction(this, settings, 12));
        String color = settings.companionColor;
        menu.addItem("Companion colour", color.isEmpty() ? "follow PC bot" : color, new PluginToggleAction(this, settings, 13));
        menu.addItem("Companion size", settings.companionSize, new PluginToggleAction(this, settings, 14));
        menu.addItem("Companion name badge", getString(settings.companionBadge ? 2131558819 : 2131558774), new PluginToggleAction(this, settings, 15));
        menu.addItem("Companion animation (bob, blink, look around, sleep, drift)", getString(settings.companionAnim ? 2131558819 : 2131558774), new PluginToggleAction(this, settings, 16));
        menu.addItem("Companion agent", "ask".equals(settings.companionAgent) ? "DorraVio Ask" : "Grok Bot (PC companion)", new PluginToggleAction(this, settings, 17));
        SharedPreferences sh = getSharedPreferences("grokbot_direct", 0);
        menu.addItem("Grok Bot diretto (senza PC)", sh.getBoolean("enabled", false) ? getString(2131558819) : getString(2131558774), new SettingsToggleHandler(this, sh, 0));
        menu.addItem("  Webhook URL", sh.getString("url", "").isEmpty() ? "not set ›" : "set ✓ ›", new MainMenuActions(this, 16));
        menu.addItem("  Sender key", ApiKeyValidator.maskKey(sh.getString("key", "")) + " ›", new MainMenuActions(this, 17));
        menu.addItem("  Reply server", Uri.parse(ApiKeyValidator.normalizeServer(sh.getString("server", ""))).getHost() + " ›", new MainMenuActions(this, 18));
        menu.addItem("  Reply server token", sh.getString("ntfy_token", "").isEmpty() ? "none ›" : ApiKeyValidator.maskKey(sh.getString("ntfy_token", "")) + " ›", new MainMenuActions(this, 19));
        menu.addItem("  Leggi risposte ad alta voce", sh.getBoolean("speak", true) ? getString(2131558819) : getString(2131558774), new SettingsToggleHandler(this, sh, 1));
        menu.addItem("  Voce di Grok (xAI)", sh.getBoolean("xai_on", false) ? getString(2131558819) : getString(2131558774), new SettingsToggleHandler(this, sh, 2));
        menu.addItem("    xAI API key", ApiKeyValidator.maskKey(sh.getString("xai_key", "")) + " ›", new MainMenuActions(this, 20));
        menu.addItem("    Voce", GrokbotDirectActivity.getVoiceName(this) + " ›", new SettingsToggleHandler(this, sh, 3));
        menu.addItem("    Test voce di Grok", "›", new MainMenuActions(this, 21));
        menu.addItem("  Test Grok Bot diretto", "›", new MainMenuActions(this, 22));
        menu.addHint("Blue key on the remote opens the companion chat (or long-press Menu, then OK).");
        menu.addItem("Grok Bot (Omarchy TUI)", "tui ›", new MenuActionHandler2(this, grokApp, 1));
        menu.addItem(getString(2131558591), "grok.com ›", new MenuActionHandler2(this, grokApp, 2));
        menu.addItem("> agents", LinkService.hasPcs() ? "pc ›" : "›", new MainMenuActions(this, 23));
        for (int appIndex = 1; appIndex < 5; appIndex++) {
            WebApp app = webApps[appIndex];
            String host = Uri.parse(app.url).getHost();
            // URLs without a host are shown with an empty host.
            if (host == null) {
                host = "";
            }
            menu.addItem(app.label, host + " ›", new MenuActionHandler2(this, app, 3));
        }
        menu.addItem(getString(2131558592), "+", new MainMenuActions(this, 24));
        String localIp = getLocalIpAddress();
        // When no local address is found, the loopback address is displayed instead. Port and path
        // are fixed.
        menu.addItem(getString(2131558590), (localIp == null ? "127.0.0.1" : localIp) + ":47800/mcp", new SettingsMigrator(17));
        menu.addItem(getString(2131558480), "›", new MainMenuActions(this, 26));
        return menu;
    }

    /**
     * Opens a standalone SpaceX menu, replacing any open popup. No submenu stack is set up here.
     */
    public final void showSpaceXMenu() {
        OptionsPopup oldPopup = this.menuPopup;
        if (oldPopup != null && oldPopup.popupWindow.isShowing()) {
            this.menuPopup.dismiss();
        }
        this.menuPopup = new OptionsPopup(this, 680);
        MenuBuilder menu = new MenuBuilder("SpaceX TV · com.example.spacex-tv (@plugin-author · MIT)");
        menu.addHint("Upcoming launches, Starship flight tests & X broadcasts");
        // Each entry is a title and a target. The last target is the plain word "cinemarchy", not
        // a URL, and is passed to the handler as it is.
        String[][] entries = {new String[]{"🚀 SpaceX launches · next-launch countdown", "https://www.spacex.com/launches/"}, new String[]{"🛰 SpaceX broadcasts on X", "https://x.com/SpaceX"}, new String[]{"🎬 Starship (spacex.com)", "https://www.spacex.com/vehicles/starship/"}, new String[]{"📺 Open Cinemarchy SpaceX / Sci-Fi Channel", "cinemarchy"}};
        for (String[] entry : entries) {
            String title = entry[0];
            String target = entry[1];
            menu.addItem(title, "▶", new AppActionHandler(8, this, target));
        }
        this.menuPopup.show(this.anchorView, menu);
    }

    /**
     * Returns one menu row per HDMI port in the order given by TvInputComparator. The list is
     * empty when the TV input service is absent or fails.
     */
    public final ArrayList<MenuItem2> getHdmiInputs() {
        ArrayList<MenuItem2> items = new ArrayList<>();
        TvInputManager tvInputManager = (TvInputManager) getSystemService("tv_input");
        if (tvInputManager == null) {
            return items;
        }
        ArrayList<TvInputInfo> inputs;
        try {
            // The input list is copied once and then walked several times. A service failure
            // yields an empty menu rather than an exception.
            inputs = new ArrayList<>(tvInputManager.getTvInputList());
        } catch (RuntimeException e) {
            return items;
        }
        int hdmiCount = 0;
        int connectedCount = 0;
        for (TvInputInfo input : inputs) {
            // Only top-level HDMI passthrough ports count (1007 is the platform's HDMI input
            // type). Inputs with a parent id are devices behind a port and are read later as that
            // port's label.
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
            // If a connected child is found, the loop stops on it and its label is kept. Otherwise
            // the label is the last labelled child's. Example: children A (disconnected) and B
            // (connected) give "B"; two disconnected children give the later one's label.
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
            // A port is hidden only when it reports the disconnected state (2) and no device
            // behind it has a label. A port in standby (state 1) is always listed.
            boolean skip = !showAll && inputState == 2 && deviceLabel == null;
            if (!skip) {
                CharSequence portLabel = hdmi.loadLabel(this);
                String portName = portLabel == null ? hdmi.getId() : portLabel.toString();
                // Uppercasing with Locale.ROOT keeps the "HDMI" check independent of the device
                // language. A port labelled "2" becomes "HDMI 2", and "hdmi 1" is left as it is.
                if (!portName.toUpperCase(Locale.ROOT).contains("HDMI")) {
                    portName = "HDMI " + portName;
                }
                String id = hdmi.getId();
                // With a device label, the device is the title and the port name is the secondary
                // text. Without one, the port name is the title and the secondary text is empty.
                items.add(new MenuItem2(deviceLabel != null ? deviceLabel : portName, deviceLabel == null ? "" : portName, 2131099664, new CommandRunnable2(1, this, id)));
            }
        }
        return items;
    }
}
