package com.dorravio.home;

import core.AgentAction;
import core.AgentGridAdapter;
import core.AppSettings;
import core.ChoiceAction;
import core.CompanionBubble;
import core.CompanionHost;
import core.CompatApp;
import core.CompatLaunchAction;
import core.ContentRows;
import core.EditorDoneListener;
import core.FeatureToggleAction;
import core.FlagToggleAction;
import core.GridLaunchAction;
import core.HomeAction;
import core.HomeHost;
import core.HomeTask;
import core.HostLink;
import core.LaunchAction;
import core.LauncherHost;
import core.LauncherItem;
import core.LauncherListener;
import core.LauncherView;
import core.MenuAction;
import core.MenuPopup;
import core.MenuSpec;
import core.NameDialogAction;
import core.PinnedItem;
import app.ui.PluginToggleAction;
import core.PopupRowClick;
import core.RacingSeries;
import core.SettingAction;
import core.SettingsIntentAction;
import core.SettingsRowAction;
import core.Shortcut;
import core.ShortcutAction;
import core.SlotAction;
import core.SlotAddAction;
import core.SlotMoveAction;
import core.TextPromptAction;
import core.Theme;
import core.TunnelAction;
import core.UrlPromptAction;

import secure.SecurePrefs;

import text.Concat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;
import java.util.HashSet;
import java.util.List;

public class MainActivity extends Activity implements HomeHost, LauncherHost, CompanionHost {

    /**
     * These labels pair by index with AppSettings.FEATURE_KEYS in buildFeaturesMenu. The loop
     * there runs over this array's length, so both arrays must list features in the same order,
     * and FEATURE_KEYS must be at least as long.
     */
    public static final int[] FEATURE_LABELS = {
        2131558986,
        2131558976,
        2131558985,
        2131558983,
        2131558984,
        2131558978,
        2131558981,
        2131558977,
        2131558982,
        2131558979,
        2131558980,
    };
    public TextView hintView;
    public float density;
    public ContentRows contentRows;
    public TextView titleView2;
    public boolean active;
    public String activeMenuTag;
    public long lastTimestamp;
    public FrameLayout container;
    public MenuPopup menuPopup;
    public LinearLayout menuContainer;
    public LauncherView launcherView;
    public boolean autoPlay;
    public AgentGridAdapter agentGrid;
    public RecyclerView recyclerView;
    public String lastSearch = "";
    public final HomeTask hideTask = new HomeTask(this, 2);
    public float baseSize;
    public int heldKeyCode = -1;
    public CompanionBubble companionBubble;
    public View overlayView;
    public final HashSet<String> selectedKeys = new HashSet<>();
    public GradientDrawable accentBorder;

