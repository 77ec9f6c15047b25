/*
 * Plays a YouTube video in a WebView page built on the IFrame Player API, and sends video requests
 * to installed apps first. The static openVideo tries each candidate from resolutions, then this
 * activity, then WebAppActivity. onCreate builds the player page and a side column of focusable
 * buttons. Those buttons, like onKeyDown, call the page's seekPct, seekBy and toggle functions
 * through runScript. The page reports back through the object registered as OTV, and onPlayerError
 * leaves for an app or the web app, with the finishing flag keeping it to a single exit.
 */
package com.dorravio.home;

import app.config.ActionRunnable;

import app.ui.ActionClickListener;
import app.ui.ActionClickListener2;
import app.ui.AppWebViewClient;
import app.ui.FocusChangeHandler2;
import app.ui.HomeUtils;
import app.ui.LabeledText;
import app.ui.OmarchyUtils;
import app.ui.ThemePalette;
import app.ui.TvSettings;
import app.ui.YoutubeEmbedBridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays a YouTube video through the official YouTube IFrame Player API
 * (`https://www.youtube.com/iframe_api`) inside a WebView, with a side panel
 * of seek buttons. Player errors fall back to the YouTube app.
 *
 * Keys: play/pause toggles; rewind/fast-forward −/+30s; digits 1–4 jump
 * 0/25/50/75%.
 */
public class YoutubeEmbedActivity extends Activity {

    /**
     * Code passed to onPlayerError that means there was no player failure, so no toast is shown
     * before leaving.
     */
    public static final int ERROR_NONE = 0;

    /**
     * Null when the WebView constructor threw and after onDestroy; runScript checks for null, so
     * calls that arrive in either state do nothing.
     */
    public WebView webView;
    public TextView loadingText;
    public String videoId;
    public String videoTitle;
    public boolean noYoutubeApp;
    /**
     * Bound to the main looper, so posted runnables can touch views; onDestroy clears every
     * callback and message queued on it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public volatile boolean loaded;
    /**
     * Set by onPlayerError on its first run so a second error report does not start another app or
     * call finish again.
     */
    public boolean finishing;

    /** Opens the video in the first launch candidate that starts; otherwise
     * in this embed (when allowed), else in the web app. */
    public static void openVideo(Context context, String videoId, String title,
                                 boolean allowWebFallback) {
        // Invalid ids do nothing at all, not even the web fallback.
        if (!OmarchyUtils.isVideoId(videoId)) return;
        PackageManager pm = context.getPackageManager();
        for (LabeledText a : resolutions(videoId)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(a.body))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A null tag leaves the intent implicit, so the last candidate goes to any handler of
            // the watch URL.
            if (a.tag != null) intent.setPackage(a.tag);
            // Ask the app to start full-screen for the scheme form.
            if (a.body.startsWith("vnd.youtube:")) {
                intent.putExtra("force_fullscreen", true);
            }
            // Only the TV app is checked with resolveActivity first; the other candidates rely on
            // startActivity throwing, which the catch below turns into a move to the next
            // candidate.
            if ("com.google.android.youtube.tv".equals(a.tag)
                    && intent.resolveActivity(pm) == null) continue;
            try {
                context.startActivity(intent);
                return;
            } catch (RuntimeException ignored) {
                // Next candidate
            }
        }
        // The callers inside this activity pass false, so a failure here cannot reopen this same
        // embed in a loop.
        if (allowWebFallback) {
            try {
                Intent embedded = new Intent(context, YoutubeEmbedActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(EXTRA_VIDEO_ID, videoId)
                        .putExtra(EXTRA_VIDEO_TITLE, title)
                        .putExtra(EXTRA_NO_YOUTUBE_APP, true);
                context.startActivity(embedded);
                return;
            } catch (RuntimeException ignored) {
                // Fall through to the web app.
            }
        }
        WebAppActivity.launchDesktop(context, title == null ? "YouTube" : title,
                OmarchyUtils.videoUrl(videoId));
    }

