/*
 * Runs one of many small, unrelated jobs, picked by the integer kind. The branches read their
 * inputs from the three untyped fields first, second and third and cast them to the types they
 * expect. Some branches do blocking network or file work and then post a result or callback to the
 * main thread through a Handler. Others are meant to run on the UI thread and touch views
 * directly; branch 3, for example, fetches names in the background and posts a new kind 4 instance
 * for each label it updates. Several branches clear a shared "running" flag in a finally block so
 * that the next refresh can start.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorravio.home.CompanionChatActivity;
import com.dorravio.home.LiveActivity;
import com.dorravio.home.MainActivity;
import com.dorravio.home.OfficeActivity;
import com.dorravio.home.R;
import com.dorravio.home.RadioActivity;
import com.dorravio.home.RadioPlayer;
import com.dorravio.home.YoutubeEmbedActivity;

import app.homeassistant.HaClient;
import app.homeassistant.LightBridge;
import app.image.ImageLoadTask;
import app.media.Format;
import app.playback.engine.CueLoader;
import app.playback.engine.EventRouter;
import app.playback.engine.RequestListener;
import app.playback.events.ConfigHolder;
import app.playback.events.EventStamp;
import app.playback.events.FormatEvent;
import app.playback.events.ResultHandler;
import app.playback.loader.LoaderCallbacks;
import app.playback.loader.LoaderListener;
import app.playback.masking.LoadEventInfo;
import app.playback.masking.MediaChunkInfo;
import app.playback.masking.MediaSourceListener;
import app.playback.media.Sink;
import app.web.CastRequest;
import app.web.TextUtil;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;

import iptvGroup.FormatHolder;

import periodicTick.PlaybackEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One Runnable type serves many call sites, and what first, second and third hold depends entirely
 * on kind. A caller must pick the constructor that puts each argument into the slot its branch
 * reads.
 */
public final class BackgroundTask3 implements Runnable {

    /**
     * Selects the branch in run(): values 0 to 22 have their own cases, and any other value falls
     * to the loader-error default.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Swaps the first two arguments: arg1 goes into second and arg2 into first, while arg3 goes
     * into third.
     */
    public BackgroundTask3(Object arg1, Object arg2, Object arg3, int type) {
        this.kind = type;
        this.second = arg1;
        this.first = arg2;
        this.third = arg3;
    }

    /**
     * Keeps the argument order: arg1 goes into first, arg2 into second and arg3 into third.
     */
    public BackgroundTask3(Serializable arg1, Object arg2, Object arg3, int type) {
        this.kind = type;
        this.first = arg1;
        this.second = arg2;
        this.third = arg3;
    }