    public final MenuSpec buildAppsMenu() {
        AppSettings s = AppSettings.get(this);
        MenuSpec menu = new MenuSpec(getString(2131558933));
        getString(2131558914);
        getString(2131558911);
        String shortcutsLabel = getString(2131558916);
        String labelsLabel = getString(2131558444);

        // Row i of kinds goes with enabled[i]. A new kind needs a matching flag at the same
        // position in both arrays, or labels and states drift apart.
        String[][] kinds = {
            {"term",    getString(2131559043)},
            {"weather", getString(2131559044)},
            {"pc",      getString(2131559042)},
            {"ai",      getString(2131559040)},
            {"deploys", getString(2131559041)},
            {"racing",  getString(2131559087)},
        };
        boolean[] enabled = {s.showTerm, s.showWeather, s.showPc, s.showAi, s.showDeploys, s.showRacing};
        for (int i = 0; i < kinds.length; i++) {
            final String kind = kinds[i][0];
            final String label = kinds[i][1];
            // Each action keeps the state shown when the menu was built. A fresh menu is needed to
            // reflect a change.
            final boolean on = enabled[i];
            menu.addItem(label, getString(on ? 2131558819 : 2131558774), new FeatureToggleAction(this, label, kind, on, 0));
        }
        final String statusLabel = getString(2131559088);
        final boolean raceOn = s.showRaceStatus;
        menu.addItem(statusLabel, getString(raceOn ? 2131558819 : 2131558774), new SettingAction(this, s, statusLabel, 12));
        // Per-series toggles, shown while racing or its status card is on.
        if (s.showRacing || raceOn) {
            // The indent and flag prefix make series rows read as nested under racing. The stored
            // key is sr[0].
            for (String[] sr : RacingSeries.ALL) {
                String key = sr[0];
                String label = "  🏁 " + sr[1];
                final boolean sOn = s.racingSeries.contains(key);
                menu.addItem(label, getString(sOn ? 2131558819 : 2131558774), new SettingsRowAction(this, label, key, sOn, s));
            }
        }

        String remoteUrl = s.remoteUrl;
        String remoteHost = remoteUrl.isEmpty() ? null : Uri.parse(remoteUrl).getHost();
        menu.addItem(getString(2131558881), remoteHost == null ? getString(2131558774) : remoteHost, new MenuAction(this, 13));

        List<Shortcut> shortcuts = s.shortcuts;
        // With no shortcuts a dash is shown, whatever shortcutsEnabled holds.
        menu.addItem(shortcutsLabel, shortcuts.isEmpty() ? "—" : getString(s.shortcutsEnabled ? 2131558819 : 2131558774),
                new SettingAction(this, s, shortcutsLabel, 13));
        menu.addItem(labelsLabel, getString("hide".equals(s.labelMode) ? 2131558443 : 2131558445),
                new SettingAction(this, s, labelsLabel, 14));
        // The note appears only when both apps and shortcuts are empty.
        if (s.apps.isEmpty() && shortcuts.isEmpty()) {
            menu.addNote(getString(2131559126));
        }
        return menu;
    }

    /**
     * If startIntentSafely reports failure, a short toast is shown instead.
     */
    public final void launch(Intent intent) { if (!startIntentSafely(intent)) Toast.makeText(this, 2131558772, 0).show(); }

    public final MenuSpec buildWireGuardMenu() {
        SharedPreferences p = getSharedPreferences("dorravio", 0);
        // Falls back to "wg0" when no tunnel name is saved.
        String tunnel = p.getString("wg_tunnel", "wg0");
        boolean installed = false;
        // Any failure looking up the package counts as not installed. The connect, disconnect and
        // open rows are still added; only their right-hand text changes.
        try { getPackageManager().getPackageInfo("com.wireguard.android", 0); installed = true; }
        catch (Exception ignored) {}

        MenuSpec menu = new MenuSpec("WireGuard VPN");
        menu.addNote("Official WireGuard app · enable Advanced → Allow remote control apps");
        menu.addItem("Tunnel name", tunnel, new MenuAction(this, 11));
        menu.addItem(Concat.finish(new StringBuilder("Connect ("), tunnel, " up)"), installed ? "▶" : "install app",
                new TunnelAction(0, this, tunnel));
        menu.addItem(Concat.of("Disconnect (", tunnel, " down)"), installed ? "■" : "install app",
                new TunnelAction(1, this, tunnel));
        menu.addItem("Open WireGuard app", installed ? "›" : "not installed", new MenuAction(this, 12));
        return menu;
    }

    /**
     * Hides the bubble first. The direct screen is used only when the mode is not "ask", the link
     * is not busy and the direct screen reports itself available. Otherwise the chat screen opens.
     * Both receive the voice flag.
     */
    public final void openCompanion(boolean voice) {
        if (companionBubble != null) companionBubble.setShown(false);
        if (!"ask".equals(AppSettings.get(this).companionMode) && !HostLink.isBusy() && GrokbotDirectActivity.isAvailable(this))
            launch(new Intent(this, GrokbotDirectActivity.class).putExtra("voice", voice));
        else launch(new Intent(this, CompanionChatActivity.class).putExtra("voice", voice));
    }