    /** Launch candidates in order: the TV and phone YouTube apps with both the
     * watch URL and the `vnd.youtube:` scheme, two further TV apps with the
     * watch URL, then any handler of the watch URL. */
    static List<LabeledText> resolutions(String videoId) {
        if (!OmarchyUtils.isVideoId(videoId)) return Collections.emptyList();
        // The empty-string prefix turns a null videoUrl result into the text "null" rather than a
        // null body.
        String site = "" + OmarchyUtils.videoUrl(videoId);
        String scheme = "vnd.youtube:" + videoId + "";
        // For a valid id this gives seven candidates: four for the two YouTube apps (watch URL,
        // then scheme), two from tvAppPackages, then the implicit one.
        ArrayList<LabeledText> out = new ArrayList<>();
        out.add(new LabeledText("com.google.android.youtube.tv", site));
        out.add(new LabeledText("com.google.android.youtube.tv", scheme));
        out.add(new LabeledText("com.google.android.youtube", site));
        out.add(new LabeledText("com.google.android.youtube", scheme));
        String[] tvApps = tvAppPackages;
        // The bound is fixed at 2, so it relies on tvAppPackages holding at least two entries.
        for (int i = 0; i < 2; i++) {
            out.add(new LabeledText(tvApps[i], site));
        }
        out.add(new LabeledText(null, site));
        return out;
    }

    /** Two further TV apps that play YouTube watch URLs (SmartTube and its beta). */
    public static final String[] tvAppPackages = {"com.teamsmart.videomanager.tv", "com.liskovsoft.smarttubetv.beta"};

    public static final String EXTRA_VIDEO_ID = "yt_id";
    public static final String EXTRA_VIDEO_TITLE = "yt_title";
    public static final String EXTRA_NO_YOUTUBE_APP = "yt_no_app";

