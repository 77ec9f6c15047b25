/*
 * Runs one of many small jobs picked by an integer task id, so a single Runnable type can be
 * posted to handlers, executors and threads across the app. Each instance carries two untyped
 * slots, target and payload, that run() casts to the types its case expects. The larger jobs are a
 * streaming stereo synthesiser, one-shot sound effects, two small socket servers with per-client
 * handlers, light-controller resets, wallpaper fallback and bot command dispatch. The rest forward
 * to activities or helpers. Several cases chain by building another TaskRunnable2 with a new id,
 * such as 2 to 3, 28 to 29 and 6 to 7.
 */
package app.ui;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.decoder.ActionCallback;
import app.config.ActionRunnable;
import app.config.HttpResponse;
import app.config.MultiHandler;
import app.config.Utils;
import app.homeassistant.LightBridge;
import app.homeassistant.LightLifecycle;
import app.homeassistant.LightSupport;
import app.playback.masking.MaskingPlayer;
import app.playback.period.PlaybackPeriod;
import app.playback.period.SeekPosition;
import app.web.HttpRequest;
import app.web.ShiftUtil;
import app.web.TextUtil;

import com.dorravio.home.AgentPageActivity;
import com.dorravio.home.ArcadeActivity;
import com.dorravio.home.CastPlayerActivity;
import com.dorravio.home.GrokbotDirectActivity;
import com.dorravio.home.MainActivity;
import com.dorravio.home.QrActivity;
import com.dorravio.home.RadioActivity;
import com.dorravio.home.RadioPlayer;
import com.dorravio.home.SkillsActivity;
import com.dorravio.home.WebAppActivity;
import com.dorravio.home.YoutubeEmbedActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

/**
 * The fields are final and set once per instance, so each job is fixed when it is built; a
 * mismatch between taskId and the runtime types of target and payload shows up only as a
 * ClassCastException inside run().
 */
public final class TaskRunnable2 implements Runnable {
    public final Object target;
    public final int taskId;
    public final Object payload;