    /**
     * Works on a copy of slotOrder, so the actions get a list they can change without touching the
     * settings list directly. idx is -1 when the slot is not in the order. For example, with order
     * [1,3,2], slot 3 offers up, down and remove, while slot 5 offers only add. Slot 1 is never
     * offered for removal here.
     */
    public final MenuSpec buildSlotMenu(final int slot) {
        AppSettings s = AppSettings.get(this);
        final java.util.ArrayList<Integer> order = new java.util.ArrayList<>(s.slotOrder);
        final int idx = order.indexOf(slot);
        MenuSpec menu = new MenuSpec(s.slotName(slot));
        if (idx > 0)
            menu.addItem(getString(2131559140), null, new SlotMoveAction(this, slot, order, idx, 0));
        if (idx >= 0 && idx < order.size() - 1)
            menu.addItem(getString(2131559141), null, new SlotMoveAction(this, slot, order, idx, 1));
        if (slot != 1 && idx >= 0)
            menu.addItem(getString(2131559135), null, new SlotMoveAction(this, slot, order, idx, 2));
        if (idx < 0)
            menu.addItem(getString(2131559144), null, new SlotAddAction(this, slot, order, 2));
        menu.addItem(getString(2131559142), null, new SlotAction(this, slot, 7));
        return menu;
    }

    /**
     * Closes the launcher and any open popup so neither stays up behind the new screen.
     */
    public final void startVoiceAsk() {
        if (launcherView != null) launcherView.close();
        if (menuPopup != null && menuPopup.window.isShowing()) menuPopup.dismiss();
        launch(new Intent(this, AskActivity.class).putExtra("voice", true));
    }

