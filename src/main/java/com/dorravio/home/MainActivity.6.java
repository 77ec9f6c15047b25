package com.dorravio.home;

import app.ui.SettingsAction;
import app.ui.ItemEventListener;
import app.ui.AppListAdapter;
import app.ui.MenuActionRunnable;
import app.ui.MenuActionHandler;
import app.ui.MultiActionHandler;
import app.ui.RemoteButton;
import app.ui.PlaylistBundle;
import app.ui.PluginToggleAction;
import app.ui.MainActivityTask;
import app.ui.ThemeChoiceTask;
import app.ui.LayoutPickerAction;
import app.ui.NetworkChangeCallback;
import app.ui.Navigator;
import app.ui.ChannelAdapter;
import app.ui.CompanionBubbleView;
import app.ui.MenuBuilder;
import app.ui.BlinkTask;
import app.ui.ContextMenuPopup;
import app.ui.HomeView;
import app.ui.ThemePalette;
import app.ui.OverflowDecoration;
import app.ui.MenuActions;
import app.ui.TaskAction;
import app.ui.AiSource;
import app.ui.JsonHandler;
import app.ui.Marker;
import app.ui.PlaceSearchTask;
import app.ui.ChoiceAdapter;
import app.ui.BootView;
import app.ui.TvSettings;
import app.ui.StatusOverlayView;
import app.ui.SearchOverlay;
import app.ui.SettingsSaveListener;
import app.ui.OrbView;

import app.homeassistant.LightSupport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import anim.SpringAnimator;

/**
 * Home screen activity. Every key passes through dispatchKeyEvent, which checks its layers in a
 * fixed order: overlays, then radio, then companion bubble, then search overlay, then home view,
 * then reorder mode. The first layer that applies consumes the key.
 */
