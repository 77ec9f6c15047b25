package app.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;

import com.dorravio.home.MainActivity;
import com.dorravio.home.R;

import java.util.Iterator;
import java.util.Locale;
import java.util.TreeMap;

/** Menu actions for one binding slot of the current key. */
public final class MenuActionHandler3 implements ActionHandler {
    public final MainActivity activity;
    public final int slot;

    public final int action;

    public MenuActionHandler3(MainActivity activity, int i, int i2) {
        this.action = i2;
        this.activity = activity;
        this.slot = i;
    }

    @Override
    public boolean handle(TextUpdate textUpdate) {
        int slot = this.slot;
        MainActivity activity = this.activity;
        switch (action) {
            case 0:
                int[] labels = {R.string.press_single, R.string.press_double, R.string.press_triple, R.string.press_long};
                KeyValue[] keyValues = TvSettings.loadCached(activity).keyBindings.get(KeyEvent.keyCodeFromString("KEYCODE_".concat(MainActivity.statusText)));
                KeyValue assigned = keyValues == null ? null : keyValues[slot];
                MenuBuilder pop = new MenuBuilder(activity.getString(labels[slot]) + "  ·  " + MainActivity.statusText);
                pop.addItem(activity.getString(R.string.value_off), null, new MenuActionHandler3(activity, slot, 4));
                pop.addItem(activity.getString(R.string.bind_app), "›", new MenuActionHandler3(activity, slot, 5));
                pop.addItem(activity.getString(R.string.bind_action), "›", new MenuActionHandler3(activity, slot, 6));
                pop.addItem(activity.getString(R.string.bind_intent), null, new TaskCallback(activity, slot, assigned, 1));
                activity.showMenu(pop);
                return true;
            case 1:
                activity.showMenu(activity.buildSlotActions(slot));
                return true;
            case 2:
                activity.showMenu(activity.buildSlotActions(slot));
                return true;
            case 3:
                activity.recyclerView.post(new MainActivityTask(activity, slot, 5));
                return false;
            case 4:
                activity.sendRemoteKey(null, slot, null);
                return false;
            case 5:
                PackageManager packageManager = activity.getPackageManager();
                // Sorted by lower-cased label; each value is "package\0label".
                TreeMap<String, String> treeMap = new TreeMap<>();
                for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LEANBACK_LAUNCHER"), 0)) {
                    ActivityInfo activityInfo = resolveInfo.activityInfo;
                    if (activityInfo != null && !activityInfo.packageName.equals(activity.getPackageName())) {
                        treeMap.put(String.valueOf(resolveInfo.loadLabel(packageManager)).toLowerCase(Locale.ROOT) + "\u0000" + resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.packageName + "\u0000" + resolveInfo.loadLabel(packageManager));
                    }
                }
                MenuBuilder pop2 = new MenuBuilder(activity.getString(R.string.bind_app));
                Iterator<String> it = treeMap.values().iterator();
                while (it.hasNext()) {
                    String[] split = it.next().split("\u0000", 2);
                    pop2.addItem(split[1], null, new TaskCallback(activity, slot, split, 3));
                }
                activity.showMenu(pop2);
                return true;
            case 6:
                MenuBuilder pop3 = new MenuBuilder(activity.getString(R.string.bind_action));
                String[] actionNames = TvSettings.actionNames;
                for (int n = 0; n < 18; n++) {
                    String str = actionNames[n];
                    pop3.addItem(activity.workspaceLabel(str), null, new MenuActionHandler4(slot, activity, str));
                }
                activity.showMenu(pop3);
                return true;
            case 7:
                activity.handler.post(new MainActivityTask(activity, slot, 6));
                return false;
            default:
                activity.contentRows.post(new MainActivityTask(activity, slot, 7));
                return false;
        }
    }
}
