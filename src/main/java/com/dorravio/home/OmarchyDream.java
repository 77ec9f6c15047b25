/*
 * Runs a SaverController as a fullscreen, non-interactive screensaver. The controller is built
 * when the window attaches, starts when dreaming begins and is destroyed when dreaming stops.
 */
package com.dorravio.home;

import app.ui.SaverController;

import android.service.dreams.DreamService;

/**
 * On-device screensaver.
 */
public class OmarchyDream extends DreamService {

    // State
    // Renderer shown as the screensaver
    public SaverController renderer;


    // Dream lifecycle
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // With interaction off, user input wakes the device and ends the dream.
        setInteractive(false);
        setFullscreen(true);
        renderer = new SaverController(this);
        renderer.window = getWindow();
        // The controller can end the dream itself by running this task.
        renderer.pendingTask = this::finish;
        setContentView(renderer.container);
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
        renderer.start();
    }

    @Override
    public void onDreamingStopped() {
        renderer.destroy();
        super.onDreamingStopped();
    }
}
