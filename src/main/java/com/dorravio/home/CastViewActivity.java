package com.dorravio.home;

import app.ui.LinkService;
import app.ui.ThemePalette;
import app.ui.LanHttpDataSource;
import app.ui.TvSettings;
import app.ui.HomeUtils;
import app.ui.ResultCallback;
import app.ui.CastIntents;
import app.ui.ImageLoader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Full-screen view for a cast text or image.
 *
 *  - text is shown in a scrollable box; D-pad up/down scrolls it.
 *  - an image is downloaded (or read from a file) and decoded on a worker thread.
 *  - back, media stop or leaving the screen close the cast and report "stopped";
 *    a text or image cast reports "playing" then "ended" as soon as it is shown.
 */
public final class CastViewActivity extends Activity implements ResultCallback {

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public ScrollView scrollView;
    public String castId;
    public boolean stopRequested;
    public boolean finished;
    public volatile Thread imageThread;

    @Override
    public void attachBaseContext(Context base) {
        // Resources and strings for this screen come from the context that TvSettings localizes, so
        // getString below follows its locale.
        super.attachBaseContext(TvSettings.localizedContext(base));
    }

    @Override public String getText() { return castId; }
    @Override public void onResult(double v, String id) {
        // A remote "stop" closes the screen without reporting "stopped"; reporting is left to the
        // sender's side.
        if ("stop".equals(id)) finishCast(false);
    }
    @Override public void onDone() {
        // Set before finishCast, so neither finishCast nor onDestroy reports "stopped" for a stop
        // that came from the other side.
        stopRequested = true;
        finishCast(false);
    }

