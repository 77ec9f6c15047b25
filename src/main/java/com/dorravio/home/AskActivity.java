/*
 * Runs an on-screen command console that sends each typed, spoken or button-picked command to a
 * connected PC through LinkService and shows the replies in a colored transcript. execute builds a
 * JSON request tagged with a random id, records it in pendingRequestId and queues it on the
 * service executor. onEvent accepts only messages carrying that id, gathers streamed answer text
 * in pendingText and posts typeTask to move it onto the screen, and finishAnswer closes the answer
 * and may speak it. Only one command is in flight at a time, and a task posted 90 seconds after
 * sending is cancelled once the answer finishes or fails.
 */
package com.dorravio.home;

import app.config.MultiHandler;
import app.ui.ActionClickListener;
import app.ui.AskMenuAction;
import app.ui.ContextMenuPopup;
import app.ui.DelayedTask;
import app.ui.EditorActionHandler;
import app.ui.EventCallback;
import app.ui.FocusIndicatorDrawable;
import app.ui.FocusListener;
import app.ui.FramedLabel;
import app.ui.InitListener;
import app.ui.InputResultConsumer;
import app.ui.LinkService;
import app.ui.MenuBuilder;
import app.ui.RunnableClickListener;
import app.ui.ServerRequestRunnable;
import app.ui.ThemePalette;
import app.ui.VoiceInput;
import app.ui.VoiceResultSink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * "DorraVio Ask": a terminal on the TV for the PC. A typed, spoken or picked command goes to the
 * PC over the link ("ask", ServerRequestRunnable kind 0); its answer streams back as "answer"
 * chunks (the last one marked done) or "answer_error", and is typed out (DelayedTask kind 1), and
 * spoken when speech is on. The buttons run AskMenuAction: themes menu, web menu, talk, Grok Bot,
 * close. Extras: "cmd" runs a command at once, "voice" starts voice input.
 */
public class AskActivity extends VoiceChatActivity implements EventCallback, VoiceResultSink {
    public static final int DEFAULT_MODE = 0;

