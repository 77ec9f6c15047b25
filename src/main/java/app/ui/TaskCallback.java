/*
 * Implements four callback interfaces in one class. value and target are untyped, and each method
 * casts them to the types its constructor supplied, so a callback must only be passed where its
 * mode and field types fit. The two generic constructors take mode from the caller; the others fix
 * it.
 */
package app.ui;

import app.binding.Binding;
import app.binding.ExtraParams;
import app.listener.Binder;
import app.web.JsonPatch;
import app.web.TextUtil;
import app.web.ThemeStore;

import com.dorravio.home.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Multi-purpose callback; [mode] selects the action it performs. */
public final class TaskCallback implements JsonHandler,ActionHandler,JsonPatch,Binder {
	public final int mode;
	public final Object value;
	public final int badge;
	public final Object target;

	public TaskCallback(int badge, String s, boolean[] changed) {
		mode = 4;
		this.value = s;
		this.badge = badge;
		this.target = changed;
	}

	@Override
	public void handle(JSONObject o) throws IOException, JSONException{
		// Reads target as a theme directory File and value as the theme name, then turns off
		// random theme and wallpaper selection.
		ThemeStore.applyTheme((File)target, (String)this.value, badge, o);
		o.put("random_theme", false);
		o.put("random_wallpaper", false);
	}

	@Override
	public void apply2(JSONObject o) throws IOException, JSONException {
		switch (mode) {
			default:
				// Other modes take the directory from the TextUtil target's link service.
				ThemeStore.applyTheme(
						((TextUtil)this.target).linkService.getLinkDir(), (String)this.value, this.badge, o);
				break;
			case 4:
				JSONArray pages = o.optJSONArray("agentPages");
				// Mode 4 sets the badge on each agentPages entry whose id equals value and flags
				// changed[0]; a missing array or non-object entries are skipped.
				for (int i = 0; pages != null && i < pages.length(); i++) {
					JSONObject page = pages.optJSONObject(i);
					if (page == null) continue;
					String pageId = page.optString("id");
					if (!((String)this.value).equals(pageId)) continue;
					page.put("badge", this.badge);
					((boolean[])this.target)[0] = true;
				}
				break;
		}
	}

	@Override
	public void applyBinding(Object binder) {
		Binding binding=(Binding)binder;
		binding.bind(badge,(ExtraParams)this.target,(ExtraParams)this.value);
	}

	@Override
	public boolean handle(TextUpdate update) {
		switch (mode) {
			case 1:{
			MainActivity you=((MainActivity)target);
			KeyValue binding=(KeyValue)value;
			// Mode 1 posts the work to the activity's handler instead of running it here.
			you.handler.post(new TaskDispatcher2(you,badge,binding,5));
				return false;
			}
			case 2:{
				List list=(List)value;
				((MainActivity)target).updateWorkspaces(badge, list, 
		                new WorkspaceTransform((ArrayList)list,badge,0));
				return false;
			}
			// Any mode other than 1 or 2 sends value's first string as an app remote key; every
			// branch returns false.
			default:
						((MainActivity)target).sendRemoteKey("app",badge, ((String[])value)[0]);
						return false;
		}
	}

	public TaskCallback(int badge, ExtraParams shortlist, ExtraParams result) {
		this.mode = 6;
		this.badge = badge;
		this.target = shortlist;
		this.value = result;
	}

	public TaskCallback(MainActivity mainActivity, int i, Object invokeWithInstance, int n) {
		this.mode=n;
		target=mainActivity;
		this.badge=i;
		this.value=invokeWithInstance;
	}

	public TaskCallback(Object owner, String s, int i, int n) {
		this.mode=n;
		target=owner;
		this.value=s;
		this.badge=i;
	}
}
