/*
 * Shows a full-screen, time-scripted boot sequence drawn on a canvas over an activity's content.
 * show() gathers device facts and prompt settings, turns them into a timed list of BootLine
 * entries held by a MessageLayout, adds one view to the given FrameLayout and records the start
 * time. Each onDraw works out script time from uptime, resolves pending network lines through the
 * script's callback (holding script time while it waits), queues sounds for lines that started
 * since the previous frame, and paints either the power-on animation or the visible text. Past the
 * script's end time, dismiss() fades the view out, and hide() detaches it, schedules the sound
 * thread's shutdown and clears the static reference.
 */
package app.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.config.ActionRunnable;
import app.config.MediaDeviceProvider;
import app.config.Utils;
import app.util.Ordinals;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

// Line kinds: 1 text, 2 memory test, 3 service, 4 greeting, 5 prompt,
// 6 banner row, 7 stamp, 8 blank, 9 clear screen.
public final class BootView extends View {
    /**
     * Set by show() and cleared by hide() only while it still points at the view being removed; a
     * non-null value makes show() return without adding a second overlay.
     */
    public static BootView current; // one boot overlay at a time
    public static ScreenStateReceiver screenOnReceiver;
    public static boolean active;

    public final MessageLayout script;
    public final boolean withShadow;
    /**
     * Uptime in milliseconds when the view was added; onDraw measures all elapsed time from it.
     */
    public long startTime;
    public final float density;
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint boldTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared by every filled rectangle: cursor, block rows, QR code and the power-on line, so each
     * user sets its own color first.
     */
    public final Paint blockPaint = new Paint();
    public final Paint scanlinePaint = new Paint();
    public BootSound player;
    /**
     * Script time of the previous frame, or -1 before the first one; sounds fire for line starts
     * after this value up to the current script time.
     */
    public int lastTick = -1;
    /**
     * Set once the fade-out starts; it stops new sounds and hides the QR code.
     */
    public boolean dismissing;
    /**
     * Once true, onDraw stops scheduling further frames.
     */
    public boolean removed;
    /**
     * Enables the QR code and keeps the overlay on screen 3000 ms past the script end.
     */
    public boolean isBoot;
    public final int backgroundColor;
    public final int textColor;
    public final int accentColor;
    public final int defaultColor;
    public final int promptColor;
    public final int inputColor;
    public final int okColor;
    public final int spinnerColor;
    public final int warnColor;

