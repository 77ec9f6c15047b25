package app.ui;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

/**
 * One tile of the app grid: an installed app, an agent page or a web app. accentColor is worked
 * out from the banner or icon on first bind and kept here; 0 means not yet known.
 */
public final class LauncherItem {
    public final String label;
    public final ComponentName component;
    public final String id;
    public final Drawable banner;
    public final Drawable icon;
    public int accentColor;

    public LauncherItem(String label, ComponentName component, String id, Drawable banner, Drawable icon) {
        this.label = label;
        this.component = component;
        this.id = id;
        this.banner = banner;
        this.icon = icon;
    }
}
