/*
 * Routes a click to one of three targets chosen by kind: 0 selects a source on a
 * CinemarchyActivity, 1 drives the shared RadioPlayer, and any other kind activates an entry of a
 * SearchOverlay. The target is cast to the class its kind expects, so the constructor's target and
 * kind must agree or the click throws ClassCastException. Note the constructor takes target,
 * value, kind in that order.
 */
package app.ui;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import com.dorravio.home.CinemarchyActivity;
import com.dorravio.home.RadioPlayer;

/**
 * Click listener shared by several screens; {@code kind} picks the action and
 * {@code value} is its argument.
 */
public final class DispatchingClickListener implements View.OnClickListener {
    public final int kind;
    public final KeyEvent.Callback target;
    public final int value;

    public DispatchingClickListener(KeyEvent.Callback target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void onClick(View v) {
        int id = value;
        KeyEvent.Callback t = target;
        switch (kind) {
            case 0:
                ((CinemarchyActivity) t).selectSource(id, true);
                return;
            case 1:
                Activity a = (Activity) t;
                RadioPlayer player = RadioPlayer.getInstance(a);
                // For the radio, value picks the control: 0 skips back one, 1 plays or pauses, 2
                // skips forward one, and any other value opens the playback menu.
                switch (id) {
                    case 0:
                        player.skip(-1, true);
                        return;
                    case 1:
                        // With no current station there is nothing to toggle, so playback is
                        // started or resumed instead.
                        if (player.getCurrentStation() == null) player.playOrResume();
                        else player.togglePlayPause();
                        return;
                    case 2:
                        player.skip(1, true);
                        return;
                    default:
                        OmarchyUtils.showPlaybackMenu(a);
                        return;
                }
            default:
                SearchOverlay searchOverlay = (SearchOverlay) t;
                // The index is stored before activating, so the overlay acts on the clicked entry
                // rather than its previous selection.
                searchOverlay.selectedIndex = id;
                searchOverlay.activateSelected();
                return;
        }
    }
}
