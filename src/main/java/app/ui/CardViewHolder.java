package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorravio.home.R;

/**
 * One app card of the grid (layout item_app). Focus and D-pad keys are wired onto the focusable
 * banner frame; the title under the card types itself in on focus.
 */
public final class CardViewHolder extends RecyclerView.ViewHolder {
    public final View focusView;
    public final ImageView bannerView;
    public final ImageView iconView;
    public final TextView labelView;
    public final TextView titleView;

    public CardViewHolder(View itemView, ItemEventListener listener) {
        super(itemView);
        this.focusView = itemView.findViewById(R.id.app_banner);
        this.bannerView = (ImageView) itemView.findViewById(R.id.card_banner);
        this.iconView = (ImageView) itemView.findViewById(R.id.card_icon);
        this.labelView = (TextView) itemView.findViewById(R.id.card_title);
        this.titleView = (TextView) itemView.findViewById(R.id.app_label);
        focusView.setOnFocusChangeListener(new FocusChangeHandler2(0, this, listener));
        focusView.setOnKeyListener(new MainKeyListener(this, listener));
    }
}
