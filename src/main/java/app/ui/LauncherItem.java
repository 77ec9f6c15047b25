package app.ui;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

/**
 * One tile of the app grid: an installed app, an agent page or a web app. key is the id the
 * settings use for it (package name, "page:<id>" or "web:<id>").
 */
public final class LauncherItem {
    public final String label;
    public final ComponentName component;
    public final String key;
    public final Drawable banner;
    public final Drawable icon;
    public boolean isSystem;
    public AgentPage agentPage;
    public WebApp webApp;
    /** Accent colour taken from the banner or icon on first focus; 0 until then. */
    public int accentColor;

    public LauncherItem(String label, ComponentName component, String key, Drawable banner, Drawable icon) {
        this.label = label;
        this.component = component;
        this.key = key;
        this.banner = banner;
        this.icon = icon;
    }
}
