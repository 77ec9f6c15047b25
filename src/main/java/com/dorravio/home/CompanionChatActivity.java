/*
 * Builds a chat screen for the PC companion bot and sends questions through LinkService. onCreate
 * lays out a header, a scrolling message list and an input bar, then replays the stored chat
 * before either starting voice input or focusing the field. sendQuestion trims and caps the text,
 * sets requestId so only one question is outstanding, and adds the user row and a "…" placeholder.
 * It then either queues SendTask on LinkService.executor or reports not_connected through the same
 * error route. Replies reach onEvent only between onStart and onStop, while the listener is
 * registered.
 */
package com.dorravio.home;

import app.ui.BackgroundTask3;
import app.ui.ChatClickListener;
import app.ui.ChatScrollRunnable;
import app.ui.EditorActionHandler;
import app.ui.EventCallback;
import app.ui.FocusListener;
import app.ui.LinkService;
import app.ui.OrbView;
import app.ui.SendTask;
import app.ui.ThemePalette;
import app.ui.TvSettings;
import app.ui.VoiceInput;
import app.ui.VoiceResultSink;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat with the Grok Bot companion that runs on the PC: a question goes over the link
 * ("grokbot_ask", SendTask) and the answer comes back as grokbot_answer or grokbot_error
 * (BackgroundTask3 kind 1), with chips for the links in it. The chat of each bot is kept in the
 * prefs grokbot_companion ("chat:<bot>"); opening the chat clears the bot's unread count.
 * Extra "voice" starts voice input at once.
 */
public class CompanionChatActivity extends VoiceChatActivity implements EventCallback, VoiceResultSink {
    // True while the chat is in front: answers then land here instead of the unread count.
    public static volatile boolean resumed;

    // State
    public ScrollView scrollView;
    public LinearLayout chatContainer;
    public EditText inputField;
    public OrbView statusIndicator;
    public String botName;
    // The id of the question waiting for its answer; null when none.
    public String requestId;

    /** The bot's short name from the PC, or "Grok Bot". */
    public static String resolveBotName(TvSettings settings) {
        String name = settings.grokbotShortName;
        // The resolved name also keys the stored chat and the unread count, so a different short
        // name opens a different history.
        return name == null || name.isEmpty() ? "Grok Bot" : name;
    }