    public final void showLauncher() {
        // Only one launcher view may exist. The field is set before the view is added, so a second
        // call returns here.
        if (launcherView != null) return;
        java.util.ArrayList<LauncherItem> items = new java.util.ArrayList<>();
        String built = getString(2131559069);
        for (int i = 0; i < agentGrid.items.size(); i++) {
            final int pos = i;
            items.add(new LauncherItem(agentGrid.getLabelAt(i), built, new AgentAction(this, pos, 3)));
        }
        AppSettings s = AppSettings.get(this);
        // Titles already listed, so compatibility entries are not added twice.
        java.util.HashSet<String> have = new java.util.HashSet<>();
        for (LauncherItem it : items) have.add(it.title.toLowerCase(java.util.Locale.ROOT));
        for (CompatApp app : AppSettings.COMPAT_APPS) {
            // For this id, the extra web entry is always added. Only the plain app entry is
            // skipped when its name is already listed.
            if ("grok-bot".equals(app.id)) {
                if (!have.contains(app.name.toLowerCase(java.util.Locale.ROOT)))
                    items.add(new LauncherItem(app.name, built, new LaunchAction(this, 8)));
                items.add(new LauncherItem("Grok Web (grok.com)", built, new CompatLaunchAction(this, app, 0)));
            } else if (!have.contains(app.name.toLowerCase(java.util.Locale.ROOT))) {
                items.add(new LauncherItem(app.name, built, new CompatLaunchAction(this, app, 1)));
            }
        }
        items.add(new LauncherItem("X (x.com)", built, new LaunchAction(this, 17)));
        if (!s.pinnedItems.isEmpty()) {
            java.util.ArrayList<String> labels = new java.util.ArrayList<>();
            // Collects at most the first four pinned labels. The grid entry is added only when at
            // least two were collected.
            for (PinnedItem t : s.pinnedItems) if (labels.size() < 4) labels.add(t.label);
            if (labels.size() > 1) items.add(new LauncherItem("▦ " + getString(2131559090), built, new GridLaunchAction(this, labels, 0)));
        }
        int hlConn = HostLink.instance != null && HostLink.instance.isConnected() ? HostLink.instance.session.peers().size() : 0;
        // The peer entry appears only while connected with at least one peer. Its label shows the
        // peer count.
        if (hlConn > 0)
            items.add(new LauncherItem(
                    "● " + getString(2131559089)
                            + " (" + (HostLink.instance != null && HostLink.instance.isConnected() ? HostLink.instance.session.peers().size() : 0) + ")",
                    built, new LaunchAction(this, 18)));
        if (s.omastormEnabled)
            items.add(new LauncherItem("⛈ Omastorm (radar)", built, new LaunchAction(this, 20)));
        items.add(new LauncherItem(
                "\uD83D\uDD79 DorraVio Arcade (V-HOLD · RICE WARS · FORK BOMB)", built, new LaunchAction(this, 21)));
        items.add(new LauncherItem("\uD83C\uDFAC Cinemarchy (Media, Streaming, Live TV & Snippets)",
                getString(2131558555), new LaunchAction(this, 22)));
        items.add(new LauncherItem("♫ Radiomarchy (Omarchy Radio · songs, Omarchy Stories, fractals)", getString(2131558853), new HomeTask(this, 19)));
        items.add(new LauncherItem("✦ Radiomarchy demo (fractals + music)", getString(2131558853), new HomeTask(this, 21)));
        // GrokBot Office is listed only while its "office" preference is enabled.
        if (getSharedPreferences("office", 0).getBoolean("enabled", false))
            items.add(new LauncherItem("\uDB81\uDEA9 GrokBot Office (your Grok Bot bots at their desks)", getString(2131558589), new HomeTask(this, 23)));
        items.add(new LauncherItem("Aquarium Screensaver (Omarchy Cyber-TUI Ocean)", getString(2131558762), new HomeTask(this, 24)));
        items.add(new LauncherItem("> grok bot", getString(2131558589), new HomeTask(this, 27)));
        items.add(new LauncherItem(getString(2131558472), getString(2131558589), new LaunchAction(this, 1)));
        items.add(new LauncherItem(getString(2131558589), getString(2131559071), new LaunchAction(this, 3)));
        if (s.shortcutsEnabled) for (Shortcut shortcut : s.shortcuts) {
            final Shortcut target = shortcut;
            items.add(new LauncherItem(shortcut.label, getString(2131559070), new ShortcutAction(this, target, 0)));
        }
        if (s.extraEntryEnabled) items.add(new LauncherItem(getString(2131559010), getString(2131559070), new LaunchAction(this, 5)));
        // The launcher's Wi-Fi entry reads hintView's text on the next line, so this refresh has
        // to come first or the entry shows a stale network name.
        updateNetworkLabel();
        items.add(new LauncherItem("Wi-Fi: " + hintView.getText().toString(), getString(2131559072), new LaunchAction(this, 7)));
        String settingsCategory = getString(2131559071);
        items.add(new LauncherItem(getString(2131559064), settingsCategory, new LaunchAction(this, 12)));
        items.add(new LauncherItem(getString(2131559062), settingsCategory, new LaunchAction(this, 15)));
        // Each pair is a string resource id followed by a Settings action. The casts below rely on
        // that order.
        for (Object[] o : new Object[][]{
                {2131559055, Settings.ACTION_SETTINGS},
                {2131559063, Settings.ACTION_WIRELESS_SETTINGS},
                {2131559057, Settings.ACTION_BLUETOOTH_SETTINGS},
                {2131559060, Settings.ACTION_DISPLAY_SETTINGS},
                {2131559065, Settings.ACTION_SOUND_SETTINGS},
                {2131559056, Settings.ACTION_APPLICATION_SETTINGS},
                {2131559066, Settings.ACTION_INTERNAL_STORAGE_SETTINGS},
                {2131559058, Settings.ACTION_DATE_SETTINGS},
                {2131559061, Settings.ACTION_DREAM_SETTINGS},
                {2131559059, Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS},
                {2131559054, Settings.ACTION_DEVICE_INFO_SETTINGS}}) {
            final String act = (String) o[1];
            items.add(new LauncherItem(getString((Integer) o[0]), settingsCategory, new SettingsIntentAction(this, act, 24)));
        }
        // Needs contentRows and container already set. The list is complete at this point, and
        // entries keep the order they were added in.
        launcherView = new LauncherView(this, contentRows.scale, items, new LauncherListener(this));
        container.addView(launcherView, new FrameLayout.LayoutParams(-1, -1));
        // Opens collapsed with focus in the search field, so typing filters right away.
        launcherView.expanded = false;
        launcherView.searchField.requestFocus();
    }

