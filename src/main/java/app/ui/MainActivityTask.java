/*
 * Runs one step against a MainActivity, picked by action with position as its argument. The steps
 * cover scrolling to a channel, focusing a banner, reporting progress, launching an app, entering
 * move mode, renaming a workspace, tinting the overlay, redrawing one item, and restoring focus.
 * Each step reads and writes the activity's fields directly, so the activity's views must exist
 * when it runs. Actions 0 to 9 have fixed meanings; any other number takes the restore path, which
 * also replays a pending action stored in MainActivity's static fields.
 */
package app.ui;

import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.dorravio.home.MainActivity;
import com.dorravio.home.R;

/**
 * Deferred actions on {@link MainActivity}; {@code action} picks the step and
 * {@code position} is its argument.
 */
public final class MainActivityTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final int position;

    public MainActivityTask(MainActivity activity, int position, int action) {
        this.action = action;
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void run() {
        View view = null;
        int value = position;
        MainActivity mainActivity = activity;
        switch (action) {
            case 0:
                mainActivity.scrollToChannel(value);
                return;
            case 1: {
                // The holder is null when that adapter position has no bound view yet; in that
                // case nothing takes focus.
                RecyclerView.ViewHolder holder = mainActivity.recyclerView.findViewHolderForAdapterPosition(value);
                if (holder != null) {
                    view = holder.itemView.findViewById(R.id.app_banner);
                }
                if (view != null) {
                    view.requestFocus();
                }
                return;
            }
            case 2:
                // Progress is scaled to 80 percent with integer division, e.g. 50 gives 40 and 100
                // gives 80; any negative value becomes -1.
                mainActivity.publishUpdate(value < 0 ? -1 : value * 8 / 10, "running", "download", null);
                return;
            case 3:
                // The app at this position starts: its launcher entry, or its voice-search match.
                mainActivity.appAdapter.launchAt(value);
                return;
            case 4:
                // Clamps to the last index; with an empty adapter this passes -1.
                mainActivity.scrollToChannel(Math.min(value, mainActivity.appAdapter.getItemCount() - 1));
                return;
            case 5:
                mainActivity.movingIndex = value;
                // The order is snapshotted before move mode starts, while the tiles are still in
                // their original places.
                mainActivity.orderBeforeMove = mainActivity.appAdapter.getItemKeys();
                mainActivity.moveHintView.setVisibility(0);
                mainActivity.bottomBar.setVisibility(4);
                TypewriterText.animateText(mainActivity.moveHintView, mainActivity.getString(R.string.move_hint), 260L, true);
                mainActivity.focusFrame.setMoving(true);
                mainActivity.scrollToChannel(value);
                return;
            case 6: {
                String defaultName = TvSettings.paneIdAt(value);
                EditText text = new EditText(mainActivity);
                text.setSingleLine(true);
                // The field is prefilled with the stored name and the caret is placed at its end;
                // the default pane id serves as both hint and title suffix.
                text.setText(TvSettings.loadCached(mainActivity).workspaceNameAt(value));
                text.setSelection(text.getText().length());
                text.setHint(defaultName);
                text.setInputType(524289);
                // Workspace names are capped at 12 characters as they are typed.
                text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
                new AlertDialog.Builder(mainActivity).setTitle(mainActivity.getString(R.string.rename) + "  \u00b7  " + defaultName).setView(text)
                        .setPositiveButton(android.R.string.ok, new DialogClickListener3(mainActivity, text, defaultName, 2))
                        .setNegativeButton(android.R.string.cancel, null).show();
                return;
            }
            case 7: {
                // Snapshots the order before the move, as action 5 does.
                mainActivity.orderBeforeMove = mainActivity.appAdapter.getItemKeys();
                // The home view moves the tile: its hint tells how, and the tile takes focus, in
                // the grid or in the row, where a TV tile shifts it by one: value 2 gives tile 3.
                HomeView panel = mainActivity.contentRows;
                panel.tileIndex = value;
                panel.refresh();
                panel.updateAppsHint();
                if (panel.gridMode) {
                    panel.focusGridTile(value);
                } else {
                    panel.focusAppTile((panel.hasTvTile() ? 1 : 0) + value);
                }
                return;
            }
            case 8: {
                mainActivity.overlayColor = value;
                // The low 24 bits are kept and three gradient stops are built with falling alpha,
                // e.g. 0xFF336699 gives 0x5C336699, 0x26336699 and 0x00336699, so the glow fades
                // out fully. overlayColor keeps the full value, alpha included.
                int rgb = 0xffffff & value;
                GradientDrawable glow = mainActivity.overlayGradient;
                glow.setColors(new int[]{0x5c000000 | rgb, 0x26000000 | rgb, rgb});
                // The overlay fades in over 500 ms.
                mainActivity.overlayView.animate().alpha(1.0F).setDuration(500L).start();
                return;
            }
            case 9:
                // Only the single item at this position is redrawn.
                mainActivity.appAdapter.notifyItemRangeChanged(value, 1);
                return;
            default: {
                HomeView panel = mainActivity.contentRows;
                // Without a home view, focus falls back to scrolling, with a negative position
                // clamped to 0.
                if (panel != null) {
                    panel.restoreFocus();
                } else {
                    mainActivity.scrollToChannel(Math.max(0, value));
                }
                String pendingAction = MainActivity.pendingAction;
                if (pendingAction != null) {
                    String pendingArgument = MainActivity.pendingArgument;
                    // Both statics are cleared before posting, so a stored action is replayed once
                    // even if this task runs again; it runs 60 ms later on the recycler view.
                    MainActivity.pendingAction = null;
                    MainActivity.pendingArgument = null;
                    mainActivity.recyclerView.postDelayed(new PlaceSearchTask(mainActivity, pendingAction, pendingArgument, 0), 60L);
                }
                return;
            }
        }
    }
}
