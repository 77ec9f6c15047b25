/*
 * Handles popup dismissal for three owners chosen by mode. These are an options popup with a
 * submenu stack, the main activity's deferred auto-start, and a web app activity whose loading
 * view is hidden.
 */
package app.ui;

import android.view.View;
import android.widget.PopupWindow;

import com.dorravio.home.MainActivity;
import com.dorravio.home.WebAppActivity;

public final class DismissListener implements PopupWindow.OnDismissListener {
  public final Object target;
  public final int mode;

  public DismissListener(int mode, Object target) {
    this.mode = mode;
    this.target = target;
  }
  @Override public final void onDismiss() {
    switch (mode) {
      case 0: {
        ContextMenuPopup popup = (ContextMenuPopup) target;
        // con un sottomenu aperto si torna al menu precedente invece di chiudere
        if (!popup.dismissed) {
          int stackSize = popup.menuStack.size();
          if (stackSize > 1) {
            // Reopening the parent needs the anchor still attached with a window token; otherwise
            // the popup closes fully even with a submenu open.
            if (popup.anchor != null
                && popup.anchor.getWindowToken() != null
                && popup.anchor.isAttachedToWindow()) {
              MenuBuilder dying = popup.menuStack.pop();
              if (dying != null && dying.onDismiss != null) {
                Runnable cb = dying.onDismiss;
                dying.onDismiss = null;
                cb.run();
              }
              // As with Back, the parent is popped and shown, then repositioned at the anchor and
              // given focus.
              MenuBuilder parent = popup.menuStack.pop();
              popup.showMenu(parent);
              popup.showAtAnchor(popup.anchor);
              popup.focusFirstItem();
              return;
            }
          }
        }
        // Reset so a later dismissal may again fall back to the parent menu.
        popup.dismissed = false;
        // Only the top menu's onDismiss runs, cleared first so it fires once, before the external
        // dismissListener.
        MenuBuilder top = popup.menuStack.peek();
        if (top != null && top.onDismiss != null) {
          Runnable cb = top.onDismiss;
          top.onDismiss = null;
          cb.run();
        }
        if (popup.onDismissListener != null) {
          popup.onDismissListener.onDismiss();
        }
        return;
      }
      case 1: {
        MainActivity activity = (MainActivity) target;
        // Auto-start fires once: the flag is cleared before posting, not while the menu is rebuilt
        // in place, and only with settings cached.
        if (activity.autoStart && !activity.reopeningMenu && activity.cachedSettings != null) {
          activity.autoStart = false;
          activity.handler.post(new MenuActionRunnable(activity, 7));
        }
        // A change that needs a new screen (applySettingsChange) waited while the menu showed.
        if (activity.recreatePending && !activity.reopeningMenu) {
          activity.recreatePending = false;
          activity.handler.post(new MenuActionRunnable(activity, 30));
        }
        return;
      }
      default: {
        ((WebAppActivity) target).messageView.setVisibility(View.GONE);
        return;
      }
    }
  }
}
