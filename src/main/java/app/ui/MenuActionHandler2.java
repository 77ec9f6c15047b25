/*
 * ActionHandler for menu entries on a WebApp. Every kind saves settings through TvSettings.update
 * and then reloads the activity's items. Kinds 0 and 4 and the default pass a ReloadTask filtered
 * by the app id and store update's result as cachedSettings. Kinds 1 to 3 apply a ResponseHandler
 * variant, reread the cache and then launch AskActivity or WebAppActivity.
 */
package app.ui;

import com.dorravio.home.AskActivity;
import com.dorravio.home.MainActivity;
import com.dorravio.home.WebAppActivity;

import java.util.Objects;

public final class MenuActionHandler2 implements ActionHandler {
    public final /* synthetic */ int kind;
    public final /* synthetic */ WebApp item;
    public final /* synthetic */ MainActivity activity;

    public MenuActionHandler2(MainActivity activity, WebApp item, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final boolean handle(TextUpdate target) {
        MainActivity activity = this.activity;
        WebApp app = this.item;
        switch (kind) {
            case 0:
                // update's return value becomes cachedSettings directly, so no separate cache read
                // is needed here.
                activity.cachedSettings = TvSettings.update(activity, new ReloadTask(2, activity, new JsonIdFilter(app.id)));
                activity.reloadItems();
                activity.refreshStatus();
                break;
            case 1:
                TvSettings.update(activity, new ResponseHandler(app, 0));
                // The cache is reread after update so that contentRows and the screen launched
                // next see the changed settings.
                activity.cachedSettings = TvSettings.loadCached(activity);
                activity.reloadItems();
                HomeView view = activity.contentRows;
                // contentRows may be null; settings are then not reapplied to it.
                if (view != null) {
                    view.applySettings(activity.cachedSettings, activity.appAdapter);
                }
                AskActivity.launch(activity);
                break;
            case 2:
                TvSettings.update(activity, new ResponseHandler(app, 2));
                activity.cachedSettings = TvSettings.loadCached(activity);
                activity.reloadItems();
                HomeView homeView2 = activity.contentRows;
                if (homeView2 != null) {
                    homeView2.applySettings(activity.cachedSettings, activity.appAdapter);
                }
                WebAppActivity.launch(activity, app);
                break;
            case 3:
                // Same as kind 2 except that the ResponseHandler variant is 1.
                TvSettings.update(activity, new ResponseHandler(app, 1));
                activity.cachedSettings = TvSettings.loadCached(activity);
                activity.reloadItems();
                HomeView homeView3 = activity.contentRows;
                if (homeView3 != null) {
                    homeView3.applySettings(activity.cachedSettings, activity.appAdapter);
                }
                WebAppActivity.launch(activity, app);
                break;
            case 4:
                activity.cachedSettings = TvSettings.update(activity, new ReloadTask(2, activity, new JsonIdFilter(app.id)));
                activity.reloadItems();
                activity.refreshStatus();
                break;
            default:
                activity.cachedSettings = TvSettings.update(activity, new ReloadTask(2, activity, new JsonIdFilter(app.id)));
                activity.reloadItems();
                activity.refreshStatus();
                activity.contentRows.applySettings(activity.cachedSettings, activity.appAdapter);
                HomeView homeView4 = activity.contentRows;
                Objects.requireNonNull(homeView4);
                // Step 18 reaches HomeScreenTask's default branch, so focus is restored once the
                // posted task runs, after the settings above have been applied.
                homeView4.post(new HomeScreenTask(homeView4, 18));
                break;
        }
        // Returns false whichever kind ran.
        return false;
    }
}
