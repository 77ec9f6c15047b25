package app.ui;

import android.view.View;

import com.dorravio.home.MainActivity;

/**
 * Maps the clicked card's index through the current settings and hands the result to the activity.
 */
public final class SelectOnClick implements View.OnClickListener {
    public final HomeView menu;
    public final SpeechCallbackImpl host;
    public final int index;

    public SelectOnClick(HomeView homeView, SpeechCallbackImpl speechCallbackImpl, int i) {
        this.menu = homeView;
        this.host = speechCallbackImpl;
        this.index = i;
    }

    @Override
    public final void onClick(View view) {
        TvSettings settings = this.menu.settings;
        int index = this.index;
        // settings is read at click time. While it is null the raw card index is used unmapped.
        int workspaceAt = settings != null ? settings.workspaceAt(index) : index;
        SpeechCallbackImpl host = this.host;
        host.activity.setDisplayMode(workspaceAt);
    }
}
