/*
 * Combines unrelated jobs behind four untyped fields whose meaning depends on the constructor and
 * on which methods are called. For speech input, target is the Activity, prompt is the dialog
 * text, listener is the VoiceResultSink and recognizer is the live SpeechRecognizer; results come
 * back through onActivityResult or onPermissionResult. registerType and getLocalType treat prompt
 * and target as two SparseIntArray maps. k uses prompt and target as byte buffers and listener as
 * decoder state. The event methods remap window and period through recognizer before forwarding to
 * target or listener.
 */
package app.ui;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.speech.SpeechRecognizer;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.dorravio.home.MainActivity;

import D0.N_2;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** Voice dictation: tries android.speech.SpeechRecognizer directly (no dialog
 *  popup, live partial results), falls back to the standard RecognizerIntent
 *  dialog if the device has no recognizer service. */
public final class VoiceInput implements E.G_2, x.m_2, i0.m_2 {

	/**
	 * Each group of methods casts these fields to different types, so an instance only works with
	 * the methods that match how it was built.
	 */
	public Object target;
	public Object prompt;
	public Object listener;
	public Object recognizer;

    @Override
    public void C(int windowIndex, E.C_2 periodId) {
        // Like every forwarding method here, this one calls refreshSession first, which may
        // replace listener, so the cast reads the refreshed object; a false result drops the
        // event.
        if (refreshSession(windowIndex, periodId)) ((x.l_2) listener).c();
    }

    /**
     * Trims each entry and drops null, empty and whitespace-only ones, and a null list yields an
     * empty result; for example [" hi ", null, "  "] becomes ["hi"].
     */
    public static ArrayList filterNonBlank(List<String> list) {
        ArrayList cleaned = new ArrayList();
        if (list == null) return cleaned;
        for (String s : list) {
            String trimmed = s == null ? "" : s.trim();
            if (!trimmed.isEmpty()) cleaned.add(trimmed);
        }
        return cleaned;
    }

    @Override
    public void h(int windowIndex, E.C_2 periodId) {
        if (refreshSession(windowIndex, periodId)) ((x.l_2) listener).b();
    }

    /** Maps a wrapped adapter's local view type to a shared global one, allocating a new one on first use. */
    public int registerType(int type) {
        SparseIntArray localTypes = (SparseIntArray) prompt;
        int idx = localTypes.indexOfKey(type);
        if (idx > -1) {
            return localTypes.valueAt(idx);
        }
        // On a miss, the next global id comes from the shared counter storage.h, which is then
        // incremented, and listener is stored under that id in storage.i.
        B.I_2 storage = (B.I_2) recognizer;
        int newType = storage.h;
        storage.h = newType + 1;
        ((SparseArray) storage.i).put(newType, (v0.C_2) listener);
        // Both directions are recorded: prompt maps local to global for this method, and target
        // maps global to local for getLocalType. With the counter at 7, registering local type 2
        // returns 7, and later calls with 2 return 7 without touching the counter.
        localTypes.put(type, newType);
        ((SparseIntArray) this.target).put(newType, type);
        return newType;
    }

    @Override
    public void l(int windowIndex, E.C_2 periodId) {
        if (refreshSession(windowIndex, periodId)) ((x.l_2) listener).f();
    }

    @Override
    public int f() {
        return 2;
    }

    /**
     * Fallback path through the system speech dialog; request code 47 is the one onActivityResult
     * accepts.
     */
    public void startVoiceDialog() {
        VoiceResultSink ui = (VoiceResultSink) listener;
        Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH")
                .putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form")
                .putExtra("android.speech.extra.LANGUAGE", MainActivity.currentLocaleTag((Activity) target))
                .putExtra("android.speech.extra.MAX_RESULTS", 5)
                .putExtra("android.speech.extra.PROMPT", (String) prompt);
        try {
            ((Activity) target).startActivityForResult(intent, 47);
            // The empty partial is shown only after the launch succeeds; if no activity handles
            // the intent, the typed-input error is shown instead.
            ui.showPartial("");
        } catch (ActivityNotFoundException e) {
            ui.showError("No speech recognizer on this TV: type instead.");
        }
    }

