/*
 * Runs a single deferred action: the constructor stores an integer kind and a target, and run()
 * casts the target to the type that kind expects and performs one step on it. Steps include
 * finishing an activity, stopping a local server, advancing a player, or counting down a shared
 * counter. The kind and target must match, or the cast throws ClassCastException; any kind without
 * its own case takes the default branch. Kind 4 is the long one: it runs a blocking synthesizer
 * loop that streams generated audio until the view stops it or the thread is interrupted, so it
 * occupies the calling thread for the whole playback.
 */
package app.config;

import android.content.Context;
import android.os.HandlerThread;
import android.view.View;

import app.decoder.ActionCallback;
import app.homeassistant.LightHubs;
import app.homeassistant.LightLifecycle;
import app.ui.AquariumView;
import app.ui.BootView;
import app.ui.KenBurnsView;
import app.ui.LocalHttpServer;
import app.ui.PlayerListener;
import app.ui.PlayerListener2;
import app.ui.ShipBoardView;
import app.ui.TaskDispatcher2;
import app.ui.WidgetGrid;

import com.dorravio.home.AgentPageActivity;
import com.dorravio.home.AgentQuestionActivity;
import com.dorravio.home.CastPlayerActivity;
import com.dorravio.home.CompanionChatActivity;
import com.dorravio.home.GrokbotDirectActivity;
import com.dorravio.home.OfficeActivity;
import com.dorravio.home.OmarchyDream;
import com.dorravio.home.R;
import com.dorravio.home.ScreensaverPreviewActivity;
import com.dorravio.home.WebAppActivity;
import com.dorravio.home.YoutubeEmbedActivity;

import J.g_2;

import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;

import v.a_2;
import v.b_2;
import v.e_2;
import w.K_2;
import w.N_2;
import x.c_2;
import x.f_2;
import x.i_2;
import y.u_2;

// Runs one deferred action on its target, chosen by the task kind.
public final class ActionRunnable implements Runnable {
    /**
     * Selects the branch in run(); target must be of the type that branch casts to.
     */
    public final int taskKind;
    public final Object target;
    public ActionRunnable(int taskKind, Object target) { this.taskKind = taskKind; this.target = target; }

