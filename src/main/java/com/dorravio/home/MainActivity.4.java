package com.dorravio.home;

import app.ui.SettingsAction;
import app.ui.ItemEventListener;
import app.ui.AppListAdapter;
import app.ui.CommandRunnable;
import app.ui.MenuActionHandler;
import app.ui.MainActivityTask;
import app.ui.MenuActionHandler2;
import app.ui.LightsOptionAction;
import app.ui.AppActionHandler;
import app.ui.Navigator;
import app.ui.ChannelAdapter;
import app.ui.MenuItem2;
import app.ui.MainMenuActions;
import app.ui.LinkService;
import app.ui.MenuBuilder;
import app.ui.WallpaperChoice;
import app.ui.ContextMenuPopup;
import app.ui.MenuActionHandler4;
import app.ui.TypewriterText;
import app.ui.HomeView;
import app.ui.ThemePalette;
import app.ui.OverflowDecoration;
import app.ui.FractalBackdrop;
import app.ui.Marker;
import app.ui.ChoiceAdapter;
import app.ui.ChannelItem;
import app.ui.WebApp;
import app.ui.TvSettings;
import app.ui.LauncherItem;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AndroidRuntimeException;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import anim.SpringAnimator;

public class MainActivity extends Activity implements ItemEventListener, Marker, Navigator {
    /**
     * Static fields outlive the activity instance, so they keep their values across recreate().
     */
    public static int columnCount = 4;
    public static int lastSelectedIndex;
    public static int savedDisplayMode = 1;
    public LinearLayout topBar;
    public HomeView contentRows;
    public boolean resumed;
    public boolean recreatePending;
    public ChannelAdapter channelHelper;
    public FadeTopFrame fadeTop;
    public TvSettings cachedSettings;
    public TextureView videoView;
    public MediaPlayer mediaPlayer;
    public String videoUri;
    public String startAction;
    public AppListAdapter agentGrid;
    public RecyclerView recyclerView;
    public FrameLayout container;
    public FocusFrameView focusFrame;
    public LinearLayout pageDots;
    public LinearLayout tabsWrapper;
    public boolean hasUpdate;
    public View overlayView;
    public TextView titleView;
    public OverflowDecoration overflowDecoration;
    public GradientDrawable overlayGradient;
    public ChoiceAdapter choiceHelper;
    public int overlayColor;
    public int focusRow;
    public boolean titleShown;
    public SpringAnimator focusSpringX;
    public SpringAnimator focusSpringY;
    public float focusY;
    public boolean focusVisible;
    public float density;
    public ContextMenuPopup menuPopup;
    public TextView infoText;
    /**
     * -1 means no page dot is active yet.
     */
    public int activePage = -1;
    public String lastWorkspace = "";
    public String lastInfo = "";

