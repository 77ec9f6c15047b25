package com.dorravio.home;

import app.decoder.SettingsMigrator;

import app.config.Utils;

import app.ui.SettingsAction;
import app.ui.ItemEventListener;
import app.ui.SettingsActionHandler;
import app.ui.AppListAdapter;
import app.ui.MenuActionHandler;
import app.ui.PluginToggleAction;
import app.ui.OmarchyUtils;
import app.ui.LayoutPickerAction;
import app.ui.DialogClickListener2;
import app.ui.LightsOptionAction;
import app.ui.AppActionHandler;
import app.ui.SystemActionHandler;
import app.ui.Navigator;
import app.ui.LinkService;
import app.ui.MenuBuilder;
import app.ui.HomeView;
import app.ui.ThemePalette;
import app.ui.MenuActions;
import app.ui.TaskAction;
import app.ui.LayoutTask;
import app.ui.SettingsAction2;
import app.ui.JsonHandler;
import app.ui.Marker;
import app.ui.ChoiceAdapter;
import app.ui.UpdateHelper;
import app.ui.TvSettings;
import app.ui.MainActionCallback;
import app.ui.SearchOverlay;
import app.ui.StationTask;
import app.ui.SettingWriter3;
import app.ui.RemotePaneUtils;
import app.ui.MainActionRunner;

import app.homeassistant.LightSupport;

import app.web.PairedClient;
import app.web.GrantStore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.text.InputType;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

public class MainActivity extends Activity implements ItemEventListener, Marker, Navigator {

    public HomeView contentRows;
    public SearchOverlay launcherView;
    public boolean paused;
    public boolean isLoading;
    public boolean showMenu;
    public TvSettings cachedSettings;
    public TextureView videoView;
    public MediaPlayer mediaPlayer;
    public String activeMenuTag;
    public String activeName;
    public AppListAdapter agentGrid;
    public FrameLayout container;
    public View overlayView;
    public ChoiceAdapter counterView;
    public boolean autoStart;
    public float density;
    public TextView titleView2;
    public int currentMode = 1;

