package app.ui;

public final class ScrollSyncListener extends v0.T_2 {
   public final java.lang.Object target;
   public final int mode;
   
   public ScrollSyncListener(int mode, java.lang.Object target) {
      super();
      this.mode = mode;
      this.target = target;
   }
   
   @Override
   public final void b(androidx.recyclerview.widget.RecyclerView recyclerView, int dy) {
      switch (this.mode) {
         default: {
            int horizontalOffset = recyclerView.computeHorizontalScrollOffset();
            int verticalOffset = recyclerView.computeVerticalScrollOffset();
            v0.p_2 scroller = (v0.p_2) this.target;
            int verticalRange = scroller.s.computeVerticalScrollRange();
            int height = scroller.r;
            int minRange = scroller.a;
            // A scrollbar is needed only when the content is longer than the view and the view is
            // at least minRange long.
            scroller.t = verticalRange - height > 0 && height >= minRange;
            int horizontalRange = scroller.s.computeHorizontalScrollRange();
            int width = scroller.q;
            boolean needHorizontal = horizontalRange - width > 0 && width >= minRange;
            scroller.u = needHorizontal;
            boolean needVertical = scroller.t;
            // When neither bar is needed, the state drops to 0, but only if it is not already 0.
            if(!needVertical && !needHorizontal) {
               if(scroller.v != 0) {
                  scroller.g(0);
               }
            } else {
               if(needVertical) {
                  float heightF = height;
                  // Thumb center is (size/2 + offset) * size / range and thumb length is min(size,
                  // size²/range). With height 400, range 1600 and offset 400, the center is 150
                  // and the length is 100.
                  scroller.l = (int)((heightF / 2.0F + verticalOffset) * heightF / verticalRange);
                  scroller.k = java.lang.Math.min(height, height * height / verticalRange);
               }
               if(scroller.u) {
                  float widthF = width;
                  scroller.o = (int)((widthF / 2.0F + horizontalOffset) * widthF / horizontalRange);
                  scroller.n = java.lang.Math.min(width, width * width / horizontalRange);
               }
               int state = scroller.v;
               // Only states 0 and 1 are moved to 1. Any other state is left alone.
               if(state == 0 || state == 1) {
                  scroller.g(1);
               }
            }
            return;
         }
         case 0: {
            com.dorravio.home.MainActivity activity = (com.dorravio.home.MainActivity) this.target;
            // Only a non-zero vertical scroll repaints the top fade.
            if(dy != 0) {
               activity.fadeTop.invalidate();
            }
            // baseSize moves opposite to dy, so the focus frame stays over the same content while
            // the list scrolls. While the dialog host is running, the offset goes to it instead of
            // to the frame.
            if(activity.dpadEnabled) {
               float baseSize = activity.baseSize;
               float delta = (float)dy;
               float offset = baseSize - delta;
               activity.baseSize = offset;
               l.c_2 dialogHost = activity.dialogHost;
               boolean running = dialogHost.e;
               if(running) {
                  dialogHost.a(offset);
               } else {
                  activity.focusFrame.setTranslationY(offset);
               }
            }
            return;
         }
      }
   }
}
