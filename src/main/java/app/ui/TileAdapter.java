/*
 * Builds tile views for a RecyclerView shown as a grid or a single row, sizing each tile from the
 * recycler's inner width and the span count at bind time. An optional leading tile (view type 1)
 * shows a logo and "TV"; every other position shows an app from the home's app list as its icon,
 * or as its label when there is no icon or text tiles are on. Colours, alpha, focus look and
 * listeners are set again on every bind, and each listener is given this adapter.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorravio.home.R;

import java.util.ArrayList;

/**
 * Tile adapter over home.appList. When vertical with the menu enabled, position 0 is an extra TV
 * tile, so an app's index is position - 1.
 */
public final class TileAdapter extends RecyclerView.Adapter {
    public final HomeView home;
    public final boolean vertical;
    /**
     * Must be at least 1, since binding divides by it; it is not final, so later binds pick up a
     * new value.
     */
    public int spanCount;
    public final RecyclerView recycler;

    public TileAdapter(int i, HomeView homeView, RecyclerView recyclerView, boolean z) {
        this.home = homeView;
        this.vertical = z;
        this.spanCount = i;
        this.recycler = recyclerView;
    }

    public final int columnWidth() {
        View recyclerView = this.recycler;
        // Once laid out this is the recycler width minus its padding; before that it falls back to
        // 1920 scaled, minus fixed dp margins. At scale 1 and density 1 that is 1796, or 1780 when
        // not vertical.
        return recyclerView.getWidth() > 0 ? (recyclerView.getWidth() - recyclerView.getPaddingLeft()) - recyclerView.getPaddingRight() : Math.round(this.home.scale * 1920.0f) - this.home.dp(64.0f) - this.home.dp(56.0f) - this.home.dp(4.0f) - (this.vertical ? 0 : this.home.dp(16.0f));
    }

    @Override
    public final int getItemCount() {
        AppListAdapter appListAdapter = this.home.appList;
        // An absent app list counts as 0 items, so the count is then 1 or 0 depending on the
        // leading tile.
        return (appListAdapter != null ? appListAdapter.getItemCount() : 0) + (hasLeadingTile() ? 1 : 0);
    }

