/*
 * Keeps every argument UiHelpers.addEntityButtons needs so the call can run later as a Runnable,
 * for example when posted to a handler. It adds no logic of its own; run forwards the fields
 * unchanged.
 */
package app.ui;

import android.app.Activity;
import android.widget.LinearLayout;

import app.config.MultiHandler;
import app.homeassistant.HaClient;

import java.util.ArrayList;
import java.util.List;

public final class LayoutBuilderTask implements Runnable
{
	public final Activity activity;
	public final LinearLayout container;
	public final List items;
	public final int count;
	public final ThemePalette adapter;
	public final MultiHandler listener;
	public final FramedLabel owner;
	public final HaClient loader;

	public LayoutBuilderTask(Activity activity, LinearLayout container, ArrayList items, int count, ThemePalette adapter, MultiHandler listener, FramedLabel owner, HaClient loader)
	{
		this.activity = activity;
		this.container = container;
		this.items = items;
		this.count = count;
		this.adapter = adapter;
		this.listener = listener;
		this.owner = owner;
		this.loader = loader;
	}

	@Override public final void run()
	{
		// The cast is always valid because the constructor accepts only an ArrayList for items.
		final ArrayList es=(ArrayList)items;final MultiHandler listener=this.listener;UiHelpers.addEntityButtons(activity,container,es,count,adapter,listener,owner,loader);
	}
}
