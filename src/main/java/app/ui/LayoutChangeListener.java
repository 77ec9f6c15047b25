/*
 * Reacts to a view's layout changes in one of three ways, picked by kind. Kind 0 scales the
 * ClockDream gradient radius to the new width. Kind 1 sizes a RuntimeShader to the view and
 * applies it as a render effect. Any other kind posts a WidgetGrid relayout when the size changed.
 * The target object must have the type that matches its kind.
 */
package app.ui;

import android.graphics.RuntimeShader;
import android.view.View;

import app.config.ActionRunnable;

import com.dorravio.home.ClockDream;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final int kind;
    public final Object target;

    public LayoutChangeListener(int i, Object obj) {
        kind = i;
        target = obj;
    }

    @Override
    public final void onLayoutChange(View view, int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
        switch (kind) {
        case 0:
            ((ClockDream)target).gradient.setGradientRadius((float)(k - i) * 0.55F);
            return;

        case 1:
            RuntimeShader shader = (RuntimeShader)target;
            // Zero-sized layouts are skipped, which keeps the shader from being given an empty
            // area.
            if (k - i > 0 && l - j > 0) {
                LensShader.setSize(shader, k - i, l - j);
                android.graphics.RenderEffect rendereffect = LensShader.createEffect(shader);
                view.setRenderEffect(rendereffect);
            }
            return;

        default:
            WidgetGrid widgetgrid = (WidgetGrid)target;
            // Re-layout only when the size actually changed
            if (k - i != k1 - i1 || l - j != l1 - j1)
            {
                // Posting runs the grid action after the current layout pass, not from inside it.
                Runnable runnable = new ActionRunnable(18, widgetgrid);
                widgetgrid.post(runnable);
            }
            return;
        }
    }
}