    /** Appends one message to a stored chat; the last 50 are kept. */
    public static void appendHistory(SharedPreferences prefs, String key, String name, String text, boolean user) {
        try {
            // A missing key parses as an empty array; a corrupt stored value throws, and the catch
            // then drops the new message without saving it.
            JSONArray chat = new JSONArray(prefs.getString(key, "[]"));
            chat.put(new JSONObject().put("who", name).put("text", text).put("user", user));
            while (chat.length() > 50) chat.remove(0);
            // Trimming runs after the put, so with 50 stored entries the oldest one at index 0
            // gives way to the new one and 50 remain.
            prefs.edit().putString(key, chat.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemePalette theme = ThemePalette.current();
        botName = resolveBotName(TvSettings.loadCached(this));
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackgroundColor(theme.background);
        screen.setPadding(dp(48), dp(24), dp(48), dp(24));
        LinearLayout header = new LinearLayout(this);
        statusIndicator = new OrbView(this);
        header.addView(statusIndicator, new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView title = new TextView(this);
        title.setText(botName);
        title.setTextColor(theme.accent);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        title.setPadding(dp(12), 0, 0, 0);
        header.addView(title);
        screen.addView(header);
        scrollView = new ScrollView(this);
        scrollView.setFocusable(false);
        chatContainer = new LinearLayout(this);
        chatContainer.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(chatContainer);
        // A height of 0 with weight 1 lets the scroll view take all the height left between the
        // header and the input bar.
        screen.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout bar = new LinearLayout(this);
        inputField = new EditText(this);
        inputField.setSingleLine(true);
        inputField.setHint("Ask " + botName);
        inputField.setTextColor(theme.foreground);
        inputField.setOnEditorActionListener(new EditorActionHandler(this, 3));
        bar.addView(inputField, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        addChatButtons(bar, theme.foreground, i -> new ChatClickListener(this, i), 3);
        screen.addView(bar);
        setContentView(screen);

        try {
            // Replayed rows pass save as false; passing true would append every old message to the
            // history again on each open.
            JSONArray chat = new JSONArray(getSharedPreferences("grokbot_companion", 0).getString("chat:" + botName, "[]"));
            for (int i = 0; i < chat.length(); i++) {
                JSONObject m = chat.getJSONObject(i);
                addMessage(m.optString("who"), m.optString("text"), m.optBoolean("user"), false);
            }
        } catch (Exception ignored) {
        }
        if (getIntent().getBooleanExtra("voice", false)) {
            startVoice();
        } else {
            inputField.requestFocus();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Pairing addListener here with removeListener in onStop limits onEvent delivery to the
        // time the activity is visible.
        LinkService.addListener(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        // Only this bot's unread entry is removed, so unread counts kept for other bot names stay.
        getSharedPreferences("grokbot_companion", 0).edit().remove("unread:" + botName).apply();
    }

    @Override
    public final void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public final void onStop() {
        LinkService.removeListener(this);
        super.onStop();
    }

    @Override
    public final void onEvent(String type, JSONObject message) {
        // Any other event type from the link is ignored here.
        if ("grokbot_answer".equals(type) || "grokbot_error".equals(type)) {
            new BackgroundTask3(type, this, message, 1).run();
        }
    }

    // Logic
    public final void send(String text) {
        sendQuestion(text);
    }

    /** Sends a question to the PC companion; the answer replaces the "…" row. */
    public final void sendQuestion(String text) {
        String question = text == null ? "" : text.trim();
        // While requestId is set, new questions, including voice results, are dropped instead of
        // queued.
        if (question.isEmpty() || requestId != null) return;
        // An over-long question is cut rather than refused: a 300-character question sends its
        // first 240 characters.
        if (question.length() > 240) question = question.substring(0, 240);
        inputField.setText("");
        // The random id is stored in requestId before any reply can come back, so the reply can be
        // matched to this question.
        String id = UUID.randomUUID().toString();
        requestId = id;
        // The user's row is saved, but the "…" placeholder is not, so a reopened chat never shows
        // it.
        addMessage("You", question, true, true);
        addMessage(botName, "…", false, false);
        statusIndicator.setExpression("thinking");
        if (!LinkService.isPcConnected()) {
            // With no PC connection, the error is raised through LinkService under the same id, so
            // the placeholder is handled the same way as a failed send.
            LinkService.notifyGrokbotError(id, "not_connected");
        } else {
            LinkService.executor.execute(new SendTask(LinkService.instance, id, question));
        }
    }

    /** Adds one chat row (and keeps it in the bot's stored chat when save is set). */
    public final void addMessage(String who, String text, boolean user, boolean save) {
        ThemePalette theme = ThemePalette.current();
        TextView row = new TextView(this);
        row.setText(who + ": " + text);
        row.setTextColor(user ? theme.green : theme.foreground);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        row.setPadding(0, dp(4), 0, dp(4));
        chatContainer.addView(row);
        if (save) appendHistory(getSharedPreferences("grokbot_companion", 0), "chat:" + botName, who, text, user);
        // The scroll is posted so that it runs after the new row has been laid out.
        scrollView.post(new ChatScrollRunnable(this, 0));
    }

    /** A focusable link chip under an answer. */
    public final View createChip(String text) {
        ThemePalette theme = ThemePalette.current();
        TextView chip = new TextView(this);
        chip.setText(text);
        chip.setTextColor(theme.accent);
        chip.setBackgroundColor(theme.lighterBackground);
        chip.setPadding(dp(12), dp(6), dp(12), dp(6));
        chip.setFocusable(true);
        chip.setOnFocusChangeListener(new FocusListener(3, this));
        return chip;
    }

    public final void startVoice() {
        // The recognizer is created on first use and reused afterwards, keeping the "Ask <bot>"
        // prompt it was built with.
        if (speechInput == null) speechInput = new VoiceInput(this, "Ask " + botName, this);
        speechInput.checkPermissionAndStart();
    }

    @Override
    public final void showResults(List results) {
        // Only the first recognition result is sent, and it goes through sendQuestion's trimming
        // and one-question rule.
        sendQuestion((String) results.get(0));
    }

    @Override
    public final void showError(String message) {
        // Recognition errors are shown as the field's hint, which leaves any typed text untouched.
        if (message != null) inputField.setHint(message);
    }

    @Override
    public final void showPartial(String text) {
        if (text != null && !text.isEmpty()) inputField.setHint(text);
    }

    public final void onButtonFocus(TextView button, boolean hasFocus) {
        ThemePalette theme = ThemePalette.current();
        button.setTextColor(hasFocus ? theme.brightForeground : theme.foreground);
        button.setBackgroundColor(hasFocus ? theme.selection : theme.lighterBackground);
    }

    public final int dp(int value) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 12 dp at density 2.625 is 31.5 +
        // 0.5 = 32 px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public final void onDestroy() {
        // Clearing the pending id on destroy leaves no question marked as outstanding once the
        // screen is gone.
        requestId = null;
        super.onDestroy();
    }
}