    public BootView(Context context, MessageLayout script, boolean withShadow) {
        super(context);
        this.script = script;
        this.withShadow = withShadow;
        density = context.getResources().getDisplayMetrics().density;
        ThemePalette palette = ThemePalette.current();
        backgroundColor = 0xff000000 | palette.darkerBackground;
        textColor = palette.foreground;
        accentColor = palette.brightForeground;
        defaultColor = palette.contrastText;
        promptColor = palette.accent;
        inputColor = palette.brightMagenta;
        okColor = palette.green;
        spinnerColor = palette.red;
        warnColor = palette.yellow;
        Typeface appTypeface = HomeUtils.getAppTypeface(context);
        textPaint.setTypeface(appTypeface);
        boldTextPaint.setTypeface(Typeface.create(appTypeface, Typeface.BOLD));

        // Scanlines: every third pixel row is darkened.
        if (withShadow) {
            // The tile is 1 px wide and 3 px tall, and only its last row gets a color; REPEAT
            // tiling in both directions spreads it over the whole view when onDraw paints with
            // this shader.
            Bitmap tile = Bitmap.createBitmap(1, 3, Bitmap.Config.ARGB_8888);
            tile.setPixel(0, 2, 0x38000000);
            scanlinePaint.setShader(new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        }
        // Visual-only overlay: keep it out of focus and accessibility.
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Returns at once when an overlay already exists or there is no parent. Each device query has
     * its own try block, so a failure leaves only that value at its default and drops or blanks
     * the matching line instead of stopping the boot screen.
     */
    public static void show(Activity context, FrameLayout parent) {
        if (current != null || parent == null) return;
        TvSettings settings = TvSettings.loadCached(context);
        String appVersion = "";
        try { appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; }
        catch (Exception ignored) {}
        long ramMiB = 0;
        try {
            ActivityManager activityManager = context.getSystemService(ActivityManager.class);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            // totalMem is in bytes, so dividing by 1024*1024 gives MiB: 4294967296 bytes becomes
            // 4096. A value of 0, from a missing ActivityManager or a failure, leaves the memory
            // test line out.
            if (activityManager != null) { activityManager.getMemoryInfo(memInfo); ramMiB = memInfo.totalMem / (1024L * 1024L); }
        } catch (RuntimeException ignored) {}
        String model = (Build.MANUFACTURER + " " + Build.MODEL).trim();
        ThemePalette palette = ThemePalette.current();
        String resolution = "";
        try {
            Display.Mode mode = context.getWindowManager().getDefaultDisplay().getMode();
            // The refresh rate is rounded to whole hertz, so a 1920x1080 mode at 59.94 Hz reads
            // "1920x1080 @ 60Hz"; on failure the string stays empty and the display line is
            // skipped.
            resolution = mode.getPhysicalWidth() + "x" + mode.getPhysicalHeight() + " @ " + Math.round(mode.getRefreshRate()) + "Hz";
        } catch (RuntimeException ignored) {}
        // -1 means the count failed, and the indexed-apps line is then omitted; otherwise it
        // counts distinct packages with a launcher activity in either category, so an app listed
        // under both counts once, and this app's own package is removed.
        int appCount = -1;
        try {
            PackageManager packageManager = context.getPackageManager();
            HashSet<String> packages = new HashSet<>();
            for (String category : new String[]{Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER}) {
                for (ResolveInfo info : packageManager.queryIntentActivities(
                        new Intent(Intent.ACTION_MAIN).addCategory(category), 0)) {
                    packages.add(info.activityInfo.packageName);
                }
            }
            packages.remove(context.getPackageName());
            appCount = packages.size();
        } catch (RuntimeException ignored) {}
        String userName = settings.promptUser;
        MediaDeviceProvider callback = new MediaDeviceProvider(context.getApplicationContext());
        // Build the boot script as a timed list of lines.
        String version = MessageLayout.cleanText(appVersion, "dev");
        String themeName = MessageLayout.cleanText(palette.name, "tokyo-night");
        String modelText = MessageLayout.cleanText(model, "Android TV");
        String resolutionText = MessageLayout.cleanText(resolution, "");
        String userText = MessageLayout.cleanText(userName, "user");
        String hostName = MessageLayout.cleanText(settings.promptHost, "dorravio");
        // BIOS block
        ArrayList<BootLine> lines = new ArrayList<>();
        // Each addEntry call returns the cursor after the line it added, and that value is passed
        // as the next line's cursor, so the order of these calls fixes the order and timing of the
        // script.
        int cursor = MessageLayout.addEntry(lines, 1, MessageLayout.truncate("OmarchyBIOS v" + version + "  Release 2026, MIT licensed"), null, 520, 0, 90);
        // The inner call adds the text line, and its returned cursor places the blank kind-8 line
        // right after it; the ads line below uses the same nesting.
        cursor = MessageLayout.addEntry(lines, 8, "", null, MessageLayout.addEntry(lines, 1, MessageLayout.truncate("Copyright (C) Omarchy TV contributors"), null, cursor, 0, 200), 0, 0);
        cursor = MessageLayout.addEntry(lines, 1, MessageLayout.truncate("System Model   : " + modelText), null, cursor, 0, 160);
        if (ramMiB > 0) cursor = MessageLayout.addEntry(lines, 2, MessageLayout.truncate("Memory Testing : " + ramMiB + " MB OK"), null, cursor, 650, 700);
        if (!resolutionText.isEmpty()) cursor = MessageLayout.addEntry(lines, 1, MessageLayout.truncate("Display Mode   : ".concat(resolutionText)), null, cursor, 0, 180);
        cursor = MessageLayout.addEntry(lines, 8, "", null, MessageLayout.addEntry(lines, 1, MessageLayout.truncate("Detecting ads ............... none"), null, cursor, 0, 300), 0, 0);
        cursor = MessageLayout.addEntry(lines, 1, MessageLayout.truncate("Press any key to skip"), null, cursor, 0, 380);
        // The cursor right after the skip prompt is added is kept here and passed to the
        // MessageLayout constructor.
        int pressLine = cursor;
        // clear screen → welcome
        cursor = MessageLayout.addEntry(lines, 9, "", null, cursor, 0, 140);
        cursor = MessageLayout.addEntry(lines, 4, "Welcome to Omarchy TV!", null, cursor, 0, 220);
        cursor = MessageLayout.addEntry(lines, 8, "", null, cursor, 0, 0);
        cursor = MessageLayout.addBlock(lines, "Reached target Local File Systems.", null, null, cursor);
        cursor = MessageLayout.addBlock(lines, "Started Network Manager.", "Network Manager", "net", cursor);
        // service lines
        cursor = MessageLayout.addBlock(lines, Utils.concat3("Loaded theme ", themeName, "."), null, null, cursor);
        cursor = MessageLayout.addBlock(lines, "Started omarchy-link.service.", "omarchy-link.service", "pc", cursor);
        cursor = MessageLayout.addBlock(lines, "Started Hyprland-style workspaces 1-5.", null, null, cursor);
        // The singular form is used only for exactly one: 1 gives "Indexed 1 app.", while 0 gives
        // "Indexed 0 apps.".
        if (appCount >= 0) cursor = MessageLayout.addBlock(lines, "Indexed " + appCount + (appCount == 1 ? " app." : " apps."), null, null, cursor);
        cursor = MessageLayout.addBlock(lines, "Mounted /media/cinemarchy.", null, null, cursor);
        cursor = MessageLayout.addBlock(lines, "Masked ads.service.", "ads.service", null, cursor);
        cursor = MessageLayout.addBlock(lines, "Reached target Couch.", null, null, cursor);
        cursor = MessageLayout.addEntry(lines, 8, "", null, cursor, 0, 100);
        cursor = MessageLayout.addEntry(lines, 1, MessageLayout.truncate(hostName + " login: " + userText + " (automatic login)"), null, cursor, 0, 200);
        // typed command
        cursor = MessageLayout.addEntry(lines, 5, MessageLayout.truncate(userText + "@" + hostName + ":~$ "), "omarchy-tv", cursor, 550, 710);
        cursor = MessageLayout.addEntry(lines, 8, "", null, cursor, 0, 0);
        // home screen: big block-ASCII brand + theme/build stamp
        for (String row : MessageLayout.toBannerLines("OMARCHY TV")) cursor = MessageLayout.addEntry(lines, 6, row, null, cursor, 0, 85);
        cursor = MessageLayout.addEntry(lines, 8, "", null, cursor, 0, 0);
        String stamp = MessageLayout.truncate("theme " + themeName + "  \u00b7  v" + version);
        cursor = MessageLayout.addEntry(lines, 7, stamp, null, cursor, 0, 0);
        // Width in columns of the first block-letter row for the banner's leading word and space,
        // plus one; it is passed to the MessageLayout constructor.
        int cursorCol = WordSplitter.toBlockLetters("OMARCHY ")[0].length + 1;
        MessageLayout script = new MessageLayout(lines, MessageLayout.toBannerLines("OTV"), pressLine, cursorCol, cursor + 900, callback);
        boolean withShadow = settings.bootFx;
        BootView view = new BootView(context, script, withShadow);
        if (settings.bootSound) view.player = new BootSound();
        // The QR code and the extra hold at the end apply only when the shareQr setting equals
        // "boot".
        view.isBoot = "boot".equals(settings.shareQr);
        current = view;
        // Full-size child of the parent; bringToFront reorders siblings, and the large
        // translationZ keeps the view drawn above children that have their own elevation.
        parent.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Make sure the overlay covers everything in the parent.
        view.bringToFront();
        view.setTranslationZ(10_000f);
        // The start time is taken only after the view is attached, so script time begins with its
        // first frames.
        view.startTime = SystemClock.uptimeMillis();
        view.invalidate();
    }

    // Color with the given opacity baked in, clamped to 0..1.
    public static int withAlpha(float opacity, int color) {
        int alpha = Math.round(Math.max(0f, Math.min(1f, opacity)) * 255);
        return (alpha << 24) | (color & 0xffffff);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Clears to black first, so a zero-size view still gets an opaque frame before the early
        // return.
        int width = getWidth(), height = getHeight();
        canvas.drawColor(0xff000000);
        if (width == 0 || height == 0) return;
        int elapsed = (int) (SystemClock.uptimeMillis() - startTime);
        // While a network line waits for its result, script time stands still.
        MessageLayout script = this.script;
        // script.cursor is an offset subtracted from wall time; the network loop moves it while
        // waiting so that script time holds still and then resumes where it stopped.
        int ts = elapsed - script.cursor;
        // Resolve every network line whose time has come.
        List<BootLine> lines = script.first;
        // Lines are in start order, so the loop stops at the first unresolved network line whose
        // start plus duration is still ahead; later network lines wait their turn.
        for (BootLine line : lines) {
            String command = line.command;
            String text = line.text;
            if (command == null || line.result != null) continue;
            int end = line.start + line.duration;
            if (ts < end) break;
            // script.selected records the wall time when waiting for this line began, and -1 means
            // no wait is in progress; timedOut compares that wait with the line's delay.
            if (script.selected < 0) script.selected = elapsed;
            boolean timedOut = elapsed - script.selected >= line.delay;
            SparseBooleanBuilder outcome;
            // Without a callback the line resolves at once with its own text and a true flag; an
            // exception counts as a timeout and falls into the false-flag branch.
            try { outcome = script.callback != null
                        ? script.callback.getNetworkStatus(command, timedOut)
                        : new SparseBooleanBuilder(text, true); }
            catch (RuntimeException e) { outcome = null; timedOut = true; }
            // No answer yet and no timeout: the offset is set so that ts equals this line's end,
            // which freezes script time on this line for the frame.
            if (outcome == null && !timedOut) { script.cursor = elapsed - end; ts = end; break; }
            // The callback's text replaces the line text only after cleanText and truncate, with
            // the original text as the fallback; with no outcome the line keeps its text and a
            // false flag, which is drawn as WARN.
            line.result = outcome != null
                    ? new SparseBooleanBuilder(MessageLayout.truncate(MessageLayout.cleanText((String) outcome.contents, text)), outcome.built)
                    : new SparseBooleanBuilder(text, false);
            // After a real wait, the offset is moved so script time continues from the line's end
            // instead of jumping ahead by the wait; ts is recomputed so later lines use the new
            // offset.
            if (elapsed - script.selected > 0) script.cursor = elapsed - end;
            script.selected = -1;
            ts = elapsed - script.cursor;
        }
        if (player != null && !dismissing) {
            int lastTs = lastTick;
            ArrayList<String> ticks = new ArrayList<>();
            // "power" plays on the first frame whose script time is non-negative, since lastTick
            // starts at -1.
            if (lastTs < 0 && ts >= 0) ticks.add("power");
            // beep and startup let only the first kind-1 line and the first kind-6 line make a
            // sound; each flag is cleared at the first such line, whether or not that line fired
            // this frame.
            boolean beep = true, startup = true;
            for (BootLine line : lines) {
                boolean firedNow = line.start > lastTs && line.start <= ts;
                switch (line.kind) {
                    case 1 -> { if (beep && firedNow) ticks.add("beep"); beep = false; }
                    case 2 -> { if (firedNow) ticks.add("tick"); }
                    case 9 -> { if (firedNow) ticks.add("zap"); }
                    case 3 -> { if (firedNow) ticks.add("disk"); }
                    case 5 -> { if (line.extra != null)
                        for (int k = 0; k < line.extra.length(); k++) {
                            // Each typed character gets its own key sound, 55 ms apart: with 10
                            // characters and a start of 1000, keys fall at 1000, 1055, … 1495.
                            int keyAtMs = line.start + k * 55;
                            if (keyAtMs > lastTs && keyAtMs <= ts) ticks.add("key");
                        } }
                    case 6 -> { if (startup && firedNow) ticks.add("whoosh"); startup = false; }
                    default -> {}
                }
            }
            // Each sound is posted as a TaskRunnable2 to the player's handler instead of being
            // played inside onDraw.
            for (String sound : ticks) { BootSound boot = player; boot.handler.post(new TaskRunnable2(boot, sound, 5)); }
        }
        // Stored even while time is frozen, so a held frame does not fire the same sounds again.
        lastTick = ts;

        Paint tilePaint = this.blockPaint;
        int endTime = script.endTime;
        int background = this.backgroundColor;
        // The first 520 ms of script time show the power-on animation; after that, the theme
        // background and the text are drawn.
        if (ts >= 520) {
            canvas.drawColor(background);
            // A clear-screen line blanks the text in 35 ms flashes for its first 140 ms.
            boolean blank = false;
            for (BootLine line : lines) {
                if (line.kind != 9) continue;
                int start = line.start;
                if (ts < start || ts >= start + 140) continue;
                // Text is blank in even 35 ms slots: ts - start of 0–34 and 70–104 hides it, and
                // 35–69 and 105–139 show it.
                if ((ts - start) / 35 % 2 == 0) { blank = true; break; }
            }
            if (!blank) {
                Paint paint = this.textPaint;
                paint.setTextSize(100f);
                float referenceWidth = paint.measureText("M");
                // Text size is the smaller of two fits: 72 "M" widths in 86% of the width, and 30
                // lines at 1.35 spacing in the height. Example: if "M" measures 60 px at size 100
                // on a 1920x1080 view, the width fit is 38.2 and the height fit 26.7, so 26.7 is
                // used.
                float textSize = Math.min(0.86f * width * 100f / (referenceWidth * 72f), height / 30f / 1.35f);
                paint.setTextSize(textSize);
                Paint boldPaint = this.boldTextPaint;
                boldPaint.setTextSize(textSize);
                float advance = paint.measureText("M");
                float lineStep = 1.35f * textSize;
                float blockHeight = textSize * 1.2f;
                float x = width * 0.07f;
                float y = height * 0.07f + textSize;
                // Small banner in the top-right corner during the BIOS screen.
                if (ts < script.bannerUntil) {
                    List<String> banner = script.banner;
                    // Width comes from the first row's length in character cells, which puts the
                    // banner's right edge at 93% of the view width.
                    float bannerWidth = banner.get(0).length() * advance;
                    float bannerY = y;
                    for (String row : banner) {
                        drawBlocks(canvas, row, 0, row.length(), 0.93f * width - bannerWidth, bannerY, advance, blockHeight, promptColor);
                        bannerY += blockHeight;
                    }
                }
                // Lines shown so far, starting after the last clear-screen line.
                ArrayList<BootLine> visible = new ArrayList<>();
                for (BootLine line : lines) {
                    if (line.start > ts) break;
                    if (line.kind == 9) { visible.clear(); continue; }
                    visible.add(line);
                }
                // The last visible line is the only one whose prompt cursor can blink once typing
                // ends.
                BootLine last = !visible.isEmpty() ? visible.get(visible.size() - 1) : null;
                for (BootLine line : visible) {
                    int kind = line.kind;
                    String text = line.text;
                    String shown = line.text;
                    String extra = line.extra;
                    // The switch is on Ordinals.of(kind), not on kind itself; inner checks such as
                    // kind == 2 use the raw value.
                    switch (Ordinals.of(kind)) {
                        case 1: {
                            // The memory count runs up in 64 MB steps.
                            if (kind == 2 && !(MessageLayout.progress(line, ts) >= 1f)) {
                                int valueStart = shown.indexOf(": ");
                                int valueEnd = shown.indexOf(" MB");
                                if (valueStart >= 0 && valueEnd >= valueStart) {
                                    valueStart += 2;
                                    try {
                                        long total = Long.parseLong(shown.substring(valueStart, valueEnd).trim());
                                        // The count is rounded down to a multiple of 64: progress
                                        // 0.5 with 2000 MB gives 1000, which is shown as 960.
                                        long counted = (long) (MessageLayout.progress(line, ts) * total) / 64L * 64L;
                                        shown = shown.substring(0, valueStart) + counted + " MB";
                                    } catch (NumberFormatException ignored) {}
                                }
                            }
                            drawText(canvas, shown, x, y, textColor, paint);
                            break;
                        }
                        case 2: {
                            if (kind == 3 && extra != null
                                    && (MessageLayout.progress(line, ts) < 1f || line.command != null && line.result == null)) {
                                float afterBracket = drawText(canvas, "[", x, y, textColor, paint);
                                int running = elapsed - line.start;
                                // Frames advance every 60 ms and wrap after 14: 900 ms after the
                                // start gives frame 15 % 14 = 1. This uses elapsed rather than
                                // script time, so it keeps spinning while time is held.
                                float afterSpinner = drawText(canvas, MessageLayout.spinnerFrames[Math.max(0, running / 60) % 14], afterBracket, y, spinnerColor, boldPaint);
                                drawText(canvas, "] A start job is running for ".concat(extra), afterSpinner, y, textColor, paint);
                                break;
                            }
                            SparseBooleanBuilder result = line.result;
                            // A false flag in the result is drawn as a WARN tag and anything else
                            // as OK, with the result text replacing the line text when present.
                            if (result != null && !result.built) {
                                // drawText returns the x after its text, so nesting the calls
                                // chains the bracket, the colored tag and the rest on one
                                // baseline.
                                float afterTag = drawText(canvas, "WARN", drawText(canvas, "[ ", x, y, textColor, paint), y, warnColor, boldPaint);
                                SparseBooleanBuilder message = line.result;
                                drawText(canvas, " ] " + (message != null ? (String) message.contents : text), afterTag, y, textColor, paint);
                                break;
                            }
                            float afterTag = drawText(canvas, "OK", drawText(canvas, "[  ", x, y, textColor, paint), y, okColor, boldPaint);
                            SparseBooleanBuilder message = line.result;
                            drawText(canvas, "  ] " + (message != null ? (String) message.contents : text), afterTag, y, textColor, paint);
                            break;
                        }
                        case 3: {
                            drawText(canvas, shown, x, y, promptColor, boldPaint);
                            break;
                        }
                        case 4: {
                            // The number of typed characters follows progress: progress 0.5 on a
                            // 10-character command shows 5.
                            int typed = kind == 5 && extra != null ? Math.round(MessageLayout.progress(line, ts) * extra.length()) : 0;
                            float afterPrompt = drawText(canvas, line.text, x, y, okColor, paint);
                            float afterTyped = drawText(canvas, extra.substring(0, typed), afterPrompt, y, accentColor, paint);
                            // Cursor stays solid while typing, then blinks on the last line.
                            if (typed < extra.length() || line == last && ts / 400 % 2 == 0) {
                                tilePaint.setColor(textColor | 0xff000000);
                                canvas.drawRect(afterTyped, y - textSize * 0.85f, afterTyped + advance, textSize * 0.2f + y, tilePaint);
                            }
                            break;
                        }
                        case 5: {
                            // Block characters before the split column use the prompt color and
                            // the rest the input color; both calls use absolute indices, so the
                            // two halves line up.
                            int split = Math.min(script.splitColumn, shown.length());
                            drawBlocks(canvas, line.text, 0, split, x, y, advance, blockHeight, promptColor);
                            drawBlocks(canvas, text, split, text.length(), x, y, advance, blockHeight, inputColor);
                            // Block rows advance by blockHeight, and continue skips the normal
                            // lineStep, so banner rows stack tightly.
                            y += blockHeight;
                            continue;
                        }
                        case 6: {
                            drawText(canvas, shown, x, y, textColor, paint);
                            break;
                        }
                        // This case draws nothing but still advances y by one line step.
                        case 7:
                            break;
                        default: {
                            drawText(canvas, shown, x, y, defaultColor, paint);
                            break;
                        }
                    }
                    y += lineStep;
                }
            }
            // QR code in the bottom-right corner near the end.
            if (isBoot && (ts >= endTime - 900 && !dismissing)) {
                float screenHeight = height;
                // The code box is a square 16% of the height, split into 35 cells: 29 data cells
                // with a 3-cell margin on each side, placed 6% from the right and 8% from the
                // bottom.
                float size = 0.16f * screenHeight;
                float left = width * 0.94f - size;
                float top = screenHeight * 0.92f - size;
                float cell = size / 35;
                tilePaint.setStyle(Paint.Style.FILL);
                // A light square in the text color and dark cells in the background color, both
                // with alpha 0xe6.
                tilePaint.setColor(textColor & 0xffffff | 0xe6000000);
                canvas.drawRect(left, top, left + size, top + size, tilePaint);
                tilePaint.setColor(background & 0xffffff | 0xe6000000);
                for (int row = 0; row < 29; row++) {
                    String bits = HomeUtils.qrRows[row];
                    for (int col = 0; col < 29; col++) {
                        if (bits.charAt(col) == '1') {
                            // Each cell is extended by half a pixel to the right and downward, so
                            // adjacent cells overlap.
                            canvas.drawRect((col + 3) * cell + left, (row + 3) * cell + top, (col + 4) * cell + left + 0.5f,
                                    (row + 4) * cell + top + 0.5f, tilePaint);
                        }
                    }
                }
            }
            // Scanlines go over everything drawn above, text and QR code included.
            if (withShadow) canvas.drawPaint(scanlinePaint);
        } else {
            // Power-on: a bright line grows across the middle, then opens to the full screen.
            float open = Math.max(0f, Math.min(1f, ts / 520f));
            float thickness = Math.max(2f, density * 2f);
            if (open < 0.5f) {
                float grow = open / 0.5f;
                float screenWidth = width;
                float half = screenWidth * grow * grow / 2f;
                tilePaint.setColor(withAlpha(0.35f, accentColor));
                float centerX = screenWidth / 2f;
                float centerY = height / 2f;
                float glow = 3f * thickness;
                float left = centerX - half;
                float right = centerX + half;
                canvas.drawRect(left, centerY - glow, right, centerY + glow, tilePaint);
                tilePaint.setColor(0xffffffff);
                float core = thickness / 2f;
                canvas.drawRect(left, centerY - core, right, centerY + core, tilePaint);
            } else {
                // Above 0.5 the band opens vertically: at ts 390, open is 0.75 and fade is 0.5, so
                // on a 1080-high view the half height is 0.75*540 = 405 px, never less than the
                // line thickness. A white wash on top fades out with fade.
                float fade = 1f - (open - 0.5f) / 0.5f;
                float screenHeight = height;
                float halfHeight = Math.max(thickness, (1f - fade * fade) * screenHeight / 2f);
                tilePaint.setColor(background);
                float centerY = screenHeight / 2f;
                float top = centerY - halfHeight;
                float right = width;
                float bottom = centerY + halfHeight;
                canvas.drawRect(0f, top, right, bottom, tilePaint);
                tilePaint.setColor(withAlpha(fade * 0.55f, -1));
                canvas.drawRect(0f, top, right, bottom, tilePaint);
            }
        }
        // Boot overlays stay 3000 ms past the end time; dismiss ignores repeat calls, so it can be
        // called on every later frame.
        if (ts >= endTime + (isBoot ? 3_000 : 0)) dismiss();
        // The view redraws every animation frame until hide() has detached it.
        if (!removed) postInvalidateOnAnimation();
    }

    /**
     * Fades alpha to 0 over 400 ms and then runs ActionRunnable with code 5 on this view; the
     * dismissing flag turns later calls into no-ops.
     */
    public final void dismiss() {
        if (dismissing) return;
        dismissing = true;
        animate().alpha(0f).setDuration(400).withEndAction(new ActionRunnable(5, this)).start();
    }

    /**
     * Posts ActionRunnable code 6 with the sound thread to the player's handler 2500 ms later, and
     * drops the player so no more sounds are queued. The removed flag makes view removal run once,
     * and current is cleared only if it still refers to this view.
     */
    public final void hide() {
        if (player != null) {
            Handler handler = player.handler;
            HandlerThread thread = player.thread;
            Objects.requireNonNull(thread);
            handler.postDelayed(new ActionRunnable(6, thread), 2_500);
            player = null;
        }
        if (removed) return;
        removed = true;
        animate().cancel();
        if (getParent() instanceof FrameLayout parent) parent.removeView(this);
        if (current == this) current = null;
    }

    /**
     * Forces full opacity on the color, adds a glow shadow in the same color when scanlines are
     * on, draws at baseline y, and returns the x where the next text should start.
     */
    public final float drawText(Canvas canvas, String text, float x, float y, int color, Paint paint) {
        paint.setColor(0xff000000 | color);
        if (withShadow) paint.setShadowLayer(paint.getTextSize() * 0.4f, 0f, 0f, withAlpha(0.55f, color));
        else paint.clearShadowLayer();
        canvas.drawText(text, x, y, paint);
        return x + paint.measureText(text);
    }

    /**
     * Draws only the full-block characters (U+2588) between start and end, merging each run into
     * one rectangle; other characters are left as blank cells. x positions use the absolute index,
     * so a call that starts at a split column lines up with the earlier part.
     */
    public final void drawBlocks(Canvas canvas, String text, int start, int end, float x, float y, float advance, float lineHeight, int color) {
        Paint tilePaint = this.blockPaint;
        tilePaint.setColor(0xff000000 | color);
        if (withShadow) tilePaint.setShadowLayer(advance * 0.9f, 0f, 0f, withAlpha(0.5f, color));
        // Each rectangle spans from 0.8 of the line height above the baseline to 0.2 below it.
        float top = y - lineHeight * 0.8f;
        int index = start;
        while (index < end) {
            if (text.charAt(index) != '\u2588') { index++; continue; }
            int runStart = index;
            while (index < end && text.charAt(index) == '\u2588') index++;
            canvas.drawRect(x + runStart * advance, top, x + index * advance, top + lineHeight, tilePaint);
        }
        // The shadow is cleared because the same paint is used for the cursor, QR code and
        // power-on rectangles.
        tilePaint.clearShadowLayer();
    }

}