    @Override
    public final int getItemViewType(int i) {
        return !hasLeadingTile() || i != 0 ? 0 : 1;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder itemHolder, int i) {
        boolean z;
        FrameLayout frameLayout = (FrameLayout) itemHolder.itemView;
        int columnWidth = columnWidth();
        int dp = this.home.dp(20.0f);
        int i2 = this.spanCount;
        // The tile width shares the column among spanCount tiles with 20 dp gaps. Example: 1796
        // wide with span 4 gives (1796 - 60) / 4 = 434, and the 16:9 height is 434 x 9 / 16 = 244.
        int tileWidth = (columnWidth - (i2 - 1) * dp) / i2;
        boolean z2 = this.vertical;
        ViewGroup.MarginLayoutParams params = new RecyclerView.LayoutParams(z2 ? tileWidth : columnWidth / this.spanCount, tileWidth * 9 / 16);
        if (z2) {
            // When vertical every tile but the last gets a right gap; otherwise the width is
            // replaced by tileWidth and the gap is split left and right, with a full gap below.
            params.rightMargin = i == getItemCount() - 1 ? 0 : dp;
        } else {
            params.width = tileWidth;
            int i4 = dp / 2;
            params.rightMargin = i4;
            params.leftMargin = i4;
            params.bottomMargin = dp;
        }
        frameLayout.setLayoutParams(params);
        if (hasLeadingTile() && i == 0) {
            z = true;
        } else {
            z = false;
        }
        // The app index; for the leading tile it becomes -1, which the range checks below treat as
        // no icon.
        int i5 = hasLeadingTile() ? i - 1 : i;
        if (z) {
            LinearLayout linearLayout = (LinearLayout) frameLayout.getChildAt(0);
            ImageView imageView = (ImageView) linearLayout.getChildAt(0);
            imageView.setColorFilter(this.home.palette.accent);
            ((TextView) linearLayout.getChildAt(1)).setTextColor(this.home.palette.brightForeground);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(this.home.palette.lighterBackground);
            frameLayout.setBackground(gradientDrawable);
        } else {
            ImageView imageView2 = (ImageView) frameLayout.getChildAt(0);
            TextView textView = (TextView) frameLayout.getChildAt(1);
            Drawable iconAt = null;
            if (!this.home.settings.textTiles) {
                AppListAdapter appListAdapter = this.home.appList;
                // The icon is read only when text tiles are off and the index is within the items;
                // otherwise it stays null and the label is shown instead.
                if (i5 >= 0) {
                    ArrayList entries = appListAdapter.items;
                    if (i5 < entries.size()) {
                        iconAt = ((LauncherItem) entries.get(i5)).icon;
                    }
                }
            }
            imageView2.setImageDrawable(iconAt);
            imageView2.setVisibility(iconAt != null ? 0 : 8);
            imageView2.setPadding(this.home.dp(2.0f), this.home.dp(2.0f), this.home.dp(2.0f), this.home.dp(2.0f));
            textView.setText(this.home.appList.getLabelAt(i5));
            // The label is always set, and visibility alone picks between the icon and the text.
            textView.setVisibility(iconAt == null ? 0 : 8);
            textView.setTextColor(this.home.settings.textTiles ? this.home.palette.foreground : this.home.palette.brightForeground);
            GradientDrawable gradientDrawable2 = new GradientDrawable();
            TvSettings settings = this.home.settings;
            int tileColor;
            if (settings.textTiles) {
                tileColor = this.home.palette.lighterBackground;
            } else {
                int baseColor = this.home.palette.lighterBackground;
                float brightness = HomeView.panelOpacity(settings);
                // Alpha is max(0.3, alphaBoost + panel opacity - 0.15); for example opacity 0.8
                // with no boost gives 0.65, and the 0.3 floor stops tiles from vanishing.
                tileColor = ThemePalette.withAlpha(Math.max(0.3f, HomeView.alphaBoost() + brightness - 0.15f), baseColor);
            }
            gradientDrawable2.setColor(tileColor);
            frameLayout.setBackground(gradientDrawable2);
        }
        int i6 = this.home.tileIndex;
        // The tile whose app index equals home.tileIndex is dimmed to 0.85 only while gridMode
        // differs from vertical; every other tile is fully opaque.
        frameLayout.setAlpha((i6 < 0 || i5 != i6 || this.home.gridMode == z2) ? 1.0f : 0.85f);
        // Applied from the view's current focus state, since a recycled view may still carry
        // another tile's look.
        this.home.setTileFocused(frameLayout, frameLayout.isFocused(), false);
        frameLayout.setOnFocusChangeListener(new FocusListener(6, this));
        frameLayout.setOnClickListener(new ActionClickListener(4, this));
        frameLayout.setOnLongClickListener(new LongClickHandler(0, this));
        // When vertical, the tile at home.lastTile fills the apps title only if it is empty, with
        // "TV" for the leading tile or otherwise the app's label.
        if (z2 && i == this.home.lastTile) {
            TextView textView2 = this.home.appsTitle;
            if (textView2.getText().length() == 0) {
                textView2.setText(z ? "TV" : this.home.appList.getLabelAt(i5));
            }
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        FrameLayout frameLayout = new FrameLayout(this.home.activity);
        frameLayout.setFocusable(true);
        frameLayout.setClickable(true);
        // The child order built here must match the getChildAt indexes in onBindViewHolder: for
        // type 1 a column holding the logo at 0 and the text at 1; for type 0 the image at 0 and
        // the label at 1.
        if (i == 1) {
            LinearLayout makeColumn = this.home.column();
            makeColumn.setGravity(17);
            ImageView imageView = new ImageView(this.home.activity);
            imageView.setImageResource(R.drawable.logo);
            makeColumn.addView(imageView, new LinearLayout.LayoutParams(this.home.dp(56.0f), this.home.dp(56.0f)));
            TextView makeText = this.home.text("TV", 28.0f, true);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
            layoutParams.topMargin = this.home.dp(8.0f);
            makeColumn.addView(makeText, layoutParams);
            frameLayout.addView(makeColumn, new FrameLayout.LayoutParams(-1, -1));
        } else {
            ImageView imageView2 = new ImageView(this.home.activity);
            imageView2.setScaleType(ImageView.ScaleType.CENTER_CROP);
            frameLayout.addView(imageView2, new FrameLayout.LayoutParams(-1, -1));
            TextView makeText2 = this.home.text("", 24.0f, false);
            makeText2.setGravity(17);
            makeText2.setPadding(this.home.dp(10.0f), 0, this.home.dp(10.0f), 0);
            makeText2.setMaxLines(2);
            makeText2.setEllipsize(TextUtils.TruncateAt.END);
            frameLayout.addView(makeText2, new FrameLayout.LayoutParams(-1, -1));
        }
        // The focus border is drawn as a foreground, so it appears over both the icon and the
        // label.
        frameLayout.setForeground(new FocusBorderDrawable(this.home));
        return new ListItemHolder(frameLayout);
    }

    public final boolean hasLeadingTile() {
        return this.vertical && this.home.hasTvTile();
    }
}