    public final MenuBuilder buildMainMenu() {
        TvSettings s = TvSettings.loadCached(this);
        // Preference value lists.
        String[] uiSizes = { "small", "medium", "large" };
        String[] logos = { "omarchy-tv", "omarchy", "cinemarchy", "original" };
        MenuBuilder m = new MenuBuilder(getString(2131558757));
        String lang = getString(2131558905);
        String uiSize = getString(2131558930);
        String logo = getString(2131558906);
        String theme = getString(2131558898);
        String language = s.language;
        if (language != null && !"auto".equals(language)) {
            switch (language) {
                case "ar":
                    language = getString(2131558643);
                    break;
                case "cs":
                    language = getString(2131558645);
                    break;
                case "da":
                    language = getString(2131558646);
                    break;
                case "de":
                    language = getString(2131558647);
                    break;
                case "el":
                    language = getString(2131558648);
                    break;
                case "en":
                    language = getString(2131558649);
                    break;
                case "es":
                    language = getString(2131558650);
                    break;
                case "fi":
                    language = getString(2131558651);
                    break;
                case "fr":
                    language = getString(2131558652);
                    break;
                case "hu":
                    language = getString(2131558653);
                    break;
                case "it":
                    language = getString(2131558654);
                    break;
                case "ja":
                    language = getString(2131558655);
                    break;
                case "nb":
                    language = getString(2131558656);
                    break;
                case "nl":
                    language = getString(2131558657);
                    break;
                case "pl":
                    language = getString(2131558658);
                    break;
                case "ro":
                    language = getString(2131558661);
                    break;
                case "ru":
                    language = getString(2131558662);
                    break;
                case "sv":
                    language = getString(2131558663);
                    break;
                case "tr":
                    language = getString(2131558664);
                    break;
                case "uk":
                    language = getString(2131558665);
                    break;
                case "pt-BR":
                    language = getString(2131558659);
                    break;
                case "pt-PT":
                    language = getString(2131558660);
                    break;
                case "zh-CN":
                    language = getString(2131558666);
                    break;
                // An unlisted language code is shown as the raw code.
                default:
                    break;
            }
        } else {
            // "auto" or unset: follow the system language.
            language = getString(2131558644);
        }
        m.addItem(lang, language, new SettingsAction2(this, s, lang, 6));
        String size = s.uiSize;
        // Any size other than "small" or "large", null included, shows the remaining label.
        m.addItem(uiSize, getString("small".equals(size) ? 2131558950 : "large".equals(size) ? 2131558948 : 2131558949),
                new SettingsActionHandler(this, uiSizes, s, uiSize, 9));
        m.addItem(logo, getVariantLabel(s.logo), new SettingsActionHandler(this, logos, s, logo, 10));
        String[] themeCycle = ThemePalette.listThemeNames(this);
        ThemePalette curPal = ThemePalette.current();
        m.addItem(theme, curPal.name, new TaskAction(this, themeCycle, theme, 1));
        String boot = getString(2131558900);
        String[] bootModes = { "boot", "wake", "off" };
        // Any boot mode other than "wake" or "off", null included, shows the default label.
        String bootLbl = "wake".equals(s.bootScreen) ? getString(2131558485)
                : "off".equals(s.bootScreen) ? getString(2131558774) : getString(2131558484);
        m.addItem(boot, bootLbl, new SettingsActionHandler(this, bootModes, s, boot, 11));
        String bootSound = "  " + getString(2131558486);
        m.addItem(bootSound, getString(s.bootSound ? 2131558819 : 2131558774), new SettingsAction(this, s, bootSound, 0));
        String t2pc = getString(2131559008);
        m.addItem(t2pc, getString(s.themeToPc ? 2131558819 : 2131558774), new SettingsAction(this, s, t2pc, 1));
        String shareQrLbl = getString(2131558936);
        String[] shareQrModes = { "live", "boot", "off" };
        String shareQrMode = s.shareQr;
        // "boot" shows "boot + Live" and "off" shows the off label. Any other value shows "Live".
        String shareQrValue = "boot".equals(shareQrMode) ? "boot + Live"
                : ("off".equals(shareQrMode) ? getString(2131558774) : "Live");
        m.addItem(shareQrLbl, shareQrValue, new SettingsActionHandler(this, shareQrModes, s, shareQrLbl, 0));
        String arcade = "\ud83d\udd79 " + getString(2131558470);
        m.addItem(arcade, getString(s.arcadeSound ? 2131558819 : 2131558774), new SettingsAction(this, s, arcade, 2));
        String arcadeTheme = "\ud83d\udd79 " + getString(2131558469);
        m.addItem(arcadeTheme, getString(s.arcadePcTheme ? 2131558819 : 2131558774), new SettingsAction(this, s, arcadeTheme, 3));
        String pcPower = getString(2131558915);
        m.addItem(pcPower, getString(s.pcPower ? 2131558819 : 2131558774), new SettingsAction2(this, s, pcPower, 7));
        m.addItem(getString(2131558931), UpdateHelper.getInstalledVersion(this), new MenuActions(this, 25));
        m.addItem(getString(2131558933), "\u203a", new MenuActions(this, 26));
        // Rendered only while a pad is connected.
        if (!getConnectedGamepads().isEmpty()) {
            m.addItem(getString(2131558760), "\u203a", new MenuActions(this, 27));
        }
        m.addItem(getString(2131558918), s.promptUser, new MenuActions(this, 28));
        m.addItem(getString(2131558917), s.promptHost, new MenuActions(this, 29));
        String original = getString(2131558907);
        // Read from the "originale" private preferences, key "on". The default is false.
        boolean originalRegion = getApplicationContext().getSharedPreferences("originale", 0).getBoolean("on", false);
        m.addItem(original, getString(originalRegion ? 2131558819 : 2131558774), new SystemActionHandler(this, 0));
        // This row reflects whether HomeOverride.instance is currently set.
        boolean isKidsMode = HomeOverride.instance != null;
        m.addItem(getString(2131558904), getString(isKidsMode ? 2131558819 : 2131558774), new SystemActionHandler(this, 1));
        // Shows how many ids are hidden, not which ones.
        m.addItem(getString(2131558903), String.valueOf(s.hiddenIds.size()), new SystemActionHandler(this, 2));
        m.addItem(getString(2131558934), "\u203a", new SystemActionHandler(this, 3));
        m.addItem(getString(2131558924), null, new SystemActionHandler(this, 4));
        return m;
    }

