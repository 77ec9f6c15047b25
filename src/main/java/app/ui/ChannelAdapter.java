/*
 * Shows a header row at position 0 followed by one card per ChannelItem in `items`, so item i
 * lives at adapter position i + 1. Stable IDs come from each item's key and label. Binding fills a
 * card with the app's banner, its icon or a fallback drawable, dims it when unfocused, and greys
 * it out when the item is a pc entry and no PCs are known. Each card's holder keeps a reference
 * back to this adapter.
 */
package app.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorravio.home.R;

import java.util.ArrayList;

public final class ChannelAdapter extends RecyclerView.Adapter {
    public final Context context;
    public int lastIndex;
    /**
     * Captured during binding so that other code can show or hide the header after layout.
     */
    public View headerView;
    public final Navigator listener;
    public boolean headerVisible;
    public final ArrayList items = new ArrayList<>();

    public ChannelAdapter(Context context, Navigator listener) {
        this.context = context;
        this.listener = listener;
        // Stable IDs rely on getItemId giving each row a consistent number.
        setHasStableIds(true);
    }

    @Override
    public final int getItemCount() {
        // An empty list shows nothing at all, not even the header; three items give four rows.
        return this.items.isEmpty() ? 0 : this.items.size() + 1;
    }

    @Override
    public final long getItemId(int position) {
        long key;
        if (position == 0) {
            key = 0;
        } else {
            // Header is 0; items use the hash of key and label with bit 40 set
            ArrayList arrayList = this.items;
            int index = position - 1;
            // The hash is masked to 31 bits and then OR-ed with bit 40. That keeps item IDs
            // positive and distinct from the header's 0. Two items with the same key and label get
            // the same ID.
            key = 1099511627776L | ((((ChannelItem) arrayList.get(index)).key + "|" + ((ChannelItem) arrayList.get(index)).label).hashCode() & 0x7FFFFFFFL);
        }
        return key;
    }

    @Override
    public final int getItemViewType(int position) {
        return position == 0 ? 1 : 2;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int visible = 0;
        if (position == 0) {
            View header = holder.itemView;
            TextView title = (TextView) header.findViewById(R.id.header_title);
            title.setTextColor(TvSettings.loadCached(this.context).themeDim);
            title.setText(this.context.getString(R.string.section_channels));
            header.findViewById(R.id.header_brand).setVisibility(8);
            this.headerView = header.findViewById(R.id.header);
            // When headerVisible is false, the header is set to INVISIBLE (4), which keeps its
            // space in the layout; when true, it is set to VISIBLE (0).
            this.headerView.setVisibility(!this.headerVisible ? 4 : visible);
            return;
        }
        ChannelViewHolder viewHolder = (ChannelViewHolder) holder;
        ArrayList arrayList = this.items;
        int index = position - 1;
        ChannelItem item = (ChannelItem) arrayList.get(index);
        viewHolder.item = item;
        boolean unsupported = "pc".equals(item.type) && !LinkService.hasPcs();
        String type = item.type;
        boolean isApp = "app".equals(type);
        ChannelAdapter adapter = viewHolder.adapter;
        String target = item.packageName;
        Drawable iconDrawable = null;
        Drawable bannerDrawable = null;
        // Only app items, and view items naming a package, look up art. The banner is preferred,
        // and the icon is loaded only when there is no banner. An unknown package leaves both
        // null.
        if (isApp || ("view".equals(type) && !target.isEmpty())) {
            PackageManager pm = adapter.context.getPackageManager();
            try {
                bannerDrawable = pm.getApplicationBanner(target);
                iconDrawable = bannerDrawable == null ? pm.getApplicationIcon(target) : null;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        if (bannerDrawable == null && iconDrawable == null) {
            iconDrawable = adapter.context.getDrawable("pc".equals(type) ? R.drawable.ic_chat : R.drawable.ic_nav_home);
        }
        // Focus at bind time decides dimming and whether the subtitle shows: alpha 1 when focused,
        // 0 otherwise.
        boolean focused = viewHolder.row.isFocused();
        TextView title = viewHolder.title;
        ImageView iconView = viewHolder.icon;
        ImageView bannerView = viewHolder.banner;
        String label = item.label;
        if (bannerDrawable != null) {
            bannerView.setImageDrawable(bannerDrawable);
            bannerView.setVisibility(0);
            iconView.setVisibility(8);
            title.setVisibility(8);
        } else {
            bannerView.setImageDrawable(null);
            bannerView.setVisibility(8);
            iconView.setImageDrawable(iconDrawable);
            iconView.setVisibility(0);
            title.setText(label);
            title.setVisibility(0);
        }
        boolean dimmed = !focused;
        AppListAdapter.setDimmed(bannerView, dimmed);
        AppListAdapter.setDimmed(iconView, dimmed);
        if (unsupported) {
            bannerView.setColorFilter(AppListAdapter.grayFilter);
            iconView.setColorFilter(AppListAdapter.grayFilter);
        }
        // For an unsupported pc item labelled "Office", the subtitle becomes "Office · " followed
        // by the cap_pc_lbl string.
        String subtitleText = unsupported ? label + " · " + adapter.context.getString(R.string.cap_pc_lbl) : label;
        TextView subtitle = viewHolder.subtitle;
        subtitle.setText(subtitleText);
        subtitle.setAlpha(focused ? 1.0f : 0.0f);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 1) {
            View view = inflater.inflate(R.layout.list_header, parent, false);
            ThemePalette.applyTheme(view);
            return new ListItemHolder(view);
        }
        View view = inflater.inflate(R.layout.app_card, parent, false);
        ThemePalette.applyTheme(view);
        TvSettings settings = TvSettings.loadCached(this.context);
        float density = view.getResources().getDisplayMetrics().density;
        int columns = settings.appColumns;
        // Each card is sized to an equal share of the parent's width, for example 1200 px over 5
        // columns gives 240 px.
        AppListAdapter.layoutCard(view, settings, density, parent.getWidth() / columns);
        return new ChannelViewHolder(this, view);
    }
}