    /**
     * Close the cast. With {@code userStop} it reports "stopped", unless the cast
     * was already finished or stopped from the other side.
     */
    public void finishCast(boolean userStop) {
        if (userStop && !finished && !stopRequested) {
            LinkService.sendLocation(castId, "stopped", -1.0, -1.0, null);
        }
        // Set before finish() so onDestroy and reportEndState see the cast as done and send
        // nothing more.
        finished = true;
        // The volatile field is read once into a local, so the null check and the interrupt act on
        // the same thread.
        Thread thread = imageThread;
        if (thread != null) thread.interrupt();
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && scrollView != null) {
            // Each press scrolls a third of the visible height. For example, a 900 px box moves
            // 300 px. Before layout the height is 0, so the step is 0.
            int step = scrollView.getHeight() / 3;
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP: scrollView.smoothScrollBy(0, -step); return true;
                case KeyEvent.KEYCODE_DPAD_DOWN: scrollView.smoothScrollBy(0, step); return true;
                default: break;
            }
        }
        // Only the key-down closes the cast; the matching key-up goes on to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP) {
            finishCast(true);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() { finishCast(true); }

    // A cast closed without finishCast or a remote stop still reports "stopped".
    @Override
    public void onDestroy() {
        if (!finished && !stopRequested) {
            LinkService.sendLocation(castId, "stopped", -1.0, -1.0, null);
        }
        // Clear the holder only if it still points here, so a newer cast screen that registered
        // since is not dropped.
        if (CastIntents.activityRef.get() == this) {
            CastIntents.activityRef = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    // Leaving the screen while it is not already finishing closes the cast.
    @Override
    public void onStop() {
        super.onStop();
        // After finishCast or finish() isFinishing() is true, so this adds no second "stopped".
        // Leaving by any other route, such as the home key, closes the cast.
        if (!isFinishing()) finishCast(true);
    }

    // A text or image cast is complete once shown: report "playing" then "ended",
    // unless it was already stopped or finished.
    public void reportEndState() {
        if (!stopRequested && !finished) {
            LinkService.sendLocation(castId, "playing", -1.0, -1.0, null);
            LinkService.sendLocation(castId, "ended", -1.0, -1.0, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemePalette t = ThemePalette.current();
        castId = getIntent().getStringExtra("cast.id");
        // An intent without cast.id closes at once, before any view is built.
        if (castId == null) { finish(); return; }
        String kind = getIntent().getStringExtra("cast.kind");
        String title = getIntent().getStringExtra("cast.title");
        String from = getIntent().getStringExtra("cast.from");

        FrameLayout root = new FrameLayout(this);
        // Alpha is forced opaque and the theme's RGB is kept. For example, 0x80102030 becomes
        // 0xFF102030.
        root.setBackgroundColor(0xFF000000 | (t.background & 0x00FFFFFF));
        int hPad = HomeUtils.dpToPx(this, 56);
        int vPad = HomeUtils.dpToPx(this, 40);

        // Header strip ("> " title, sender), shared by both kinds.
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        if (title == null || title.isEmpty()) title = getString("text".equals(kind) ? R.string.note_default : R.string.image_default);
        TextView heading = HomeUtils.makeLabel(this, "> ", 18, t.green);
        TextView titleView = HomeUtils.makeLabel(this, title, 18, t.brightForeground);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(heading);
        // Width 0 with weight 1 gives the title the space left after the prompt and sender, so a
        // long title ellipsizes rather than pushing the sender off.
        header.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        if (from != null && !from.isEmpty()) {
            header.addView(HomeUtils.makeLabel(this, getString(R.string.from_prefix, from), 13, t.contrastText));
        }
        FrameLayout.LayoutParams headerLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        headerLp.setMargins(hPad, vPad, hPad, 0);

        // With vPad at 40 dp, content starts 80 dp from the top, below the header.
        int headerReserve = HomeUtils.dpToPx(this, 40) + vPad; // content top clearance under header

        if ("text".equals(kind)) {
            String text = getIntent().getStringExtra("cast.text");
            final TextView body = HomeUtils.makeLabel(this, text == null ? "" : text, 26, t.foreground);
            // Plain, non-interactive text: no links, selection or movement;
            // the ScrollView owns focus and scrolling.
            body.setAutoLinkMask(0);
            body.setLinksClickable(false);
            body.setTextIsSelectable(false);
            body.setLineSpacing(0, 1.25f);
            body.setMovementMethod(null);
            int pad = HomeUtils.dpToPx(this, 24);
            body.setPadding(pad, pad, pad, pad);
            scrollView = new ScrollView(this);
            scrollView.setBackground(HomeUtils.panelBackground(this));
            scrollView.setFocusable(true);
            // D-pad scrolling is handled in dispatchKeyEvent.
            scrollView.setVerticalScrollBarEnabled(true);
            scrollView.addView(body, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            FrameLayout.LayoutParams scrollLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            scrollLp.setMargins(hPad, headerReserve, hPad, vPad);
            root.addView(scrollView, scrollLp);
            // Added last so the header draws above the content.
            root.addView(header, headerLp);
            setContentView(root);
            scrollView.requestFocus();
            // Registered only after setContentView, so the holder never points at a screen without
            // content.
            CastIntents.activityRef = new WeakReference<>(this);
            CastIntents.lastCastUrl = null;
            // Called after the text is on screen; a text cast has nothing further to wait for.
            reportEndState();
        } else {
            // Image cast: loaded and decoded on a worker thread.
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            FrameLayout.LayoutParams imgLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            imgLp.setMargins(hPad, headerReserve, hPad, vPad);
            root.addView(image, imgLp);
            TextView imgStatus = HomeUtils.makeLabel(this, "\u2026", 18, t.contrastText);
            FrameLayout.LayoutParams statusLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            root.addView(imgStatus, statusLp);
            root.addView(header, headerLp);
            setContentView(root);
            CastIntents.activityRef = new WeakReference<>(this);
            CastIntents.lastCastUrl = null;

            String file = getIntent().getStringExtra("cast.file");
            String url = getIntent().getStringExtra("cast.url");
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // The screen size in pixels is passed as the bound for downsampling the image.
            Runnable load = new ImageLoader(this, file, url, dm.widthPixels, dm.heightPixels, imgStatus, image);
            imageThread = new Thread(load, "otv-cast-image");
            // Minimum priority keeps the decode from competing with the UI thread.
            imageThread.setPriority(Thread.MIN_PRIORITY);
            imageThread.start();
        }
    }

    // Decodes the image downsampled by a power of two to suit a maxWidth x maxHeight screen.
    public static Bitmap decodeSampledBitmap(byte[] data, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // Zero or negative bounds mean the bytes did not decode as an image.
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        int sample = 1;
        // Doubles while halving again would keep either side at or above its limit. For example,
        // 4000x3000 with a 1920x1080 limit gives 2 and decodes to 2000x1500.
        while (options.outWidth / (sample * 2) >= maxWidth || options.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    // Reads a stream fully into a byte array, capped at 32 MB.
    private static final int DOWNLOAD_CAP = 32 * 1024 * 1024;
    public static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(256 * 1024);
        byte[] buf = new byte[64 * 1024];
        int n;
        // Stops on end of stream (-1) and also on a zero-length read.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            // Checked after each write, so up to one buffer (64 KB) past the cap is held before
            // the throw.
            if (out.size() > DOWNLOAD_CAP) throw new IOException("too large");
        }
        return out.toByteArray();
    }

    // Downloads the cast bytes. Plain http is only allowed on the LAN, and redirects
    // are only followed over https. Throws on any failure.
    public static byte[] downloadBytes(String urlStr) throws IOException {
        if (urlStr == null) throw new IOException("no url");
        Uri target = Uri.parse(urlStr);
        boolean tls = "https".equals(target.getScheme());
        // Any scheme other than https must pass the LAN check, or nothing is opened.
        if (!tls && !LanHttpDataSource.isLanHttpUri(target)) throw new IOException("http:// only on the LAN");
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        // Plain http connections never follow redirects, so a LAN address cannot hand the request
        // on to another host.
        conn.setInstanceFollowRedirects(tls);
        conn.setRequestProperty("User-Agent", "DorraVio");
        try {
            try (InputStream in = conn.getInputStream()) {
                // The length is -1 when the server sends none. In that case only the cap in
                // readStream applies.
                if (conn.getContentLengthLong() > DOWNLOAD_CAP) throw new IOException("too large");
                return readStream(in);
            }
        } finally {
            // Runs after the stream is closed, on success and on every failure.
            conn.disconnect();
        }
    }

    // Reads a cast file from disk, with the same size cap as downloads.
    public static byte[] readFileBytes(File file) throws IOException {
        // A file longer than the cap is refused without opening it. readStream still caps a file
        // that grows while it is read.
        if (file.length() > DOWNLOAD_CAP) throw new IOException("too large");
        try (InputStream in = new FileInputStream(file)) { return readStream(in); }
    }

}
