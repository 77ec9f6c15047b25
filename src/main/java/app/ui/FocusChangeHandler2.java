/*
 * One OnFocusChangeListener class serves several screens. The kind set at construction picks which
 * branch runs, and receiver and argument are cast to that branch's types on every focus change.
 * Each branch restyles the view and, on gaining focus, usually reports the item to its screen. For
 * example, a card scales up and types out its title, and a guide row shows its detail in the
 * footer.
 */
package app.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorravio.home.CinemarchyActivity;
import com.dorravio.home.GuideActivity;
import com.dorravio.home.MainActivity;
import com.dorravio.home.R;
import com.dorravio.home.YoutubeEmbedActivity;

import org.json.JSONObject;

/** Consolidated lambda-equivalent OnFocusChangeListener host. */
public final class FocusChangeHandler2 implements View.OnFocusChangeListener {
    /**
     * The kind value fixes the types of receiver and argument. Kind 0 takes CardViewHolder and
     * MainActivity (which may be null), 1 takes CinemarchyActivity and ListEntry, 2 takes
     * GuideActivity and JSONObject, 3 takes TargetHolder and TextView, and any other kind takes
     * YoutubeEmbedActivity and ThemePalette. A mismatch throws ClassCastException.
     */
    public final int kind; public final Object receiver, argument;
    public FocusChangeHandler2(int k, Object receiver, Object argument){ this.kind=k; this.receiver=receiver; this.argument=argument; }
    @Override public final void onFocusChange(View view, boolean hasFocus) {
        final int k=kind; Object receiver=this.receiver; Object argument=this.argument;
        switch(k){
        case 0:
            {
        CardViewHolder vh = (CardViewHolder)receiver;
        // Focused cards grow by 4% over 90 ms, and losing focus animates them back to 1.0.
        float scale = hasFocus ? 1.04F : 1.0F;
        view.animate().scaleX(scale).scaleY(scale).setDuration(90L).setInterpolator(null).start();
        AppListAdapter.setDimmed(vh.bannerView, !hasFocus);
        AppListAdapter.setDimmed(vh.iconView, !hasFocus);
        TextView label = vh.titleView;
        if (hasFocus) {
            label.setAlpha(1.0F);
            // When the tag holds a CharSequence it is the full title, and the typewriter types
            // that out over 280 ms instead of the label's current text.
            Object tag = label.getTag();
            TypewriterText.animateText(label, tag instanceof CharSequence ? (CharSequence) tag : label.getText(), 280L, false);
        } else {
            Object tag = label.getTag();
            CharSequence text = tag instanceof CharSequence ? (CharSequence) tag : label.getText();
            // Cancel a pending text animation and restore the full text, hidden.
            Object pending = label.getTag(R.id.tag_typewriter);
            if (pending instanceof Runnable) label.removeCallbacks((Runnable) pending);
            label.setTag(R.id.tag_typewriter, null);
            label.setText(text);
            label.setAlpha(0.0F);
        }
        int pos = vh.getAdapterPosition();
        MainActivity ml = (MainActivity)argument;
        // getAdapterPosition returns -1 when the holder has no bound position, so no focus is
        // reported then; a null MainActivity also skips the report.
        if (hasFocus && ml != null && pos != -1) ml.onItemFocused(view, pos);
            } break;
        case 1:
            {
        CinemarchyActivity self=(CinemarchyActivity)receiver;
        // The focused view must be a LinearLayout row; the inspector only updates on gaining
        // focus.
        self.styleRow((LinearLayout)view, hasFocus);
        if(hasFocus)self.showInspector((ListEntry)argument);
            } break;
        case 2:
            {
        // The view background must be a GradientDrawable. Focus draws a 3dp accent stroke and blur
        // sets its width to 0. The footer shows the row's "detail" string, which optString makes
        // empty when the key is missing.
        GuideActivity self = (GuideActivity)receiver; JSONObject cur=(JSONObject)argument;
        ((GradientDrawable)view.getBackground()).setStroke(
                self.dp(hasFocus?3:0), self.theme.accent);
        if(hasFocus)self.footerView.setText(cur.optString("detail"));
            } break;
        case 3:
            {
        ChoiceViewHolder vh=(ChoiceViewHolder)receiver;
        TextView t=(TextView)argument;
        // Both the focused and unfocused colors pass through ThemePalette.themeColor before they
        // go to the TextView given as argument.
        int color=ThemePalette.themeColor(hasFocus?0xFFC0CAF5:0xFFA9B1D6);
        t.setTextColor(color);
        if(hasFocus){
            MainActivity ml=(MainActivity)vh.adapter.dataSource;
            // The reported position is shifted by the adapter's column count, so holder position 2
            // with columnCount 4 reports 6.
            int pos=vh.getAdapterPosition()+vh.adapter.columnCount;
            ml.onItemFocused(view, pos);
        }
            } break;
        // Any kind outside 0 to 3 lands here.
        default:
            {
        ((YoutubeEmbedActivity)receiver).styleButton((TextView)view,
                (ThemePalette)argument, hasFocus);
            } break;
        }
    }
}
