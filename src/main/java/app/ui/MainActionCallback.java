package app.ui;

import android.content.Context;
import android.os.Handler;

import app.homeassistant.LightHubs;
import com.dorravio.home.MainActivity;

 /**
  * kind 0 and 1 start a HueBridgeDiscovery and report the action as handled (true). Other kinds
  * post a MultiTask (its kind 8, the entity input dialog) and return false.
  */
 public final class MainActionCallback implements ActionHandler {
	 public final int kind;
	 public final MainActivity activity;
	 public final String name;
	 public final Context context;
	 public final String label;
	 public MainActionCallback(MainActivity activity, String name, Context context, String label, int kind) {this.kind=kind; this.activity=activity; this.name=name; this.context=context; this.label=label;}
	@Override
	public final boolean handle(TextUpdate card) {
	    switch(kind)
	    {case 0: {
			final MainActivity activity = this.activity;
			final TextUpdate ioCard = card;
			// The ellipsis stays on the card until the background work replaces it.
			ioCard.setText("\u2026");
			// Show progress on the card, then run the work in the background.
			LightHubs.post(new HueBridgeDiscovery(activity, ioCard, name, context, label));
			return true;}
		case 1: {
			final MainActivity activity = this.activity;
			final TextUpdate ioCard = card;
			ioCard.setText("\u2026");
			// The argument order differs from kind 0 and selects the other HueBridgeDiscovery
			// constructor.
			LightHubs.post(new HueBridgeDiscovery(activity, name, context, label, ioCard));
			return true;}
		default: {
			final MainActivity activity = this.activity;
			final String uri = name, desc = label;
			final Context handling2 = context;
			final Handler h2 = activity.handler;
			// Posted rather than run inline, so it runs after handle has returned.
			h2.post(new MultiTask(activity, uri, desc, handling2,8));
			return false;}
	    }
	}

	/**
	 * This constructor always takes the kind 2 confirmation path.
	 */
	public MainActionCallback(MainActivity activity, String name, String label, Context context) {
		this.kind = 2;
		this.activity = activity;
		this.name = name;
		this.label = label;
		this.context = context;
	}
}
