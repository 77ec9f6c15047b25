/*
 * Runs one of three jobs, chosen by constructor, with each job's values kept in shared Object
 * fields and cast back in run. Mode 0 sends text to a TTS endpoint, saves the returned audio to a
 * cache file, and posts TaskRunnable on success or MultiTask on an exception to the activity's
 * handler. Mode 1 lists a LightBridge's groups and posts ListDialogTask to MainActivity's handler.
 * Mode 2 applies an office answer to OfficeActivity only if it still matches the active ask.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import app.config.MultiHandler;

import app.homeassistant.LightBridge;

import com.dorravio.home.GrokbotDirectActivity;
import com.dorravio.home.MainActivity;
import com.dorravio.home.OfficeActivity;
import com.dorravio.home.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;

public final class VoiceFetchTask implements Runnable {
    public final Object result;
    public final Object voice;
    public final int mode;
    public final String text;
    public final Activity activity;
    public final Object callback;
    public final String token;

    public VoiceFetchTask(GrokbotDirectActivity target, String apiKey, String message, String voiceName, String extra, String tag) {
        mode = 0; activity = target; token = apiKey; text = message; voice = voiceName; result = extra; callback = tag;
    }
    public VoiceFetchTask(OfficeActivity target, String askId, JSONObject state, GrokReply botReply, String fallback, MultiHandler multiHandler) {
        mode = 2; activity = target; token = askId; voice = state; result = botReply; text = fallback; callback = multiHandler;
    }
    /**
     * Fields are filled in the order ListDialogTask receives them in run: result is the
     * TextUpdate, token the host, callback the Context and text the caption.
     */
    public VoiceFetchTask(MainActivity target, LightBridge bridge, TextUpdate textUpdate, String host, Context context, String caption) {
        mode = 1; activity = target; voice = bridge; result = textUpdate; token = host; callback = context; text = caption;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                String apiKey = token;
                String text = this.text;
                String voice = (String) this.voice;
                String t = (String) result;
                String cb = (String) callback;
                GrokbotDirectActivity self = (GrokbotDirectActivity) activity;
                Handler h = self.handler;
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL("https://api.x.ai/v1/tts").openConnection();
                    byte[] audio;
                    try {
                        c.setConnectTimeout(8_000); c.setReadTimeout(8_000); c.setRequestMethod("POST"); c.setDoOutput(true);
                        c.setRequestProperty("Authorization", "Bearer " + apiKey);
                        c.setRequestProperty("Content-Type", "application/json");
                        try (OutputStream out = c.getOutputStream()) {
                            out.write(TvHelpers.buildTtsRequest(text, voice, t).getBytes(StandardCharsets.UTF_8));
                        }
                        // Any status but 200 throws, which ends in the outer catch and the
                        // MultiTask fallback.
                        if (c.getResponseCode() != 200) { throw new HttpStatusException2(c.getResponseCode()); }
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        try (InputStream in = c.getInputStream()) {
                            byte[] buf = new byte[16384];
                            // the download is capped at 8 MiB and 8 seconds
                            long deadline = System.currentTimeMillis() + 8_000L;
                            // The size check runs after each read, so the body can pass the cap by
                            // up to one 16384-byte buffer before the loop stops.
                            for (int n; (n = in.read(buf)) > 0 && bo.size() < 8388608; ) {
                                bo.write(buf, 0, n);
                                if (System.currentTimeMillis() > deadline) { throw new SocketTimeoutException(); }
                            }
                        }
                        audio = bo.toByteArray();
                    } catch (Throwable e) {
                        c.disconnect();
                        throw e;
                    }
                    c.disconnect();
                    // A body under 64 bytes counts as a failure and takes the MultiTask fallback.
                    if (audio.length < 64) { throw new IOException("empty"); }
                    // Every call overwrites the same cache file, so only the latest reply's audio
                    // is kept.
                    File out2 = new File(self.getCacheDir(), "grok-voice.mp3");
                    try (FileOutputStream fos = new FileOutputStream(out2)) { fos.write(audio); }
                    String folderPath = out2.getAbsolutePath();
                    h.post(new TaskRunnable(self, folderPath, text, t, cb, 1));
                    return;
                } catch (Exception e) {
                    h.post(new MultiTask(self, text, t, cb, 2));
                }
                return;
            }
            case 1: {
                LightBridge bridge = (LightBridge) voice;
                MainActivity self = (MainActivity) activity;
                ArrayList groups;
                // A failed listing yields an empty list, so the dialog is still posted.
                try { groups = bridge.listGroups(); } catch (Exception e) { groups = new ArrayList<>(); }
                self.handler.post(new ListDialogTask(self, groups, (TextUpdate) result, token, (Context) callback, text, 0));
                return;
            }
            default: {
                OfficeActivity self = (OfficeActivity) activity;
                String jid = token;
                JSONObject state = (JSONObject) this.voice;
                GrokReply reply = (GrokReply) this.result;
                String text = this.text;
                MultiHandler multiHandler = (MultiHandler) this.callback;
                // A reply whose id no longer matches activeAskId is dropped as stale; clearing it
                // also makes a second delivery for the same id a no-op.
                if (!jid.equals(self.activeAskId)) { return; }
                self.activeAskId = null;
                if (self.isFinishing() || self.isDestroyed()) { return; }
                self.input.setHint(R.string.office_hint);
                if (state != null) {
                    self.saveState(BotStore.mergeState(self.officeState, state));
                }
                // Shows the reply's text, or the fallback when there is no reply, with "" if that
                // is null too.
                if (reply == null) {
                    self.showStatus(text == null ? "" : text);
                } else {
                    self.showStatus(reply.text);
                }
                if (multiHandler != null) {
                    // resetPending is told whether a reply arrived.
                    multiHandler.resetPending(reply != null);
                    return;
                }
                return;
            }
        }
    }
}
