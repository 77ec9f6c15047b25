package app.ui;

import android.view.View;
import android.widget.TextView;

/**
 * The home radio card's link to the player: as a RadioPlayer listener it redraws the card's
 * now-playing lines (TaskRunnable2 kind 21) on the card's view, whenever the player changes.
 */
public final class RadioState implements Notifier {
    public final View view;
    public final TextView title;
    public final TextView info;

    public RadioState(View view, TextView title, TextView info) {
        this.view = view;
        this.title = title;
        this.info = info;
    }

    @Override
    public final void onDone() {
        view.post(new TaskRunnable2(21, title, info));
    }
}
