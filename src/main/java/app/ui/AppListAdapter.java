/*
 * Builds and shows the launcher's tile list in a RecyclerView. reloadApps collects TV-launchable
 * activities from the package manager, plus configured agent pages and web apps, into LauncherItem
 * entries, sorts them with OrderComparator and replaces the contents of items. onCreateViewHolder
 * sizes each card from cached TvSettings through layoutCard and bannerSize, and onBindViewHolder
 * fills in a banner or a fallback icon, dims unfocused images and attaches the click listeners.
 * Clicks end in launchItem, which opens an agent page, a web app or a normal activity. moveItem,
 * launchAt and the position lookups all read the shared items list.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.config.OrderComparator;

import com.dorravio.home.AgentPageActivity;
import com.dorravio.home.AskActivity;
import com.dorravio.home.MainActivity;
import com.dorravio.home.R;
import com.dorravio.home.WebAppActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public final class AppListAdapter extends RecyclerView.Adapter {
    /**
     * Lowercased titles checked against the trimmed, lowercased label of apps under one vendor
     * package prefix; a match drops that app in reloadApps when the showSonySystem config flag is
     * false.
     */
    public static final HashSet hiddenTitles;
    /**
     * Lowers saturation to 0.75, then scales red and green by 0.85 and blue by 0.86, leaving alpha
     * unchanged; setDimmed applies it to unfocused tile images.
     */
    public static final ColorMatrixColorFilter dimFilter;
    /**
     * Fully desaturates the image, then scales red and green by 0.7 and blue by 0.72, leaving
     * alpha unchanged.
     */
    public static final ColorMatrixColorFilter grayFilter;
    /**
     * Indexed by column count minus 4, so tiles shrink as columns go from 4 to 7; for example, 7
     * columns gives 0.541 of the tile scale.
     */
    public static final float[] scaleSteps;
    public List pinnedApps;
    public List recentApps;
    public final ArrayList items = new ArrayList();
    public final Context context;
    public final ItemEventListener listener;
    /**
     * Positions below this value bind their title as INVISIBLE, and onCreateViewHolder divides the
     * parent width by it to cap the card width.
     */
    public final int hideBelow;

    static {
        HashSet set = new HashSet();
        hiddenTitles = set;
        set.addAll(Arrays.asList("recorded title list", "elenco titoli registrati", "help", "guida", "aiuto", "hilfe"));
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0.75f);
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setScale(0.85f, 0.85f, 0.86f, 1.0f);
        // postConcat runs the RGB scaling after the desaturation.
        matrix.postConcat(colorMatrix);
        dimFilter = new ColorMatrixColorFilter(matrix);
        ColorMatrix matrix2 = new ColorMatrix();
        matrix2.setSaturation(0.0f);
        ColorMatrix colorMatrix2 = new ColorMatrix();
        colorMatrix2.setScale(0.7f, 0.7f, 0.72f, 1.0f);
        matrix2.postConcat(colorMatrix2);
        grayFilter = new ColorMatrixColorFilter(matrix2);
        scaleSteps = new float[]{1.0f, 0.785f, 0.643f, 0.541f};
    }

    public AppListAdapter(Context context, ItemEventListener listener, int hideBelow) {
        this.context = context;
        this.listener = listener;
        this.hideBelow = hideBelow;
        // Stable ids come from getItemId, so RecyclerView can match existing views to items across
        // notifyDataSetChanged and moves.
        setHasStableIds(true);
    }

    /**
     * Returns {width, height} in pixels for a base banner of 198 by 111 units, multiplied by
     * tileScale, the column step and scale. With tileScale 1, 5 columns and scale 2, size is
     * 0.785, giving {311, 174}. A maxWidth of 300 caps size at (300 - 24) / 396 ≈ 0.697, giving
     * {276, 155}. A maxWidth of 0 or less leaves the size uncapped.
     */
    public static int[] bannerSize(TvSettings settings, float scale, int maxWidth) {
        float tileScale = settings.tileScale;
        // Clamping to 4..7 keeps the scaleSteps index within 0..3 whatever appColumns holds.
        int columns = Math.max(4, Math.min(7, settings.appColumns));
        float size = tileScale * scaleSteps[columns - 4];
        if (maxWidth > 0) {
            size = Math.min(size, ((float) maxWidth - 12.0f * scale) / (scale * 198.0f));
        }
        return new int[]{Math.round(198.0f * size * scale), Math.round(size * 111.0f * scale)};
    }

    /**
     * Applies the sizes from bannerSize to an inflated item view. The view's layout params must be
     * MarginLayoutParams, or the casts throw.
     */
    public static void layoutCard(View view, TvSettings settings, float scale, int maxWidth) {
        int[] sizes = bannerSize(settings, scale, maxWidth);
        int width = sizes[0];
        int height = sizes[1];
        int padding = Math.round(settings.gaps * scale);
        view.setPadding(0, padding, 0, padding);
        View card = view.findViewById(R.id.app_card);
        android.view.ViewGroup.MarginLayoutParams layoutParams =
                (android.view.ViewGroup.MarginLayoutParams) card.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        card.setLayoutParams(layoutParams);
        card.setBackground(createFocusBackground(settings, scale));
        View badge = card.findViewById(R.id.card_badge);
        if (badge != null) {
            // fit is the card width relative to a full 198-unit card, capped at 1, so the badge
            // and its margin can shrink but never grow.
            float fit = Math.min(1.0f, (float) width / (198.0f * scale));
            android.view.ViewGroup.MarginLayoutParams badgeParams =
                    (android.view.ViewGroup.MarginLayoutParams) badge.getLayoutParams();
            badgeParams.width = badgeParams.height = Math.round(48.0f * scale * fit);
            badgeParams.bottomMargin = Math.round(14.0f * scale * fit);
            badge.setLayoutParams(badgeParams);
        }
        View label = view.findViewById(R.id.app_label);
        android.view.ViewGroup.MarginLayoutParams labelParams =
                (android.view.ViewGroup.MarginLayoutParams) label.getLayoutParams();
        labelParams.width = width;
        // Places the label 7 units below the card, which is sized above to the same width.
        labelParams.topMargin = height + Math.round(7.0f * scale);
        label.setLayoutParams(labelParams);
    }

    public static void setDimmed(ImageView view, boolean dimmed) {
        // A null filter removes any dimming left over from an earlier bind of a recycled view.
        view.setColorFilter(dimmed ? dimFilter : null);
    }

    public static GradientDrawable createFocusBackground(TvSettings settings, float scale) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(OmarchyUtils.overlayColor(settings.transparency));
        // The stroke stays at least 1 pixel even when settings.border is 0.
        background.setStroke(Math.max(1, Math.round((float) settings.border * scale)),
                ThemePalette.current().hyprlandInactive);
        return background;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final long getItemId(int position) {
        // Agent pages and web apps put "#id" in their component class name, so their strings, and
        // therefore their ids, differ from the real activity entries.
        return ((LauncherItem) items.get(position)).component.flattenToShortString().hashCode();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CardViewHolder card = (CardViewHolder) holder;
        LauncherItem item = (LauncherItem) items.get(position);
        String label = item.label;
        TextView title = card.titleView;
        // The title's tag keeps the label.
        title.setTag(label);
        String text = item.label;
        title.setText(text);
        title.setVisibility(position < hideBelow ? View.INVISIBLE : View.VISIBLE);
        View focusView = card.focusView;
        // Focus is read once at bind time; title alpha, the 1.04 scale and dimming all follow from
        // this snapshot.
        boolean focused = focusView.isFocused();
        title.setAlpha(focused ? 1.0f : 0.0f);
        focusView.setScaleX(focused ? 1.04f : 1.0f);
        focusView.setScaleY(focused ? 1.04f : 1.0f);
        TextView labelView = card.labelView;
        ImageView fallbackIcon = card.iconView;
        ImageView icon = card.bannerView;
        Drawable image = item.banner;
        // A banner (a file, a package banner or a badge drawable) hides the fallback icon and text
        // label. Without one, the icon and the label text are shown.
        if (image != null) {
            icon.setImageDrawable(image);
            setDimmed(icon, !focused);
            icon.setVisibility(View.VISIBLE);
            fallbackIcon.setVisibility(View.GONE);
            labelView.setVisibility(View.GONE);
        } else {
            icon.setImageDrawable(null);
            icon.setVisibility(View.GONE);
            fallbackIcon.setImageDrawable(item.icon);
            setDimmed(fallbackIcon, !focused);
            fallbackIcon.setVisibility(View.VISIBLE);
            labelView.setText(text);
            labelView.setVisibility(View.VISIBLE);
        }
        // Listeners are rebuilt on each bind, so they capture the item now at this position rather
        // than one from an earlier bind.
        focusView.setOnClickListener(new ActionClickListener2(1, this, item));
        focusView.setOnLongClickListener(new WidgetLongClickListener(0, this, card));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_app, parent, false);
        // Before the parent is laid out its width is 0, so maxWidth is 0 and bannerSize applies no
        // cap. Math.max guards against dividing by zero when hideBelow is 0.
        layoutCard(itemView, TvSettings.loadCached(context),
                itemView.getResources().getDisplayMetrics().density, parent.getWidth() / Math.max(1, hideBelow));
        return new CardViewHolder(itemView, listener);
    }

    /**
     * Returns null for an out-of-range position; getLabelAt below returns "" instead.
     */
    public final String getComponentName(int position) {
        if (position >= 0 && position < items.size()) {
            return ((LauncherItem) items.get(position)).component.flattenToShortString();
        }
        return null;
    }

    public final String getLabelAt(int position) {
        if (position >= 0 && position < items.size()) {
            return ((LauncherItem) items.get(position)).label;
        }
        return "";
    }

    public final void launchItem(LauncherItem item) {
        Context context = this.context;
        // Ambilight settings are sent before every launch, whichever path follows.
        AmbilightClient.sendAmbilightSettings(context);
        AgentPage page = item.agentPage;
        // An agent page is checked before a web app. The "grok-bot" web app opens AskActivity, and
        // other web apps open WebAppActivity.
        if (page != null) {
            context.startActivity(AgentPageActivity.createIntent(context,
                    Collections.singletonList(page.source)));
            return;
        }
        WebApp webApp = item.webApp;
        if (webApp != null) {
            if ("grok-bot".equals(webApp.id)) {
                AskActivity.launch(context);
                return;
            }
            WebAppActivity.launch(context, item.webApp);
            return;
        }
        Intent intent = new Intent("android.intent.action.MAIN")
                .addCategory("android.intent.category.LEANBACK_LAUNCHER")
                .setComponent(item.component)
                .addFlags(270532608);
        // Any failure to start the activity is caught and shown as a short toast naming the item's
        // label.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.toast_cannot_open, item.label), Toast.LENGTH_SHORT).show();
        }
    }

    public final void launchAt(int position) {
        if (position >= 0 && position < items.size()) {
            launchItem((LauncherItem) items.get(position));
        }
    }

    /**
     * Out-of-range or identical positions are ignored. Removing and then inserting shifts the
     * items in between; for example, moving 0 to 2 turns [A, B, C] into [B, C, A].
     */
    public final void moveItem(int from, int to) {
        if (from == to || from < 0 || to < 0 || from >= items.size() || to >= items.size()) {
            return;
        }
        items.add(to, (LauncherItem) items.remove(from));
        notifyItemMoved(from, to);
    }

    /**
     * Returns the item keys in their current display order, which includes moves made by moveItem.
     */
    public final ArrayList getItemKeys() {
        ArrayList list = new ArrayList();
        for (LauncherItem item : (ArrayList<LauncherItem>) items) {
            list.add(item.key);
        }
        return list;
    }

    public final void reloadApps() {
        Context context = this.context;
        TvSettings settings = TvSettings.loadCached(context);
        pinnedApps = settings.dockIds;
        recentApps = settings.order;
        List hiddenIds = settings.hiddenIds;
        new HashSet(hiddenIds);
        // The flag defaults to true when the config has no such key.
        boolean showSonySystem = TvSettings.readConfigJson(context).optBoolean("showSonySystem", true);
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> launchers = packageManager.queryIntentActivities(
                new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LEANBACK_LAUNCHER"),
                0);
        ArrayList built = new ArrayList();
        // The package returned by findLauncherPackage is excluded only when tvEnabled is set.
        String launcherPackage = settings.tvEnabled ? MainActivity.findLauncherPackage(context) : "";
        for (ResolveInfo info : launchers) {
            ActivityInfo activityInfo = info.activityInfo;
            if (activityInfo == null) {
                continue;
            }
            String packageName = activityInfo.packageName;
            // Skips this app's own package and packages hidden in settings.
            if (packageName.equals(context.getPackageName())
                    || settings.isHidden(packageName)
                    || packageName.equals(launcherPackage)) {
                continue;
            }
            // Uses the activity banner first, then the application banner as a fallback.
            Drawable defaultBanner = info.activityInfo.loadBanner(packageManager);
            if (defaultBanner == null) {
                defaultBanner = info.activityInfo.applicationInfo.loadBanner(packageManager);
            }
            File externalFilesDir = context.getExternalFilesDir(null);
            BitmapDrawable fileBanner;
            // A custom PNG at banners/<package>.png in the external files directory takes priority
            // over the package banner. The lookup is skipped when there is no external directory,
            // when the name contains character code 47 or when it starts with a dot.
            if (externalFilesDir != null && packageName.indexOf(47) < 0 && !packageName.startsWith(".")) {
                File file = new File(new File(externalFilesDir, "banners"), packageName + ".png");
                BitmapDrawable bitmapDrawable = null;
                // Files larger than 4194304 bytes (4 × 1024 × 1024) are ignored.
                if (file.isFile() && file.length() <= 4194304) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first decode reads only the dimensions, so an unusable file costs no
                    // bitmap memory.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getPath(), options);
                    if (options.outWidth > 0 && options.outHeight > 0) {
                        options.inJustDecodeBounds = false;
                        options.inSampleSize = 1;
                        // Doubles the sample size while the halved result would still be at least
                        // 640 pixels wide. A 1920-pixel file gets inSampleSize 2 and decodes at
                        // 960; a 1280-pixel file decodes at 640.
                        while (options.outWidth / (options.inSampleSize * 2) >= 640) {
                            options.inSampleSize *= 2;
                        }
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
                        if (bitmap != null) {
                            bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
                        }
                    }
                }
                fileBanner = bitmapDrawable;
            } else {
                fileBanner = null;
            }
            Drawable banner = fileBanner != null ? fileBanner : defaultBanner;
            Drawable icon = info.loadIcon(packageManager);
            String label = String.valueOf(info.loadLabel(packageManager));
            // The title filter applies only to packages under this prefix, and only when the
            // config flag is false.
            if (packageName.startsWith("com.sony.") && !showSonySystem
                    && hiddenTitles.contains(label.trim().toLowerCase(Locale.ROOT))) {
                continue;
            }
            ComponentName component = new ComponentName(packageName, info.activityInfo.name);
            // The item's key for an installed app is its package name, the same string checked by
            // settings.isHidden.
            String id = component.getPackageName();
            LauncherItem item = new LauncherItem(label, component, id, banner, icon);
            // isSystem is true when either bit of mask 0x81 is set in the application flags.
            item.isSystem = (info.activityInfo.applicationInfo.flags & 0x81) != 0;
            built.add(item);
        }
        for (AgentPage page : settings.agentPages) {
            // The "page:" and "web:" prefixes let agent pages and web apps share settings.isHidden
            // with package names without clashing.
            String key = "page:" + page.id;
            if (settings.isHidden(key)) {
                continue;
            }
            String title = page.title;
            int count = page.count;
            if (count > 0) {
                // Appends an unread-style count. A count of 150 gives "Title · 99+", and a count
                // of 0 adds nothing.
                title = title + " · " + (count > 99 ? "99+" : String.valueOf(count));
            }
            ComponentName component = new ComponentName(context.getPackageName(),
                    AgentPageActivity.class.getName() + "#" + page.id);
            Drawable icon = context.getDrawable(R.drawable.appicon);
            LauncherItem item = new LauncherItem(title, component, key, null, icon);
            item.isSystem = true;
            item.agentPage = page;
            built.add(item);
        }
        for (WebApp app : settings.webApps) {
            String key = "web:" + app.id;
            if (settings.isHidden(key)) {
                continue;
            }
            String iconPath = app.icon;
            BitmapDrawable iconBitmap = null;
            // Only absolute paths are decoded, at half size. A decode failure or an exception
            // falls back to the bundled app icon.
            if (iconPath.startsWith("/")) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;
                    Bitmap bitmap = BitmapFactory.decodeFile(iconPath, options);
                    if (bitmap != null) {
                        iconBitmap = new BitmapDrawable(context.getResources(), bitmap);
                    }
                } catch (Exception e) {
                }
            }
            Drawable icon = iconBitmap != null ? iconBitmap : context.getDrawable(R.drawable.appicon);
            String id = app.id;
            TerminalBadgeDrawable badge;
            // Only "grok-bot" gets a TerminalBadgeDrawable, which is passed as its banner. Other
            // web apps have a null banner and bind through the fallback icon path.
            if ("grok-bot".equals(id)) {
                Typeface typeface = HomeUtils.getAppTypeface(context);
                badge = new TerminalBadgeDrawable(typeface, Typeface.create(typeface, Typeface.BOLD));
            } else {
                badge = null;
            }
            ComponentName component = new ComponentName(context.getPackageName(),
                    ("grok-bot".equals(id) ? AskActivity.class : WebAppActivity.class).getName() + "#" + id);
            LauncherItem item = new LauncherItem(app.name, component, key, badge, icon);
            item.isSystem = true;
            item.webApp = app;
            built.add(item);
        }
        // The list is built apart, sorted, and then swapped into items, so items changes in a
        // single step followed by one full refresh.
        Collections.sort(built, new OrderComparator(1, this));
        items.clear();
        items.addAll(built);
        notifyDataSetChanged();
    }
}
