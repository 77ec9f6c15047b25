/*
 * Runs one numbered action against a HomeView when posted as a Runnable, so callers queue layout,
 * command or rotation work onto the view with post. Each run reads only the step and view fixed at
 * construction. Layout steps call HomeView layout methods, command steps pass a fixed command name
 * to the view's callback, and step 16 either advances the rotating widget page or reschedules the
 * idle timer.
 */
package app.ui;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one HomeView step. Steps 0 and 1, 5 and 6, 9 and 11, and 10 and 12 do the same; any step above 17
 * restores focus.
 */
public final class HomeScreenTask implements Runnable {
    /**
     * Chooses the branch in run; negative values also reach the default branch and restore focus.
     */
    public final /* synthetic */ int step;
    public final /* synthetic */ HomeView screen;

    public HomeScreenTask(HomeView screen, int step) {
        this.step = step;
        this.screen = screen;
    }

    @Override
    public final void run() {
        final HomeView view = this.screen;
        switch (step) {
            case 0:
                view.layoutPageBar();
                return;
            case 1:
                view.layoutPageBar();
                return;
            case 2:
                view.fitNotice();
                return;
            case 3:
                view.layoutWidgetScroll();
                return;
            case 4:
                // The AI panel is laid out before the widget scroll is fitted and the page bar is placed.
                view.layoutAiPanel();
                view.layoutWidgetScroll();
                view.layoutPageBar();
                return;
            case 5:
                view.applyPanelPositions(view.settings);
                return;
            case 6:
                view.applyPanelPositions(view.settings);
                return;
            case 7:
                view.layoutWidgetScroll();
                TvSettings settings = view.settings;
                // Panel positions are reapplied only when settings are loaded and draggedPanel is
                // null; otherwise only the widget scroll is laid out.
                if (settings != null && view.draggedPanel == null) {
                    view.applyPanelPositions(settings);
                }
                return;
            case 8:
                // getClass throws NullPointerException when callback is null, before a pair code
                // is made or the link menu is shown.
                view.callback.getClass();
                LinkService.newPairCode();
                view.callback.activity.showMenu("link", null);
                return;
            case 9:
                view.callback.runCommand("grok-bot");
                return;
            case 10:
                view.callback.runCommand("cinemarchy");
                return;
            case 11:
                view.callback.runCommand("grok-bot");
                return;
            case 12:
                view.callback.runCommand("cinemarchy");
                return;
            case 13:
                view.callback.runCommand("ask");
                return;
            case 14:
                view.callback.runCommand("agents");
                return;
            case 15:
                view.layoutAiPanel();
                return;
            case 16:
                // Rotation needs loaded settings, page 1, a shown view and no focused widget; if
                // any check fails, the idle timer is rescheduled and the page stays.
                if (view.settings == null || view.page != 1 || !view.isShown() || view.widgetGrid.focusedId != null) {
                    view.scheduleIdle();
                    return;
                }
                ArrayList<Integer> eligible = new ArrayList<>();
                // A visible page is eligible when the widgetPages array in widgetConfig has an
                // entry whose index equals that page and whose rotate flag is true.
                for (Integer page : view.visibleWidgetPages()) {
                    int pageIndex = page;
                    JSONArray arr = view.settings.widgetConfig.optJSONArray("widgetPages");
                    for (int i = 0; arr != null && i < arr.length(); i++) {
                        JSONObject o = arr.optJSONObject(i);
                        if (o != null && o.optInt("index") == pageIndex && o.optBoolean("rotate")) {
                            eligible.add(page);
                        }
                    }
                }
                if (eligible.size() >= 1) {
                    // Wraps to the start of the list: with eligible [2, 5, 7], page 5 gives index
                    // 1 and then page 7, and page 7 gives (2 + 1) % 3 = 0, so page 2. A current
                    // page that is not in the list gives indexOf -1, so rotation starts at the
                    // first eligible page.
                    int next = (eligible.indexOf(view.widgetPage) + 1) % eligible.size();
                    view.setWidgetPage(eligible.get(next), "rotate");
                } else {
                    // With no eligible page, the idle timer is rescheduled instead of changing the
                    // page.
                    view.scheduleIdle();
                }
                return;
            case 17:
                view.refresh();
                return;
            default:
                view.restoreFocus();
                return;
        }
    }
}
