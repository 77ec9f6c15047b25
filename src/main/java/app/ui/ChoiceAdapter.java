/*
 * Supplies a RecyclerView with no rows until loaded is true, and then with two: a header at
 * position 0 and an app-banner cell at position 1. getItemViewType and onCreateViewHolder use the
 * same numbers, 1 for the header and 2 for the cell. The header is re-themed from the cached
 * settings on each bind, and the footer view it finds is kept in footerView so other code can
 * toggle it. The cell is sized and styled once, when it is created, and its holder gets this
 * adapter so its listeners can reach these shared fields.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import com.dorravio.home.R;

public final class ChoiceAdapter extends RecyclerView.Adapter {
    public final Context context;
    public final ListHost dataSource;
    public int columnCount;
    /**
     * Read only when row 0 is bound. True shows the footer view, and false hides it but keeps its
     * space.
     */
    public boolean highlighted;
    public boolean loaded;
    /**
     * Replaced on every bind of row 0, and null until the header has been bound once.
     */
    public View footerView;

    public ChoiceAdapter(Context context, ListHost dataSource) {
        this.context = context;
        this.dataSource = dataSource;
        // Ids are the positions themselves (see getItemId). This works as stable ids only because
        // the row set is always either empty or the same two rows.
        setHasStableIds(true);
    }

    @Override
    public final int getItemCount() {
        // Exactly two rows once loaded, which are the header and one banner cell.
        return this.loaded ? 2 : 0;
    }

    @Override
    public final long getItemId(int position) {
        return (long) position;
    }

    @Override
    public final int getItemViewType(int position) {
        // Position 0 is view type 1 and every other position is type 2. onCreateViewHolder inflates by the same
        // values.
        if (position == 0) {
            return 1;
        }
        return 2;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only the header needs binding. The banner cell gets all its layout in
        // onCreateViewHolder, and its holder wires its own listeners.
        if (position == 0) {
            View root = holder.itemView;
            TextView label = (TextView) root.findViewById(R.id.choice_title);
            TvSettings prefs = TvSettings.loadCached(this.context);
            label.setTextColor(prefs.themeSpec.foreground);
            label.setText(this.context.getString(R.string.section_add));
            // 8 is View.GONE, so the brand view takes no space in the header.
            root.findViewById(R.id.choice_brand).setVisibility(8);
            View extra = root.findViewById(R.id.choice_footer);
            this.footerView = extra;
            // 0 is View.VISIBLE and 4 is View.INVISIBLE.
            extra.setVisibility(this.highlighted ? 0 : 4);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 1) {
            View view = inflater.inflate(R.layout.item_choice_header, parent, false);
            ThemePalette.applyTheme(view);
            return new ListItemHolder(view);
        }
        View view = inflater.inflate(R.layout.item_choice, parent, false);
        ThemePalette.applyTheme(view);
        View root = view;
        TvSettings tvSettings = TvSettings.loadCached(this.context);
        float density = root.getResources().getDisplayMetrics().density;
        int columns = tvSettings.appColumns;
        // This is integer division, and appColumns must be nonzero or it throws. A parent that has
        // not been laid out yet has width 0, which makes cellWidth 0, and the branches below then
        // fall back to sizes taken from the banner alone.
        int cellWidth = parent.getWidth() / columns;
        int[] size = AppListAdapter.bannerSize(tvSettings, density, cellWidth);
        View banner = root.findViewById(R.id.app_banner);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) banner.getLayoutParams();
        int width = size[0];
        // Example: a banner width of 200 with cellWidth 300 gives 500. With cellWidth 0 it gives
        // 400.
        params.width = cellWidth > 0 ? width + cellWidth : width * 2;
        params.height = size[1];
        // Centres the banner in one cell: (300 - 200) / 2 = 50 for the example above. There is no
        // margin when the cell width is unknown.
        params.leftMargin = cellWidth > 0 ? (cellWidth - size[0]) / 2 : 0;
        banner.setLayoutParams(params);
        banner.setBackground(AppListAdapter.createFocusBackground(tvSettings, density));
        // The gap setting is in dp. For example, 8 at density 1.5 gives 12 px of padding at the
        // top and at the bottom.
        int padding = Math.round(tvSettings.gaps * density);
        root.setPadding(0, padding, 0, padding);
        return new ChoiceViewHolder(this, root);
    }
}
