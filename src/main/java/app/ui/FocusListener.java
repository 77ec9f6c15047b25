/*
 * Reacts to focus changes for several screens through one listener type. The kind number picks a
 * branch, and target is cast to the object that branch expects. Some branches move state and
 * re-render: agent selection, or the home screen's last tile and title. Others hand focus to their
 * owner's onButtonFocus or setTileFocused. The channel-row branch animates scale and subtitle and
 * dims the images itself, then reports the focused position to MainActivity.
 */
package app.ui;

import android.graphics.ColorMatrixColorFilter;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorravio.home.AgentActivity;
import com.dorravio.home.AskActivity;
import com.dorravio.home.CompanionChatActivity;
import com.dorravio.home.GrokbotDirectActivity;
import com.dorravio.home.MainActivity;

public final class FocusListener implements View.OnFocusChangeListener {
    /**
     * Set once at construction; onFocusChange switches on it, and a target of any other type than
     * the branch casts to throws ClassCastException.
     */
    public final int kind;
    public final Object target;

    public FocusListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (this.kind) {
            case 0: {
                int mode = AgentActivity.DEFAULT_MODE;
                AgentActivity agentActivity = (AgentActivity) this.target;
                // Only a gain of focus on a different agent's tag re-renders, so refocusing the
                // selected agent does nothing; the view's tag must be non-null because equals is
                // called on it.
                if (hasFocus && !view.getTag().equals(agentActivity.selectedAgentId)) {
                    agentActivity.selectedAgentId = (String) view.getTag();
                    agentActivity.render();
                    return;
                }
                return;
            }
            case 1: {
                ContextMenuPopup contextMenuPopup = (ContextMenuPopup) this.target;
                if (hasFocus) {
                    View scrollView = contextMenuPopup.scrollView;
                    if (scrollView != null && view != null) {
                        // The focused view is handed to a BackgroundTask2 posted to the scroll
                        // view's queue, so it runs after the current focus pass; nothing is posted
                        // when the menu has no scroll view.
                        scrollView.post(new BackgroundTask2(contextMenuPopup, view, true, 0));
                        return;
                    }
                    return;
                }
                return;
            }
            case 2: {
                int mode = AskActivity.DEFAULT_MODE;
                // The target text turns to the palette's accent while focused and back to
                // brightForeground when focus leaves.
                ThemePalette current = ThemePalette.current();
                ((TextView) this.target).setTextColor(hasFocus ? current.accent : current.brightForeground);
                view.invalidate();
                return;
            }
            case 3: {
                boolean resumed = CompanionChatActivity.resumed;
                CompanionChatActivity companionChatActivity = (CompanionChatActivity) this.target;
                // All focus handling for these buttons lives in the activity; the view must be a
                // TextView.
                companionChatActivity.onButtonFocus((TextView) view, hasFocus);
                return;
            }
            case 4: {
                int flags = GrokbotDirectActivity.NO_FLAGS;
                GrokbotDirectActivity grokbotDirectActivity = (GrokbotDirectActivity) this.target;
                grokbotDirectActivity.onButtonFocus((TextView) view, hasFocus);
                return;
            }
            case 5: {
                HomeView homeView = (HomeView) this.target;
                // The tile's look is updated on both gain and loss of focus; the rest of this
                // branch does nothing further.
                homeView.setTileFocused((FrameLayout) view, hasFocus, true);
                if (hasFocus) {
                    Handler backdropHandler = FractalBackdrop.handler;
                    return;
                }
                return;
            }
            case 6: {
                TileAdapter tileAdapter = (TileAdapter) this.target;
                FrameLayout frameLayout = (FrameLayout) view;
                HomeView screen = tileAdapter.home;
                screen.setTileFocused(frameLayout, hasFocus, true);
                if (hasFocus) {
                    // A negative adapter position means the view has no bound item, so no title
                    // changes.
                    int position = tileAdapter.recycler.getChildAdapterPosition(view);
                    if (position >= 0) {
                        if (tileAdapter.vertical) {
                            screen.lastTile = position;
                            if (screen.tileIndex < 0) {
                                // With a leading tile, position 0 is titled "TV" and later
                                // positions shift down by one into the app list, e.g. position 3
                                // shows app label 2; without one the position is the app index.
                                // Titles change only while tileIndex is negative.
                                screen.appsTitle.setText(tileAdapter.hasLeadingTile() && position == 0 ? "TV" : screen.appList.getLabelAt(tileAdapter.hasLeadingTile() ? position - 1 : position));
                                screen.updateAppsHint();
                                return;
                            }
                            return;
                        }
                        if (screen.tileIndex < 0) {
                            // The horizontal grid has no leading tile, so its position indexes the
                            // app list directly.
                            screen.appsPageTitle.setText(screen.appList.getLabelAt(position));
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            default: {
                ChannelViewHolder channelViewHolder = (ChannelViewHolder) this.target;
                float f = 1.0f;
                // The focused row grows to 104% over 90 ms and shrinks back to 100% when focus
                // leaves.
                float scale = hasFocus ? 1.04f : 1.0f;
                channelViewHolder.row.animate().scaleX(scale).scaleY(scale).setDuration(90L).start();
                boolean dimmed = !hasFocus;
                ImageView banner = channelViewHolder.banner;
                AppListAdapter.setDimmed(banner, dimmed);
                ImageView icon = channelViewHolder.icon;
                AppListAdapter.setDimmed(icon, dimmed);
                // On focus loss a "pc" entry with no PCs known to LinkService gets the shared gray
                // filter on both banner and icon.
                if (!hasFocus) {
                    ChannelItem entry = channelViewHolder.item;
                    if (entry != null && "pc".equals(entry.type) && !LinkService.hasPcs()) {
                        ColorMatrixColorFilter grayFilter = AppListAdapter.grayFilter;
                        banner.setColorFilter(grayFilter);
                        icon.setColorFilter(grayFilter);
                    }
                }
                // The subtitle fades to fully transparent when unfocused and to fully opaque when
                // focused, over the same 90 ms.
                channelViewHolder.subtitle.animate().alpha(!hasFocus ? 0.0f : f).setDuration(90L).start();
                if (hasFocus) {
                    ChannelAdapter channelAdapter = channelViewHolder.adapter;
                    MainActivity mainActivity = (MainActivity) channelAdapter.listener;
                    // The app grid comes before the channels, so its item count is added before the
                    // position is passed to the activity.
                    int position = channelViewHolder.getAdapterPosition() + mainActivity.appAdapter.getItemCount();
                    mainActivity.onItemFocused(view, position);
                    return;
                }
                return;
            }
        }
    }
}
