/*
 * Builds and runs a full-screen office board that draws bots loaded from a JSON state file and
 * accepts typed or spoken commands. Each command is sorted by parseIntent into opening the board,
 * hiring a bot through a confirmation panel, or asking a question. A question goes either to a
 * PC-linked provider over LinkService, with the reply streamed back through onEvent and matched by
 * a random id, or to the configured webhook through askBot on a worker thread. officeState is kept
 * in step with the state file through a modification stamp, and a pending hire survives restarts
 * through preferences for up to a day. pendingId and activeAskId each block a second request while
 * one is in flight, and onCreate must build every view before reloadState and refreshUi touch
 * them.
 */
package com.dorravio.home;

import app.decoder.ActionCallback;

import app.config.ActionRunnable;
import app.config.MultiHandler;

import app.ui.OfficeAsk;

import app.ui.ServerRequestRunnable;
import app.ui.TvHelpers;
import app.ui.EventCallback;
import app.ui.LinkService;
import app.ui.ThemePalette;
import app.ui.VoiceInput;
import app.ui.Bot;
import app.ui.InitListener;
import app.ui.ProviderEntry;
import app.ui.DelayedTask;
import app.ui.UsageRecord;
import app.ui.GeocodeResult;
import app.ui.BotStore;
import app.ui.OfficeReplyTask;
import app.ui.LabeledValue;
import app.ui.StatusCallback;
import app.ui.FocusChangeListener;
import app.ui.SubmitOnEditorAction;
import app.ui.TvSettings;
import app.ui.OfficeClickListener;
import app.ui.OfficeIconView;
import app.ui.HttpStatusException;
import app.ui.HomeUtils;
import app.ui.ShipBoardView;
import app.ui.BackgroundTask3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that also receives LinkService events through EventCallback; it only gets them between
 * onStart and onStop, when it is registered as a listener.
 */
public class OfficeActivity extends Activity implements EventCallback {
    /**
     * Vendor keys a hire may name; a provider recognizer outside this set makes a hire fall back
     * to "grok".
     */
    public static final String[] PROVIDER_IDS = { "grok", "claude", "chatgpt" };
    /**
     * Converts density-independent units to pixels with rounding, e.g. density 1.5 makes dp(10)
     * return 15.
     */
    public final int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    public ThemePalette palette;
    public Typeface typeface;
    public ShipBoardView hireView;
    public TextView titleView, percentView, detailView, hireNameView, hireRoleView, emptyHint, statusView, providerLabel, providerLabelInline, providerSwitch, secondaryAction, overlayStatus;
    public View progressBar;
    public LinearLayout statsCard, costList, progressTrack, hirePanel;
    public EditText input, overlayInput;
    public FrameLayout overlay;
    /**
     * True between onResume and onPause, so hideOverlay only restarts the board animation while
     * the activity is in the foreground.
     */
    public boolean resumed;
    public TextToSpeech tts;
    /**
     * Volatile so that a write made from another thread is seen by speak on the UI thread.
     */
    public volatile boolean ttsReady;
    /**
     * Holds only the latest text requested before the speech engine was ready; each newer request
     * replaces the older one.
     */
    public String pendingSpeech;
    /**
     * Starts from an empty state so refreshUi can read the bot list before the state file has been
     * loaded.
     */
    public VoiceInput officeState = VoiceInput.createEmpty();
    public String hireName = "", hireRole = "", hireRequest = "";
    /**
     * Vendor key chosen for the hire currently shown in the confirmation panel;
     * updateProviderLabel reads it.
     */
    public String provider = "grok";
    /**
     * Hire that was requested but has not yet shown up in officeState; refreshUi clears it once
     * BotStore.matchesTarget reports a match.
     */
    public ProviderEntry pendingHire;
    public VoiceInput flow;
    /**
     * Starts at -1, which no computed stamp equals (a missing file gives 0), so the first reload
     * always reads the file.
     */
    public long lastFileStamp = -1;