    /**
     * Each call is guarded on its own, so a failed stop() still lets release() run. The player
     * field is cleared either way, which makes a second call a no-op.
     */
    public final void releasePlayer() {
        if (mediaPlayer != null) {
            try { mediaPlayer.stop(); } catch (Throwable t) {}
            try { mediaPlayer.release(); } catch (Throwable t) {}
            mediaPlayer = null;
        }
        if (videoView != null && container != null) {
            TextureView tv = videoView;
            // The field is cleared before the view is removed. Later calls then skip removal.
            videoView = null;
            container.removeView(tv);
        }
    }

    public final MenuBuilder showDisplayMenu() {
        TvSettings s = TvSettings.loadCached(this);
        MenuBuilder m = new MenuBuilder(getString(2131558758) + "  \u00b7  " + getString(2131558997));
        Float[] fontSteps = { 0.85F, 1.0F, 1.15F, 1.3F };
        Float[] tileSteps = { 0.85F, 0.92F, 1.0F, 1.1F };
        Integer[] gapSteps = { 0, 5, 8, 12, 16 };
        Integer[] borderSteps = { 1, 2, 3, 4 };
        String fontLabel = getString(2131558925);
        String tileLabel = getString(2131558926);
        String gaps = getString(2131558902);
        String tileBorder = getString(2131558901);
        String transparency = getString(2131558927);
        Integer[] transparencySteps = new Integer[6];
        // TRANSPARENCY_LEVELS must hold at least 6 entries. Only the first 6 are offered as steps.
        for (int i = 0; i < 6; i++) {
            transparencySteps[i] = OmarchyUtils.TRANSPARENCY_LEVELS[i];
        }
        m.addItem(fontLabel, formatLevel(fontSteps, s.fontScale), new LayoutTask(this, fontSteps, s, fontLabel, 0));
        String fontApp = getString(2131558899);
        // An appSize not in APP_SIZES gives -1, which is clamped to 0 and shown with the first
        // label. sizeNames must have the same order as APP_SIZES and at least as many entries. The
        // number shown is index + 4, so index 2 shows 6.
        int ix = Arrays.asList(TvSettings.APP_SIZES).indexOf(s.appSize);
        int xi = Math.max(0, ix);
        int[] sizeNames = { 2131558948, 2131558949, 2131558950, 2131558947 };
        m.addItem(fontApp, getString(sizeNames[xi]) + "  \u00b7  " + getString(2131558834, xi + 4),
                new SettingsAction2(this, s, fontApp, 0));
        m.addItem(tileLabel, formatLevel(tileSteps, s.tileScale), new LayoutTask(this, tileSteps, s, tileLabel, 1));
        m.addItem(gaps, formatBarsDp(gapSteps, s.gaps), new LayoutPickerAction(this, gapSteps, s, gaps, 2));
        m.addItem(tileBorder, formatBarsDp(borderSteps, s.border), new LayoutPickerAction(this, borderSteps, s, tileBorder, 3));
        // The transparency value is shown with a trailing "%".
        m.addItem(transparency, Utils.appendTwo(new StringBuilder(), formatBarsDp(transparencySteps, s.transparency), "%"),
                new LayoutPickerAction(this, transparencySteps, s, transparency, 4));
        String wallpaper = getString(2131558932);
        int dim = OmarchyUtils.dimIndex(s.wallpaperDim);
        // Dim index 1 and index 2 each get their own label. Every other index gets the third
        // label.
        m.addItem(wallpaper, dim != 1 ? dim != 2 ? getString(2131558574) : getString(2131558573) : getString(2131558572),
                new SettingsAction2(this, s, wallpaper, 1));
        m.addItem("OLED anti-burn-in drift", getString(s.antiBurnIn ? 2131558819 : 2131558774), new PluginToggleAction(this, s, 18));
        PluginToggleAction ca = new PluginToggleAction(this, s, 19);
        m.addItem("Ambilight / Bias lighting", s.ambilightMode, ca);
        return m;
    }

