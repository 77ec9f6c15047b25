package com.dorravio.home;

import app.decoder.SettingsMigrator;

import app.config.MultiHandler;

import ui.AdapterConfig;
import app.ui.AppListAdapter;
import ui.BackdropColors;
import ui.BackgroundJobs;
import ui.BackgroundTask;
import app.ui.BlinkTask;
import app.ui.BootView;
import ui.ChannelAction;
import app.ui.ChannelAdapter;
import app.ui.ChannelItem;
import app.ui.ChoiceAdapter;
import app.ui.ContextMenuPopup;
import ui.CrashGuard;
import app.ui.CrashWatchdogHandler;
import app.ui.FocusFadeListener;
import app.ui.FractalBackdrop;
import ui.GlobalLayoutHandler;
import app.ui.GridSpanLookup;
import ui.HomeCallbacks;
import app.ui.HomeView;
import app.ui.ItemEventListener;
import app.ui.JsonFieldWriter;
import app.ui.KeyComparator;
import app.ui.KeyNavListener;
import app.ui.LabeledValue;
import ui.LauncherView;
import app.ui.LinkService;
import app.ui.LiveCornerOverlay;
import app.ui.LocalizedAction;
import app.ui.MainActionRunner;
import app.ui.MainClickListener;
import app.ui.Marker;
import app.ui.MenuActions;
import app.ui.MenuBuilder;
import app.ui.MultiActionHandler;
import app.ui.Navigator;
import app.ui.NetworkChangeCallback;
import app.ui.NoFocusGridLayoutManager;
import app.ui.OverflowDecoration;
import ui.PipWindow;
import ui.RemoteKeys;
import app.ui.ScreenLayoutListener;
import app.ui.ScreenStateReceiver;
import app.ui.ScrollSyncListener;
import app.ui.ServerMessageHandler;
import app.ui.SettingsAction;
import app.ui.SettingsActionHandler;
import ui.ShortcutLaunchAction;
import ui.StartupTasks;
import ui.ThemeColors;
import app.ui.TvHelpers;
import app.ui.TvSettings;
import app.ui.VoiceInput;

import app.homeassistant.LightLifecycle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import anim.FrameProperty;
import anim.SpringAnimator;
import anim.SpringConfig;

import org.json.JSONArray;

import adapters.ConcatAdapter;
import adapters.ListAdapter;

public class MainActivity extends Activity implements ItemEventListener, Marker, Navigator {
    public static int columnCount = 4;
    public static int savedDisplayMode = 1;
    public static String statusText = "";
    public static WeakReference activityRef;
    public LinearLayout bottomBar;
    public HomeView contentRows;
    public LauncherView launcherView;
    public String activeName;
    public ChannelAdapter channelHelper;
    public FadeTopFrame fadeTop;
    public String bannerText;
    public long lastEventTime;
    public String launcherPackage;
    public boolean active;
    public AppListAdapter agentGrid;
    public RecyclerView recyclerView;
    public FrameLayout container;
    public FocusFrameView focusFrame;
    public LinearLayout menuContainer;
    public View headerView;
    public View overlayView;
    public View glowView;
    public TextView titleView;
    public OverflowDecoration gridDecoration;
    public GradientDrawable glowDrawable;
    public ChoiceAdapter counterView;
    public int fadeStep;
    public int pendingIndex;
    public boolean dpadEnabled;
    public VoiceInput voiceInput;
    public TextView hintView;
    public boolean hasUpdate;
    public SpringAnimator frameSpringX;
    public SpringAnimator frameSpringY;
    public float baseSize;
    public boolean destroyed;
    public float density;
    public ContextMenuPopup menuPopup;
    public View anchorView;
    public TextView statusView;
    public int focusedIndex = -1;
    public final NetworkChangeCallback networkCallback = new NetworkChangeCallback(2, this);
    public final BlinkTask blinkTask = new BlinkTask(this, 1);
    public int focusRow = -1;
    public int currentMode = 1;
    public final ServerMessageHandler serviceListener = new ServerMessageHandler(this);
    public String lastQuery = "";

