/*
 * Shows up to four agent-supplied LAN pages side by side and lets the remote switch between them.
 * loadUrls filters, deduplicates and caps the incoming addresses, tears down any earlier pages,
 * then posts the build of the new ones to the container. selectPage marks the chosen page with a
 * border and can move focus into it. onKeyDown maps number, colour and channel keys onto
 * selectPage. The static current field points at the live instance from onCreate until that same
 * instance is destroyed.
 */
package com.dorravio.home;

import app.ui.LanHttpDataSource;
import app.ui.TaskDispatcher2;
import app.ui.ThemePalette;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Live view of the pages the PC agent opened on the TV (at most four, two on
 * low-RAM devices).
 */
public class AgentPageActivity extends Activity {

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance, so an
     * older instance being destroyed never clears a newer one.
     */
    public static volatile AgentPageActivity current;

    public final ArrayList<WebView> views = new ArrayList<>();
    public final ArrayList<FrameLayout> frames = new ArrayList<>();
    public FrameLayout container;
    public int currentIndex;

    /**
     * Only plain-http LAN addresses of at most 2000 characters are allowed in.
     */
    public static boolean isAllowedUrl(String url) {
        // Uri.parse does not validate, so the length cap and these two checks are the whole
        // filter; an https address fails the scheme test.
        if (url == null || url.length() > 2000) return false;
        Uri parsed = Uri.parse(url);
        return "http".equals(parsed.getScheme()) && LanHttpDataSource.isLanAddress(parsed.getHost());
    }

    /** @param urls all pages to display */
    public static Intent createIntent(Context context, List<String> urls) {
        // SINGLE_TOP makes a running instance receive the new list through onNewIntent instead of
        // opening a second activity.
        return new Intent(context, AgentPageActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("urls", urls.toArray(new String[0]));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published before any page exists; callers can see an instance whose views list is still
        // empty.
        current = this;

        container = new FrameLayout(this);
        container.setBackgroundColor(ThemePalette.current().background);
        setContentView(container);
        loadUrls(getIntent());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        loadUrls(intent);
    }

    public final void loadUrls(Intent intent) {
        // Order is kept and duplicates are dropped, so the first occurrence of an address decides
        // its slot.
        ArrayList<String> urls = new ArrayList<>();
        String[] extra = intent.getStringArrayExtra("urls");
        if (extra != null) {
            for (String url : extra) {
                if (isAllowedUrl(url) && !urls.contains(url)) urls.add(url);
            }
        }
        String single = intent.getStringExtra("url");       // Fallback: single URL
        if (single != null && isAllowedUrl(single) && !urls.contains(single)) {
            urls.add(single);
        }
        ActivityManager activityManager = getSystemService(ActivityManager.class);
        boolean low = activityManager != null && activityManager.isLowRamDevice();
        int max = low ? 2 : 4;
        // Example: five allowed addresses on a low-RAM device keep only the first two; on other
        // devices the first four are kept.
        List<String> shown = urls.size() > max ? urls.subList(0, max) : urls;
        // An intent with no allowed address closes the activity, even if it already shows pages
        // from an earlier intent.
        if (shown.isEmpty()) {
            finish();
            return;
        }
        // Earlier WebViews are destroyed before the lists are cleared, so no page from the
        // previous intent keeps running after the rebuild.
        for (WebView old : views) {
            if (old != null) old.destroy();
        }
        views.clear();
        frames.clear();
        container.removeAllViews();

        int count = shown.size();
        container.post(new TaskDispatcher2(this, shown, count, 0));
    }

    /** Highlights the focused page (accent border), the others with a muted border. */
    public final void selectPage(int index, boolean focusView) {
        // Out-of-range indexes are ignored, which also covers number keys beyond the page count.
        if (index < 0 || index >= views.size() || views.get(index) == null) return;
        currentIndex = index;
        ThemePalette theme = ThemePalette.current();
        for (int i = 0; i < frames.size(); i++) {
            // A fresh drawable per frame, because each frame needs its own stroke colour.
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(theme.background);
            if (frames.size() > 1) {    // A border only makes sense with several pages
                // 2 dp converted to pixels for the current screen density.
                int w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
                bg.setStroke(w, i == currentIndex ? theme.accent : theme.muted);
            }
            frames.get(i).setBackground(bg);
        }
        if (focusView) views.get(index).requestFocus(View.FOCUS_DOWN);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        int target = -1;
        if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_4) {
            target = keyCode - KeyEvent.KEYCODE_1;
        } else if (keyCode == KeyEvent.KEYCODE_PROG_RED) {
            target = 0;
        } else if (keyCode == KeyEvent.KEYCODE_PROG_GREEN) {
            target = 1;
        } else if (keyCode == KeyEvent.KEYCODE_PROG_YELLOW) {
            target = 2;
        } else if (keyCode == KeyEvent.KEYCODE_PROG_BLUE) {
            target = 3;
        } else if (keyCode == KeyEvent.KEYCODE_TAB
                || keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
            // Wraps around: with three pages and currentIndex 2, CHANNEL_UP selects 0.
            target = (currentIndex + 1) % Math.max(1, views.size());
        } else if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            // Adding views.size() keeps the result non-negative: from 0 with three pages, (0 - 1 +
            // 3) % 3 = 2.
            target = (currentIndex - 1 + views.size()) % Math.max(1, views.size());
        }
        // Switching keys are consumed only when more than one page is shown; with a single page
        // they fall through to the default handling.
        if (target >= 0 && views.size() > 1) {
            selectPage(target, true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onDestroy() {
        if (current == this) current = null;
        for (WebView view : views) {
            if (view != null) {
                // Loading is stopped before destroy for each remaining page.
                view.stopLoading();
                view.destroy();
            }
        }
        views.clear();
        super.onDestroy();
    }

}
