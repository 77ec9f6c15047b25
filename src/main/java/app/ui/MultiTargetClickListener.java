/*
 * Handles two kinds of taps, chosen by mode, and the field types depend on that mode: mode 0 is a
 * row in a ContextMenuPopup, and any other mode is a link in the companion chat.
 */
package app.ui;

import android.view.View;

import com.dorravio.home.CompanionChatActivity;
import com.dorravio.home.WebAppActivity;
import com.dorravio.home.YoutubeEmbedActivity;

public final class MultiTargetClickListener implements View.OnClickListener {
    public final int mode;
    public final Object p2;
    public final Object target;
    public final Object p1;

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                ContextMenuPopup popup = (ContextMenuPopup) this.target;
                TextUpdate textUpdate = (TextUpdate) this.p1;
                ActionHandler actionHandler = textUpdate.action;
                // The popup closes only when the item has no action or its action returns false.
                // It also needs the tapped menu to still be the top of menuStack and the popup to
                // be showing, so a true result or a menu no longer on top leaves it open.
                if (actionHandler == null || !actionHandler.handle(textUpdate)) {
                    if (popup.menuStack.peek() == ((MenuBuilder) this.p2) && popup.popup.isShowing()) {
                        popup.dismiss();
                        return;
                    }
                    return;
                }
                return;
            default:
                CompanionChatActivity companionChatActivity = (CompanionChatActivity) this.target;
                String link = (String) this.p1;
                // Video ids open in YoutubeEmbedActivity; anything else goes to
                // WebAppActivity.launchDesktop with p2 and the title Link.
                if (OmarchyUtils.isVideoId(link)) {
                    YoutubeEmbedActivity.openVideo(companionChatActivity, link, null, true);
                    return;
                } else {
                    WebAppActivity.launchDesktop(companionChatActivity, "Link", (String) this.p2);
                    return;
                }
        }
    }

    public MultiTargetClickListener(Object target, Object p1, Object p2, int mode) {
        this.mode = mode;
        this.target = target;
        this.p1 = p1;
        this.p2 = p2;
    }
}
