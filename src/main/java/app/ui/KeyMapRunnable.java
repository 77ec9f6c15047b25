/*
 * Runs delayed work for the key mapping service: mode 0 handles a long press of the pending key,
 * and every other mode dispatches the collected press sequence.
 */
package app.ui;

public final class KeyMapRunnable implements java.lang.Runnable {
   public final com.dorravio.home.KeyMapService service;
   public final int mode;
   
   public KeyMapRunnable(com.dorravio.home.KeyMapService service, int mode) {
      this.mode = mode;
      this.service = service;
   }
   
   @Override
   public final void run() {
      com.dorravio.home.KeyMapService service = this.service;
      switch (this.mode) {
         case 0: {
            // Acts only while a key is still pending and held; it marks the press as long, zeroes
            // the press count and runs the fourth entry of that key's binding array, if any.
            if(service.pendingKeyCode >= 0 && service.held) {
               service.longPressed = true;
               service.pressCount = 0;
               app.ui.TvSettings settings = app.ui.TvSettings.loadCached(service);
               app.ui.KeyValue[] actions = settings.keyBindings.get(service.pendingKeyCode);
               if(actions != null) {
                  service.executeBinding(actions[3]);
               }
            }
            return;
         }
         default: {
            int none = com.dorravio.home.KeyMapService.NONE;
            service.dispatchPressSequence();
            return;
         }
      }
   }
}
