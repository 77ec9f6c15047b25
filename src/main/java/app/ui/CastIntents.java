package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import app.web.CastRequest;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Static helpers and shared state for casting.
 */
public abstract class CastIntents {
    /**
     * Each field is volatile on its own. Readers can still see a mix of old and new values across
     * fields.
     */
    public static volatile String currentId;
    public static volatile String currentSource;
    public static volatile ArrayList currentItems;
    public static volatile long lastUpdate;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The weak reference does not keep its target alive, so get() may return null.
     */
    public static WeakReference activityRef = new WeakReference<>(null);
    /** The url and title of the cast last handed to another player app; null while a cast screen of this app shows. */
    public static volatile String lastCastUrl;
    public static volatile String lastCastTitle;

    /** Resolve an ACTION_VIEW intent bound to the first activity of another
     *  package that can open the uri; null when there is none. */
    public static Intent findBrowserIntent(Context ctx, Uri uri) {
        // Only activities that accept BROWSABLE default-category VIEW intents are considered.
        Intent probe = new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE);
        for (ResolveInfo info : ctx.getPackageManager().queryIntentActivities(probe, PackageManager.MATCH_DEFAULT_ONLY)) {
            // This app's own package is skipped so the intent never resolves back to itself. The
            // first other match in resolver order wins.
            if (info.activityInfo != null && !ctx.getPackageName().equals(info.activityInfo.packageName)) {
                ActivityInfo target = info.activityInfo;
                // setComponent changes the probe itself, turning it into an explicit intent.
                return probe.setComponent(new ComponentName(target.packageName, target.name));
            }
        }
        return null;
    }

    /**
     * This only builds the path. The directory is not created here.
     */
    public static File castCacheDir(Context ctx) { return new File(ctx.getCacheDir(), "cast"); }

    /** Build an Intent carrying a CastRequest to the given activity class. */
    public static Intent castIntent(Context ctx, Class cls, CastRequest r) {
        // CLEAR_TOP finishes any activities above an existing instance of cls in the task.
        Intent i = new Intent(ctx, cls)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION)
                .putExtra("cast.id", r.id)
                .putExtra("cast.kind", r.kind)
                .putExtra("cast.title", r.title)
                .putExtra("cast.from", r.source)
                .putExtra("cast.position", r.position)
                .putExtra("cast.live", r.live);
        // A local file is passed by name only; otherwise the url is sent.
        if (r.file != null) i.putExtra("cast.file", r.file.getName());
        else if (r.url != null) i.putExtra("cast.url", r.url);
        // Null optional fields are left out, so the receiver sees the key as absent.
        if (r.mimeType != null) i.putExtra("cast.mime", r.mimeType);
        if (r.text != null) i.putExtra("cast.text", r.text);
        if (r.subtitle != null) i.putExtra("cast.subtitle", r.subtitle);
        return i;
    }
}