    /**
     * Starts this screen from any context; Android requires FLAG_ACTIVITY_NEW_TASK when the caller
     * is not an Activity, such as a service.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, AskActivity.class);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The theme after the current one in the theme list (wrapping), or null when there is none. */
    public static String nextThemeName(Context context) {
        // Example: with names [a, b, c] and current theme c, the match is at index 2 and (2 + 1) %
        // 3 gives a. A current name missing from the list also falls back to the first entry.
        String[] names = ThemePalette.listThemeNames(context);
        if (names.length == 0) return null;
        String current = ThemePalette.current().name;
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(current)) return names[(i + 1) % names.length];
        }
        return names[0];
    }

    // State
    public final SecureRandom random = new SecureRandom();
    /**
     * Views built in onCreate; they stay null until then, so no other method may run before it.
     */
    public FramedLabel terminalView;
    public ScrollView outputScroll;
    public TextView outputView;
    public EditText inputField;
    public ContextMenuPopup popupMenu;
    public TextToSpeech tts;
    public boolean speakEnabled;
    // The whole transcript, and the answer text still to be typed out.
    public final SpannableStringBuilder transcript = new SpannableStringBuilder();
    public final StringBuilder pendingText = new StringBuilder();
    /**
     * True while typeTask is posted, so a burst of answer chunks posts it only once.
     */
    public boolean flushScheduled;
    // Where the answer being typed starts in the transcript; -1 while none.
    public int outputStart = -1;
    /**
     * Posted on outputView to type out pendingText. It is removed in execute and onDestroy, so it
     * must always be posted on that view.
     */
    public final DelayedTask typeTask = new DelayedTask(1, this);
    /**
     * Posted on outputView 90 seconds after a command is sent, and removed when the answer is done
     * or fails.
     */
    public final AskMenuAction timeoutTask = new AskMenuAction(this, 10);
    // The id of the command waiting for its answer; null when none.
    public String pendingRequestId;
    // The bot the commands go to ("" = the PC's default).
    public String selectedBot = "";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemePalette theme = ThemePalette.current();
        float density = getResources().getDisplayMetrics().density;
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackgroundColor(theme.background);
        // Padding uses dp, so 48 dp becomes 96 px on a density-2 screen.
        screen.setPadding((int) dp(48), (int) dp(24), (int) dp(48), (int) dp(24));
        terminalView = new FramedLabel(this, density, Typeface.MONOSPACE);
        terminalView.setColors(theme.darkBackground, theme.muted, theme.accent, theme.accent);
        terminalView.setText((int) dp(8), (int) dp(12), isItalian() ? "chiedi" : "ask");
        outputScroll = new ScrollView(this);
        // Scrolling to the end (fullScroll) must not take the focus from the input.
        outputScroll.setFocusable(false);
        outputView = new TextView(this);
        outputView.setTypeface(Typeface.MONOSPACE);
        outputView.setTextColor(theme.foreground);
        outputView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        outputScroll.addView(outputView);
        terminalView.addView(outputScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Zero height with weight 1 lets the terminal take all the height the input and button row
        // leave free.
        screen.addView(terminalView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        inputField = new EditText(this);
        inputField.setSingleLine(true);
        inputField.setTypeface(Typeface.MONOSPACE);
        inputField.setHint(R.string.ask_input_hint);
        inputField.setTextColor(theme.brightForeground);
        inputField.setOnEditorActionListener(new EditorActionHandler(this, 1));
        inputField.setOnClickListener(new ActionClickListener(1, this));
        screen.addView(inputField);
        LinearLayout buttons = new LinearLayout(this);
        // labels and actions are parallel arrays: index i gives button i its text and its
        // AskMenuAction kind, so both arrays must keep the same length and order.
        String[] labels = {isItalian() ? "temi" : "themes", "web", isItalian() ? "parla" : "talk", "grok bot", isItalian() ? "chiudi" : "close"};
        int[] actions = {0, 1, 11, 12, 2};
        for (int i = 0; i < labels.length; i++) {
            TextView button = new TextView(this);
            button.setText(labels[i]);
            button.setTypeface(Typeface.MONOSPACE);
            button.setTextColor(theme.brightForeground);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            button.setPadding((int) dp(14), (int) dp(8), (int) dp(14), (int) dp(8));
            button.setFocusable(true);
            button.setBackground(new FocusIndicatorDrawable(this));
            button.setOnClickListener(new RunnableClickListener(new AskMenuAction(this, actions[i]), 0));
            button.setOnFocusChangeListener(new FocusListener(2, button));
            buttons.addView(button);
        }
        screen.addView(buttons);
        setContentView(screen);
        tts = new TextToSpeech(this, new InitListener(0, this));

        // The first transcript line reports whether the PC link was up when the screen opened.
        appendLine("sys", theme.muted, LinkService.isPcConnected() ? "PC connected" : "no PC connected over omarchy-link");
        Intent intent = getIntent();
        String cmd = intent.getStringExtra("cmd");
        // A non-blank "cmd" extra takes precedence over the "voice" extra; when neither is given,
        // the input field gets the focus.
        if (cmd != null && !cmd.trim().isEmpty()) {
            execute(cmd);
        } else if (intent.getBooleanExtra("voice", false)) {
            startTalk();
        } else {
            inputField.requestFocus();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The listener is registered only while the activity is started, so answers that arrive
        // while it is stopped are never seen by onEvent.
        LinkService.addListener(this);
    }

    @Override
    public final void onStop() {
        LinkService.removeListener(this);
        super.onStop();
    }

    // Logic
    public final boolean isItalian() {
        return "it".equals(Locale.getDefault().getLanguage());
    }

    public final float dp(float value) {
        // Converts dp to pixels with the current display density; the result is a float that
        // callers cast to int.
        return value * getResources().getDisplayMetrics().density;
    }

    public final void ask() {
        submit();
    }

    /** Runs what is typed in the input. */
    public final void submit() {
        String text = inputField.getText().toString();
        // The field is cleared before the command runs, so it is empty even if the command is
        // refused.
        inputField.setText("");
        execute(text);
    }

    /** Sends one command to the PC; its answer arrives through onEvent. */
    public final void execute(String command) {
        // Null and whitespace-only commands are ignored without any transcript line.
        String text = command == null ? "" : command.trim();
        if (text.isEmpty()) return;
        ThemePalette theme = ThemePalette.current();
        // A finished answer may still be mid-typing. The pending typing is cancelled and the rest
        // of pendingText is copied into the transcript at once, so the answer closes before the
        // new "you" line.
        if (pendingRequestId == null && outputStart >= 0) {
            outputView.removeCallbacks(typeTask);
            flushScheduled = false;
            transcript.append(pendingText);
            pendingText.setLength(0);
            finishAnswer();
        }
        appendLine("you", theme.green, text);
        // The command is still echoed while another one is pending, but it is not sent: only the
        // busy notice follows.
        if (pendingRequestId != null) {
            appendLine("sys", theme.yellow, getString(R.string.ask_pc_busy));
            return;
        }
        // Setting the sign bit makes toHexString always return 16 hex digits, and the id is never
        // zero.
        String id = Long.toHexString(random.nextLong() | Long.MIN_VALUE);
        JSONObject request = new JSONObject();
        // A failing put is swallowed, so the request may go out without the fields that were not
        // yet added.
        try {
            request.put("id", id).put("text", text).put("lang", Locale.getDefault().toLanguageTag());
            if (!selectedBot.isEmpty()) request.put("provider", selectedBot);
        } catch (Exception ignored) {
        }
        // The id is recorded before the send so that answers arriving quickly already match; it is
        // cleared again if the link is unavailable.
        pendingRequestId = id;
        InputResultConsumer callback = new InputResultConsumer(this, id, theme);
        LinkService service = LinkService.instance;
        if (service != null && service.server != null && LinkService.isPcConnected()) {
            // The request runs on the service executor rather than on the UI thread; callback
            // receives the send result with this id and theme.
            LinkService.executor.execute(new ServerRequestRunnable(service, request, callback, 0));
        } else {
            pendingRequestId = null;
            appendLine("sys", theme.red, getString(R.string.ask_send_failed));
            return;
        }
        outputView.removeCallbacks(timeoutTask);
        outputView.postDelayed(timeoutTask, 90_000);
    }

    /** One line "who › text" in the transcript. */
    public final void appendLine(String who, int color, String text) {
        // Only the "who › " prefix gets the color span; the text after it keeps the view's default
        // color.
        int start = transcript.length();
        transcript.append(who).append(" › ");
        transcript.setSpan(new ForegroundColorSpan(color), start, transcript.length(), 0);
        transcript.append(text).append('\n');
        outputView.setText(transcript);
        // Queued on outputScroll so it runs after the new text is laid out.
        outputScroll.post(new AskMenuAction(this, 9));
    }

    @Override
    public final void onEvent(String type, JSONObject message) {
        // Events for other or stale ids are dropped, including chunks that arrive after a "done"
        // chunk or after onDestroy.
        if (pendingRequestId == null || !pendingRequestId.equals(message.optString("id"))) return;
        if ("answer".equals(type)) {
            // The first chunk of an answer writes the "pc › " prefix once; outputStart marks the
            // spot just after it, so finishAnswer reads only the answer text.
            if (outputStart < 0) {
                transcript.append("pc › ");
                outputStart = transcript.length();
            }
            pendingText.append(message.optString("text", ""));
            // A chunk marked done frees the console for the next command even while its text is
            // still being typed out.
            if (message.optBoolean("done")) {
                pendingRequestId = null;
                outputView.removeCallbacks(timeoutTask);
            }
            if (!flushScheduled) {
                flushScheduled = true;
                outputView.post(typeTask);
            }
        } else if ("answer_error".equals(type)) {
            pendingRequestId = null;
            outputView.removeCallbacks(timeoutTask);
            String error = message.optString("message", "");
            // The error text comes from "message" first, then "error", then the ask_failed string.
            appendLine("sys", ThemePalette.current().red, error.isEmpty() ? message.optString("error", getString(R.string.ask_failed)) : error);
        }
    }

    /** The typed-out answer is complete: it ends its line and is spoken when speech is on. */
    public final void finishAnswer() {
        // Requires outputStart >= 0: the answer is everything typed since the "pc › " prefix.
        String answer = transcript.subSequence(outputStart, transcript.length()).toString();
        outputStart = -1;
        transcript.append('\n');
        outputView.setText(transcript);
        if (speakEnabled && tts != null && !answer.trim().isEmpty()) {
            // QUEUE_FLUSH stops any answer still being spoken before the new one starts.
            tts.speak(answer, TextToSpeech.QUEUE_FLUSH, null, "ask");
        }
    }

    /** The web menu: the agents screen. */
    public final void showWebMenu(View anchor) {
        // Any open popup is dismissed first, so only one menu shows at a time.
        if (popupMenu != null && popupMenu.popup.isShowing()) popupMenu.dismiss();
        popupMenu = new ContextMenuPopup(this, 420);
        MenuBuilder menu = new MenuBuilder("web");
        menu.addItem("> agents", "›", new MultiHandler(1, this));
        popupMenu.show(anchor, menu);
    }

    public final void startTalk() {
        // VoiceInput is created on first use and kept in the inherited speechInput field for later
        // talks.
        if (speechInput == null) speechInput = new VoiceInput(this, getString(R.string.ask_input_hint), this);
        speechInput.checkPermissionAndStart();
    }

    /** Commands go to this bot from now on. */
    public final void selectBot(String bot) {
        // A null bot resets to "", which omits "provider" from later requests.
        selectedBot = bot == null ? "" : bot;
        appendLine("sys", ThemePalette.current().muted, "bot: " + (selectedBot.isEmpty() ? "default" : selectedBot));
    }

    @Override
    public final void showResults(List results) {
        // Only the first recognition result is run as a command.
        execute((String) results.get(0));
    }

    @Override
    public final void showError(String message) {
        if (message != null) appendLine("sys", ThemePalette.current().yellow, message);
    }

    @Override
    public final void showPartial(String text) {
        // Partial speech is shown as the input hint, which is visible only while the field is
        // empty.
        if (text != null && !text.isEmpty()) inputField.setHint(text);
    }

    @Override
    public final void onDestroy() {
        // Clearing the pending id makes onEvent ignore late answers, and removing both tasks stops
        // them from touching views after destruction.
        pendingRequestId = null;
        outputView.removeCallbacks(timeoutTask);
        outputView.removeCallbacks(typeTask);
        if (popupMenu != null) popupMenu.dismiss();
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        super.onDestroy();
    }
}