    public final void searchChannels(List utterances) {
        ArrayList actions = new ArrayList<>();
        for (int i = 0; i < agentGrid.items.size(); i++) {
            String label = agentGrid.getLabelAt(i);
            ChannelAction focusAction = new ChannelAction(this, i, 9);
            String[] terms = {agentGrid.getLabelAt(i)};
            actions.add(new LocalizedAction(label, focusAction, terms));
        }
        if (TvSettings.loadCached(this).tvEnabled) {
            TvSettings settings = TvSettings.loadCached(this);
            if (settings.pcShortcuts) {
                for (ChannelItem shortcut : (List<ChannelItem>) settings.shortcuts) {
                    String[] terms = new String[1];
                    String name = terms[0] = shortcut.name;
                    ShortcutLaunchAction launch = new ShortcutLaunchAction(this, shortcut, 1);
                    actions.add(new LocalizedAction(name, launch, terms));
                }
            }
            String tvLabel = getString(R.string.tv_heading);
            MainActionRunner switchToTv = new MainActionRunner(this, 5);
            String[] terms = {"tv", "televisione", "live tv", "fernsehen", "tiv\u00f9"};
            actions.add(new LocalizedAction(tvLabel, switchToTv, terms));
        }
        // Each action scores the best match of any of its terms against any heard alternative.
        for (LocalizedAction action : (ArrayList<LocalizedAction>) actions) {
            // The score is reset on every search because it only ever grows, keeping the best of
            // all terms over all utterances.
            action.duration = 0.0;
            Iterator iterator = utterances.iterator();
            while (iterator.hasNext()) {
                String heard = " " + TvHelpers.normalizeVoiceCommand((String) iterator.next()) + " ";
                // Strip leading command words until none is left.
                int stripped = 1;
                // The scan repeats until a full pass strips nothing, so stacked command words are
                // all removed whatever their order in the list.
                while (stripped != 0) {
                    String[] commandWords = TvHelpers.commandWords;
                    stripped = 0;
                    for (int index = 0; index < 27; index++) {
                        String prefix = " " + TvHelpers.normalizeVoiceCommand(commandWords[index]) + " ";
                        // The length check keeps an utterance that is nothing but a command word:
                        // " play " equals its prefix and stays as "play" instead of becoming
                        // empty.
                        if (heard.startsWith(prefix) && heard.length() > prefix.length()) {
                            // Padding the remainder with a leading space keeps the whole-word
                            // match for the next prefix. The trailing space survives the
                            // substring.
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
                    if (target.isEmpty()) {
                        score = 0.0;
                    } else {
                        boolean equals = query.equals(target);
                        score = 1.0;
                        if (!equals) {
                            // A term that is a whole-word prefix of the other side, such as "live"
                            // against "live tv", scores 0.9. "live tv" against "livetv" falls
                            // through to the joined comparison and scores 0.97.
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
                                    // Dividing by the longer word count keeps a partial overlap
                                    // below 1: "news channel" against "channel news" has joined
                                    // forms that differ, but both words match, so 2 / 2 = 1.0,
                                    // which scores 0.85.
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
                                        int[] swap = currentRow;
                                        currentRow = previousRow;
                                        previousRow = swap;
                                    }
                                    // The edit score is scaled by the longer space-free length.
                                    // For example, "setings" against "settings" has distance 1 and
                                    // length 8, so 0.95 × (1 − 1/8) ≈ 0.83. The larger of the word
                                    // and edit scores wins, so exact word order never counts
                                    // against a match.
                                    score = Math.max(wordOverlap * 0.85,
                                            0.95 * (1.0 - (double) previousRow[joinedTarget.length()] / Math.max(joinedQuery.length(), joinedTarget.length())));
                                }
                            } else {
                                score = 0.9;
                            }
                        }
                    }
                    // Keeps the highest score seen, so adding more terms or alternatives can only
                    // raise an action's score.
                    action.duration = Math.max(best, score);
                }
            }
        }
        ArrayList ranked = new ArrayList<>();
        for (LocalizedAction candidate : (ArrayList<LocalizedAction>) actions) {
            // Scores of 0.45 or less are dropped, and at most six survivors are offered.
            if (candidate.duration > 0.45) {
                ranked.add(candidate);
            }
        }
        Collections.sort(ranked, new KeyComparator(8));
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
        ContextMenuPopup popup = this.menuPopup;
        // An open popup is dismissed before the field is replaced, so only one menu is ever
        // showing.
        if (popup != null && popup.popupWindow.isShowing()) {
            this.menuPopup.dismiss();
        }
        this.menuPopup = new ContextMenuPopup(this, 420);
        // The first utterance titles the menu, so the list must not be empty whenever this point
        // is reached.
        String title = "search: " + (String) utterances.get(0);
        MenuBuilder menu = new MenuBuilder(title);
        // With no matches, the menu still offers a placeholder entry and the voice-change entry
        // that is always appended below.
        if (ranked.isEmpty()) {
            menu.addItem(getString(R.string.no_match), null, new SettingsMigrator(17));
        }
        for (LocalizedAction match : (ArrayList<LocalizedAction>) ranked) {
            String label = match.label;
            Locale locale = Locale.ROOT;
            menu.addItem(label, Math.round(match.duration * 100.0) + "%", new MultiHandler(4, match));
        }
        menu.addItem(getString(R.string.voice_change), "[mic]", new MenuActions(this, 14));
        this.menuPopup.showAt(anchorView, menu);
    }

    public final void refreshStatus() {
        ChoiceAdapter counter = counterView;
        int appCount = agentGrid.getItemCount();
        // The counter's column count is the total item count of the app and channel adapters.
        counter.columnCount = channelHelper.getItemCount() + appCount;
        ChoiceAdapter counter2 = counterView;
        boolean tvRow;
        if (TvSettings.loadCached(this).tvEnabled && findLiveTvIntent() != null) {
            tvRow = true;
        } else {
            tvRow = false;
        }
        // Refreshes only when the TV-row flag actually flips.
        if (tvRow != counter2.loaded) {
            counter2.loaded = tvRow;
            counter2.refresh();
        }
    }

    public final void sendRemoteKey(String key, int statusIndex, String detail) {
        int[] labels = {R.string.config_remote_pause, R.string.config_remote_hotkey,
                R.string.config_remote_quick, R.string.config_remote_hold};
        String status = MainActivity.statusText;
        // statusIndex indexes both the four labels and pressKinds, so it must lie in 0..3.
        String pressKind = TvSettings.pressKinds[statusIndex];
        applyConfig("remote-key", getString(labels[statusIndex]), new MultiActionHandler(status, key, pressKind, detail));
    }

    public final void applyWorkspaces(int index, List workspaces, Runnable runnable) {
        // The callback runs before the workspace list is written to the config.
        runnable.run();
        JSONArray array = new JSONArray();
        for (Integer workspace : (List<Integer>) workspaces) {
            array.put(TvSettings.workspaceKey(workspace.intValue()));
        }
        applyConfig("workspaces", TvSettings.loadCached(this).workspaceSummary(index), new JsonFieldWriter(array, 0));
    }

    public final MenuBuilder buildSettingsMenu() {
        TvSettings menuSettings = TvSettings.loadCached(this);
        MenuBuilder menu = new MenuBuilder(getString(R.string.config_home_heading));
        String rowVoice = getString(R.string.config_voice_heading);
        String rowAssistant = getString(R.string.config_assistant_heading);
        String rowDictation = getString(R.string.config_dictation_heading);
        String rowRemoteActions = getString(R.string.config_quick_actions_heading);
        String providerName = "—";
        for (LabeledValue item : (List<LabeledValue>) menuSettings.aiProviders) {
            // There is no break, so the last provider whose label matches wins.
            if (item.label.equals(menuSettings.assistantProvider)) {
                providerName = item.value;
            }
        }
        // Fall back to the first provider when the active one matches no entry.
        boolean unresolved = "—".equals(providerName);
        List providers = menuSettings.aiProviders;
        String shownProvider = unresolved && !providers.isEmpty() ? ((LabeledValue) providers.get(0)).value : providerName;
        // With no providers at all, a fixed string replaces the provider name.
        menu.addItem(rowVoice, providers.isEmpty() ? getString(2131558476) : shownProvider,
                new SettingsAction(this, menuSettings, rowVoice, 4));
        menu.addItem(rowAssistant,
                getString(menuSettings.assistantTts ? R.string.named_on : R.string.named_off),
                new SettingsAction(this, menuSettings, rowAssistant, 5));
        String voiceKeyword = menuSettings.voiceKey;
        menu.addItem(rowDictation,
                getString("companion".equals(voiceKeyword) ? R.string.named_digit1
                        : "launcher".equals(voiceKeyword) ? R.string.named_digit2 : R.string.named_digit3),
                new SettingsAction(this, menuSettings, rowDictation, 6));
        // These names match the assistantKey values that onKeyDown turns into colour key codes.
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
    public final void onBackPressed() {
        // Back only moves the task behind when this is not the default home app and no override is
        // present. Otherwise it does nothing, so home stays in front.
        if (!HomeCheck.isHomeAppDefault(this) && HomeOverride.instance == null) {
            moveTaskToBack(true);
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Locking on the class installs the crash handler once per process, even across recreated
        // activities. The previous default handler is passed along so it still runs.
        synchronized (CrashGuard.class) {
            if (!CrashGuard.installed) {
                CrashGuard.installed = true;
                Context applicationContext = getApplicationContext();
                Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(new CrashWatchdogHandler(applicationContext, defaultUncaughtExceptionHandler));
            }
        }
        setContentView(2131361794);
        ThemeColors.apply(getWindow().getDecorView());
        FrameLayout layout = (FrameLayout) findViewById(2131230824);
        BootView current = BootView.current;
        String bootScreen = TvSettings.loadCached(this).bootScreenMode;
        // Registered on the application context so it outlives this activity. On failure the field
        // goes back to null, letting a later creation try again.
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
            // Wall-clock time minus uptime gives the boot instant. Whole minutes let reads within
            // the same boot agree even though the two clocks are read at slightly different
            // moments. The default of 0 means the screen shows on the very first launch.
            long bootMinute = (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 60000L;
            if (sharedPreferences.getLong("shownBoot", 0L) != bootMinute) {
                sharedPreferences.edit().putLong("shownBoot", bootMinute).apply();
                BootView.show(this, layout);
            }
        }
        // A weak reference lets static code reach the activity without keeping a destroyed one
        // alive.
        activityRef = new WeakReference<>(this);
        FractalBackdrop.attach(this, (FrameLayout) findViewById(2131230824), TvSettings.loadCached(this).backdropStyle);
        HomeCallbacks callbacks = new HomeCallbacks(this);
        // The null check keeps the lifecycle callbacks and the screen on/off receiver to a single
        // registration per process.
        if (LightLifecycle.instance == null) {
            Context applicationContext = getApplicationContext();
            LightLifecycle.instance = new LightLifecycle(applicationContext, callbacks);
            getApplication().registerActivityLifecycleCallbacks(LightLifecycle.instance);
            IntentFilter filter = new IntentFilter("android.intent.action.SCREEN_OFF");
            filter.addAction("android.intent.action.SCREEN_ON");
            getApplicationContext().registerReceiver(new ScreenStateReceiver(2), filter);
            LightLifecycle.instance.start();
        }
        StartupTasks.run(this);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(ThemeColors.withAlpha(0.95F, ThemeColors.current().surface));
        drawable.setStroke(Math.round(getResources().getDisplayMetrics().density * 2.0F), ThemeColors.current().accent);
        findViewById(2131230807).setBackground(drawable);
        this.density = getResources().getDisplayMetrics().density;
        // The static column count is set before the layout manager, decoration and app adapter
        // read it, so all three agree.
        MainActivity.columnCount = TvSettings.loadCached(this).gridColumns;
        launcherPackage = findLauncherPackage(this);
        container = (FrameLayout) findViewById(2131230824);
        this.focusFrame = (FocusFrameView) findViewById(2131230793);
        this.glowView = findViewById(2131230768);
        titleView = (TextView) findViewById(2131230796);
        (glowDrawable = new GradientDrawable()).setGradientType(1);
        glowDrawable.setGradientCenter(0.32F, 0.42F);
        this.glowView.setBackground(glowDrawable);
        this.glowView.addOnLayoutChangeListener(new ScreenLayoutListener(this, 0));
        this.menuContainer = (LinearLayout) findViewById(2131230852);
        headerView = findViewById(2131230787);
        TextView promptView = (TextView) findViewById(2131230821);
        TvSettings settings = TvSettings.loadCached(this);
        promptView.setText(settings.userName + "@" + settings.hostName + ":~$");
        this.statusView = (TextView) findViewById(2131230807);
        bottomBar = (LinearLayout) findViewById(2131230816);
        (anchorView = findViewById(2131230781)).setOnClickListener(new MainClickListener(this, 1));
        boolean primaryLayout = getResources().getBoolean(2130903040);
        // 0 is VISIBLE and 8 is GONE, so exactly one of the two views shows, chosen by the boolean
        // resource.
        findViewById(2131230776).setVisibility(primaryLayout ? 0 : 8);
        findViewById(2131230778).setVisibility(primaryLayout ? 8 : 0);
        hintView = (TextView) findViewById(2131230783);
        recyclerView = (RecyclerView) findViewById(2131230794);
        fadeTop = (FadeTopFrame) findViewById(2131230795);
        // Forcing the alpha byte to 0xff makes the bar colour opaque whatever the base colour
        // holds.
        int backdropColor = 0xff000000 | BackdropColors.baseColor();
        GradientDrawable barFill = new GradientDrawable();
        barFill.setColor(backdropColor);
        int edgeColor = ThemeColors.adjust(-14078398);
        Drawable[] drawables = {new ColorDrawable(edgeColor), barFill};
        LayerDrawable barBackground = new LayerDrawable(drawables);
        // The fill is inset 2 dp from the bottom, leaving the edge colour beneath it visible as a
        // 2 dp line.
        barBackground.setLayerInset(1, 0, 0, 0, Math.round(this.density * 2.0F));
        findViewById(2131230775).setBackground(barBackground);
        boolean dreamsEnabled = TvSettings.loadCached(this).dreamsEnabled;
        Context applicationContext = getApplicationContext();
        BackgroundTask dreamsTask = new BackgroundTask(this, dreamsEnabled, applicationContext, 3);
        new Thread(dreamsTask, "dreams").start();
        container.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutHandler(this));
        int columns = MainActivity.columnCount;
        GridLayoutManager manager = new NoFocusGridLayoutManager(columns);
        manager.K = new GridSpanLookup(this);
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null);
        int decorationColumns = MainActivity.columnCount;
        float scale = this.density;
        OverflowDecoration decoration = gridDecoration = new OverflowDecoration(this, decorationColumns, scale);
        recyclerView.h(decoration);
        agentGrid = new AppListAdapter(this, this, MainActivity.columnCount);
        counterView = new ChoiceAdapter(this, this);
        ChannelAdapter channels = channelHelper = new ChannelAdapter(this, this);
        RecyclerView grid = recyclerView;
        AdapterConfig adapterConfig = new AdapterConfig(2);
        ListAdapter[] adapters = {agentGrid, channels, counterView};
        grid.setAdapter(new ConcatAdapter(adapterConfig, adapters));
        recyclerView.addOnLayoutChangeListener(new ScreenLayoutListener(this, 1));
        recyclerView.i(new ScrollSyncListener(0, this));
        FocusFrameView frame = this.focusFrame;
        FrameProperty xProperty = SpringAnimator.X_POSITION;
        this.frameSpringX = new SpringAnimator(frame, xProperty);
        SpringAnimator[] springs = new SpringAnimator[2];
        FocusFrameView frame1 = this.focusFrame;
        FrameProperty yProperty = SpringAnimator.Y_POSITION;
        SpringAnimator ySpring = frameSpringY = new SpringAnimator(frame1, yProperty);
        springs[0] = this.frameSpringX;
        springs[1] = ySpring;
        for (int i = 0; i < 2; i++) {
            SpringAnimator spring = springs[i];
            SpringConfig springConfig = new SpringConfig();
            // √3000 ≈ 54.8 is the natural frequency. A damping ratio of 1 makes the spring
            // critically damped, so the focus frame settles without overshoot.
            springConfig.naturalFrequency = Math.sqrt(3000.0F);
            springConfig.dampingRatio = 1.0F;
            springConfig.initialized = false;
            spring.spring = springConfig;
        }
        View leadingButton = findViewById(2131230780);
        View trailingButton = findViewById(2131230782);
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
        RemoteKeys.register(this);
        LinkService.addListener(serviceListener);
        HomeView home = contentRows = new HomeView(this, new HomeCallbacks(this));
        // Inserted at child index 2, filling the container (-1 is MATCH_PARENT).
        container.addView(home, 2, new FrameLayout.LayoutParams(-1, -1));
        // 4 is INVISIBLE, which keeps this view's layout space, unlike GONE.
        findViewById(2131230775).setVisibility(4);
        findViewById(2131230804).setVisibility(8);
        bottomBar.setVisibility(8);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) fadeTop.getLayoutParams();
        // The margin is the home view's 52-unit offset less 34 dp. At density 2.0 the subtraction
        // removes 68 px.
        layoutParams.topMargin = contentRows.dp(52.0F) - (int) (this.density * 34.0F);
        fadeTop.setLayoutParams(layoutParams);
        // Runs last, once every view and adapter exists. The static mode carries over when the
        // activity is recreated.
        setDisplayMode(savedDisplayMode);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        VoiceInput voice = this.voiceInput;
        if (voice != null) {
            voice.release();
        }
        // Unregistering may throw if the receiver was already dropped. Clearing the field lets the
        // next onCreate register again.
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
        PipWindow pip = PipWindow.instance;
        if (pip != null) {
            pip.close();
        }
        BackdropColors.release();
        BackgroundJobs.shutdown();
        ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
        if (connectivityManager != null) {
            // Matches the registration made in onCreate.
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        LinkService.removeListener(serviceListener);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        TvSettings settings = TvSettings.loadCached(this);
        // 84 = KEYCODE_SEARCH
        if (keyCode == 84 && isVoiceAvailable() && focusRow < 0) {
            startVoiceInput(true);
            return true;
        }
        if (keyCode == 84 && "launcher".equals(settings.voiceKey) && focusRow < 0) {
            openSearch();
            return true;
        }
        // The configured colour key (KEYCODE_PROG_RED..KEYCODE_PROG_BLUE) opens the assistant.
        int assistantKeyCode;
        if ("red".equals(settings.assistantKey)) {
            assistantKeyCode = 183;
        } else {
            String colour = settings.assistantKey;
            // "none" or any unknown colour yields -1, which never equals a real key code, so the
            // assistant shortcut is off.
            assistantKeyCode = "green".equals(colour) ? 184 : "yellow".equals(colour) ? 185 : "blue".equals(colour) ? 186 : -1;
        }
        // Unlike the other shortcuts, the assistant key is not limited to a negative focusRow.
        if (keyCode == assistantKeyCode) {
            launchActivity(new Intent(this, AskActivity.class));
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
        // Storing the intent lets later getIntent() calls see the home-check and assist requests.
        if (intent.getBooleanExtra("homeCheck", false)) {
            setIntent(intent);
        }
        if ("android.intent.action.ASSIST".equals(intent.getAction())) {
            setIntent(intent);
        }
        // Leaving the idle state clears the screensaver flag and refreshes services and the corner
        // overlay.
        if (active) {
            active = false;
            LinkService.screensaver = false;
            LinkService service = LinkService.instance;
            if (service != null) {
                service.refreshServices();
            }
            LiveCornerOverlay.refresh();
        }
        resetIdleTimer();
        // Intents carrying an action extra are stored and skip the home reset below.
        if (intent.hasExtra("com.dorravio.home.extra.ACTION")) {
            setIntent(intent);
            return;
        }
        // A home press resets to mode 1 and replays the logo, but only with no launcher view and
        // no menu showing.
        if (contentRows != null && launcherView == null) {
            ContextMenuPopup popup = this.menuPopup;
            if (popup == null || !popup.popupWindow.isShowing()) {
                if (currentMode != 1) {
                    setDisplayMode(1);
                }
                contentRows.startLogoAnimation();
            }
        }
    }
}
