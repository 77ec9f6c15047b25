/*
 * Repaints an AgentQuestionActivity button as focus moves. The shared GradientDrawable border gets
 * a 2 dp stroke, in the palette accent color when focused and the muted color otherwise. The
 * button text switches between the bright and the normal foreground color.
 */
package app.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;

import com.dorravio.home.AgentQuestionActivity;

public final class FocusBorderListener implements View.OnFocusChangeListener {
    public final AgentQuestionActivity activity;
    public final GradientDrawable stroke;
    public final ThemePalette colors;
    public final Button button;

    public FocusBorderListener(AgentQuestionActivity agentQuestionActivity, GradientDrawable gradientDrawable, ThemePalette themePalette, Button button) {
        this.activity = agentQuestionActivity;
        this.stroke = gradientDrawable;
        this.colors = themePalette;
        this.button = button;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        int i = AgentQuestionActivity.unset;
        // The width goes through the activity's dp helper and is truncated to whole pixels.
        int iDp = (int) this.activity.dp(2.0f);
        ThemePalette themePalette = this.colors;
        this.stroke.setStroke(iDp, hasFocus ? themePalette.accent : themePalette.muted);
        this.button.setTextColor(hasFocus ? themePalette.brightForeground : themePalette.foreground);
    }
}