    /**
     * Slots in slotOrder come first, with their counts. Ids 1 to 5 that are missing from the order
     * follow, marked off.
     */
    public final MenuSpec buildSlotsMenu() {
        AppSettings s = AppSettings.get(this);
        MenuSpec menu = new MenuSpec(getString(2131558934));
        String slotsLabel = getString(2131559137);
        menu.addItem(slotsLabel, getString(s.slotsOn ? 2131559138 : 2131559139),
                new SettingAction(this, s, slotsLabel, 21));
        for (int id : s.slotOrder) {
            menu.addItem(s.slotName(id), String.valueOf(s.slotCount(id)), new SlotAction(this, id, 1));
        }
        for (int i = 1; i <= 5; i++) {
            if (!s.slotOrder.contains(i)) {
                menu.addItem(s.slotName(i), getString(2131558774), new SlotAction(this, i, 2));
            }
        }
        menu.addItem(getString(2131559143), null, new HomeAction(this, 9));
        menu.addNote(getString(2131559136));
        return menu;
    }

    /**
     * Stroke width is borderScale times density, rounded, never below 1 px. For example, 0.4 × 2.0
     * gives 1 px, and 1.5 × 2.0 gives 3 px. The stroke colour is read from the theme at call time.
     */
    public final GradientDrawable borderDrawable(int color) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        int px = Math.max(1, Math.round(AppSettings.get(this).borderScale * density));
        g.setStroke(px, Theme.current().borderColor);
        return g;
    }

    /**
     * Every resource lookup in this activity goes through the wrapped context.
     */
    @Override
    public final void attachBaseContext(Context base) { super.attachBaseContext(AppSettings.wrap(base)); }

    public final void addLightsItems(MenuSpec menu, boolean hasEntity) {
        String url = getApplicationContext().getSharedPreferences("omarchy_lights", Context.MODE_PRIVATE)
                .getString("ha_url", "");
        String entities = getApplicationContext().getSharedPreferences("omarchy_lights", Context.MODE_PRIVATE)
                .getString("ha_entities", "");
        // Only the token's presence is checked. The row shows a mask, never the value.
        boolean hasToken = !SecurePrefs.of(this).getString("ha_token", "").isEmpty();
        final String ttl1 = getString(2131558601);
        final String ttl2 = getString(2131558600);
        final String ttl3 = getString(2131558598);
        menu.addItem(ttl1, url.isEmpty() ? "—" : url, new UrlPromptAction(this, ttl1, url, this, ttl2, 2));
        menu.addItem(ttl2, hasToken ? "••••••" : "—", new SettingsRowAction(this, this, ttl2, ttl3, hasEntity));
        // The entities row is added only when hasEntity is true.
        if (hasEntity) {
            menu.addItem(ttl3, entities.isEmpty() ? "—" : entities, new TextPromptAction(this, ttl3, entities, this));
        }
    }

    public final MenuSpec buildPluginsMenu() {
        AppSettings s = AppSettings.get(this);
        String yes = getString(2131558819);
        String no = getString(2131558774);
        MenuSpec menu = new MenuSpec("Plugins · v2.13 Sandbox");
        menu.addNote("Declarative JSON plugins · MIT credited · zero ADB/shell access");
        final boolean spx = s.spacexEnabled;
        menu.addItem("SpaceX TV (com.example.spacex-tv)", spx ? yes : no,
                new PluginToggleAction(this, s, 0));
        menu.addItem("Open SpaceX TV launches & streams", "🚀 ›", new MenuAction(this, 3));
        final boolean radio = s.radioEnabled;
        menu.addItem("Radio (com.dorravio.radio) · mini player", radio ? yes : no,
                new PluginToggleAction(this, s, 1));
        // The radio sub-rows appear only while the radio plugin is enabled.
        if (radio) {
            menu.addItem("Radio · play / pause key", s.radioKey,
                    new PluginToggleAction(this, s, 2));
            // Reads allowHttp from the "radio" plugin object. It counts as off when that object is
            // absent.
            final boolean sh = AppSettings.plugins(this).optJSONObject("radio") != null
                    && AppSettings.plugins(this).optJSONObject("radio").optBoolean("allowHttp");
            menu.addItem("Radio · allow http:// streams from the internet", sh ? yes : no,
                    new FlagToggleAction(this, sh, 5));
            menu.addItem("Radio · stations", "☰ ›", new MenuAction(this, 4));
        }
        final boolean gc = s.companionTvEnabled;
        menu.addItem("Grok Bot Companion (TV) · experimental (@example-dev-a, MIT)", gc ? yes : no,
                new PluginToggleAction(this, s, 3));
        menu.addItem("Open Grok Bot Companion (TV)", "[ ◉ ◉ ] ›", new MenuAction(this, 5));
        String effectLabel = getString(2131558835);
        String[] am = {"off", "light", "strong"};
        String cam = s.effectLevel;
        // "light" and "strong" have their own labels. Any other value shows the off text.
        String val = "light".equals(cam) ? getString(2131558562)
                : ("strong".equals(cam) ? getString(2131558563) : getString(2131558774));
        menu.addItem(effectLabel, val, new ChoiceAction(this, am, s, effectLabel, 2));
        final boolean ot = s.omastormEnabled;
        menu.addItem("Omastorm (@example-dev-b, MIT)", ot ? yes : no, new PluginToggleAction(this, s, 4));
        // The open row exists only while the plugin is enabled.
        if (ot) menu.addItem(getString(2131558817), "⛈ ›", new MenuAction(this, 1));
        menu.addItem("\uD83D\uDD79 OmarchyTV Arcade", "V-HOLD · RICE WARS · FORK BOMB ›", new MenuAction(this, 2));
        return menu;
    }

    public final void addPopupRow(LinearLayout menu, PopupWindow menuWindow, int iconRes, String label, int kind,
                   Runnable action) {
        View row = getLayoutInflater().inflate(2131361798, menu, false);
        // Theme is applied before the row's own icon, label and visibility are set.
        Theme.apply(row);
        ((ImageView) row.findViewById(2131230797)).setImageResource(iconRes);
        ((TextView) row.findViewById(2131230845)).setText(label);
        TextView meta = row.findViewById(2131230827);
        View chevron = row.findViewById(2131230789);
        // Kind 0 shows the meta text and chevron, and kind 2 shows the meta text only. Every other
        // kind hides both.
        if (kind == 0) {
            meta.setText(2131558556);
            chevron.setVisibility(View.VISIBLE);
        } else if (kind == 2) {
            meta.setText(2131558773);
            chevron.setVisibility(View.GONE);
        } else {
            meta.setVisibility(View.GONE);
            chevron.setVisibility(View.GONE);
        }
        row.setOnClickListener(new PopupRowClick(6, menuWindow, action));
        menu.addView(row);
    }

    public final void showNameDialog(boolean user) {
        AppSettings s = AppSettings.get(this);
        EditText field = new EditText(this);
        field.setText(user ? s.hostName : s.userName);
        // Places the cursor after the current name.
        field.setSelection(field.getText().length());
        field.setHint(user ? "dorravio" : "user");
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Names are capped at 16 characters.
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        String title = getString(user ? 2131558917 : 2131558918);
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this)
                .setTitle(title)
                .setView(field)
                .setPositiveButton(android.R.string.ok, new NameDialogAction(this, field, user, title, 2))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // Single line plus the Done action lets the editor listener close the dialog from the
        // keyboard.
        field.setSingleLine(true);
        field.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Moving down from the field lands on the positive button.
        field.setNextFocusDownId(android.R.id.button1);
        field.setOnEditorActionListener(new EditorDoneListener(dialog, 4));
        dialog.show();
    }

    public final MenuSpec buildFeaturesMenu() {
        final AppSettings s = AppSettings.get(this);
        MenuSpec menu = new MenuSpec(getString(2131558987));
        for (int i = 0; i < FEATURE_LABELS.length; i++) {
            final String key = AppSettings.FEATURE_KEYS[i];
            final String label = getString(FEATURE_LABELS[i]);
            final boolean on = s.isFeatureEnabled(key);
            menu.addItem(label, getString(on ? 2131558819 : 2131558774),
                    new FeatureToggleAction(this, label, key, on, 1));
        }
        return menu;
    }
}
