/*
 * Gives a choice cell's banner its click, focus and key listeners, passing each one this holder,
 * and through it the adapter. The focus listener also gets the cell's caption view.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import com.dorravio.home.R;

public final class ChoiceViewHolder extends RecyclerView.ViewHolder {
    public final ChoiceAdapter adapter;

    public ChoiceViewHolder(final ChoiceAdapter choiceAdapter, View itemView) {
        super(itemView);
        this.adapter = choiceAdapter;
        View view = itemView.findViewById(R.id.app_banner);
        final TextView itemCornerCaption = (TextView) itemView.findViewById(R.id.choice_caption);
        view.setOnClickListener(new ActionClickListener(6, this));
        view.setOnFocusChangeListener(new FocusChangeHandler2(3, this, itemCornerCaption));
        view.setOnKeyListener(new KeyActionListener(2, this));
    }
}