    public final void applySettingsChange() {
        // Settings changes are ignored while not resumed.
        if (!resumed) {
            return;
        }
        TvSettings fresh = TvSettings.loadCached(this);
        TvSettings current = cachedSettings;
        // Getting the same object back means nothing changed, so no view work is done.
        if (fresh == current) {
            return;
        }
        // Same theme and same layout: only the agents view is rebound and no rows are rebuilt.
        if (current != null && fresh.themeKey.equals(current.themeKey)) {
            String layout = cachedSettings.layoutKey;
            if (fresh.layoutKey.equals(layout)) {
                cachedSettings = fresh;
                View agentsView = findAgentsView();
                if (agentsView != null) {
                    bindAgentsView(agentsView, TvSettings.loadCached(this));
                }
                return;
            }
        }
        TvSettings previous = cachedSettings;
        // Same theme but a changed layout: rows refresh in place without recreating the activity.
        // A null cache falls through to the recreate path below.
        if (previous != null && fresh.themeKey.equals(previous.themeKey)) {
            TvSettings old = cachedSettings;
            boolean oldShowChannels = old.showChannels;
            boolean newShowChannels = fresh.showChannels;
            int sameChannels = 0;
            if (oldShowChannels == newShowChannels) {
                List oldChannels = old.channels;
                int size = oldChannels.size();
                List newChannels = fresh.channels;
                if (size == newChannels.size()) {
                    int index = 0;
                    while (true) {
                        if (index >= oldChannels.size()) {
                            sameChannels = 1;
                            break;
                        }
                        ChannelItem oldItem = (ChannelItem) oldChannels.get(index);
                        ChannelItem newItem = (ChannelItem) newChannels.get(index);
                        // Channels count as changed when any item differs in order or in title,
                        // subtitle, type, package, uri or command; only then are they reloaded, so
                        // a reordered list also triggers a reload.
                        if (!(oldItem.title + oldItem.subtitle + oldItem.type + oldItem.packageName + oldItem.uri
                                + oldItem.command).equals(newItem.title + newItem.subtitle + newItem.type
                                + newItem.packageName + newItem.uri + newItem.command)) {
                            break;
                        }
                        index++;
                    }
                }
            }
            int channelsChanged = sameChannels ^ 1;
            cachedSettings = fresh;
            HomeView home = contentRows;
            if (home != null) {
                home.settings = fresh;
                home.refresh();
            }
            refreshRows();
            if (channelsChanged != 0) {
                reloadChannels();
            }
            refreshSection("ai");
            return;
        }
        ContextMenuPopup popup = this.menuPopup;
        // A theme change recreates the activity, which would tear down an open context menu, so it
        // is deferred by setting recreatePending instead.
        if (popup != null && popup.popupWindow.isShowing()) {
            recreatePending = true;
            return;
        }
        // Cleared before recreate so the next comparison cannot match the old settings.
        cachedSettings = null;
        recreate();
    }

    public final MenuBuilder buildWallpaperMenu() {
        int fireIndex = 0;
        TvSettings settings = TvSettings.loadCached(this);
        MenuBuilder menu = new MenuBuilder(getString(2131558765));
        String motionLabel = getString(2131558923);
        menu.addItem(motionLabel, getString(settings.animatedWallpaper ? 2131558819 : 2131558774),
                new SettingsAction(this, settings, motionLabel, 22));
        String wallpaper = settings.wallpaper;
        int isThemeImage;
        // Anything other than procedural, an absolute path or a bundled wallpapers/ entry counts
        // as a theme image and is the only case that marks a list entry.
        if (!"procedural".equals(wallpaper) && !wallpaper.startsWith("/") && !wallpaper.startsWith("wallpapers/")) {
            isThemeImage = 1;
        } else {
            isThemeImage = 0;
        }
        String[] wallpapers = WallpaperView.listWallpapers(this, ThemePalette.current().name);
        int selected;
        if (wallpapers.length > 0) {
            // The stored index may exceed the list, so it wraps around. For example, index 7 over
            // 3 wallpapers selects 2, shown as "3/3".
            selected = settings.wallpaperIndex % wallpapers.length;
        } else {
            selected = 0;
        }
        String cycleLabel = getString(2131559130);
        // The cycle entry only makes sense with two or more wallpapers.
        if (wallpapers.length > 1) {
            menu.addItem(cycleLabel, selected + 1 + "/" + wallpapers.length,
                    new WallpaperChoice(this, selected, wallpapers, cycleLabel));
        }
        int index = 0;
        String marker;
        while (true) {
            int length = wallpapers.length;
            marker = "";
            if (index >= length) {
                break;
            }
            String path = wallpapers[index];
            // File name without a leading number prefix or the .webp extension
            String name = path.substring(path.lastIndexOf(47) + 1).replaceFirst("^\\d+-", "").replaceFirst("\\.webp$", "");
            String label = ThemePalette.current().name + " \u00b7 " + name;
            // A checked label is shown for a static selection; a dot is shown while animated
            // wallpaper is on.
            if (!settings.animatedWallpaper && isThemeImage != 0 && index == selected) {
                marker = getString(2131558752);
            } else if (isThemeImage != 0 && index == selected) {
                marker = "\u25cf";
            }
            menu.addItem(label, marker, new MenuActionHandler4(this, label, index, 0));
            index++;
        }
        String[] fireModes = {"campfire", "embers"};
        for (; fireIndex < 2; fireIndex++) {
            String mode = fireModes[fireIndex];
            String label = new StringBuilder("OmaFire \u00b7 ")
                    .append(getString("campfire".equals(mode) ? 2131558810 : 2131558811)).toString();
            menu.addItem(label, ("omafire:" + mode).equals(wallpaper) ? getString(2131558752) : "",
                    new LightsOptionAction(this, label, mode, 2));
        }
        String fractalsLabel = getString(2131559132);
        Handler handler = FractalBackdrop.mainHandler;
        menu.addItem(fractalsLabel, "radiomarchy:fractals".equals(wallpaper) ? getString(2131558752) : "",
                new AppActionHandler(3, this, fractalsLabel));
        String modeLabel = getString(2131558839);
        String mode = ModeSetting.get(this);
        menu.addItem(modeLabel, getString("on".equals(mode) ? 2131558842 : "off".equals(mode) ? 2131558841 : 2131558840),
                new MainMenuActions(this, 10));
        String overlayLabel = "  " + getString(2131558812);
        menu.addItem(overlayLabel, getString(settings.wallpaperOverlay ? 2131558819 : 2131558774),
                new SettingsAction(this, settings, overlayLabel, 23));
        menu.addItem(getString(2131559131), "procedural".equals(wallpaper) ? getString(2131558752) : marker,
                new MainMenuActions(this, 11));
        String blurLabel = getString(2131559134);
        menu.addItem(blurLabel, getString(settings.wallpaperBlur ? 2131558819 : 2131558774),
                new SettingsAction(this, settings, blurLabel, 24));
        String parallaxLabel = getString(2131559129);
        menu.addItem(parallaxLabel, getString(settings.wallpaperParallax ? 2131558819 : 2131558774),
                new SettingsAction(this, settings, parallaxLabel, 25));
        return menu;
    }

