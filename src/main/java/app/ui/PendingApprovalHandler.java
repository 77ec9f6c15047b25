/*
 * One object serves three callback interfaces, with the meaning of subject and approved changing
 * per method. execute answers a queued request found by id. handle(TextUpdate) toggles a radio
 * setting on a MainActivity. handle(JSONObject) writes one config value chosen by kind, using
 * subject as a URL or key.
 */
package app.ui;

import com.dorravio.home.CinemarchyActivity;
import com.dorravio.home.MainActivity;

import app.iptv.IntArrays;
import app.config.Utils;
import app.web.ShiftException;
import app.web.ShiftUtil;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"rawtypes","unchecked"})
public final class PendingApprovalHandler implements JsonHandler,JsonCommand,ActionHandler
{
	public final int kind;
	public final Object subject;
	public final boolean approved;

	public PendingApprovalHandler(Object subject, boolean approved, int kind)
	{
		this.kind = kind;
		this.subject = subject;
		this.approved = approved;
	}

	@Override public JSONObject execute(JSONObject config) throws ShiftException, JSONException
	{
		// Lookup rules: an unknown id throws 404 "no_such_item". An item whose state is not
		// "pending" throws 409, for example "already approved". Otherwise the item itself gets
		// state approved or denied plus answeredAt in epoch milliseconds, and that item is
		// returned.
		final long now=System.currentTimeMillis();final String id=(String)subject;final JSONObject it=ShiftUtil.findQueued(id,config);if(it==null)throw new ShiftException("no_such_item",404,id);if(!"pending".equals(it.optString("state")))throw new ShiftException("answered",409,"already "+it.optString("state"));return it.put("state",approved?"approved":"denied").put("answeredAt",now);
	}

	@Override public boolean handle(TextUpdate bridge)
	{
		// BoolSettingWriter kind 11 inverts the flag, so approved=true saves
		// radio.allowHttp=false.
		final int columnCount=MainActivity.columnCount;final MainActivity a=(MainActivity)subject;a.getClass();{{a.applyConfig("plugins","Radio · allow http:// streams from the internet",new BoolSettingWriter(11,approved));return true;}}
	}

	public PendingApprovalHandler(boolean approved, String subject, int kind)
	{
		this.kind = kind;
		this.approved = approved;
		this.subject = subject;
	}

	@Override public void handle(JSONObject cfg) throws org.json.JSONException
	{
		final Object subject=this.subject;final boolean approved=this.approved;
		switch(kind)
		{
			case 0:
			{
				final String[] labels=CinemarchyActivity.sourceLabels;
				// When approved, the URL becomes cinemarchy.iptv.epg. When not approved and the
				// URL is non-empty, it is added as a playlist named after its host, or "Playlist"
				// if the URL has no host. An empty URL that is not approved writes nothing.
				final String url=(String)subject;if(approved){JSONObject c=cfg.optJSONObject("cinemarchy");if(c==null)c=Utils.createChildObject("cinemarchy",cfg);JSONObject m=c.optJSONObject("iptv");if(m==null)m=Utils.createChildObject("iptv",c);m.put("epg",url);}
				else if(!url.isEmpty()){final String host=android.net.Uri.parse(url).getHost();IntArrays.addPlaylist(cfg,host==null?"Playlist":host,url);}
				return;
			}
			case 1:
			{
				// subject is the widget key, and approved=true stores false.
				final int columnCount=MainActivity.columnCount;JSONObject wj=cfg.optJSONObject("homeWidgets");if(wj==null)wj=Utils.createChildObject("homeWidgets",cfg);wj.put((String)subject,!approved);return;
			}
			case 2:
				// subject names the pulse panel in the screensaver section, and the stored value
				// is again !approved.
				TvSettings.setPulsePanel(MainActivity.optScreensaverObject(cfg),(String)subject,!approved);return;
			default:
			{
				// The same string is stored under "host" when approved and under "user" otherwise.
				final int columnCount=MainActivity.columnCount;JSONObject pr=cfg.optJSONObject("prompt");if(pr==null)pr=Utils.createChildObject("prompt",cfg);pr.put(approved?"host":"user",(String)subject);return;
			}
		}
	}
}