    /**
     * Rotates the arguments: arg1 into second, arg2 into third and arg3 into first. Java picks
     * this overload over the all-Object one when the third argument is statically a String. In the
     * kind 4 task posted from kind 3, the label box therefore becomes second, the item third and
     * the name first.
     */
    public BackgroundTask3(Object arg1, Object arg2, String arg3, int type) {
        this.kind = type;
        this.second = arg1;
        this.third = arg2;
        this.first = arg3;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Kind 0 opens the embedded video player for the id in first, using the cast
                // request's title. It then reports "playing" for the request id, with -1.0 for
                // both numeric arguments and null for the last one.
                CastRequest castRequest = (CastRequest) this.third;
                String youtubeTitle = castRequest.title;
                YoutubeEmbedActivity.openVideo((Context) this.second, (String) this.first, youtubeTitle, true);
                LinkService.sendLocation(castRequest.id, "playing", -1.0, -1.0, null);
                return;
            case 1:
                // Kind 1 applies a companion reply to the chat screen; first holds the reply type
                // and third holds the reply JSON.
                CompanionChatActivity chatActivity = (CompanionChatActivity) this.second;
                String requestId = chatActivity.requestId;
                // A reply is used only while a request is pending and its id matches. Clearing
                // requestId makes any later copy of the same reply a no-op.
                if (requestId != null) {
                    JSONObject scroller = (JSONObject) this.third;
                    if (requestId.equals(scroller.optString("id"))) {
                        chatActivity.requestId = null;
                        // Drops the last child of the chat container before any reply text is
                        // added.
                        if (chatActivity.chatContainer.getChildCount() > 0) {
                            int idx = chatActivity.chatContainer.getChildCount() - 1;
                            chatActivity.chatContainer.removeViewAt(idx);
                        }
                        // The expression shows success only for the answer type; the mode 2
                        // runnable then runs 2.5 s later in either case.
                        chatActivity.statusIndicator.setExpression("grokbot_answer".equals(this.first) ? "happy" : "alert");
                        chatActivity.statusIndicator.postDelayed(new ChatScrollRunnable(chatActivity, 2), 2500L);
                        if ("grokbot_answer".equals(this.first)) {
                            String answer = scroller.optString("text", "");
                            String mode = scroller.optString("mode");
                            String botName = scroller.optString("bot", chatActivity.botName);
                            // Mode "sent" and mode "ipc" give fixed notices. Otherwise the answer
                            // text is shown, and an empty answer falls back to the ipc notice.
                            String reply = "sent".equals(mode) ?
                                    "Sent ✓ The answer appears on the PC companion (its webhook replies there)." :
                                    ("ipc".equals(mode) || answer.isEmpty() ?
                                            "Sent to the companion on the PC; the reply is in its desktop bubble (IPC-only mode)." :
                                            answer);
                            chatActivity.addMessage(botName, reply, false, true);
                            JSONArray links = scroller.optJSONArray("links");
                            ArrayList<String> urls = new ArrayList();
                            if (links != null) {
                                for(int linkIndex = 0; linkIndex < links.length() && urls.size() < 6; ++linkIndex) {
                                    JSONObject obj = links.optJSONObject(linkIndex);
                                    String link;
                                    if (obj != null) {
                                        link = obj.optString("url", "");
                                    } else {
                                        link = "";
                                    }
                                    if (link.startsWith("https://") || link.startsWith("http://")) {
                                        urls.add(link);
                                    }
                                }
                            }
                            if (urls.isEmpty()) {
                                // Fall back to URLs found in the answer text, without trailing punctuation
                                Set<String> found = new LinkedHashSet<>();
                                if (answer != null) {
                                    Matcher urlMatcher = CommandParser.URL_PATTERN.matcher(answer);
                                    // Stops at six distinct URLs, the same cap used for the
                                    // structured links.
                                    while (urlMatcher.find() && found.size() < 6) {
                                        // Trailing punctuation is stripped, so a match ending in
                                        // "page.!" keeps "page". Candidates over 2000 characters
                                        // are dropped, and the LinkedHashSet removes repeats while
                                        // keeping the order found.
                                        String candidate = urlMatcher.group().replaceAll("[.,;:!?]+$", "");
                                        if (candidate.length() <= 2000) {
                                            found.add(candidate);
                                        }
                                    }
                                }
                                urls = new ArrayList<>(found);
                            }
                            for(String url : urls) {
                                String videoId;
                                if (url == null) {
                                    videoId = "";
                                } else {
                                    // The first capture group of the video URL pattern becomes the
                                    // id; a URL that does not match leaves the id empty.
                                    Matcher ytMatcher = CommandParser.YOUTUBE_URL_PATTERN.matcher(url);
                                    if (ytMatcher.find()) {
                                        videoId = ytMatcher.group(1);
                                    } else {
                                        videoId = "";
                                    }
                                }
                                // The chip is labelled as playable only when the extracted id
                                // passes the video id check; otherwise it is labelled as a plain
                                // link.
                                boolean playable = OmarchyUtils.isVideoId(videoId);
                                String label = url.replaceFirst("^https?://", "");
                                // Labels drop the scheme and are cut to 48 characters plus an
                                // ellipsis.
                                if (label.length() > 48) {
                                    label = label.substring(0, 48) + "…";
                                }
                                View chip = chatActivity.createChip((playable ? "▶ Play on YouTube · " : "🔗 Open · ") + label);
                                // The click listener is given both the id and the full URL.
                                chip.setOnClickListener(new MultiTargetClickListener(chatActivity, videoId, url, 1));
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
                                params.topMargin = chatActivity.dp(4);
                                chatActivity.chatContainer.addView(chip, params);
                                // Focus goes to the chip whose URL is first in the list.
                                if (urls.indexOf(url) == 0) {
                                    chip.requestFocus();
                                }
                            }
                            // Scrolling is posted so it runs after the new views are laid out. The
                            // indicator's eyes close, and the mode 3 runnable follows 160 ms
                            // later.
                            chatActivity.scrollView.post(new ChatScrollRunnable(chatActivity, 0));
                            chatActivity.statusIndicator.setEyesOpen(false);
                            chatActivity.statusIndicator.postDelayed(new ChatScrollRunnable(chatActivity, 3), 160L);
                        } else {
                            // The error codes not_connected and busy map to fixed texts. Any other
                            // code shows the message field, or the code itself when that field is
                            // absent; a missing code reads as "failed".
                            String error = scroller.optString("error", "failed");
                            String msg;
                            if ("not_connected".equals(error)) {
                                msg = "No PC connected over omarchy-link.";
                            } else if ("busy".equals(error)) {
                                msg = "One question every 3 seconds.";
                            } else {
                                msg = scroller.optString("message", error);
                            }
                            chatActivity.addMessage("DorraVio", msg, false, true);
                        }
                    }
                }
                return;
            case 2:
                // Kind 2 shows first as the text of the TextView in second and colours it with the
                // palette's foreground.
                TextView textView = (TextView) this.second;
                textView.setText((CharSequence) this.first);
                textView.setTextColor(((ThemePalette)this.third).foreground);
                return;
            case 3:
                // Kind 3 runs off the main thread and only handles items without a label field.
                // For each one it fetches the entity's name and posts a kind 4 task to the main
                // handler. An item whose fetch throws is skipped, and the loop continues.
                HaClient client = (HaClient) this.first;
                LinearLayout box = (LinearLayout) this.third;
                for(JSONObject item : (List<JSONObject>)this.second) {
                    if (!item.has("label")) {
                        try {
                            String entity = item.optString("entity");
                            JSONObject state = client.fetchState(entity);
                            String name = state.optString("name");
                            UiHelpers.mainHandler.post(new BackgroundTask3(box, item, name, 4));
                        } catch (Exception ignored) {
                        }
                    }
                }
                return;
            case 4:
                // Kind 4 finds the view tagged "ha:" plus the entity id and sets it to the
                // entity's icon followed by the fetched name. Nothing changes if no TextView has
                // that tag.
                JSONObject itemObj = (JSONObject) this.third;
                String tag = "ha:" + itemObj.optString("entity");
                View v = ((LinearLayout)this.second).findViewWithTag(tag);
                if (v instanceof TextView) {
                    String text = UiHelpers.entityIcon(itemObj) + (String)this.first;
                    ((TextView)v).setText(text);
                }
                return;
            case 5:
                // Kind 5 sets the bitmap only if first still equals the activity's current preview
                // URL, so an image for an older URL that arrives late is ignored. A null bitmap
                // leaves the old image in place.
                LiveActivity liveActivity = (LiveActivity) this.second;
                String snapsh = liveActivity.previewUrl;
                if (((String)this.first).equals(snapsh) && this.third != null) {
                    liveActivity.previewImage.setImageBitmap((Bitmap)this.third);
                }
                return;
            case 6:
                // Kind 6 opens a text input dialog with first, the saved ambilight address and the
                // literal 127.0.0.1. The consumer it gets is keyed by first.
                MainActivity mainActivity = (MainActivity) this.second;
                mainActivity.showTextInputDialog(
                        (String) this.first,
                        ((TvSettings) this.third).ambilightTvIp,
                        "127.0.0.1",
                        false,
                        new SettingConsumer(mainActivity, (String) this.first));
                return;
            case 7:
                // Kind 7 calls the Callable on the current thread. Any Throwable turns the result
                // into "error", and the result is then posted to the activity's handler for the
                // TextUpdate in third.
                String result;
                try {
                    result = (String) ((Callable<?>) this.first).call();
                } catch (Throwable throwable) {
                    result = "error";
                }
                ((MainActivity) this.second).handler.post(new TaskRunnable2((TextUpdate) this.third, result, 12));
                return;
            case 8:
                // Kind 8 does nothing once the activity is finishing. A null track shows a long
                // toast that names the kernel; otherwise a dialog offers install, and its positive
                // button passes the track on.
                MainActivity parent = (MainActivity) this.second;
                if (!parent.isFinishing()) {
                    TrackInfo trackInfo = (TrackInfo) this.third;
                    String kernel = (String) this.first;
                    if (trackInfo == null) {
                        Toast.makeText(parent, parent.getString(R.string.kernel_driver_update_none, kernel), Toast.LENGTH_LONG).show();
                    } else {
                        new AlertDialog.Builder(parent)
                                .setTitle(parent.getString(R.string.kernel_driver_update_title, trackInfo.title))
                                .setMessage(parent.getString(R.string.kernel_driver_update_message, kernel))
                                .setPositiveButton(R.string.kernel_driver_update_install, new DialogClickListener2(1, parent, trackInfo))
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                    }
                }
                return;
            case 9:
                // Kind 9 fits the label to the width of the container in third, minus the label's
                // left and right padding. With zero width or empty text, the size is left
                // unchanged.
                TextView restrictedLabel = (TextView) this.first;
                float minSize = 18.0f;
                int availableWidth = ((LinearLayout)this.third).getWidth();
                int max = Math.max(0, availableWidth - restrictedLabel.getPaddingLeft() - restrictedLabel.getPaddingRight());
                if (max > 0) {
                    restrictedLabel.setMaxLines(1);
                    restrictedLabel.setHorizontallyScrolling(false);
                    CharSequence labelText = restrictedLabel.getText();
                    String labelStr = labelText != null ? labelText.toString() : "";
                    if (!labelStr.isEmpty()) {
                        float density = ((OfficeActivity)this.second).getResources().getDisplayMetrics().scaledDensity;
                        TextPaint paint = restrictedLabel.getPaint();
                        TextPaint measurePaint = new TextPaint(paint);
                        float lo = minSize;
                        float hi = 34.0f;
                        // Binary search for the largest text size (sp) that fits on one line
                        for(int iteration = 0; iteration < 14; ++iteration) {
                            // Fourteen halvings shrink the 18 to 34 sp range to about 0.001 sp. lo
                            // only moves to sizes that fit, so if even 18 sp overflows, the size
                            // stays 18. Example: at density 2, with text measuring 10 px per pixel
                            // of text size and 400 px available, up to 20 sp fits (20 × 2 × 10 =
                            // 400), so lo converges just below 20.
                            float mid = (lo + hi) / 2.0f;
                            measurePaint.setTextSize(mid * density);
                            float measured = measurePaint.measureText(labelStr);
                            if (measured <= (float)max) {
                                lo = mid;
                            } else {
                                hi = mid;
                            }
                        }
                        minSize = lo;
                        // Unit 2 is scaled pixels, matching the sp values searched above.
                        restrictedLabel.setTextSize(2, minSize);
                    }
                }
                return;
            case 10:
                // Kind 10 starts the activity class in third from the service context. A
                // RuntimeException is only logged, together with the name in first.
                LinkService analytics = (LinkService) this.second;
                Class<?> target = (Class)this.third;
                try {
                    analytics.context.startActivity(new Intent(analytics.context, target).addFlags(335544320));
                } catch (RuntimeException e) {
                    Log.w("OmarchyLink", "open " + (String)this.first + ": " + e);
                }
                return;
            case 11:
                LinkService analytics2 = (LinkService) this.second;
                String pkg = (String) this.first;
                // Kind 11 launches the prepared intent. Only if that succeeds does it record the
                // package as last launched and refresh the running instance, if one exists;
                // failures are logged.
                Intent intent = (Intent)this.third;
                try {
                    analytics2.context.startActivity(intent);
                    LinkService.lastPackage = pkg;
                    LinkService inst = LinkService.instance;
                    if (inst != null) {
                        inst.refreshServices();
                    }
                } catch (Exception e) {
                    Log.w("OmarchyLink", "launch " + pkg + ": " + e);
                }
                return;
            case 12:
                // Kind 12 runs in the background and refreshes cached schedules only for the
                // series ids in the enabled set. Each source group has its own catch, so one
                // failing group does not stop the others.
                Set<?> enabledIds = (Set)this.first;
                Context ctx = (Context)this.second;
                Runnable callback = (Runnable)this.third;
                try {
                    boolean hasAnyMotoGP = enabledIds.contains("motogp") || enabledIds.contains("moto2") || enabledIds.contains("moto3");
                    if (hasAnyMotoGP) {
                        try {
                            String MOTOGP_BASE = "https://api.motogp.pulselive.com/motogp/v1/events?seasonYear=";
                            // Each pair holds the cache id and the code given to the parser. A
                            // null or empty result keeps the previous cache file for that series.
                            String[][] series = {
                                    {"motogp", "MGP"},
                                    {"moto2", "MT2"},
                                    {"moto3", "MT3"}
                            };
                            for(String[] s : series) {
                                JSONArray arr = RacingSchedule.fetchSeasonSchedule(MOTOGP_BASE, "", new JsonArrayParser(s, 0));
                                if (arr != null && arr.length() > 0) {
                                    RacingSchedule.saveMeetings(RacingSchedule.cacheFile(ctx, s[0]), arr);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    boolean hasAnyNascar = enabledIds.contains("nascar") || enabledIds.contains("nascar2") || enabledIds.contains("truck");
                    if (hasAnyNascar) {
                        try {
                            String NASCAR_BASE = "https://cf.nascar.com/cacher/";
                            String NASCAR_CARD = "/race_list_basic.json";
                            String[][] series = {
                                    {"nascar", "series_1"},
                                    {"nascar2", "series_2"},
                                    {"truck", "series_3"}
                            };
                            for(String[] s : series) {
                                // Same loop as above, but with a base URL and a fixed file suffix
                                // instead of an empty suffix, and parser mode 1 instead of 0.
                                JSONArray arr = RacingSchedule.fetchSeasonSchedule(NASCAR_BASE, NASCAR_CARD, new JsonArrayParser(s, 1));
                                if (arr != null && arr.length() > 0) {
                                    RacingSchedule.saveMeetings(RacingSchedule.cacheFile(ctx, s[0]), arr);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    if (enabledIds.contains("fe")) {
                        // The fetcher mode selects the series: 0 for fe, 1 for wec and 2 for f1.
                        // Each fetcher runs inline on this thread.
                        ScheduleFetcher fetcher = new ScheduleFetcher(ctx, 0);
                        try {
                            fetcher.run();
                        } catch (Exception ignored) {
                        }
                    }
                    if (enabledIds.contains("wec")) {
                        ScheduleFetcher fetcher = new ScheduleFetcher(ctx, 1);
                        try {
                            fetcher.run();
                        } catch (Exception ignored) {
                        }
                    }
                    if (enabledIds.contains("f1")) {
                        ScheduleFetcher fetcher = new ScheduleFetcher(ctx, 2);
                        try {
                            fetcher.run();
                        } catch (Exception ignored) {
                        }
                    }
                } finally {
                    // Clears the shared refreshing flag and posts the callback to the main thread,
                    // even when an exception escapes.
                    RacingSchedule.refreshing = false;
                    new Handler(Looper.getMainLooper()).post(callback);
                }
                return;
            case 13:
                // Kind 13 downloads the text at first and parses it into timed or plain entries.
                // The result is posted back with the input and third even when the download fails,
                // in which case the list is empty.
                RadioActivity radioActivity = (RadioActivity) this.second;
                String fetchInput = (String) this.first;
                String stationBase = FeedParser.fetchText(fetchInput);
                ArrayList<TimedEntry> listResult = new ArrayList();
                if (stationBase != null) {
                    ArrayList<TimedEntry> synchronizedEntries = new ArrayList();
                    ArrayList<TimedEntry> plainEntries = new ArrayList();
                    // Carriage returns are removed first so that CRLF text splits cleanly on
                    // newlines.
                    String[] lines = stationBase.replace("\r", "").split("\n");
                    for(String line : lines) {
                        Matcher tsMatcher = FeedParser.TIMESTAMP_PATTERN.matcher(line);
                        ArrayList<Long> times = new ArrayList();
                        int pos = 0;
                        // Collect the timestamps that directly follow each other at the start of the line
                        while(tsMatcher.find() && tsMatcher.start() == pos) {
                            long mm = Long.parseLong(tsMatcher.group(1));
                            long ss = Long.parseLong(tsMatcher.group(2));
                            // For minutes 1, seconds 2 and fraction "5", the time is 62000 ms plus
                            // 5 × 100 = 62500. A two-digit fraction is scaled by 10, and a
                            // three-digit one is already milliseconds.
                            long timeMs = mm * 60000L + ss * 1000L;
                            String frac = tsMatcher.group(3);
                            if (frac != null) {
                                int scale = frac.length() == 1 ? 100 : (frac.length() == 2 ? 10 : 1);
                                timeMs += Long.parseLong(frac) * scale;
                            }
                            times.add(timeMs);
                            pos = tsMatcher.end();
                        }
                        String text = line.substring(pos).trim();
                        if (!times.isEmpty()) {
                            for(Long timeMs : times) {
                                // A line with several leading stamps adds one entry per stamp, all
                                // sharing the same text.
                                synchronizedEntries.add(new TimedEntry(timeMs, text));
                            }
                        } else if (!line.matches("^\\s*\\[[a-zA-Z]+:.*]\\s*$")) {
                            plainEntries.add(new TimedEntry(-1L, line.trim()));
                        }
                    }
                    // Any timed line makes the result timed: untimed lines are dropped, and the
                    // entries are sorted by the mode 7 comparator. Otherwise, blank entries are
                    // trimmed from both ends of the plain list.
                    if (!synchronizedEntries.isEmpty()) {
                        synchronizedEntries.sort(new KeyComparator(7));
                        listResult = synchronizedEntries;
                    } else {
                        while(!plainEntries.isEmpty() && plainEntries.get(0).text.isEmpty()) {
                            plainEntries.remove(0);
                        }
                        while(!plainEntries.isEmpty() && plainEntries.get(plainEntries.size() - 1).text.isEmpty()) {
                            plainEntries.remove(plainEntries.size() - 1);
                        }
                        listResult = plainEntries;
                    }
                }
                radioActivity.handler.post(new MultiTask(radioActivity, fetchInput, listResult, (String)this.third, 10));
                return;
            case 14:
                String playUrl = (String) this.first;
                RadioPlayer radioPlayer = (RadioPlayer) this.second;
                RadioStation selectedStation = (RadioStation)this.third;
                // Kind 14 with a null URL only sets the title to "playlist" and notifies
                // listeners. Otherwise it records the station id, clears the name and plays a
                // one-item list built from the station name and the URL.
                if (playUrl == null) {
                    radioPlayer.currentTitle = "playlist";
                    radioPlayer.notifyListeners();
                } else {
                    radioPlayer.stationId = selectedStation.id;
                    radioPlayer.stationName = null;
                    String stationTitle = selectedStation.name;
                    radioPlayer.playStations(0, Collections.singletonList(new PlaybackItem("station", stationTitle, "", playUrl, "", false, "", 0L, "", "", "")));
                }
                return;
            case 15:
                // Kind 15 does its work in fetchRemotePanes, using first as the URL, second as the
                // context and third as the callback.
                fetchRemotePanes();
                return;
            case 16:
                // Kind 16 reads location from the first lookup. It falls back to the second only
                // when the first reply is null or has no latitude, and the second is used only
                // when it reports success.
                Context geoCtx = (Context) this.second;
                JSONObject geo = null;
                try {
                    JSONObject primary = HomeUtils.fetchJson("https://ipapi.co/json/");
                    if (primary != null && primary.has("latitude")) {
                        double geoLat = primary.optDouble("latitude");
                        double lon = primary.optDouble("longitude");
                        String city = primary.optString("city", "");
                        geo = new JSONObject().put("lat", geoLat).put("lon", lon).put("city", city);
                    } else {
                        primary = HomeUtils.fetchJson("https://ipwho.is/");
                        if (primary != null && primary.optBoolean("success", false)) {
                            double geoLat = primary.optDouble("latitude");
                            double lon = primary.optDouble("longitude");
                            String city = primary.optString("city", "");
                            geo = new JSONObject().put("lat", geoLat).put("lon", lon).put("city", city);
                        }
                    }
                    if (geo != null) {
                        TvSettings ls = TvSettings.loadCached(geoCtx);
                        // The location is written to the file in first only while the settings
                        // hold no weather latitude (NaN); the weather file is then deleted.
                        if (Double.isNaN(ls.weatherLat)) {
                            File cache = (File)this.first;
                            try (FileOutputStream fos = new FileOutputStream(cache)) {
                                fos.write(geo.toString().getBytes(StandardCharsets.UTF_8));
                            }
                            File stale = HomeUtils.getWeatherFile(geoCtx);
                            stale.delete();
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    // The running flag is cleared, and the callback, wrapped with the context in a
                    // mode 25 runnable, is posted on every path, including failures.
                    HomeUtils.geoFetchRunning = false;
                    new Handler(Looper.getMainLooper()).post(new TaskRunnable2(25, geoCtx, (Runnable)this.third));
                }
                return;
            case 17:
                // Kind 17 forwards a load event to the listener in first, with the forwarder's id
                // and info and the chunk info in third.
                MediaEventForwarder forwarder = (MediaEventForwarder)this.second;
                int eventId = forwarder.eventId;
                LoadEventInfo loadEventInfo = (LoadEventInfo)forwarder.info;
                ((MediaSourceListener)this.first).onLoad(eventId, loadEventInfo, (MediaChunkInfo)this.third);
                return;
            case 18:
                String cmd = (String) this.first;
                LightBridge bridge = (LightBridge) this.second;
                String scrollContainer = (String)this.third;
                try {
                    // Kind 18: the command "restore" reapplies the states in third, and any other
                    // command calls turnOff. Every Throwable is swallowed.
                    boolean restore = "restore".equals(cmd);
                    if (restore) {
                        bridge.applyStates(scrollContainer);
                    } else {
                        bridge.turnOff();
                    }
                } catch (Throwable swallowed) {
                }
                return;
            case 19:
                ImageLoadTask imageTask = (ImageLoadTask) this.second;
                // Kind 19 sends event code 1017 with a mode 11 FormatEvent; kind 22 does the same
                // with code 1009 and mode 13.
                ResultHandler events = imageTask.source.engine.resultHandler;
                EventStamp stamp = events.createEventStamp();
                Format format = (Format) this.first;
                RequestListener listener = (RequestListener) this.third;
                events.sendEvent(stamp, 1017, new FormatEvent(stamp, format, listener, 11));
                return;
            case 20:
                CueLoader cueLoader = (CueLoader) this.second;
                // Kind 20 stores an immutable copy of the cue list. first and last change only for
                // a non-empty list, so an empty list keeps the previous ones.
                ImmutableList resolved = ((ImmutableCollection)this.first).asList();
                ResultHandler emitter = cueLoader.resultHandler;
                Sink handler = emitter.sink;
                ConfigHolder state = emitter.config;
                state.cueList = ImmutableList.copyOf(resolved);
                if (!resolved.isEmpty()) {
                    state.first = (LoadEventInfo)resolved.get(0);
                    LoadEventInfo endSeq = (LoadEventInfo)this.third;
                    state.last = endSeq;
                }
                // The player is created only once, on first use; every call then updates it with
                // the engine's current position.
                if (state.player == null) {
                    state.player = ConfigHolder.create(handler, state.cueList, state.first, state.sink);
                }
                state.update(((PlaybackEngine)handler).position());
                return;
            case 21:
                FormatHolder holder = (FormatHolder) this.second;
                // Kind 21 passes the exception in third to the router's handler, together with the
                // stream index and load info from the pair in first.
                ResultHandler errSink = ((EventRouter) holder.holder).handler;
                Pair<Integer, LoadEventInfo> streamInfo = (Pair) this.first;
                errSink.onError(streamInfo.first, streamInfo.second, (Exception)this.third);
                return;
            case 22:
                sendFormatEvent();
                return;
            default:
                // Any kind outside 0 to 22 reports a load error to the listener in first, using
                // the loader's id and info.
                LoaderCallbacks loader = (LoaderCallbacks) this.second;
                LoaderListener loaderListener = (LoaderListener)this.first;
                int index = loader.eventId;
                LoadEventInfo loadInfo = loader.info;
                Exception exception = (Exception)this.third;
                loaderListener.onLoadError(index, loadInfo, exception);
        }
    }

    /**
     * Runs off the main thread and accepts only https or local URLs. It does not follow redirects,
     * allows 8 s each for connecting and reading, and reads the body through a 65536-byte limit.
     * Any failure leaves the existing cache file as it was.
     */
    private final void fetchRemotePanes() {
        String url = (String) this.first;
        Context context = (Context) this.second;
        Runnable callback = (Runnable) this.third;
        HttpURLConnection connection = null;
        try {
            URL parsed = new URL(url);
            if (!"https".equals(parsed.getProtocol()) && !RemotePaneUtils.isLocalUrl(parsed)) {
                return;
            }
            connection = (HttpURLConnection) parsed.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("Accept", "application/json");
            // Any status other than 200, including a redirect, ends the fetch without touching the
            // cache.
            if (connection.getResponseCode() != 200) {
                return;
            }
            byte[] body;
            try (InputStream in = connection.getInputStream()) {
                body = RemotePaneUtils.readLimited(in, 65536);
            }
            JSONArray panes = new JSONObject(new String(body, StandardCharsets.UTF_8)).optJSONArray("panes");
            // validatePanes gets the current time in seconds and a two-slot array it may fill. A
            // missing panes field is validated as an empty array, and a null result stops before
            // anything is stored.
            String[] errors = new String[2];
            JSONArray validPanes = TextUtil.validatePanes(panes != null ? panes : new JSONArray(),
                    System.currentTimeMillis() / 1000L, errors);
            if (validPanes == null) {
                return;
            }
            RemotePaneUtils.onPanesFetched(context, panes, validPanes);
            // The cache keeps the source URL, the fetch time in milliseconds and only the
            // validated panes.
            JSONObject cached = new JSONObject().put("url", url).put("fetchedAt", System.currentTimeMillis())
                    .put("panes", validPanes);
            File file = new File(context.getFilesDir(), "remote-panes.json");
            // Writing to a .tmp sibling first means a partial write never overwrites the current
            // cache file.
            File tmp = new File(file.getPath() + ".tmp");
            try (FileOutputStream stream = new FileOutputStream(tmp)) {
                stream.write(cached.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Replace the cache atomically; drop the temp file if that fails
            if (!tmp.renameTo(file)) {
                tmp.delete();
            }
        } catch (Exception ignored) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Clears the shared fetching flag and posts the callback on every exit, including the
            // early returns above.
            RemotePaneUtils.fetching = false;
            new Handler(Looper.getMainLooper()).post(callback);
        }
    }

    private final void sendFormatEvent() {
        ImageLoadTask imageTask = (ImageLoadTask) this.second;
        ResultHandler events = imageTask.source.engine.resultHandler;
        EventStamp stamp = events.createEventStamp();
        // Same as kind 19, but with event code 1009 and FormatEvent mode 13.
        events.sendEvent(stamp, 1009, new FormatEvent(stamp, (Format) this.first, (RequestListener) this.third, 13));
    }
}
