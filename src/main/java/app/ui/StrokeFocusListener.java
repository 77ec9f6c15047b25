/*
 * Redraws a border drawable when its view gains or loses focus. The border is 2 dp in the theme's
 * accent colour while the view is focused and 1 dp in the muted colour otherwise. The width is
 * converted to pixels by the activity's dp helper and truncated to an int.
 */
package app.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.dorravio.home.AgentQuestionActivity;

public final class StrokeFocusListener implements View.OnFocusChangeListener {
    public final AgentQuestionActivity activity;
    public final GradientDrawable stroke;
    public final ThemePalette theme;

    public StrokeFocusListener(AgentQuestionActivity activity, GradientDrawable stroke, ThemePalette theme) {
        this.activity = activity;
        this.stroke = stroke;
        this.theme = theme;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        AgentQuestionActivity activity = this.activity;
        int i = AgentQuestionActivity.unset;
        this.stroke.setStroke((int) activity.dp(hasFocus ? 2.0f : 1.0f), hasFocus ? this.theme.accent : this.theme.muted);
    }
}
