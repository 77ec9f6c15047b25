package app.ui;

import android.view.View;
import android.widget.TextView;

import com.dorravio.home.RadioPlayer;

/** Registers the radio card's RadioState with the player while the card is attached, and draws it at once. */
public final class ViewAttachListener implements View.OnAttachStateChangeListener {
    public final RadioState state;
    public final TextView title;
    public final TextView info;

    public ViewAttachListener(RadioState state, TextView title, TextView info) {
        this.state = state;
        this.title = title;
        this.info = info;
    }

    @Override
    public final void onViewAttachedToWindow(View v) {
        RadioPlayer.getInstance(v.getContext()).listeners.addIfAbsent(state);
        TvHelpers.updateNowPlaying(title, info);
    }

    @Override
    public final void onViewDetachedFromWindow(View v) {
        RadioPlayer player = RadioPlayer.instance;
        if (player != null) {
            player.listeners.remove(state);
        }
    }
}
