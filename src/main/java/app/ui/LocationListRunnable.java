/*
 * Runnable whose mode chooses what to do with a list. Mode 0 passes the list to AgentPageActivity
 * and starts it through launchOrToast. Other modes show the list as location results in a new
 * context popup, but only while the activity's autoRefresh is true. Each result becomes a menu
 * item that runs ReloadTask mode 3 with that result's JSONObject.
 */
package app.ui;

import com.dorravio.home.AgentPageActivity;
import com.dorravio.home.MainActivity;
import com.dorravio.home.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Opens the agent page for a list, or shows a list of location results in a popup menu. */
public final class LocationListRunnable implements Runnable {
    public final List results;
    public final MainActivity activity;

    public final int mode;

    public LocationListRunnable(MainActivity mainActivity, ArrayList list, int value) {
        this.mode = value;
        this.activity = mainActivity;
        this.results = list;
    }

    @Override
    public final void run() {
        List results = this.results;
        MainActivity activity = this.activity;
        switch (mode) {
            case 0:
                // Throws NullPointerException early if the activity is null.
                activity.getClass();
                activity.launchOrToast(AgentPageActivity.createIntent(activity, results));
                break;
            default:
                if (activity.autoRefresh) {
                    ContextMenuPopup popup = activity.menuPopup;
                    // Dismisses any popup still on screen before replacing the field, so two menus
                    // never stay open at once.
                    if (popup != null && popup.popup.isShowing()) {
                        activity.menuPopup.dismiss();
                    }
                    activity.menuPopup = new ContextMenuPopup(activity, 620);
                    MenuBuilder menu = new MenuBuilder(activity.getString(R.string.location_choose));
                    // An empty list still opens the menu, showing only the "none" section.
                    if(results.isEmpty()) {
                        menu.addSection(activity.getString(R.string.location_none));
                    }
                    for(Object obj : results) {
                        // Every list element must be a JSONObject, or the cast throws
                        // ClassCastException.
                        JSONObject result = (JSONObject) obj;
                        // The label joins name and admin1 with a comma when admin1 is not empty:
                        // "Springfield" and "Illinois" give "Springfield, Illinois". The country
                        // code, or an empty string, is passed as the item's second text.
                        menu.addItem(
                                result.optString("name") + (result.optString("admin1").isEmpty() ? "" : ", " + result.optString("admin1")),
                                result.optString("country_code", ""),
                                new ReloadTask(3, activity, result)
                        );
                    }
                    activity.menuPopup.show(activity.anchorView, menu);
                }
                break;
        }
    }
}
