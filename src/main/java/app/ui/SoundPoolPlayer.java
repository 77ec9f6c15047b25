/*
 * Plays the fire soundscape through a SoundPool. The JavaScript methods shot, loop and setOn only
 * post tasks to a main-looper handler, so their work runs on the main thread. The constructor
 * loads eight wav assets into loadedIds and gives each of the three loop sounds a volume triple.
 * startLoops starts silent looping streams and queues a 40 ms fade tick through scheduleFade.
 * setTarget and stepVolume compute the volume ramp, and stopLoops stops and forgets the streams.
 */
package app.ui;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.Iterator;
import java.util.HashMap;

public final class SoundPoolPlayer {
    public int activeLoops;
    public boolean enabled;
    public final Handler handler;
    /**
     * Maps asset name to SoundPool sample id; a name whose asset failed to load is absent, so a
     * lookup such as the one in SoundPlayTask finds nothing.
     */
    public final HashMap loadedIds;
    public final HashMap<String, float[]> loopVolumes;
    /**
     * Maps loop name to its playing stream id; the containsKey check on it stops startLoops from
     * starting the same loop twice.
     */
    public final HashMap<String, Integer> loopStreams;
    public boolean paused;
    /**
     * Set while a fade tick is queued, so scheduleFade posts at most one tick at a time.
     */
    public boolean fadeScheduled;
    public final float[] targets;
    public SoundPool soundPool;
    public static final String[] fireSounds = { "fire-embers", "fire-crackle", "fire-roar", "fire-log", "fire-stoke", "cricket", "peep", "croak" };
    public static final String[] fireLoopSounds = { "fire-embers", "fire-crackle", "fire-roar" };

    public SoundPoolPlayer(Context context) {
        this.handler = new Handler(Looper.getMainLooper());
        this.loadedIds = new HashMap();
        this.loopStreams = new HashMap<>();
        this.loopVolumes = new HashMap<>();
        this.targets = new float[] { 0.0f, 0.0f, 0.0f };
        // Allows at most 8 streams at once; usage 1 and content type 2 are USAGE_MEDIA and
        // CONTENT_TYPE_MUSIC.
        SoundPool pool = new SoundPool.Builder().setMaxStreams(8).setAudioAttributes(new AudioAttributes.Builder().setUsage(1).setContentType(2).build()).build();
        this.soundPool = pool;
        pool.setOnLoadCompleteListener(new SoundLoadListener(this));
        for (String name : SoundPoolPlayer.fireSounds) {
            // try-with-resources closes the descriptor after load; a failing asset is logged and
            // skipped, and the other assets still load.
            try (AssetFileDescriptor descriptor = context.getAssets().openFd("omafire/" + name + ".wav")) {
                this.loadedIds.put(name, soundPool.load(descriptor, 1));
            } catch (Exception e) {
                Log.w("DorraVio", "omafire: suono " + name + " non caricato: " + e);
            }
        }
        for (String name : SoundPoolPlayer.fireLoopSounds) {
            this.loopVolumes.put(name, new float[] { 0.0f, 0.0f, 0.0f });
        }
    }

    @JavascriptInterface
    public void shot(String key, float volume) {
        this.handler.post(new SoundPlayTask(this, key, volume));
    }

    @JavascriptInterface
    public void loop(String key, float volume, float seconds) {
        this.handler.post(new FloatArrayAdjuster(this, key, volume, seconds));
    }

    @JavascriptInterface
    public void setOn(boolean on, float v) {
        this.handler.post(new FadeStepTask(this, on, v));
    }

    // s = {attuale, obiettivo, passo}: il passo porta all'obiettivo in seconds (tick da 40 ms)
    public static void setTarget(float[] s, float target, float seconds) {
        s[1] = Math.max(0.0f, Math.min(1.0f, target));
        // Example: a target of 1.0 from a current 0.0 over 2 seconds gives 2000 / 40 = 50 steps of
        // 0.02; durations under 40 ms still use one step.
        float steps = Math.max(1.0f, seconds * 1000.0f / 40.0f);
        s[2] = (s[1] - s[0]) / steps;
    }

    /**
     * Moves the current value one step toward the target and reports whether it changed. When the
     * remaining gap is at most one step, or the step is zero, it lands exactly on the target and
     * does not overshoot.
     */
    public static boolean stepVolume(float[] s) {
        boolean changed = false;
        if (s[0] != s[1]) {
            float next;
            if (Math.abs(s[1] - s[0]) <= Math.abs(s[2])) {
                next = s[1];
            } else {
                float step = s[2];
                if (step != 0.0f) {
                    next = s[0] + step;
                } else {
                    next = s[1];
                }
            }

            s[0] = next;
            changed = true;
        }

        return changed;
    }

    public final void startLoops() {
        String[] names = SoundPoolPlayer.fireLoopSounds;
        int count = names.length;

        for(int index = 0; index < count; ++index) {
            String name = names[index];
            Integer sound = (Integer)this.loadedIds.get(name);
            if (sound != null && !this.loopStreams.containsKey(name)) {
                // Starts each loop silent at priority 1, repeating forever (-1). A stream id of 0
                // means play failed, so nothing is stored and a later startLoops tries again.
                int stream = this.soundPool.play(sound, 0.0F, 0.0F, 1, -1, 1.0F);
                if (stream != 0) {
                    this.loopStreams.put(name, stream);
                }
            }
        }

        this.scheduleFade();
    }

    public final void stopLoops() {
        Iterator streams = this.loopStreams.values().iterator();

        while(streams.hasNext()) {
            int stream = (Integer)streams.next();
            this.soundPool.stop(stream);
        }

        // Clearing the map lets the next startLoops create new streams.
        this.loopStreams.clear();
    }

    public final void scheduleFade() {
        if (!this.fadeScheduled && !this.paused) {
            this.fadeScheduled = true;
            // The 40 ms delay matches the tick length setTarget assumes; no tick is queued while
            // paused.
            this.handler.postDelayed(new DelayedTask(10, this), 40L);
        }
    }
}
