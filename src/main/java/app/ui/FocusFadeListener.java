/*
 * Fades out the main activity's focus frame over 90 ms when focus moves to anything other than a
 * view with id app_banner, including when focus is cleared.
 */
package app.ui;

import com.dorravio.home.R;

public final class FocusFadeListener implements android.view.ViewTreeObserver.OnGlobalFocusChangeListener {
   public final com.dorravio.home.MainActivity activity;
   
   public FocusFadeListener(com.dorravio.home.MainActivity activity) {
      this.activity = activity;
   }
   
   @Override
   public final void onGlobalFocusChanged(android.view.View oldFocus, android.view.View newFocus) {
      com.dorravio.home.MainActivity activity = this.activity;
      if(newFocus != null) {
         int id = newFocus.getId();
         if(id == R.id.app_banner) {
            return;
         }
      }
      // Clearing dpadEnabled first makes the fade run once until other code turns D-pad mode back
      // on.
      if(activity.dpadEnabled) {
         activity.dpadEnabled = false;
         android.view.ViewPropertyAnimator animator = activity.focusFrame.animate();
         animator = animator.alpha(0.0f);
         animator = animator.setDuration(90L);
         animator.start();
      }
   }
}
