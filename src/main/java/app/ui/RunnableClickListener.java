/*
 * Runs the wrapped Runnable when the view is clicked; modes 0, 1 and any other value all end in
 * the same action.run() call, and the clicked view is not passed on.
 */
package app.ui;

public final class RunnableClickListener implements android.view.View.OnClickListener {
   public final int mode;
   public final java.lang.Runnable action;
   
   public RunnableClickListener(java.lang.Runnable action, int mode) {
      this.mode = mode;
      this.action = action;
   }
   
   @Override
   public final void onClick(android.view.View view) {
      java.lang.Runnable action = this.action;
      switch (this.mode) {
         case 0: {
            int defaultMode = com.dorravio.home.AskActivity.DEFAULT_MODE;
            action.run();
            return;
         }
         case 1: {
            action.run();
            return;
         }
         default: {
            action.run();
            return;
         }
      }
   }
}
