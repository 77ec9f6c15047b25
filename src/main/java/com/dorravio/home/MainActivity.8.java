package com.dorravio.home;

import app.config.OrderComparator;
import app.config.Utils;

import ui.AgentController;
import app.ui.AppActionHandler;
import app.ui.AppListAdapter;
import app.ui.BlinkTask;
import app.ui.ChatSendListener;
import app.ui.CommandRunnable2;
import app.ui.DockOrderWriter;
import app.ui.FocusOnIdleListener;
import app.ui.ItemEventListener;
import app.ui.LayoutPickerAction;
import app.ui.LinkService;
import app.ui.MainActivityTask;
import app.ui.MainMenuActions;
import app.ui.Marker;
import app.ui.MenuBuilder;
import app.ui.Navigator;
import app.ui.NetworkChangeCallback;
import app.ui.OmarchyUtils;
import app.ui.OptionsDialogListener;
import app.ui.PlaylistBundle;
import app.ui.PluginToggleAction;
import app.ui.SettingWriter3;
import app.ui.SettingsAction;
import app.ui.SettingsActionHandler;
import app.ui.SettingsSaveListener;
import app.ui.TaskRunnable2;
import app.ui.ThemePalette;
import app.ui.TvInputComparator;
import app.ui.TvSettings;
import app.ui.TypewriterText;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import v0.P_2;
import v0.f0_2;

public class MainActivity extends Activity implements ItemEventListener, Marker, Navigator {

    // ── State ────────────────────────────────────────────────────────

    public static int columnCount = 4;
    public static int lastSelectedIndex = 0;
    public static String lastGrokMessage;
    public static String pendingText;
    public static int savedDisplayMode = 1;
    public static WeakReference activityRef;
    public static final int[] stringIds = {2131558986, 2131558976, 2131558985, 2131558983, 2131558984, 2131558978,
            2131558981, 2131558977, 2131558982, 2131558979, 2131558980};
    public LinearLayout bottomBar;
    public ArrayList menuEntries;
    public AgentController contentRows;
    public FadeTopFrame fadeTop;
    public TvSettings cachedSettings;
    public String lastLabel;
    public String bannerText;
    public AppListAdapter agentGrid;
    public RecyclerView recyclerView;
    public FrameLayout container;
    public FocusFrameView focusFrame;
    public View mainView;
    public boolean hasFocus;
    public View headerView;
    public boolean resumed;
    public TextView statusText;
    public boolean ready;
    public float density;
    public TextView titleView2;
    /**
     * Bound to the main looper, so posted work always runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final NetworkChangeCallback deferredAction = new NetworkChangeCallback(2, this);
    public final BlinkTask delayedRefresh = new BlinkTask(this, 0);
    public final BlinkTask dpadDownListener = new BlinkTask(this, 1);

    // ── Drag & Drop ─────────────────────────────────────────────
    public int focusedIndex = -1;
    /**
     * Always within 1..5 once set through setDisplayMode.
     */
    public int currentMode = 1;
    public final ArrayList history = new ArrayList<>();

    // ── Menu system ────────────────────────────────────

