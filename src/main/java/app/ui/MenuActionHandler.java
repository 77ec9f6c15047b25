package app.ui;

import android.content.Intent;

import com.dorravio.home.MainActivity;
import com.dorravio.home.SceneActivity;

import app.homeassistant.LightHubs;

/**
 * Rows of the main menu and of its submenus, selected by kind. A kind that opens a submenu pushes
 * it on the open popup and returns true, which keeps the popup open; every other kind returns
 * false, so the popup closes and the work runs on the handler.
 */
public final class MenuActionHandler implements ActionHandler
{
  public final int kind; public final MainActivity activity;

  public MenuActionHandler(MainActivity activity, int kind) { this.kind = kind; this.activity = activity; }

  @Override
  public boolean handle(TextUpdate row)
  {
    final MainActivity a = activity;
    switch (kind)
    {
      case 0:
      case 29:
        a.showMenu(a.buildGrokBotMenu());
        return true;
      case 1:
        // Omastorm and the arcade start as the launcher's entries do.
        a.handler.post(new MainActionRunner(a, 20));
        return false;
      case 2:
        a.handler.post(new MainActionRunner(a, 21));
        return false;
      case 3:
        a.handler.post(new MenuActionRunnable(a, 20));
        return false;
      case 4:
        OmarchyUtils.showRadioPicker(a);
        return false;
      case 5:
        a.handler.post(new MenuActionRunnable(a, 15));
        return false;
      case 6:
        // The add dialog: a name and an https URL.
        a.handler.post(new MenuActionRunnable(a, 17));
        return false;
      case 7:
        a.showMenu(a.showHubMenu());
        return true;
      case 8:
        a.launchOrToast(SceneActivity.createIntent(a, "", "menu", "", "", false));
        return false;
      case 9:
        {
          ThemePalette p = ThemePalette.current();
          LightHubs.pushColor(a, p.accent, p.magenta, p.foreground, TvSettings.loadCached(a).ambilightBrightness, false);
          // The row shows the hub's status line once it answers; the menu stays open for it.
          row.setText("\u2026");
          LightHubs.post(new BackgroundTask3(a, new ValueCallable(0, LightHubs.currentHub(a)), row, 7));
          return true;
        }
      case 10:
        a.getApplicationContext().getSharedPreferences("omarchy_lights", 0).edit().putString("hub", "none").apply();
        a.refreshOpenMenu("lights");
        return true;
      case 11:
        a.handler.post(new MenuActionRunnable(a, 11));
        return false;
      case 12:
        {
          Intent open = a.getPackageManager().getLaunchIntentForPackage("com.wireguard.android");
          a.launchOrToast(open != null ? open
              : new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=com.wireguard.android")));
          return false;
        }
      case 13:
        a.handler.post(new MenuActionRunnable(a, 14));
        return false;
      case 14:
        a.handler.post(new MenuActionRunnable(a, 1));
        return false;
      case 15:
        // The row's label opens the same menu from the Grok Bot menu (MainMenuActions 26).
        a.showMenu(a.buildSettingsMenu());
        return true;
      case 16:
        a.showMenu(a.buildWallpaperMenu());
        return true;
      case 17:
        a.showMenu("arrange", null);
        return false;
      case 18:
        a.showMenu(a.buildScreensaverMenu());
        return true;
      case 19:
        a.showMenu(a.buildLightingMenu());
        return true;
      case 20:
        a.showMenu(a.buildAiMenu());
        return true;
      case 21:
        a.showMenu(a.buildAppsMenu());
        return true;
      case 22:
        a.showMenu(a.buildRemoteMenu());
        return true;
      case 23:
        a.showMenu(a.buildWireGuardMenu());
        return true;
      case 24:
        a.showMenu(a.buildPluginsMenu());
        return true;
      case 25:
        a.handler.post(new MainActionRunner(a, 22));
        return false;
      case 26:
        a.handler.post(new MenuActionRunnable(a, 16));
        return false;
      case 27:
        a.handler.post(new MenuActionRunnable(a, 9));
        return false;
      default:
        // Cinemarchy's embedded player, on unless switched off.
        {
          boolean embed = TvSettings.readConfigJson(a).optJSONObject("cinemarchy") == null
              || TvSettings.readConfigJson(a).optJSONObject("cinemarchy").optBoolean("embedPlayer", true);
          a.applyConfig("cinemarchy", "Cinemarchy · play @demo-channel inside (YouTube embed)", new BoolSettingWriter(0, !embed));
          return true;
        }
    }
  }
}