    @Override
    public final void attachBaseContext(Context base) {
        // Every resource lookup in this activity, including the density used by dp, goes through
        // the context that TvSettings.localizedContext returns.
        super.attachBaseContext(
                TvSettings.localizedContext(base));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoId = getIntent().getStringExtra(EXTRA_VIDEO_ID);
        videoTitle = getIntent().getStringExtra(EXTRA_VIDEO_TITLE);
        noYoutubeApp = getIntent().getBooleanExtra(EXTRA_NO_YOUTUBE_APP, false);
        // The id is written straight into the page's script below, so only ids that pass isVideoId
        // may get that far.
        if (!OmarchyUtils.isVideoId(videoId)) {
            finish();
            return;
        }

        ThemePalette p = ThemePalette.current();
        Typeface mono;
        // If the app typeface cannot be loaded, the panel uses the system monospace face.
        try {
            mono = HomeUtils.getAppTypeface(this);
        } catch (Exception e) {
            mono = Typeface.MONOSPACE;
        }

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundColor(0xFF000000);

        // If the WebView cannot be created, the video goes to an app or the web app without the
        // embed fallback, and this activity closes before any layout is used.
        try {
            webView = new WebView(this);
        } catch (RuntimeException e) {
            webView = null;
            openVideo(this, videoId, videoTitle, false);
            finish();
            return;
        }
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Lets the page's onReady handler start playback without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        webView.setBackgroundColor(0xFF000000);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new AppWebViewClient(3, this));
        // The page script calls OTV.ready with the rounded duration once the player is ready, and
        // OTV.error with the player's error code.
        webView.addJavascriptInterface(new YoutubeEmbedBridge(this), "OTV");
        row.addView(webView, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        LinearLayout side = new LinearLayout(this);
        side.setOrientation(LinearLayout.VERTICAL);
        side.setPadding(dp(14), dp(16), dp(14), dp(16));
        // Forces full opacity while keeping the palette colour, e.g. 0x80202020 becomes
        // 0xFF202020.
        side.setBackgroundColor(0xFF000000 | (p.darkerBackground & 0x00FFFFFF));
        String head = videoTitle == null ? "@sample_channel" : videoTitle;
        TextView title = createTextView(head, 14,
                p.brightForeground, mono, true);
        title.setMaxLines(3);
        side.addView(title);
        loadingText = createTextView("Loading the official YouTube player…", 11,
                p.contrastText, mono, false);
        loadingText.setPadding(0, dp(6), 0, dp(12));
        side.addView(loadingText);
        side.addView(createTextView("─ chapters (seekTo) ─", 11, p.accent, mono, true));
        addChapterButton(side, p, mono, "1  Start", "seekPct(0)");
        addChapterButton(side, p, mono, "2  25 %", "seekPct(25)");
        addChapterButton(side, p, mono, "3  Half way", "seekPct(50)");
        addChapterButton(side, p, mono, "4  75 %", "seekPct(75)");
        addChapterButton(side, p, mono, "◀  −30 s", "seekBy(-30)");
        addChapterButton(side, p, mono, "▶  +30 s", "seekBy(30)");
        addChapterButton(side, p, mono, "⏯  Play / pause", "toggle()");
        // Passes a null script so no seek listener is attached, then sets its own click listener
        // on the returned view.
        addChapterButton(side, p, mono, "↗  Open in the YouTube app", null)
                .setOnClickListener(new ActionClickListener(7, this));
        TextView note = createTextView("Official embed · YouTube Terms apply", 10,
                p.contrastText, mono, false);
        note.setPadding(0, dp(12), 0, 0);
        side.addView(note);
        row.addView(side, new LinearLayout.LayoutParams(dp(300),
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(row);

        try {
            // Official player embed; the page's seekPct/seekBy/toggle functions
            // are called by the side buttons and keys, and report back via OTV.
            String html = "<!doctype html><html><head>"
                    + "<meta name=viewport content='width=device-width,initial-scale=1'>"
                    + "<style>html,body{margin:0;height:100%;background:#000;overflow:hidden}"
                    + "#p{width:100%;height:100%}</style></head><body>"
                    + "<div id=p></div>"
                    + "<script>"
                    + "var player,ready=false;"
                    + "function onYouTubeIframeAPIReady(){player=new YT.Player('p',{"
                    + "videoId:'"
                    + videoId
                    + "',playerVars:{autoplay:1,playsinline:1,rel:0,modestbranding:1,"
                    + "origin:'https://com.dorravio.home'},"
                    + "events:{onReady:function(e){ready=true;e.target.playVideo();"
                    + "OTV.ready(Math.round(e.target.getDuration()||0));},"
                    + "onError:function(e){OTV.error(e.data|0);}}});}"
                    + "function seekPct(p){if(!ready)return;var d=player.getDuration()||0;"
                    + "player.seekTo(Math.floor(d*p/100),true);player.playVideo();}"
                    + "function seekBy(s){if(!ready)return;"
                    + "player.seekTo(Math.max(0,(player.getCurrentTime()||0)+s),true);}"
                    + "function toggle(){if(!ready)return;"
                    + "player.getPlayerState()==1?player.pauseVideo():player.playVideo();}"
                    + "var t=document.createElement('script');t.src='https://www.youtube.com/iframe_api';"
                    + "t.onerror=function(){OTV.error(-1);};document.head.appendChild(t);"
                    + "</script></body></html>";
            // The base URL is the same host as the origin playerVar. The seekPct page function
            // floors the target, e.g. seekPct(25) on a 200 s video seeks to 50 s. seekBy clamps at
            // zero, so seekBy(-30) at 10 s goes to 0.
            webView.loadDataWithBaseURL("https://com.dorravio.home/", html,
                    "text/html", "utf-8", null);
        } catch (RuntimeException e) {
            // If the page cannot be loaded, the activity leaves through the normal error path with
            // code -3.
            onPlayerError(-3);
            return;
        }
        // Start D-pad focus on the first chapter button.
        if (side.getChildCount() > 3) {
            side.getChildAt(3).requestFocus();
        }
        // Runs 20 seconds after onCreate unless onDestroy removes it first.
        handler.postDelayed(new ActionRunnable(19, this), 20000L);
    }

    // Leaves the embed for the YouTube app, or for the web app when
    // started without one.
    public final void onPlayerError(int code) {
        // Also returns when the system is already finishing the activity, so neither an app nor
        // the web app is launched after the activity has begun to close.
        if (finishing || isFinishing()) return;
        finishing = true;
        if (code != ERROR_NONE) {
            Toast.makeText(this, "Can't play here (" + code
                    + "): opening the YouTube app", Toast.LENGTH_SHORT).show();
        }
        // noYoutubeApp is set only when openVideo fell back to this embed, so no app candidate
        // started and the web app is opened directly.
        if (noYoutubeApp) {
            String head = videoTitle == null ? "YouTube" : videoTitle;
            WebAppActivity.launchDesktop(this, head, OmarchyUtils.videoUrl(videoId));
        } else {
            // Web fallback is off here so this activity is not started again.
            openVideo(this, videoId, videoTitle, false);
        }
        finish();
    }

    /**
     * Returns the button so a caller can attach its own click listener when js is null.
     */
    public final TextView addChapterButton(LinearLayout parent, ThemePalette p,
                                           Typeface mono, String label, String js) {
        TextView button = createTextView(label, 13, p.foreground, mono, false);
        button.setFocusable(true);
        button.setPadding(dp(10), dp(8), dp(10), dp(8));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(4);
        styleButton(button, p, false);
        button.setOnFocusChangeListener(new FocusChangeHandler2(4, this, p));
        if (js != null) {
            button.setOnClickListener(new ActionClickListener2(9, this, js));
        }
        parent.addView(button, lp);
        return button;
    }

    /**
     * Results are discarded; pass a null script and nothing runs.
     */
    public final void runScript(String js) {
        if (webView != null && js != null)
            webView.evaluateJavascript(js, null);
    }

    @Override
    public final void onPause() {
        // The ready check in the page keeps this from calling the player before it exists.
        runScript("if(ready)player.pauseVideo()");
        super.onPause();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // All four play/pause keys toggle, so MEDIA_PLAY while playing pauses the video.
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                runScript("toggle()");
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                runScript("seekBy(-30)");
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                runScript("seekBy(30)");
                return true;
            // Digits 1–4 match the chapter buttons.
            case KeyEvent.KEYCODE_1: runScript("seekPct(0)"); return true;
            case KeyEvent.KEYCODE_2: runScript("seekPct(25)"); return true;
            case KeyEvent.KEYCODE_3: runScript("seekPct(50)"); return true;
            case KeyEvent.KEYCODE_4: runScript("seekPct(75)"); return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public final void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (webView != null) {
            // Loading a blank page before destroy unloads the player page, and clearing the field
            // turns later runScript calls into no-ops.
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    public final void styleButton(TextView button, ThemePalette palette, boolean focused) {
        GradientDrawable bg = new GradientDrawable();
        // Unfocused buttons use the background colour at 0.6 alpha; focused ones use the selection
        // colour.
        bg.setColor(focused ? palette.selection
                : ThemePalette.withAlpha(0.6f, palette.background));
        // The border is 2 dp when focused and 1 dp otherwise, e.g. 4 px against 2 px at density 2.
        bg.setStroke(dp(focused ? 2 : 1),
                focused ? palette.hyprlandActiveStart : palette.hyprlandInactive);
        button.setBackground(bg);
        button.setTextColor(focused ? palette.brightForeground : palette.foreground);
    }

    public final TextView createTextView(String text, int sizeSp, int color,
                                         Typeface typeface, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        // setTextSize with one argument is in scaled pixels, so sizeSp follows the user's font
        // scale.
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setTypeface(typeface, bold ? Typeface.BOLD : Typeface.NORMAL);
        view.setGravity(Gravity.START);
        return view;
    }

    public final int dp(int value) {
        // Rounds to the nearest pixel, e.g. dp(1) at density 1.5 gives 2 and dp(300) gives 450.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