public class MainActivity extends Activity implements ItemEventListener, Marker, Navigator {
    /**
     * Grid span used when moving a tile up or down in reorder mode.
     */
    public static int columnCount = 4;
    public static String lastPermissionState;
    public static String lastGrokMessage;
    public static int savedMode = 1;
    public HomeView contentRows;
    public SearchOverlay launcherView;
    public boolean voiceRequested;
    public boolean resumed;
    public boolean reopeningMenu;
    public boolean dpadEnabled;
    public ChannelAdapter channelHelper;
    public TvSettings cachedSettings;
    public CompanionBubbleView companionBubble;
    public long lastTimestamp;
    public boolean autoStart;
    public String currentMenuId;
    public String selectedPackage;
    public AppListAdapter agentGrid;
    public RecyclerView recyclerView;
    public FrameLayout container;
    public FocusFrameView focusFrame;
    public LinearLayout menuContainer;
    public LinearLayout rowContainer;
    public View headerView;
    public View footerView;
    public boolean panesReady;
    public View overlayView;
    public TextView titleView;
    public OverflowDecoration overflowDecoration;
    public GradientDrawable focusBackground;
    public ChoiceAdapter counterView;
    public boolean menuVisible;
    public TextView titleView2;
    // Latches once a held voice/search key has fired its long-press action.
    public boolean destroyed;
    public SpringAnimator imageLoader;
    public SpringAnimator dialogHost;
    public float textScale;
    public boolean animating;
    public float baseSize;
    public ContextMenuPopup menuPopup;
    public View anchorView;
    public TextView hintView;
    public int pendingPosition = -1;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final NetworkChangeCallback deferredAction = new NetworkChangeCallback(2, this);
    public final BlinkTask delayedRefresh = new BlinkTask(this, 0);
    public final BlinkTask dpadDownListener = new BlinkTask(this, 1);
    // Index of the tile being moved in reorder mode, or -1.
    public int focusedIndex = -1;
    public int currentMode = 1;
    public String lastWorkspace = "";
    /**
     * Key code whose key-up must be swallowed because its key-down was already handled, or -1 for
     * none.
     */
    public int heldKeyCode = -1;
    public final MenuActionRunnable hideTask = new MenuActionRunnable(this, 2);
    public final HashSet<Integer> selectedKeys = new HashSet<>();
    public final ArrayList<View> history = new ArrayList<>();
    public final MenuActionRunnable refreshTask = new MenuActionRunnable(this, 3);

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // A boot screen or a status overlay on top takes every key.
        BootView bootView = BootView.current;
        // Any key closes the boot screen, but only the key-down does the closing; the key-up is
        // consumed too, so nothing underneath sees half a press.
        if (bootView != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                bootView.dismiss();
            }
            return true;
        }
        StatusOverlayView statusOverlay = StatusOverlayView.current;
        if (statusOverlay != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Store the overlay's id before closing it, so the dismissed overlay can still be
                // identified afterwards.
                StatusOverlayView.lastDismissedId = statusOverlay.data.optString("id");
                statusOverlay.close();
            }
            return true;
        }

        TvSettings tvSettings = TvSettings.loadCached(this);
        // The radio shortcut is off while the search overlay or a context menu is showing, so
        // those keep their own keys. An unrecognised key name falls back to play/pause.
        if (tvSettings.radioPlugin && !"off".equals(tvSettings.radioKey)
            && launcherView == null && (menuPopup == null || !menuPopup.popupWindow.isShowing())) {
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
        // Media keys are taken over only while a station is set. Otherwise they fall through to
        // the rest of the routing.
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
        if (companionBubble != null) {
            companionBubble.lastShownAt = System.currentTimeMillis();
            OrbView orb = companionBubble.orb;
            if ("sleep".equals(orb.expression)) {
                orb.setExpression("idle");
            }
        }

        // Bubble keys apply only with no search overlay, no reorder in progress, no open popup and
        // the bubble visible.
        if (launcherView == null && focusedIndex < 0
            && (menuPopup == null || !menuPopup.popupWindow.isShowing())
            && companionBubble != null && companionBubble.getVisibility() == View.VISIBLE) {
            int keyCode = event.getKeyCode();
            String assistantKeyName = TvSettings.loadCached(this).assistantKey;

            // The blue key opens the chat unless it is already mapped as the assistant key. In
            // that case it falls through to the assistant handling below.
            if (keyCode == KeyEvent.KEYCODE_PROG_BLUE && !"blue".equals(assistantKeyName)) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    openChat(false);
                }
                return true;
            }

            // Holding MENU toggles the bubble.
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                // Repeat count 1 is the first auto-repeat, so only a held MENU toggles the bubble.
                // A short press while collapsed falls through to normal handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 1) {
                    companionBubble.setExpanded(!companionBubble.expanded); heldKeyCode = keyCode;
                }
                if (event.getRepeatCount() > 0 || companionBubble.expanded) {
                    return true;
                }
            } else if (companionBubble.expanded) {
                // While expanded: OK opens the chat, search/voice opens it with the mic,
                // any other key collapses the bubble.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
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
                    // Acts on key-up; the key-down is consumed without effect.
                    if (!down) this.launcherView.close();
                    break;
                }
                case KeyEvent.KEYCODE_SEARCH:
                case KeyEvent.KEYCODE_VOICE_ASSIST: {
                    if (!down) {
                        MainActivity activity = launcherView.owner.activity;
                        activity.voiceRequested = true;
                        activity.startVoiceInput();
                    }
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER: {
                    if (down) {
                        // Activation needs a key-down seen by the overlay. A press that began
                        // before the overlay opened, or that was canceled, does not activate a
                        // result.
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
                    // Selection stops at the first and last result; it does not wrap.
                    if (down && launcherView.selectedIndex < launcherView.results.size() - 1) {
                        launcherView.selectedIndex++;
                        launcherView.updateSelection();
                    }
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_UP: {
                    if (down && launcherView.selectedIndex > 0) {
                        launcherView.selectedIndex--;
                        launcherView.updateSelection();
                    }
                    break;
                }
                default:
                    // Other keys go to normal dispatch, for example typing into the overlay's
                    // field.
                    return super.dispatchKeyEvent(event);
            }
            return true;
        }

        if (focusedIndex < 0 && this.contentRows != null && (menuPopup == null || !menuPopup.popupWindow.isShowing())) {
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
            // While a tile in the home view is active, the home view gets every key.
            if (panel.tileIndex >= 0) return panel.onKey(event);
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
            if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_5) {
                // The digit is the key code minus KEYCODE_0, so keys 1 to 5 look up workspaces 1
                // to 5. Digits with no workspace (value 0 or less) are still consumed.
                int workspace = TvSettings.loadCached(this).workspaceAt(keyCode - KeyEvent.KEYCODE_0);
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0 && workspace > 0) {
                    setDisplayMode(workspace);
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN
                    || keyCode == KeyEvent.KEYCODE_PAGE_UP || keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
                boolean forward = keyCode == KeyEvent.KEYCODE_CHANNEL_UP || keyCode == KeyEvent.KEYCODE_PAGE_DOWN;
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    HomeView home = contentRows;
                    int pageStep = forward ? 1 : -1;
                    // Widget-page stepping applies only while the home view is on page 1.
                    if (home.page == 1) {
                        List<Integer> pages = home.listPageIndexes();
                        if (!pages.isEmpty()) {
                            // Page 0 comes first, then the listed pages.
                            List<Integer> ordered = new ArrayList<>();
                            ordered.add(0);
                            ordered.addAll(pages);
                            // indexOf gives -1 if the current widget page is not listed. Forward
                            // then lands on page 0, while backward gives -2 and falls through to
                            // workspace cycling.
                            int position = ordered.indexOf(home.widgetPage) + pageStep;
                            // At either end of the page list, stepping falls through to switching
                            // workspace.
                            if (position >= 0 && position < ordered.size()) {
                                home.selectWidgetPage(ordered.get(position), "remote");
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
                    // Position 0 means the current mode is not among the workspaces, so mode 1 is
                    // chosen. Otherwise the position is treated as 1-based.
                    if (position == 0) {
                        target = 1;
                    } else {
                        List<Integer> workspaces = settings.workspaces;
                        int size = workspaces.size();
                        // Wraps in both directions. With 3 workspaces: from position 1 stepping
                        // back gives ((0-1)%3+3)%3 = 2, the last one; from position 3 stepping
                        // forward gives (3%3+3)%3 = 0, the first one.
                        target = workspaces.get(((position - 1 + step) % size + size) % size);
                    }
                    setDisplayMode(target);
                }
                return true;
            }

            if (currentMode != 1 && keyCode == KeyEvent.KEYCODE_BACK) {
                // Outside mode 1, BACK returns to mode 1 on key-up instead of leaving the
                // activity.
                if (event.getAction() == KeyEvent.ACTION_UP) setDisplayMode(1);
                return true;
            }

            if (this.contentRows.onKey(event)) return true;
        }

        // Not in reorder mode, so the key goes to normal dispatch.
        if (focusedIndex < 0) return super.dispatchKeyEvent(event);

        // ── Reorder mode ──────────────────────────────────────────────────
        // D-pad moves the tile, OK keeps the new order, BACK/ESCAPE cancels.
        int keyCode = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        int count    = agentGrid.items.size();
        int spanCount    = columnCount;

        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                // HOME keeps working even in reorder mode.
                return super.dispatchKeyEvent(event);
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                int targetIndex;
                switch (keyCode) {
                    // -1 means no move: a key-up, or an edge of the grid. Moves never wrap. With 4
                    // columns, UP from index 5 goes to 1, and UP from index 2 does nothing.
                    case KeyEvent.KEYCODE_DPAD_LEFT:  targetIndex = (down && focusedIndex > 0)          ? focusedIndex - 1        : -1; break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT: targetIndex = (down && focusedIndex < count - 1)  ? focusedIndex + 1        : -1; break;
                    case KeyEvent.KEYCODE_DPAD_UP:    targetIndex = (down && focusedIndex - spanCount >= 0)        ? focusedIndex - spanCount : -1; break;
                    default:    targetIndex = (down && focusedIndex + spanCount < count) ? focusedIndex + spanCount : -1; break;
                }
                if (targetIndex >= 0) {
                    agentGrid.moveItem(focusedIndex, targetIndex);
                    focusedIndex = targetIndex;
                    // Posted, so focus is applied after the RecyclerView has handled the move.
                    recyclerView.post(new MainActivityTask(this, targetIndex, 0));
                }
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // Commit and cancel act on key-up, so the key-up does not reach a view after
                // reorder mode ends.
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

    public final void addDivider(LinearLayout layout) {
        View divider = new View(this);
        divider.setBackgroundColor(ThemePalette.resolve(-14078398));
        // Line height is baseSize px. Horizontal margins are 12× that and vertical margins 6×; for
        // example, baseSize 2 gives 24 px and 12 px.
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(-1, (int) this.baseSize);
        float size = this.baseSize;
        int vertical = (int) (6.0F * size);
        int horizontal = (int) (size * 12.0F);
        params.setMargins(horizontal, vertical, horizontal, vertical);
        layout.addView(divider, params);
    }

    /**
     * menuPopup must already exist here; there is no null check.
     */
    public final void showMenu(MenuBuilder menu) {
        ContextMenuPopup popup = this.menuPopup;
        popup.setMenu(menu);
        popup.show();
    }

    public final View findAgentsPane() {
        // Returns the first pane tagged "agents", or null if none is tagged.
        for (View view : history) {
            if ("agents".equals(view.getTag())) {
                return view;
            }
        }
        return null;
    }

    // Rebuilds the menu with this id if it is the one currently shown.
    public final void refreshMenu(String menuId) {
        // Nothing is rebuilt while paused, or when a different menu or no menu is showing. menuId
        // must not be null.
        if (resumed) {
            ContextMenuPopup popup = this.menuPopup;
            if (popup != null && popup.popupWindow.isShowing() && menuId.equals(currentMenuId)) {
                // The flag is raised only around this dismiss, so the dismiss handling can tell a
                // rebuild from a user closing the menu.
                reopeningMenu = true;
                this.menuPopup.dismiss();
                reopeningMenu = false;
                openMenu(menuId, null);
            }
        }
    }

    public final MenuBuilder buildAiMenu() {
        TvSettings settings = TvSettings.loadCached(this);
        MenuBuilder menu = new MenuBuilder(getString(2131558447));
        // Recorded so that refreshMenu("ai") can rebuild this menu in place.
        currentMenuId = "ai";
        menu.onClose = new MenuActionRunnable(this, 0);
        menu.addItem(getString(2131558589), "\u203a", new MenuActionHandler(this, 0));
        String visibilityTitle = getString(2131558444);
        menu.addItem(visibilityTitle, getString("hide".equals(settings.aiVisibility) ? 2131558443 : 2131558445),
                new SettingsAction(this, settings, visibilityTitle, 7));
        List<AiSource> sources = settings.aiSources;
        // With no sources, only an explanatory note follows the first two items.
        if (sources.isEmpty()) {
            menu.addNote(getString(2131558442));
            return menu;
        }
        menu.addNote(getString(2131558448));
        for (AiSource source : sources) {
            String state = getString(!source.available ? 2131558450 : source.enabled ? 2131558819 : 2131558774);
            MultiActionHandler action = new MultiActionHandler(this, settings, source, state);
            menu.addItem(source.name, state, action);
        }
        return menu;
    }

    public final void refreshApps() {
        agentGrid.reload();
        // The overflow count is taken from the reloaded list before channels are appended.
        overflowDecoration.itemCount = agentGrid.visibleCount();
        refreshChannels();
    }

    public final MenuBuilder buildLightingMenu() {
        TvSettings settings = TvSettings.loadCached(this);
        boolean enabled = !"off".equals(settings.ambilightMode);
        MenuBuilder menu = new MenuBuilder(getString(2131558464));
        String enabledTitle = getString(2131558455);
        String modeTitle = getString(2131558457);
        String brightnessTitle = getString(2131558454);
        String styleTitle = getString(2131558465);
        String moreTitle = getString(2131558463);
        String optionsTitle = getString(2131558452);
        menu.addItem(enabledTitle, getString(enabled ? 2131558819 : 2131558774), new ThemeChoiceTask(this, enabled, enabledTitle, 0));
        // Mode and brightness rows appear only when the lighting is not "off".
        if (enabled) {
            String modeLabel;
            switch (settings.ambilightMode) {
                case "cinema":
                    modeLabel = getString(2131558458);
                    break;
                case "hybrid":
                    modeLabel = getString(2131558459);
                    break;
                case "theme":
                    modeLabel = getString(2131558460);
                    break;
                case "video":
                    modeLabel = getString(2131558461);
                    break;
                default:
                    modeLabel = getString(2131558774);
                    break;
            }
            menu.addItem(modeTitle, modeLabel, new SettingsAction(this, settings, modeTitle, 8));
            Integer[] levels = {10, 25, 40, 55, 70, 85, 100};
            menu.addItem(brightnessTitle, settings.ambilightBrightness + "%",
                    new LayoutPickerAction(this, settings, levels, brightnessTitle));
        }
        SettingsAction styleAction = new SettingsAction(this, styleTitle, settings);
        menu.addItem(styleTitle, settings.ambilightStyle, styleAction);
        menu.addItem(optionsTitle, "\u203a", new SettingsAction(this, settings, styleTitle, 10));
        menu.addItem(moreTitle, "\u203a", new PluginToggleAction(this, settings, 5));
        menu.addNote(getString(2131558456));
        // With no hub stored, "none" selects the generic label.
        String hub = LightSupport.preferences(this).getString("hub", "none");
        menu.addItem(getString(2131558683),
                "hue".equals(hub) ? "Philips Hue"
                : "homeassistant".equals(hub) ? "Home Assistant" : getString(2131558689), new MenuActionHandler(this, 7));
        return menu;
    }

    public final MenuBuilder buildKeyMapMenu() {
        MenuBuilder menu = new MenuBuilder(getString(2131558760));
        String enabledServices = Settings.Secure.getString(getContentResolver(), "enabled_accessibility_services");
        ComponentName service = new ComponentName(this, KeyMapService.class);
        String[] entries;
        // The setting is null when no service is enabled. Entries are ':'-separated flattened
        // component names.
        if (enabledServices != null) {
            entries = enabledServices.split(":");
        } else {
            entries = new String[0];
        }
        boolean serviceEnabled = false;
        for (String entry : entries) {
            // An entry that does not parse yields null, which never equals the service, so it is
            // skipped.
            serviceEnabled |= service.equals(ComponentName.unflattenFromString(entry));
        }
        menu.addItem(getString(2131558640), getString(serviceEnabled ? 2131558819 : 2131558774), new MenuActions(this, 3));
        ArrayList<PlaylistBundle> bundles = loadBundles();
        for (PlaylistBundle bundle : bundles) {
            for (RemoteButton button : (List<RemoteButton>) bundle.buttons) {
                menu.addItem(bundle.name + " \u00b7 " + button.name, "\u203a", new TaskAction(this, button, bundle, 0));
            }
        }
        // The note is added only when there are no bundles; bundles whose buttons list is empty
        // add no rows.
        if (bundles.isEmpty()) {
            menu.addNote(getString(2131558639));
        }
        menu.addNote(getString(2131558633));
        return menu;
    }

    public final void runAfterMenu(String query) {
        ContextMenuPopup popup = this.menuPopup;
        if (popup != null) {
            // Dismiss first, then post, so the search starts on a later loop turn, after the
            // popup's dismissal has been handled.
            popup.dismiss();
        }
        handler.post(new PlaceSearchTask(this, query));
    }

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
                // Writes only when the state differs. DONT_KILL_APP keeps this process alive
                // across the change.
                if (pm.getComponentEnabledSetting(cn) != state)
                    pm.setComponentEnabledSetting(cn, state, PackageManager.DONT_KILL_APP);
            } catch (RuntimeException e) {
                // A refused state change is ignored.
            }
        }
    }

    public final void editReplyServer(boolean tokenMode) {
        SharedPreferences preferences = getSharedPreferences("grokbot_direct", 0);
        EditText input = new EditText(this);
        input.setSingleLine(true);
        // Input type 129 is text with password variation, so the token is masked. The stored token
        // is never prefilled.
        if (tokenMode) {
            input.setHint("tk_\u2026");
            input.setInputType(129);
        } else {
            input.setText(preferences.getString("server", ""));
            input.setHint("https://ntfy.example.com/");
            // Input type 17 is text with URI variation.
            input.setInputType(17);
        }
        new AlertDialog.Builder(this).setTitle(tokenMode ? "Reply server token (optional)" : "Reply server (empty = ntfy.sh)")
                .setView(input).setPositiveButton(android.R.string.ok, new SettingsSaveListener(this, input, tokenMode, preferences, 1))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    public final void applyPreset(String permissionState, String grokMessage, JsonHandler preset) {
        TvSettings.apply(this, preset);
        // Static fields, so these values outlive the recreate below.
        MainActivity.lastPermissionState = permissionState;
        MainActivity.lastGrokMessage = grokMessage;
        // Cleared so settings are not taken from the old cache after the preset is applied.
        cachedSettings = null;
        ContextMenuPopup popup = this.menuPopup;
        if (popup != null) {
            popup.dismiss();
        }
        recreate();
    }

    public final void resetIdleTimer() {
        Handler mainHandler = handler;
        MenuActionRunnable task = this.hideTask;
        // Any pending hide is cancelled first, so at most one is ever queued.
        mainHandler.removeCallbacks(task);
        int seconds = TvSettings.loadCached(this).idleTimeoutSeconds;
        // A timeout of 0 or less, or a paused activity, leaves no timer running.
        if (resumed && seconds > 0) {
            // Multiplying by 1000L keeps the result a long, so large timeouts do not overflow int.
            mainHandler.postDelayed(task, seconds * 1000L);
        }
    }

    public final void refreshChannels() {
        TvSettings settings = TvSettings.loadCached(this);
        ChannelAdapter channels = channelHelper;
        // When channels are hidden, the channel rows are emptied rather than left stale.
        List list = settings.showChannels ? settings.channels : Collections.emptyList();
        ArrayList entries = channels.entries;
        entries.clear();
        entries.addAll(list);
        channels.refresh();
        // Channel rows are numbered after the app tiles. For example, 10 apps and 2 channel rows
        // give startIndex 10 and totalCount 12.
        channelHelper.startIndex = agentGrid.items.size();
        ChoiceAdapter counter = counterView;
        int size = agentGrid.items.size();
        counter.totalCount = channelHelper.getRowCount() + size;
    }
}
