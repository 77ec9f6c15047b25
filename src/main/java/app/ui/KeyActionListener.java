/*
 * Routes D-pad and Back key presses for three kinds of views, picking behaviour by the mode given
 * at construction and casting target to the matching type. Mode 0 makes Back step an options popup
 * from a submenu to its parent. Mode 1 moves focus between rows of a channel grid laid out in
 * MainActivity.columnCount columns. Any other mode sends Up from a choice row to the start of the
 * grid's last row.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;

import com.dorravio.home.MainActivity;

public final class KeyActionListener implements View.OnKeyListener {
  public final Object target;
  public final int mode;

  public KeyActionListener(int mode, Object target) {
    this.mode = mode;
    this.target = target;
  }
  /**
   * Returning true consumes the key, and false leaves it to the view's default handling.
   */
  @Override public final boolean onKey(View v, int keyCode, KeyEvent event) {
    switch (mode) {
      case 0: {
        ContextMenuPopup popup = (ContextMenuPopup) target;
        if (keyCode != KeyEvent.KEYCODE_BACK) {
          return false;
        }
        // With only the root menu on the stack, Back is not consumed, so the popup's normal
        // dismissal runs.
        if (popup.menuStack.size() <= 1) {
          return false;
        }
        // Back is consumed on both down and up but acts only on up, so one press pops one level.
        if (event.getAction() == KeyEvent.ACTION_UP) {
          // The shown submenu's onDismiss is cleared before it runs, so it cannot fire a second
          // time.
          MenuBuilder dying = popup.menuStack.pop();
          if (dying != null && dying.onDismiss != null) {
            Runnable cb = dying.onDismiss;
            dying.onDismiss = null;
            cb.run();
          }
          popup.showMenu(popup.menuStack.pop());
          popup.focusFirstItem();
        }
        return true;
      }
      case 1: {
        final ChannelViewHolder holder = (ChannelViewHolder) target;
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
          return false;
        }
        if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
          return false;
        }
        // Positions at or below 0 are left to default handling; idx is the position less one.
        int cur = holder.getAdapterPosition();
        if (cur <= 0) {
          return false;
        }
        MainActivity activity = (MainActivity) holder.adapter.listener;
        int split = activity.appAdapter.items.size();
        int total = activity.channelHelper.items.size();
        int idx = cur - 1;
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
          // Example with columnCount 4: idx 9 is column 1, and the target is split + 1 + (9 - 1 -
          // 4) + 1 = split + 6, which is idx 5, one row up.
          if (idx >= MainActivity.columnCount) {
            int col = idx % MainActivity.columnCount;
            activity.focusChannelAt(split + 1 + (idx - col - MainActivity.columnCount) + col);
          } else if (split > 0) {
            int last = split - 1;
            activity.scrollToChannel(Math.min(last / MainActivity.columnCount * MainActivity.columnCount + idx, last));
          }
        } else {
          // Down moves one row unless idx is already in the last row, clamped to the last channel.
          // With total 10 and columnCount 4, idx 7 goes to min(11, 9) = 9, plus split + 1.
          if (idx / MainActivity.columnCount < (total - 1) / MainActivity.columnCount) {
            activity.focusChannelAt(Math.min(idx + MainActivity.columnCount, total - 1) + (split + 1));
          } else {
            // From the last row, focus moves past choiceAdapter only when it is loaded; otherwise
            // the key is still consumed without moving.
            int nextIdx = activity.choiceAdapter.loaded ? 1 : -1;
            if (nextIdx >= 0) {
              activity.focusChannelAt(activity.choiceAdapter.columnCount + nextIdx);
            }
          }
        }
        return true;
      }
      default: {
        ChoiceViewHolder holder = (ChoiceViewHolder) target;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          // Only Up and Down are handled, and only on key down; Down is swallowed so focus stays
          // put.
          if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // il tasto giù viene consumato senza azione
          } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            MainActivity activity = (MainActivity) holder.adapter.dataSource;
            if (activity.channelHelper.items.size() > 0) {
              int split = activity.appAdapter.items.size();
              // Targets the first cell of the last channel row: with 10 channels and columnCount
              // 4, (9 / 4) * 4 = 8, plus split + 1.
              activity.focusChannelAt(split + 1 + ((activity.channelHelper.items.size() - 1) / MainActivity.columnCount) * MainActivity.columnCount);
            } else if (activity.appAdapter.items.size() > 0) {
              // With no channels, it scrolls to the first item of the agent grid's last row
              // instead.
              int visible = activity.appAdapter.items.size();
              activity.scrollToChannel(((visible - 1) / MainActivity.columnCount) * MainActivity.columnCount);
            }
          } else {
            return false;
          }
          return true;
        }
        return false;
      }
    }
  }
}
