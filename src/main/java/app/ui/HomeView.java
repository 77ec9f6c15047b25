/*
 * Builds and drives a full-screen TV home view: a header with tabs, icons, clock and notice; a
 * dashboard of movable panels filled from settings, weather, racing and remote JSON panes; a row
 * of app tiles; a paged widget grid; and four secondary pages. The constructor creates every view
 * once. applySettings then recolors, resizes and shows or hides them, and ends by calling refresh,
 * which rebuilds panel contents, and renderPage, which rebuilds the active secondary page.
 * dispatchHomeKey first serves widget editing, tile moving and panel dragging, and otherwise moves
 * focus by the screen area that areaOf reports. Panel positions are cells of a 12 by 8 grid,
 * turned into translations and checked for overlap by canPlace.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorravio.home.MainActivity;
import com.dorravio.home.R;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


import widgets.PcStatus;
import app.config.Triple;
import app.web.PageLayout;
import app.web.WidgetValidator;

/** Schermata "home": barra superiore, pannelli del cruscotto, widget, righe app e pagine secondarie. */
public final class HomeView extends FrameLayout {

    /** Chiavi dei pannelli spostabili, nell'ordine usato per posizionamento e collisioni. */
    public static final String[] paneKeys = {"term", "weather", "pc", "ai", "deploys", "racing"};

    /**
     * True while tile moving works on the seven-column app grid rather than the row; it enables
     * the up and down steps of seven in dispatchHomeKey and makes focus go through focusGridTile
     * instead of focusAppTile.
     */
    public boolean gridMode;
    /**
     * Spannable terminal prompt and the span over its block cursor; applySettings rebuilds both on
     * every call and stores them here.
     */
    public SpannableStringBuilder promptBuilder;
    public ForegroundColorSpan cursorSpan;
    /**
     * Cached result of RacingSchedule.pickNextSession. refresh replaces it, and updateRacingTicker and
     * updateRacingPanel recompute it on their own once the cached session's end time has passed.
     */
    public Triple nextSession;
    /**
     * Recreated by every refresh that shows racing; updateRacingPanel writes to these labels only
     * while racingNextLabel is still a child of racingRows.
     */
    public TextView racingNextLabel;
    public TextView racingCountdown;
    /**
     * Non-null while a panel is moved with the D-pad; dispatchHomeKey then consumes every key and
     * endDrag clears it. draggedName is the key that is logged and saved with the final cell.
     */
    public FramedLabel draggedPanel;
    public String draggedName;
    /**
     * Current cell of the dragged panel, in columns of getWidth()/12 and rows of getHeight()/8;
     * restoreX and restoreY hold the cell the panel returns to when the drag is cancelled.
     */
    public int dragX;
    public int dragY;
    public int restoreX;
    public int restoreY;
    /**
     * Logo animation state written by resetHome: start time on the uptime clock, which of the two
     * effects was picked, and one random factor per logo character between 0.8 and 0.95.
     */
    public long logoStart;
    public boolean logoPrint;
    public float[] logoJitter;
    /**
     * Theme colors, reloaded by applySettings; renderPage and updateAppsHint return early while it
     * is null.
     */
    public ThemePalette palette;
    /**
     * Null until the first applySettings call; refresh, layoutAiPanel, layoutWidgetScroll and
     * others do nothing while it is null.
     */
    public TvSettings settings;
    /**
     * Colors used in place of the palette accent and highlight while customThemed is true;
     * applySettings clears customThemed for any backdrop other than the single value it checks.
     */
    public int customAccent;
    public int customSecondary;
    public boolean customThemed;
    /**
     * App list passed in through applySettings; tile moving reads its item count to bound right
     * and down steps.
     */
    public AppListAdapter appList;
    /**
     * Row position that focus returns to when leaving panels, the header or a drag; resetHome sets
     * it to 0, and updateAppsHint shows the TV hint while it is 0 and a TV tile exists.
     */
    public int lastTile;
    // 0 = home principale; 1+ = pagina widget corrente
    public int widgetPage;
    /**
     * Header tabs for slots 1 to 5. settings.pageForSlot maps a slot to the page it opens, and
     * applySettings hides a slot mapped to no page.
     */
    public final TextView[] tabs = new TextView[5];
    /**
     * Holds the eight header icon buttons, in iconIds order; click handlers and focus listeners
     * are bound by index into this list.
     */
    public final ArrayList<View> widgetFrames = new ArrayList<>();
    /**
     * Active page: 1 home, 2 tv inputs, 3 apps grid, 4 pc, 5 settings, as set by the visibility
     * rules in showPage.
     */
    public int page = 1;
    /**
     * -1 means no stamp seen yet. The first applySettings call only records
     * settings.widgetPageShowAt; only a later, larger stamp triggers the stored page command.
     */
    public long pageCommandStamp = -1L;
    /**
     * Three slots in dataRow that refresh fills with remote and pushed panes in order; dataRows
     * holds the line container of each slot.
     */
    public final FramedLabel[] dataPanels = new FramedLabel[3];
    public final LinearLayout[] dataRows = new LinearLayout[3];
    /**
     * Five forecast cells for the days after today; refresh hides the cells that have no data.
     */
    public final LinearLayout[] forecastCells = new LinearLayout[5];
    public final TextView[] forecastDays = new TextView[5];
    public final ImageView[] forecastIcons = new ImageView[5];
    public final TextView[] forecastTemps = new TextView[5];
    /**
     * Last focused view per page number, read by restoreFocus. The apps grid writes key 3, area 4
     * writes the current page, and resetHome drops key 1.
     */
    public final SparseArray<View> lastFocus = new SparseArray<>();
    // Indice del tile in spostamento; -1 = nessuno spostamento in corso
    public int tileIndex = -1;
    public String logoText = "";
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Multiplier applied by text() to every size; renderPage raises it to 1.35 while building the
     * large pc panels and sets it back to 1.
     */
    public float fontScale = 1.0F;
    /**
     * refreshTask is posted on attach and removed on detach, logoTask is posted by resetHome and
     * removed by showPage, and idleTask is scheduled by scheduleIdle.
     */
    public final TickerRunnable refreshTask = new TickerRunnable(this, 0);
    public final Random random = new Random();
    public final TickerRunnable logoTask = new TickerRunnable(this, 1);
    public final HomeScreenTask idleTask = new HomeScreenTask(this, 16);
    public final Activity activity;
    public final SpeechCallbackImpl callback;
    /**
     * Ratio of the real display to a 1920 by 1080 layout, on the tighter axis, so every dp() size
     * keeps its proportions.
     */
    public final float scale;
    public final Typeface typeface;
    public final Typeface boldTypeface;
    public final FrameLayout header;
    public final FrameLayout menuButton;
    public final TextView racingTicker;
    public final TextView clockLabel;
    public final TextView noticeLabel;
    public final TextView spacexButton;
    public final LinearLayout barWeather;
    public final ImageView barWeatherIcon;
    public final TextView barWeatherTemp;
    public final TextView hintLabel;
    public final FramedLabel terminal;
    public final TextView promptLabel;
    public final TextView logoLabel;
    public final TextView statusLabel;
    public final LinearLayout widgetColumn;
    public final ClippedScrollView widgetScroll;
    public final WidgetGrid widgetGrid;
    public final PageBar pageBar;
    public final FramedLabel racingPanel;
    public final LinearLayout racingRows;
    public final FramedLabel weatherPanel;
    public final LinearLayout pcColumn;
    public final FramedLabel pcPanel;
    public final FramedLabel macPanel;
    public final FramedLabel deploysPanel;
    public final FramedLabel aiPanel;
    public final TextView weatherTemp;
    public final TextView weatherCondition;
    public final TextView weatherRange;
    public final LinearLayout forecastRow;
    public final LinearLayout pcRows;
    public final LinearLayout macRows;
    public final LinearLayout aiRows;
    public final ScrollView aiScroll;
    public final LinearLayout deployRows;
    public final LinearLayout dataRow;
    public final FramedLabel appsPanel;
    public final TextView appsTitle;
    public final TextView appsHint;
    public final RecyclerView appsRow;
    public final TileAdapter appsAdapter;
    public final FramedLabel companionPanel;
    public final OrbView orb;
    public final TextView companionFace;
    public final TextView companionLabel;
    public final FramedLabel tvPage;
    public final LinearLayout tvRows;
    public final FramedLabel appsPage;
    public final TextView appsPageTitle;
    public final TextView appsPageHint;
    public final RecyclerView appsGrid;
    public final TileAdapter gridAdapter;
    public final FramedLabel pcPage;
    public final LinearLayout pcPageRows;
    public final FramedLabel settingsPage;
    public final LinearLayout settingsRows;