    @Override
    public void y(int windowIndex, E.C_2 periodId) {
        if (refreshSession(windowIndex, periodId)) ((x.l_2) listener).a();
    }

    /** Decodes PGS subtitle segments into bitmap cues, inflating zlib-compressed input first. */
    @Override
    public void k(byte[] data, int offset, int length,
                  i0.l_2 options,
                  q.c_2 output) {
        q.o_2 buffer = (q.o_2) prompt;
        buffer.E(offset + length, data);
        buffer.G(offset);
        // 0x78 is the usual first byte of a zlib stream, so only input starting with it goes
        // through inflation; any other input is parsed as received.
        if (buffer.a() > 0 && (buffer.a[buffer.b] & 0xFF) == 0x78) {
            // The Inflater is created once and kept in recognizer, so later calls reuse the same
            // instance.
            if (recognizer == null) {
                recognizer = new Inflater();
            }
            Inflater inflater = (Inflater) recognizer;
            int utilState = q.v_2.a;
            if (buffer.a() > 0) {
                q.o_2 inflated = (q.o_2) target;
                // When target's array is shorter than the compressed input, inflated.b is called
                // with twice that length before inflating.
                if (inflated.a.length < buffer.a()) {
                    inflated.b(buffer.a() * 2);
                }
                Inflater activeInflater;
                if (inflater == null) {
                    activeInflater = new Inflater();
                } else {
                    activeInflater = inflater;
                }
                activeInflater.setInput(buffer.a, buffer.b, buffer.a());
                int inflatedLength = 0;
                boolean finished = false;
                try {
                    // Inflation continues until the stream finishes or asks for a dictionary or
                    // more input; if the output array fills first, inflated.b gets double its
                    // length and writing resumes at inflatedLength.
                    while (true) {
                        byte[] out = inflated.a;
                        inflatedLength += activeInflater.inflate(out, inflatedLength, out.length - inflatedLength);
                        if (activeInflater.finished()) {
                            inflated.F(inflatedLength);
                            finished = true;
                            break;
                        } else if (activeInflater.needsDictionary() || activeInflater.needsInput()) {
                            break;
                        } else if (inflatedLength == inflated.a.length) {
                            inflated.b(inflated.a.length * 2);
                        }
                    }
                } catch (DataFormatException e) {
                    // Malformed compressed data; do nothing.
                } finally {
                    // The Inflater is reset on every exit, a DataFormatException included, so the
                    // kept instance starts clean on the next call.
                    activeInflater.reset();
                }
                // Only a finished stream hands the inflated bytes to buffer through E, the same
                // way the raw input was given at the start; a truncated or malformed stream leaves
                // the compressed bytes in place.
                if (finished) {
                    buffer.E(inflated.c, inflated.a);
                }
            }
        }
        // Decoder state is cleared on each call. In the cue math below, d and e act as the
        // reference size, f and g as the object offset, and h and i as the object size; c marks
        // that a palette arrived, and pixels receives object data bytes.
        l0.a_2 dvb = (l0.a_2) listener;
        dvb.d = 0;
        dvb.e = 0;
        dvb.f = 0;
        dvb.g = 0;
        dvb.h = 0;
        dvb.i = 0;
        q.o_2 pixels = dvb.a;
        pixels.D(0);
        dvb.c = false;
        ArrayList cues = new ArrayList();
        while (buffer.a() >= 3) {
            int limit = buffer.c;
            int segmentType = buffer.u();
            int segmentLength = buffer.A();
            int segmentEnd = buffer.b + segmentLength;
            p.Cue cue = null;
            // A segment whose end would pass the limit recorded before its header is not parsed:
            // buffer.G receives limit instead of segmentEnd, and no cue comes from it.
            if (segmentEnd > limit) {
                buffer.G(limit);
            } else {
                int[] palette = dvb.b;
                // Type 128 closes a set and may emit a cue; types 20, 21 and 22 only fill decoder
                // state, and any other type is skipped.
                if (segmentType != 128) {
                    switch (segmentType) {
                        case 20:
                            // A palette segment is accepted only when its length leaves remainder
                            // 2 after dividing by 5; a length of 12 gives 12 / 5 = 2 entries.
                            if (segmentLength % 5 != 2) {
                                break;
                            } else {
                                buffer.H(2);
                                // Each new palette zeroes earlier entries, so colors it does not
                                // define decode as 0.
                                Arrays.fill(palette, 0);
                                int entryCount = segmentLength / 5;
                                for (int j = 0; j < entryCount; j++) {
                                    int paletteEntryId = buffer.u();
                                    int y = buffer.u();
                                    int cr = buffer.u();
                                    int cb = buffer.u();
                                    int alpha = buffer.u();
                                    // Cr and Cb are centred on 128 and combined with Y using the
                                    // BT.601 coefficients; Y 128 with Cr and Cb at 128 gives 128
                                    // for red, green and blue before the bounds call.
                                    double cr2 = (double) (cr - 128);
                                    double cb2 = (double) (cb - 128);
                                    int r = q.v_2.j((int) (((double) y) + (1.402d * cr2)), 0, 255);
                                    int g = q.v_2.j((int) ((((double) y) - (0.34414d * cb2)) - (0.71414d * cr2)), 0, 255);
                                    int b = q.v_2.j((int) (((double) y) + (1.772d * cb2)), 0, 255);
                                    // Entry ids beyond the palette array are read but dropped;
                                    // kept colors pack alpha, red, green and blue into one ARGB
                                    // int.
                                    if (paletteEntryId < palette.length) {
                                        palette[paletteEntryId] = (alpha << 24) | (r << 16) | (g << 8) | b;
                                    }
                                }
                                dvb.c = true;
                                break;
                            }
                        case 22:
                            if (segmentLength < 19) {
                                break;
                            } else {
                                dvb.d = buffer.A();
                                dvb.e = buffer.A();
                                buffer.H(11);
                                dvb.f = buffer.A();
                                dvb.g = buffer.A();
                                break;
                            }
                        case 21:
                            if (segmentLength < 4) {
                                break;
                            } else {
                                buffer.H(3);
                                boolean isFirstSegment = false;
                                // The 0x80 bit of this byte marks the first fragment of an object;
                                // only that fragment carries objectFieldLength, h and i.
                                if ((buffer.u() & 0x80) != 0) {
                                    isFirstSegment = true;
                                }
                                int pixelDataLength = segmentLength - 4;
                                if (isFirstSegment) {
                                    if (pixelDataLength < 7) {
                                        break;
                                    }
                                    int objectFieldLength = buffer.x();
                                    if (objectFieldLength < 4) {
                                        break;
                                    }
                                    dvb.h = buffer.A();
                                    dvb.i = buffer.A();
                                    pixels.D(objectFieldLength - 4);
                                    // The first fragment spends 7 more header bytes than later
                                    // ones, so its pixel data is segmentLength - 11 rather than
                                    // segmentLength - 4; a 30-byte first fragment carries 19
                                    // bytes.
                                    pixelDataLength = segmentLength - 11;
                                }
                                int dataPosition = pixels.b;
                                int dataLimit = pixels.c;
                                if (dataPosition < dataLimit && pixelDataLength > 0) {
                                    // At most dataLimit - dataPosition bytes are copied, so all 19
                                    // bytes of a fragment go in when 40 bytes of room remain;
                                    // pixels.G then gets the advanced position, and the next
                                    // fragment continues from there.
                                    int bytesToRead = Math.min(pixelDataLength, dataLimit - dataPosition);
                                    buffer.e(pixels.a, dataPosition, bytesToRead);
                                    pixels.G(dataPosition + bytesToRead);
                                    break;
                                } else {
                                    break;
                                }
                            }
                        default:
                            break;
                    }
                } else {
                    // A cue is built only when all four sizes are nonzero, pixels.b has reached a
                    // nonzero pixels.c, a palette arrived, and h times i fits in an int; the
                    // product is checked in long so it cannot wrap.
                    if (dvb.d != 0 && dvb.e != 0 && dvb.h != 0 && dvb.i != 0) {
                        int pixelLimit = pixels.c;
                        if (pixelLimit != 0 && pixels.b == pixelLimit && dvb.c
                                && (long) dvb.h * (long) dvb.i <= Integer.MAX_VALUE) {
                            pixels.G(0);
                            int pixelCount = dvb.h * dvb.i;
                            int[] bitmapPixels = new int[pixelCount];
                            int pixelIndex = 0;
                            while (pixelIndex < pixelCount && pixels.a() > 0) {
                                // A nonzero byte is one pixel in that palette color; a zero byte
                                // starts a run, and the run's flag byte follows.
                                int colorIndex = pixels.u();
                                if (colorIndex != 0) {
                                    bitmapPixels[pixelIndex] = paletteColor(palette, colorIndex);
                                    pixelIndex++;
                                    continue;
                                }
                                if (pixels.a() <= 0) {
                                    break;
                                }
                                int switchBits = pixels.u();
                                // A zero flag byte writes nothing and advances no pixel.
                                if (switchBits != 0) {
                                    // Bit 0x40 adds one length byte and bit 0x80 adds one color
                                    // byte, so the run is abandoned when those bytes are not
                                    // there.
                                    int needed = ((switchBits & 0x40) != 0 ? 1 : 0) + ((switchBits & 0x80) != 0 ? 1 : 0);
                                    if (pixels.a() < needed) {
                                        break;
                                    }
                                    int runLength;
                                    if ((switchBits & 0x40) == 0) {
                                        // Flag 0x83 gives a run of 3 in the color named by the
                                        // next byte, while 0x45 followed by 0x10 gives (5 << 8) |
                                        // 16 = 1296 pixels of palette[0].
                                        runLength = switchBits & 0x3F;
                                    } else {
                                        runLength = ((switchBits & 0x3F) << 8) | pixels.u();
                                    }
                                    int color;
                                    if ((switchBits & 0x80) == 0) {
                                        color = palette[0];
                                    } else {
                                        color = paletteColor(palette, pixels.u());
                                    }
                                    // Runs are clipped at pixelCount so an overlong run cannot
                                    // write past the bitmap; pixels never reached stay 0.
                                    int end = Math.min(pixelIndex + runLength, pixelCount);
                                    Arrays.fill(bitmapPixels, pixelIndex, end, color);
                                    pixelIndex = end;
                                }
                            }
                            Bitmap bitmap = Bitmap.createBitmap(bitmapPixels, dvb.h, dvb.i, Bitmap.Config.ARGB_8888);
                            // Position and scale are fractions of d by e: with d 1920, f 480 and h
                            // 960, left is 0.25 and the cue is half that width.
                            float left = ((float) dvb.f) / ((float) dvb.d);
                            float top = ((float) dvb.g) / ((float) dvb.e);
                            float xScale = ((float) dvb.h) / ((float) dvb.d);
                            float yScale = ((float) dvb.i) / ((float) dvb.e);
                            cue = new p.Cue(null, null, null, bitmap, top, 0, 0, left, 0, Integer.MIN_VALUE, -3.4028235E38f, xScale, yScale, false, -16777216, Integer.MIN_VALUE, 0.0f);
                        }
                    }
                    // State is cleared after every end segment, whether or not a cue was made, so
                    // the next set starts from nothing.
                    dvb.d = 0;
                    dvb.e = 0;
                    dvb.f = 0;
                    dvb.g = 0;
                    dvb.h = 0;
                    dvb.i = 0;
                    pixels.D(0);
                    dvb.c = false;
                }
                buffer.G(segmentEnd);
            }
            if (cue != null) {
                cues.add(cue);
            }
        }
        // All cues from this input are passed on in one call, even when the list is empty.
        output.accept(new i0.a_2(cues, -9223372036854775807L, -9223372036854775807L));
    }

