/*
 * Writes the constructor's x and y as a two-element array into the settings' panelPos object under
 * key, creating panelPos when it is missing. For example, (120, 40, "clock") stores panelPos.clock
 * = [120, 40], replacing any earlier entry for that key while other keys stay.
 */
package app.ui;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.Utils;

/** Stores an [x, y] panel position under panelPos.key through TvSettings.update. */
public final class PanelPositionSetter implements JsonHandler
{
  public final String key; public final int px, py;

  public PanelPositionSetter(int x, int y, String k) { px = x; py = y; this.key = k; }

  @Override
  public final void handle(JSONObject target) throws JSONException
  {
    JSONObject pp = target.optJSONObject("panelPos");
    if (pp == null) pp = Utils.createChildObject("panelPos", target);
    JSONArray pt = new JSONArray();
    pt.put(px);
    pt.put(py);
    pp.put(key, pt);
  }
}