    public HomeView(Activity activity, SpeechCallbackImpl callback) {
        super(activity);
        this.activity = activity;
        this.callback = callback;
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics include areas such as system bars, so the scale follows the full panel
        // size.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        // A 1280 by 720 panel gives 0.667 on both axes; 3840 by 1600 gives 1.48 by height and 2.0
        // by width, so 1.48 is used and nothing overflows vertically.
        scale = Math.min(metrics.heightPixels / 1080f, metrics.widthPixels / 1920f);
        typeface = HomeUtils.getAppTypeface(activity);
        boldTypeface = Typeface.create(typeface, Typeface.BOLD);
        // Children are not clipped, so focused tiles scaled to 1.05 and translated panels can draw
        // past their parents' bounds.
        setClipChildren(false);

        // Barra superiore: menu, schede 1..5, ticker racing, orologio, avvisi e icone
        header = new FrameLayout(activity);
        // Header height is 52 units; canPlace and the drag loop use the same dp(52) as the upper
        // limit for panels.
        addView(header, new FrameLayout.LayoutParams(-1, dp(52)));
        LinearLayout headLeft = row();
        headLeft.setPadding(dp(32), 0, 0, 0);
        header.addView(headLeft, new FrameLayout.LayoutParams(-2, -1, Gravity.START));
        // The menu button and each header icon button are 44 units tall with a 24-unit icon
        // centred, built by iconButton.
        menuButton = iconButton(R.drawable.ic_head_menu, 44);
        headLeft.addView(menuButton);
        menuButton.setOnClickListener(new MenuClickListener(callback, 4));
        // Tabs start showing their slot number; applySettings later replaces text, color,
        // underline and visibility, and each click listener carries slot 1 to 5.
        for (int i = 0; i < 5; i++) {
            TextView tv = text(String.valueOf(i + 1), 20, false);
            tv.setGravity(Gravity.CENTER);
            tv.setFocusable(true);
            tv.setPadding(dp(10), 0, dp(10), 0);
            tv.setOnClickListener(new SelectOnClick(this, callback, i + 1));
            tv.setBackground(new FocusIndicatorDrawable(this));
            tabs[i] = tv;
            headLeft.addView(tv, new LinearLayout.LayoutParams(-2, -1));
        }
        // Stays hidden until updateRacingTicker finds an upcoming session with the ticker setting
        // on.
        racingTicker = text("", 20, false);
        racingTicker.setSingleLine(true);
        racingTicker.setGravity(Gravity.CENTER_VERTICAL);
        racingTicker.setVisibility(GONE);
        LinearLayout.LayoutParams tickerLp = new LinearLayout.LayoutParams(-2, -1);
        tickerLp.leftMargin = dp(24);
        headLeft.addView(racingTicker, tickerLp);
        // Centred over the whole header, not inside either side cluster; fitNotice relies on that
        // centring to find free space on the right.
        clockLabel = text("", 22, false);
        header.addView(clockLabel, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        LinearLayout headRight = row();
        // The right cluster ends 13 units short of the usual 32-unit edge margin.
        headRight.setPadding(0, 0, dp(32) - dp(13), 0);
        header.addView(headRight, new FrameLayout.LayoutParams(-2, -1, Gravity.END));
        // Etichetta avviso: visibile solo se ha testo e c'e' spazio (vedi fitNotice)
        noticeLabel = text("", 18, false);
        noticeLabel.setFocusable(true);
        noticeLabel.setClickable(true);
        noticeLabel.setGravity(Gravity.CENTER_VERTICAL);
        noticeLabel.setSingleLine(true);
        noticeLabel.setEllipsize(TextUtils.TruncateAt.END);
        noticeLabel.setPadding(dp(12), 0, dp(12), 0);
        noticeLabel.setBackground(new FocusIndicatorDrawable(this));
        noticeLabel.setVisibility(GONE);
        noticeLabel.setOnClickListener(new ActionClickListener2(4, this, callback));
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-2, dp(44));
        slp.gravity = Gravity.CENTER_VERTICAL;
        slp.rightMargin = dp(8);
        headRight.addView(noticeLabel, slp);
        // Text button on the right; applySettings shows it only when settings.spacexTv is set
        // and colours it from customSecondary or the palette highlight.
        spacexButton = text("\ud83d\ude80 SpaceX TV", 18, true);
        spacexButton.setFocusable(true);
        spacexButton.setClickable(true);
        spacexButton.setGravity(Gravity.CENTER);
        spacexButton.setSingleLine(true);
        spacexButton.setPadding(dp(12), 0, dp(12), 0);
        spacexButton.setBackground(new FocusIndicatorDrawable(this));
        spacexButton.setOnClickListener(new MenuClickListener(callback, 6));
        LinearLayout.LayoutParams slp2 = new LinearLayout.LayoutParams(-2, dp(44));
        slp2.gravity = Gravity.CENTER_VERTICAL;
        slp2.rightMargin = dp(16);
        headRight.addView(spacexButton, slp2);
        // Meteo compatto nella barra superiore; visibilita' gestita in refresh
        barWeather = row();
        barWeatherIcon = new ImageView(activity);
        barWeather.addView(barWeatherIcon, new LinearLayout.LayoutParams(dp(24), dp(24)));
        barWeatherTemp = text("", 22, false);
        LinearLayout.LayoutParams grp = new LinearLayout.LayoutParams(-2, -2);
        grp.leftMargin = dp(8);
        barWeather.addView(barWeatherTemp, grp);
        LinearLayout.LayoutParams ahlp = new LinearLayout.LayoutParams(-2, -1);
        ahlp.rightMargin = dp(20);
        headRight.addView(barWeather, ahlp);
        barWeather.setVisibility(GONE);
        // Eight header icons; their resource ids are used as given, and each resulting button is
        // appended to widgetFrames in this order.
        int[] iconIds = {R.drawable.ic_head_cinemarchy, R.drawable.ic_head_radio, R.drawable.ic_head_arcade, R.drawable.ic_head_wifi, R.drawable.ic_head_bluetooth, R.drawable.ic_head_volume, R.drawable.ic_head_input, R.drawable.ic_head_gamepad};
        for (int iconId : iconIds) {
            FrameLayout button = iconButton(iconId, 50);
            headRight.addView(button);
            widgetFrames.add(button);
        }
        // Actions are bound by position in widgetFrames, so reordering iconIds changes which
        // action each button triggers.
        widgetFrames.get(0).setOnClickListener(new MenuClickListener(callback, 7));
        widgetFrames.get(1).setOnClickListener(new MenuClickListener(callback, 8));
        widgetFrames.get(2).setOnClickListener(new MenuClickListener(callback, 9));
        widgetFrames.get(3).setOnClickListener(new MenuClickListener(callback, 10));
        widgetFrames.get(4).setOnClickListener(new MenuClickListener(callback, 11));
        widgetFrames.get(5).setOnClickListener(new ActionClickListener(3, this));
        widgetFrames.get(6).setOnClickListener(new MenuClickListener(callback, 0));
        widgetFrames.get(7).setOnClickListener(new MenuClickListener(callback, 1));

        // Etichetta suggerimento delle icone: sopra tutto (elevation 20f)
        hintLabel = text("", 19, false);
        hintLabel.setVisibility(GONE);
        hintLabel.setPadding(dp(14), dp(8), dp(14), dp(8));
        hintLabel.setElevation(20f);
        addView(hintLabel, new FrameLayout.LayoutParams(-2, -2));
        // Each icon button's focus listener receives its index in widgetFrames, so that index must
        // keep matching the iconIds order.
        for (int i = 0; i < widgetFrames.size(); i++) {
            View widget = widgetFrames.get(i);
            widget.setOnFocusChangeListener(new FocusChangeHandler(this, i, 2));
        }

        // Pannello terminale: prompt, logo e righe di stato
        terminal = new FramedLabel(activity, scale, typeface);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(dp(640), -2);
        bp.leftMargin = dp(32);
        bp.topMargin = dp(76);
        addView(terminal, bp);
        promptLabel = text("", 20, false);
        // Small text with horizontal scrolling, so long logo lines are not wrapped and keep their
        // shape.
        logoLabel = text(loadLogo(), 8, false);
        logoLabel.setLineSpacing(0, 1.15f);
        logoLabel.setHorizontallyScrolling(true);
        statusLabel = text("", 20, false);
        // refresh writes exactly three status lines, which this limit allows.
        statusLabel.setMaxLines(3);
        statusLabel.setLineSpacing(dp(4), 1f);
        terminal.addView(promptLabel);
        LinearLayout.LayoutParams tImgLp = new LinearLayout.LayoutParams(-1, -2);
        tImgLp.topMargin = dp(12);
        tImgLp.bottomMargin = dp(12);
        terminal.addView(logoLabel, tImgLp);
        terminal.addView(statusLabel);
        widgetColumn = new LinearLayout(activity);
        widgetColumn.setOrientation(LinearLayout.VERTICAL);

        // Colonna dei pannelli, larga 1200 e allineata in alto a destra
        FrameLayout.LayoutParams vp = new FrameLayout.LayoutParams(dp(1200), -2, Gravity.TOP | Gravity.END);
        vp.rightMargin = dp(32);
        // The column sits in a frame that does not clip, inside the scroll view, so panels
        // translated out of the column still draw while the scroll view clips at its own edges.
        ViewGroup bgWidget = new FrameLayout(activity);
        bgWidget.setClipChildren(false);
        bgWidget.addView(widgetColumn, vp);
        widgetScroll = new ClippedScrollView(activity);
        widgetScroll.setClipChildren(true);
        widgetScroll.setClipToPadding(true);
        widgetScroll.setFillViewport(true);
        // With descendants first and focusable off, focus goes to the panels inside;
        // layoutWidgetScroll makes the scroll view itself focusable only when its content
        // overflows.
        widgetScroll.setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
        widgetScroll.setFocusable(false);
        widgetScroll.setContentDescription("home widgets");
        widgetScroll.setBackground(new FocusIndicatorDrawable(this));
        widgetScroll.addView(bgWidget, new FrameLayout.LayoutParams(-1, -2));
        FrameLayout.LayoutParams wp = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
        wp.topMargin = dp(76);
        addView(widgetScroll, wp);

        // The widget grid stays hidden until a widget page above 0 is active; layoutPageBar later
        // recomputes these margins around the page bar and the app row.
        widgetGrid = new WidgetGrid(activity, scale, typeface, boldTypeface, new ViewRef(this));
        widgetGrid.setVisibility(GONE);
        FrameLayout.LayoutParams gp = new FrameLayout.LayoutParams(-1, -1);
        gp.topMargin = dp(76);
        gp.leftMargin = gp.rightMargin = dp(24);
        gp.bottomMargin = dp(320);
        addView(widgetGrid, gp);
        // Barra pagine widget: posizione (sopra/sotto) in layoutPageBar
        pageBar = new PageBar(activity, scale, typeface, boldTypeface, new ViewRef(this));
        pageBar.setVisibility(GONE);
        addView(pageBar, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
        // homeRow1 holds racing, weather and the pc column; homeRow2 holds the deploys panel
        // behind two spacers.
        LinearLayout homeRow1 = row();
        LinearLayout homeRow2 = row();
        homeRow1.setGravity(Gravity.TOP);
        widgetColumn.setClipChildren(false);
        homeRow1.setClipChildren(false);
        homeRow2.setClipChildren(false);
        setClipChildren(false);
        homeRow1.setBaselineAligned(false);
        widgetColumn.addView(homeRow1, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams row2P = new LinearLayout.LayoutParams(-1, -2);
        row2P.topMargin = dp(16);
        widgetColumn.addView(homeRow2, row2P);

        // Racing comes first with no left margin; weather follows with a 16-unit gap, which
        // applySettings drops when racing is hidden.
        racingPanel = addPanel(homeRow1, "racing", 0);
        racingRows = column();
        racingPanel.addView(racingRows, new LinearLayout.LayoutParams(-1, -2));
        weatherPanel = addPanel(homeRow1, this.activity.getString(R.string.panel_weather), 16);
        pcColumn = column();
        pcColumn.setClipChildren(false);
        LinearLayout.LayoutParams chLP = new LinearLayout.LayoutParams(dp(362), -2);
        chLP.leftMargin = dp(16);
        homeRow1.addView(pcColumn, chLP);
        // The pc and mac panels are stacked in one column; mac is not focusable, moves with pc in
        // translatePanel and is merged into pc's bounds by boundsOf.
        pcPanel = addPanel(pcColumn, "omarchy \u00b7 pc", 0);
        macPanel = addPanel(pcColumn, "omarchy \u00b7 mac", 0);
        macPanel.setFocusable(false);
        ((LinearLayout.LayoutParams) macPanel.getLayoutParams()).topMargin = dp(16);
        macPanel.addOnLayoutChangeListener(new ViewLayoutListener(this, 0));

        // Pannello AI credits: vive fuori dalla colonna, posizionato da layoutAiPanel
        FramedLabel ai = new FramedLabel(activity, scale, typeface);
        ai.setText(dp(14), dp(18), "ai credits \u00b7 pc");
        ai.setFocusable(true);
        ai.highlightOnFocus = true;
        FrameLayout.LayoutParams ldp = new FrameLayout.LayoutParams(dp(640), -2);
        ldp.leftMargin = dp(32);
        // Starting position only; layoutAiPanel overwrites top and left once the terminal and the
        // app row are laid out.
        ldp.topMargin = dp(360);
        addView(ai, ldp);

        // These widths are the starting values; applySettings replaces them depending on whether
        // racing is shown.
        LinearLayout.LayoutParams weatherLp = (LinearLayout.LayoutParams) weatherPanel.getLayoutParams();
        weatherLp.width = dp(442);
        weatherLp.weight = 0;
        for (View panel : new View[]{racingPanel, pcPanel, macPanel}) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) panel.getLayoutParams();
            lp.width = dp(362);
            lp.weight = 0;
        }

        // A weight-2 filler and a fixed 32-unit gap come first, so the weight-1 deploys panel gets
        // one third of the remaining width, on the right: about 389 units in a 1200-unit column.
        homeRow2.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 2f));
        homeRow2.addView(new View(activity), new LinearLayout.LayoutParams(dp(32), 1));

        deploysPanel = addPanel(homeRow2, "deploys \u00b7 pc", 0);
        ((LinearLayout.LayoutParams) deploysPanel.getLayoutParams()).weight = 1f;
        // The AI panel is added to this view directly, not to a row, so its position is set only
        // by layoutAiPanel and translations.
        aiPanel = ai;

        // Meteo: temperatura, condizione, minima/massima e previsione dei giorni successivi
        weatherTemp = text("", 50, false);
        weatherCondition = line("");
        weatherRange = line("");
        forecastRow = row();
        forecastRow.setGravity(Gravity.CENTER_VERTICAL);
        forecastRow.setBaselineAligned(false);
        weatherPanel.addView(weatherTemp);
        weatherPanel.addView(weatherCondition);
        weatherPanel.addView(weatherRange);
        LinearLayout.LayoutParams forecastLp = new LinearLayout.LayoutParams(-1, -2);
        forecastLp.topMargin = dp(9);
        // Five cells of equal weight, each with weekday, icon and min/max text; refresh fills them
        // and hides the unused ones.
        for (int i = 0; i < forecastCells.length; i++) {
            LinearLayout cell = column();
            cell.setGravity(Gravity.CENTER);
            TextView day = text("", 16, false);
            day.setGravity(Gravity.CENTER);
            ImageView icon = new ImageView(this.activity);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            TextView temps = text("", 16, false);
            temps.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(22), dp(22));
            iconLp.gravity = Gravity.CENTER_HORIZONTAL;
            iconLp.topMargin = dp(2);
            iconLp.bottomMargin = dp(2);
            cell.addView(day, new LinearLayout.LayoutParams(-1, -2));
            cell.addView(icon, iconLp);
            cell.addView(temps, new LinearLayout.LayoutParams(-1, -2));
            forecastRow.addView(cell, new LinearLayout.LayoutParams(0, -2, 1f));
            forecastCells[i] = cell;
            forecastDays[i] = day;
            forecastIcons[i] = icon;
            forecastTemps[i] = temps;
        }
        forecastRow.setVisibility(GONE);
        weatherPanel.addView(forecastRow, forecastLp);
        pcRows = column();
        pcPanel.addView(pcRows, new LinearLayout.LayoutParams(-1, -2));
        macRows = column();
        macPanel.addView(macRows, new LinearLayout.LayoutParams(-1, -2));
        aiRows = column();
        // The scroll view neither takes focus nor passes it down, so aiPanel keeps focus and
        // dispatchHomeKey scrolls the content with up and down.
        aiScroll = new ScrollView(activity);
        aiScroll.setFocusable(false);
        aiScroll.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        aiScroll.addView(aiRows, new FrameLayout.LayoutParams(-1, -2));
        aiPanel.addView(aiScroll, new LinearLayout.LayoutParams(-1, -2));
        aiPanel.addOnLayoutChangeListener(new ViewLayoutListener(this, 1));
        terminal.addOnLayoutChangeListener(new ViewLayoutListener(this, 2));

        deployRows = column();
        deploysPanel.addView(deployRows, new LinearLayout.LayoutParams(-1, -2));

        // Riga dei pannelli dati remoti
        dataRow = row();
        dataRow.setGravity(Gravity.TOP);
        dataRow.setBaselineAligned(false);
        dataRow.setClipChildren(false);
        LinearLayout.LayoutParams row2 = new LinearLayout.LayoutParams(-1, -2);
        row2.topMargin = dp(16);
        widgetColumn.addView(dataRow, row2);

        widgetColumn.addOnLayoutChangeListener(new ViewLayoutListener(this, 3));

        // The first data panel has no left margin and the others 16; none is focusable, so D-pad
        // focus never lands on them.
        for (int i = 0; i < dataPanels.length; i++) {
            dataPanels[i] = addPanel(dataRow, "", i == 0 ? 0 : 16);
            dataPanels[i].setFocusable(false);
            dataRows[i] = column();
            dataPanels[i].addView(dataRows[i], new LinearLayout.LayoutParams(-1, -2));
        }
        // Hidden until refresh finds at least one pane to show.
        dataRow.setVisibility(GONE);

        weatherPanel.setOnClickListener(new MenuClickListener(callback, 2));
        aiPanel.setOnClickListener(new MenuClickListener(callback, 3));

        // Riga app in basso
        appsPanel = new FramedLabel(activity, scale, typeface);
        appsPanel.addOnLayoutChangeListener(new ViewLayoutListener(this, 4));
        // The app row spans the width at the bottom with 32-unit margins; layoutAiPanel,
        // layoutWidgetScroll and layoutPageBar measure space from its top.
        FrameLayout.LayoutParams tdp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        int pad = dp(32);
        tdp.bottomMargin = pad;
        tdp.rightMargin = pad;
        tdp.leftMargin = pad;
        addView(appsPanel, tdp);
        appsPanel.setClipChildren(false);
        appsPanel.setClipToPadding(false);
        ViewGroup topTd = new FrameLayout(activity);
        appsTitle = text("", 30, true);
        appsTitle.setSingleLine(true);
        appsTitle.setEllipsize(TextUtils.TruncateAt.END);
        topTd.addView(appsTitle, new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.CENTER_VERTICAL));
        appsHint = text("", 18, false);
        topTd.addView(appsHint, new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.CENTER_VERTICAL));
        appsPanel.addView(topTd, new LinearLayout.LayoutParams(-1, -2));
        // Animations and overscroll are off, and clipping is disabled so the 1.05 focus scale from
        // setTileFocused is not cut at the edges.
        appsRow = new RecyclerView(activity, null);
        appsRow.setClipChildren(false);
        appsRow.setClipToPadding(false);
        appsRow.setOverScrollMode(OVER_SCROLL_NEVER);
        appsRow.setItemAnimator(null);
        appsRow.setLayoutManager(new LinearLayoutManager(activity, 0, false));
        // The row adapter starts at 6 tiles per row; applySettings later sets tilesPerRow from
        // settings within 4 to 7.
        appsAdapter = new TileAdapter(6, this, appsRow, true);
        appsRow.setAdapter(appsAdapter);
        LinearLayout.LayoutParams tgp = new LinearLayout.LayoutParams(-1, -2);
        tgp.topMargin = dp(16);
        appsPanel.addView(appsRow, tgp);

        // Riquadro grokbot sopra la riga app
        companionPanel = new FramedLabel(activity, scale, typeface);
        companionPanel.setText(dp(10), dp(14), "grokbot");
        companionPanel.setFocusable(true);
        companionPanel.setClickable(true);
        companionPanel.highlightOnFocus = true;
        LinearLayout trRow = row();
        trRow.setGravity(Gravity.CENTER_VERTICAL);
        // Starts hidden; applySettings always shows the orb and hides companionFace.
        orb = new OrbView(activity);
        orb.setVisibility(GONE);
        companionFace = text("[ \u25c9 \u25c9 ]", 20, true);
        companionLabel = text(" companion \u00b7 ask", 18, false);
        companionLabel.setSingleLine(true);
        companionLabel.setEllipsize(TextUtils.TruncateAt.END);
        companionLabel.setMaxWidth(dp(620));
        trRow.addView(orb, new LinearLayout.LayoutParams(dp(34), dp(34)));
        trRow.addView(companionFace);
        trRow.addView(companionLabel);
        companionPanel.addView(trRow);
        companionPanel.setOnClickListener(new MenuClickListener(callback, 5));
        FrameLayout.LayoutParams trP = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.BOTTOM);
        trP.rightMargin = dp(36);
        // 296 units is the base gap above the bottom edge; applySettings raises or lowers it with
        // the tile height.
        trP.bottomMargin = dp(296);
        addView(companionPanel, trP);

        // Pagine secondarie: tv, app, pc, impostazioni
        tvPage = addPage("tv");
        tvRows = column();
        tvPage.addView(tvRows, new LinearLayout.LayoutParams(-1, -2));
        appsPage = addPage("app");
        ViewGroup appsHead = new FrameLayout(activity);
        appsPageTitle = text("", 30, true);
        appsPageTitle.setSingleLine(true);
        appsHead.addView(appsPageTitle, new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.CENTER_VERTICAL));
        appsPageHint = text("", 18, false);
        appsHead.addView(appsPageHint, new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.CENTER_VERTICAL));
        appsPage.addView(appsHead, new LinearLayout.LayoutParams(-1, -2));
        appsGrid = new RecyclerView(activity, null);
        appsGrid.setClipChildren(false);
        appsGrid.setClipToPadding(false);
        appsGrid.setPadding(dp(8), dp(12), dp(8), dp(12));
        appsGrid.setOverScrollMode(OVER_SCROLL_NEVER);
        appsGrid.setItemAnimator(null);
        // The 7 here matches the seven-tile steps in dispatchHomeKey and the tile-move code;
        // change them together.
        appsGrid.setLayoutManager(new GridLayoutManager(activity, 7));
        gridAdapter = new TileAdapter(7, this, appsGrid, false);
        appsGrid.setAdapter(gridAdapter);
        // The grid takes the page's remaining height, and the page itself is set to fill the
        // parent just below.
        LinearLayout.LayoutParams gridLp = new LinearLayout.LayoutParams(-1, 0, 1f);
        gridLp.topMargin = dp(8);
        appsPage.addView(appsGrid, gridLp);
        ((FrameLayout.LayoutParams) appsPage.getLayoutParams()).height = -1;
        pcPage = addPage("pc");
        pcPageRows = column();
        pcPage.addView(pcPageRows, new LinearLayout.LayoutParams(-1, -2));
        settingsPage = addPage(this.activity.getString(R.string.page_settings));
        settingsRows = column();
        settingsPage.addView(settingsRows, new LinearLayout.LayoutParams(-1, -2));
    }

    /** Percentuale 0..100 dalla parte prima di '|' (accetta "%" finale); -1 se non valida. */
    public static double parsePercent(String value) {
        // Only the text before the first '|' counts: "42.5%|3 days" gives 42.5 and "100" gives
        // 100, while "120%" parses but is out of range and "-5" or "abc" fail the pattern, all
        // giving -1.
        String part = value.split("\\|", 2)[0].trim();
        if (!part.matches("[0-9]+(?:\\.[0-9]+)?%?")) return -1.0;
        if (part.endsWith("%")) part = part.substring(0, part.length() - 1);
        try {
            double d = Double.parseDouble(part);
            return Double.isFinite(d) && d >= 0.0 && d <= 100.0 ? d : -1.0;
        } catch (NumberFormatException ignored) {
            return -1.0;
        }
    }

    /**
     * Adds 0.1 opacity below API level 31 and nothing from 31 on; callers cap the sum at 0.98.
     */
    public static float alphaBoost() { return Build.VERSION.SDK_INT < 31 ? 0.1F : 0.0F; }

    /** Opacita' dei pannelli dalla trasparenza impostata (limitata a 5-60%). */
    public static float panelOpacity(TvSettings s) {
        // Transparency 30 gives 0.7; values under 5 act as 5, giving 0.95, and values over 60 act
        // as 60, giving 0.4.
        return 1.0F - Math.max(5, Math.min(60, s.transparency)) / 100.0F;
    }

    /** Nome dell'evento senza il suffisso " GP". */
    public static String eventName(TitledList event) {
        // "Spring GP" becomes "Spring"; a subtitle without that suffix is returned unchanged.
        return event.subtitle.endsWith(" GP") ? event.subtitle.substring(0, event.subtitle.length() - 3) : event.subtitle;
    }

    public static void appendColored(SpannableStringBuilder dst, String text, int color) {
        // The span starts at the old length, so only the text appended in this call gets the
        // color.
        int start = dst.length();
        dst.append(text);
        dst.setSpan(new ForegroundColorSpan(color), start, dst.length(), 0);
    }

    /** Da' il focus al primo discendente visibile e focusabile. */
    public static boolean focusFirst(ViewGroup group) {
        // Depth-first in child order; a visible child that is focusable but refuses focus is still
        // searched for focusable children.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() == VISIBLE) {
                if (child.isFocusable() && child.requestFocus()) return true;
                if (child instanceof ViewGroup && focusFirst((ViewGroup) child)) return true;
            }
        }
        return false;
    }

    /** Attenua un pane remoto scaduto oltre il suo TTL. */
    public final float paneAlpha(JSONObject pane) {
        // Age is the current time in seconds minus RemotePaneUtils.getFetchedSeconds, and ttl
        // defaults to 180: fetched 250 s ago gives 0.55 and 100 s ago gives 1. A null pane or no
        // cached root always gives 1.
        JSONObject root = RemotePaneUtils.readCachedPane(activity, settings.remotePaneUrl);
        return pane != null && root != null
                && System.currentTimeMillis() / 1000L - RemotePaneUtils.getFetchedSeconds(root, pane)
                   > pane.optInt("ttl", 180) ? 0.55F : 1.0F;
    }

    // Con bars=true "cpu" e "ram" diventano barre quando il valore e' una percentuale.
    public final void fillPaneLines(LinearLayout target, JSONObject pane, boolean bars) {
        // Views already in target, such as the pc status rows, are left alone; only the views
        // added below get the stale alpha.
        int base = target.getChildCount();
        JSONArray lines = pane != null ? pane.optJSONArray("lines") : null;
        for (int i = 0; lines != null && i < lines.length(); i++) {
            JSONObject ln = lines.optJSONObject(i);
            if (ln == null) continue;
            String label = ln.optString("label");
            String value = ln.optString("value");
            // Bars are used only for the labels cpu and ram with a value parsePercent accepts,
            // green for cpu and yellow for ram; anything else becomes a plain label and value
            // line.
            if (bars && ("cpu".equals(label) || "ram".equals(label))) {
                double pct = parsePercent(value);
                if (pct >= 0.0)
                    target.addView(barRow(label, 4, pct / 100.0, "cpu".equals(label) ? palette.green : palette.yellow,
                            12, Math.round(pct) + "%", false));
                else
                    target.addView(line(label + "  " + value));
            } else
                target.addView(line(label + "  " + value));
        }
        float alpha = paneAlpha(pane);
        for (int i = base; i < target.getChildCount(); i++) target.getChildAt(i).setAlpha(alpha);
    }

    /** Pane remoto con l'id dato, se non piu' vecchio di due TTL. */
    public final JSONObject findPane(String id) {
        // The cache is read on every call. Panes between one and two ttl old are still returned,
        // and paneAlpha dims them; past twice the ttl they count as absent. With ttl 180, 300 s
        // old is returned and 400 s is not. The first pane with a matching id wins.
        JSONObject root = RemotePaneUtils.readCachedPane(activity, settings.remotePaneUrl);
        JSONArray panes = root != null ? root.optJSONArray("panes") : null;
        long now = System.currentTimeMillis() / 1000L;
        for (int i = 0; panes != null && i < panes.length(); i++) {
            JSONObject pane = panes.optJSONObject(i);
            if (pane != null && id.equals(pane.optString("id"))
                    && now - RemotePaneUtils.getFetchedSeconds(root, pane) <= pane.optInt("ttl", 180) * 2L) return pane;
        }
        return null;
    }

    /** Torna alla home: focus sul primo tile e animazione del logo se abilitata. */
    public final void resetHome() {
        // Dropping the remembered home focus and zeroing lastTile make later returns land on the
        // first tile.
        lastFocus.remove(1);
        lastTile = 0;
        if (page == 1) {
            focusAppTile(0);
            uiHandler.removeCallbacks(logoTask);
            // The logo is read again from assets and cached in logoText, which showPage uses to
            // restore the full text.
            String logo = logoText = loadLogo();
            if (settings != null && settings.logoAnim && page == 1) {
                // A random coin picks the effect, each character gets its own factor, and logoTask
                // is posted with logoStart as its time base.
                logoPrint = random.nextBoolean();
                logoJitter = new float[logoText.length()];
                for (int i = 0; i < logoJitter.length; i++) {
                    logoJitter[i] = 0.8F + random.nextFloat() * 0.15F;
                }
                logoStart = SystemClock.uptimeMillis();
                Log.i("DorraVio", "logo: effetto ".concat(logoPrint ? "print" : "decrypt"));
                uiHandler.post(logoTask);
                return;
            }
            // Without animation, or away from home, the full logo text is set at once.
            logoLabel.setText(logo);
        } else {
            restoreFocus();
        }
    }

    /**
     * Returns true when the key is consumed. Widget editing, tile moving and panel dragging are
     * checked in that order, and each consumes every key while active, so ordinary navigation runs
     * only when none of them is on.
     */
    public final boolean dispatchHomeKey(KeyEvent event) {
        int keyCode = event.getKeyCode();
        WidgetGrid grid = widgetGrid;
        // Modifica di un widget: frecce spostano o ridimensionano, invio conferma, indietro annulla
        if (grid.focusedId != null) {
            // Only key-down events change the edit, but key-up events are consumed too by the
            // return below.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                int key = event.getKeyCode();
                int column = grid.focusX, row = grid.focusY;
                int spanX = grid.focusW, spanY = grid.focusH;
                boolean move = "move".equals(grid.focusedState);
                switch (key) {
                    // Back and Escape drop editingId and refresh without committing, which
                    // discards the candidate position and size.
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_ESCAPE:
                        grid.focusedId = null;
                        grid.rebuild();
                        break;
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER: {
                        // The candidate values are read before editingId is cleared and passed to
                        // commit as one MoveResult.
                        String id = grid.focusedId;
                        int c = grid.focusX, r = grid.focusY, w = grid.focusW, h = grid.focusH;
                        grid.focusedId = null;
                        grid.refresh(new MoveResult(id, c, r, w, h));
                        break;
                    }
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        // In move mode an arrow shifts the origin by one cell; otherwise it
                        // changes the span, with up and left shrinking it. Example: spanX 2 with
                        // right becomes 3 if that area is free.
                        if (key == KeyEvent.KEYCODE_DPAD_UP) { if (move) row--; else spanY--; }
                        else if (key == KeyEvent.KEYCODE_DPAD_DOWN) { if (move) row++; else spanY++; }
                        else if (key == KeyEvent.KEYCODE_DPAD_LEFT) { if (move) column--; else spanX--; }
                        else { if (move) column++; else spanX++; }
                        JSONArray widgets = grid.widgets;
                        // The candidate is applied only when MoveRules.isAreaFree accepts it on
                        // this page, with the edited widget itself excluded; a rejected step
                        // leaves the grid as it was.
                        if (WidgetValidator.isAreaFree(grid.page, column, row, spanX, spanY, grid.focusedId, widgets)) {
                            grid.focusX = column;
                            grid.focusY = row;
                            grid.focusW = spanX;
                            grid.focusH = spanY;
                            grid.rebuild();
                        }
                        break;
                    default:
                        break;
                }
            }
            return true;
        }
        // Spostamento di un tile app: frecce muovono, invio conferma, indietro annulla (al rilascio)
        if (tileIndex >= 0) {
            int key = event.getKeyCode();
            boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
            // Count is 0 without an app list, which blocks right and down moves.
            int count = appList != null ? appList.items.size() : 0;
            int target = -1;
            switch (key) {
                // Back and Enter act on the key release, not the press; the press is still
                // consumed so it cannot reach other handlers.
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    if (!down) callback.activity.commitPendingOrder(false);
                    return true;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if (!down) callback.activity.commitPendingOrder(true);
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Vertical steps exist only in the seven-column grid. With 12 apps, index 9 up
                    // goes to 2, while down would give 16, past the end, so nothing moves.
                    if (down && gridMode && tileIndex - 7 >= 0) target = tileIndex - 7;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (down && gridMode && tileIndex + 7 < count) target = tileIndex + 7;
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (down && tileIndex > 0) target = tileIndex - 1;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (down && tileIndex < count - 1) target = tileIndex + 1;
                    break;
                default:
                    return true;
            }
            if (target >= 0) {
                // The app order changes first, tileIndex follows the moved tile, f() is called on
                // both adapters, and focus goes to the tile at its new place.
                callback.activity.appAdapter.moveItem(tileIndex, target);
                tileIndex = target;
                appsAdapter.notifyDataSetChanged();
                gridAdapter.notifyDataSetChanged();
                if (gridMode) {
                    focusGridTile(target);
                    return true;
                }
                // In the row the position is shifted by one when a TV tile is present, because
                // target indexes the app order only.
                focusAppTile((hasTvTile() ? 1 : 0) + target);
            }
            return true;
        }
        // Trascinamento di un pannello con il D-pad sulla griglia 12x8
        if (draggedPanel != null) {
            int key = event.getKeyCode();
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (key == KeyEvent.KEYCODE_BACK) {
                    endDrag(false);
                } else if (key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_DPAD_CENTER) {
                    endDrag(true);
                } else {
                    // dy starts at -1, so the UP case needs no body.
                    int dx = 0, dy = -1;
                    switch (key) {
                        case KeyEvent.KEYCODE_DPAD_UP: break;
                        case KeyEvent.KEYCODE_DPAD_DOWN: dy = 1; break;
                        case KeyEvent.KEYCODE_DPAD_LEFT: dy = 0; dx = -1; break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT: dy = 0; dx = 1; break;
                        default: return true;
                    }
                    // Up to 12 cells are tried in the chosen direction. The loop stops at the
                    // first cell that would leave the screen or reach into the header, skips cells
                    // where canPlace sees an overlap, and takes the first free one, so a panel can
                    // jump over another. With dragX 2, right, cells 3 and 4 taken and 5 free,
                    // dragX becomes 5.
                    for (int step = 1; step <= Math.max(12, 8); step++) {
                        int nx = dx * step + dragX, ny = dy * step + dragY;
                        float px = columnWidth() * nx, py = rowHeight() * ny;
                        RectF box = boundsOf(draggedPanel, px, py);
                        if (box.left < 0.0F || box.right > getWidth() || box.top < dp(52)
                                || box.bottom > getHeight()) break;
                        if (!canPlace(draggedPanel, nx, ny)) continue;
                        dragX = nx;
                        dragY = ny;
                        // The move animates over 80 ms; dragging pc moves mac with it.
                        draggedPanel.animate().translationX(px).translationY(py).setDuration(80L).start();
                        if (draggedPanel == terminal)
                            draggedPanel.animate().withEndAction(new HomeScreenTask(this, 15));
                        if (draggedPanel == pcPanel)
                            macPanel.animate().translationX(px).translationY(py).setDuration(80L).start();
                        break;
                    }
                    Log.i("DorraVio", "panel " + draggedName + " -> " + dragX + "," + dragY);
                }
            }
            return true;
        }
        // Outside the special modes only key-down events are handled; releases are left to the
        // caller.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

        // The C key runs a fixed command through callback.runCommand wherever focus is.
        if (keyCode == KeyEvent.KEYCODE_C) {
            callback.runCommand("cinemarchy");
            return true;
        }

        View focus = activity.getCurrentFocus();
        int area = areaOf(focus);
        boolean arrow = keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;

        // With focus outside every known area, arrows bring it back to the page default and other
        // keys pass through.
        if (area == -1) {
            if (arrow) {
                focusDefault();
                return true;
            }
            return false;
        }

        // Barra superiore
        if (area == 0) {
            // Up from the header is consumed so focus cannot leave the top bar.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) return true;
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // On home, down goes to the first visible focusable panel, or to the last used row
                // tile; other pages restore their remembered focus.
                if (page == 1) {
                    if (!focusFirstPanel()) focusAppTile(lastTile);
                } else {
                    restoreFocus();
                }
                return true;
            }
            if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
            boolean forward = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
            // Header items in left-to-right order: menu, five tabs, notice, text button, icon
            // buttons. RemotePaneUtils.findNext with FocusFilter(0) picks the next one in the
            // pressed direction.
            ArrayList<View> items = new ArrayList<>();
            items.add(menuButton);
            for (TextView tab : tabs) items.add(tab);
            items.add(noticeLabel);
            items.add(spacexButton);
            items.addAll(widgetFrames);
            int next = RemotePaneUtils.findNext(items, focus, forward, new ViewFocusFilter(0));
            if (next >= 0) {
                items.get(next).requestFocus();
            } else {
                ViewFocusFilter edge = new ViewFocusFilter(1);
                // At the right end, when no item to the right passes FocusFilter(1), focus moves
                // to the activity's side panel if it is visible.
                if (forward && items.indexOf(focus) >= 0 && RemotePaneUtils.findNext(items, focus, true, edge) < 0) {
                    MainActivity main = callback.activity;
                    View panel = main.sideBar;
                    if (panel != null && panel.getVisibility() == VISIBLE) {
                        main.sideBar.requestFocus();
                        return true;
                    }
                }
                // Nessun elemento nella direzione: si riparte dall'altro capo
                ViewFocusFilter wrap = new ViewFocusFilter(2);
                int index = items.indexOf(focus);
                int target = -1;
                if (index >= 0 && RemotePaneUtils.findNext(items, focus, forward, wrap) < 0) {
                    // The scan starts at the far end and walks toward the current item, stopping
                    // at the first that wrap.test accepts, so pressing past one end lands on the
                    // first accepted item from the other end.
                    for (int i = forward ? 0 : items.size() - 1; i != index && i >= 0 && i < items.size();
                            i += forward ? 1 : -1) {
                        if (wrap.test(items.get(i))) {
                            target = i;
                            break;
                        }
                    }
                }
                if (target >= 0) items.get(target).requestFocus();
            }
            return true;
        }

        // Griglia della pagina app (7 colonne)
        if (area == 3) {
            RecyclerView grid2 = appsGrid;
            // Up from the first seven tiles stores the grid focus under key 3 and moves to the
            // current tab; from lower rows it moves seven back.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                int idx = grid2.getChildAdapterPosition(grid2.findContainingItemView(focus));
                if (idx >= 0 && idx < 7) {
                    lastFocus.put(3, focus);
                    currentTab().requestFocus();
                    return true;
                }
                if (idx >= 7) {
                    focusGridTile(idx - 7);
                    return true;
                }
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                int idx = grid2.getChildAdapterPosition(grid2.findContainingItemView(focus));
                if (idx >= 0) {
                    // Down goes one row lower in the same column, or to the last tile when that
                    // row is short, but never stays on the same row. With gridAdapter.getItemCount()
                    // at 16, 10 goes to 15, and 15 does not move.
                    int below = Math.min(gridAdapter.getItemCount() - 1, idx + 7);
                    if (below / 7 > idx / 7) focusGridTile(below);
                    return true;
                }
            }
            if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
            int idx = grid2.getChildAdapterPosition(grid2.findContainingItemView(focus));
            // Left and right step linearly, crossing row ends, and only within 0 to
            // gridAdapter.getItemCount() minus one.
            int to = (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1) + idx;
            if (idx >= 0 && to >= 0 && to < gridAdapter.getItemCount()) focusGridTile(to);
            return true;
        }

        // Pagine tv, pc e impostazioni
        if (area == 4) {
            // Up that would leave the page's area stores the focus for this page and moves to the
            // tab.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                View up = focus.focusSearch(View.FOCUS_UP);
                if (up == null || areaOf(up) != 4) {
                    lastFocus.put(page, focus);
                    currentTab().requestFocus();
                    return true;
                }
            }
            if (arrow) {
                View next = focus.focusSearch(keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                        : keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                        : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : View.FOCUS_UP);
                // Arrows never take focus out of area 4; a search that lands elsewhere is ignored
                // but the key is still consumed.
                if (next != null && areaOf(next) == 4) next.requestFocus();
                return true;
            }
            return false;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // Up on the AI panel first scrolls its content by half its height, at least 30
                // units, before focus can move.
                if (focus == aiPanel && aiScroll.canScrollVertically(-1)) {
                    aiScroll.scrollBy(0, -Math.max(dp(30), aiScroll.getHeight() / 2));
                    return true;
                }
                // On the widget scroll view, up scrolls by half a screen while the content can
                // scroll up.
                if (focus == widgetScroll) {
                    if (widgetScroll.canScrollVertically(-1)) {
                        widgetScroll.scrollBy(0, -Math.max(dp(30), widgetScroll.getHeight() / 2));
                    } else if (!focusFirstPanel() || activity.getCurrentFocus() == widgetScroll) {
                        currentTab().requestFocus();
                    }
                    return true;
                }
                // Up from the app row goes to the panels, or to tab 1 when no panel takes focus;
                // up from a panel goes to the current tab.
                if (area == 2) {
                    if (!focusFirstPanel()) tabs[0].requestFocus();
                } else if (area == 1) {
                    currentTab().requestFocus();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (focus == aiPanel && aiScroll.canScrollVertically(1)) {
                    aiScroll.scrollBy(0, Math.max(dp(30), aiScroll.getHeight() / 2));
                    return true;
                }
                if (focus == widgetScroll && widgetScroll.canScrollVertically(1)) {
                    widgetScroll.scrollBy(0, Math.max(dp(30), widgetScroll.getHeight() / 2));
                    return true;
                }
                if (area == 1) {
                    // Down from a panel first tries the scroll view, which is focusable only while
                    // its content overflows, and otherwise goes to the last used row tile.
                    if (focus != widgetScroll && widgetScroll.isShown() && widgetScroll.isFocusable()
                            && widgetScroll.requestFocus())
                        return true;
                    if ((focus.getParent() == (ViewGroup) widgetColumn.getChildAt(0) || focus == pcPanel)
                            && deploysPanel.getVisibility() == VISIBLE) {
                        deploysPanel.requestFocus();
                        return true;
                    }
                    focusAppTile(lastTile);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                boolean right = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
                if (area == 2) {
                    // The neighbour is the focused tile's adapter position plus or minus one, used
                    // only within 0 to appsAdapter.getItemCount() minus one, so the row does not wrap.
                    int t = appsRow.getChildAdapterPosition(appsRow.findContainingItemView(focus)) + (right ? 1 : -1);
                    if (t >= 0 && t < appsAdapter.getItemCount()) focusAppTile(t);
                    return true;
                }
                // Between panels, left and right follow the platform focus search but only move
                // when the result is still in area 1.
                View next = focus.focusSearch(right ? View.FOCUS_RIGHT : View.FOCUS_LEFT);
                if (next != null && areaOf(next) == 1) next.requestFocus();
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Maps every key in paneKeys to its panel; any other key gives null, so the two lists must
     * stay in step for the loops over paneKeys.
     */
    public final FramedLabel panelFor(String key) {
        switch (key) {
            case "racing": return racingPanel;
            case "ai": return aiPanel;
            case "pc": return pcPanel;
            case "term": return terminal;
            case "weather": return weatherPanel;
            case "deploys": return deploysPanel;
            default: return null;
        }
    }

    /** Posiziona il pannello AI sotto (o sopra, se non c'e' spazio) il terminale e ne limita l'altezza. */
    public final void layoutAiPanel() {
        if (settings == null) return;
        View term = terminal;
        int termTop = Math.round(term.getTranslationY() + term.getTop());
        int top;
        // The panel goes 16 units below the terminal when the terminal is shown and laid out,
        // otherwise at the default top of 76.
        if (term.isShown() && term.getBottom() > 0) {
            top = dp(16) + Math.round(term.getTranslationY() + term.getBottom());
        } else {
            top = dp(76);
        }
        int left;
        if (term.isShown()) {
            left = Math.round(term.getTranslationX() + term.getLeft());
        } else {
            left = dp(32);
        }
        // Left is clamped so the 640-unit panel stays inside the view: at scale 1 with width 1920,
        // a left of 1400 becomes 1280.
        int clampedLeft = Math.max(0, Math.min(Math.max(0, getWidth() - dp(640)), left));
        int appsTop = Math.round(appsPanel.getTranslationY() + appsPanel.getTop());
        int padding = aiPanel.getPaddingBottom() + aiPanel.getPaddingTop();
        // The panel moves above the terminal when the gap down to the app row is under 30 units
        // plus its padding. At scale 1, terminal bottom 700 gives top 716, and apps top 780 leaves
        // 48, so padding over 18 sends it above.
        boolean above = term.isShown() && appsPanel.getTop() > 0 && appsTop - dp(16) - top < dp(30) + padding;
        if (above) {
            // Above, the panel is placed so its whole content ends 16 units over the terminal, but
            // never higher than 16 units below the header.
            top = Math.max(dp(16) + dp(52), termTop - dp(16) - padding - aiContentHeight());
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) aiPanel.getLayoutParams();
        // Parameters are written only when they differ, because setLayoutParams requests a new
        // layout and repeated calls would otherwise keep asking for one.
        if (params.topMargin != top || params.leftMargin != clampedLeft) {
            params.topMargin = top;
            params.leftMargin = clampedLeft;
            aiPanel.setLayoutParams(params);
        }
        // The height needs the app row's position, so it waits until that row has been laid out.
        if (appsPanel.getTop() <= 0) return;
        // The scroll gets the space down to the app row, or up to the terminal when placed above,
        // less padding and translation; content that fits uses wrap_content (-2) so the panel
        // shrinks to it.
        int height = Math.max(0, (!above ? appsTop : termTop) - dp(16) - top - Math.round(aiPanel.getTranslationY())
                - aiPanel.getPaddingTop() - aiPanel.getPaddingBottom());
        if (aiContentHeight() <= height) height = -2;
        LinearLayout.LayoutParams scrollLp = (LinearLayout.LayoutParams) aiScroll.getLayoutParams();
        if (scrollLp.height != height) {
            scrollLp.height = height;
            aiScroll.setLayoutParams(scrollLp);
        }
    }

    /** Limita l'area dei widget allo spazio sopra la riga app; diventa scorrevole se il contenuto eccede. */
    public final void layoutWidgetScroll() {
        // Runs only when the scroll view is shown and both the app row and the column have been
        // laid out.
        if (settings != null && widgetScroll.isShown() && appsPanel.getTop() > 0 && widgetColumn.getWidth() > 0) {
            // At scale 1, an app row top of 780 and a scroll top of 76 give a height of 688.
            int height = Math.max(0, Math.round(appsPanel.getTranslationY() + appsPanel.getTop())
                    - widgetScroll.getTop() - dp(16));
            boolean overflow = widgetColumn.getHeight() > height;
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) widgetScroll.getLayoutParams();
            if (params.height != height) {
                params.height = height;
                widgetScroll.setLayoutParams(params);
            }
            // If content no longer overflows while the scroll view has focus, focus moves to the
            // row first, because the next step makes the scroll view unfocusable.
            if (!overflow && widgetScroll.isFocused()) focusAppTile(lastTile);
            widgetScroll.setFocusable(overflow && height > 0);
        }
    }

    public final int dp(float value) {
        // At scale 0.667, dp(52) gives 35 pixels.
        return Math.round(value * scale);
    }

    /**
     * The left text takes the remaining width and ellipsizes; the right text keeps its natural
     * width, 10 units further right.
     */
    public final LinearLayout twoColumnRow(int leftColor, int rightColor, String left, String right) {
        LinearLayout layout = row();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(6);
        layout.setLayoutParams(params);
        TextView leftView = text(left, 19, false);
        leftView.setTextColor(leftColor);
        leftView.setSingleLine(true);
        leftView.setEllipsize(TextUtils.TruncateAt.END);
        layout.addView(leftView, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView rightView = text(right, 19, false);
        rightView.setTextColor(rightColor);
        rightView.setSingleLine(true);
        LinearLayout.LayoutParams rightLp = new LinearLayout.LayoutParams(-2, -2);
        rightLp.leftMargin = dp(10);
        layout.addView(rightView, rightLp);
        return layout;
    }

    public final LinkedHashMap loadRacing() {
        // Series keep the order of settings.racingSeries, which is the order the racing panel
        // lists them in.
        LinkedHashMap map = new LinkedHashMap<>();
        for (String series : settings.racingSeries) {
            map.put(series, RacingSchedule.loadMeetings(activity, series));
        }
        return map;
    }

    /** Rettangolo della vista in coordinate di questa view, con lo spostamento dato. */
    public final RectF boundsOf(View view, float dx, float dy) {
        // The view's own translation is not read: callers pass it as dx and dy, or pass a
        // candidate offset to test another cell. Each ancestor up to this view adds its position
        // and translation and subtracts its scroll.
        float left = view.getLeft() + dx;
        float top = view.getTop() + dy;
        ViewParent parent = view.getParent();
        while (parent instanceof View && parent != this) {
            View pv = (View) parent;
            left += pv.getLeft() + pv.getTranslationX() - pv.getScrollX();
            top += pv.getTop() + pv.getTranslationY() - pv.getScrollY();
            parent = pv.getParent();
        }
        RectF b = new RectF(left, top, left + view.getWidth(), top + view.getHeight());
        // Il pannello PC si porta dietro quello mac
        if (view == pcPanel && macPanel.isShown()) b.union(boundsOf(macPanel, dx, dy));
        return b;
    }

    /**
     * Rebuilds clock, status, weather, pc, mac, AI, racing and data panels from settings and
     * caches, doing nothing without settings; it ends by posting a follow-up task and, on the pc
     * page, calling renderPage.
     */
    public final void refresh() {
        if (settings == null) return;
        // A settings language other than auto or empty makes the date use that locale, otherwise
        // the device default.
        Locale locale = !"auto".equals(settings.language) && !settings.language.isEmpty()
                ? new Locale(settings.language) : Locale.getDefault();
        // Dots are removed and the text lowercased, so an abbreviated weekday with a trailing dot
        // loses it.
        String date = new SimpleDateFormat("EEE d MMM", locale).format(new Date()).replace(".", "").toLowerCase(locale);
        String time = new SimpleDateFormat(DateFormat.is24HourFormat(activity) ? "HH:mm" : "h:mm a", locale)
                .format(new Date());
        clockLabel.setText(date + "  " + time);
        // Uptime comes from elapsedRealtime in whole minutes: 125 shows "2 h 5 min" and 45 shows
        // "45 min".
        long mins = SystemClock.elapsedRealtime() / 60000L;
        SpannableStringBuilder status = new SpannableStringBuilder();
        appendColored(status, activity.getString(R.string.status_theme) + " ", palette.accent);
        appendColored(status, palette.name + "\n", palette.muted);
        appendColored(status, activity.getString(R.string.status_network) + " ", palette.accent);
        MainActivity main = callback.activity;
        // updateNetworkLabel runs first so the line below reads the activity's current network label.
        main.updateNetworkLabel();
        appendColored(status, main.hintView.getText().toString() + "\n", palette.muted);
        appendColored(status, activity.getString(R.string.status_uptime) + " ", palette.accent);
        long hours = mins / 60L;
        appendColored(status, (hours > 0L ? hours + " h " : "") + mins % 60L + " min", palette.muted);
        statusLabel.setText(status);

        weatherTemp.setTextColor(accentColor());
        weatherCondition.setTextColor(palette.muted);
        weatherRange.setTextColor(palette.muted);
        for (int i = 0; i < forecastCells.length; i++) {
            forecastDays[i].setTextColor(palette.muted);
            forecastIcons[i].setColorFilter(palette.foreground);
            forecastTemps[i].setTextColor(palette.foreground);
        }
        JSONObject weather = HomeUtils.readWeatherJson(activity);
        JSONObject current = weather != null ? weather.optJSONObject("current") : null;
        // The header weather appears only when its setting is on and the cached weather has a
        // current block.
        barWeather.setVisibility(settings.barWeather && current != null ? VISIBLE : GONE);
        if (settings.barWeather && current != null) {
            barWeatherIcon.setImageResource(HomeUtils.weatherColorRes(current.optInt("weather_code")));
            barWeatherIcon.setColorFilter(palette.foreground);
            barWeatherTemp.setTextColor(palette.foreground);
            barWeatherTemp.setText(HomeUtils.convertTemperature(current.optDouble("temperature_2m"), settings.useFahrenheit)
                    + (settings.useFahrenheit ? "\u00b0F" : "\u00b0"));
            barWeather.setContentDescription(activity.getString(HomeUtils.weatherIconRes(current.optInt("weather_code"))));
        }

        // With no current data, a placeholder temperature is shown and one of two messages, chosen
        // by whether coordinates are known.
        if (current == null) {
            weatherTemp.setText("--\u00b0");
            weatherCondition.setText(activity.getString(HomeUtils.getCoordinates(activity, settings) == null
                    ? R.string.weather_set_location : R.string.weather_loading_short));
            weatherRange.setText("");
            forecastRow.setVisibility(GONE);
        } else {
            weatherTemp.setText(HomeUtils.convertTemperature(current.optDouble("temperature_2m"), settings.useFahrenheit)
                    + (settings.useFahrenheit ? "\u00b0F" : "\u00b0"));
            String city = HomeUtils.locationName(activity, settings);
            String condition = activity.getString(HomeUtils.weatherIconRes(current.optInt("weather_code")))
                    .toLowerCase(Locale.getDefault());
            // A known city name is put before the condition with a middle dot.
            weatherCondition.setText(!city.isEmpty() ? city + " \u00b7 " + condition : condition);
            JSONObject daily = weather.optJSONObject("daily");
            JSONArray mins0 = daily != null ? daily.optJSONArray("temperature_2m_min") : null;
            JSONArray maxs0 = daily != null ? daily.optJSONArray("temperature_2m_max") : null;
            // Today's range is entry 0 of the daily min and max arrays.
            weatherRange.setText(mins0 != null && maxs0 != null
                    ? "min " + HomeUtils.convertTemperature(mins0.optDouble(0), settings.useFahrenheit) + "\u00b0 \u00b7 max "
                    + HomeUtils.convertTemperature(maxs0.optDouble(0), settings.useFahrenheit) + "\u00b0"
                    : "");
            JSONArray days = daily != null ? daily.optJSONArray("time") : null;
            JSONArray codes = daily != null ? daily.optJSONArray("weather_code") : null;
            JSONArray lows = daily != null ? daily.optJSONArray("temperature_2m_min") : null;
            JSONArray highs = daily != null ? daily.optJSONArray("temperature_2m_max") : null;
            if (days != null && codes != null && lows != null && highs != null) {
                // Il giorno 0 e' oggi: la striscia mostra i giorni successivi
                int dailyCount = Math.min(Math.min(days.length(), codes.length()),
                        Math.min(lows.length(), highs.length()));
                // 7 daily entries give 5 cells for days 1 to 5; 3 entries give 2 cells and the
                // other three are hidden; a single entry hides the row.
                int count = Math.min(forecastCells.length, Math.max(0, dailyCount - 1));
                if (count == 0) {
                    forecastRow.setVisibility(GONE);
                } else {
                    for (int i = 0; i < forecastCells.length; i++) {
                        if (i >= count) {
                            forecastCells[i].setVisibility(GONE);
                            continue;
                        }
                        int item = i + 1;
                        int code = codes.optInt(item, 3);
                        long min = HomeUtils.convertTemperature(lows.optDouble(item), settings.useFahrenheit);
                        long max = HomeUtils.convertTemperature(highs.optDouble(item), settings.useFahrenheit);
                        String day = days.optString(item, "");
                        String dayName;
                        // The date is parsed and formatted in UTC, so the weekday matches the date
                        // string whatever the device zone; anything that fails leaves the name
                        // empty.
                        if (day != null && day.length() >= 10) {
                            try {
                                Locale dayLocale = activity.getResources().getConfiguration().getLocales().get(0);
                                java.text.DateFormat parser = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
                                parser.setTimeZone(TimeZone.getTimeZone("UTC"));
                                Date parsed = parser.parse(day.substring(0, 10));
                                if (parsed == null) {
                                    dayName = "";
                                } else {
                                    java.text.DateFormat weekday = new SimpleDateFormat("EEE", dayLocale);
                                    weekday.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    dayName = weekday.format(parsed).replace(".", "");
                                }
                            } catch (Exception e) {
                                dayName = "";
                            }
                        } else {
                            dayName = "";
                        }
                        forecastDays[i].setText(dayName);
                        forecastIcons[i].setImageResource(HomeUtils.weatherColorRes(code));
                        forecastTemps[i].setText(min + "\u00b0/" + max + "\u00b0");
                        forecastCells[i].setContentDescription(dayName + ", "
                                + activity.getString(HomeUtils.weatherIconRes(code))
                                + ", min " + min + "\u00b0 max " + max + "\u00b0");
                        forecastCells[i].setVisibility(VISIBLE);
                    }
                    forecastRow.setVisibility(VISIBLE);
                }
            } else {
                forecastRow.setVisibility(GONE);
            }
        }
        // PC status comes first, then the details pane is appended below it in the same container.
        fillPcStatus(pcRows, deployRows, deploysPanel, settings.homeDeploys);
        fillPaneLines(pcRows, findPane("native-pc-details"), false);
        JSONObject mac = findPane("native-mac");
        // The mac panel appears only with the pc setting on and a fresh native-mac pane.
        macPanel.setVisibility(settings.homePc && mac != null ? VISIBLE : GONE);
        macRows.removeAllViews();
        fillPaneLines(macRows, mac, true);
        // A mac pane without usable lines still shows a placeholder line.
        if (mac != null && macRows.getChildCount() == 0) {
            macRows.addView(line(activity.getString(R.string.no_data)));
        }
        fillAiCredits(aiRows);
        post(new HomeScreenTask(this, 15));

        // Racing: prossima sessione e prossimi eventi per serie
        long now = System.currentTimeMillis();
        LinkedHashMap events = loadRacing();
        nextSession = RacingSchedule.pickNextSession(events, now);
        updateRacingTicker();
        racingRows.removeAllViews();
        if (settings.racingHome) {
            String zoneId = settings.racingTimezone;
            TimeZone zone;
            if (zoneId != null && !zoneId.isEmpty()) {
                zone = TimeZone.getTimeZone(zoneId);
                // Un id sconosciuto ricade su GMT: in quel caso si usa il fuso del dispositivo
                if ("GMT".equals(zone.getID()) && !"GMT".equalsIgnoreCase(zoneId)) {
                    zone = TimeZone.getDefault();
                }
            } else {
                zone = TimeZone.getDefault();
            }
            // The header shows the zone's last path segment with underscores as spaces:
            // "America/New_York" becomes "new york".
            String id = zone.getID();
            int slash = id.lastIndexOf('/');
            if (slash >= 0) id = id.substring(slash + 1);
            racingPanel.setText(dp(14), dp(18), "racing \u00b7 " + id.replace('_', ' ').toLowerCase(Locale.ROOT));
            // These labels are rebuilt on each refresh, and updateRacingPanel fills them.
            racingNextLabel = line("");
            racingNextLabel.setTypeface(boldTypeface);
            racingCountdown = line("");
            racingCountdown.setTextSize(0, scale * 30.0F * fontScale);
            racingCountdown.setTypeface(boldTypeface);
            ((LinearLayout.LayoutParams) racingCountdown.getLayoutParams()).topMargin = dp(4);
            racingRows.addView(racingNextLabel);
            racingRows.addView(racingCountdown);
            updateRacingPanel();
            int perSeries;
            // Fewer entries per series as more series are shown: up to 2 series list every
            // upcoming event, 3 or 4 list 2, and 5 or more list 1.
            if (events.size() <= 2) {
                perSeries = Integer.MAX_VALUE;
            } else if (events.size() <= 4) {
                perSeries = 2;
            } else {
                perSeries = 1;
            }
            // The first series title gets a 14-unit gap only when a next-session header sits above
            // it; every later title gets one.
            int gap = nextSession != null ? 14 : 0;
            for (Map.Entry entry : (Set<Map.Entry>) events.entrySet()) {
                String series = RacingSchedule.seriesLabel((String) entry.getKey()).toLowerCase(Locale.ROOT);
                ArrayList upcoming = RacingSchedule.meetingsEndingAfter(now, (List) entry.getValue());
                SpannableStringBuilder title = new SpannableStringBuilder();
                appendColored(title, series, palette.accent);
                appendColored(title, upcoming.isEmpty() ? "" : "  " + upcoming.size() + " left", palette.muted);
                TextView titleView = line("");
                titleView.setText(title);
                titleView.setTypeface(boldTypeface);
                ((LinearLayout.LayoutParams) titleView.getLayoutParams()).topMargin = dp(gap);
                racingRows.addView(titleView);
                if (upcoming.isEmpty()) {
                    TextView done = line("season complete");
                    done.setTextColor(palette.muted);
                    racingRows.addView(done);
                } else {
                    for (int i = 0; i < upcoming.size() && i < perSeries; i++) {
                        TitledList event = (TitledList) upcoming.get(i);
                        int color = i == 0 ? palette.foreground : palette.muted;
                        Session mainSession = RacingSchedule.raceSessionOf(event);
                        String name = eventName(event);
                        String when;
                        // All-day sessions show only a date, formatted in UTC, instead of a time
                        // in the chosen zone.
                        if (mainSession.dateOnly) {
                            java.text.DateFormat format = new SimpleDateFormat("EEE d MMM", Locale.ENGLISH);
                            format.setTimeZone(TimeZone.getTimeZone("UTC"));
                            when = format.format(new Date(mainSession.startMs)).replace(".", "").toLowerCase(Locale.ENGLISH);
                        } else {
                            when = RacingSchedule.formatDayTime(mainSession.startMs, zone, Locale.ENGLISH);
                        }
                        racingRows.addView(twoColumnRow(color, color, name, when));
                        // Only for the first upcoming event, an extra row shows the current
                        // session when it is live or is not the main session.
                        if (i <= 0) {
                            Session session = RacingSchedule.firstSessionAfter(event, now);
                            if (session != null && (session != RacingSchedule.raceSessionOf(event) || session.isLive(now))) {
                                boolean live = session.isLive(now);
                                String label = "  " + (live ? "\u25cf live " : "\u25b8 ")
                                        + session.name.toLowerCase(Locale.ROOT);
                                // For a live session the end time is shown with everything up to
                                // its last space removed.
                                String at = live
                                        ? "until " + RacingSchedule.formatDayTime(session.endMillis(), zone, Locale.ENGLISH).replaceAll(".* ", "")
                                        : RacingSchedule.formatDayTime(session.startMs, zone, Locale.ENGLISH);
                                racingRows.addView(twoColumnRow(live ? palette.green : palette.brightMagenta,
                                        live ? palette.green : palette.muted, label, at));
                            }
                        }
                    }
                }
                gap = 14;
            }
        }

        // Pannelli dati: pane remoti (esclusi quelli nativi) e pane inviati dal PC
        JSONObject root = RemotePaneUtils.readCachedPane(activity, settings.remotePaneUrl);
        JSONArray remote = root != null ? root.optJSONArray("panes") : null;
        long nowSeconds = System.currentTimeMillis() / 1000L;
        ArrayList<JSONObject> panes = new ArrayList<>();
        ArrayList<Long> ages = new ArrayList<>();
        for (int i = 0; remote != null && i < remote.length(); i++) {
            JSONObject pane = remote.optJSONObject(i);
            if (pane == null) continue;
            String id = pane.optString("id");
            // The three native ids have their own panels, so they are left out of the data slots.
            if (!"native-pc-details".equals(id) && !"native-mac".equals(id) && !"native-ai".equals(id)) {
                panes.add(pane);
                ages.add(nowSeconds - RemotePaneUtils.getFetchedSeconds(root, pane));
            }
        }
        ArrayList<JSONObject> pushed = new ArrayList<>();
        // Pushed panes are turned into the same JSON shape as remote ones, skipping "pc", the
        // native ids and hidden ids.
        if (settings.pcPanes) {
            for (LinkPane pane : settings.linkPanes) {
                if ("pc".equals(pane.id)) continue;
                String id = pane.id;
                if ("native-pc-details".equals(id) || "native-mac".equals(id) || "native-ai".equals(id)
                        || settings.pcHidden.contains(id)) continue;
                try {
                    JSONArray lines = new JSONArray();
                    for (String[] entry : pane.rows) {
                        lines.put(new JSONObject().put("label", entry[0]).put("value", entry[1]));
                    }
                    JSONObject json = new JSONObject().put("id", id).put("title", pane.title).put("ttl", pane.staleSec);
                    long at = pane.seenAt;
                    // A pushed pane without its own time takes settings.widgetsAt; with neither,
                    // its age counts as 0, so it is never skipped as stale.
                    if (at <= 0L) at = settings.widgetsAt;
                    pushed.add(json.put("at", at).put("lines", lines));
                } catch (JSONException ignored) {
                }
            }
        }
        for (JSONObject pane : pushed) {
            panes.add(pane);
            long at = pane.optLong("at", 0L);
            ages.add(at > 0L ? nowSeconds - at : 0L);
        }
        int shown = 0;
        int next = 0;
        // Panes are taken in list order, remote before pushed, and next is shared across the three
        // slots, so each pane fills at most one slot.
        for (int i = 0; i < dataPanels.length; i++) {
            JSONObject pane = null;
            long age = 0L;
            // Salta i pane piu' vecchi di due TTL
            while (next < panes.size()) {
                JSONObject candidate = panes.get(next);
                long candidateAge = ages.get(next);
                next++;
                if (candidateAge <= candidate.optInt("ttl", 180) * 2L) {
                    pane = candidate;
                    age = candidateAge;
                    break;
                }
            }
            // Slots are shown only on home; a slot with no pane left is hidden and cleared.
            boolean visible = pane != null && page == 1;
            dataPanels[i].setVisibility(visible ? VISIBLE : GONE);
            dataRows[i].removeAllViews();
            if (!visible) continue;
            String title = pane.optString("title", pane.optString("id")).toLowerCase(Locale.getDefault());
            shown++;
            dataPanels[i].setText(dp(14), dp(18), title);
            // A pane older than one ttl is dimmed to 0.55; older than two was skipped above.
            dataRows[i].setAlpha(age > pane.optInt("ttl", 180) ? 0.55F : 1.0F);
            boolean imageShown = false;
            String image = pane.optString("image");
            if (!image.isEmpty()) {
                File file = new File(activity.getFilesDir(), image);
                // The image name is resolved against the app's files directory and decoded only if
                // it is a file of at most 524288 bytes.
                if (file.isFile() && file.length() <= 524288L) {
                    try {
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(file.getPath(), bounds);
                        // The sample size doubles while half the width still reaches 360 units. At
                        // scale 1 a 1600-pixel image passes at 800 and 400 but not 200, so sample
                        // 4 decodes 400 pixels wide.
                        int target = dp(360);
                        int sample = 1;
                        while (bounds.outWidth / (sample * 2) >= target) sample *= 2;
                        BitmapFactory.Options decode = new BitmapFactory.Options();
                        decode.inSampleSize = sample;
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), decode);
                        if (bitmap != null) {
                            ImageView imageView = new ImageView(activity);
                            imageView.setImageBitmap(bitmap);
                            imageView.setAdjustViewBounds(true);
                            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            dataRows[i].addView(imageView, new LinearLayout.LayoutParams(-1, -2));
                            imageShown = true;
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
            // A decoded image replaces the lines entirely; any failure above leaves imageShown
            // false, so the lines are used.
            if (imageShown) continue;
            JSONArray lines = pane.optJSONArray("lines");
            for (int j = 0; lines != null && j < lines.length(); j++) {
                JSONObject ln = lines.optJSONObject(j);
                if (ln == null) continue;
                LinearLayout lineRow = row();
                TextView label = text(ln.optString("label"), 24, false);
                label.setTextColor(palette.muted);
                label.setSingleLine(true);
                label.setEllipsize(TextUtils.TruncateAt.END);
                lineRow.addView(label, new LinearLayout.LayoutParams(0, -2, 1f));
                String tone = ln.optString("tone");
                TextView value = text(ln.optString("value"), 24, false);
                // Tone "up" colors the value green, "down" red, anything else foreground.
                value.setTextColor("up".equals(tone) ? palette.green : "down".equals(tone) ? palette.red : palette.foreground);
                value.setSingleLine(true);
                LinearLayout.LayoutParams valueLp = new LinearLayout.LayoutParams(-2, -2);
                valueLp.leftMargin = dp(12);
                lineRow.addView(value, valueLp);
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
                rowLp.topMargin = dp(j == 0 ? 0.0F : 8.0F);
                dataRows[i].addView(lineRow, rowLp);
            }
        }
        dataRow.setVisibility(shown > 0 ? VISIBLE : GONE);
        ((View) deploysPanel.getParent()).setVisibility(deploysPanel.getVisibility());
        // The data row gets a 16-unit gap only when a panel above it is visible; the deploys row
        // is shown or hidden together with its panel just before.
        boolean anyAbove = racingPanel.getVisibility() == VISIBLE || weatherPanel.getVisibility() == VISIBLE
                || pcPanel.getVisibility() == VISIBLE || aiPanel.getVisibility() == VISIBLE
                || deploysPanel.getVisibility() == VISIBLE;
        LinearLayout.LayoutParams dataLp = (LinearLayout.LayoutParams) dataRow.getLayoutParams();
        int margin = anyAbove ? dp(16) : 0;
        if (dataLp.topMargin != margin) {
            dataLp.topMargin = margin;
            dataRow.setLayoutParams(dataLp);
        }
        post(new HomeScreenTask(this, 3));
        if (page == 4) renderPage();
    }

    public final void restoreFocus() {
        // The remembered view must still be attached, shown and accept focus; otherwise
        // focusDefault picks the page's first target.
        View view = lastFocus.get(page);
        if (view != null && view.isAttachedToWindow() && view.isShown() && view.requestFocus()) {
            return;
        }
        focusDefault();
    }

    public final void scheduleIdle() {
        // Any pending idle task is removed first, so each call restarts the countdown; none is
        // scheduled when the delay is 0 or there are no widget pages.
        removeCallbacks(idleTask);
        if (settings != null && settings.widgetPageRotateSec > 0 && hasWidgetPages()) {
            postDelayed(idleTask, settings.widgetPageRotateSec * 1000L);
        }
    }

    /**
     * mac follows pc so the stacked pair moves as one, in line with boundsOf merging their bounds.
     */
    public final void translatePanel(View view, float x, float y) {
        view.setTranslationX(x);
        view.setTranslationY(y);
        if (view == pcPanel) {
            macPanel.setTranslationX(x);
            macPanel.setTranslationY(y);
        }
    }

    public final void showPage(int newPage) {
        // Pages outside 1 to 5 are ignored.
        if (newPage >= 1 && newPage <= 5) {
            int previous = page;
            View focus = activity.getCurrentFocus();
            // Focus is remembered for the old page only when it is in a content area, not in the
            // header or elsewhere.
            if (focus != null && areaOf(focus) >= 1) {
                lastFocus.put(previous, focus);
            }
            // A tile move in progress ends without saving before the page changes.
            if (tileIndex >= 0) {
                callback.activity.commitPendingOrder(false);
            }
            page = newPage;
            boolean home = newPage == 1;
            // Home shows the dashboard when widgetPage is 0 and the widget grid when it is above
            // 0; the page bar appears on home whenever widget pages exist.
            boolean homeWidgets = home && widgetPage == 0;
            widgetGrid.setVisibility(home && widgetPage > 0 ? VISIBLE : GONE);
            pageBar.setVisibility(home && hasWidgetPages() ? VISIBLE : GONE);
            if (home && hasWidgetPages()) {
                pageBar.setItems(visibleWidgetPages(), widgetPage, palette);
                post(new HomeScreenTask(this, 0));
            }
            terminal.setVisibility(homeWidgets && (settings == null || settings.homeTerm) ? VISIBLE : GONE);
            aiPanel.setVisibility(homeWidgets && settings != null && settings.homeAi ? VISIBLE : GONE);
            widgetScroll.setVisibility(homeWidgets ? VISIBLE : GONE);
            appsPanel.setVisibility(home ? VISIBLE : GONE);
            companionPanel.setVisibility(home && settings != null && settings.homeGrokbot
                    && settings.grokbotPlugin && settings.companionOverlay ? VISIBLE : GONE);
            tvPage.setVisibility(newPage == 2 ? VISIBLE : GONE);
            appsPage.setVisibility(newPage == 3 ? VISIBLE : GONE);
            pcPage.setVisibility(newPage == 4 ? VISIBLE : GONE);
            settingsPage.setVisibility(newPage == 5 ? VISIBLE : GONE);
            // applySettings also reapplies colors and calls refresh and renderPage, so the new
            // page's content is rebuilt here.
            if (settings != null) {
                applySettings(settings, appList);
            }
            if (previous != newPage) {
                // Scorrimento nella direzione della scheda di destinazione
                int direction = (settings != null ? settings.workspacePosition(newPage) > settings.workspacePosition(previous)
                        : newPage > previous) ? 1 : -1;
                // With settings, direction follows tab slot order rather than page numbers: a slot
                // further right slides content in from 80 units right, fading from 0.4 over 120
                // ms.
                float offset = dp(80) * direction;
                View[] views = {terminal, widgetScroll, appsPanel, tvPage, appsPage, pcPage, settingsPage};
                for (View view : views) {
                    if (view.getVisibility() == VISIBLE) {
                        view.setTranslationX(offset);
                        view.setAlpha(0.4F);
                        view.animate().translationX(0.0F).alpha(1.0F).setDuration(120L).start();
                    }
                }
            }
            // Returning home stops the logo animation and shows the full cached logo text.
            if (home) {
                uiHandler.removeCallbacks(logoTask);
                if (!logoText.isEmpty()) {
                    logoLabel.setText(logoText);
                }
            }
            post(new HomeScreenTask(this, 1));
        }
    }

    public final void setWidgetPage(int target, String source) {
        // Accepts 0 for the dashboard, or 1 to pageCount when widget pages exist; anything else is
        // ignored. With 3 pages, 4 is ignored.
        if (settings != null && target >= 0
                && (target <= 0 || hasWidgetPages() && target <= PageLayout.getPageCount(settings.widgetConfig))) {
            boolean changed = widgetPage != target;
            widgetPage = target;
            // showPage is reapplied only while home is current, so the page choice is stored and
            // takes effect when home is shown.
            if (page == 1) {
                showPage(1);
            }
            if (target > 0) {
                widgetGrid.page = target;
                widgetGrid.focusedId = null;
                widgetGrid.rebuild();
                layoutPageBar();
            }
            pageBar.setItems(visibleWidgetPages(), target, palette);
            // WidgetPages.currentPage is set on every accepted call, even when the page did not
            // change.
            PageLayout.pageCounter = target;
            if (changed) {
                String pageId;
                // The page id is looked up in widgetPages by index, with an empty id when none
                // matches; page 0 reports "home".
                if (target != 0) {
                    pageId = "";
                    JSONArray pages = settings.widgetConfig.optJSONArray("widgetPages");
                    for (int i = 0; pages != null && i < pages.length(); i++) {
                        JSONObject entry = pages.optJSONObject(i);
                        if (entry != null && entry.optInt("index") == target) {
                            pageId = entry.optString("id", "");
                            break;
                        }
                    }
                } else {
                    pageId = "home";
                }
                LinkService link = LinkService.instance;
                // The notice runs on LinkService.executor, only on a real change and only when the link
                // is ready with at least one client.
                if (link != null && link.isServerRunning() && link.server.clients.size() != 0) {
                    LinkService.executor.execute(new WidgetPageChangeNotifier(link, target, pageId, source));
                }
            }
            // Restarts the idle countdown after every accepted page change.
            scheduleIdle();
        }
    }

    /**
     * The frame drawable is invalidated only when its state flips. The last child is styled as a
     * label only with textTiles on. Focused tiles scale to 1.05 and rise to Z 2 so they draw over
     * their neighbours.
     */
    public final void setTileFocused(FrameLayout layout, boolean focused, boolean animate) {
        Drawable foreground = layout.getForeground();
        if (foreground instanceof FocusBorderDrawable) {
            FocusBorderDrawable frame = (FocusBorderDrawable) foreground;
            if (frame.selected != focused) {
                frame.selected = focused;
                frame.invalidateSelf();
            }
        }
        View last = layout.getChildAt(layout.getChildCount() - 1);
        if (last instanceof TextView && settings != null && settings.textTiles) {
            TextView label = (TextView) last;
            label.setTypeface(focused ? boldTypeface : typeface);
            label.setTextColor(focused ? palette.foreground : palette.muted);
        }
        float tileScale = focused ? 1.05F : 1.0F;
        layout.setZ(focused ? 2.0F : 0.0F);
        if (animate) {
            layout.animate().scaleX(tileScale).scaleY(tileScale).setDuration(110L).start();
        } else {
            layout.setScaleX(tileScale);
            layout.setScaleY(tileScale);
        }
    }

    /**
     * A null value shows a chevron; the click listener receives key, so each row's action is
     * chosen by that string.
     */
    public final void addSettingsRow(String value, int labelRes, String key) {
        FrameLayout layout = new FrameLayout(activity);
        layout.setFocusable(true);
        layout.setClickable(true);
        layout.setPadding(dp(16), dp(10), dp(16), dp(10));
        TextView label = text(activity.getString(labelRes), 24, false);
        label.setTextColor(palette.foreground);
        layout.addView(label, new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.CENTER_VERTICAL));
        TextView valueView = text(value == null ? "\u203a" : value, 24, false);
        valueView.setTextColor(palette.accent);
        layout.addView(valueView, new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.CENTER_VERTICAL));
        layout.setBackground(new FocusIndicatorDrawable(this));
        layout.setOnClickListener(new ActionClickListener2(5, this, key));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(900), -2);
        params.topMargin = dp(4);
        settingsRows.addView(layout, params);
    }

    /**
     * Sizes are layout units turned into pixels with scale and fontScale; unit 0 in setTextSize
     * means pixels, so the size is not scaled again by the system.
     */
    public final TextView text(String s, float size, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(s);
        view.setTypeface(bold ? boldTypeface : typeface);
        view.setTextSize(0, size * scale * fontScale);
        view.setIncludeFontPadding(false);
        return view;
    }

    public final int accentColor() {
        int color;
        if (customThemed) {
            color = customAccent;
        } else {
            ThemePalette p = palette;
            // Without a palette the color falls back to -1.
            color = p != null ? p.accent : -1;
        }
        return color;
    }

    /** Ticker racing nella barra superiore. */
    public final void updateRacingTicker() {
        TextView ticker = racingTicker;
        // Shown only with the ticker setting on and an upcoming session; the rest of the time it
        // is hidden.
        if (settings != null && settings.racingBar) {
            long now = System.currentTimeMillis();
            Triple next = nextSession;
            // Once the cached session has ended, the next one is recomputed here so the ticker
            // moves on without waiting for refresh.
            if (next != null && now >= ((Session) next.third).endMillis()) {
                next = RacingSchedule.pickNextSession(loadRacing(), now);
                nextSession = next;
            }
            if (next == null) {
                ticker.setVisibility(GONE);
                return;
            }
            SpannableStringBuilder builder = new SpannableStringBuilder();
            appendColored(builder, RacingSchedule.seriesLabel((String) next.first) + " ", palette.accent);
            Session session = (Session) next.third;
            appendColored(builder, session.name.toLowerCase(Locale.ROOT) + " \u00b7 "
                    + eventName((TitledList) next.second) + "  ", palette.muted);
            // A live session shows the live marker; otherwise a countdown of session start minus
            // now, in milliseconds.
            if (session.isLive(now)) {
                appendColored(builder, "\u25cf live", palette.green);
            } else {
                appendColored(builder, RacingSchedule.formatCountdown(session.startMs - now), palette.foreground);
            }
            ticker.setText(builder);
            ticker.setVisibility(VISIBLE);
            return;
        }
        ticker.setVisibility(GONE);
    }

    public final TextView currentTab() {
        // The page's slot becomes a tab index, with slots below 1 treated as 1: a page in slot 3
        // gives tabs[2].
        int index = Math.max(1, settings != null ? settings.workspacePosition(page) : page) - 1;
        return tabs[index];
    }

    /** Intestazione "next" del pannello racing con conto alla rovescia. */
    public final void updateRacingPanel() {
        if (settings != null && settings.racingHome) {
            View label = racingNextLabel;
            // Writes only while racingNextLabel still belongs to racingRows, that is after refresh
            // has built the racing rows.
            if (label != null && label.getParent() == racingRows) {
                long now = System.currentTimeMillis();
                Triple next = nextSession;
                if (next != null && now >= ((Session) next.third).endMillis()) {
                    next = RacingSchedule.pickNextSession(loadRacing(), now);
                    nextSession = next;
                }
                racingNextLabel.setVisibility(next != null ? VISIBLE : GONE);
                racingCountdown.setVisibility(next != null ? VISIBLE : GONE);
                if (next == null) return;
                SpannableStringBuilder builder = new SpannableStringBuilder();
                appendColored(builder, "next \u00b7 ", palette.muted);
                String series = RacingSchedule.seriesLabel((String) next.first).toLowerCase(Locale.ROOT);
                Session session = (Session) next.third;
                appendColored(builder, series + " " + session.name.toLowerCase(Locale.ROOT), palette.accent);
                appendColored(builder, " \u00b7 " + eventName((TitledList) next.second), palette.foreground);
                racingNextLabel.setText(builder);
                boolean live = session.isLive(now);
                racingCountdown.setText(live ? "\u25cf live" : RacingSchedule.formatCountdown(session.startMs - now));
                racingCountdown.setTextColor(live ? palette.green : palette.foreground);
            }
        }
    }

    /** Altezza del contenuto del pannello AI misurata alla larghezza del pannello. */
    public final int aiContentHeight() {
        // Measures at the panel's fixed 640-unit width less padding, with no height limit, so the
        // result is the full content height even while the scroll view clips it.
        int width = Math.max(0, dp(640) - aiPanel.getPaddingLeft() - aiPanel.getPaddingRight());
        aiRows.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return aiRows.getMeasuredHeight();
    }

    /**
     * Without settings a TV tile is assumed present.
     */
    public final boolean hasTvTile() {
        return settings == null || settings.tvEnabled;
    }

    /** Applica le posizioni salvate dei pannelli (in celle di una griglia 12x8). */
    public final void applyPanelPositions(TvSettings s) {
        // Every panel is first put at its saved cell, or back at its layout position when no cell
        // is saved.
        for (String key : paneKeys) {
            FramedLabel panel = panelFor(key);
            int[] pos = s.panelPositions.get(key);
            float x = pos != null ? columnWidth() * pos[0] : 0.0F;
            float y = pos != null ? rowHeight() * pos[1] : 0.0F;
            translatePanel(panel, x, y);
        }
        int[] ai = s.panelPositions.get("ai");
        // A saved AI cell that now overlaps something is reset to the layout position, without
        // searching.
        if (ai != null && aiPanel.isShown() && getWidth() > 0 && !canPlace(aiPanel, ai[0], ai[1])) {
            translatePanel(aiPanel, 0.0F, 0.0F);
        }
        int[] pc = s.panelPositions.get("pc");
        if (pc != null && pcPanel.isShown() && getWidth() > 0 && !canPlace(pcPanel, pc[0], pc[1])) {
            // Cerca la cella libera piu' vicina a quella salvata
            int bestX = pc[0];
            int bestY = pc[1];
            int best = Integer.MAX_VALUE;
            // Every offset from -12 to 12 columns and -8 to 8 rows is checked by Manhattan
            // distance to the saved cell; on ties the first found wins, scanning from row -8. With
            // no free cell the panel goes back to its layout position.
            for (int y = -8; y <= 8; y++) {
                for (int x = -12; x <= 12; x++) {
                    int distance = Math.abs(y - pc[1]) + Math.abs(x - pc[0]);
                    if (distance < best && canPlace(pcPanel, x, y)) {
                        bestY = y;
                        bestX = x;
                        best = distance;
                    }
                }
            }
            translatePanel(pcPanel, best != Integer.MAX_VALUE ? columnWidth() * bestX : 0.0F,
                    best != Integer.MAX_VALUE ? rowHeight() * bestY : 0.0F);
        }
        layoutAiPanel();
    }

    /** Crediti AI: pane remoto "native-ai" se presente, altrimenti l'uso locale. */
    public final void fillAiCredits(LinearLayout layout) {
        // Width is read before the rows are cleared and sizes the labels below; it is 0 on a
        // container not yet measured.
        int width = layout.getWidth();
        layout.removeAllViews();
        FramedLabel panel;
        // The header belongs to aiPanel for aiRows, or to the FramedLabel that directly holds the
        // container on the pc page.
        if (layout == aiRows) {
            panel = aiPanel;
        } else if (layout.getParent() instanceof FramedLabel) {
            panel = (FramedLabel) layout.getParent();
        } else {
            panel = null;
        }
        if (panel != null) {
            panel.setText(dp(14), dp(18), "ai credits \u00b7 pc");
        }
        JSONObject pane = findPane("native-ai");
        layout.setAlpha(paneAlpha(pane));
        String prefix = "";
        // A remote native-ai pane takes priority over local usage; its percentages are colored red
        // under 10, yellow up to 30 and green above, with any text after '|' added after the
        // percentage.
        if (pane != null) {
            JSONArray lines = pane.optJSONArray("lines");
            for (int i = 0; lines != null && i < lines.length(); i++) {
                JSONObject ln = lines.optJSONObject(i);
                if (ln == null) continue;
                String label = ln.optString("label");
                String value = ln.optString("value");
                String[] parts = value.split("\\|", 2);
                double pct = parsePercent(value);
                if (pct >= 0.0) {
                    double fraction = pct / 100.0;
                    int color = fraction < 0.1 ? palette.red : fraction <= 0.3 ? palette.yellow : palette.green;
                    String extra = parts.length > 1 ? parts[1].trim() : "";
                    layout.addView(barRow(label, 16, fraction, color, 10,
                            Math.round(pct) + "%" + (extra.isEmpty() ? "" : " \u00b7 ".concat(extra)), true));
                } else {
                    layout.addView(line(label + "  " + value));
                }
            }
            if (layout.getChildCount() == 0) {
                layout.addView(line(activity.getString(R.string.no_data)));
            }
            return;
        }
        // Not connected, with either an earlier usage stamp or no usage data, shows the offline
        // line; connected with no data shows a different placeholder.
        if (!LinkService.isPcConnected() && settings.aiAt > 0L || settings.aiAccounts.isEmpty() && !LinkService.isPcConnected()) {
            TextView offline = line(activity.getString(R.string.pc_offline));
            offline.setTextColor(palette.muted);
            layout.addView(offline);
            return;
        }
        if (settings.aiAccounts.isEmpty()) {
            layout.addView(line(activity.getString(R.string.ai_no_usage)));
            return;
        }
        List usage = settings.aiAccounts;
        ArrayList<String> names = new ArrayList<>();
        for (UsageMetric entry : (List<UsageMetric>) usage) {
            names.add(entry.label);
        }
        // Prefisso di parole comune a tutti i nomi: va nel titolo del pannello
        if (names.size() >= 2) {
            String first = names.get(0);
            String firstTrimmed = first == null ? "" : first.trim();
            String[] firstWords = firstTrimmed.isEmpty() ? new String[0] : firstTrimmed.split("\\s+");
            int common = firstWords.length;
            // When a name has no word beyond the shared ones, common drops to one less than its
            // word count so no label ends up empty; the first name is compared too. "Alpha One"
            // and "Alpha Two" give prefix "Alpha" and labels "One" and "Two".
            for (String name : names) {
                String trimmed = name == null ? "" : name.trim();
                String[] words = trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
                int i = 0;
                while (i < common && i < words.length && words[i].equals(firstWords[i])) i++;
                common = words.length <= i ? words.length - 1 : i;
            }
            if (common > 0) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < common; i++) {
                    builder.append(i == 0 ? "" : " ");
                    builder.append(firstWords[i]);
                }
                prefix = builder.toString();
            }
        }
        if (panel != null && !prefix.isEmpty()) {
            panel.setText(dp(14), dp(18), "ai credits \u00b7 " + prefix.toLowerCase(Locale.getDefault()));
        }
        ArrayList<String> labels = new ArrayList<>();
        for (String name : names) {
            String label;
            // Names that do not start with the prefix keep their full trimmed text, and a label
            // left empty falls back to the full name.
            if (!prefix.isEmpty() && name.trim().startsWith(prefix)) {
                label = name.trim().substring(prefix.length()).trim();
                if (label.isEmpty()) label = name.trim();
            } else {
                label = name.trim();
            }
            labels.add(label);
        }
        // Label width in characters is the container width over the width of "M" at size 19, less
        // 11 for bar and value, or 8 when unmeasured, then kept between 4 and the longest label.
        // Width 560 with M at 11 gives 39, so a longest label of 12 gets 12.
        float charWidth = text("M", 19, false).getPaint().measureText("M");
        int available = width > 0 ? (int) (width / charWidth) : 0;
        int longest = 4;
        for (String label : labels) {
            longest = Math.max(longest, label.length());
        }
        if (available > 0) {
            available -= 11;
        } else {
            available = 8;
        }
        int labelChars = Math.max(4, Math.min(longest, available));
        for (int i = 0; i < usage.size(); i++) {
            UsageMetric entry = (UsageMetric) usage.get(i);
            double fraction = entry.computeFraction();
            if (fraction >= 0.0) {
                // Local fractions are colored red above 0.9, yellow from 0.7 and green below.
                int color = fraction > 0.9 ? palette.red : fraction >= 0.7 ? palette.yellow : palette.green;
                layout.addView(barRow(labels.get(i), labelChars, fraction, color, 10,
                        Math.round(fraction * 100.0) + "%", false));
            } else {
                // A negative fraction shows the amount instead, or "?" when the amount is NaN.
                double amount = entry.value;
                TextView view = line(labels.get(i) + "  "
                        + (Double.isNaN(amount) ? "?" : MainActivity.formatAmount(amount, entry.unit)));
                view.setTextColor(palette.muted);
                layout.addView(view);
            }
        }
    }

    /** Riga etichetta + barra di avanzamento + valore. */
    public final LinearLayout barRow(String label, int labelChars, double fraction, int color, int barHeight,
                                     String value, boolean fitValue) {
        // The label has a fixed width of labelChars times the width of "M", the bar takes what is
        // left, and the value is 4 M wide, or wider to fit its text when fitValue is set.
        LinearLayout layout = row();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(6);
        layout.setLayoutParams(params);
        TextView labelView = text(label, 19, false);
        labelView.setTextColor(palette.muted);
        labelView.setSingleLine(true);
        labelView.setEllipsize(TextUtils.TruncateAt.END);
        float charWidth = labelView.getPaint().measureText("M");
        layout.addView(labelView, new LinearLayout.LayoutParams(Math.round(labelChars * charWidth), -2));
        ProgressBarView bar = new ProgressBarView(activity, palette.selection, color, fraction);
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(0, dp(barHeight), 1f);
        barLp.leftMargin = dp(8);
        barLp.rightMargin = dp(10);
        layout.addView(bar, barLp);
        TextView valueView = text(value, 19, false);
        valueView.setTextColor(palette.muted);
        valueView.setGravity(Gravity.END);
        int valueWidth = Math.round(fitValue ? Math.max(charWidth * 4.0F, valueView.getPaint().measureText(value))
                : charWidth * 4.0F);
        layout.addView(valueView, new LinearLayout.LayoutParams(valueWidth, -2));
        return layout;
    }

    /** Stato del PC (cpu, ram, brano in riproduzione) e lista dei deploy. */
    public final void fillPcStatus(LinearLayout statusRows, LinearLayout deploys, View deploysView, boolean showDeploys) {
        statusRows.removeAllViews();
        deploys.removeAllViews();
        // A snapshot is read only while connected; connected without a snapshot yet shows an
        // ellipsis.
        JSONObject pc = LinkService.isPcConnected() ? PcStatus.snapshot() : null;
        if (!LinkService.isPcConnected()) {
            TextView offline = line(activity.getString(R.string.pc_offline));
            offline.setTextColor(palette.muted);
            statusRows.addView(offline);
        } else if (pc == null) {
            statusRows.addView(line("\u2026"));
        } else {
            // cpu and ram are read as whole percentages, so a value of 37 draws a bar at 0.37.
            if (pc.has("cpu")) {
                statusRows.addView(barRow("cpu", 4, pc.optInt("cpu") / 100.0, palette.green, 12, pc.optInt("cpu") + "%", false));
            }
            if (pc.has("ram")) {
                statusRows.addView(barRow("ram", 4, pc.optInt("ram") / 100.0, palette.yellow, 12, pc.optInt("ram") + "%", false));
            }
            JSONObject playing = pc.optJSONObject("nowPlaying");
            if (playing != null) {
                LinearLayout group = row();
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                params.topMargin = dp(8);
                ImageView icon = new ImageView(activity);
                icon.setImageResource(R.drawable.ic_head_radio);
                icon.setColorFilter(palette.foreground);
                group.addView(icon, new LinearLayout.LayoutParams(dp(19), dp(19)));
                String artist = playing.optString("artist", "");
                TextView track = text((!artist.isEmpty() ? artist.concat(" \u2014 ") : "") + playing.optString("title"), 19, false);
                track.setTextColor(palette.muted);
                track.setSingleLine(true);
                track.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams trackLp = new LinearLayout.LayoutParams(0, -2, 1f);
                trackLp.leftMargin = dp(8);
                group.addView(track, trackLp);
                statusRows.addView(group, params);
            }
        }
        JSONArray list = pc != null ? pc.optJSONArray("deploys") : null;
        // The deploys view is shown only when asked for and the snapshot lists at least one
        // deploy.
        deploysView.setVisibility(showDeploys && list != null && list.length() > 0 ? VISIBLE : GONE);
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject deploy = list.optJSONObject(i);
            String state = deploy.optString("status");
            // Status "green" or "ok" gives green, "yellow" or "building" yellow, and any other
            // status red.
            int color = !"green".equals(state) && !"ok".equals(state)
                    ? !"yellow".equals(state) && !"building".equals(state) ? palette.red : palette.yellow
                    : palette.green;
            LinearLayout group = row();
            TextView name = text(deploy.optString("name"), 19, false);
            name.setTextColor(palette.muted);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            group.addView(name, new LinearLayout.LayoutParams(0, -2, 1f));
            TextView stateView = text(state, 19, false);
            stateView.setTextColor(color);
            stateView.setSingleLine(true);
            LinearLayout.LayoutParams stateLp = new LinearLayout.LayoutParams(-2, -2);
            stateLp.leftMargin = dp(12);
            group.addView(stateView, stateLp);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
            rowLp.topMargin = dp(i == 0 ? 0.0F : 6.0F);
            deploys.addView(group, rowLp);
        }
    }

    /**
     * Main entry after any settings change: stores settings and app list, reloads the palette,
     * reapplies every setting-driven look, and ends with adapter updates, refresh and renderPage.
     * Most steps read settings directly, so a non-null argument is expected.
     */
    public final void applySettings(TvSettings settings, AppListAdapter appList) {
        this.settings = settings;
        ThemePalette current = this.palette = ThemePalette.current();
        JSONArray widgets = settings != null ? settings.widgets : null;
        WidgetGrid grid = widgetGrid;
        if (widgets == null) {
            widgets = new JSONArray();
        }
        // The grid always gets the current widgets, but is refreshed only while no widget is being
        // edited, so an edit in progress keeps its candidate.
        grid.widgets = widgets;
        grid.theme = current;
        if (grid.focusedId == null) {
            grid.rebuild();
        }
        // A stored widget page beyond the configured count falls back to the dashboard.
        if (settings != null && widgetPage > 0 && widgetPage > PageLayout.getPageCount(settings.widgetConfig)) {
            widgetPage = 0;
        }
        if (settings != null) {
            long stamp = pageCommandStamp;
            long requested = settings.widgetPageShowAt;
            // The first call only records the stamp so an old command is not replayed; a later,
            // larger stamp posts the stored command once.
            if (stamp < 0L) {
                pageCommandStamp = requested;
            } else if (requested > stamp) {
                pageCommandStamp = requested;
                post(new DeferredAction2(settings.widgetPageCurrent, 2, this));
            }
        }
        // customThemed stays set only for one specific backdrop value.
        if (settings == null || !"radiomarchy:fractals".equals(settings.wallpaper)) {
            customThemed = false;
        }
        this.appList = appList;
        float opacity = panelOpacity(settings);
        float boost = alphaBoost();
        int panelColor = ThemePalette.withAlpha(Math.min(0.98F, opacity + boost), palette.background);
        float headerOpacity = opacity + 0.1F;
        // Header opacity is panel opacity plus 0.1, capped at 0.95, plus the boost, capped at
        // 0.98: transparency 30 gives 0.8, or 0.9 below API 31.
        header.setBackgroundColor(ThemePalette.withAlpha(Math.min(0.95F, headerOpacity) + boost > 0.98F ? 0.98F
                : Math.min(0.95F, headerOpacity) + boost, palette.background));
        clockLabel.setTextColor(palette.foreground);
        for (int i = 0; i < 5; i++) {
            int slot = i + 1;
            // A tab is selected when its slot maps to the current page; selection gets accent
            // color, bold type and underline.
            boolean selected = settings.workspaceAt(slot) == page;
            tabs[i].setTextColor(selected ? accentColor() : palette.muted);
            tabs[i].setTypeface(selected ? boldTypeface : typeface);
            TextView tab = tabs[i];
            tab.setPaintFlags(selected ? tab.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG
                    : tab.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            // Slots mapped to no page are hidden; with named tabs the page name replaces the slot
            // number.
            tabs[i].setVisibility(settings.workspaceAt(slot) > 0 ? VISIBLE : GONE);
            tabs[i].setText(settings.workspaceNamed && settings.workspaceAt(slot) > 0
                    ? settings.workspaceNameAt(settings.workspaceAt(slot)) : String.valueOf(slot));
        }
        View menuIcon = menuButton.getChildAt(0);
        if (menuIcon instanceof ImageView) {
            ((ImageView) menuIcon).setColorFilter(palette.foreground);
        }
        for (View frame : widgetFrames) {
            View icon = ((ViewGroup) frame).getChildAt(0);
            if (icon instanceof ImageView) {
                ((ImageView) icon).setColorFilter(palette.foreground);
            }
        }
        hintLabel.setBackgroundColor(ThemePalette.withAlpha(0.98F, palette.background));
        hintLabel.setTextColor(palette.foreground);
        FramedLabel[] panels = {terminal, weatherPanel, pcPanel, macPanel, aiPanel, deploysPanel, racingPanel,
                appsPanel, tvPage, appsPage, pcPage, settingsPage, companionPanel};
        for (FramedLabel panel : panels) {
            panel.setColors(panelColor, palette.hyprlandInactive, accentColor(), palette.brightForeground);
        }
        int spacexColor;
        if (customThemed) {
            spacexColor = customSecondary;
        } else {
            ThemePalette p = palette;
            spacexColor = p != null ? p.brightMagenta : -1;
        }
        spacexButton.setTextColor(spacexColor);
        spacexButton.setVisibility(settings.spacexTv ? VISIBLE : GONE);
        companionFace.setTextColor(accentColor());
        companionLabel.setTextColor(palette.foreground);
        String name = settings.grokbotShortName;
        boolean named = name != null && !name.isEmpty();
        // The orb is always shown and the text face hidden; style is "orb" unless a name is set.
        orb.setVisibility(VISIBLE);
        companionFace.setVisibility(GONE);
        String style = named ? settings.grokbotShape : "orb";
        int orbColor;
        // Without a name, or with color 0, a fixed default color is used.
        if (!named || (orbColor = settings.grokbotFill) == 0) {
            orbColor = -2071278;
        }
        orb.setShape(orbColor, style);
        String state = settings.grokbotMode;
        if (state == null || state.isEmpty()) {
            state = null;
        }
        // Named "Bot" with status "busy" gives "  Bot: busy"; unnamed without status gives "
        // companion · ask".
        companionLabel.setText(named
                ? "  " + name + (state != null ? ": ".concat(state) : " \u00b7 ask")
                : state != null ? " ".concat(state) : " companion \u00b7 ask");
        companionPanel.setVisibility(page == 1 && settings.homeGrokbot && settings.grokbotPlugin
                && settings.companionOverlay ? VISIBLE : GONE);
        for (FramedLabel panel : dataPanels) {
            panel.setColors(panelColor, palette.hyprlandInactive, accentColor(), palette.brightForeground);
        }
        weatherPanel.setVisibility(settings.homeWeather ? VISIBLE : GONE);
        pcPanel.setVisibility(settings.homePc ? VISIBLE : GONE);
        aiPanel.setVisibility(page == 1 && widgetPage == 0 && settings.homeAi ? VISIBLE : GONE);
        boolean racing = settings.racingHome;
        racingPanel.setVisibility(racing ? VISIBLE : GONE);
        LinearLayout.LayoutParams weatherLp = (LinearLayout.LayoutParams) weatherPanel.getLayoutParams();
        weatherLp.leftMargin = racing ? dp(16) : 0;
        weatherPanel.setLayoutParams(weatherLp);
        FrameLayout.LayoutParams columnLp = (FrameLayout.LayoutParams) widgetColumn.getLayoutParams();
        columnLp.width = dp(1200);
        widgetColumn.setLayoutParams(columnLp);
        // Con il racing visibile meteo e colonna PC si restringono
        float racingWidth = 382;
        // With racing, widths are 382, 310 and 230 plus two 16-unit gaps; without racing, weather
        // loses its margin and widens to 442 and the pc column to 362.
        float pcWidth = !racing ? 362 : 230;
        float weatherWidth = (!racing ? 362 : 230) + 80;
        LinearLayout.LayoutParams racingLp = (LinearLayout.LayoutParams) racingPanel.getLayoutParams();
        racingLp.width = dp(racingWidth);
        racingLp.weight = 0.0F;
        racingPanel.setLayoutParams(racingLp);
        LinearLayout.LayoutParams weatherSize = (LinearLayout.LayoutParams) weatherPanel.getLayoutParams();
        weatherSize.width = dp(weatherWidth);
        weatherSize.weight = 0.0F;
        weatherPanel.setLayoutParams(weatherSize);
        LinearLayout.LayoutParams pcColumnLp = (LinearLayout.LayoutParams) pcColumn.getLayoutParams();
        pcColumnLp.width = dp(pcWidth);
        pcColumn.setLayoutParams(pcColumnLp);
        for (View panel : new View[]{pcPanel, macPanel}) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) panel.getLayoutParams();
            lp.width = dp(pcWidth);
            lp.weight = 0.0F;
            panel.setLayoutParams(lp);
        }
        terminal.setVisibility(page == 1 && widgetPage == 0 && settings.homeTerm ? VISIBLE : GONE);
        post(new HomeScreenTask(this, 15));
        // SettingsTask 11 is posted only while no panel is being dragged.
        if (draggedPanel == null) {
            post(new TaskRunnable2(11, this, settings));
        }
        appsPageTitle.setTextColor(accentColor());
        appsPageHint.setTextColor(palette.muted);
        Context context = getContext();
        // The hint is formatted with the number of pinned apps, or 5 without settings.
        appsPageHint.setText(context.getString(R.string.apps_page_hint,
                Integer.valueOf(this.settings != null ? this.settings.dockIds.size() : 5)));
        terminal.setText(dp(18), dp(22), null);
        appsPanel.setText(dp(20), dp(28), null);
        // Prompt del terminale: utente@host:~$ con cursore a blocco
        SpannableStringBuilder builder = new SpannableStringBuilder();
        appendColored(builder, settings.promptUser + "@" + settings.promptHost, palette.green);
        appendColored(builder, ":", palette.muted);
        appendColored(builder, "~", palette.accent);
        appendColored(builder, "$ ", palette.muted);
        // The block cursor gets its own span, kept in cursorSpan.
        int start = builder.length();
        builder.append("\u2588");
        builder.setSpan(cursorSpan = new ForegroundColorSpan(palette.muted), start, builder.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        promptBuilder = builder;
        promptLabel.setText(builder, TextView.BufferType.SPANNABLE);
        logoLabel.setTextColor(palette.accent);
        appsTitle.setTextColor(palette.accent);
        appsHint.setTextColor(palette.muted);
        updateAppsHint();
        int perRow = settings.appColumns;
        // Tiles per row: 0 or less means 6, otherwise clamped to 4 to 7, so 9 becomes 7 and 2
        // becomes 4.
        appsAdapter.spanCount = perRow <= 0 ? 6 : Math.max(4, Math.min(7, perRow));
        // Il riquadro grokbot segue l'altezza dei tile (riferimento: 6 tile per riga)
        FrameLayout.LayoutParams companionLp = (FrameLayout.LayoutParams) companionPanel.getLayoutParams();
        int base = dp(296);
        int count = appsAdapter.spanCount;
        int available = appsAdapter.columnWidth();
        HomeView home = appsAdapter.home;
        // Adds to the 296-unit base the tile height difference from 6 per row, each height being a
        // tile width times 9/16. At scale 1 with 1800 available, 6 per row gives 159 and 4 gives
        // 244, so 4 per row lifts the panel to 381.
        companionLp.bottomMargin = (available - (count - 1) * home.dp(20)) / count * 9 / 16 + base
                - (appsAdapter.columnWidth() - home.dp(20) * 5) / 6 * 9 / 16;
        companionPanel.setLayoutParams(companionLp);
        appsAdapter.notifyDataSetChanged();
        gridAdapter.notifyDataSetChanged();
        refresh();
        renderPage();
    }

    public final void updateAppsHint() {
        if (palette == null) return;
        // While moving a tile in the row, the hint explains the move instead.
        if (tileIndex >= 0 && !gridMode) {
            appsHint.setText(R.string.move_hint);
            return;
        }
        // With the TV tile first and last used, the title becomes "TV" and a TV hint is shown.
        boolean tvFirst = lastTile == 0 && hasTvTile();
        appsHint.setText(tvFirst ? R.string.apps_hint_tv : R.string.apps_hint);
        if (tvFirst) {
            appsTitle.setText("TV");
        }
    }

    /** Ricostruisce il contenuto della pagina corrente (tv, pc o impostazioni). */
    public final void renderPage() {
        // Rebuilds only pages 2, 4 and 5; home and the apps grid are filled elsewhere.
        if (palette == null) return;
        int current = page;
        if (current == 2) {
            activity.getCurrentFocus();
            tvRows.removeAllViews();
            MainActivity main = callback.activity;
            ArrayList<MenuItem2> entries = new ArrayList<>();
            // A TV entry comes first when the activity has a TV input, followed by the activity's
            // other input entries.
            if (main.findPassthroughInputIntent() != null) {
                entries.add(new MenuItem2("TV", main.getString(R.string.input_live_tv), R.drawable.ic_head_gamepad, new MainActionRunner(main, 5)));
            }
            entries.addAll(main.getHdmiInputs());
            int gap = dp(24);
            // Four tiles per row: at scale 1, (1920 - 64 - 56 - 72) / 4 gives 432 wide and 243
            // high.
            int tileWidth = (Math.round(scale * 1920.0F) - dp(64) - dp(56) - gap * 3) / 4;
            LinearLayout rowView = null;
            for (int i = 0; i < entries.size(); i++) {
                int columnIndex = i % 4;
                if (columnIndex == 0) {
                    rowView = row();
                    rowView.setClipChildren(false);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                    params.topMargin = i == 0 ? dp(12) : gap;
                    tvRows.addView(rowView, params);
                }
                MenuItem2 entry = entries.get(i);
                FrameLayout tile = new FrameLayout(activity);
                tile.setFocusable(true);
                tile.setClickable(true);
                LinearLayout content = column();
                content.setGravity(Gravity.CENTER);
                ImageView icon = new ImageView(activity);
                icon.setImageResource(entry.iconRes);
                icon.setColorFilter(palette.accent);
                content.addView(icon, new LinearLayout.LayoutParams(dp(72), dp(72)));
                TextView label = text(entry.label, 30, true);
                label.setTextColor(palette.foreground);
                label.setGravity(Gravity.CENTER);
                label.setSingleLine(true);
                label.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(-2, -2);
                labelLp.topMargin = dp(12);
                content.addView(label, labelLp);
                String subtitle = entry.detail;
                if (subtitle != null && !subtitle.isEmpty()) {
                    TextView sub = text(subtitle, 20, false);
                    sub.setTextColor(palette.muted);
                    sub.setSingleLine(true);
                    sub.setEllipsize(TextUtils.TruncateAt.END);
                    content.addView(sub, new LinearLayout.LayoutParams(-2, -2));
                }
                tile.addView(content, new FrameLayout.LayoutParams(-1, -1));
                GradientDrawable background = new GradientDrawable();
                background.setColor(palette.darkBackground);
                tile.setBackground(background);
                tile.setForeground(new FocusBorderDrawable(this));
                setTileFocused(tile, false, false);
                tile.setOnFocusChangeListener(new FocusListener(5, this));
                LinearLayout.LayoutParams tileLp = new LinearLayout.LayoutParams(tileWidth, tileWidth * 9 / 16);
                // The fourth tile of a row has no right margin, so rows end flush.
                tileLp.rightMargin = columnIndex == 3 ? 0 : gap;
                rowView.addView(tile, tileLp);
                tile.setOnClickListener(new ActionClickListener(2, entry));
            }
            if (entries.isEmpty()) {
                TextView empty = line(activity.getString(R.string.no_tv_inputs));
                empty.setTextColor(palette.muted);
                tvRows.addView(empty);
            }
        } else if (current == 4) {
            // Focus is remembered before clearing, so a rebuild while the page has focus can hand
            // it to the first new control.
            boolean hadFocus = pcPage.hasFocus();
            pcPageRows.removeAllViews();
            // With no PC devices the page shows pairing text and three buttons instead of panels.
            if (!LinkService.hasPcs()) {
                // Nessun PC associato: istruzioni e scorciatoie
                TextView title = text(activity.getString(R.string.pc_none_title), 34, true);
                title.setTextColor(palette.foreground);
                LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(-2, -2);
                titleLp.topMargin = dp(24);
                pcPageRows.addView(title, titleLp);
                TextView body = line(activity.getString(R.string.pc_none_body));
                body.setTextColor(palette.muted);
                body.setSingleLine(false);
                pcPageRows.addView(body);
                LinearLayout buttons = row();
                LinearLayout.LayoutParams buttonsLp = new LinearLayout.LayoutParams(-2, -2);
                buttonsLp.topMargin = dp(28);
                buttonsLp.bottomMargin = dp(16);
                View pair = button(activity.getString(R.string.pc_pair), new HomeScreenTask(this, 8));
                TextView grok = button(activity.getString(R.string.grok_bot), new HomeScreenTask(this, 9));
                TextView cinema = button("Cinemarchy", new HomeScreenTask(this, 10));
                LinearLayout.LayoutParams grokLp = new LinearLayout.LayoutParams(-2, -2);
                grokLp.leftMargin = dp(18);
                LinearLayout.LayoutParams cinemaLp = new LinearLayout.LayoutParams(-2, -2);
                cinemaLp.leftMargin = dp(18);
                buttons.addView(pair);
                buttons.addView(grok, grokLp);
                buttons.addView(cinema, cinemaLp);
                pcPageRows.addView(buttons, buttonsLp);
                if (hadFocus) {
                    pair.requestFocus();
                }
            } else {
                // Pannelli del PC in formato grande
                fontScale = 1.35F;
                FramedLabel[] panels = new FramedLabel[3];
                LinearLayout panelsRow = row();
                panelsRow.setGravity(Gravity.TOP);
                panelsRow.setBaselineAligned(false);
                pcPageRows.addView(panelsRow, new LinearLayout.LayoutParams(-1, -2));
                FramedLabel statusPanel = addPanel(panelsRow, "omarchy \u00b7 pc", 0);
                panels[0] = statusPanel;
                FramedLabel creditsPanel = addPanel(panelsRow, "ai credits \u00b7 pc", 24);
                panels[1] = creditsPanel;
                FramedLabel deployPanel = addPanel(panelsRow, "deploys \u00b7 pc", 24);
                panels[2] = deployPanel;
                float opacity = panelOpacity(settings);
                int panelColor = ThemePalette.withAlpha(Math.min(0.98F, alphaBoost() + opacity), palette.background);
                for (FramedLabel panel : panels) {
                    panel.setColors(panelColor, palette.hyprlandInactive, palette.accent, palette.brightForeground);
                }
                LinearLayout statusList = column();
                LinearLayout creditsList = column();
                LinearLayout deployList = column();
                statusPanel.addView(statusList, new LinearLayout.LayoutParams(-1, -2));
                creditsPanel.addView(creditsList, new LinearLayout.LayoutParams(-1, -2));
                deployPanel.addView(deployList, new LinearLayout.LayoutParams(-1, -2));
                fillPcStatus(statusList, deployList, deployPanel, true);
                // On this page the deploys panel always shows, with a dash when fillPcStatus hid
                // it for lack of deploys.
                if (deployPanel.getVisibility() != VISIBLE) {
                    deployPanel.setVisibility(VISIBLE);
                    TextView none = line("\u2014");
                    none.setTextColor(palette.muted);
                    deployList.addView(none);
                }
                fillAiCredits(creditsList);
                creditsPanel.setOnClickListener(new MenuClickListener(callback, 3));
                fontScale = 1.0F;
                LinearLayout buttons = row();
                LinearLayout.LayoutParams buttonsLp = new LinearLayout.LayoutParams(-2, -2);
                buttonsLp.topMargin = dp(20);
                TextView grok = button(activity.getString(R.string.grok_bot), new HomeScreenTask(this, 11));
                TextView cinema = button("Cinemarchy", new HomeScreenTask(this, 12));
                TextView third = button(activity.getString(R.string.ask), new HomeScreenTask(this, 13));
                TextView agents = button("> agents", new HomeScreenTask(this, 14));
                LinearLayout.LayoutParams cinemaLp = new LinearLayout.LayoutParams(-2, -2);
                cinemaLp.leftMargin = dp(16);
                LinearLayout.LayoutParams thirdLp = new LinearLayout.LayoutParams(-2, -2);
                thirdLp.leftMargin = dp(16);
                LinearLayout.LayoutParams agentsLp = new LinearLayout.LayoutParams(-2, -2);
                agentsLp.leftMargin = dp(16);
                buttons.addView(grok);
                buttons.addView(cinema, cinemaLp);
                buttons.addView(third, thirdLp);
                buttons.addView(agents, agentsLp);
                pcPageRows.addView(buttons, buttonsLp);
                if (hadFocus) {
                    statusPanel.requestFocus();
                }
            }
        } else if (current == 5) {
            View focus = activity.getCurrentFocus();
            int focusIndex;
            // The index of the focused row is kept so focus returns to the same position after the
            // rows are rebuilt.
            if (focus != null && focus.getParent() == settingsRows) {
                focusIndex = settingsRows.indexOfChild(focus);
            } else {
                focusIndex = -1;
            }
            settingsRows.removeAllViews();
            int idle = settings.idleSec;
            // 0 or less shows the off text; 120 shows "2 min"; 90 shows "1.5 min".
            String idleText = idle <= 0 ? activity.getString(R.string.idle_never)
                    : idle % 60 == 0 ? settings.idleSec / 60 + " min"
                    : String.format(Locale.getDefault(), "%.1f min", Float.valueOf(settings.idleSec / 60.0F));
            String on = activity.getString(R.string.value_on);
            String off = activity.getString(R.string.value_off);
            addSettingsRow(null, R.string.settings_android, "android");
            addSettingsRow(palette.name, R.string.settings_themes, "themes");
            addSettingsRow(settings.transparency + "%", R.string.settings_layout, "layout");
            addSettingsRow(null, R.string.settings_widgets, "widgets");
            addSettingsRow(null, R.string.settings_arrange, "arrange");
            addSettingsRow(null, R.string.screensaver, "screensaver");
            addSettingsRow(idleText, R.string.settings_idle, "idle");
            addSettingsRow(settings.logoAnim ? on : off, R.string.settings_logo_anim, "logoAnim");
            addSettingsRow(!settings.textTiles ? off : on, R.string.settings_text_tiles, "textTiles");
            addSettingsRow(null, R.string.cinemarchy, "cinemarchy");
            addSettingsRow(null, R.string.grok_bot, "grok-bot");
            addSettingsRow(String.valueOf(settings.hiddenIds.size()), R.string.setting_hidden_apps, "hidden");
            addSettingsRow(null, R.string.settings_menu, "menu");
            addSettingsRow(null, R.string.about, "about");
            // The index is checked against the new row count before refocusing.
            if (focusIndex >= 0 && focusIndex < settingsRows.getChildCount()) {
                settingsRows.getChildAt(focusIndex).requestFocus();
            }
        }
    }

    public final LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public final TextView button(String label, Runnable action) {
        // Labels are wrapped in brackets; the click goes through RunnableClick to the given
        // action.
        TextView view = text("[ " + label + " ]", 26, true);
        view.setFocusable(true);
        view.setClickable(true);
        view.setPadding(dp(18), dp(10), dp(18), dp(10));
        view.setTextColor(palette.foreground);
        view.setBackground(new FocusIndicatorDrawable(this));
        view.setOnClickListener(new RunnableClickListener(action, 1));
        return view;
    }

    /**
     * Panels start at weight 1 and width 0; callers that need fixed widths replace these
     * parameters.
     */
    public final FramedLabel addPanel(LinearLayout parent, String title, int leftMargin) {
        FramedLabel panel = new FramedLabel(activity, scale, typeface);
        panel.setText(dp(14), dp(18), title);
        panel.setFocusable(true);
        panel.highlightOnFocus = true;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1f);
        params.leftMargin = dp(leftMargin);
        parent.addView(panel, params);
        return panel;
    }

    /** Altezza di una riga della griglia dei pannelli (8 righe). */
    public final float rowHeight() {
        // At 1080 pixels high each of the 8 rows is 135.
        return getHeight() / 8.0F;
    }

    /** Pagine widget visibili: la prima sempre, le altre se non nascoste. */
    public final ArrayList<Integer> visibleWidgetPages() {
        // Page 1 is always listed; later pages are left out only when their config marks them
        // hidden, and a page with no config is listed.
        ArrayList<Integer> list = new ArrayList<>();
        if (hasWidgetPages()) {
            JSONObject config = settings.widgetConfig;
            int count = PageLayout.getPageCount(config);
            for (int i = 1; i <= count; i++) {
                JSONObject entry = PageLayout.findPageEntry(i, config);
                if (i == 1 || entry == null || !entry.optBoolean("hidden")) {
                    list.add(i);
                }
            }
        }
        return list;
    }

    /** Larghezza di una colonna della griglia dei pannelli (12 colonne). */
    public final float columnWidth() {
        // At 1920 pixels wide each of the 12 columns is 160.
        return getWidth() / 12.0F;
    }

    /**
     * Pages are hidden at first, fill the width within 32-unit margins and start 76 units down,
     * below the header.
     */
    public final FramedLabel addPage(String title) {
        FramedLabel panel = new FramedLabel(activity, scale, typeface);
        panel.setText(dp(20), dp(28), title);
        panel.setClipChildren(false);
        panel.setClipToPadding(false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
        int margin = dp(32);
        params.bottomMargin = margin;
        params.rightMargin = margin;
        params.leftMargin = margin;
        params.topMargin = dp(76);
        panel.setVisibility(GONE);
        addView(panel, params);
        return panel;
    }

    /** Riapplica i colori d'accento senza ricostruire i contenuti. */
    public final void applyAccent() {
        // Recolors tabs, panels and accent texts without rebuilding any content, and only when
        // both palette and settings exist.
        if (palette != null && settings != null) {
            float opacity = panelOpacity(settings);
            float boost = alphaBoost();
            int panelColor = ThemePalette.withAlpha(Math.min(0.98F, opacity + boost), palette.background);
            int accent = accentColor();
            int secondary;
            if (customThemed) {
                secondary = customSecondary;
            } else {
                ThemePalette p = palette;
                secondary = p != null ? p.brightMagenta : -1;
            }
            TextView[] tabViews = tabs;
            if (tabViews != null) {
                for (int i = 0; i < tabViews.length; i++) {
                    if (tabViews[i] != null && settings != null) {
                        boolean selected = settings.workspaceAt(i + 1) == page;
                        tabViews[i].setTextColor(selected ? accent : palette.muted);
                    }
                }
            }
            FramedLabel[] panels = {terminal, weatherPanel, pcPanel, macPanel, aiPanel, deploysPanel, racingPanel,
                    appsPanel, tvPage, appsPage, pcPage, settingsPage, companionPanel};
            for (FramedLabel panel : panels) {
                if (panel != null) {
                    panel.setColors(panelColor, palette.hyprlandInactive, accent, palette.brightForeground);
                }
            }
            if (spacexButton != null) {
                spacexButton.setTextColor(secondary);
            }
            if (companionFace != null) {
                companionFace.setTextColor(accent);
            }
            if (dataPanels != null) {
                for (FramedLabel panel : dataPanels) {
                    if (panel != null) {
                        panel.setColors(panelColor, palette.hyprlandInactive, accent, palette.brightForeground);
                    }
                }
            }
            if (appsPageTitle != null) {
                appsPageTitle.setTextColor(accent);
            }
            if (logoLabel != null) {
                logoLabel.setTextColor(accent);
            }
            if (appsTitle != null) {
                appsTitle.setTextColor(accent);
            }
            if (weatherTemp != null) {
                weatherTemp.setTextColor(accent);
            }
            invalidate();
        }
    }

    /**
     * Zona della vista: 0 barra superiore, 1 pannelli, 2 riga app, 3 griglia app,
     * 4 pagine tv/pc/impostazioni, -1 altrove.
     */
    public final int areaOf(View view) {
        // Walks up from the view through its ancestors, and the first match wins; aiPanel counts
        // as the panels area even though it is not inside widgetScroll.
        while (view != null) {
            if (view == header) return 0;
            if (view == widgetScroll || view == aiPanel) return 1;
            if (view == appsRow) return 2;
            if (view == appsGrid) return 3;
            if (view == tvPage || view == pcPage || view == settingsPage) return 4;
            if (view == this) break;
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return -1;
    }

    /** Termina il trascinamento: salva la posizione o riporta il pannello dov'era. */
    public final void endDrag(boolean save) {
        // draggedPanel is cleared first, so key handling leaves drag mode at once; calling this
        // without an active drag would act on a null panel.
        View panel = draggedPanel;
        draggedPanel = null;
        panel.setAlpha(1.0F);
        if (panel == pcPanel) {
            macPanel.setAlpha(1.0F);
        }
        // Saving stores the cell through the activity; cancelling stops any animation and puts the
        // panel back at restoreX and restoreY.
        if (save) {
            PanelPositionSetter position = new PanelPositionSetter(dragX, dragY, draggedName);
            callback.activity.applyConfig(null, null, position);
        } else {
            panel.animate().cancel();
            if (panel == pcPanel) {
                macPanel.animate().cancel();
            }
            translatePanel(panel, columnWidth() * restoreX, rowHeight() * restoreY);
        }
        focusAppTile(lastTile);
        layoutAiPanel();
    }

    /** Posiziona la barra pagine (sopra o sotto) e i margini della griglia widget. */
    public final void layoutPageBar() {
        // Runs only after the app row is laid out, because all the spacing below is measured from
        // it.
        if (appsPanel.getTop() <= 0) return;
        boolean top = settings != null && "top".equals(settings.widgetNavPosition);
        int barHeight = pageBar.getVisibility() == VISIBLE ? dp(48) : 0;
        // bottomSpace is everything from the app row's visible top to the bottom of the view.
        int bottomSpace = getHeight() - Math.round(appsPanel.getTranslationY() + appsPanel.getTop());
        FrameLayout.LayoutParams barLp = (FrameLayout.LayoutParams) pageBar.getLayoutParams();
        barLp.gravity = Gravity.CENTER_HORIZONTAL | (top ? Gravity.TOP : Gravity.BOTTOM);
        barLp.topMargin = top ? dp(76) : 0;
        // At the bottom the bar sits 8 units above the app row.
        barLp.bottomMargin = top ? 0 : dp(8) + bottomSpace;
        pageBar.setLayoutParams(barLp);
        FrameLayout.LayoutParams gridLp = (FrameLayout.LayoutParams) widgetGrid.getLayoutParams();
        gridLp.topMargin = dp(76) + (top ? barHeight : 0);
        // The grid ends 16 units above the app row, plus the bar when it is at the bottom, and
        // never less than 32 from the bottom.
        gridLp.bottomMargin = Math.max(dp(32), dp(16) + bottomSpace + (!top ? barHeight : 0));
        widgetGrid.setLayoutParams(gridLp);
    }

    /** True se il pannello, spostato nella cella data, resta a schermo e non si sovrappone ad altri. */
    public final boolean canPlace(View view, int column, int row) {
        // Box is the view's bounds moved to the given cell, in this view's coordinates.
        RectF box = boundsOf(view, columnWidth() * column, rowHeight() * row);
        if (view == aiPanel) {
            // For the AI panel the box reaches its full content height, so scroll clipping cannot
            // hide an overlap.
            box.bottom = Math.max(box.bottom, box.top + aiPanel.getPaddingTop() + aiContentHeight() + aiPanel.getPaddingBottom());
        }
        if (box.left < 0.0F || box.right > getWidth() || box.top < dp(52) || box.bottom > getHeight()) {
            return false;
        }
        // The box must not touch the app row at its current translation, or the data row when it
        // is shown.
        if (appsPanel.getVisibility() == VISIBLE
                && RectF.intersects(box, boundsOf(appsPanel, appsPanel.getTranslationX(), appsPanel.getTranslationY()))) {
            return false;
        }
        if (dataRow.isShown() && RectF.intersects(box, boundsOf(dataRow, 0.0F, 0.0F))) {
            return false;
        }
        // Other visible panels are compared at their current translation; pcPanel's bounds include
        // mac.
        for (String key : paneKeys) {
            View other = panelFor(key);
            if (other != view && other.getVisibility() == VISIBLE
                    && RectF.intersects(box, boundsOf(other, other.getTranslationX(), other.getTranslationY()))) {
                return false;
            }
        }
        return true;
    }

    public final void focusAppTile(int position) {
        // Row tiles go through focusTile with inRow true; the grid uses false.
        focusTile(appsRow, appsAdapter, position, true);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The refresh task is removed before posting so that repeated attaches never queue two
        // copies.
        removeCallbacks(refreshTask);
        post(refreshTask);
    }

    @Override
    public final void onDetachedFromWindow() {
        removeCallbacks(refreshTask);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Each layout pass refits the notice, but only while it has text.
        if (noticeLabel.getText().length() != 0) fitNotice();
    }

    public final void focusDefault() {
        // Home focuses the first row tile, the apps grid its first tile, and other pages their
        // first focusable view, falling back to the current tab.
        int current = page;
        if (current != 1) {
            if (current != 3) {
                if (!focusFirst(current == 2 ? tvRows : current == 4 ? pcPageRows : settingsRows)) {
                    currentTab().requestFocus();
                }
            } else {
                focusGridTile(0);
            }
        } else {
            focusAppTile(0);
        }
    }

    public final boolean focusFirstPanel() {
        // Panels are tried in this order, racing first and the scroll view last.
        View[] views = {racingPanel, weatherPanel, aiPanel, pcPanel, deploysPanel, widgetScroll};
        for (View view : views) {
            if (view.isShown() && view.isFocusable() && view.requestFocus()) return true;
        }
        return false;
    }

    public final void focusGridTile(int position) {
        focusTile(appsGrid, gridAdapter, position, false);
    }

    /** Focus sul tile alla posizione data; se non e' tutto visibile prima scorre la lista. */
    public final void focusTile(RecyclerView list, TileAdapter adapter, int position, boolean inRow) {
        // With adapter.getItemCount() at 0, focus goes to the current tab.
        int count = adapter.getItemCount();
        if (count == 0) {
            currentTab().requestFocus();
            return;
        }
        // Position is clamped into 0 to adapter.getItemCount() minus one.
        int target = Math.max(0, Math.min(count - 1, position));
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(target);
        if (holder != null) {
            View item = holder.itemView;
            // A holder from list.findViewHolderForAdapterPosition whose view lies wholly inside
            // the list bounds is focused at once.
            if (item.getLeft() >= 0 && item.getRight() <= list.getWidth() && item.getTop() >= 0
                    && item.getBottom() <= list.getHeight()) {
                item.requestFocus();
                return;
            }
        }
        // Otherwise list.scrollToPosition is called with the position, and ScrollIntoViewRunnable is
        // posted to place focus afterwards.
        list.scrollToPosition(target);
        list.post(new ScrollIntoViewRunnable(target, this, list, inRow));
    }

    public final boolean hasWidgetPages() {
        // True when there are widgets, or a non-empty widgetPages array in the widget config;
        // false without settings.
        return settings != null && (settings.widgets.length() > 0
                || settings.widgetConfig.optJSONArray("widgetPages") != null
                   && settings.widgetConfig.optJSONArray("widgetPages").length() > 0);
    }

    public final LinearLayout row() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * The icon is 24 units square, centred in a button width units wide and 44 tall.
     */
    public final FrameLayout iconButton(int iconRes, int width) {
        FrameLayout layout = new FrameLayout(activity);
        layout.setFocusable(true);
        layout.setClickable(true);
        ImageView icon = new ImageView(activity);
        icon.setImageResource(iconRes);
        layout.addView(icon, new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        layout.setLayoutParams(new LinearLayout.LayoutParams(dp(width), dp(44)));
        layout.setBackground(new FocusIndicatorDrawable(this));
        return layout;
    }

    /** Adatta la larghezza dell'avviso allo spazio a destra dell'orologio; lo nasconde se non basta. */
    public final void fitNotice() {
        // Skips empty text, so a notice without text keeps whatever state it had.
        TextView notice = noticeLabel;
        if (notice.getText().length() == 0) return;
        int clockWidth;
        if (clockLabel.getWidth() != 0) {
            clockWidth = clockLabel.getWidth();
        } else {
            clockLabel.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            clockWidth = clockLabel.getMeasuredWidth();
        }
        // Until the header and clock have widths, nothing can be fitted and the work is posted
        // again below.
        if (header.getWidth() != 0 && clockWidth != 0) {
            ViewGroup parent = (ViewGroup) notice.getParent();
            int padding = parent.getPaddingRight() + parent.getPaddingLeft();
            LinearLayout.LayoutParams noticeLp = (LinearLayout.LayoutParams) notice.getLayoutParams();
            int used = noticeLp.leftMargin + noticeLp.rightMargin + padding;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (child != notice && child.getVisibility() != GONE) {
                    LinearLayout.LayoutParams childLp = (LinearLayout.LayoutParams) child.getLayoutParams();
                    int childWidth;
                    if (child.getWidth() != 0) {
                        childWidth = child.getWidth();
                    } else {
                        child.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        childWidth = child.getMeasuredWidth();
                    }
                    used = childWidth + childLp.leftMargin + childLp.rightMargin + used;
                }
            }
            int headerWidth = header.getWidth();
            int gap = dp(16);
            int minimum = dp(80);
            // Free space is what lies between the clock's right edge and the rest of the right
            // cluster, less 16 units: with header 1920, clock 200 and 700 used, 1920 - 700 - 1060
            // - 16 gives 144.
            int space = headerWidth - used - (headerWidth + clockWidth) / 2 - gap;
            if (space < minimum) {
                space = 0;
            }
            if (space == 0) {
                // Less than 80 units hides the notice; if it has focus, focus first moves to the
                // text button, or to the first icon button when that is hidden.
                if (notice.hasFocus()) {
                    View next = spacexButton;
                    if (next.getVisibility() != VISIBLE) {
                        next = !widgetFrames.isEmpty() ? widgetFrames.get(0) : null;
                    }
                    if (next != null) {
                        next.requestFocus();
                    }
                }
                if (notice.getVisibility() != GONE) {
                    notice.setVisibility(GONE);
                }
                return;
            }
            if (notice.getMaxWidth() != space) {
                notice.setMaxWidth(space);
            }
            if (notice.getVisibility() != VISIBLE) {
                notice.setVisibility(VISIBLE);
            }
            return;
        }
        // Not measured yet: the fit is retried after the next layout, but only while attached.
        if (isAttachedToWindow()) {
            post(new HomeScreenTask(this, 2));
        }
    }

    public final TextView line(String s) {
        // Panel lines are single-line, ellipsized, full width, with a 6-unit top margin.
        TextView view = text(s, 19, false);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(6);
        view.setLayoutParams(params);
        return view;
    }

    /** Logo ASCII dagli asset, senza spazi finali; testo di riserva se manca. */
    public final String loadLogo() {
        try (InputStream stream = activity.getAssets().open("saver/screensaver-tv.txt")) {
            // One read fills a buffer sized by available(), the string uses only the bytes
            // actually read, and trailing whitespace is removed; any failure gives fixed fallback
            // text.
            byte[] bytes = new byte[stream.available()];
            int read = stream.read(bytes);
            return new String(bytes, 0, Math.max(0, read), StandardCharsets.UTF_8).replaceAll("\\s+$", "");
        } catch (Exception e) {
            return "OMARCHY TV";
        }
    }
}