    /**
     * The whole view tree is built in code here, and reloadState and updateHints run only after
     * every view they touch exists.
     */
    @Override public final void onCreate(Bundle s) {
        super.onCreate(s);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // When the office preference "enabled" is off or unset, a toast shows the feature
        // description and the activity closes before any view is created.
        if (!getPrefs(this).getBoolean("enabled", false)) {
            Toast.makeText(this, getString(R.string.grokbot_title) + ": " + getString(R.string.office_desc), Toast.LENGTH_LONG).show();
            finish(); return;
        }
        palette = ThemePalette.current();
        // Falls back to the monospace typeface if loading the app font throws for any reason.
        try { typeface = HomeUtils.getAppTypeface(this); } catch (Exception e) { typeface = Typeface.MONOSPACE; }
        // Clamped to at least 1 pixel so every width derived from it below stays positive.
        int screenWidth = Math.max(1, getResources().getDisplayMetrics().widthPixels);

        float density = getResources().getDisplayMetrics().density;
        int tileSize = HomeUtils.computeTileSize(density, screenWidth);

        FrameLayout root = new FrameLayout(this);
        root.setClipChildren(false);
        root.setClipToPadding(false);
        root.setBackgroundColor(ShipBoardView.shadeColor(-0.6f, palette.background));
        hireView = new ShipBoardView(this, palette, typeface);
        hireView.pendingLabel = getString(R.string.office_hiring);
        hireView.overflowFormat = getString(R.string.office_more_jobs);
        root.addView(hireView, new FrameLayout.LayoutParams(-1, -1));

        titleView = newTextView("", 22, palette.foreground, true);
        // The title is limited to one ellipsized line no wider than 70% of the screen, e.g. 1344
        // px on a 1920 px screen.
        titleView.setMaxLines(1); titleView.setEllipsize(TextUtils.TruncateAt.END); titleView.setMaxWidth(Math.max(1, Math.round(screenWidth * 0.7f)));
        root.addView(titleView, layoutParams(-2, Gravity.TOP | Gravity.START, 36, 24, 0, 0));

        LinearLayout stats = new LinearLayout(this);
        stats.setOrientation(LinearLayout.VERTICAL);
        stats.setPadding(dp(14), dp(10), dp(14), dp(10));
        stats.setBackground(roundedBackground(ThemePalette.withAlpha(0.9f, palette.background), ThemePalette.withAlpha(0.55f, palette.accent), 10, 2));
        percentView = newTextView("", 32, palette.foreground, true);
        stats.addView(percentView);
        progressTrack = new LinearLayout(this);
        progressTrack.setBackground(roundedBackground(ThemePalette.withAlpha(0.2f, palette.muted), 0, 6, 0));
        progressBar = new View(this);
        progressBar.setBackground(roundedBackground(palette.accent, 0, 6, 0));
        progressTrack.addView(progressBar, new LinearLayout.LayoutParams(0, dp(8)));
        stats.addView(progressTrack, new LinearLayout.LayoutParams(-1, dp(8)));
        detailView = newTextView("", 13, palette.muted, false);
        detailView.setPadding(0, dp(6), 0, 0);
        detailView.setMaxLines(3);
        detailView.setHorizontallyScrolling(false);
        stats.addView(detailView);
        costList = new LinearLayout(this);
        costList.setOrientation(LinearLayout.VERTICAL);
        stats.addView(costList);
        statsCard = stats;
        // The card's width comes from HomeUtils.computeFontSize, and its bottom margin below is
        // the same sum used for statusBottom, so both sit the same height above the command bar.
        FrameLayout.LayoutParams statsParams = layoutParams(HomeUtils.computeFontSize(density, screenWidth), Gravity.BOTTOM | Gravity.START, 36, 0, 0, 0);
        statsParams.bottomMargin = HomeUtils.scaleBySize(density, 36) + HomeUtils.scaleBySize(density, 56) + HomeUtils.scaleBySize(density, 12);
        root.addView(stats, statsParams);

        emptyHint = newTextView(getString(R.string.office_empty), 16, palette.foreground, false);
        emptyHint.setGravity(Gravity.CENTER); emptyHint.setPadding(dp(20), dp(16), dp(20), dp(16));
        emptyHint.setBackground(roundedBackground(ThemePalette.withAlpha(0.93f, palette.background), palette.accent, 10, 2));
        emptyHint.setHorizontallyScrolling(false);
        root.addView(emptyHint, layoutParams(tileSize, Gravity.CENTER, 0, 0, 0, 0));

        statusView = newTextView("", 15, palette.foreground, false);
        statusView.setPadding(dp(16), dp(10), dp(16), dp(10)); statusView.setMaxLines(4);
        statusView.setBackground(roundedBackground(ThemePalette.withAlpha(0.93f, palette.background), ThemePalette.withAlpha(0.5f, palette.accent), 10, 2));
        statusView.setVisibility(View.GONE); statusView.setHorizontallyScrolling(false); statusView.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams statusParams = layoutParams(tileSize, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0);
        int statusBottom = HomeUtils.scaleBySize(density, 36) + HomeUtils.scaleBySize(density, 56) + HomeUtils.scaleBySize(density, 12);
        // Right edge of the stats card in pixels; it is compared with the left edge of the
        // centered status box, which is (screenWidth - tileSize) / 2, e.g. 460 px for a 1920 px
        // screen and a 1000 px tile.
        int statsRight = HomeUtils.scaleBySize(density, 36) + HomeUtils.computeFontSize(density, screenWidth);
        // lift the status line above the stats card when the two would overlap
        if (statsRight + HomeUtils.scaleBySize(density, 12) > (screenWidth - tileSize) / 2) statusBottom += HomeUtils.scaleBySize(density, 100) + HomeUtils.scaleBySize(density, 12);
        statusParams.bottomMargin = statusBottom;
        root.addView(statusView, statusParams);

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL); bar.setClipChildren(false);
        input = createInput(getString(R.string.office_command_hint)); bar.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
        // Every chip gets an OfficeClickListener bound to this activity, with a different index
        // per chip.
        providerLabelInline = createChip(""); providerLabelInline.setOnClickListener(new OfficeClickListener(this, 0)); bar.addView(providerLabelInline);
        TextView voice = createChip("🎤 " + getString(R.string.voice_button)); voice.setOnClickListener(new OfficeClickListener(this, 1)); bar.addView(voice);
        root.addView(bar, layoutParams(tileSize, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 36));
        TextView hint = newTextView(getString(R.string.office_hint), 11, ThemePalette.withAlpha(0.6f, palette.muted), false);
        // The inner min always yields the 46% value, so the hint is at most 46% of the screen
        // wide, right-aligned over two lines.
        hint.setMaxWidth(Math.max(1, Math.min(Math.round(screenWidth * 0.6f), Math.round(screenWidth * 0.46f)))); hint.setMaxLines(2); hint.setGravity(Gravity.END); hint.setHorizontallyScrolling(false);
        root.addView(hint, layoutParams(-2, Gravity.BOTTOM | Gravity.END, 0, 0, 36, 12));

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(20), dp(18), dp(20), dp(18));
        panel.setBackground(roundedBackground(ThemePalette.withAlpha(0.96f, palette.background), palette.accent, 14, 2));
        TextView title = newTextView(getString(R.string.office_confirm), 20, palette.foreground, true);
        title.setMaxLines(2); title.setHorizontallyScrolling(false); panel.addView(title);
        panel.addView(createLabel(getString(R.string.office_name)));
        hireNameView = newTextView("", 17, palette.foreground, false);
        hireNameView.setMaxLines(2); hireNameView.setHorizontallyScrolling(false); panel.addView(hireNameView);
        panel.addView(createLabel(getString(R.string.office_role)));
        hireRoleView = newTextView("", 17, palette.foreground, false);
        hireRoleView.setMaxLines(3); hireRoleView.setHorizontallyScrolling(false); panel.addView(hireRoleView);
        panel.addView(createLabel(getString(R.string.office_provider)));
        LinearLayout providerRow = new LinearLayout(this); providerRow.setPadding(0, dp(4), 0, 0);
        providerSwitch = createChip(""); ((LinearLayout.LayoutParams) providerSwitch.getLayoutParams()).leftMargin = 0;
        providerSwitch.setOnClickListener(new OfficeClickListener(this, 2)); providerRow.addView(providerSwitch); panel.addView(providerRow);
        LinearLayout actions = new LinearLayout(this); actions.setGravity(Gravity.END); actions.setPadding(0, dp(16), 0, 0);
        TextView cancel = createChip(getString(R.string.office_cancel)); cancel.setOnClickListener(new OfficeClickListener(this, 3)); actions.addView(cancel);
        secondaryAction = createChip(getString(R.string.office_assign)); secondaryAction.setOnClickListener(new OfficeClickListener(this, 4)); actions.addView(secondaryAction);
        panel.addView(actions, new LinearLayout.LayoutParams(-1, -2));
        panel.setVisibility(View.GONE);
        hirePanel = panel;
        // Width is at least 360 scaled units or 28% of the screen, then capped at 48% of the
        // screen and at the screen minus 80 scaled units, and never below 1; e.g. on a 1920 px
        // screen 28% is 538 px and 48% is 922 px.
        int panelWidth = Math.max(HomeUtils.scaleBySize(density, 360), Math.round(screenWidth * 0.28f)); panelWidth = Math.min(panelWidth, Math.round(screenWidth * 0.48f)); panelWidth = Math.min(panelWidth, Math.max(1, screenWidth - HomeUtils.scaleBySize(density, 80))); panelWidth = Math.max(1, panelWidth);
        root.addView(panel, layoutParams(panelWidth, Gravity.TOP | Gravity.END, 0, 150, 60, 0));

        overlay = new FrameLayout(this);
        overlay.setBackgroundColor(ShipBoardView.shadeColor(-0.7f, palette.background));
        overlay.setClipChildren(false);
        overlay.setClipToPadding(false);
        LinearLayout menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.VERTICAL); menu.setGravity(Gravity.CENTER_HORIZONTAL);
        menu.setClipChildren(false);
        menu.setClipToPadding(false);
        OfficeIconView icon = new OfficeIconView(this, this);
        menu.addView(icon, new LinearLayout.LayoutParams(dp(200), dp(200)));
        TextView subtitle = newTextView("GrokBot Office", 34, palette.foreground, true);
        SpannableString spanned = new SpannableString("GrokBot Office");
        // Characters 8 to 14 are "Office", after the 8 characters of "GrokBot ", so only that word
        // takes the accent color.
        spanned.setSpan(new ForegroundColorSpan(palette.accent), 8, 14, 0);
        subtitle.setText(spanned); subtitle.setGravity(Gravity.CENTER); subtitle.setMaxLines(1); subtitle.setHorizontallyScrolling(false); subtitle.setIncludeFontPadding(false);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(-1, -2); subtitleParams.topMargin = dp(8); subtitleParams.bottomMargin = dp(28);
        menu.addView(subtitle, subtitleParams);

        LinearLayout overlayBar = new LinearLayout(this);
        overlayBar.setGravity(Gravity.CENTER_VERTICAL); overlayBar.setClipChildren(false);
        overlayInput = createInput(getString(R.string.office_ask) + "…"); overlayBar.addView(overlayInput, new LinearLayout.LayoutParams(0, -2, 1));

        providerLabel = createChip(""); providerLabel.setOnClickListener(new OfficeClickListener(this, 5)); overlayBar.addView(providerLabel);
        View voice2 = createChip("🎤"); voice2.setContentDescription(getString(R.string.voice_button));
        voice2.setOnClickListener(new OfficeClickListener(this, 6)); overlayBar.addView(voice2);
        TextView back = createChip(getString(R.string.back) + " ›"); back.setOnClickListener(new OfficeClickListener(this, 7)); overlayBar.addView(back);
        menu.addView(overlayBar, new LinearLayout.LayoutParams(-1, -2));
        overlayStatus = newTextView("", 16, palette.foreground, false);
        overlayStatus.setPadding(0, dp(20), 0, 0); overlayStatus.setGravity(Gravity.CENTER); overlayStatus.setMaxLines(3); overlayStatus.setHorizontallyScrolling(false);
        menu.addView(overlayStatus, new LinearLayout.LayoutParams(-1, -2));
        overlay.addView(menu, new FrameLayout.LayoutParams(tileSize, -2, Gravity.CENTER));
        root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        // Posted so it runs after the first layout pass, when subtitle and menu have been
        // measured.
        subtitle.post(new BackgroundTask3(this, subtitle, menu, 9));
        setContentView(root);

        // Restores a hire that was requested in an earlier session, stored as JSON with name,
        // role, time and a "before" count.
        String pendingRaw = getPrefs(this).getString("pending", "");
        long now = System.currentTimeMillis();
        String[] COLLOQUIAL = BotStore.palette;
        ProviderEntry pending = null;
        try {
            JSONObject p = new JSONObject(pendingRaw); long at = p.optLong("at");
            // The record is kept only if its time is no more than 86,400,000 ms (one day) in the
            // past and not in the future; a missing or malformed record throws and is ignored,
            // leaving no pending hire.
            if (now - at <= 86_400_000L && now >= at) {
                // Name and role are cut to 24 and 60 characters, the same limits used for hires
                // parsed from new commands.
                pending = new ProviderEntry(BotStore.cleanText(24, p.opt("name")), BotStore.cleanText(60, p.opt("role")), at, p.optInt("before"));
            }
        } catch (Exception ignored) {}
        pendingHire = pending;
        // The forced reload reads the state file even if its stamp matches, and refreshUi inside
        // it also resolves the restored pending hire.
        reloadState(true); updateHints();
        // The engine starts up asynchronously; until ttsReady is set, speak only stores the text
        // in pendingSpeech.
        tts = new TextToSpeech(this, new InitListener(2, this));
        overlayInput.requestFocus();
    }

    /**
     * Collects streamed answer chunks for the current PC ask until a chunk marked done arrives.
     */
    public final StringBuilder answerBuffer = new StringBuilder();
    /**
     * Id and mode of the request sent over LinkService; onEvent ignores any event whose id differs
     * from pendingId.
     */
    public String pendingId, pendingMode;
    /**
     * Id of the webhook request started by askBot; while it is set askBot refuses to start
     * another, and onBackPressed keeps the status visible.
     */
    public volatile String activeAskId;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted with a 90-second delay for every PC ask and removed by onEvent when the answer, an
     * error or a hire result arrives.
     */
    public final ActionRunnable askTimeout = new ActionRunnable(12, this);
    /**
     * resetInput only clears the overlay status and restores the command hint when this flag is
     * set.
     */
    public boolean inputActive;

    /**
     * Entry point for text from either input field; the cleaned text decides which flow runs.
     */
    public final void submit(String utterance) {
        // The text is cleaned and cut to 240 characters, and blank input returns at once, so
        // parseIntent never yields "none" here.
        final String text = BotStore.cleanText(240, utterance); if (text.isEmpty()) return;
        // The field that is cleared and loses the keyboard is the overlay field while the overlay
        // is shown, otherwise the bottom bar field.
        EditText field = overlay.getVisibility() == View.VISIBLE ? overlayInput : input; field.setText("");
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); if (imm != null) imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
        VoiceInput intent = parseIntent(text);
        // "open" hides the overlay and announces it, "hire" fills the confirmation panel, and
        // every other result, including "ask", is treated as a question.
        switch ((String) intent.prompt) {
            case "open" -> { statusView.setVisibility(View.GONE); hideOverlay(true); }
            case "hire" -> {
                if (overlay.getVisibility() == View.VISIBLE) hideOverlay(true);
                hireName = (String) intent.target; hireRole = (String) intent.listener; hireRequest = text;
                String[] current = currentProvider();
                // A hire that names no vendor takes the recognizer of the selected provider when
                // it is grok, claude or chatgpt, otherwise "grok"; a named vendor always wins,
                // e.g. "hire a Claude writer" picks "claude".
                provider = "grok".equals(intent.recognizer) ? Arrays.asList(PROVIDER_IDS).contains(current[2]) ? current[2] : "grok" : (String) intent.recognizer;
                // An empty name shows as a bracketed "any" label and an empty role as a dash.
                updateProviderLabel(); hireNameView.setText(((String) intent.target).isEmpty() ? "(" + getString(R.string.office_any) + ")" : (String) intent.target); hireRoleView.setText(((String) intent.listener).isEmpty() ? "—" : (String) intent.listener);
                statusView.setVisibility(View.GONE); hirePanel.setVisibility(View.VISIBLE); secondaryAction.requestFocus(); refreshUi();
            }
            default -> {
                if (overlay.getVisibility() == View.VISIBLE) hideOverlay(false);
                String[] current = currentProvider();
                if (!"grok".equals(current[0])) {
                    // Non-grok provider ids are "pc:" plus the label, so dropping the first three
                    // characters leaves the model label sent to the PC.
                    String model = current[0].substring(3);
                    // Only one PC ask may be outstanding, and none may start while a webhook ask
                    // is running; the text is dropped silently.
                    if (pendingId != null || activeAskId != null) return;
                    if (!LinkService.isPcConnected()) { showStatus(getString(R.string.live_not_connected)); return; }
                    // A random 64-bit value in hex serves as the request id that onEvent matches
                    // replies against.
                    String id = Long.toHexString(new SecureRandom().nextLong());
                    JSONObject r = new JSONObject();
                    try { r.put("id", id); } catch (Exception ignored) {} try { r.put("text", text); } catch (Exception ignored) {} String lang = MainActivity.currentLocaleTag(this); try { r.put("lang", lang); } catch (Exception ignored) {} try { r.put("provider", model); } catch (Exception ignored) {}
                    // Pending state is set before sending, so a reply that arrives early still
                    // finds its id; the 90-second timeout is armed at the same moment.
                    pendingId = id; pendingMode = "ask"; answerBuffer.setLength(0); showStatus(getString(R.string.ask_status_thinking)); input.setHint(R.string.ask_status_thinking); handler.postDelayed(askTimeout, 90_000);
                    StatusCallback callback = new StatusCallback(this, id, 0);
                    LinkService connection = LinkService.instance;
                    // The connection is checked again here; when it dropped in between, the
                    // callback receives "not_connected" directly instead of the request being
                    // queued.
                    if (connection != null && LinkService.isPcConnected()) LinkService.executor.execute(new ServerRequestRunnable(connection, r, callback, 0)); else callback.accept("not_connected");
                } else {
                    // Grok asks go to the webhook with the names of all bots in the current state.
                    VoiceInput state = officeState;
                    JSONObject request = new JSONObject();
                    try { request.put("action", "ask"); } catch (Exception ignored) {}
                    JSONArray bots = BotStore.toNameArray(state);
                    try { request.put("bots", bots); } catch (Exception ignored) {}
                    askBot(new OfficeAsk(text, request), false, null);
                }
            }
        }
    }

    /**
     * Handles LinkService events for the one outstanding PC request; every branch that finishes
     * the request clears pendingId and removes the timeout.
     */
    @Override public final void onEvent(String type, JSONObject p) {
        // Events with no pending request or a different id are dropped, which also discards late
        // replies after a timeout or a new request.
        if (pendingId == null || !pendingId.equals(p.optString("id"))) return;
        if ("answer".equals(type) && "ask".equals(pendingMode)) {
            // Chunks accumulate until one carries done=true; partial answers are not shown.
            answerBuffer.append(p.optString("text", "")); if (!p.optBoolean("done")) return;
            // A "final" field takes precedence over the collected chunks; if it is present but
            // empty, the buffer is shown instead, and an empty result hides the status.
            String finalText = p.optString("final", answerBuffer.toString()); pendingId = null; handler.removeCallbacks(askTimeout); input.setHint(R.string.office_command_hint); showStatus(finalText.isEmpty() ? answerBuffer.toString() : finalText);
        } else if ("answer_error".equals(type) && "ask".equals(pendingMode)) {
            // The error text prefers "message", then "error", and finally the literal "error".
            pendingId = null; handler.removeCallbacks(askTimeout); input.setHint(R.string.office_command_hint); String error = p.optString("message", ""); showStatus(error.isEmpty() ? p.optString("error", "error") : error);
        } else if ("office_hire_result".equals(type) && "hire".equals(pendingMode)) {
            // Hire results are only accepted while the pending mode is "hire".
            pendingId = null; handler.removeCallbacks(askTimeout); JSONObject bot = p.optJSONObject("bot");
            // A successful hire merges the returned bot into the state under "hired" and saves it,
            // which writes the file and redraws.
            if (p.optBoolean("ok") && bot != null) {
                String name = BotStore.cleanText(24, bot.optString("name")); pendingHire = null;
                VoiceInput state = officeState; JSONObject change = new JSONObject(); try { change.put("hired", bot); } catch (Exception ignored) {}
                saveState(BotStore.mergeState(state, change)); showStatus(getString(R.string.office_hired, name));
            } else { pendingHire = null; refreshUi(); String err = p.optString("message", ""); showStatus(err.isEmpty() ? p.optString("error", "error") : err); }
        }
    }

    /**
     * With true it also speaks the acknowledgement; the board animates again only if the activity
     * is resumed, and focus moves to the bottom bar field.
     */
    public final void hideOverlay(boolean focusMenu) { if (focusMenu) speak(getString(R.string.office_nav_received)); overlay.setVisibility(View.GONE); hireView.setAnimating(resumed); input.requestFocus(); refreshUi(); }
    /**
     * Maps the vendor key to a display name, with "Grok Bot" for anything that is neither claude
     * nor chatgpt.
     */
    public final void updateProviderLabel() { String name = "claude".equals(provider) ? "Claude" : "chatgpt".equals(provider) ? "ChatGPT" : "Grok Bot"; providerSwitch.setText(buildProviderSpan(provider, name + " ▸")); }

    /**
     * Refreshes both provider chips and the overlay hint from the selected provider entry.
     */
    public final void updateHints() {
        String[] p = currentProvider(); providerLabel.setText(buildProviderSpan(p[2], p[1])); providerLabelInline.setText(buildProviderSpan(p[2], p[1]));
        // For a non-grok provider the word GrokBot in the ask hint is replaced by the provider's
        // display name.
        overlayInput.setHint("grok".equals(p[0]) ? getString(R.string.office_ask) + "…" : getString(R.string.office_ask).replace("GrokBot", p[1]) + "…");
    }

    /**
     * Advances the stored provider to the next entry and wraps to the first, e.g. with three
     * entries and the current one at index 2, index 0 is stored.
     */
    public final void switchProvider() { ArrayList<String[]> options = listProviders(); String current = currentProvider()[0]; int i = 0; while (i < options.size() && !options.get(i)[0].equals(current)) i++; getPrefs(this).edit().putString("provider", options.get((i + 1) % options.size())[0]).apply(); updateHints(); }

    /**
     * Starts a webhook ask on a background thread; office marks an ask made from the board and
     * suppresses the thinking status, and callback, if given, is told when no request could start.
     */
    public final void askBot(final OfficeAsk intent, final boolean office, final MultiHandler callback) {
        // Only one webhook ask may run; further calls return without notifying the callback.
        if (activeAskId != null) return;
        SharedPreferences setup = getSharedPreferences("grokbot_direct", 0);
        final String url = setup.getString("url", "");
        final String key = setup.getString("key", "");

        // Without a configured webhook the user sees a status and the callback is reset with
        // false, so it does not wait for a reply.
        if (!GrokbotDirectActivity.isWebhookConfigured(this)) {
            showStatus(getString(R.string.grokbot_not_configured));
            if (callback != null) callback.resetPending(false);
            return;
        }
        final String id = TvHelpers.randomToken(new SecureRandom());
        final String riplyTopic = GrokbotDirectActivity.getOrCreateTopic(this);
        // Only the first two characters of the locale tag are sent, e.g. "en-US" becomes "en".
        final String lang = MainActivity.currentLocaleTag(this).substring(0, 2);

        PackageManager pm = getPackageManager();
        ArrayList<String> apps = new ArrayList<String>();
        HashSet<String> seen = new HashSet<String>();
        // Launchable apps are collected from both the TV launcher and the ordinary launcher
        // categories.
        String[] categories = { Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER };
        for (int ci = 0; ci < categories.length; ++ci) {
            Intent query = new Intent(Intent.ACTION_MAIN).addCategory(categories[ci]);
            List<ResolveInfo> matches = pm.queryIntentActivities(query, 0);
            if (matches == null) continue;
            for (int i = 0; i < matches.size(); ++i) {
                ResolveInfo info = matches.get(i);
                // This app's own activities are skipped.
                if (info.activityInfo == null || getPackageName().equals(info.activityInfo.packageName)) continue;
                // Deduplicated by package name, so a package listed under both categories adds its
                // label only once.
                if (seen.add(info.activityInfo.packageName)) apps.add(String.valueOf(info.loadLabel(pm)));
            }
        }
        String serverUrl = TvHelpers.normalizeServer(setup.getString("server", ""));
        String ntfyToken = setup.getString("ntfy_token", "");
        // Set before the thread starts, so a second call arriving in the meantime is refused by
        // the guard above.
        activeAskId = id;
        if (!office) showStatus(getString(R.string.ask_status_thinking));
        input.setHint(R.string.ask_status_thinking);
        // OfficeReplyTask receives everything it needs as arguments and runs on a thread named
        // "office-ask".
        new Thread(new OfficeReplyTask(this, url, key, intent, lang, riplyTopic, id, apps, serverUrl, ntfyToken, callback),
                "office-ask").start();
    }

    /**
     * Turns an utterance into a VoiceInput whose prompt is "none", "open", "hire" or "ask"; for
     * hires it also carries name, role and vendor.
     */
    private VoiceInput parseIntent(String raw) {
        String utterance = BotStore.cleanText(240, raw);
        if (utterance.isEmpty()) return new VoiceInput("none");
        // A hire phrase wins over every other reading of the text.
        if (BotStore.hirePattern.matcher(utterance).find()) {
            Matcher named = BotStore.namePattern.matcher(utterance);
            String name = named.find() ? named.group(1) : "";
            // The name and the hire phrase are each replaced by a space, so the words around them
            // do not run together.
            String stripped = BotStore.hirePattern.matcher(BotStore.namePattern.matcher(utterance).replaceFirst(" ")).replaceFirst(" ");
            // A greeting and a role lead-in are removed, then trailing spaces and . ! ? are
            // trimmed from the end.
            String role = BotStore.rolePattern.matcher(BotStore.greetingPattern.matcher(stripped).replaceFirst(" ")).replaceFirst("").replaceAll("[\\s.!?]+$", "");
            String recognizer = BotStore.claudePattern.matcher(utterance).find() ? "claude" : BotStore.gptPattern.matcher(utterance).find() ? "chatgpt" : "grok";
            // When a vendor was named, vendor words are removed from the role along with a leading
            // lead-in, and spaces are collapsed, so the role keeps only the job itself.
            if (!"grok".equals(recognizer)) role = BotStore.leadInPattern.matcher(BotStore.vendorPattern.matcher(role).replaceAll(" ")).replaceFirst("").replaceAll("\\s+", " ").trim();
            return new VoiceInput("hire", name, BotStore.cleanText(60, role), recognizer);
        }
        // Text counts as "open" only when it matches the office pattern, is shorter than 60
        // characters and does not end in a question mark; everything else is "ask".
        return BotStore.officePattern.matcher(utterance).find() && utterance.length() < 60 && !utterance.matches(".*\\?\\s*$") ? new VoiceInput("open") : new VoiceInput("ask");
    }

    /**
     * Returns the entry whose id matches the stored provider, or the built-in grok entry when the
     * stored id is no longer offered.
     */
    public final String[] currentProvider() { ArrayList<String[]> list = listProviders(); String stored = getPrefs(this).getString("provider", "grok"); for (String[] item : list) if (item[0].equals(stored)) return item; return list.get(0); }

    /**
     * Each entry is {id, display name, vendor key}; the built-in grok entry is always first, and
     * PC providers are added only while the PC is connected.
     */
    public final ArrayList<String[]> listProviders() {
        ArrayList<String[]> list = new ArrayList<String[]>(); list.add(new String[] { "grok", "Grok Bot", "grok" });
        if (!LinkService.isPcConnected()) return list;
        for (LabeledValue option : TvSettings.loadCached(this).aiProviders) {
            // The PC's own grok-bot entry is skipped, and once the list holds more than 16 entries
            // the rest are skipped, so at most 17 entries exist.
            if ("grok-bot".equals(option.label) || list.size() > 16) continue;
            // The vendor key comes from the provider hint when one is present, otherwise from
            // keywords in the hint and label, e.g. a label containing "openai" maps to chatgpt,
            // and finally from the label itself.
            String display = option.label, argument = "pc:" + display, plain = ((option.hint != null ? option.hint : "") + " " + (display != null ? display : "")).toLowerCase(Locale.ROOT), recognizer = option.hint != null && !option.hint.isEmpty() ? BotStore.providerKey(option.hint) : plain.contains("claude") || plain.contains("anthropic") ? "claude" : plain.contains("codex") || plain.contains("openai") || plain.contains("gpt") ? "chatgpt" : plain.contains("grok") || plain.contains("xai") ? "grok" : BotStore.providerKey(display);
            list.add(new String[] { argument, option.value, recognizer });
        }
        return list;
    }

    /**
     * Single-line field whose keyboard action is Send; SubmitOnEditorAction handles that action,
     * and focus changes restyle it.
     */
    public final EditText createInput(String hint) {
        final EditText view = new EditText(this); view.setSingleLine(true); view.setHint(hint); view.setTextColor(palette.foreground); view.setHintTextColor(ThemePalette.withAlpha(0.7f, palette.muted)); view.setTypeface(typeface); view.setTextSize(17); view.setPadding(dp(18), dp(10), dp(18), dp(10)); view.setImeOptions(EditorInfo.IME_ACTION_SEND); styleFocus(view, false);
        view.setOnFocusChangeListener(new FocusChangeListener(this, 0));
        view.setOnEditorActionListener(new SubmitOnEditorAction(this, view));
        return view;
    }

    /**
     * Focusable, clickable pill with a 10 dp left gap; callers that do not want the gap reset
     * leftMargin on the returned params.
     */
    public final TextView createChip(String text) { TextView view = newTextView(text, 16, palette.foreground, true); view.setFocusable(true); view.setClickable(true); view.setPadding(dp(16), dp(10), dp(16), dp(10)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2); params.leftMargin = dp(10); view.setLayoutParams(params); styleFocus(view, false); view.setOnFocusChangeListener(new FocusChangeListener(this, 1)); return view; }

    public final TextView createLabel(String text) { TextView view = newTextView(text, 13, palette.muted, false); view.setPadding(0, dp(10), 0, 0); return view; }

    public final TextView newTextView(String text, int size, int color, boolean bold) { TextView view = new TextView(this); view.setText(text); view.setTextSize(size); view.setTextColor(color); view.setTypeface(typeface, bold ? Typeface.BOLD : Typeface.NORMAL); return view; }

    /**
     * Width is in pixels or a layout constant, while the four margins are in dp and converted
     * here; height always wraps the content.
     */
    public final FrameLayout.LayoutParams layoutParams(int width, int gravity, int left, int top, int right, int bottom) { FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(width, -2, gravity); p.setMargins(dp(left), dp(top), dp(right), dp(bottom)); return p; }

    /**
     * Focused chips fill with the accent color and switch to background-colored text; input fields
     * keep their normal fill and only get an accent border.
     */
    public final void styleFocus(View view, boolean focused) { boolean field = view instanceof EditText; int fill = focused && !field ? palette.accent : ThemePalette.withAlpha(0.94f, palette.background); view.setBackground(roundedBackground(fill, focused ? palette.accent : ThemePalette.withAlpha(0.35f, palette.muted), 40, focused ? 3 : 2)); if (view instanceof TextView && !field) ((TextView) view).setTextColor(focused ? palette.background : palette.foreground); }

    /**
     * Stroke width and radius are in dp; a stroke width of 0 draws no border.
     */
    public final GradientDrawable roundedBackground(int fill, int stroke, int radius, int strokeWidth) { GradientDrawable d = new GradientDrawable(); d.setColor(fill); if (strokeWidth > 0) d.setStroke(dp(strokeWidth), stroke); d.setCornerRadius(dp(radius)); return d; }

    /**
     * Redraws everything that depends on officeState, pendingHire and panel visibility; every
     * change to state or to status, panel or overlay visibility ends here.
     */
    public final void refreshUi() {
        // The pending hire is resolved once the loaded state contains the bot it was waiting for.
        if (pendingHire != null && BotStore.matchesTarget(officeState, pendingHire)) {
            // Cleared before showStatus below, because showStatus calls refreshUi again and this
            // branch must not run twice.
            String hiredName = pendingHire.name; pendingHire = null; getPrefs(this).edit().remove("pending").apply();
            List<Bot> bots = (List<Bot>) officeState.target;
            // A case-insensitive name match wins, and the last matching bot is taken; with no name
            // or no match the newest bot is announced.
            Bot hired = null; for (Bot item : bots) if (!hiredName.isEmpty() && item.name.equalsIgnoreCase(hiredName)) hired = item; if (hired == null && !bots.isEmpty()) hired = bots.get(bots.size() - 1); if (hired != null) showStatus(getString(R.string.office_bot_joined, hired.name));
        }
        // The placeholder that was being drawn is remembered before the board receives the new
        // state and pending hire.
        ProviderEntry reservedBefore = hireView.pendingItem; hireView.itemStore = officeState == null ? VoiceInput.createEmpty() : officeState; hireView.pendingItem = pendingHire;
        // Only runs when a placeholder was drawn on the previous pass and the hire has just
        // resolved.
        if (reservedBefore != null && pendingHire == null) {
            // hand the placeholder's animation start over to the bot that replaced it
            Float pendingStart = hireView.animStarts.remove("__pending"); Bot resolved = null; String createdName = reservedBefore.name;
            List<Bot> placed = (List<Bot>) hireView.itemStore.target;
            for (Bot item : placed) if (!createdName.isEmpty() && item.name.equalsIgnoreCase(createdName)) resolved = item;
            // An unnamed hire is matched to the newest bot only if the list grew past the count
            // stored when the hire began, e.g. a count of 3 and four bots picks the fourth.
            if (resolved == null && createdName.isEmpty() && placed.size() > reservedBefore.version) resolved = placed.get(placed.size() - 1);
            if (resolved != null && pendingStart != null) hireView.animStarts.put(resolved.id, pendingStart);
        }
        hireView.invalidate();
        // The title reads "GrokBot Office" followed by a muted bot count, using the singular
        // string when the count is 1.
        int count = ((List<Bot>) officeState.target).size(); SpannableStringBuilder title = new SpannableStringBuilder("GrokBot "); int start = title.length(); title.append("Office"); title.setSpan(new ForegroundColorSpan(palette.accent), start, title.length(), 0); start = title.length(); title.append("  · " + (count == 1 ? getString(R.string.office_count_one) : getString(R.string.office_count, count))); title.setSpan(new ForegroundColorSpan(palette.muted), start, title.length(), 0); titleView.setText(title);
        // The card is hidden only when there is neither a budget summary nor any usage record; the
        // percent, bar and detail views depend only on the summary.
        statsCard.setVisibility(officeState.listener == null && ((List<UsageRecord>) officeState.recognizer).isEmpty() ? View.GONE : View.VISIBLE); percentView.setVisibility(officeState.listener == null ? View.GONE : View.VISIBLE); progressTrack.setVisibility(officeState.listener == null ? View.GONE : View.VISIBLE); detailView.setVisibility(officeState.listener == null ? View.GONE : View.VISIBLE);
        costList.removeAllViews(); for (UsageRecord usage : (List<UsageRecord>) officeState.recognizer) {
            // Each row shows the vendor name in its color, the amount with two decimals, and the
            // total with none when it is positive, e.g. 3.456 of 50 appears as 3.46 / 50.
            int color = Color.parseColor(BotStore.providerColor(usage.name)); SpannableStringBuilder line = new SpannableStringBuilder(usage.name); line.setSpan(new ForegroundColorSpan(color), 0, line.length(), 0); line.setSpan(new StyleSpan(Typeface.BOLD), 0, line.length(), 0); line.append(" ").append(usage.code).append(String.format(Locale.ROOT, "%.2f", usage.amount)); if (usage.total > 0) line.append(" / ").append(usage.code).append(String.format(Locale.ROOT, "%.0f", usage.total)); int labelStart = line.length(); line.append(" ").append(getString(R.string.budget_spent)); line.setSpan(new ForegroundColorSpan(palette.muted), labelStart, line.length(), 0);
            TextView row = newTextView("", 13, palette.foreground, false); row.setText(line); row.setPadding(0, dp(8), 0, 0); costList.addView(row);
            if (usage.percentage >= 0) {
                LinearLayout track = new LinearLayout(this); track.setBackground(roundedBackground(ThemePalette.withAlpha(0.2f, palette.muted), 0, 4, 0));
                View fill = new View(this); fill.setBackground(roundedBackground(color, 0, 4, 0));
                int maxWidth = Math.max(dp(80), HomeUtils.computeFontSize(getResources().getDisplayMetrics().density, getResources().getDisplayMetrics().widthPixels) - dp(28));
                // The bar fills percentage/100 of the usable width, e.g. 25% of 400 px is 100 px;
                // a negative percentage adds no bar at all.
                track.addView(fill, new LinearLayout.LayoutParams(Math.round(maxWidth * (float) usage.percentage / 100f), dp(5)));
                LinearLayout.LayoutParams trackParams = new LinearLayout.LayoutParams(-1, dp(5)); trackParams.topMargin = dp(3); costList.addView(track, trackParams);
            }
        }
        GeocodeResult status = (GeocodeResult) officeState.listener;
        if (status != null) {
            // Whole values drop the decimal, so 42.0 shows as "42%" while 42.5 stays "42.5%".
            percentView.setText((status.latitude == Math.rint(status.latitude) ? String.valueOf((long) status.latitude) : String.valueOf(status.latitude)) + "%");
            int maxWidth = Math.max(dp(80), HomeUtils.computeFontSize(getResources().getDisplayMetrics().density, getResources().getDisplayMetrics().widthPixels) - dp(28));
            // The fill is capped at 100%, so overspending never draws past the track.
            progressBar.setLayoutParams(new LinearLayout.LayoutParams(Math.round(maxWidth * (float) Math.min(100, status.latitude) / 100f), dp(8)));
            // An empty label falls back to the home string, and the remaining-budget suffix
            // appears only when a code is present.
            detailView.setText((status.label.isEmpty() ? getString(R.string.home) : status.label) + (status.code.isEmpty() ? "" : " · " + getString(R.string.budget_left, status.code)));
        }
        // The empty hint shows only when nothing else occupies the center: no overlay, no bots, no
        // pending hire, no open panel and no status.
        emptyHint.setVisibility(overlay.getVisibility() == View.VISIBLE || count != 0 || pendingHire != null || hirePanel.getVisibility() == View.VISIBLE || statusView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * With force false the file is read only when its stamp has changed since the last read or
     * write.
     */
    public final void reloadState(boolean force) {
        // The stamp is the modification time XOR the file length, a cheap change marker; a missing
        // file gives 0.
        File f = getStateFile(this); long stamp = f.isFile() ? f.lastModified() ^ f.length() : 0; if (!force && stamp == lastFileStamp) return; lastFileStamp = stamp; officeState = BotStore.loadState(f); refreshUi();
    }

    /**
     * Speaks only when the "speak" preference is on (default on); QUEUE_FLUSH cuts off any speech
     * still playing.
     */
    public final void speak(String text) { if (!GrokbotDirectActivity.prefs(this).getBoolean("speak", true)) return; if (ttsReady && tts != null) tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "office"); else pendingSpeech = text; }
    /**
     * Empty text hides the status; the overlay copy is updated only while the overlay is visible.
     */
    public final void showStatus(String text) { statusView.setText(text); statusView.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE); if (overlay.getVisibility() == View.VISIBLE) overlayStatus.setText(text); if (!text.isEmpty()) speak(text); refreshUi(); }
    /**
     * Memory is updated first and the stamp is recorded after writing, so the next reloadState
     * does not re-read this write; a failed write is ignored and the UI still redraws.
     */
    public final void saveState(VoiceInput s) { officeState = s; try { BotStore.saveState(getStateFile(this), s); File f = getStateFile(this); lastFileStamp = f.lastModified() ^ f.length(); } catch (Exception ignored) {} refreshUi(); }
    /**
     * The voice flow is created on first use and reused on later calls.
     */
    public final void startFlow() { if (flow == null) flow = new VoiceInput(this, getString(R.string.office_ask), new ActionCallback(8, this)); flow.checkPermissionAndStart(); }
    /**
     * Forwards results to the voice flow, which is only present once startFlow has run.
     */
    @Override public final void onActivityResult(int r, int c, Intent d) { super.onActivityResult(r, c, d); if (flow != null) flow.onActivityResult(r, c, d); }
    @Override public final void onRequestPermissionsResult(int r, String[] p, int[] g) { super.onRequestPermissionsResult(r, p, g); if (flow != null) flow.onPermissionResult(r, g); }
    /**
     * A printable key pressed while neither field has focus and the hire panel is closed is typed
     * into the active field; search and voice-assist keys start voice input, and the red, yellow
     * and blue keys open other screens on first press only.
     */
    @Override public final boolean dispatchKeyEvent(KeyEvent e) { EditText field = overlay == null ? null : overlay.getVisibility() == View.VISIBLE ? overlayInput : input; if (field != null && !field.hasFocus() && hirePanel.getVisibility() != View.VISIBLE && e.getAction() == KeyEvent.ACTION_DOWN && e.isPrintingKey() && e.getUnicodeChar() != 0) { field.requestFocus(); field.append(String.valueOf((char) e.getUnicodeChar())); return true; } if (e.getAction() == KeyEvent.ACTION_DOWN && (e.getKeyCode() == KeyEvent.KEYCODE_SEARCH || e.getKeyCode() == KeyEvent.KEYCODE_VOICE_ASSIST)) { startFlow(); return true; } if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) { int key = e.getKeyCode(); if (key == KeyEvent.KEYCODE_PROG_RED) { startActivity(LiveActivity.replayIntent(this, false)); return true; } if (key == KeyEvent.KEYCODE_PROG_YELLOW) { startActivity(SkillsActivity.createIntent(this, "")); return true; } if (key == KeyEvent.KEYCODE_PROG_BLUE) { startActivity(LiveActivity.replayIntent(this, true)); return true; } } return super.dispatchKeyEvent(e); }

    /**
     * Back closes the hire panel first, then a status that no request is waiting on, and only then
     * leaves the activity.
     */
    @Override public final void onBackPressed() { if (hirePanel != null && hirePanel.getVisibility() == View.VISIBLE) { hirePanel.setVisibility(View.GONE); input.requestFocus(); refreshUi(); } else if (statusView != null && statusView.getVisibility() == View.VISIBLE && activeAskId == null && pendingId == null) { statusView.setVisibility(View.GONE); refreshUi(); } else super.onBackPressed(); }
    /**
     * The board animates only while the overlay is hidden, and the status poller is queued on
     * every resume.
     */
    @Override public final void onResume() { super.onResume(); resumed = true; if (hireView != null) { handler.post(statusPoller); hireView.setAnimating(overlay.getVisibility() != View.VISIBLE); } }
    /**
     * Stops polling and animation and tears down any voice recognizer before the activity leaves
     * the foreground.
     */
    @Override public final void onPause() { resumed = false; handler.removeCallbacks(statusPoller); if (hireView != null) hireView.setAnimating(false); resetInput(); super.onPause(); }
    /**
     * LinkService events reach onEvent only while this registration lasts, up to onStop.
     */
    @Override public final void onStart() { super.onStart(); LinkService.addListener(this); }
    @Override public final void onStop() { LinkService.removeListener(this); super.onStop(); }
    @Override public final void attachBaseContext(Context b) { super.attachBaseContext(TvSettings.localizedContext(b)); }
    /**
     * Clearing both request ids makes any later reply or callback find no matching request, and
     * every posted runnable, including the timeout and poller, is removed.
     */
    @Override public final void onDestroy() { activeAskId = null; pendingId = null; handler.removeCallbacksAndMessages(null); if (tts != null) { tts.shutdown(); tts = null; } super.onDestroy(); }

    /**
     * Destroys the recognizer and, if voice input was active, clears the overlay status and
     * restores the command hint.
     */
    public final void resetInput() {
        if (flow != null) flow.destroyRecognizer();
        if (inputActive) { inputActive = false; if (overlayStatus != null) overlayStatus.setText(""); if (input != null) input.setHint(R.string.office_command_hint); }
    }
    public final DelayedTask statusPoller = new DelayedTask(9, this);

    /**
     * Private preferences holding "enabled", "provider" and the "pending" hire record.
     */
    public static SharedPreferences getPrefs(Context c) { return c.getSharedPreferences("office", Context.MODE_PRIVATE); }
    /**
     * The state lives in the app's external files directory, or in internal storage when that
     * directory is unavailable.
     */
    public static File getStateFile(Context c) { File d = c.getExternalFilesDir(null); return new File(d == null ? c.getFilesDir() : d, "dorravio-office.json"); }
    /**
     * The leading diamond, character 0, takes the vendor's color, and the label follows in the
     * view's own color.
     */
    public static SpannableStringBuilder buildProviderSpan(final String provider, final String label) { SpannableStringBuilder span = new SpannableStringBuilder("◆ "); span.setSpan(new ForegroundColorSpan(Color.parseColor(BotStore.providerColor(provider))), 0, 1, 0); span.append(label); return span; }
    /**
     * A context that is not an activity needs FLAG_ACTIVITY_NEW_TASK for Android to start an
     * activity from it.
     */
    public static void launch(Context context) { Intent intent = new Intent(context, OfficeActivity.class); if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); context.startActivity(intent); }

    /**
     * Blocking POST; it must run off the main thread, because Android forbids network access on
     * it.
     */
    public static void postJson(String url, LinkedHashMap<String, String> h, String body) throws IOException, HttpStatusException {
        // Connect and read time out after 10 and 20 seconds; caller headers are set before the
        // fixed User-Agent, which replaces any given one, and a status outside 200 to 299 throws
        // HttpStatusException.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(); try { conn.setConnectTimeout(10000); conn.setReadTimeout(20000); conn.setRequestMethod("POST"); conn.setDoOutput(true); for (Map.Entry<String, String> e : h.entrySet()) conn.setRequestProperty(e.getKey(), e.getValue()); conn.setRequestProperty("User-Agent", "DorraVio-office"); try (OutputStream stream = conn.getOutputStream()) { stream.write(body.getBytes(StandardCharsets.UTF_8)); } int code = conn.getResponseCode(); if (code < 200 || code > 299) throw new HttpStatusException(code); } finally { conn.disconnect(); }
    }
}
