/*
 * Runs launcher-wide menu actions chosen by actionId: reading the stored "on" flag and handing it
 * to a background thread, opening accessibility settings, showing the workspace or system submenu,
 * and restoring hidden apps.
 */
package app.ui;

import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import app.decoder.SettingsMigrator;

import com.dorravio.home.MainActivity;
import com.dorravio.home.R;

public final class SystemActionHandler implements ActionHandler {
  public final MainActivity activity;
  public final int actionId;

  public SystemActionHandler(MainActivity activity, int actionId) {
    this.actionId = actionId;
    this.activity = activity;
  }
  @Override public final boolean handle(TextUpdate ctx) {
    final MainActivity activity = this.activity;
    switch (actionId) {
      case 0: {
        // The flag is read before the thread starts, so the runnable gets the value as it was at
        // the press.
        boolean vorher = TvHelpers.appPrefs(activity).getBoolean("on", false);
        Toast.makeText(activity, R.string.all_apps, Toast.LENGTH_LONG).show();
        new Thread(new DeferredActionRunnable(activity, vorher, 1), "originale").start();
        return false;
      }
      case 1: {
        activity.launchOrToast(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        return false;
      }
      case 2: {
        // Only the two submenu cases return true; the others return false.
        activity.showMenu(activity.buildWorkspaceMenu());
        return true;
      }
      case 3: {
        activity.showMenu(activity.buildSlotsMenu());
        return true;
      }
      default: {
        // The cache is reloaded after the update and before reloadItems, so the list shows the
        // restored apps.
        TvSettings.update(activity, new SettingsMigrator(15));
        Toast.makeText(activity, R.string.hidden_apps_restored, Toast.LENGTH_SHORT).show();
        activity.cachedSettings = TvSettings.loadCached(activity);
        activity.reloadItems();
        return false;
      }
    }
  }
}
