/*
 * Writes one boolean setting into a config JSON object, with kind choosing the key and where it
 * lives. Some keys sit at the top level, some in a named child object that is fetched or created
 * when absent, and some in sections returned by MainActivity's opt*Object helpers. A few kinds
 * turn the boolean into a string or invert it before storing it.
 */
package app.ui;

import com.dorravio.home.CinemarchyActivity;
import com.dorravio.home.MainActivity;

import app.config.Utils;
import org.json.JSONException;
import org.json.JSONObject;

public final class BoolSettingWriter implements JsonHandler
{
	/**
	 * Selects which setting handle writes. Kinds 0 to 28 have their own cases, and every other
	 * value falls through to the assistant text-to-speech flag.
	 */
	public final int kind;
	public final boolean value;

	public BoolSettingWriter(int kind, boolean value)
	{
		this.kind = kind;
		this.value = value;
	}

	/**
	 * Each case writes exactly one key and returns, so a single writer never touches more than one
	 * setting.
	 */
	@Override public final void handle(JSONObject cfg) throws JSONException
	{
		switch(kind)
		{
			case 0:
			{
				final String[] labels=CinemarchyActivity.sourceLabels;
				JSONObject c=cfg.optJSONObject("cinemarchy");
				// Creating the child object only when optJSONObject returns null keeps any keys
				// already stored under "cinemarchy".
				if(c==null)c=Utils.createChildObject("cinemarchy",cfg);
				c.put("embedPlayer",value);
				return;
			}
			case 1:
			{
				final int columnCount=MainActivity.columnCount;JSONObject c=cfg.optJSONObject("racing");if(c==null)c=Utils.createChildObject("racing",cfg);c.put("bar",value);return;
			}
			case 2:
			{
				final int columnCount=MainActivity.columnCount;JSONObject l=cfg.optJSONObject("link");if(l==null)l=Utils.createChildObject("link",cfg);l.put("webSettings",value);return;
			}
			case 3:
			{
				final int columnCount=MainActivity.columnCount;cfg.put("themeToPc",value);return;
			}
			case 4:
			{
				MainActivity.optScreensaverObject(cfg).put("pcText",value);return;
			}
			case 5:
			{
				final int columnCount=MainActivity.columnCount;cfg.put("random_wallpaper",value);return;
			}
			case 6:
			{
				final int columnCount=MainActivity.columnCount;cfg.put("pcPower",value);return;
			}
			case 7:
			{
				final int columnCount=MainActivity.columnCount;cfg.put("arcadeSound",value);return;
			}
			case 8:
			{
				MainActivity.optPluginsObject(cfg).put("companionAnim",value);return;
			}
			case 9:
			{
				MainActivity.optLivingObject(cfg).put("enabled",value);return;
			}
			case 10:
			{
				final int columnCount=MainActivity.columnCount;JSONObject p=cfg.optJSONObject("plugins");if(p==null)p=Utils.createChildObject("plugins",cfg);p.put("spacexTv",value);return;
			}
			case 11:
			{
				// The stored value is inverted, so value=true writes allowHttp=false and
				// value=false writes allowHttp=true.
				final int columnCount=MainActivity.columnCount;JSONObject r=cfg.optJSONObject("radio");if(r==null)r=Utils.createChildObject("radio",cfg);r.put("allowHttp",!value);return;
			}
			case 12:
			{
				MainActivity.optScreensaverObject(cfg).put("sound",value);return;
			}
			case 13:
			{
				// The boolean becomes a label mode: true stores "names" and false stores
				// "numbers".
				MainActivity.optWorkspacesObject(cfg).put("labels",value?"names":"numbers");return;
			}
			case 14:
			{
				final int columnCount=MainActivity.columnCount;cfg.put("omafireSound",value);return;
			}
			case 15:
			{
				MainActivity.optPluginsObject(cfg).put("companionOverlay",value);return;
			}
			case 16:
			{
				// true stores "intros" and false stores "all".
				final int columnCount=MainActivity.columnCount;cfg.put("randomScope",value?"intros":"all");return;
			}
			case 17:
			{
				final int columnCount=MainActivity.columnCount;JSONObject m=cfg.optJSONObject("pcWidgets");if(m==null)m=Utils.createChildObject("pcWidgets",cfg);m.put("shortcuts",value);return;
			}
			case 18:
			{
				MainActivity.optLivingObject(cfg).put("radar",value);return;
			}
			case 19:
			{
				final int columnCount=MainActivity.columnCount;cfg.put("agentAlert",value);return;
			}
			case 20:
			{
				final int columnCount=MainActivity.columnCount;cfg.put("logoAnim",value);return;
			}
			case 21:
			{
				final int columnCount=MainActivity.columnCount;cfg.put("textTiles",value);return;
			}
			case 22:
			{
				final int columnCount=MainActivity.columnCount;cfg.put("random_theme",value);return;
			}
			case 23:
			{
				final int columnCount=MainActivity.columnCount;JSONObject m=cfg.optJSONObject("link");if(m==null)m=Utils.createChildObject("link",cfg);m.put("shareTheme",value);return;
			}
			case 24:
			{
				final int columnCount=MainActivity.columnCount;cfg.put("themeToPc",value);return;
			}
			case 25:
			{
				final int columnCount=MainActivity.columnCount;cfg.put("bootSound",value);return;
			}
			case 26:
			{
				final int columnCount=MainActivity.columnCount;JSONObject o=cfg.optJSONObject("cast");if(o==null)o=Utils.createChildObject("cast",cfg);o.put("enabled",value);return;
			}
			case 27:
			{
				final int columnCount=MainActivity.columnCount;cfg.put("syncPcWallpaper",value);return;
			}
			case 28:
			{
				final int columnCount=MainActivity.columnCount;cfg.put("random_wallpaper",value);return;
			}
			// Any kind outside 0 to 28, including negative ones, lands here and sets the assistant
			// "tts" flag.
			default:
			{
				MainActivity.optAssistantObject(cfg).put("tts",value);return;
			}
		}
	}
}
