/*
 * Receives a value from an input step and either saves an ambilight host or appends a web entry,
 * chosen by which constructor was used. Kind 0 checks the typed host before writing it. Kind 1
 * adds a {name, url, ua} object to the JSONArray it is given.
 */
package app.ui;

import com.dorravio.home.MainActivity;
import com.dorravio.home.R;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"rawtypes","unchecked"})
public final class SettingConsumer implements Consumer
{
	public final int kind;
	public final Object target;
	public final String text;

	public SettingConsumer(MainActivity activity, String text)
	{
		kind = 0;
		this.target = activity;
		this.text = text;
	}

	@Override public final void accept(Object o)
	{
		final String text=this.text;final Object target=this.target;
		switch(kind)
		{
			case 0:
			{
				// An empty input becomes 127.0.0.1. The host must be 1 to 64 characters of
				// letters, digits, '.', ':' or '-', so "tv.local" passes and "my tv" shows the
				// invalid-host toast and saves nothing.
				final String v=(String)o;final int columnCount=MainActivity.columnCount;final MainActivity a=(MainActivity)target;a.getClass();{{String host=v.isEmpty()?"127.0.0.1":v;if(!host.matches("[0-9A-Za-z.:-]{1,64}")){android.widget.Toast.makeText(a,R.string.toast_invalid_host,android.widget.Toast.LENGTH_SHORT).show();return;}a.applyConfig("ambilight",text,new SettingWriter3(11,host));}}
				return;
			}
			default:
			{
				// The constructor's text becomes the entry name and ua is always "mobile". If
				// building the entry throws a JSONException, the array is left unchanged.
				final String url=(String)target;final JSONArray arr=(JSONArray)o;final int columnCount=MainActivity.columnCount;try{arr.put(new JSONObject().put("name",text).put("url",url).put("ua","mobile"));}catch(JSONException e){}return;
			}
		}
	}

	// This overload sets kind 1 and stores the URL in target.
	public SettingConsumer(String text, String url)
	{
		kind = 1;
		this.text = text;
		target = url;
	}
}