    public final MenuBuilder buildSettingsMenu2() {
        // Every label below is read from this snapshot when the menu is built, so the menu has to
        // be rebuilt to show changed values.
        final TvSettings s = TvSettings.loadCached(this);
        final String[] ART_MODES = {
            "pulse", "radiomarchy", "aquarium", "aquarium-classic", "omarchy-tv", "omarchy", "cinemarchy", "original"
        };
        final String[] SIZE_MODES = {"small", "medium", "large"};
        String title_saver       = getString(R.string.pref_title_saver);
        String title_imagesize   = getString(R.string.pref_title_imagesize);
        String title_clock       = getString(R.string.st_clock);
        MenuBuilder menu = new MenuBuilder(getString(2131558762));
        menu.addItem(getString(R.string.pref_summary_workspace),
            null, new MainMenuActions(this, 6));

        // ── Mode ──
        menu.addItem(title_saver,
            getVariantLabel(s.screensaverArt),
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

        // Rows added inside these conditions make the menu length depend on the current settings.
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
        // Any size other than "small" or "large" is shown as medium.
        menu.addItem(title_imagesize,
            getString("small".equals(size) ? R.string.pref_size_small
                : "large".equals(size) ? R.string.pref_size_large : R.string.pref_size_medium),
            new SettingsActionHandler(this, SIZE_MODES, s, title_imagesize, 7));

        // ── Speed ──
        String[] SPEED_MODES = {"slow", "normal", "fast"};
        String titleSpeed = getString(R.string.pref_title_speed);
        String speed = s.speed;
        // Any speed other than "slow" or "fast" is shown as normal.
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
        String titleFeeds = getString(2131558734);
        String titleFeedsSecondary = getString(2131558735);
        String titleFeedsDelivery = getString(2131558740);
        menu.addItem(titleFeeds,
            getString(s.feedsEnabled ? R.string.on : R.string.off),
            new SettingsAction(this, s, titleFeeds, 16));
        // The two leading spaces mark a sub-row of the feeds toggle; the action still gets the
        // plain title.
        menu.addItem("  " + titleFeedsSecondary,
            getString(s.feedsSecondary ? R.string.on : R.string.off),
            new SettingsAction(this, s, titleFeedsSecondary, 17));
        String[] DELIVERY_MODES = {"off", "notify", "api"};
        String deliveryLabel = Utils.concat("  ", titleFeedsDelivery);
        String delivery = s.feedsDelivery;
        // Any delivery other than "api" or "notify" is shown as off.
        menu.addItem(deliveryLabel,
            "api".equals(delivery) ? getString(2131558741)
                : "notify".equals(delivery) ? getString(2131558746) : getString(R.string.off),
            new SettingsActionHandler(this, DELIVERY_MODES, s, titleFeedsDelivery, 3));
        menu.addItem("  Omastorm radar",
            getString(s.radarEnabled ? R.string.on : R.string.off),
            new PluginToggleAction(this, s, 6));
        menu.addItem("  GitHub",
            getString(s.githubEnabled ? R.string.on : R.string.off),
            new PluginToggleAction(this, s, 7));
        menu.addItem("Aquarium ST3 Synth Audio",
            getString(s.synthAudio ? R.string.on : R.string.off),
            new PluginToggleAction(this, s, 8));

        // ── Trigger (idle delay) ──
        Integer[] IDLE_OPTS = {60, 150, 300, 600, 0};
        String title_trig = getString(R.string.pref_title_trigger);
        int curIdle = s.idleSec;
        String curIdleLabel;
        // Whole minutes print without decimals, e.g. 300 gives "5 min" and 150 gives "2.5 min",
        // with the default locale's decimal separator.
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
        // The customise row appears only while the system screensaver gate is on.
        if (ssOn) {
            menu.addItem(getString(R.string.pref_title_ss_customise),
                null, new MainMenuActions(this, 7));
        }

        return menu;
    }

    public final void setViewVisible(View v, boolean visible) {
        int vis = visible ? View.VISIBLE : View.GONE;
        // Unchanged visibility returns early, so no follow-up task is posted.
        if (v.getVisibility() == vis) return;
        v.setVisibility(vis);
        // The follow-up task is posted only while the activity lacks window focus.
        if (!hasFocus) handler.post(new TaskRunnable2(14, this, v));
    }

    /** Returns the registered remotes that are currently connected. */
    public final ArrayList getConnectedGamepads() {
        List<PlaylistBundle> remotes = OmarchyUtils.loadRemotes(this);
        ArrayList<PlaylistBundle> connected = new ArrayList<>();
        int[] deviceIds = InputDevice.getDeviceIds();
        // One physical remote can report several input device ids, so matches are de-duplicated;
        // order follows the device id list.
        for (int id : deviceIds) {
            InputDevice dev = InputDevice.getDevice(id);
            // An id can disappear between getDeviceIds and getDevice, which then yields null.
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
        // Reloaded after the write so the bound rows show the stored, clipped text.
        cachedSettings = TvSettings.loadCached(this);
        if (contentRows != null) contentRows.bind(cachedSettings, agentGrid);
    }

    /** Prompts for the routine's sender key or its webhook URL. */
    public final void showGrokCredentialDialog(boolean rotateKey) {
        SharedPreferences p = getSharedPreferences("grokbot_direct", MODE_PRIVATE);
        EditText edit = new EditText(this);
        edit.setSingleLine(true);
        // A new key is typed into an empty masked field; the stored key is never prefilled.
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
        // Out-of-range modes are ignored; a mode missing from the workspace order falls back to 1.
        if (mode < 1 || mode > 5) return;
        TvSettings ordered = TvSettings.loadCached(this);
        if (!ordered.workspaceOrder.contains(mode)) mode = 1;
        currentMode = mode;
        // Also kept in the static field so the mode outlives this instance.
        savedDisplayMode = mode;
        contentRows.showPage(mode);
        fadeTop.setVisibility(View.GONE);
    }

    public final void commitPendingOrder(boolean commit) {
        // Read before the reset below; the hint is reset even when no reorder was pending.
        int cached = contentRows.tileIndex;
        contentRows.tileIndex = -1;
        contentRows.updateHint();
        contentRows.appHint.setText(contentRows.getContext().getString(R.string.multi_hint,
            contentRows.settings != null ? contentRows.settings.workspaceOrder.size() : 5));
        if (cached < 0) return;

        if (commit) {
            ArrayList<String> shortcutKeys = agentGrid.getItemKeys();
            // The first columnCount keys form the dock, the rest the drawer: with columnCount 4
            // and 10 keys, 4 and 6; with 3 keys, all 3 go to the dock and the drawer is empty.
            int split = Math.min(columnCount, shortcutKeys.size());
            ArrayList<String> top1 = new ArrayList<>(shortcutKeys.subList(0, split));
            ArrayList<String> bottom1 = new ArrayList<>(shortcutKeys.subList(split, shortcutKeys.size()));
            cachedSettings = TvSettings.update(this, new DockOrderWriter(top1, bottom1, 0));
            Toast.makeText(this, R.string.pref_ordered, Toast.LENGTH_SHORT).show();
        } else {
            if (menuEntries != null) {
                AppListAdapter adapt = agentGrid;
                // Cancelling restores the snapshot order kept in menuEntries; without a snapshot
                // nothing is re-sorted.
                Collections.sort(adapt.items, new OrderComparator(2, menuEntries));
                adapt.refresh();
                Toast.makeText(this, R.string.pref_order_cancelled, Toast.LENGTH_SHORT).show();
            }
        }
        // Cleared on every path, so the next reorder takes a fresh snapshot.
        menuEntries = null;
        contentRows.bind(TvSettings.loadCached(this), agentGrid);
    }

    public final void finishMoveMode(boolean success) {
        int fromIdx = focusedIndex;
        if (fromIdx < 0) return;
        // Reset first, so a second call during the same move returns early.
        focusedIndex = -1;
        titleView2.setVisibility(View.GONE);
        // The bottom bar stays visible only while history has entries.
        bottomBar.setVisibility(history.isEmpty() ? View.GONE : View.VISIBLE);
        focusFrame.setMoving(false);
        if (success) {
            ArrayList<String> finalItems = agentGrid.getItemKeys();
            int dockCount = Math.min(columnCount, finalItems.size());
            ArrayList<String> dock = new ArrayList<>(finalItems.subList(0, dockCount));
            ArrayList<String> drawer = new ArrayList<>(finalItems.subList(dockCount, finalItems.size()));
            cachedSettings = TvSettings.update(this, new DockOrderWriter(dock, drawer, 1));
            Toast.makeText(this, R.string.pref_ordered, Toast.LENGTH_SHORT).show();
            // Refocuses the original position; scrollToChannel clamps it.
            scrollToChannel(fromIdx);
        } else {
            if (menuEntries != null) {
                // The key is read before sorting, because after the sort fromIdx may point at a
                // different tile.
                String key = agentGrid.getComponentName(fromIdx);
                AppListAdapter adapt = agentGrid;
                Collections.sort(adapt.items, new OrderComparator(2, menuEntries));
                adapt.refresh();
                Toast.makeText(this, R.string.pref_order_cancelled, Toast.LENGTH_SHORT).show();
                // Posted so focus is restored after the re-sorted list is laid out.
                recyclerView.post(new CommandRunnable2(0, this, key));
            }
        }
        menuEntries = null;
    }

    // ── Help panels ────────────────────────────────────────────────

    public final void showLicenseNotice() {
        View v = getLayoutInflater().inflate(R.layout.dialog_notice, null, false);
        ThemePalette.applyTheme(v);
        TextView body = v.findViewById(R.id.notice_body);
        String version = "";
        // The version stays empty if the package lookup fails.
        try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception ignored) {}
        StringBuilder notice = new StringBuilder(getString(R.string.about_body, version)).append("\n\n");
        // Append the bundled NOTICE file; a missing asset is tolerated.
        try (InputStream is = getAssets().open("licenses/NOTICE.txt")) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[4096];
            // read returns -1 at the end, which ends the loop.
            for (int n; (n = is.read(tmp)) > 0; ) buf.write(tmp, 0, n);
            // Decoded only after the whole file is buffered, so a multi-byte UTF-8 character split
            // across two 4096-byte reads stays intact.
            notice.append(new String(buf.toByteArray(), java.nio.charset.StandardCharsets.UTF_8));
        } catch (IOException ignored) {}
        body.setText(notice);
        // Sizes are in dp, so at density 2.0 the popup is 1440 by 840 pixels.
        PopupWindow popup = new PopupWindow(v, (int)(720 * density), (int)(420 * density), true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 0 turns off the window's open and close animation.
        popup.setAnimationStyle(0);
        popup.showAtLocation(container, Gravity.CENTER, 0, 0);
        // Focus the close button.
        v.findViewById(R.id.notice_ok).requestFocus();
    }

    // ── Focus helpers ─────────────────────────────────────────────

    public final void focusChannelAt(int index) {
        f0_2 h = recyclerView.G(index);
        if (h != null) {
            View tile = h.a.findViewById(R.id.tile);
            if (tile != null) {
                // requestFocus on a tile that already has focus triggers no focus change, so the
                // activation is called directly.
                if (tile.isFocused()) activateFocused(tile, index);
                else tile.requestFocus();
            }
        } else {
            recyclerView.f0(index);
            // Posted so the follow-up runs after the call above has been handled.
            recyclerView.post(new MainActivityTask(this, index, 1));
        }
    }

    /** Shows the Grok Bot companion dialog with a question field. */
    public final void showGrokBotDialog() {
        TvSettings tv = TvSettings.loadCached(this);
        final EditText edit = new EditText(this);
        edit.setSingleLine(true);
        // Relay mode needs both a non-empty short name and a connected PC; otherwise the default
        // name and wording are used.
        boolean relay = tv.grokbotShortName != null && !tv.grokbotShortName.isEmpty()
                && LinkService.isPcConnected();
        String shortName = relay ? tv.grokbotShortName : "Grok Bot";
        edit.setHint(relay ? Utils.concat("Ask ", shortName, " on the PC companion…") : "Ask Grok Bot…");

        String status = relay
            ? Utils.append(new StringBuilder("Mirroring ").append(shortName)
                    .append(" from @exampledev's Agent Desktop on the PC ("),
                "relay".equals(tv.grokbotMode) ? "replies come back here" : "replies stay in the desktop bubble",
                ").")
            : "Not linked to the desktop companion: questions open the Ask screen."
              + " Install omarchy-link and @exampledev's companion on the PC to mirror the bot here.";
        StringBuilder info = new StringBuilder();
        // The last message line is added only when one is stored.
        info.append(tv.grokbotMessage != null && !tv.grokbotMessage.isEmpty()
                ? Utils.concat("Last: ", tv.grokbotMessage, "\n\n") : "")
            .append(status)
            .append("\n\nBuilt for @exampledev's Agent Desktop v0.3.3 (MIT)");
        String companion = "";
        // The companion version is shown only in relay mode and when it is known.
        if (relay && tv.grokbotVersion != null && !tv.grokbotVersion.isEmpty()) {
            companion = Utils.concat(" · companion v", tv.grokbotVersion);
        }
        String message = Utils.append(info, companion, " · built for v0.2.0.");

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
        // An empty list has no valid index, so nothing is focused.
        if (agentGrid.items.size() == 0) return;
        // Clamps into the list, e.g. with 12 items 15 becomes 11 and -3 becomes 0.
        int clamped = Math.max(0, Math.min(index, agentGrid.items.size() - 1));
        f0_2 h = recyclerView.G(clamped);
        if (h != null) {
            View tile = h.a.findViewById(R.id.tile);
            if (tile == null) return;
            if (tile.isFocused()) activateFocused(tile, clamped);
            else tile.requestFocus();
        } else {
            // The listener is registered with the clamped index before the scroll starts.
            recyclerView.i(new FocusOnIdleListener(clamped));
            // Smooth scroll through the layout manager, unless layout is suppressed.
            RecyclerView rv = recyclerView;
            if (!rv.x) {
                P_2 layoutManager = rv.n;
                if (layoutManager == null) {
                    Log.e("RecyclerView",
                        "Cannot smooth scroll without a LayoutManager set. Call setLayoutManager with a non-null argument.");
                } else {
                    layoutManager.u0(rv, clamped);
                }
            }
        }
    }

    // ── Input source ────────────────────────────────────────────────

    public final void showInputSourceMenu() {
        View anchor = findViewById(R.id.row_header);
        View popupView = getLayoutInflater().inflate(R.layout.dialog_inputsource, container, false);
        ThemePalette.applyTheme(popupView);
        LinearLayout menu = popupView.findViewById(R.id.input_menu);

        // At least 150 dp, or the anchor's width if wider; widened again to the content once the
        // rows are added.
        int popupWidth = Math.max(anchor.getWidth(), (int)(150 * density));
        PopupWindow popup = new PopupWindow(popupView, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setAnimationStyle(0);
        popup.setElevation(0);

        // Without the TV input service only the app row below can appear.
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
                // A label that already contains "HDMI", in any case, keeps its text, e.g.
                // "Console" becomes "HDMI Console".
                if (isHdmi && !name.toUpperCase().contains("HDMI")) name = "HDMI " + name;
                String inputId = input.getId();
                int state = isHdmi && trustHdmiState
                    ? -1 : tim.getInputState(inputId);
                // At most one divider is added, before the first non-HDMI row that follows earlier
                // rows.
                if (!isHdmi && menu.getChildCount() > 0 && firstHdmi) addDivider(menu);
                firstHdmi = isHdmi ? firstHdmi : false;
                addMenuRow(menu, popup, isHdmi ? R.drawable.ic_key_hdmi : R.drawable.ic_key_tv,
                    name, state, new CommandRunnable2(8, this, inputId));
            }
        }
        Intent ytIntent = null;
        // bannerText must not be null; an empty value adds no app row.
        if (!bannerText.isEmpty()) {
            // Stays null when the package has no leanback launch intent, so the row is left out.
            ytIntent = getPackageManager().getLeanbackLaunchIntentForPackage(bannerText);
        }
        // With a system tuner present, the plain launch is replaced by a view intent for that
        // tuner's passthrough channel, limited to the same package.
        if (ytIntent != null && menuVisibleDevice != null) {
            ytIntent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(TvContract.buildChannelUriForPassthroughInput(menuVisibleDevice),
                    TvContract.Channels.CONTENT_ITEM_TYPE)
                .setPackage(bannerText);
        }
        if (ytIntent != null) {
            if (menu.getChildCount() > 0) addDivider(menu);
            addMenuRow(menu, popup, R.drawable.ic_key_yt, getString(R.string.input_youtube),
                -1, new TaskRunnable2(15, this, ytIntent));
        }

        // With no rows the popup is never shown, only the toast.
        if (menu.getChildCount() == 0) {
            Toast.makeText(this, R.string.no_inputs, Toast.LENGTH_SHORT).show();
            return;
        }

        // Measures the content without constraints so the widest row sets the popup width.
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        popup.setWidth(Math.max(popupWidth, popupView.getMeasuredWidth()));

        // Dropped 6 dp below the header, aligned to its start edge.
        popup.showAsDropDown(anchor, 0, (int)(6 * density), Gravity.START);

        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView t = ((View) menu.getChildAt(i)).findViewById(R.id.input_option_text);
            if (t != null) TypewriterText.animateText(t, t.getText(), 260L, false);
        }
        // The check above guarantees at least one row here.
        menu.getChildAt(0).requestFocus();
    }
}
