/*
 * Runs the action for one menu row of MainActivity, chosen by the kind given at construction. Many
 * kinds only post a numbered runnable to the activity's handler or open a system settings screen.
 * Toggle kinds read the cached TvSettings, write the flipped value through TvSettings.update, and
 * rewrite the row's text through the TextUpdate argument. Those toggles and the kinds that open
 * another menu return true. Kind 13 has no case of its own and, like any value outside 0 to 28,
 * takes the default branch.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.dorravio.home.MainActivity;
import com.dorravio.home.QrActivity;
import com.dorravio.home.R;

import app.decoder.SettingsMigrator;
import app.web.TextUtil;

/** Menu row actions for MainActivity, selected by kind. */
public final class MenuActions implements ActionHandler
{
  /**
   * kind selects the branch in handle; activity is the screen every branch acts on.
   */
  public final int kind; public final MainActivity activity;

  public MenuActions(MainActivity activity, int kind) { this.kind = kind; this.activity = activity; }

  @Override
  public boolean handle(TextUpdate view)
  {
    final MainActivity a = activity;
    switch (kind)
    {
      case 0:
        a.handler.post(new MenuActionRunnable(a, 22));
        return false;
      case 1:
        a.handler.post(new MenuActionRunnable(a, 9));
        return false;
      case 2:
        {
          String url = PairingLinks.pairingUrl(a);
          String lan = LinkService.getLan();
          // Append the TV's LAN address only when it is a plain IPv4 address.
          String target = lan != null && lan.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")
              ? url + "#tv=" + lan + ":" + TextUtil.PORT : url;
          a.handler.post(new CommandRunnable2(5, a, target));
          return false;
        }
      case 3:
        a.launchOrToast(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
        return false;
      case 4:
        {
          // Any open context menu is closed before migration 13 is applied; a null popup is
          // skipped.
          ContextMenuPopup popup = a.menuPopup;
          if (popup != null) popup.dismiss();
          a.applySettings(new SettingsMigrator(13));
          return false;
        }
      case 5:
        // The themes menu's first row, titled like the wallpaper menu, opens it.
        a.showMenu(a.buildWallpaperMenu());
        return true;
      case 6:
        {
          LinkService service = LinkService.instance;
          // The refresh task is queued only when the service exists and reports running, but the
          // toast is shown in every case.
          if (service != null && service.isRunning())
            LinkService.executor.execute(new BackgroundTask(service, 3));
          Toast.makeText(a, R.string.toast_link_refresh, Toast.LENGTH_LONG).show();
          return false;
        }
      case 7:
        {
          Intent intent = new Intent("android.settings.HOME_SETTINGS");
          // resolveActivity returns null when no installed activity handles the home settings
          // action, which selects the chooser fallback.
          if (intent.resolveActivity(a.getPackageManager()) != null)
          {
            a.launchOrToast(intent);
          }
          else
          {
            // No home settings screen: let the user pick the launcher directly.
            a.launchOrToast(Intent.createChooser(new Intent("android.intent.action.MAIN")
                .addCategory("android.intent.category.HOME"), a.getString(R.string.choose_home_app)));
            Toast.makeText(a, R.string.toast_pick_home, Toast.LENGTH_LONG).show();
          }
          return false;
        }
      case 8:
        a.handler.post(new MainActionRunner(a, 25));
        return false;
      case 9:
        // The never flag is written to the home_check preferences before runnable 6 is posted;
        // apply() saves it asynchronously.
        a.getSharedPreferences("home_check", 0).edit().putBoolean("never", true).apply();
        a.handler.post(new MenuActionRunnable(a, 6));
        return false;
      case 10:
        {
          // Order matters: settings are updated and the cached weather file deleted before
          // settings are reloaded and the weather refreshed.
          TvSettings.update(a, new SettingsMigrator(16));
          HomeUtils.getWeatherFile(a).delete();
          TvSettings settings = TvSettings.loadCached(a);
          HomeView rows = a.contentRows;
          HomeUtils.refreshLocation(a, settings, new HomeScreenTask(rows, 17));
          return false;
        }
      case 11:
        a.handler.post(new MainActionRunner(a, 13));
        return false;
      case 12:
        {
          // Example: a stored useFahrenheit of true writes false, the rows are reapplied from the
          // freshly reloaded settings, and the row text becomes °C.
          boolean fahrenheit = !TvSettings.loadCached(a).useFahrenheit;
          TvSettings.update(a, new IntBoolSetting(16, fahrenheit));
          a.contentRows.applySettings(TvSettings.loadCached(a), a.appAdapter);
          a.refreshViews();
          view.setText(fahrenheit ? "\u00b0F" : "\u00b0C");
          return true;
        }
      case 14:
        a.handler.post(new MenuActionRunnable(a, 1));
        return false;
      case 15:
        {
          boolean on = !TvSettings.loadCached(a).webSettings;
          // cachedSettings is replaced with the value that update returns.
          a.cachedSettings = TvSettings.update(a, new BoolSettingWriter(2, on));
          view.setText(a.getString(on ? R.string.value_on : R.string.value_off));
          a.refreshOpenMenu("link");
          return true;
        }
      case 16:
        {
          String lan = LinkService.getLan();
          String pin = LinkService.newPin();
          if (lan != null && pin != null)
          {
            a.handler.post(new CommandRunnable2(3, a, "http://" + lan + ":" + TextUtil.PORT + "/settings/?code=" + pin));
            return false;
          }
          return true;
        }
      case 17:
        {
          boolean on = !TvSettings.loadCached(a).shareTheme;
          a.cachedSettings = TvSettings.update(a, new BoolSettingWriter(23, on));
          view.setText(a.getString(on ? R.string.value_on : R.string.value_off));
          return true;
        }
      case 18:
        LinkService.newPairCode();
        a.refreshOpenMenu("link");
        return true;
      case 19:
        {
          // Cycle keep-alive: auto -> on -> off -> auto.
          String state = TvSettings.loadCached(a).keepAlive;
          // Any state other than auto or on, including off or null, moves to auto because next
          // starts as auto.
          String next = "auto";
          if ("auto".equals(state)) next = "on";
          else if ("on".equals(state)) next = "off";
          a.cachedSettings = TvSettings.update(a, new SettingApplier(15, next));
          HomeUtils.postOnMainThread(a);
          view.setText(a.describeToggleState(next));
          return true;
        }
      case 20:
        a.launchOrToast(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
        return false;
      case 21:
        a.launchOrToast(new Intent("android.settings.USAGE_ACCESS_SETTINGS"));
        return false;
      case 22:
        {
          boolean on = !TvSettings.loadCached(a).castEnabled;
          a.cachedSettings = TvSettings.update(a, new BoolSettingWriter(26, on));
          // The cached cast list is cleared after castEnabled is toggled.
          CastIntents.currentItems = null;
          view.setText(a.getString(on ? R.string.value_on : R.string.value_off));
          return true;
        }
      case 23:
        {
          boolean on = !TvSettings.loadCached(a).tailscale;
          a.cachedSettings = TvSettings.update(a, new IntBoolSetting(9, on));
          LinkService service = LinkService.instance;
          // Unlike kind 6, the background task is queued whenever a service instance exists,
          // without checking isRunning.
          if (service != null) LinkService.executor.execute(new BackgroundTask(service, 8));
          view.setText(a.describeLinkAddress(on));
          return true;
        }
      case 24:
        {
          Context context = a;
          try
          {
            // getPackageInfo throws when the package is not installed, which sends control to the
            // store-page branch.
            context.getPackageManager().getPackageInfo("com.tailscale.ipn", 0);
          }
          catch (Exception e)
          {
            // Tailscale is not installed: open its store page, or show it as a QR code.
            try
            {
              context.startActivity(new Intent("android.intent.action.VIEW",
                  Uri.parse("market://details?id=com.tailscale.ipn")));
              return true;
            }
            catch (RuntimeException e1)
            {
              // startActivity throws ActivityNotFoundException, a RuntimeException, when nothing
              // handles market: links; the web store URL is then shown as a QR code instead.
              context.startActivity(QrActivity.createIntent(context, "Tailscale",
                  "https://play.google.com/store/apps/details?id=com.tailscale.ipn",
                  context.getString(R.string.tailscale_qr_hint), false));
              return true;
            }
          }
          // Prefers the leanback launch intent and falls back to the regular launcher intent. If
          // both are null nothing starts, yet true is still returned.
          Intent launch = context.getPackageManager().getLeanbackLaunchIntentForPackage("com.tailscale.ipn");
          if (launch == null) launch = context.getPackageManager().getLaunchIntentForPackage("com.tailscale.ipn");
          if (launch != null) context.startActivity(launch);
          return true;
        }
      case 25:
        a.handler.post(new MainActionRunner(a, 10));
        return false;
      case 26:
        a.showMenu(a.buildAppsMenu());
        return true;
      case 27:
        a.showMenu(a.buildKeyMapMenu());
        return true;
      case 28:
        a.handler.post(new MainActionRunner(a, 4));
        return false;
      default:
        a.handler.post(new MenuActionRunnable(a, 8));
        return false;
    }
  }
}
