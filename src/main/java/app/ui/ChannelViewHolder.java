/*
 * Holds one card's views and the ChannelItem last bound to it. Its click, focus and key listeners
 * receive this holder, so they can reach both the item and the adapter.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorravio.home.R;

public final class ChannelViewHolder extends RecyclerView.ViewHolder {
    public final ChannelAdapter adapter;
    /**
     * Replaced on every bind, so listeners always see the item currently shown.
     */
    public ChannelItem item;
    public final ImageView banner;
    public final ImageView icon;
    public final View row;
    public final TextView subtitle;
    public final TextView title;

    public ChannelViewHolder(ChannelAdapter channelAdapter, View view) {
        super(view);
        this.adapter = channelAdapter;
        this.row = view.findViewById(R.id.card);
        this.banner = (ImageView) view.findViewById(R.id.card_banner);
        this.icon = (ImageView) view.findViewById(R.id.card_icon);
        this.title = (TextView) view.findViewById(R.id.card_title);
        this.subtitle = (TextView) view.findViewById(R.id.card_sub);
        this.row.setOnClickListener(new ActionClickListener(5, this));
        this.row.setOnFocusChangeListener(new FocusListener(7, this));
        this.row.setOnKeyListener(new KeyActionListener(1, this));
    }
}
