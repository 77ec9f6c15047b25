/*
 * Routes a click to one of several screens according to the mode fixed at construction, casting
 * the stored target to the type that mode expects. Modes 0 and 1 act on the agent and ask
 * activities, 2 runs a menu item's action, 3 works on the home view's audio, 4 and 6 go to the
 * main activity's tiles and input menu, and 5 opens a channel. Pairing a mode with the wrong
 * target type fails with a ClassCastException only when the click happens.
 */
package app.ui;

public final class ActionClickListener implements android.view.View.OnClickListener {
   public final java.lang.Object target;
   public final int mode;
   
   public ActionClickListener(int mode, java.lang.Object target) {
      this.mode = mode;
      this.target = target;
   }
   
   @Override
   public final void onClick(android.view.View view) {
      java.lang.Object target = this.target;
      switch (this.mode) {
         case 0: {
            int defaultMode = com.dorravio.home.AgentActivity.DEFAULT_MODE;
            com.dorravio.home.AgentActivity agentActivity = (com.dorravio.home.AgentActivity) target;
            agentActivity.onMicPressed();
            return;
         }
         case 1: {
            int defaultMode = com.dorravio.home.AskActivity.DEFAULT_MODE;
            com.dorravio.home.AskActivity askActivity = (com.dorravio.home.AskActivity) target;
            // Shows the keyboard for the ask activity's input field with flag 1 (SHOW_IMPLICIT); a
            // null service lookup skips it.
            android.view.inputmethod.InputMethodManager inputManager = (android.view.inputmethod.InputMethodManager) askActivity.getSystemService("input_method");
            if(inputManager != null) {
               inputManager.showSoftInput(askActivity.inputField, 1);
            }
            return;
         }
         case 2: {
            app.ui.MenuItem2 menuItem = (app.ui.MenuItem2) target;
            menuItem.action.run();
            return;
         }
         case 3: {
            android.media.AudioManager audioManager = ((app.ui.HomeView) target).activity.getSystemService(android.media.AudioManager.class);
            if(audioManager != null) {
               // Stream 3 is STREAM_MUSIC and direction 0 is ADJUST_SAME, so the level is
               // unchanged and flag 1 only brings up the system volume panel.
               audioManager.adjustStreamVolume(3, 0, 1);
            }
            return;
         }
         case 4: {
            app.ui.TileAdapter adapter = (app.ui.TileAdapter) target;
            int position = adapter.recycler.getChildAdapterPosition(view);
            // A negative position means the clicked view is no longer bound to an adapter item, so
            // the click is dropped.
            if(position < 0) {
               return;
            } else {
               boolean hasLeadingTile = adapter.hasLeadingTile();
               app.ui.HomeView screen = adapter.home;
               if(hasLeadingTile && position == 0) {
                  screen.callback.activity.showInputSourceMenu();
                  return;
               }
               app.ui.SpeechCallbackImpl host = screen.callback;
               // With a leading tile, adapter positions run one ahead of app indices: tapping
               // position 3 launches app 2 and records 2 as the last selection.
               if(adapter.hasLeadingTile()) {
                  position--;
               }
               com.dorravio.home.MainActivity activity = host.activity;
               activity.appAdapter.launchAt(position);
               com.dorravio.home.MainActivity.lastSelectedIndex = position;
               return;
            }
         }
         case 5: {
            app.ui.ChannelViewHolder holder = (app.ui.ChannelViewHolder) target;
            app.ui.ChannelItem item = holder.item;
            if(item != null) {
               ((com.dorravio.home.MainActivity) holder.adapter.listener).openChannel(item);
            }
            return;
         }
         case 6: {
            app.ui.ChoiceViewHolder holder = (app.ui.ChoiceViewHolder) target;
            ((com.dorravio.home.MainActivity) holder.adapter.dataSource).showInputSourceMenu();
            return;
         }
         // Every mode outside 0 to 6 lands here and reports error code 0 to the embedded player
         // activity.
         default: {
            int errorNone = com.dorravio.home.YoutubeEmbedActivity.ERROR_NONE;
            ((com.dorravio.home.YoutubeEmbedActivity) target).onPlayerError(0);
            return;
         }
      }
   }
}