    public TaskRunnable2(int taskId, Object target, Object payload) {
        this.taskId = taskId;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Runs until view.synthRunning is cleared or the thread is interrupted. It fills 1024 stereo
     * frames per pass and hands them to a 48 kHz streaming AudioTrack in batches. Notes from
     * SeaRenderer.buildNotes go to four layers. Layers 0 and 2 get low-pass filters, and the
     * layers are panned and sent into eight comb filters and two allpass stages for reverb. Any
     * Throwable ends the loop silently, and the track is still stopped and released.
     */
    private final void renderAudio() {
        AquariumView view = (AquariumView) this.target;
        SeaRenderer renderer = (SeaRenderer) this.payload;
        AudioTrack track = null;
        try {
            int minBuffer = AudioTrack.getMinBufferSize(48000, 12, 2);
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(48000)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
                    .setBufferSizeInBytes(Math.max(minBuffer, 4 * 2048))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            track.play();
            int blockSize = 1024;
            // Holds 16 × 1024 = 16384 shorts, which is eight blocks of 1024 interleaved left/right
            // frames, so the track is written once every eight passes.
            short[] pcmBuf = new short[16 * blockSize];
            int bufPos = 0;
            float[] speakerCos = new float[4];
            float[] speakerSin = new float[4];
            for (int i = 0; i < 4; i++) {
                // Maps each layer's sway offset onto a quarter circle for equal-power panning: an
                // offset of -1 gives angle 0 (cos 1, sin 0, all left), and an offset of 1 gives
                // π/2 (all right).
                double angle = (SeaRenderer.SWAY_OFFSETS[i] + 1.0F) * Math.PI / 4.0;
                speakerCos[i] = (float) Math.cos(angle);
                speakerSin[i] = (float) Math.sin(angle);
            }
            List<Coordinates> sounds = new ArrayList<>();
            double nextEventTime = 0;
            long sampleIdx = 0;
            // currentFb and toneFreq glide towards fbTarget and toneTarget sample by sample, so a
            // marker note changes the reverb send and the layer 2 cutoff smoothly and without
            // clicks.
            double currentFb = 0.35;
            double fbTarget = 0.35;
            float dc1 = 0, dc2 = 0, dc3 = 0, dc4 = 0;
            double toneFreq = 1800;
            double toneTarget = 1800;
            // Each comb buffer is allocated at twice its length, but its index wraps at combLen,
            // so only the first half is ever used as the delay line.
            int[] combLen = new int[]{1557, 1617, 1491, 1422, 1277, 1356, 1188, 1116};
            float[][] combBufs = new float[8][];
            int[] combIdx = new int[8];
            for (int i = 0; i < 8; i++) combBufs[i] = new float[combLen[i] * 2];
            float[][] apBufs = new float[][]{new float[556], new float[441], new float[579], new float[464]};
            int[] apIdx = new int[4];
            float[] smRms = new float[4];
            float[] nodeOut = new float[4];
            while (view.synthRunning && !Thread.currentThread().isInterrupted()) {
                double time = sampleIdx / 48000.0;
                long end = sampleIdx + 1024;
                double timeEnd = end / 48000.0;
                // Note scheduling runs ahead of playback. When the block end plus 50 ms passes
                // nextEventTime, notes up to 0.3 s past the block end are fetched. On the first
                // pass the block ends at 1024/48000 ≈ 0.021 s, so notes in [0, 0.321) are
                // requested, and nextEventTime becomes 0.321.
                if (timeEnd + 0.05 > nextEventTime) {
                    double newEnd = timeEnd + 0.3;
                    for (Note note : SeaRenderer.buildNotes(nextEventTime, newEnd, renderer.partDuration)) {
                        if (note.marker) {
                            // Marker notes make no sound. Zone 3 sets a 480 Hz cutoff and a 0.8
                            // reverb send, zone 1 sets 1100 Hz, and any other zone sets 1800 Hz.
                            // Zones other than 3 use a 0.35 send.
                            toneTarget = note.zone == 3 ? 480 : (note.zone == 1 ? 1100 : 1800);
                            fbTarget = note.zone == 3 ? 0.8 : 0.35;
                        } else {
                            Coordinates voice = new Coordinates();
                            // longitude acts as a pitch multiplier on the note frequency, and
                            // latitude acts as the oscillator phase in [0, 1).
                            voice.longitude = 1.0;
                            voice.place = note;
                            // detune alternating voices on channel 2
                            if (note.layer == 2) voice.longitude = (sounds.size() % 2 == 1) ? 1.004 : 0.996;
                            sounds.add(voice);
                        }
                    }
                    nextEventTime = newEnd;
                }
                // When output is muted or the view is hidden or detached, synthesis still runs so
                // that filters, reverb and voice phases keep advancing. Only the written samples
                // and the level meters are forced to zero.
                boolean renderOn = view.soundOn && view.aquariumMode && view.attached;
                Arrays.fill(smRms, 0);
                for (int i = 0; i < 1024; i++) {
                    double t = (i + sampleIdx) / 48000.0;
                    Arrays.fill(nodeOut, 0.0F);
                    for (int v = 0; v < sounds.size(); v++) {
                        Coordinates voice = sounds.get(v);
                        Note s = voice.place;
                        double past = t - s.time;
                        if (past < 0) continue;
                        // The envelope ramps linearly from 0 to gain over jitter seconds, then
                        // sags to 0.65 × gain by duration, then falls linearly to 0 over decay.
                        // With gain 1, jitter 0.01 and duration 0.5, at past = 0.255 it is 1 −
                        // 0.35 × 0.245/0.49 = 0.825.
                        double env = past < 0 ? 0 :
                                (past < s.jitter ? s.gain * past / s.jitter :
                                (past < s.duration ? s.gain * (1.0 - 0.35 * (past - s.jitter) / Math.max(0.001, s.duration - s.jitter)) :
                                ((past - s.duration) / s.decay >= 1.0 ? 0 : s.gain * 0.65 * (1.0 - (past - s.duration) / s.decay))));
                        if (past > s.duration + s.decay) continue;
                        double freq = s.frequency;
                        // A note with a frequency list steps through it every 20 ms and wraps. At
                        // past = 0.05 s it uses index 2 modulo the list length.
                        if (s.frequencies != null) freq = s.frequencies[(int)((past / 0.02)) % s.frequencies.length];
                        voice.latitude += freq * voice.longitude / 48000.0;
                        // Subtracting the floor keeps the phase in [0, 1) however high the
                        // frequency, which keeps the waveform formulas below valid.
                        voice.latitude -= Math.floor(voice.latitude);
                        // harmonic 1 is a triangle from -1 to 1, harmonic 2 is a rising ramp, and
                        // harmonic 3 is a ±0.8 pulse that flips at half phase. Any other value
                        // reads the 2048-entry SeaRenderer.SIN table, with the index masked to
                        // 0..2047.
                        float value = s.harmonic == 1 ? (float)(voice.latitude < 0.5 ? 4.0 * voice.latitude - 1.0 : 3.0 - 4.0 * voice.latitude) :
                                (s.harmonic == 2 ? (float)(2.0 * voice.latitude - 1.0) :
                                (s.harmonic == 3 ? (voice.latitude < 0.5 ? 0.8F : -0.8F) :
                                SeaRenderer.SIN[((int)(voice.latitude * 2048.0)) & 2047]));
                        float sample = value * (float) env;
                        // A note's layer must be 0 to 3, because nodeOut and the panning arrays
                        // hold four entries.
                        nodeOut[s.layer] += sample;
                    }
                    // two-pole low-pass on channel 0, fixed cutoff
                    dc1 = (nodeOut[0] - dc1) * 0.11F + dc1;
                    dc2 = (dc1 - dc2) * 0.11F + dc2;
                    nodeOut[0] = dc2;
                    // glide cutoff and reverb send towards their targets
                    toneFreq = (toneTarget - toneFreq) * 2e-05 + toneFreq;
                    currentFb = (fbTarget - currentFb) * 2e-05 + currentFb;
                    // two-pole low-pass on channel 2, cutoff toneFreq
                    float coeff = (float) (1.0 - Math.exp(-6.283185307179586 * toneFreq / 48000.0));
                    dc3 = (nodeOut[2] - dc3) * coeff + dc3;
                    dc4 = (dc3 - dc4) * coeff + dc4;
                    nodeOut[2] = dc4;
                    float panLeft = 0, panRight = 0;
                    for (int c = 0; c < 4; c++) {
                        float level = nodeOut[c];
                        panLeft += speakerCos[c] * level;
                        panRight += speakerSin[c] * level;
                        // The sum of squares per layer is taken after filtering and is used for
                        // the level meters after the block.
                        smRms[c] += level * level;
                    }
                    double dampTarget = nodeOut[2] * currentFb;
                    double fbTotal = dampTarget + nodeOut[3] * 0.3;
                    // The reverb input mixes layer 2 scaled by the gliding send, layer 3 at 0.3
                    // and layer 1 at 0.08. Layer 0 reaches the output only through the dry pan.
                    float combIn = (float)(fbTotal + nodeOut[1] * 0.08);
                    float wetA = 0, wetB = 0;
                    for (int c = 0; c < 8; c++) {
                        float[] buf = combBufs[c];
                        int len = combLen[c];
                        int pos = combIdx[c];
                        float out = buf[pos];
                        // Each comb writes 0.25 of the input plus 0.84 of what it just read.
                        // Feedback below 1 makes the tail die away. Combs 0 to 3 feed the left wet
                        // sum and combs 4 to 7 feed the right.
                        buf[pos] = combIn * 0.25F + out * 0.84F;
                        combIdx[c] = (pos + 1) % len;
                        if (c < 4) wetA += out; else wetB += out;
                    }
                    for (int a = 0; a < 4; a++) {
                        float[] ap = apBufs[a];
                        // Allpass stages 0 and 1 run in series on the left wet signal, because
                        // stage 1 reads the wetA that stage 0 just replaced. Stages 2 and 3 do the
                        // same on the right.
                        float inA = a < 2 ? wetA : wetB;
                        int pos = apIdx[a];
                        float delayed = ap[pos];
                        float out = -inA + delayed;
                        ap[pos] = inA + delayed * 0.5F;
                        apIdx[a] = (pos + 1) % ap.length;
                        if (a < 2) wetA = out; else wetB = out;
                    }
                    float outLeft = Utils.scaleWithOffset(wetA, 0.35F, panLeft, 0.75F);
                    float outRight = Utils.scaleWithOffset(wetB, 0.35F, panRight, 0.75F);
                    // Soft saturation x / (1 + 0.3|x|) keeps peaks bounded before scaling. An
                    // input of 1.0 becomes about 0.77 and an input of 3.0 becomes about 1.58.
                    outLeft /= 1.0F + Math.abs(outLeft) * 0.3F;
                    outRight /= 1.0F + Math.abs(outRight) * 0.3F;
                    int outIdx = i * 2 + bufPos;
                    // Scaling by 32000 and clamping to ±32767 stops the short cast from wrapping
                    // around on loud peaks.
                    pcmBuf[outIdx] = renderOn ? (short) Math.max(-32767.0F, Math.min(32767.0F, outLeft * 32000.0F)) : (short) 0;
                    pcmBuf[outIdx + 1] = renderOn ? (short) Math.max(-32767.0F, Math.min(32767.0F, outRight * 32000.0F)) : (short) 0;
                }
                for (int v = sounds.size() - 1; v >= 0; v--) {
                    Coordinates voice = sounds.get(v);
                    Note s = voice.place;
                    // Voices are dropped 50 ms after their release ends, measured from the block
                    // start. The loop runs backwards so that removal does not shift the indexes
                    // still to be visited.
                    if (time - s.time > s.duration + s.decay + 0.05) sounds.remove(v);
                }
                // Meter level is the block RMS times 9, capped at 1. An RMS of 0.05 reads 0.45,
                // and an RMS of 0.12 or more reads full.
                for (int i = 0; i < 4; i++) renderer.scratch[i] = renderOn ? Math.min(1.0F, (float) Math.sqrt(smRms[i] / 1024.0F) * 9.0F) : 0F;
                bufPos += 2048;
                if (bufPos == pcmBuf.length) {
                    // In stream mode AudioTrack.write blocks until the data fits in the track
                    // buffer, and this blocking is what holds the loop to real time.
                    track.write(pcmBuf, 0, pcmBuf.length);
                    bufPos = 0;
                }
                sampleIdx = end;
            }
        } catch (Throwable e) {
        } finally {
            if (track != null) {
                try { track.stop(); } catch (Throwable e) {}
                try { track.release(); } catch (Throwable e) {}
            }
        }
    }

    /**
     * Opens the agent pages screen for the given page list. A RuntimeException from starting the
     * activity is only logged, so a failure never reaches the posting thread.
     */
    private final void openPages() {
        LinkService service = (LinkService) this.target;
        List pages = (List) this.payload;
        try {
            service.context.startActivity(AgentPageActivity.createIntent(service.context, pages));
        } catch (RuntimeException e) {
            Log.w("OmarchyLink", "pages: " + e);
        }
    }

    /**
     * Keeps keyboard focus on the same row position across a list rebuild. If nothing is focused
     * the index is 0. If the focused view is not a child of listLayout, indexOfChild gives -1,
     * which Math.max turns into 0. No focus is requested when the old index is past the new list's
     * end.
     */
    private final void restoreFocus() {
        RadioActivity activity = (RadioActivity) this.target;
        Runnable action = (Runnable) this.payload;
        View focused = activity.getCurrentFocus();
        int focusIndex = focused != null ? activity.listLayout.indexOfChild(focused) : 0;
        action.run();
        activity.rebuildList(false);
        View restored = activity.listLayout.getChildAt(Math.max(0, focusIndex));
        if (restored != null) restored.requestFocus();
    }

    private final void deliverSkills() {
        SkillsActivity activity = (SkillsActivity) this.target;
        JSONObject skills = (JSONObject) this.payload;
        activity.showSkillDialog(skills);
    }

    private final void logPage() {
        SaverBridge bridge = (SaverBridge) this.payload;
        String page = (String) this.target;
        bridge.logger.log("pagina: " + page);
    }

    /**
     * Starts a screen for the given intent action in a new task. If that fails, for example
     * because no activity handles the action, it falls back to the general settings screen. A
     * second failure is swallowed.
     */
    private final void startIntent() {
        String action = (String) this.target;
        Activity activity = (Activity) this.payload;
        try {
            activity.startActivity(new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            try {
                activity.startActivity(new Intent(Settings.ACTION_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e2) {
            }
        }
    }

    private final void runOnContext() {
        Context context = (Context) this.target;
        Runnable r = (Runnable) this.payload;
        HomeUtils.refreshCachedWeather(context, r);
    }

    /**
     * Stores the new period unless a seek is pending, in which case it stores a SeekPosition built
     * from the same sentinel used for unknown durations. The default position is used only for a
     * non-live period whose duration equals that sentinel. A prepared player notifies its
     * listener, and an unprepared one resets its position instead.
     */
    private final void updatePlayback() {
        MaskingPlayer player = (MaskingPlayer) this.target;
        PlaybackPeriod period = (PlaybackPeriod) this.payload;
        player.currentPeriod = player.pendingSeek == null ? period : new SeekPosition(-9223372036854775807L);
        player.durationUs = period.getDurationUs();
        player.useDefaultPosition = !player.isLive && period.getDurationUs() == -9223372036854775807L;
        player.pendingState = player.useDefaultPosition ? 7 : 1;
        if (player.isPrepared) {
            player.listener.notifyPosition(player.durationUs, period.isLoading(), player.useDefaultPosition);
        } else {
            player.resetPosition();
        }
    }

    /**
     * Writes the bridge's state snapshot to preferences. A null snapshot leaves the previously
     * saved value in place, and any error is swallowed.
     */
    private final void saveSnapshot() {
        LightLifecycle lifecycle = (LightLifecycle) this.target;
        LightBridge bridge = (LightBridge) this.payload;
        try {
            String snapshot = bridge.snapshotStates();
            if (snapshot != null) {
                LightSupport.setPref(lifecycle.appContext, "snapshot", snapshot);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Accept loop for the TextUtil server. It runs until the server stops or the socket closes.
     * Closing the socket makes accept throw, which ends the loop. Each client is handed to the
     * executor as task 29, the default case of run(). A client rejected by the executor is closed
     * right away so it does not leak.
     */
    private final void acceptConnections() {
        TextUtil server = (TextUtil) this.target;
        ServerSocket socket = (ServerSocket) this.payload;
        while (server.running && !socket.isClosed()) {
            Socket client;
            try {
                client = socket.accept();
            } catch (IOException e) {
                return;
            }
            try {
                server.executor.execute(new TaskRunnable2(29, server, client));
            } catch (RejectedExecutionException e) {
                try {
                    client.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public final void run() {
        // Dispatches on taskId. Ids 0 to 28 have their own cases, and every other id, including
        // the 29 queued by acceptConnections, falls to the default HTTP client handler.
        switch (this.taskId) {
            case 0: {
                String tvIp = (String) this.target;
                try {
                    // Switches the TV's ambient lighting back to its internal mode with a 450 ms
                    // timeout. A failure here does not stop the controller reset below.
                    String ambUrl = "http://" + tvIp + ":1925/6/ambilight/mode";
                    AmbilightClient.post(ambUrl, 450, new JSONObject().put("current", "internal").toString());
                } catch (Throwable e) {
                }
                String bulbIp = (String) this.payload;
                if (bulbIp == null || bulbIp.trim().isEmpty()) return;
                String ip = bulbIp.trim();
                try {
                    if (ip.contains(":19444") || ip.endsWith("/json-rpc")) {
                        if (!ip.startsWith("http")) ip = "http://" + ip;
                        if (!ip.endsWith("/json-rpc")) ip = ip + "/json-rpc";
                        AmbilightClient.post(ip, 700,
                            new JSONObject().put("command", "clear").put("priority", 50).toString());
                    } else {
                        if (!ip.startsWith("http")) ip = "http://" + ip;
                        if (!ip.endsWith("/json/state")) ip = ip.replaceAll("/+$", "") + "/json/state";
                        AmbilightClient.post(ip, 700,
                            new JSONObject().put("on", true).put("udpn", new JSONObject().put("recv", true)).toString());
                    }
                } catch (Throwable e) {
                }
                return;
            }
            case 1: {
                ActionCallback callback = (ActionCallback) this.target;
                ArrayList players = (ArrayList) this.payload;
                ((ArcadeActivity) callback.activity).sendPlayers(players);
                return;
            }
            case 2: {
                LocalHttpServer server = (LocalHttpServer) this.target;
                ServerSocket serverSocket = (ServerSocket) this.payload;
                // Accept loop for LocalHttpServer. Each accepted socket is handled as task 3 on
                // the executor. An accept error while the socket is still open is skipped, and an
                // error after closing ends the loop.
                while (!serverSocket.isClosed()) {
                    try {
                        Socket socket = serverSocket.accept();
                        try {
                            server.executor.execute(new TaskRunnable2(3, server, socket));
                        } catch (RuntimeException rejected) {
                            // A stop shuts the executor down and then clears it, so either a
                            // rejection or a null executor leaves the client socket to close here.
                            try {
                                socket.close();
                            } catch (IOException ignored) {
                            }
                        }
                    } catch (Exception e) {
                        if (!serverSocket.isClosed()) continue;
                        break;
                    }
                }
                return;
            }
            case 3: {
                Socket socket = (Socket) this.payload;
                LocalHttpServer server = (LocalHttpServer) this.target;
                try {
                    // The 5-second read timeout stops a silent client from holding an executor
                    // thread forever.
                    socket.setSoTimeout(5000);
                    String request = LocalHttpServer.readRequestLine(socket.getInputStream());
                    String[] parts = request == null ? new String[0] : request.split(" ");
                    // Only a GET with a path goes to route. A missing request line, a line with no
                    // path, or any other method gets 405 with the body "no". The socket is closed
                    // in every case.
                    ListEntry2 routeResult = (parts.length >= 2 && "GET".equals(parts[0]))
                            ? server.route(parts[1])
                            : new ListEntry2(405, "text/plain", "no".getBytes());
                    LocalHttpServer.writeResponse(socket.getOutputStream(), routeResult);
                } catch (Exception ignored) {
                } finally {
                    try {
                        socket.close();
                    } catch (Exception e) {
                    }
                }
                return;
            }
            case 4: {
                this.renderAudio();
                return;
            }
            case 5: {
                String name = (String) this.target;
                BootSound sound = (BootSound) this.payload;
                // Generated samples are looked up by name in the BootSound cache first. Synthesis
                // runs only on a miss.
                short[] pcm = (short[]) sound.cache.get(name);
                if (pcm == null) {
                    float[] s = null;
                    switch (name) {
                        case "zap": {
                            s = BootSound.allocateSamples(0.15);
                            sound.addFilteredNoise(s, 0.0, 0.002, 0.12, 0.09, 2500.0, 9000.0);
                            BootSound.addSweptTone(s, 0.0, 220.0, 90.0, 0.002, 0.06, 0.08, false);
                            break;
                        }
                        case "whoosh": {
                            s = BootSound.allocateSamples(2.0);
                            sound.addFilteredNoise(s, 0.0, 0.25, 0.09, 0.6, 300.0, 2400.0);
                            double[] notes = new double[]{261.6, 329.6, 392.0, 523.3};
                            for (int n = 0; n < notes.length; n++)
                                BootSound.addSweptTone(s, 0.25 + 0.06 * n, notes[n], 0.0, 0.03, 0.035, 1.3, false);
                            break;
                        }
                        case "tick": {
                            s = BootSound.allocateSamples(0.7);
                            for (int t = 0; t < 6; t++)
                                sound.addFilteredNoise(s, 0.1 * t, 0.001, 0.05, 0.012, 4000.0, 9000.0);
                            break;
                        }
                        case "beep": {
                            s = BootSound.allocateSamples(0.25);
                            BootSound.addSweptTone(s, 0.0, 1000.0, 0.0, 0.004, 0.07, 0.17, true);
                            break;
                        }
                        case "power": {
                            s = BootSound.allocateSamples(1.2);
                            sound.addFilteredNoise(s, 0.0, 0.002, 0.35, 0.05, 1200.0, 2600.0);
                            BootSound.addSweptTone(s, 0.01, 70.0, 38.0, 0.01, 0.55, 0.45, false);
                            BootSound.addSweptTone(s, 0.03, 50.0, 0.0, 0.05, 0.08, 0.9, true);
                            sound.addFilteredNoise(s, 0.05, 0.08, 0.05, 0.5, 40.0, 900.0);
                            break;
                        }
                        case "disk": {
                            s = BootSound.allocateSamples(0.1);
                            sound.addFilteredNoise(s, 0.0, 0.001, 0.09, 0.012, 2400.0, 4200.0);
                            if (sound.random.nextDouble() < 0.6)
                                sound.addFilteredNoise(s, 0.03 + 0.03 * sound.random.nextDouble(), 0.001, 0.06, 0.01, 1900.0, 3400.0);
                            break;
                        }
                        case "key": {
                            s = BootSound.allocateSamples(0.04);
                            sound.addFilteredNoise(s, 0.0, 0.001, 0.05, 0.020, 1100.0, 2400.0);
                            break;
                        }
                    }
                    // An unknown name leaves s null, so nothing is played or cached.
                    if (s == null) return;
                    pcm = new short[s.length];
                    for (int i = 0; i < s.length; i++)
                        pcm[i] = (short) (Math.max(-1.0f, Math.min(1.0f, s[i] * sound.volume)) * 32767);
                    // disk and key sounds are randomized or tiny, so they are not cached
                    if (!"disk".equals(name) && !"key".equals(name)) sound.cache.put(name, pcm);
                }
                try {
                    // A static-mode track holds the whole clip. The buffer is pcm.length × 2 bytes
                    // because each 16-bit sample takes two bytes, and write must come before play.
                    AudioTrack t = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                        .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(22050)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                        .setTransferMode(AudioTrack.MODE_STATIC)
                        .setBufferSizeInBytes(pcm.length * 2)
                        .build();
                    t.write(pcm, 0, pcm.length);
                    t.play();
                    // The follow-up task with the track is scheduled for the clip length plus 200
                    // ms. A 5512-sample clip gives 5512 × 1000 / 22050 = 249 ms plus 200, which is
                    // 449 ms.
                    sound.handler.postDelayed(new ActionRunnable(7, t),
                        pcm.length * 1000L / 22050 + 200);
                } catch (Exception ignored) {
                }
                return;
            }
            case 6: {
                KenBurnsView kenBurns = (KenBurnsView) this.target;
                Context context = (Context) this.payload;
                // Loads the bitmap on the calling thread and posts the result back to the main
                // handler as task 7, which does all the view updates.
                Bitmap bmp = TvHelpers.loadFractalBitmap(context, 0);
                KenBurnsView.mainHandler.post(new TaskRunnable2(7, kenBurns, bmp));
                return;
            }
            case 7: {
                KenBurnsView kenBurns = (KenBurnsView) this.target;
                Bitmap bmp = (Bitmap) this.payload;
                // The loading flag is cleared even when the load failed, so a later attempt can
                // start.
                kenBurns.loading = false;
                if (bmp == null) return;
                // The old bitmap is recycled before it is replaced, so the only copy still in use
                // is the new one on the primary view.
                if (kenBurns.bitmapA != null && !kenBurns.bitmapA.isRecycled()) kenBurns.bitmapA.recycle();
                kenBurns.bitmapA = bmp;
                kenBurns.rotation = 0;
                ImageView iv = kenBurns.primaryView;
                iv.setImageBitmap(bmp);
                iv.setAlpha(1.0f);
                kenBurns.secondaryView.setAlpha(0.0f);
                kenBurns.useFirst = true;
                if (kenBurns.started) {
                    kenBurns.animateView(iv);
                    // Removing the pending reset before posting a new one keeps at most one reset
                    // scheduled, 12 seconds after this image starts animating.
                    KenBurnsView.mainHandler.removeCallbacks(kenBurns.resetRunnable);
                    KenBurnsView.mainHandler.postDelayed(kenBurns.resetRunnable, 12000);
                }
                return;
            }
            case 8: {
                // Turns the fractal wallpaper off for the rest of the session. It detaches and
                // pauses the view, then either stops and hides the slides or shows them, depending
                // on demo mode and whether animation is allowed. Finally it sets an opaque themed
                // background and logs the fallback renderer. Nothing happens when the view has no
                // frame listener.
                FractalView fractal = (FractalView) this.payload;
                String reason = (String) this.target;
                Log.w("Radiomarchy", "wallpaper off for this session: " + reason);
                MultiHandler radio = fractal.frameListener;
                if (radio == null) return;
                RadioActivity ra = (RadioActivity) radio.target;
                FractalView dead = ra.fractalView;
                ra.fractalView = null;
                if (dead != null) {
                    try { dead.onPause(); } catch (Throwable t) {}
                    try { ra.root.removeView(dead); } catch (Throwable t) {}
                }
                if (!ra.demoMode && !RadioPlayer.shouldAnimate(ra)) {
                    KenBurnsView slides = ra.slidesView;
                    if (slides != null) {
                        slides.started = false;
                        KenBurnsView.mainHandler.removeCallbacks(slides.resetRunnable);
                        Animator a = slides.kenBurnsAnimator;
                        if (a != null) {
                            a.cancel();
                            slides.kenBurnsAnimator = null;
                        }
                        ra.slidesView.setVisibility(View.GONE);
                    }
                } else {
                    ra.showSlides();
                }
                View scrim = ra.scrim;
                if (scrim != null && !ra.demoMode) {
                    scrim.setBackgroundColor(0x00000000);
                }
                ThemePalette p = ThemePalette.current();
                // Masking to the low 24 bits and OR-ing with 0xFF000000 forces full opacity
                // whatever alpha the palette colour carries.
                ra.root.setBackgroundColor(p.darkerBackground & 0xFFFFFF | 0xFF000000);
                ra.plainBackground = true;
                if (ra.demoMode) ra.updateTitleBar();
                String saved = FractalView.getSavedGpu(ra);
                String gpuTag = (saved != null && !saved.isEmpty()) ? saved : "-";
                // Total memory is logged in MiB, for example 2147483648 bytes reads 2048MB.
                long ram = FractalView.readTotalMemory(ra) / (1024L * 1024L);
                Log.i("Radiomarchy", "start renderer=slides gpu=" + gpuTag + " ram=" + ram + "MB (fallback after kill)");
                return;
            }
            case 9: {
                GrokbotDirectActivity activity = (GrokbotDirectActivity) this.target;
                GrokReply reply = (GrokReply) this.payload;
                BotIntent i = reply.action;
                String cmd = i.command;
                // Only three bot commands are handled. Any other command returns without doing
                // anything.
                switch (cmd) {
                    case "search_youtube": {
                        String q = i.query;
                        String url = "https://www.youtube.com/";
                        // If encoding the query throws, the plain site address is opened instead
                        // of a search page.
                        try { url = "https://www.youtube.com/results?search_query=" + URLEncoder.encode(q, "UTF-8"); } catch (Exception e) {}
                        WebAppActivity.launchDesktop(activity, "YouTube", url);
                        return;
                    }
                    case "play_video": {
                        String cmdStr = i.command;
                        String url = i.url;
                        String title = i.title;
                        // A YouTube link with a valid video id opens in the embedded player, and a
                        // YouTube link without one opens in the desktop web view. Any other URL
                        // goes to the cast player with a time-based id and a default title when
                        // the title is empty.
                        if ("play_video".equals(cmdStr) && CommandParser.isYouTubeUrl(url)) {
                            String id = CommandParser.extractVideoId(url);
                            if (OmarchyUtils.isVideoId(id)) {
                                YoutubeEmbedActivity.openVideo(activity, id, title, true);
                            } else {
                                WebAppActivity.launchDesktop(activity, "YouTube", url);
                            }
                        } else {
                            activity.startActivity(new Intent(activity, CastPlayerActivity.class)
                                .putExtra("cast.id", "grokbot-" + System.currentTimeMillis())
                                .putExtra("cast.kind", "video")
                                .putExtra("cast.url", url)
                                .putExtra("cast.title", title.isEmpty() ? "Grok Bot" : title)
                                .putExtra("cast.from", "Cinemarchy"));
                        }
                        return;
                    }
                    case "open_app": {
                        String name = i.appName;
                        if (!activity.launchAppByName(name)) {
                            String apps = Utils.concat3("No installed app matches \"", name, "\".");
                            activity.addMessage("DorraVio", apps, false, true);
                        }
                        return;
                    }
                }
                return;
            }
            case 10: {
                String key = (String) this.target;
                GrokbotDirectActivity activity = (GrokbotDirectActivity) this.payload;
                try {
                    // Fetches the available voice ids with the user's key, using 8-second connect
                    // and read timeouts.
                    HttpURLConnection conn = (HttpURLConnection) new URL("https://api.x.ai/v1/tts/voices").openConnection();
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    conn.setRequestProperty("Authorization", "Bearer " + key);
                    if (conn.getResponseCode() == 200) {
                        try (InputStream in = conn.getInputStream()) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            byte[] buf = new byte[8192];
                            int n;
                            while ((n = in.read(buf)) > 0 && baos.size() < 256 * 1024) baos.write(buf, 0, n);
                            ArrayList<String> fetched = TvHelpers.parseVoiceIds(baos.toString("UTF-8"));
                            // An empty result leaves the stored voice list unchanged.
                            if (!fetched.isEmpty()) {
                                activity.getSharedPreferences("grokbot_direct", 0).edit()
                                    .putString("xai_voices", TextUtils.join(",", fetched)).apply();
                            }
                        }
                    }
                    conn.disconnect();
                } catch (Exception e) {}
                // The follow-up task is posted whether the fetch succeeded or failed, so the
                // screen is always told the fetch is over.
                activity.mainHandler.post(new GrokbotTask(activity, 3));
                return;
            }
            case 11: {
                HomeView home = (HomeView) this.target;
                TvSettings settings = (TvSettings) this.payload;
                home.applyPanelPositions(settings);
                return;
            }
            case 12: {
                String text = (String) this.target;
                TextUpdate update = (TextUpdate) this.payload;
                update.setText(text);
                return;
            }
            case 13: {
                MainActivity activity = (MainActivity) this.target;
                TrackInfo info = (TrackInfo) this.payload;
                try {
                    // Downloads the update with a progress callback, posts task 19 to the
                    // activity's handler, and then starts the install.
                    File apk = UpdateHelper.downloadApk(activity, info, new MenuActions(activity, 13));
                    activity.handler.post(new MainActionRunner(activity, 19));
                    UpdateHelper.installApk(activity, apk);
                } catch (Exception e) {
                    String msg = e.getMessage() != null ? e.getMessage() : e.toString();
                    MainActivity am = null;
                    // The error is shown on whichever MainActivity the static reference holds at
                    // that moment, which may not be the one that started the download. If there is
                    // none, the error is dropped.
                    Reference ref = MainActivity.activityRef;
                    if (ref != null) am = (MainActivity) ref.get();
                    if (am != null) am.handler.post(new BackgroundTask2(am, msg));
                }
                return;
            }
            case 14: {
                MainActivity activity = (MainActivity) this.target;
                View statusView = (View) this.payload;
                // The bar is refreshed only while the view is still attached to a parent.
                if (activity.autoRefresh && statusView.getParent() != null) activity.refreshViews();
                return;
            }
            case 15: {
                MainActivity activity = (MainActivity) this.target;
                Intent intent = (Intent) this.payload;
                activity.launchOrToast(intent);
                return;
            }
            case 16: {
                String name = (String) this.target;
                JSONObject body = (JSONObject) this.payload;
                // Every registered listener receives the event name and body in turn.
                for (EventCallback listener : LinkService.listeners) {
                    listener.onEvent(name, body);
                }
                return;
            }
            case 17: {
                LinkService service = (LinkService) this.target;
                JSONObject body = (JSONObject) this.payload;
                // Persists the posted body under the key "living_prefs" through the link server.
                service.server.saveJson("living_prefs", body);
                return;
            }
            case 18: {
                this.openPages();
                return;
            }
            case 19: {
                RadioActivity activity = (RadioActivity) this.target;
                PlaybackItem item = (PlaybackItem) this.payload;
                // Opens the QR screen built from the item's title, link and artist.
                activity.startActivity(QrActivity.createIntent(activity, item.title, item.link, item.artist, true));
                return;
            }
            case 20: {
                this.restoreFocus();
                return;
            }
            case 21: {
                TextView title = (TextView) this.target;
                TextView artist = (TextView) this.payload;
                TvHelpers.updateNowPlaying(title, artist);
                return;
            }
            case 22: {
                this.deliverSkills();
                return;
            }
            case 23: {
                this.logPage();
                return;
            }
            case 24: {
                this.startIntent();
                return;
            }
            case 25: {
                this.runOnContext();
                return;
            }
            case 26: {
                this.updatePlayback();
                return;
            }
            case 27: {
                this.saveSnapshot();
                return;
            }
            case 28: {
                this.acceptConnections();
                return;
            }
            default: {
                TextUtil server = (TextUtil) this.target;
                Socket socket = (Socket) this.payload;
                try {
                    // A 15-second idle timeout and no Nagle delay suit a small request/response
                    // loop.
                    socket.setSoTimeout(15000);
                    socket.setTcpNoDelay(true);
                    InetAddress peer = socket.getInetAddress();
                    BufferedInputStream bin = new BufferedInputStream(socket.getInputStream());
                    OutputStream out = socket.getOutputStream();
                    // Only peers that the link service treats as local are served. Any other peer
                    // gets one 403 JSON error, and the connection is closed.
                    if (server.linkService.isOnLocalNetwork(peer)) {
                        // Requests are served in sequence on one connection until the server
                        // stops, the stream ends (readRequest returns null), or the handler
                        // returns null.
                        while (server.running) {
                            HttpRequest request = TextUtil.readRequest(bin);
                            if (request == null) break;
                            request.version = peer.getHostAddress();
                            HttpResponse response = server.handleRequest(request, bin, out, socket);
                            if (response == null) break;
                            // A "Connection: close" header, or a request whose host field equals
                            // "HTTP/1.0", marks the response so that the loop ends after it is
                            // written.
                            if ("close".equalsIgnoreCase(request.getHeader("Connection"))
                                || "HTTP/1.0".equals(request.host)) {
                                response.closeConnection = true;
                            }
                            TextUtil.writeResponse(out, response);
                            if (response.closeConnection) break;
                        }
                    } else {
                        HttpResponse deny = new HttpResponse(403,
                            TextUtil.errorJson("not_lan",
                                ShiftUtil.isCarrierNat(peer)
                                    ? "a Tailscale address: turn on Settings > Connect Omarchy Linux > Allow Tailscale (tailnet) on the TV"
                                    : "LAN clients only"));
                        deny.closeConnection = true;
                        TextUtil.writeResponse(out, deny);
                    }
                } catch (IOException | RuntimeException e) {
                } finally {
                    // The socket is closed on every path, including after I/O or runtime errors.
                    TextUtil.closeQuietly(socket);
                }
                return;
            }
        }
    }

    /**
     * Same fields as the other constructor in a different argument order, with target typed as
     * String. The order of arguments, not their names, decides which slot each value fills.
     */
    public TaskRunnable2(Object payload, String target, int taskId) {
        this.taskId = taskId;
        this.payload = payload;
        this.target = target;
    }
}
