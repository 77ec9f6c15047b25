/*
 * Does blocking network work for bridge setup inside run and posts only the outcome to the
 * activity's handler. The constructor overload chosen sets kind. Kind 1 asks a public HTTPS
 * discovery endpoint for bridge addresses and hands them to a list dialog. Kind 0 pairs with the
 * bridge at ip, stores the user it gets back as the "hue_user" preference and hands the result to
 * MultiTask.
 */
package app.ui;

import android.content.Context;

import com.dorravio.home.MainActivity;

import app.ui.StatusResult;
import app.homeassistant.LightBridge;
import app.homeassistant.LightSupport;

import org.json.JSONObject;

public final class HueBridgeDiscovery implements Runnable
{
	public final int kind;
	public final MainActivity activity;
	public final TextUpdate bridge;
	public final String ip;
	public final Context context;
	public final String appName;

	/**
	 * This overload, with bridge second, selects discovery (kind 1).
	 */
	public HueBridgeDiscovery(MainActivity activity, TextUpdate bridge, String ip, Context context, String appName)
	{
		kind=1;
		this.activity = activity;
		this.bridge = bridge;
		this.ip = ip;
		this.context = context;
		this.appName = appName;
	}

	@Override public final void run()
	{
		switch(kind)
		{
			case 0:
			{
				final String ip=this.ip;final int columnCount=MainActivity.columnCount;final MainActivity a=activity;StatusResult r;{try{final String body=new JSONObject().put("devicetype","dorravio#tv").toString();r=LightBridge.parsePairingResponse(LightSupport.request("POST","http://"+ip+"/api",body,null,3000));}catch(Exception e){r=new StatusResult(2,null,"bridge unreachable");}final String bridgeUser=(String)r.value;if(bridgeUser!=null)LightSupport.setPref(context,"hue_user",bridgeUser);}a.handler.post(new MultiTask(a,r,appName,bridge,9));return;
			}
			default:
			{
				final int columnCount=MainActivity.columnCount;final MainActivity a=activity;
				// If the 4000 ms discovery request or its parsing fails, the result is an empty
				// list, so the dialog is still posted.
				java.util.ArrayList ips;
				{try{ips=LightBridge.parseBridgeAddresses(LightSupport.request("GET","https://discovery.meethue.com/",null,null,4000));}catch(Exception e){ips=new java.util.ArrayList<String>();}}
				a.handler.post(new ListDialogTask(a,ips,bridge,ip,context,appName,1));return;
			}
		}
	}

	/**
	 * This overload, with bridge last, selects pairing (kind 0).
	 */
	public HueBridgeDiscovery(MainActivity activity, String ip, Context context, String appName, TextUpdate bridge)
	{
		kind=0;
		this.activity = activity;
		this.ip = ip;
		this.context = context;
		this.appName = appName;
		this.bridge = bridge;
	}
}
