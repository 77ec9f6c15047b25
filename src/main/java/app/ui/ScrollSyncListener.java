/*
 * Reacts to RecyclerView scrolling in one of two ways chosen by mode. Mode 0 keeps the main
 * activity's top fade and focus frame in step with vertical scrolling, while any other mode
 * recomputes a FastScroller's need for scrollbars, thumb positions and sizes, and its visibility
 * state from the list's current offsets and ranges.
 */
package app.ui;

public final class ScrollSyncListener extends androidx.recyclerview.widget.RecyclerView.OnScrollListener {
   public final java.lang.Object target;
   public final int mode;
   
   public ScrollSyncListener(int mode, java.lang.Object target) {
      super();
      this.mode = mode;
      this.target = target;
   }
   
   @Override
   public final void onScrolled(androidx.recyclerview.widget.RecyclerView recyclerView, int dx, int dy) {
      switch (this.mode) {
         default: {
            int horizontalOffset = recyclerView.computeHorizontalScrollOffset();
            int verticalOffset = recyclerView.computeVerticalScrollOffset();
            androidx.recyclerview.widget.FastScroller scroller = (androidx.recyclerview.widget.FastScroller) this.target;
            int verticalRange = scroller.recyclerView.computeVerticalScrollRange();
            int height = scroller.recyclerViewHeight;
            int minRange = scroller.scrollbarMinimumRange;
            // A vertical bar is needed only when content is taller than the view and the view is
            // at least scrollbarMinimumRange tall; the horizontal check below works the same way.
            scroller.needVerticalScrollbar = verticalRange - height > 0 && height >= minRange;
            int horizontalRange = scroller.recyclerView.computeHorizontalScrollRange();
            int width = scroller.recyclerViewWidth;
            boolean needHorizontal = horizontalRange - width > 0 && width >= minRange;
            scroller.needHorizontalScrollbar = needHorizontal;
            boolean needVertical = scroller.needVerticalScrollbar;
            // With no bar needed the scroller drops to state 0; it stays untouched if already
            // there.
            if(!needVertical && !needHorizontal) {
               if(scroller.state != 0) {
                  scroller.setState(0);
               }
            } else {
               if(needVertical) {
                  float heightF = height;
                  // With height 1000, range 4000 and offset 0, the center is (500 + 0) * 1000 /
                  // 4000 = 125 and the thumb height is min(1000, 1000000 / 4000) = 250.
                  scroller.verticalThumbCenterY = (int)((heightF / 2.0F + verticalOffset) * heightF / verticalRange);
                  scroller.verticalThumbHeight = java.lang.Math.min(height, height * height / verticalRange);
               }
               if(scroller.needHorizontalScrollbar) {
                  float widthF = width;
                  scroller.horizontalThumbCenterX = (int)((widthF / 2.0F + horizontalOffset) * widthF / horizontalRange);
                  scroller.horizontalThumbWidth = java.lang.Math.min(width, width * width / horizontalRange);
               }
               int state = scroller.state;
               // Only states 0 and 1 are moved to 1, so a higher state such as an active drag is
               // left as it is.
               if(state == 0 || state == 1) {
                  scroller.setState(1);
               }
            }
            return;
         }
         case 0: {
            com.dorravio.home.MainActivity activity = (com.dorravio.home.MainActivity) this.target;
            if(dy != 0) {
               // Any vertical movement redraws the top fade view, since what shows under it has
               // changed.
               activity.fadeTop.invalidate();
            }
            // baseSize moves opposite to dy, so the focus frame stays over the same content while
            // the list scrolls. While the frame's Y spring is running, the offset goes to it instead of
            // to the frame.
            if(activity.dpadEnabled) {
               float baseSize = activity.baseSize;
               float delta = (float)dy;
               // With baseSize 200 and a scroll of dy 30, the new offset is 170.
               float offset = baseSize - delta;
               activity.baseSize = offset;
               androidx.dynamicanimation.animation.SpringAnimation frameSpringY = activity.frameSpringY;
               boolean running = frameSpringY.isRunning();
               if(running) {
                  frameSpringY.animateToFinalPosition(offset);
               } else {
                  activity.focusFrame.setTranslationY(offset);
               }
            }
            return;
         }
      }
   }
}
