/*
 * Layout-change listener that posts a HomeScreenTask to the HomeView when certain edges of the
 * observed view change. Which edge change counts, and which task mode is posted, depends on mode.
 * Modes 0 and 1 also require non-null settings and no panel being dragged.
 */
package app.ui;

import android.view.View;

/**
 * Posts a home-screen task when the observed view's bounds change; which edges count depends on the mode.
 */
public final class ViewLayoutListener implements View.OnLayoutChangeListener {
    public final HomeView view;

    public final int mode;

    public ViewLayoutListener(HomeView controller, int value) {
        this.mode = value;
        this.view = controller;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom,
                                     int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (mode) {
            case 0:
                HomeView controller = this.view;
                // Only a change in height counts. A view moved from top 0, bottom 100 to top 10,
                // bottom 110 keeps height 100 and posts nothing.
                if (bottom - top != oldBottom - oldTop) {
                    if (controller.settings != null && controller.draggedPanel == null) {
                        controller.post(new HomeScreenTask(controller, 5));
                    }
                }
                break;
            case 1:
                HomeView controller1 = this.view;
                // The right edge is not checked, so widening from right 500 to 600 with the other
                // edges unchanged posts nothing.
                if ((left != oldLeft || top != oldTop || bottom != oldBottom)
                        && controller1.settings != null && controller1.draggedPanel == null) {
                    controller1.post(new HomeScreenTask(controller1, 6));
                }
                break;
            case 2:
                HomeView controller2 = this.view;
                // Only the bottom edge counts here, with no settings or drag check.
                if (bottom != oldBottom) {
                    controller2.post(new HomeScreenTask(controller2, 15));
                }
                break;
            case 3:
                HomeView controller3 = this.view;
                // Compares height again, like mode 0, but posts without the settings or drag
                // check.
                if (bottom - top != oldBottom - oldTop) {
                    controller3.post(new HomeScreenTask(controller3, 7));
                }
                break;
            default:
                HomeView controller4 = this.view;
                // Any other mode reacts only to a moved top edge.
                if (top != oldTop) {
                    controller4.post(new HomeScreenTask(controller4, 4));
                }
                break;
        }
    }
}
