/*
 * Shows a pick-list dialog built from a list of results and writes a status line through a
 * TextUpdate. Kind 0 treats the items as LightGroup objects and labels each with its name, type
 * and light count; any other kind treats them as strings. Both branches give the same items to a
 * ClickDialogListener, so dialog positions match list positions. An empty list only sets the
 * not-found text and shows no dialog.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;

import com.dorravio.home.MainActivity;
import com.dorravio.home.R;

import app.homeassistant.LightGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ListDialogTask implements Runnable {
    /**
     * 0 selects the LightGroup list; any other value selects the plain string list.
     */
    public final /* synthetic */ int kind;
    public final /* synthetic */ Context context;
    public final /* synthetic */ TextUpdate callback;
    public final /* synthetic */ List items;
    public final /* synthetic */ MainActivity activity;
    public final /* synthetic */ String title;
    public final /* synthetic */ String summary;

    public ListDialogTask(MainActivity activity, ArrayList list, TextUpdate callback, String title, Context context, String summary, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.items = list;
        this.callback = callback;
        this.title = title;
        this.context = context;
        this.summary = summary;
    }

    @Override
    public final void run() {
        int i = 0;
        final TextUpdate callback = this.callback;
        List items = this.items;
        switch (kind) {
            case 0:
                if (items.isEmpty()) {
                    callback.setText(activity.getString(R.string.nothing_found));
                } else {
                    String[] originals = new String[items.size()];
                    final MainActivity activity = this.activity;
                    for (int originalsIndex = 0; originalsIndex < originals.length; originalsIndex++) {
                        final LightGroup group = (LightGroup) items.get(originalsIndex);
                        String type = group.type;
                        String typeLabel;
                        // Entertainment gets a fixed label. Other types are lower-cased with
                        // Locale.ROOT, so the label does not change with the device language.
                        if ("Entertainment".equals(type)) {
                            typeLabel = "entertainment area";
                        } else {
                            typeLabel = type.toLowerCase(Locale.ROOT);
                        }
                        String name = group.name;
                        String lightLabel = " \u00b7 ";
                        // Example: a group Kitchen of type Room with 4 lights reads Kitchen · room
                        // · 4 lights.
                        originals[originalsIndex] = name + lightLabel + typeLabel + lightLabel + group.lights + " lights";
                    }
                    new AlertDialog.Builder(activity).setTitle(this.title).setItems(originals, new ClickDialogListener(activity, context, (ArrayList) items, this.title, 0)).show();
                    // i becomes 1 only for a non-empty summary, which then replaces the dash
                    // placeholder. A null summary throws here.
                    if (this.summary.isEmpty() == false) {
                        i = 1;
                    }
                    if (i == 0) {
                        callback.setText("—");
                    } else {
                        callback.setText(this.summary);
                    }
                }
                return;
            default:
                if (items.isEmpty()) {
                    callback.setText(activity.getString(R.string.nothing_found));
                } else {
                    // The listener gets the same array the dialog shows, so a click index refers
                    // to the same entry.
                    final String[] originals = (String[]) items.toArray(new String[0]);
                    new AlertDialog.Builder(activity).setTitle(title).setItems(originals, new ClickDialogListener(activity, context, originals, summary, 1)).show();
                    // Example: three strings give the status 3 found.
                    callback.setText(items.size() + " found");
                }
                return;
        }
    }
}
