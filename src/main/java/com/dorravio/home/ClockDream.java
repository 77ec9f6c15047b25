package com.dorravio.home;

import app.ui.LayoutChangeListener;
import app.ui.ClockFadeIn;
import app.ui.ThemePalette;
import app.ui.DelayedTask;

import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.service.dreams.DreamService;
import android.view.View;

import java.util.Random;

/**
 * Screensaver: a clock that is moved around the screen, with a soft radial glow
 * of a randomly chosen accent color behind it.
 */
public class ClockDream extends DreamService {

    public static final int UNSET = 0;

    // Accent colors for the glow; one is picked at random.
    public final int[] palette = new int[] {
        ThemePalette.themeColor(0xFF7AA2F7),
        ThemePalette.themeColor(0xFFBB9AF7),
        ThemePalette.themeColor(0xFF7DCFFF),
        ThemePalette.themeColor(0xFF9ECE6A),
        ThemePalette.themeColor(0xFFFF9E64)
    };

    public View clockView;
    public GradientDrawable gradient;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Random random = new Random();
    public int colorIndex;
    public int color;

    public final DelayedTask moveRunnable = new DelayedTask(4, this);

    public final void moveClock() {
        View parent = (View) clockView.getParent();
        // Clamped to 0, so a clock wider or taller than its parent stays at the left or top edge.
        int maxX = Math.max(0, parent.getWidth() - clockView.getWidth());
        int maxY = Math.max(0, parent.getHeight() - clockView.getHeight());
        // Keep it within the central 80% band so it never kisses the edges on a TV.
        float x = (0.1f + 0.8f * random.nextFloat()) * maxX;
        float y = (0.1f + 0.8f * random.nextFloat()) * maxY;
        clockView.setX(x);
        clockView.setY(y);

        // Move the glow's centre (as fractions of the parent) to the clock's new position.
        if (parent.getWidth() > 0 && parent.getHeight() > 0) {
            float cx = x + clockView.getWidth() / 2f;
            float cy = y + clockView.getHeight() / 2f;
            // The glow's centre is given as fractions of the parent. For example, a clock centred
            // at x 960 on a 1920 px parent gives 0.5.
            gradient.setGradientCenter(cx / parent.getWidth(), cy / parent.getHeight());
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Dismiss on any input.
        setInteractive(false);
        setFullscreen(true);
        setScreenBright(false);
        setContentView(R.layout.dream_clock);
        ThemePalette.applyTheme(getWindow().getDecorView());
        clockView = findViewById(R.id.idleClock);

        // A soft radial glow of the chosen color behind the clock.
        View smear = findViewById(R.id.idleSmear);
        gradient = new GradientDrawable();
        gradient.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        smear.setBackground(gradient);
        smear.addOnLayoutChangeListener(new LayoutChangeListener(0, this));
        colorIndex = random.nextInt(palette.length);
        color = palette[colorIndex];
        // Alpha is stripped so each gradient stop sets its own. The middle stop is about 8%
        // (0x14), and the last stop is fully transparent.
        int rgb = color & 0x00FFFFFF;
        // Fades from 25% alpha at the centre to fully transparent.
        gradient.setColors(new int[] {
                0x40000000 | rgb,
                0x14000000 | rgb,
                rgb
        });
    }

    @Override
    public final void onDetachedFromWindow() {
        // Drops a pending move so it cannot run against a detached view.
        handler.removeCallbacks(moveRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDreamingStarted() {
        super.onDreamingStarted();
        // Starts invisible; the posted action runs after the view has been laid out.
        clockView.setAlpha(0f);
        clockView.post(new ClockFadeIn(this, 0));
        // The first move happens one minute after dreaming starts.
        handler.postDelayed(moveRunnable, 60_000);
    }

    @Override
    public final void onDreamingStopped() {
        // Stops further moves once the screensaver is dismissed.
        handler.removeCallbacks(moveRunnable);
        super.onDreamingStopped();
    }
}
