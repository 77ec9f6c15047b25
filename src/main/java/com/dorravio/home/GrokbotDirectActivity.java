package com.dorravio.home;

import app.ui.EditorActionHandler;
import app.ui.GrokbotClickListener;
import app.ui.GrokbotTask;
import app.ui.InitListener;
import app.ui.OrbView;
import app.ui.TaskRunnable2;
import app.ui.ThemePalette;
import app.ui.TvHelpers;
import app.ui.VoiceFetchTask;
import app.ui.WebhookSendTask;
import app.ui.HttpStatusException2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Grok Bot "direct": a chat with the Grok Bot routine without the PC. A question is posted to the
 * routine's webhook (prefs grokbot_direct: url, key) and the answer is polled from the reply
 * server (server, ntfy_token; ntfy.sh by default) on the TV's own topic (WebhookSendTask). The
 * answer is shown, spoken (plain speech, or the xAI voice when xai_on and xai_key are set) and an
 * action in it runs (TaskRunnable2 kind 9). The chat is kept in the prefs ("chat").
 * Extras: "q" asks at once, "voice" starts voice input, "xai_test" refreshes the xAI voices and
 * speaks a test greeting.
 */
public class GrokbotDirectActivity extends VoiceChatActivity {
    public static final int NO_FLAGS = 0;

