/*
 * Handles a tap on an item in a list dialog, using the tapped index i to pick from items. Modes 0
 * and 1 save a lights setting and then call dismissAndRun with extra. The second constructor fixes
 * mode 2, which starts a radio station and later refreshes the activity. The Object fields change
 * meaning by mode, so each branch casts them to what its constructor stored.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import app.homeassistant.LightGroup;
import app.homeassistant.LightSupport;

import com.dorravio.home.MainActivity;
import com.dorravio.home.RadioPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class ClickDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    /**
     * Holds a Context for the preference writes in modes 0 and 1, and the JSON options in mode 2,
     * where it may be null.
     */
    public final Object context;
    /**
     * Holds the String passed to dismissAndRun in modes 0 and 1, and the Activity to refresh in
     * mode 2.
     */
    public final Object extra;
    public final Object items;
    public final Object activity;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0: {
                MainActivity mainActivity = (MainActivity) this.activity;
                List list = (List) this.items;
                // The group id and its display name come from the same list entry, so the two
                // saved values describe one group.
                LightSupport.setPref((Context) this.context, "hue_group", ((LightGroup) list.get(i)).id);
                LightSupport.setPref((Context) this.context, "hue_group_name", ((LightGroup) list.get(i)).name);
                mainActivity.dismissAndRun((String) this.extra);
                break;
            }
            case 1: {
                MainActivity mainActivity = (MainActivity) this.activity;
                LightSupport.setPref((Context) this.context, "hue_ip", ((String[]) this.items)[i]);
                mainActivity.dismissAndRun((String) this.extra);
                break;
            }
            default: {
                RadioStation radioStation = (RadioStation) ((List) this.items).get(i);
                JSONObject options = (JSONObject) this.context;
                boolean allowHttp = options != null && options.optBoolean("allowHttp");
                ((RadioPlayer) this.activity).playStation(radioStation, allowHttp);
                Activity activity = (Activity) this.extra;
                activity.getWindow().getDecorView().postDelayed(new ActivityRefresher(activity, 1), 600L);
                break;
            }
        }
    }

    public ClickDialogListener(MainActivity mainActivity, Context context, Object items, String extra, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.context = context;
        this.items = items;
        this.extra = extra;
    }

    public ClickDialogListener(RadioPlayer radioPlayer, ArrayList stations, JSONObject options, Activity activity) {
        this.mode = 2;
        this.activity = radioPlayer;
        this.items = stations;
        this.context = options;
        this.extra = activity;
    }
}