    /**
     * Indices outside the palette map to 0 instead of throwing.
     */
    private static int paletteColor(int[] palette, int index) {
        return index >= 0 && index < palette.length ? palette[index] : 0;
    }

    public VoiceInput(String prompt, Object target, Object listener, Serializable recognizer) {
        this.prompt = prompt;
        this.target = target;
        this.listener = listener;
        this.recognizer = recognizer;
    }

    public static VoiceInput createEmpty() {
        return new VoiceInput("", new ArrayList(), null, new ArrayList());
    }

    /**
     * recognizer stays null here until startListening2 creates one.
     */
    public VoiceInput(Activity activity, String prompt, VoiceResultSink listener) {
        this.target = activity;
        this.prompt = prompt;
        this.listener = listener;
    }

    public VoiceInput(String str) {
        this(str, "", "", "grok");
    }

    public VoiceInput() {
    }

    public void startListening2() {
        Context context = ((Activity) target);
        // Any earlier recognizer is released before the new one is created, so only the newest is
        // held.
        destroyRecognizer();
        SpeechRecognizer created;
        try {
            created = SpeechRecognizer.createSpeechRecognizer(context);
            recognizer = created;
        } catch (Exception e) {
            startVoiceDialog();
            return;
        }
        created.setRecognitionListener(new VoiceRecognitionListener(this));
        Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH")
                .putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form")
                .putExtra("android.speech.extra.LANGUAGE", MainActivity.currentLocaleTag(context))
                .putExtra("android.speech.extra.MAX_RESULTS", 5)
                .putExtra("android.speech.extra.PARTIAL_RESULTS", true)
                .putExtra("calling_package", context.getPackageName());
        try {
            ((SpeechRecognizer) recognizer).startListening(intent);
        } catch (Exception e) {
            // A failure to start also releases the new recognizer before falling back to the
            // dialog, so no half-started instance stays in recognizer.
            destroyRecognizer();
            startVoiceDialog();
            return;
        }
        ((VoiceResultSink) listener).showPartial("");
    }

