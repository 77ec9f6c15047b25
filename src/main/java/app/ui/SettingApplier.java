/*
 * Holds a kind and a string value. handle writes the value into the settings JSON root at a place
 * chosen by kind, and fetch passes the same value to TvHelpers.fetchGrok together with the url.
 * Several kinds share a target: 17 and 22 write ambilight_mode, and 19 and 26 write
 * aiPane.offline. Kind 5, or any kind without a case, writes language. Where a child object is
 * read with optJSONObject, a missing one is first created through Utils.createChildObject.
 */
package app.ui;

import com.dorravio.home.MainActivity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.decoder.Slot;
import app.iptv.IntArrays;
import app.config.Utils;

/** A settings mutation applied through TvSettings.update. */
public final class SettingApplier implements JsonHandler, ResourceFetcher
{
  public final int kind; public final String value;

  public SettingApplier(int kind, String value) { this.kind = kind; this.value = value; }

  @Override
  public void handle(JSONObject root) throws JSONException
  {
    JSONObject screensaver;
    JSONObject tv;
    JSONObject theme;
    switch (kind)
    {
      case 0:
        theme = root.optJSONObject("theme");
        if (theme == null) theme = Utils.createChildObject("theme", root);
        // Choosing a named theme drops any custom colors, accents and mode, and resets the
        // wallpaper to omarchy with wallpaper_bg 0.
        theme.put("name", value); theme.remove("colors"); theme.remove("accent"); theme.remove("accent2"); theme.remove("mode");
        root.put("wallpaper", "omarchy"); root.put("wallpaper_bg", 0);
        return;
      // Kinds 1, 2 and 18 all write screensaver.speed.
      case 1:
      case 2:
        screensaver = MainActivity.optScreensaverObject(root);
        screensaver.put("speed", value);
        return;
      case 3:
        IntArrays.addPlaylist(root, "Playlist", value);
        return;
      case 4:
        // Replaces the whole theme object, so fields such as colors or accent from an earlier
        // theme are not kept; source is fixed to tv.
        root.put("theme", new JSONObject().put("name", value).put("source", "tv"));
        return;
      case 6:
        MainActivity.optScreensaverObject(root).put("pulseScene", value);
        return;
      case 7:
        root.put("voiceKey", value);
        return;
      case 8:
        MainActivity.optScreensaverObject(root).put("size", value);
        return;
      case 9:
        root.put("logo", value);
        return;
      case 10:
        root.put("liveCorner", value);
        return;
      case 11:
        MainActivity.optScreensaverObject(root).put("pulseGraphics", value);
        return;
      case 12:
        MainActivity.optPluginsObject(root).put("companionShape", value);
        return;
      case 13:
        MainActivity.optPluginsObject(root).put("companionColor", value);
        return;
      case 14:
        MainActivity.optAssistantObject(root).put("provider", value);
        return;
      case 15:
        {
          // MenuActions passes auto, on or off here. on stores keepAlive true, and any other value
          // that is not auto stores false.
          JSONObject link = root.optJSONObject("link");
          if (link == null) link = Utils.createChildObject("link", root);
          // "auto" drops the override; "on"/"off" force it
          if ("auto".equals(value)) link.remove("keepAlive");
          else link.put("keepAlive", "on".equals(value));
          return;
        }
      case 16:
        MainActivity.optGeometryObject(root).put("appSize", value);
        return;
      case 17:
      case 22:
        root.put("ambilight_mode", value);
        return;
      case 18:
        MainActivity.optScreensaverObject(root).put("speed", value);
        return;
      case 19:
      case 26:
        {
          tv = root.optJSONObject("aiPane");
          if (tv == null) tv = Utils.createChildObject("aiPane", root);
          tv.put("offline", value);
          return;
        }
      case 20:
        {
          screensaver = MainActivity.optScreensaverObject(root);
          // JSONObject.put returns the object it was called on, so art is the screensaver object
          // itself, and mode and pcText are written beside art. Example: aquarium2 gives mode
          // aquarium, and clock gives logo.
          JSONObject art = screensaver.put("art", value);
          String mode = "pulse".equals(value) ? "pulse"
              : "radiomarchy".equals(value) ? "radiomarchy"
              : value.startsWith("aquarium") ? "aquarium" : "logo";
          art.put("mode", mode).put("pcText", false);
          return;
        }
      case 21:
        {
          tv = root.optJSONObject("plugins");
          if (tv == null) tv = Utils.createChildObject("plugins", root);
          tv.put("retroCrt", value);
          return;
        }
      case 23:
        root.put("bootScreen", value);
        return;
      case 24:
        root.put("uiSize", value);
        return;
      case 25:
        root.put("agentAlertMin", value);
        return;
      case 27:
        // Stores the wallpaper as "omafire:" followed by value, passing 0 as the third argument.
        TvSettings.setWallpaper(root, "omafire:" + value, 0);
        return;
      case 28:
        MainActivity.optPluginsObject(root).put("companionCorner", value);
        return;
      default:
        root.put("language", value);
        return;
    }
  }

  @Override public Slot fetch(String url) throws IOException
  {
    // The stored value goes to fetchGrok along with the url; kind plays no part here.
    return TvHelpers.fetchGrok(url, value);
  }
}