    public final MenuBuilder showHubMenu() {
        String hubv = LightSupport.prefs(this).getString("hub", "none");
        MenuBuilder m = new MenuBuilder(getString(2131558683));
        String hueitem = getString(2131558692);
        String hueMode = "hue".equals(hubv) ? "Philips Hue"
                : ("homeassistant".equals(hubv) ? "Home Assistant" : getString(2131558689));
        m.addItem(hueitem, hueMode, new LightsOptionAction(this, hubv, hueitem, 0));
        if ("hue".equals(hubv)) {
            SharedPreferences op = getApplicationContext().getSharedPreferences("omarchy_lights", 0);
            String bridgeip = op.getString("hue_ip", "");
            // The token is read from LightSupport.prefs, while the address and room are read from
            // "omarchy_lights". Both stores must be kept in step.
            boolean hasToken = !LightSupport.prefs(this).getString("hue_user", "").isEmpty();
            String room = op.getString("hue_group_name", "");
            String bridge = getString(2131558612);
            String address = getString(2131558613);
            String pairing = getString(2131558614);
            String roomLabel = getString(2131558611);
            m.addItem(bridge, "\u203a", new MainActionCallback(this, bridge, this, pairing, 0));
            m.addItem(address, bridgeip.isEmpty() ? "\u2014" : bridgeip, new StationTask(this, address, bridgeip, this, pairing, 0));
            // The pairing row appears only once a bridge address is set.
            if (!bridgeip.isEmpty()) {
                m.addItem(pairing, getString(hasToken ? 2131558616 : 2131558617), new MainActionCallback(this, bridgeip, this, roomLabel, 1));
                m.addSection(getString(2131558615));
            }
            // The room row depends only on the token. It can appear even when the address is
            // empty.
            if (hasToken) {
                m.addItem(roomLabel, room.isEmpty() ? "\u2014" : room, new StationTask(this, bridgeip, this, roomLabel, room));
            }
        } else if ("homeassistant".equals(hubv)) {
            addHomeAssistantItems(m, true);
        }
        // Home Assistant rows always appear. They are added in a second form after the hub choice
        // unless Home Assistant is the selected hub, and in that case a section follows instead.
        if (!"homeassistant".equals(hubv))
            addHomeAssistantItems(m, false);
        else
            m.addSection(getString(2131558682));
        // The leave-mode and related rows appear only once a hub other than "none" is chosen.
        if (!"none".equals(hubv)) {
            m.addItem(getString(2131558690), "\u203a", new MenuActionHandler(this, 8));
            String leave = getString(2131558685);
            String leaveMode = LightSupport.normalizeLeaveMode(getApplicationContext().getSharedPreferences("omarchy_lights", 0).getString("leave", ""));
            // Mode labels: "restore" and "keep" have their own labels. Any other normalized value
            // shows the third label.
            String leaveMode2 = leaveMode.equals("restore") ? getString(2131558688) : (leaveMode.equals("keep") ? getString(2131558686) : getString(2131558687));
            m.addItem(leave, leaveMode2, new LightsOptionAction(this, leaveMode, leave, 1));
            m.addItem(getString(2131558691), "\u203a", new MenuActionHandler(this, 9));
            m.addSection("\u2500\u2500");
            m.addItem(getString(2131558680), null, new MenuActionHandler(this, 10));
        }
        return m;
    }