    @Override
    public final void run() {
        switch (taskKind) { case 24: {

final f_2 item = (f_2) target;
// j works as a done flag, so the callback fires and the item leaves k's n_3 list at most once,
// however often this runs.
if (!item.j) {
i_2 cb = item.i;
if (cb != null) cb.a(item.h);
item.k.n_3.remove(item);
item.j = true;
}

}
 return;
case 25: {

((c_2) target).a(null);

}
 return;
case 0: {

final ImageLoadTask task = (ImageLoadTask) target;
Object lock;
lock = task.lock;
synchronized(lock) {
// A cancelled task is left untouched. Otherwise each run decrements under the lock, and only the
// run that reaches exactly zero calls complete(). Example: remaining 2, the first run leaves 1 and
// returns, the second reaches 0 and completes, and a third would reach -1 and record an
// IllegalStateException instead.
if (task.cancelled) return;
final long remaining = --task.remaining;
if (remaining > 0) return;
if (remaining < 0) {
IllegalStateException error;
error = new IllegalStateException();

Object lock2;
lock2 = task.lock;
synchronized(lock2) {
task.error = error;
return;
}

}

task.complete();
return;
}

}
case 1: {

final AgentPageActivity activity = (AgentPageActivity) target;
activity.finish();
return;

}
case 2: {

final AgentQuestionActivity activity = (AgentQuestionActivity) target;
activity.finish();
return;

}
case 3: {

final LocalHttpServer server = (LocalHttpServer) target;
synchronized(server) {
// Close failures are swallowed so the executor shutdown and the clearing of both fields still
// happen, all under the server's monitor.
try {
ServerSocket serverSocket;
serverSocket = server.serverSocket;
if (serverSocket != null) {
serverSocket.close();
}

}

catch (Exception e) {
}

ExecutorService executor;
executor = server.executor;
if (executor != null) {
executor.shutdownNow();
}

server.serverSocket = null;
server.executor = null;
return;
}

}
case 4: {

final AquariumView view = (AquariumView) target;
android.media.AudioTrack track = null;
try {
int minBuf;
// Mono 16-bit PCM at 22050 Hz in stream mode, with a buffer of at least 4096 bytes even when the
// reported minimum is smaller.
minBuf = android.media.AudioTrack.getMinBufferSize(22050, android.media.AudioFormat.CHANNEL_OUT_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT);
track = new android.media.AudioTrack.Builder().setAudioAttributes(new android.media.AudioAttributes.Builder().setUsage(android.media.AudioAttributes.USAGE_MEDIA).setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC).build()).setAudioFormat(new android.media.AudioFormat.Builder().setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT).setSampleRate(22050).setChannelMask(android.media.AudioFormat.CHANNEL_OUT_MONO).build()).setBufferSizeInBytes(Math.max(minBuf, 4096)).setTransferMode(android.media.AudioTrack.MODE_STREAM).build();
track.play();
// Each block is 1024 samples, about 46 ms at 22050 Hz.
final int rate = 22050, bufN = 1024;
short[] buf = new short[bufN];
// Bass notes; each one lasts two eighths.
double[] bass = {65.41, 77.78, 87.31, 98.0, 116.54, 98.0, 87.31, 77.78};
// Arpeggio tones, one set per bar.
final double[][] chordTones = {{261.63, 311.13, 392.0, 466.16, 587.33}, {207.65, 261.63, 311.13, 392.0, 466.16}, {174.61, 207.65, 261.63, 311.13, 392.0}, {196.0, 246.94, 293.66, 349.23, 392.0}};
// Pad root, one per bar.
double[] chordRoot = {130.81, 155.56, 174.61, 196.0};
// Oscillator phases are kept in cycles within [0, 1), advanced by frequency/rate per sample and
// wrapped with % 1.0, so waveforms continue smoothly across blocks.
double bassPh = 0, chPh = 0, waP = 0, waQ = 0, plkPh = 0,
// low-pass ACCUMULATOR state (stateful: y += a*(x-y)).
bassFilt = 0;
long n = 0;
// Ends when synthRunning clears or the thread is interrupted; an interrupt during sleep or write
// throws, the catch absorbs it, and the finally stops and releases the track.
while (view.synthRunning && !Thread.currentThread().isInterrupted()) {
// While muted, out of aquarium mode or detached, this polls every 60 ms without writing, and n
// does not advance, so the music resumes where it paused.
if (!view.soundOn || !view.aquariumMode || !view.attached) {
Thread.sleep(60);
continue;
}
double aL = 0, aC = 0, aW = 0, aP = 0;
for (int i = 0; i < bufN; i++) {
double t = (double) n / rate;
n++;
double b = t * 8.0;
// b counts eighths at 8 per second; a bar is 16 eighths (2 s), and the four bars make an 8 s loop.
// Example: t = 5.0 gives b = 40 and bar 40/16 % 4 = 2.
int bar = ((int) b / 16) % 4;
// bass note changes every two eighths.
int eight = (int) b;
// Example: eight = 40 gives index 20 % 8 = 4, so 116.54 Hz.
double step = bass[(eight / 2) % bass.length];
bassPh = (bassPh + (step / rate)) % 1.0;
// dims the bass between notes.
double decayE = Math.exp(-(b - eight) * 1.9);
// Square wave with a wobbling duty cycle through the low-pass:
// y += alpha·(x − y).
bassFilt += 0.14 * ((((bassPh < (0.48 + 0.25 * Math.sin(t * 1.7))) ? 0.55 : -0.55) * decayE) - bassFilt);
// Arpeggio over the bar's tone set.
double[] chord = chordTones[bar];
int tones = (int) (t * 32.0);
// tones steps 32 times per second, four per eighth, and cycles through three offsets from the
// current eighth. Example: t = 0.15 gives tones 4 and eight 1, so ti = (1 + 1) % 5 = 2.
int ti = (eight + (tones % 3)) % chord.length;
double freq = chord[ti];
chPh = (chPh + (freq / rate)) % 1.0;
// decay envelope, restarted on every eighth.
double env = Math.exp(-(b - eight) * 3.4);
// Sine with a square offset.
double chord_dir = Math.sin(chPh * 2.0 * Math.PI) * 0.65 + ((chPh < 0.5) ? 0.25 : -0.25);
double chord_amp = chord_dir * env * 0.38;
// Pad: two slightly detuned sines on the bar's root.
double pad = chordRoot[bar];
waP = (waP + pad / rate) % 1.0;
// The second sine at 1.006 times the root beats against the first; on a 130.81 Hz root the beat is
// about 0.78 Hz.
waQ = (waQ + pad * 1.006 / rate) % 1.0;
double pad_on = Math.sin(waP * 2.0 * Math.PI) + Math.sin(waQ * 2.0 * Math.PI);
// Slow tremolo on the pad.
double trem = (Math.sin(t * 0.85) * 0.35) + 0.65;
double bed = (pad_on * 0.22) * trem;
double pluck = 0;
double pos = t % 4.0;
// Short pluck at the start of every four-second cycle.
if (pos < 0.75) {
plkPh = (plkPh + 0.05979591836734694) % 1.0;
// Two strikes per cycle: the first decays from 1 over 0.375 s, then the envelope jumps back to
// 0.45 and decays faster.
double pe = pos < 0.375 ? Math.exp(-pos * 11.0) : Math.exp(-(pos - 0.375) * 12.0) * 0.45;
pluck = Math.sin(plkPh * 2.0 * Math.PI) * pe * 0.55;
}
// Per-voice average magnitude, reported as levels.
aL += Math.abs(bassFilt);
aC += Math.abs(chord_amp);
aW += Math.abs(bed);
aP += Math.abs(pluck);
double mix = bassFilt * 0.42 + chord_amp * 0.34 + bed * 0.32 + pluck * 0.38;
// Scaled by 14500 and clamped to ±32767 so a loud mix saturates instead of wrapping when narrowed
// to short.
buf[i] = (short) (int) Math.max(-32767.0, Math.min(32767.0, mix * 14500.0));
}
// Each level is the mean absolute output of one voice over the block, scaled and capped at 1.0.
// Example: a bass mean of 0.2 gives 0.64.
final float lv[] = view.levels;
lv[0] = (float) Math.min(1.0, (aL / bufN) * 3.2);
lv[1] = (float) Math.min(1.0, (aC / bufN) * 4.5);
lv[2] = (float) Math.min(1.0, (aW / bufN) * 3.6);
lv[3] = (float) Math.min(1.0, (aP / bufN) * 4.8);
// In stream mode, write blocks until the track has room, which paces the loop to playback speed.
track.write(buf, 0, bufN);
}
} catch (Throwable ignored) {
} finally {
// Stop and release are guarded separately so a failing stop still lets release run.
try {
if (track != null) track.stop();
} catch (Throwable ignored) {
}
try {
if (track != null) track.release();
} catch (Throwable ignored) {
}
}

}
 return;
case 5: {

final BootView view = (BootView) target;
view.hide();
return;

}
case 6: {

final HandlerThread thread = (HandlerThread) target;
// quitSafely lets messages already due run before the looper ends.
thread.quitSafely();

}
 return;
case 7: {

final android.media.AudioTrack track = (android.media.AudioTrack) target;
track.release();

}
 return;
case 8: {

final PlayerListener listener = (PlayerListener) target;
String filter;
filter = CastPlayerActivity.filterMode;
// Plays the next index after the current one; no wraparound happens here.
listener.host.playIndex(listener.host.currentIndex() + 1);

}
 return;
case 9: {

final ActionCallback callback = (ActionCallback) target;
final CompanionChatActivity activity = (CompanionChatActivity) callback.activity;
activity.scrollView.fullScroll(View.FOCUS_DOWN);

}
 return;
case 10: {

final KenBurnsView view = (KenBurnsView) target;
if (view.started) {
// While a load is in progress, this retries via resetRunnable in 12 s. Otherwise it marks loading
// and posts a TaskDispatcher2 with the next rotation, which wraps from 11 to 0.
if (view.loading) KenBurnsView.mainHandler.postDelayed(view.resetRunnable, 12000);
else {
view.loading = true;
int rot = (view.rotation + 1) % 12;
Context ctx = view.getContext().getApplicationContext();
LightHubs.post(new TaskDispatcher2(view, ctx, rot, 3));
}
}
}
 return;
case 11: {

final ActionCallback callback = (ActionCallback) target;
final GrokbotDirectActivity activity = (GrokbotDirectActivity) callback.activity;
activity.scrollView.fullScroll(View.FOCUS_DOWN);

}
 return;
case 12: {

final OfficeActivity activity = (OfficeActivity) target;
// Nothing pending means there is nothing to time out. Both modes clear pendingId and show the
// timeout message, but only "hire" mode also clears pendingHire and refreshes the UI.
if (activity.pendingId == null) return;
boolean wasHire;
wasHire = "hire".equals(activity.pendingMode);
activity.pendingId = null;
if (wasHire) activity.pendingHire = null;
if (wasHire) activity.refreshUi();
activity.showStatus(activity.getString(R.string.office_timeout));

}
 return;
case 13: {

final ShipBoardView view = (ShipBoardView) target;
view.invalidate();

}
 return;
case 14: {

final OmarchyDream dream = (OmarchyDream) target;
dream.finish();

}
 return;
case 15: {

final PlayerListener2 listener = (PlayerListener2) target;
listener.player.skip(1, false);

}
 return;
case 16: {

final ScreensaverPreviewActivity activity = (ScreensaverPreviewActivity) target;
// Skips an activity that is already finishing; the transition override of 0, 0 disables the close
// animation.
if (activity.isFinishing()) return;
activity.finish();
activity.overridePendingTransition(0, 0);

}
 return;
case 17: {

final WebAppActivity activity = (WebAppActivity) target;
activity.messageView.setVisibility(View.GONE);

}
 return;
case 18: {

final WidgetGrid grid = (WidgetGrid) target;
grid.rebuild();

}
 return;
case 19: {

final YoutubeEmbedActivity activity = (YoutubeEmbedActivity) target;
// Reports error -2 only if the player has not loaded by the time this runs.
if (!activity.loaded) activity.onPlayerError(-2);

}
 return;
case 20: {

final LightLifecycle lifecycle = (LightLifecycle) target;
lifecycle.onLeave();

}
 return;
case 21: {

final g_2 release = (g_2) target;
// The same countdown as kind 0, but with no lock, and underflow throws with the negative count as
// its message.
final int remaining = --release.k;
if (remaining > 0) return;
if (remaining < 0) throw new IllegalStateException(String.valueOf(release.k));
release.c.a();
return;

}
case 22: {

final e_2 handler = (e_2) target;
final a_2 config = handler.J();
{ b_2 listener = new b_2(config); handler.O(config, 1028, listener); }
handler.m.d();

}
 return;
case 23: {

final K_2 executor = (K_2) target;
// Once k0 reaches 300000, it sets X0 and restarts the count at 0.
if (executor.k0 >= 300000) {
((N_2) executor.s.i).X0 = true;
executor.k0 = 0;
}

}
 return;
// Covers every kind without its own case, negative values included.
default: ((u_2) target).b(); }
    }
}
