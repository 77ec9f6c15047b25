/*
 * A Runnable that applies newly loaded song and episode lists to a RadioActivity, and does nothing
 * once the activity is finishing. The default mode replaces both lists outright, keeps loading on
 * while there are no songs, picks the episode pane when the current station is an episode, and
 * passes false to rebuildList. Mode 0 ends loading, sets offline when no songs arrived, keeps the
 * old lists wherever the new ones are empty, passes true to rebuildList unless focus sits outside
 * the list, and in saver mode starts playback if idle.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;

import com.dorravio.home.RadioActivity;

import java.util.ArrayList;
import java.util.List;

public final class RadioRefreshTask implements Runnable {
    public final int mode;
    public final RadioActivity activity;
    public final List extras;
    public final List items;

    public RadioRefreshTask(RadioActivity radioActivity, ArrayList arrayList, ArrayList arrayList2, int n) {
        this.mode = n;
        this.activity = radioActivity;
        this.items = arrayList;
        this.extras = arrayList2;
    }

    @Override
    public final void run() {
        List extras = this.extras;
        List items = this.items;
        RadioActivity activity = this.activity;
        switch (this.mode) {
            default: {
                int none = RadioActivity.NONE;
                if (activity.isFinishing()) break;
                activity.songs = items;
                activity.episodes = extras;
                // An empty song list leaves the loading flag on.
                activity.loading = items.isEmpty();
                // Pane 1 is chosen when the current station exists and is an episode, and pane 0
                // otherwise.
                activity.pane = activity.player.getCurrentStation() != null && activity.player.getCurrentStation().isEpisode() ? 1 : 0;
                activity.styleTabs();
                activity.rebuildList(false);
                activity.refreshUi(true);
                break;
            }
            case 0: {
                int none = RadioActivity.NONE;
                if (activity.isFinishing()) break;
                activity.loading = false;
                // Null or empty songs mean offline, and the previous songs stay in place.
                activity.offline = items == null || items.isEmpty();
                if (items != null && !items.isEmpty()) {
                    activity.songs = items;
                }
                if (extras != null && !extras.isEmpty()) {
                    activity.episodes = extras;
                }
                View currentFocus = activity.getCurrentFocus();
                boolean insideList = false;
                if (currentFocus != null) {
                    LinearLayout listLayout = activity.listLayout;
                    Object node = currentFocus;
                    // Walks up from the focused view through its parents until it reaches
                    // listLayout or leaves the view tree. For example, a row inside the list finds
                    // listLayout, while a tab button does not.
                    while (node instanceof View) {
                        if (node == listLayout) {
                            insideList = true;
                            break;
                        }
                        node = ((View)node).getParent();
                    }
                }
                // True is passed to rebuildList when focus is inside the list or nowhere, and
                // false when another control holds focus.
                boolean preserve = insideList || currentFocus == null;
                activity.rebuildList(preserve);
                activity.refreshUi(true);
                if (activity.saverMode) {
                    activity.playFirstIfIdle();
                }
            }
        }
    }
}
