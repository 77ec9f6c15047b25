/*
 * Draws a focus marker whose look depends on the constructor used: a filled background with an
 * accent bar for AskActivity, or just the bar for HomeView. Because the drawable reports itself
 * stateful and invalidates on every state change, the marker redraws as soon as focus moves.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;

import com.dorravio.home.AskActivity;

public final class FocusIndicatorDrawable extends Drawable {
    /**
     * 0 for the AskActivity style, 1 for the HomeView style; the constructor sets it along with
     * callback.
     */
    public final int variant;
    /**
     * Owner used for dp conversion and colours; it is cast back to the concrete type that matches
     * variant.
     */
    public final KeyEvent.Callback callback;
    public final Paint paint;

    public FocusIndicatorDrawable(AskActivity askActivity) {
        this.paint = new Paint();
        this.variant = 0;
        this.callback = askActivity;
    }

    public FocusIndicatorDrawable(HomeView homeView) {
        this.paint = new Paint();
        this.variant = 1;
        this.callback = homeView;
    }

    @Override
    public final void draw(Canvas canvas) {
        switch (variant) {
            case 0:
                // Scans the drawable state for the focused attribute; position in the array does
                // not matter.
                boolean focused = false;
                for (int state : getState()) {
                    if (state == android.R.attr.state_focused) {
                        focused = true;
                    }
                }
                ThemePalette palette = ThemePalette.current();
                Rect bounds = getBounds();
                Paint paint = this.paint;
                int color;
                float opacity;
                // Focused rows use the selection colour at 90% alpha; unfocused rows use the
                // lighter background at 55%.
                if (focused) {
                    color = palette.selection;
                    opacity = 0.9f;
                } else {
                    color = palette.lighterBackground;
                    opacity = 0.55f;
                }
                paint.setColor(ThemePalette.withAlpha(opacity, color));
                canvas.drawRect(bounds, this.paint);
                if (focused) {
                    this.paint.setColor(palette.accent);
                    // Accent bar 3 dp tall along the bottom edge, inset 2 dp on each side.
                    canvas.drawRect(bounds.left + ((AskActivity) this.callback).dp(2.0f), bounds.bottom - ((AskActivity) this.callback).dp(3.0f), bounds.right - ((AskActivity) this.callback).dp(2.0f), bounds.bottom, this.paint);
                    return;
                }
                return;
            default:
                boolean isFocused = false;
                for (int state : getState()) {
                    if (state == android.R.attr.state_focused) {
                        isFocused = true;
                    }
                }
                if (isFocused) {
                    // Without a palette the bar falls back to -1, which as an ARGB int is opaque
                    // white.
                    this.paint.setColor(((HomeView) this.callback).palette != null ? ((HomeView) this.callback).accentColor() : -1);
                    Rect bounds2 = getBounds();
                    // This variant draws nothing when unfocused; when focused it draws a 3 dp bar
                    // inset 4 dp on each side.
                    canvas.drawRect(bounds2.left + ((HomeView) this.callback).dp(4.0f), bounds2.bottom - ((HomeView) this.callback).dp(3.0f), bounds2.right - ((HomeView) this.callback).dp(4.0f), bounds2.bottom, this.paint);
                    return;
                }
                return;
        }
    }

    @Override
    public final int getOpacity() {
        switch (variant) {
            case 0:
                // -3 is PixelFormat.TRANSLUCENT, which suits the partial-alpha fill and the bar
                // that covers only part of the bounds.
                return -3;
            default:
                return -3;
        }
    }

    @Override
    public final boolean isStateful() {
        switch (variant) {
            case 0:
                return true;
            default:
                return true;
        }
    }

    @Override
    public final boolean onStateChange(int[] state) {
        switch (variant) {
            case 0:
                // Returning true tells the framework the appearance changed, which together with
                // invalidateSelf triggers a redraw.
                invalidateSelf();
                return true;
            default:
                invalidateSelf();
                return true;
        }
    }

    @Override
    public final void setAlpha(int alpha) {
        switch (variant) {
            case 0:
                // Alpha is ignored; transparency comes only from the palette-derived colours in
                // draw.
                return;
            default:
                return;
        }
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        switch (variant) {
            case 0:
                return;
            default:
                return;
        }
    }
}