    @Override
    public void e(int windowIndex, E.C_2 periodId, E.t_2 loadInfo, E.y_2 loadData, IOException iOException, boolean z) {
        if (refreshSession(windowIndex, periodId)) {
            ((N_2) target).k(loadInfo, adjustMediaLoadData(loadData, periodId), iOException, z);
        }
    }

    @Override
    public void g(int windowIndex, E.C_2 periodId, E.t_2 loadInfo, E.y_2 loadData) {
        if (refreshSession(windowIndex, periodId)) {
            ((N_2) target).h(loadInfo, adjustMediaLoadData(loadData, periodId));
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 47 from startVoiceDialog is handled here.
        if (requestCode != 47) {
            return;
        }
        List<String> results = Collections.emptyList();
        // -1 is Activity.RESULT_OK; when the results list is missing or blank, the single
        // SearchManager.QUERY string is tried.
        if (resultCode == -1 && data != null) {
            results = filterNonBlank(data.getStringArrayListExtra("android.speech.extra.RESULTS"));
            if (results.isEmpty()) {
                results = filterNonBlank(Collections.singletonList(data.getStringExtra(SearchManager.QUERY)));
            }
        }
        VoiceResultSink ui = (VoiceResultSink) listener;
        if (!results.isEmpty()) {
            ui.showResults(results);
        } else {
            // A successful result with no usable text shows a retry hint, while a cancelled or
            // failed one passes null to showError.
            ui.showError(resultCode == -1 ? "I didn't catch that. Try again or type." : null);
        }
    }

    /**
     * Does nothing when no recognizer is held; errors from destroy are swallowed, so the field is
     * cleared either way.
     */
    public void destroyRecognizer() {
        SpeechRecognizer recognizer = ((SpeechRecognizer) this.recognizer);
        if (recognizer == null) return;
        try {
            recognizer.destroy();
        } catch (Exception ignored) {
        }
        this.recognizer = null;
    }

    @Override
    public void t(int windowIndex, E.C_2 periodId, E.y_2 loadData) {
        if (refreshSession(windowIndex, periodId)) {
            ((N_2) target).q(adjustMediaLoadData(loadData, periodId));
        }
    }

    /**
     * Reverse of registerType using the global-to-local map in target; an id this instance never
     * issued throws IllegalStateException naming listener's c.
     */
    public int getLocalType(int globalType) {
        SparseIntArray localTypes = (SparseIntArray) target;
        int idx = localTypes.indexOfKey(globalType);
        if (idx < 0) {
            throw new IllegalStateException("requested global type " + globalType + " does not belong to the adapter:" + ((v0.C_2) listener).c);
        }
        return localTypes.valueAt(idx);
    }

    @Override
    public void i(int windowIndex, E.C_2 periodId, E.t_2 loadInfo, E.y_2 loadData) {
        if (refreshSession(windowIndex, periodId)) {
            ((N_2) target).f(loadInfo, adjustMediaLoadData(loadData, periodId));
        }
    }

    /** Maps the event's window index and period id through the source and renews the cached
     *  dispatchers when they changed; false means the event is dropped. */
    public boolean refreshSession(int windowIndex, E.C_2 periodId) {
        Object id = prompt;
        E.j_2 source = (E.j_2) recognizer;
        E.C_2 mappedPeriodId;
        // A null period id skips mapping and stays null, while a non-null one that source.s cannot
        // map drops the event.
        if (periodId != null) {
            mappedPeriodId = source.s(id, periodId);
            if (mappedPeriodId == null) {
                return false;
            }
        } else {
            mappedPeriodId = null;
        }
        int mappedIndex = source.u(windowIndex, id);
        N_2 dispatcher = (N_2) target;
        // target is replaced only when its index or period differ from the mapped ones, so
        // repeated events for the same window and period reuse one dispatcher.
        if (dispatcher.h != mappedIndex || !q.v_2.a((E.C_2) dispatcher.i, mappedPeriodId)) {
            target = new N_2(mappedIndex, source.c.j, mappedPeriodId);
        }
        x.l_2 drmDispatcher = (x.l_2) listener;
        // listener is refreshed the same way, rebuilt from source.d.c with the mapped index and
        // period.
        if (drmDispatcher.a != mappedIndex || !q.v_2.a(drmDispatcher.b, mappedPeriodId)) {
            listener = new x.l_2(source.d.c, mappedIndex, mappedPeriodId);
        }
        return true;
    }

    public void checkPermissionAndStart() {
        Activity a = (Activity) target;
        // Without a recognition service the dialog is used directly; otherwise RECORD_AUDIO is
        // requested with code 46, or listening starts at once if the permission is already
        // granted.
        if (!SpeechRecognizer.isRecognitionAvailable(a)) { startVoiceDialog(); return; } // no service: plain dialog
        if (a.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            a.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 46);
        } else startListening2();
    }

