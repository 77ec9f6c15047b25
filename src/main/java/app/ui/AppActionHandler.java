/*
 * Carries out per-app menu actions chosen by actionId, acting on the package or value in
 * appPackage. handle runs the action and returns true for the screensaver, wallpaper, theme and
 * link-token cases, false otherwise. applyTo is the JSON edit handed to TvSettings.update and adds
 * the package to the hidden list. Case 9 chains the two by passing a second handler with id 11 to
 * the update.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import app.decoder.SettingsMigrator;
import app.web.TextUtil;

import com.dorravio.home.CinemarchyActivity;
import com.dorravio.home.MainActivity;
import com.dorravio.home.QrActivity;
import com.dorravio.home.R;
import com.dorravio.home.WebAppActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppActionHandler implements ActionHandler, JsonHandler {
  public final String appPackage;
  public final MainActivity activity;
  public final int actionId;

  public AppActionHandler(int actionId, MainActivity activity, String pkg) {
    this.actionId = actionId;
    this.activity = activity;
    this.appPackage = pkg;
  }
  /**
   * Both branches append the package only if absent and write the list back under "hidden", so
   * repeating the action leaves a single entry.
   */
  @Override public void handle(JSONObject object) throws JSONException {
    switch (actionId) {
      case 7: {
        // Copying into a new list leaves the cached settings' list untouched while the JSON is
        // built.
        ArrayList<String> hidden =
            new ArrayList<>(TvSettings.loadCached(activity).hiddenIds);
        if (!hidden.contains(appPackage)) {
          hidden.add(appPackage);
        }
        object.put(
            "hidden",
            TvSettings.toJsonArray(hidden));
        return;
      }
      default: {
        ArrayList<String> hidden =
            new ArrayList<>(TvSettings.loadCached(activity).hiddenIds);
        if (!hidden.contains(appPackage)) {
          hidden.add(appPackage);
        }
        object.put(
            "hidden",
            TvSettings.toJsonArray(hidden));
        return;
      }
    }
  }
  @Override public final boolean handle(TextUpdate ctx) {
    final MainActivity activity = this.activity;
    switch (actionId) {
      case 0: {
        activity.setPinned(appPackage, true);
        return false;
      }
      case 1: {
        activity.setPinned(appPackage, false);
        return false;
      }
      case 2: {
        activity.applyConfig("screensaver", appPackage, new SettingsMigrator(8));
        return true;
      }
      case 3: {
        activity.applyConfig("wallpaper", appPackage, new SettingsMigrator(14));
        return true;
      }
      case 4: {
        // scheda di sistema con le informazioni dell'app
        if (appPackage != null) {
          // The "package:" URI opens the system details page for that package. A null package does
          // nothing, and a missing settings screen is ignored silently.
          Intent i =
              new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:".concat(appPackage)));
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          try {
            activity.startActivity(i);
          } catch (ActivityNotFoundException ignored) {
          }
        }
        return false;
      }
      case 5: {
        try {
          // If no activity handles the uninstall request, a short toast is shown instead.
          activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + appPackage)));
        } catch (ActivityNotFoundException e) {
          Toast.makeText(activity, R.string.toast_not_available, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
      case 6: {
        // The theme choice is saved first and then applied to the running UI.
        activity.applyConfig("themes", appPackage, new SettingWriter3(5, appPackage));
        activity.notifyTv(appPackage);
        return true;
      }
      case 8: {
        // Here appPackage holds a URL or a fixed marker rather than a package name. The marker
        // opens its own activity, and anything else is loaded in the web activity as its "url"
        // extra.
        if ("cinemarchy".equals(appPackage)) {
          activity.launchOrToast(new Intent(activity, CinemarchyActivity.class));
        } else {
          Intent intent = new Intent(activity, WebAppActivity.class)
                  .putExtra("url", appPackage)
                  .putExtra("name", "SpaceX TV");
          activity.launchOrToast(intent);
        }
        return false;
      }
      case 9: {
        // Id 11 reaches applyTo's default branch, which hides the package. The cache is reloaded
        // before items and rows are rebuilt, so they read the updated settings.
        TvSettings.update(activity, new AppActionHandler(11, activity, appPackage));
        activity.cachedSettings = TvSettings.loadCached(activity);
        activity.reloadItems();
        activity.contentRows.applySettings(activity.cachedSettings, activity.appAdapter);
        HomeView rows = activity.contentRows;
        // The row follow-up is posted to the view's queue rather than run inline.
        rows.post(new HomeScreenTask(rows, 18));
        return false;
      }
      case 10: {
        // scheda di sistema con le informazioni dell'app
        if (appPackage != null) {
          Intent i =
              new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:".concat(appPackage)));
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          try {
            activity.startActivity(i);
          } catch (ActivityNotFoundException ignored) {
          }
        }
        return false;
      }
      default: {
        // The label is "TV " followed by a month-day hour:minute stamp in the ROOT locale.
        String label = "TV " + new SimpleDateFormat("MM-dd HH:mm", Locale.ROOT).format(new Date());
        LinkService service = LinkService.instance;
        String[] token;
        // A token is issued only while the link service exists and is running. It uses the label
        // clipped with limit 40 and the time in seconds, and the service posts an event naming
        // label and package.
        if (service != null && service.isRunning()) {
          TextUtil server = service.server;
          token = server.agentApi.appTokens.issueDefault(TextUtil.clip(40, label), appPackage, System.currentTimeMillis() / 1000L);
          if (token != null) {
            server.linkService.logLine("app token added on the TV: " + label + " (" + appPackage + ")");
          }
        } else {
          token = null;
        }
        // A null token gives a long failure toast; otherwise token[1] is shown on the QR screen.
        // Either way the action returns true.
        if (token == null) {
          Toast.makeText(activity, R.string.agent_link_failed, Toast.LENGTH_LONG).show();
        } else {
          activity.startActivity(
              QrActivity.createIntent(
                  activity,
                  label + " · " + appPackage,
                  token[1],
                  activity.getString(R.string.qr_app_token_hint),
                  true));
        }
        return true;
      }
    }
  }
}
