/*
 * Runnable that carries out one of several deferred jobs chosen by its kind code. Each kind casts
 * the untyped target and payload, and uses the int argument, as it needs. Jobs cover laying out
 * web page panes, sending arcade key events to a WebView, feeding ASCII frames to an overlay,
 * loading and cross-fading Ken Burns bitmaps, showing an intent editor dialog, starting radio
 * stations, and notifying subscribers or listeners. Kind 3 loads a bitmap on whatever thread runs
 * it and then posts kind 4 to the main handler to apply it.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Pair;
import android.util.TypedValue;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.decoder.ActionCallback;
import app.config.ActionRunnable;

import com.dorravio.home.AgentPageActivity;
import com.dorravio.home.ArcadeActivity;
import com.dorravio.home.MainActivity;
import com.dorravio.home.R;
import com.dorravio.home.RadioActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public final class TaskDispatcher2 implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;
    public final int arg;

    /**
     * The two constructors differ only in parameter order, letting callers pass arg or payload
     * second; both set the same four fields.
     */
    public TaskDispatcher2(Object target, int arg, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
        this.payload = payload;
    }

    public TaskDispatcher2(Object target, Object payload, int arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                AgentPageActivity activity = (AgentPageActivity) target;
                int count = arg;
                // Falls back to the screen size while the container has not been laid out and
                // reports zero or less.
                int availW = activity.container.getWidth();
                if (availW <= 0) availW = activity.getResources().getDisplayMetrics().widthPixels;
                int availH = activity.container.getHeight();
                if (availH <= 0) availH = activity.getResources().getDisplayMetrics().heightPixels;
                // A single page fills the container with no margin; otherwise a 10 dp margin
                // surrounds each cell, and w and H are each half of the space left after three
                // margins.
                int margin = count == 1 ? 0 : (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, activity.getResources().getDisplayMetrics());
                int w = (availW - (margin * 3)) / 2;
                int H = (availH - (margin * 3)) / 2;
                // Layout for n clamped to 1..4: two panes sit side by side, three put one tall
                // pane on the left and two stacked on the right, and four form a 2x2 grid. For
                // example, 1000x800 px with a 20 px margin gives w=470 and H=370, and two panes at
                // x 20..490 and 510..980, both at y 20..780.
                int n = Math.max(1, Math.min(4, count));
                int[][] rects;
                if (n == 1) {
                    rects = new int[][]{{0, 0, availW, availH}};
                } else if (n == 2) {
                    rects = new int[][]{{margin, margin, margin + w, availH - margin}, {(margin * 2) + w, margin, availW - margin, availH - margin}};
                } else if (n == 3) {
                    rects = new int[][]{{margin, margin, margin + w, availH - margin}, {(margin * 2) + w, margin, availW - margin, margin + H}, {(margin * 2) + w, (margin * 2) + H, availW - margin, availH - margin}};
                } else {
                    rects = new int[][]{{margin, margin, margin + w, margin + H}, {(margin * 2) + w, margin, availW - margin, margin + H}, {margin, (margin * 2) + H, margin + w, availH - margin}, {(margin * 2) + w, (margin * 2) + H, availW - margin, availH - margin}};
                }
                // Each page gets a padded frame placed by its left and top margins, holding a
                // WebView whose client is given the host of that page's URL; the payload is the
                // list of URLs, read one per index.
                for (int i = 0; i < count; i++) {
                    FrameLayout frame = new FrameLayout(activity);
                    int pad = count == 1 ? 0 : (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, activity.getResources().getDisplayMetrics());
                    frame.setPadding(pad, pad, pad, pad);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(rects[i][2] - rects[i][0], rects[i][3] - rects[i][1]);
                    lp.leftMargin = rects[i][0];
                    lp.topMargin = rects[i][1];
                    String url = (String) ((List) payload).get(i);
                    WebView wv = new WebView(activity);
                    WebSettings ws = wv.getSettings();
                    ws.setJavaScriptEnabled(true);
                    ws.setDomStorageEnabled(true);
                    ws.setAllowFileAccess(false);
                    ws.setAllowContentAccess(false);
                    ws.setMediaPlaybackRequiresUserGesture(false);
                    wv.setBackgroundColor(ThemePalette.current().background);
                    String allowedDomain = Uri.parse(url).getHost();
                    wv.setWebViewClient(new AssetWebClient(activity, allowedDomain, 0));
                    wv.loadUrl(url);
                    wv.setOnFocusChangeListener(new FocusChangeHandler(activity, i, 0));
                    frame.addView(wv, new FrameLayout.LayoutParams(-1, -1));
                    activity.container.addView(frame, lp);
                    activity.frames.add(frame);
                    activity.views.add(wv);
                }
                // Selects the first page once all panes exist.
                activity.selectPage(0, true);
                break;
            }
            case 1: {
                WebView wv = ((ArcadeActivity) ((ActionCallback) target).activity).webView;
                if (wv != null) {
                    // Calls the page's arcade host key function only when that global exists,
                    // passing the payload key string and arg.
                    String js = "window.OmarchyArcadeHost&&OmarchyArcadeHost.key('"
                            + ((String) payload) + "'," + arg + ")";
                    wv.evaluateJavascript(js, null);
                }
                break;
            }
            case 2: {
                OverlayView overlay = (OverlayView) ((DelayedTask) target).target;
                overlay.asciiReady = false;
                // Frames are handled only while the overlay is in ascii mode; asciiReady is
                // cleared either way.
                if ("ascii".equals(overlay.mode)) {
                    Runnable runnable = overlay.readyRunnable;
                    char[][] frame = (char[][]) payload;
                    ActionCallback playback = overlay.playback;
                    if (frame != null) {
                        boolean blank = false;
                        // Any non-null frame resets the count of missing frames.
                        overlay.cursorX = 0;
                        int length = frame.length;
                        int i = 0;
                        // Sets blank only when every character of every row is a space; the first
                        // other character ends the scan.
                        rows:
                        while (true) {
                            if (i >= length) {
                                blank = true;
                                break;
                            }
                            char[] row = frame[i];
                            int rowLength = row.length;
                            int j = 0;
                            while (true) {
                                if (j >= rowLength) {
                                    i++;
                                    continue rows;
                                }
                                if (row[j] != ' ') {
                                    break;
                                }
                                j++;
                            }
                            break;
                        }
                        // Counts consecutive all-blank frames while playback is inactive
                        overlay.cursorY = blank && !playback.isPlaying() ? overlay.cursorY + 1 : 0;
                        // At 66 counted frames the overlay leaves ascii mode and runs its ready
                        // callback; below that, even a blank frame is stored and redrawn.
                        if (overlay.cursorY >= 66) {
                            overlay.setMode("normal");
                            if (runnable != null) {
                                runnable.run();
                                break;
                            }
                        } else {
                            overlay.asciiFrame = frame;
                            overlay.invalidate();
                            break;
                        }
                    } else if (arg == 3) {
                        break;
                    } else {
                        overlay.cursorX++;
                        if (overlay.cursorX >= 15) {
                            boolean done = !playback.isPlaying();
                            if (done) {
                                overlay.setMode("normal");
                                if (runnable != null) {
                                    runnable.run();
                                    break;
                                }
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
                break;
            }
            case 3: {
                KenBurnsView view = (KenBurnsView) target;
                // Loads the bitmap on the calling thread, then hands it to the main handler as
                // kind 4 with the same arg.
                Bitmap bmp = TvHelpers.loadFractalBitmap((Context) payload, arg);
                KenBurnsView.mainHandler.post(new TaskDispatcher2(view, bmp, arg, 4));
                break;
            }
            case 4: {
                KenBurnsView view = (KenBurnsView) target;
                view.loading = false;
                boolean started = view.started;
                Bitmap bmp = (Bitmap) payload;
                // If the view is no longer started, the new bitmap is recycled instead of shown.
                if (!started) {
                    if (bmp != null && !bmp.isRecycled()) {
                        bmp.recycle();
                        break;
                    }
                } else {
                    Handler handler = KenBurnsView.mainHandler;
                    ActionRunnable resetRunnable = view.resetRunnable;
                    // A null bitmap schedules the reset runnable after 12 seconds and changes
                    // nothing else.
                    if (bmp == null) {
                        handler.postDelayed(resetRunnable, 12000L);
                        break;
                    } else {
                        boolean useFirst = view.useFirst;
                        ImageView otherImg = view.primaryView;
                        ImageView bmpView = view.secondaryView;
                        // Double buffering: with useFirst set, the secondary view and bitmapB take
                        // the new image while the primary view fades out; otherwise the roles
                        // swap. The old bitmap in that slot is recycled before it is replaced.
                        ImageView incoming = useFirst ? bmpView : otherImg;
                        if (!useFirst) {
                            otherImg = bmpView;
                        }
                        if (useFirst) {
                            Bitmap old = view.bitmapB;
                            if (old != null && !old.isRecycled()) {
                                old.recycle();
                            }
                            view.bitmapB = bmp;
                        } else {
                            Bitmap old = view.bitmapA;
                            if (old != null && !old.isRecycled()) {
                                old.recycle();
                            }
                            view.bitmapA = bmp;
                        }
                        incoming.setImageBitmap(bmp);
                        // The incoming view starts transparent, and both views' running animations
                        // are cancelled before the 1600 ms cross-fade, so an earlier fade cannot
                        // overwrite the new alpha values.
                        incoming.setAlpha(0.0f);
                        incoming.animate().cancel();
                        otherImg.animate().cancel();
                        view.animateView(incoming);
                        incoming.animate().alpha(1.0f).setDuration(1600L).setListener(null).start();
                        otherImg.animate().alpha(0.0f).setDuration(1600L).setListener(new ResetScaleListener(view, otherImg)).start();
                        // Flipping useFirst makes the next load use the other view.
                        view.useFirst = !view.useFirst;
                        view.rotation = arg;
                        // Removing before posting keeps a single pending reset, due 12 seconds
                        // after this fade.
                        handler.removeCallbacks(resetRunnable);
                        handler.postDelayed(resetRunnable, 12000L);
                        break;
                    }
                }
                break;
            }
            case 5: {
                MainActivity activity = (MainActivity) target;
                KeyValue keyValue = (KeyValue) payload;
                String s = "";
                // The editor is prefilled only when the payload's key is intent; otherwise it
                // starts empty.
                if (keyValue != null && "intent".equals(keyValue.key)) {
                    s = keyValue.value;
                }
                EditText editText = new EditText(activity);
                editText.setSingleLine(true);
                editText.setText(s);
                editText.setSelection(editText.getText().length());
                editText.setHint("intent:#Intent;action=android.settings.SETTINGS;end");
                editText.setInputType(524305);
                // arg is passed to the OK listener together with the edit field.
                new AlertDialog.Builder(activity).setTitle(R.string.shortcut_edit_intent).setView(editText).setPositiveButton(android.R.string.ok, new IntentUriClickListener(activity, editText, arg)).setNegativeButton(android.R.string.cancel, null).show();
                break;
            }
            case 6: {
                ((RadioActivity) target).player.playStations(arg, (List) payload);
                break;
            }
            case 7: {
                // Iterating a CopyOnWriteArraySet walks a snapshot, so subscribers added or
                // removed during dispatch do not break the loop; subscribers marked removed are
                // skipped.
                for (spinnerIndex.Subscriber subscriber : (CopyOnWriteArraySet<spinnerIndex.Subscriber>) target) {
                    if (!subscriber.removed) {
                        // An arg of -1 notifies without recording a flag.
                        if (arg != -1) {
                            subscriber.flags.add(arg);
                        }
                        subscriber.notified = true;
                        ((spinnerIndex.Binder) payload).dispatch(subscriber.listener);
                    }
                }
                break;
            }
            case 8: {
                // Unpacks the payload pair and passes index, period id and arg to the result
                // handler reached through the target.
                feedItems.ResultHandler callback = ((periodicTick.HolderRef) ((iptvGroup.FormatHolder) target).ref).handler;
                Pair<Integer, periodInfo.PeriodId> pair = (Pair) payload;
                Integer index = pair.first;
                periodInfo.PeriodId periodId = pair.second;
                callback.onResult(index, periodId, arg);
                break;
            }
            default: {
                // All remaining kinds forward the target's index and key, with arg, to the payload
                // listener.
                offlineReason.LoaderCallbacks loaderCallbacks = (offlineReason.LoaderCallbacks) target;
                offlineReason.LoaderListener sampleStream = (offlineReason.LoaderListener) payload;
                sampleStream.onEvent(loaderCallbacks.index, loaderCallbacks.key, arg);
                break;
            }
        }
    }
}