    @Override
    public void v(int windowIndex, E.C_2 periodId, E.y_2 loadData) {
        if (refreshSession(windowIndex, periodId)) {
            ((N_2) target).b(adjustMediaLoadData(loadData, periodId));
        }
    }

    public void onPermissionResult(int requestCode, int[] grantResults) {
        // Only code 46 is handled; an empty or denied grant falls back to the dialog.
        if (requestCode != 46) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) startListening2();
        else startVoiceDialog();
    }

    @Override
    public void F(int windowIndex, E.C_2 periodId, int state) {
        if (refreshSession(windowIndex, periodId)) ((x.l_2) listener).d(state);
    }

    @Override
    public void B(int windowIndex, E.C_2 periodId, Exception exc) {
        if (refreshSession(windowIndex, periodId)) ((x.l_2) listener).e(exc);
    }

    /**
     * Maps the start and end times f and g through source.t; when neither changes, the same object
     * is returned, otherwise a copy with the new times and the other five fields kept.
     */
    public E.y_2 adjustMediaLoadData(E.y_2 mediaLoadData, E.C_2 periodId) {
        E.j_2 source = (E.j_2) recognizer;
        Object id = prompt;
        long startTimeMs = source.t(mediaLoadData.f, id);
        long endTimeMs = source.t(mediaLoadData.g, id);
        if (startTimeMs == mediaLoadData.f && endTimeMs == mediaLoadData.g) {
            return mediaLoadData;
        }
        return new E.y_2(mediaLoadData.a, mediaLoadData.b, mediaLoadData.c, mediaLoadData.d, mediaLoadData.e, startTimeMs, endTimeMs);
    }

    @Override
    public void n(int windowIndex, E.C_2 periodId, E.t_2 loadInfo, E.y_2 loadData) {
        if (refreshSession(windowIndex, periodId)) {
            ((N_2) target).n(loadInfo, adjustMediaLoadData(loadData, periodId));
        }
    }
}
