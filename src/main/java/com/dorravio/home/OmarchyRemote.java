package com.dorravio.home;

import app.ui.LinkService;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/**
 * Accessibility service used by the remote link; connecting or unbinding it
 * makes the LinkService refresh.
 */
public class OmarchyRemote extends AccessibilityService {

    // State
    // Enable a static reference to service instance
    public static volatile OmarchyRemote instance;


    // Service lifecycle
    @Override
    public void onServiceConnected() {
        // The instance is published before the refresh so that refreshServices sees it connected.
        instance = this;
        // Link to refresh service accordingly
        LinkService service = LinkService.instance;
        if (service != null) service.refreshServices();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {}

    @Override
    public void onInterrupt() {}

    @Override
    public boolean onUnbind(Intent intent) {
        // The instance is cleared before the refresh so that refreshServices sees it gone.
        instance = null;
        // Link to refresh service accordingly
        LinkService service = LinkService.instance;
        if (service != null) service.refreshServices();
        return super.onUnbind(intent);
    }
}