    public final void openChannelItem(ChannelItem item) {
        String type = item.type;
        if (!type.equals("app")) {
            if (!type.equals("view")) {
                if (!LinkService.isConnected()) {
                    Toast.makeText(this, 2131558706, 0).show();
                    return;
                }
                String command = item.command;
                LinkService service = LinkService.instance;
                // The command is sent only when a ready service instance exists, but the
                // confirmation toast shows either way.
                if (service != null && service.isReady()) {
                    LinkService.executor.execute(new CommandRunnable(service, command, 2));
                }
                Toast.makeText(this, 2131558888, 0).show();
            } else {
                String uri = item.uri;
                if (!uri.startsWith("https://") && !uri.startsWith("vnd.youtube:") && !uri.startsWith("nflx://")) {
                    return;
                }
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(uri));
                if (!item.packageName.isEmpty()) {
                    intent.setPackage(item.packageName);
                    // The preferred package is kept only if it can handle the link; otherwise any
                    // handler may open it.
                    if (intent.resolveActivity(getPackageManager()) == null) {
                        intent.setPackage(null);
                    }
                }
                launchIntent(intent);
            }
        } else {
            PackageManager packageManager = getPackageManager();
            // The leanback entry point is preferred, with the regular launcher intent as the
            // fallback.
            Intent leanbackLaunchIntentForPackage = packageManager.getLeanbackLaunchIntentForPackage(item.packageName);
            if (leanbackLaunchIntentForPackage == null) {
                leanbackLaunchIntentForPackage = packageManager.getLaunchIntentForPackage(item.packageName);
            }
            if (leanbackLaunchIntentForPackage == null) {
                Toast.makeText(this, 2131558772, 0).show();
            } else {
                launchIntent(leanbackLaunchIntentForPackage);
            }
        }
    }

    public final MenuBuilder buildWebAppsMenu() {
        TvSettings settings = TvSettings.loadCached(this);
        MenuBuilder menu = new MenuBuilder(getString(2131559104));
        // The "+" entry always comes first, before the saved web apps.
        menu.addItem(getString(2131559098), "+", new MenuActionHandler(this, 6));
        for (WebApp app : (List<WebApp>) settings.webApps) {
            String host = Uri.parse(app.url).getHost();
            StringBuilder builder = new StringBuilder().append(app.name).append("  ");
            // A URL without a host still gets a label, just without the host part.
            if (host == null) {
                host = "";
            }
            menu.addItem(builder.append(host).toString(), getString(2131559118), new MenuActionHandler2(this, app, 0));
        }
        return menu;
    }

    public final void onItemFocused(View view, int position) {
        int inApps;
        if (position < agentGrid.items.size()) {
            inApps = 1;
        } else {
            inApps = 0;
        }
        int inChannels;
        // Positions are laid out as apps, then channels, then the choices row. With 10 apps, 5
        // channels and 4 columns: 3 is row 0, 7 is row 1, 12 is row 3 (channels) and 16 is row 2
        // (choices).
        if (inApps == 0) {
            int size = agentGrid.items.size();
            if (position < channelHelper.count() + size) {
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
        ChoiceAdapter choices = choiceHelper;
        boolean choicesActive;
        if (row == 2) {
            choicesActive = true;
        } else {
            choicesActive = false;
        }
        choices.active = choicesActive;
        View choicesIndicator = choices.indicator;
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
        channels.active = channelsActive;
        View channelsIndicator = channels.indicator;
        if (channelsIndicator != null) {
            channelsIndicator.setVisibility(channelsActive ? 0 : hidden);
        }
        View tabs = this.tabsWrapper;
        if (tabs != null) {
            // Tabs are only visible while the first app row has focus.
            tabs.animate().alpha(focusRow == 0 ? 1.0F : 0.0F).setDuration(120L).start();
        }
        // The overflow hint only applies to app rows, so it is cleared once focus moves below
        // them.
        if (focusRow > 1) {
            OverflowDecoration decoration = overflowDecoration;
            if (decoration.visible) {
                decoration.visible = false;
                recyclerView.invalidate();
            }
        }
        if (inApps != 0) {
            MainActivity.lastSelectedIndex = position;
            agentGrid.setSelected(position);
            int page = position / MainActivity.columnCount;
            int size = agentGrid.items.size();
            int columns = MainActivity.columnCount;
            // Page count is ceil(apps / columns) clamped to 1..9. For example, 10 apps in 4
            // columns give 3 pages, and position 9 is on page 2. Pages past the ninth activate no
            // dot.
            int pages = Math.max(1, Math.min(9, (size + columns - 1) / columns));
            if (this.pageDots.getChildCount() != pages) {
                this.pageDots.removeAllViews();
                int dot = 0;
                while (dot < pages) {
                    View inflated = getLayoutInflater().inflate(2131361802, this.pageDots, false);
                    ThemePalette.prepare(inflated);
                    TextView dotView = (TextView) inflated;
                    dot++;
                    // Dot labels are 1-based, while page indexes are 0-based.
                    dotView.setText(String.valueOf(dot));
                    this.pageDots.addView(dotView);
                }
                // Rebuilt dots have no activated state, so the active page is reset to force the
                // loop below to mark one.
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
        container.offsetDescendantRectToMyCoords(view, rect);
        // With density 2 and a 200x100 view, the margin is 12, so the frame is 208+24 = 232 wide
        // and 104+24 = 128 high.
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
        // Layout params are only reapplied when the size changes, which avoids a relayout on every
        // focus move.
        if (width != newWidth || layoutParams.height != (int) frameHeight) {
            layoutParams.width = newWidth;
            layoutParams.height = (int) frameHeight;
            focusFrame.setLayoutParams(layoutParams);
            focusFrame.setRadius(0.0F);
        }
        focusY = frameY;
        // On first show the frame jumps to place and fades in. Later moves glide via the springs,
        // which must be stopped first so they do not pull the frame back.
        if (!focusVisible) {
            SpringAnimator springX = this.focusSpringX;
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new AndroidRuntimeException("Animations may only be canceled on the main thread");
            }
            if (springX.running) {
                springX.cancel();
            }
            SpringAnimator springY = focusSpringY;
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new AndroidRuntimeException("Animations may only be canceled on the main thread");
            }
            if (springY.running) {
                springY.cancel();
            }
            focusFrame.setTranslationX(frameX);
            focusFrame.setTranslationY(frameY);
            focusFrame.animate().alpha(1.0F).setDuration(90L).start();
            focusVisible = true;
        } else {
            this.focusSpringX.animateTo(frameX);
            focusSpringY.animateTo(frameY);
        }
        View parent = (View) view.getParent();
        String fadeLabel;
        if (inApps != 0 && position < MainActivity.columnCount) {
            // Scrolls so the row's top sits 6dp below the list padding. Offsets of 1px or less are
            // skipped to avoid jitter.
            int scrollBy = parent.getTop() - (int) (this.density * 6.0F) - recyclerView.getPaddingTop();
            if (Math.abs(scrollBy) > 1) {
                recyclerView.h0(0, scrollBy, false);
            }
            // Predicts where the item will be once the scroll above has taken effect.
            float itemTop = rect.top - scrollBy;
            String label = agentGrid.getLabel(position);
            AppListAdapter adapter = agentGrid;
            int accent;
            if (position >= 0) {
                ArrayList items = adapter.items;
                if (position < items.size()) {
                    LauncherItem item = (LauncherItem) items.get(position);
                    // Zero means no accent has been computed yet. HSVToColor always returns an
                    // opaque color, so a computed accent is never zero and is cached for later
                    // focus events.
                    if (item.accentColor == 0) {
                        Drawable drawable = item.banner;
                        if (drawable == null) {
                            drawable = item.icon;
                        }
                        int color;
                        if (drawable == null) {
                            // Dark gray is used when the item has neither a banner nor an icon.
                            color = -12303292;
                        } else {
                            if (drawable.getConstantState() != null) {
                                // Drawn from a mutated copy when possible, so the shared
                                // drawable's state is left alone. Its bounds are restored
                                // afterwards in either case.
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
                                    // Score is saturation times brightness, with brightness
                                    // boosted by 1.4 and capped at 1. For example, V 0.5 and S 0.8
                                    // give 0.7 * 0.8 = 0.56.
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
                                Color.colorToHSV(Color.rgb((int) (redSum / pixelCount), (int) (greenSum / pixelCount),
                                        (int) (blueSum / pixelCount)), hsv);
                                hsv[2] = Math.max(hsv[2], 0.55F);
                                color = Color.HSVToColor(hsv);
                            } else {
                                Color.colorToHSV(bestPixel, hsv);
                                // Saturation is raised by 10%, capped at 1, and brightness is
                                // floored at 0.5 so the accent never reads as near black.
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
            // The title is placed 58dp (14 + 34 + 10) plus its own height above the item.
            float titleY = itemTop - 14.0F * dp - 34.0F * dp - dp * 10.0F - this.titleView.getHeight();
            boolean labelChanged = !label.contentEquals(this.titleView.getText());
            if (!titleShown) {
                this.titleView.setY(titleY);
                this.titleView.setAlpha(1.0F);
                TypewriterText.type(this.titleView, label, 320L, false);
                overlayColor = accent;
                int[] colors = new int[3];
                // The accent is kept without its alpha and redrawn at 0x5c, 0x26 and fully
                // transparent, so the overlay fades out toward the far end.
                int rgb = 0xffffff & accent;
                GradientDrawable gradient = this.overlayGradient;
                colors[0] = 0x5c000000 | rgb;
                colors[1] = 0x26000000 | rgb;
                colors[2] = rgb;
                gradient.setColors(colors);
                this.overlayView.animate().alpha(1.0F).setDuration(600L).start();
                titleShown = true;
            } else if (labelChanged) {
                this.titleView.setY(titleY);
                TypewriterText.type(this.titleView, label, 320L, false);
                if (accent != overlayColor) {
                    // The overlay is dimmed first, and the end task applies the new accent, so the
                    // color swap is not seen at full strength.
                    this.overlayView.animate().alpha(0.35F).setDuration(200L)
                            .withEndAction(new MainActivityTask(this, accent, 8)).start();
                }
            } else {
                this.titleView.setY(titleY);
            }
            fadeLabel = null;
        } else {
            if (!titleShown) {
                fadeLabel = null;
            } else {
                titleShown = false;
                TextView title = this.titleView;
                Random random = TypewriterText.random;
                // The pending typewriter step is kept in this tag. It is removed first so it
                // cannot write text back after the title is cleared.
                Object tag = title.getTag(2131230843);
                if (tag instanceof Runnable) {
                    title.removeCallbacks((Runnable) tag);
                }
                fadeLabel = null;
                title.setTag(2131230843, null);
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
                // Aligns the row's top with the fade frame's list padding plus 6dp, using the
                // frame's own density.
                inset = Math.round(frame.density * 6.0F) + paddingTop;
            }
            int scrollBy = top - inset;
            if (Math.abs(scrollBy) > 1) {
                recyclerView.h0(0, scrollBy, false);
            }
        }
        int minTop;
        if (topBar.getVisibility() == 0) {
            int bottom = 0;
            for (int index = 0; index < topBar.getChildCount(); index++) {
                View child = topBar.getChildAt(index);
                // The tabs only count toward the bar's bottom while row 0 is focused, since they
                // are faded out otherwise.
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
                // The bar's bottom is converted into fadeTop coordinates by subtracting the
                // frame's offset inside the container, with an 8dp gap added.
                minTop = bottom - (frameLocation[1] - containerLocation[1]) + (int) (this.density * 8.0F);
            } else {
                minTop = 0;
            }
        } else {
            minTop = 0;
        }
        fadeTop.setMinTop(Math.max(0, minTop));
        // The apps label appears from the third app row on. For channels, with 10 apps and 4
        // columns, position 15 gives 15-10-1 = 4, so the label appears.
        if (inApps != 0 && position >= MainActivity.columnCount * 2) {
            fadeLabel = getString(2131558467);
        } else if (inChannels != 0 && position - agentGrid.items.size() - 1 >= MainActivity.columnCount) {
            fadeLabel = getString(2131558887);
        }
        FadeTopFrame frame = fadeTop;
        int fadeColor = TvSettings.loadCached(this).fadeColor;
        frame.fadePaint.setColor(fadeColor);
        String currentLabel = frame.label;
        // Null-safe comparison, so a repaint only happens when the label actually changes.
        if (fadeLabel == null ? currentLabel != null : !fadeLabel.equals(currentLabel)) {
            frame.label = fadeLabel;
            frame.invalidate();
        }
    }

    public final void setWireGuardTunnel(String tunnel, boolean up) {
        Intent intent = new Intent("com.wireguard.android"
                .concat(up ? ".action.SET_TUNNEL_UP" : ".action.SET_TUNNEL_DOWN"));
        // An explicit component is set so the broadcast reaches this receiver directly.
        intent.setClassName("com.wireguard.android", "com.wireguard.android.model.TunnelManager$IntentReceiver");
        intent.putExtra("tunnel", tunnel);
        sendBroadcast(intent);
        // The broadcast returns no result, so the toast only reports that the change was
        // requested.
        Toast.makeText(this,
                new StringBuilder("WireGuard: ").append(tunnel).append(up ? " up" : " down").append(" requested").toString(),
                0).show();
    }

    public final void openLiveTv() {
        // Fallback order: TV input intent, HDMI inputs, TV app, then the generic channels view. A
        // toast is shown only when all of them fail.
        if (tryLaunch(findTvInputIntent())) {
            return;
        }
        ArrayList inputs = getHdmiInputs();
        // A single input is opened directly without asking.
        if (inputs.size() == 1) {
            ((MenuItem2) inputs.get(0)).action.run();
            return;
        }
        if (inputs.size() > 1) {
            if (contentRows != null) {
                TvSettings settings = TvSettings.loadCached(this);
                Integer inputsRow = 2;
                // With several inputs, row 2 is shown if it is enabled on the home screen;
                // otherwise a picker is used.
                if (settings.enabledRows.contains(inputsRow)) {
                    showRow(2);
                    return;
                }
            }
            showInputPicker();
            return;
        }
        if (tryLaunch(findTvAppIntent())) {
            return;
        }
        if (tryLaunch(new Intent("android.intent.action.VIEW", TvContract.Channels.CONTENT_URI))) {
            return;
        }
        Toast.makeText(this, 2131558771, 0).show();
    }
}