    // State
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Handler handler = mainHandler;
    public final SecureRandom random = new SecureRandom();
    public ScrollView scrollView;
    public LinearLayout listContainer;
    public EditText inputField;
    public OrbView voiceOrb;
    public TextToSpeech tts;
    public boolean ttsReady;
    public MediaPlayer mediaPlayer;
    // The id of the question waiting for its answer; null when none.
    public volatile String pendingRequestId;

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("grokbot_direct", 0);
    }

    /** A webhook URL and a sender key are set. */
    public static boolean isWebhookConfigured(Context context) {
        SharedPreferences p = prefs(context);
        return p.getString("url", "").startsWith("https://") && TvHelpers.isValidToken(p.getString("key", ""));
    }

    /** Grok Bot direct is switched on and set up. */
    public static boolean isAvailable(Context context) {
        return prefs(context).getBoolean("enabled", false) && isWebhookConfigured(context);
    }

    /** The TV's reply topic on the reply server, made once. */
    public static String getOrCreateTopic(Context context) {
        SharedPreferences p = prefs(context);
        String topic = p.getString("topic", "");
        if (topic.isEmpty()) {
            topic = "dorravio-" + TvHelpers.randomToken(new SecureRandom());
            p.edit().putString("topic", topic).apply();
        }
        return topic;
    }

    /** The chosen xAI voice ("eve" unless another was picked). */
    public static String getVoiceName(Context context) {
        return prefs(context).getString("xai_voice", "eve");
    }

    /** Posts the question; any status outside 200–299 throws HttpStatusException2. */
    public static void postWebhook(String url, LinkedHashMap<String, String> headers, String body)
            throws IOException, HttpStatusException2 {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            for (Map.Entry<String, String> e : headers.entrySet()) conn.setRequestProperty(e.getKey(), e.getValue());
            conn.setRequestProperty("User-Agent", "DorraVio-grokbot-direct");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            if (code < 200 || code > 299) throw new HttpStatusException2(code);
        } finally {
            conn.disconnect();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemePalette theme = ThemePalette.current();
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackgroundColor(theme.background);
        screen.setPadding(dp(48), dp(24), dp(48), dp(24));
        TextView title = new TextView(this);
        title.setText("Grok Bot");
        title.setTextColor(theme.accent);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        screen.addView(title);
        scrollView = new ScrollView(this);
        scrollView.setFocusable(false);
        listContainer = new LinearLayout(this);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(listContainer);
        screen.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        voiceOrb = new OrbView(this);
        bar.addView(voiceOrb, new LinearLayout.LayoutParams(dp(40), dp(40)));
        inputField = new EditText(this);
        inputField.setSingleLine(true);
        inputField.setHint("Ask Grok Bot");
        inputField.setTextColor(theme.foreground);
        inputField.setOnEditorActionListener(new EditorActionHandler(this, 5));
        bar.addView(inputField, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        addChatButtons(bar, theme.foreground, i -> new GrokbotClickListener(this, i), 4);
        screen.addView(bar);
        setContentView(screen);

        // The stored chat comes back first.
        try {
            JSONArray chat = new JSONArray(prefs(this).getString("chat", "[]"));
            for (int i = 0; i < chat.length(); i++) {
                JSONObject m = chat.getJSONObject(i);
                addMessage(m.optString("who"), m.optString("text"), m.optBoolean("user"), false);
            }
        } catch (Exception ignored) {
        }
        tts = new TextToSpeech(this, new InitListener(1, this));

        Intent intent = getIntent();
        if (intent.getBooleanExtra("xai_test", false)) {
            String key = prefs(this).getString("xai_key", "");
            if (TvHelpers.isValidToken(key)) {
                new Thread(new TaskRunnable2(10, key, this), "grok-voices").start();
            } else {
                addMessage("DorraVio", "Set the xAI API key in Settings › Grok Bot first.", false, false);
            }
        }
        String q = intent.getStringExtra("q");
        if (q != null && !q.trim().isEmpty()) {
            askGrokBot(q);
        } else if (intent.getBooleanExtra("voice", false)) {
            new GrokbotClickListener(this, 0).onClick(inputField);
        } else {
            inputField.requestFocus();
        }
    }

    // Logic
    public final void send(String text) {
        askGrokBot(text);
    }

    /** Posts a question to the routine; the answer comes back through MultiTask kind 1. */
    public final void askGrokBot(String text) {
        String question = text == null ? "" : text.trim();
        if (question.isEmpty() || pendingRequestId != null) return;
        if (!isWebhookConfigured(this)) {
            addMessage("DorraVio", "Grok Bot direct is not set up: add the webhook URL and sender key in Settings › Grok Bot.", false, false);
            return;
        }
        inputField.setText("");
        SharedPreferences p = prefs(this);
        String id = TvHelpers.randomToken(random);
        pendingRequestId = id;
        addMessage("You", question, true, true);
        // The "…" row is replaced by the answer or the error.
        addMessage("Grok Bot", "…", false, false);
        voiceOrb.setExpression("thinking");
        new Thread(new WebhookSendTask(this, p.getString("url", ""), p.getString("key", ""), question,
                Locale.getDefault().getLanguage(), getOrCreateTopic(this), id, launcherLabels(),
                p.getString("server", ""), p.getString("ntfy_token", "")), "grokbot-direct").start();
    }

    /** Adds one chat row (and keeps it in the stored chat when save is set). */
    public final void addMessage(String who, String text, boolean user, boolean save) {
        ThemePalette theme = ThemePalette.current();
        TextView row = new TextView(this);
        row.setText(who + ": " + text);
        row.setTextColor(user ? theme.green : theme.foreground);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        row.setPadding(0, dp(4), 0, dp(4));
        listContainer.addView(row);
        if (save) saveChatMessage(who, text, user);
        scrollView.post(new GrokbotTask(this, 0));
    }

    /** Appends to the stored chat; the last 50 messages are kept. */
    public final void saveChatMessage(String who, String text, boolean user) {
        CompanionChatActivity.appendHistory(prefs(this), "chat", who, text, user);
    }

    public final void speakText(String text, String lang, String id) {
        if (tts == null || !ttsReady) return;
        if (lang != null && !lang.isEmpty()) tts.setLanguage(Locale.forLanguageTag(lang));
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id);
    }

    /** Fetches the xAI voice for the text; plain speech is the fallback. */
    public final void speakWithGrokVoice(String text, String lang, String id) {
        new Thread(new VoiceFetchTask(this, prefs(this).getString("xai_key", ""), text, getVoiceName(this),
                lang, id), "grok-voice").start();
    }

    public final void speakWithFallback(String text, String lang, String id) {
        speakText(text, lang, id);
    }

    /** Starts the first launcher app whose name contains the given one; false when none does. */
    public final boolean launchAppByName(String name) {
        String wanted = name.toLowerCase(Locale.ROOT);
        PackageManager pm = getPackageManager();
        for (String category : new String[] {Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER}) {
            for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(category), 0)) {
                if (!String.valueOf(info.loadLabel(pm)).toLowerCase(Locale.ROOT).contains(wanted)) continue;
                Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(category)
                        .setClassName(info.activityInfo.packageName, info.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(launch);
                    return true;
                } catch (RuntimeException e) {
                    return false;
                }
            }
        }
        return false;
    }

    /** The launcher apps' names, sent with the question so that open_app can name one. */
    public final ArrayList<String> launcherLabels() {
        ArrayList<String> labels = new ArrayList<>();
        PackageManager pm = getPackageManager();
        for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            labels.add(String.valueOf(info.loadLabel(pm)));
        }
        return labels;
    }

    public final void onButtonFocus(TextView button, boolean hasFocus) {
        ThemePalette theme = ThemePalette.current();
        button.setTextColor(hasFocus ? theme.accent : theme.foreground);
        button.setBackgroundColor(hasFocus ? theme.lighterBackground : 0);
    }

    public final int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public final void onDestroy() {
        pendingRequestId = null;
        mainHandler.removeCallbacksAndMessages(null);
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }
}