    public final void applySettings(JsonHandler json) {
        // Settings are stored before rebinding, so contentRows sees the new values. The idle timer
        // restarts only after the rows are rebound.
        cachedSettings = TvSettings.update(this, json);
        contentRows.bind(cachedSettings, agentGrid);
        resetIdleTimer();
    }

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
                    // Skip rule for tuner inputs. The first tuner is always taken. A later tuner
                    // replaces it only if it is a system app and its id sorts lower by
                    // String.compareTo. Non-system tuners never replace an earlier pick.
                    if (inputId != null && (!system || info.getId().compareTo(inputId) >= 0)) {
                        continue;
                    }
                    inputId = info.getId();
                }
            }
        } catch (RuntimeException e) {}
        if (inputId == null) {
            return null;
        }
        Intent intent = new Intent("android.intent.action.VIEW")
                .setDataAndType(TvContract.buildChannelUriForPassthroughInput(inputId), "vnd.android.cursor.item/channel");
        // activeName must be non-null here. The intent is first pinned to that package. If the
        // package cannot handle it, the unpinned intent is used, and the method returns null when
        // nothing resolves.
        if (!activeName.isEmpty()) {
            Intent targeted = new Intent(intent).setPackage(activeName);
            if (targeted.resolveActivity(pm) != null) {
                return targeted;
            }
        }
        return intent.resolveActivity(pm) != null ? intent : null;
    }

    public final MenuBuilder buildRemoteMenu() {
        // An active pairing keeps its current code. Otherwise a fresh code is generated each time
        // the menu is built.
        String code = LinkService.pairActive ? LinkService.pairCode : null;
        if (code == null) {
            code = LinkService.generatePairCode();
        }
        List<PairedClient> peers = LinkService.getAgents();
        String ip = getLocalIpAddress();
        MenuBuilder m = new MenuBuilder(getString(2131558759));
        // Marks the remote menu as active until its onDismiss runner fires.
        activeMenuTag = "link";
        m.onDismiss = new MainActionRunner(this, 27);
        // The port is appended only when an address was found. Otherwise the placeholder string is
        // shown alone.
        m.addItem(getString(2131558723), ip == null ? getString(2131558809) : ip + ":47800", new SettingsMigrator(17));
        // The pair code must have at least 3 characters or substring throws. For example, "482913"
        // is shown as "482 913".
        m.addItem(getString(2131558696), code.substring(0, 3) + " " + code.substring(3),
                new SettingsMigrator(17));
        m.addItem(getString(2131558717), !peers.isEmpty()
                ? getString(2131558709, peers.size())
                : getString(2131558725), new SettingsMigrator(17));
        // One row per paired device.
        for (PairedClient peer : peers) {
            String id = peer.id;
            String sub = peer.user == null ? "" : " \u00b7 " + peer.user;
            LinkService server = LinkService.instance;
            // A peer counts as connected only while the server is running and its hub reports that
            // id as connected.
            String remain = getString(server != null && server.isServerRunning() && server.hub.isConnected(id)
                    ? 2131558707 : 2131558706);
            remain = remain + " \u00b7 " + getString(2131558700);
            m.addItem(Utils.appendTwo(new StringBuilder(), peer.name, sub), remain, new SettingWriter3(14, id));
        }
        m.addItem(getString(2131559026), getString(TvSettings.loadCached(this).castEnabled ? 2131558819 : 2131558774), new MenuActions(this, 22));
        LinkService live = LinkService.instance;
        int allowed;
        // With no running server the grant count is 0. The count is read while holding the grants
        // monitor.
        if (live != null && live.isServerRunning()) {
            GrantStore grants = live.hub.auth.grants;
            synchronized (grants) { allowed = grants.entries.size(); }
        } else {
            allowed = 0;
        }
        m.addItem(getString(2131558694), allowed == 0 ? "0" : (allowed + " \u00b7 " + getString(2131558700)), new SettingsMigrator(18));
        String[] toolProfiles = { "read", "notify", "control" };
        for (String profile : toolProfiles) {
            String zm = getString(2131558702) + " \u00b7 " + profile;
            m.addItem(zm, "\u203a", new AppActionHandler(12, this, profile));
        }
        m.addItem(getString(2131558718), describeLinkAddress(TvSettings.loadCached(this).tailscale), new MenuActions(this, 23));
        boolean hasTailscaleApp;
        try {
            getPackageManager().getPackageInfo("com.tailscale.ipn", 0);
            hasTailscaleApp = true;
        } catch (Exception e) {
            hasTailscaleApp = false;
        }
        m.addItem(getString(2131558719), getString(hasTailscaleApp ? 2131558721 : 2131558720), new MenuActions(this, 24));
        boolean webOn = TvSettings.loadCached(this).webSettings;
        m.addItem(getString(2131559121), getString(webOn ? 2131558819 : 2131558774), new MenuActions(this, 15));
        if (webOn) {
            m.addItem(getString(2131559120), "QR \u203a", new MenuActions(this, 16));
        }
        m.addItem(getString(2131558716), getString(TvSettings.loadCached(this).shareTheme ? 2131558819 : 2131558774), new MenuActions(this, 17));
        m.addItem(getString(2131558703), null, new MenuActions(this, 18));
        String fan = getString(2131558713);
        LinkService live2 = LinkService.instance;
        String fanMode = getString(live2 != null && live2.isServerRunning() && live2.listenAddress != null
                ? 2131558715 : 2131558714);
        m.addItem(fan, fanMode, new SettingsMigrator(17));
        m.addItem(getString(2131558701), profileLabel(TvSettings.loadCached(this).serverProfile), new MenuActions(this, 19));
        m.addItem(getString(2131558712), getString(OmarchyRemote.instance != null ? 2131558819 : 2131558774), new MenuActions(this, 20));
        String usage = getString(2131558724);
        AppOpsManager appOps = getSystemService(AppOpsManager.class);
        // Usage access counts as on only when the op is allowed (mode 0).
        int usageMode = appOps == null ? 2
                : appOps.checkOpNoThrow("android:get_usage_stats", android.os.Process.myUid(), getPackageName());
        m.addItem(usage, getString(usageMode == 0 ? 2131558819 : 2131558774), new MenuActions(this, 21));
        return m;
    }

    public final String describeLinkAddress(boolean tailscale) {
        // Off shows only the off label. When on but no tailnet address is known, the placeholder
        // is shown without a port.
        if (!tailscale) return getString(2131558774);
        LinkService live = LinkService.instance;
        InetAddress address = live != null ? live.findTailnetAddress() : null;
        String addr = address != null ? address.getHostAddress() : null;
        return getString(2131558819)
                + " \u00b7 " + (addr != null ? addr + ":47800" : getString(2131558809));
    }

    public final Intent findLiveTvIntent() {
        PackageManager pm = getPackageManager();
        ArrayList<String> cand = new ArrayList<>();
        if (!activeName.isEmpty())
            cand.add(activeName);
        for (String raw : getResources().getStringArray(2130771971)) {
            String pkg = raw.trim();
            if (!pkg.isEmpty() && !cand.contains(pkg))
                cand.add(pkg);
        }
        // Order of candidates: activeName first, then the resource list with entries trimmed,
        // blanks dropped and duplicates skipped. The first package that yields a resolvable intent
        // wins.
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
            // Per-package fallbacks in order: leanback launcher, then regular launcher, then an
            // activity named <package>.TvActivity. That last one is used only if it resolves.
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

    public final void showTextInputDialog(String title, String value, String hint, boolean password,
            Consumer onConfirmed) {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        // Secrets are never pre-filled.
        if (!password) {
            input.setText(value);
            // Puts the cursor after the pre-filled text.
            input.setSelection(input.getText().length());
        }
        input.setHint(hint);
        // Password fields use the password variation. Other fields suppress suggestions.
        int type = InputType.TYPE_CLASS_TEXT | (password
                ? InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setInputType(type);
        // Only OK passes the text to onConfirmed. Cancel just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogClickListener2(0, onConfirmed, input))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
