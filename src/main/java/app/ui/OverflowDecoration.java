/*
 * Decorates an app grid RecyclerView whose first headerCount positions form a top row and whose
 * later positions are overflow items. getItemOffsets opens space around the top row and a 58 dp
 * gap above the first overflow row; onDraw then paints a banner with the overflow count in that
 * gap and a square frame with a title around the top row's app_banner views. Setting limit hides
 * positions at or beyond it from both passes, and showBadge adds a small mark after the title.
 * Colours, sizes and strings are fixed in the constructor.
 */
package app.ui;

import com.dorravio.home.R;

public final class OverflowDecoration extends androidx.recyclerview.widget.RecyclerView.ItemDecoration {
   /**
    * Integer.MAX_VALUE means no cap; otherwise positions at or past limit get no offsets and the
    * drawn count is capped at it.
    */
   public int limit;
   public final int headerCount;
   public final java.lang.String overflowFormat;
   public final java.lang.String title;
   public final float density;
   public final android.graphics.Paint clearPaint;
   public final android.graphics.Paint borderPaint;
   public final android.graphics.Paint fillPaint;
   public final android.graphics.Paint strokePaint;
   public final android.graphics.Paint titlePaint;
   public final android.graphics.Paint countPaint;
   public final android.graphics.RectF rowBounds;
   public final android.graphics.RectF highlightBounds;
   public boolean showBadge;
   
   public OverflowDecoration(android.content.Context context, int headerCount, float density) {
      this.limit = Integer.MAX_VALUE;
      this.clearPaint = new android.graphics.Paint(1);
      this.borderPaint = new android.graphics.Paint(1);
      this.fillPaint = new android.graphics.Paint(1);
      this.strokePaint = new android.graphics.Paint(1);
      this.titlePaint = new android.graphics.Paint(1);
      this.countPaint = new android.graphics.Paint(1);
      this.rowBounds = new android.graphics.RectF();
      this.highlightBounds = new android.graphics.RectF();
      this.headerCount = headerCount;
      this.density = density;
      android.graphics.Typeface typeface;
      // Falls back to monospace if the app typeface cannot be loaded, so construction does not
      // fail on it.
      try {
         typeface = app.ui.HomeUtils.getAppTypeface(context);
      } catch (Exception e) {
         typeface = android.graphics.Typeface.MONOSPACE;
      }
      app.ui.TvSettings settings = app.ui.TvSettings.loadCached(context);
      this.fillPaint.setColor(app.ui.OmarchyUtils.overlayColor(settings.transparency));
      android.graphics.Paint.Style style = android.graphics.Paint.Style.STROKE;
      this.strokePaint.setStyle(style);
      // Stroke widths never drop below one pixel, even on a display with density under 1.
      this.strokePaint.setStrokeWidth(java.lang.Math.max(1.0f, density));
      this.strokePaint.setColor(app.ui.ThemePalette.themeColor(-14078398));
      this.titlePaint.setTypeface(typeface);
      this.titlePaint.setTextSize(16.0f * density);
      settings = app.ui.TvSettings.loadCached(context);
      this.titlePaint.setColor(settings.themeDim);
      this.countPaint.setTypeface(typeface);
      this.countPaint.setTextSize(14.0f * density);
      this.countPaint.setColor(app.ui.ThemePalette.themeColor(-8419149));
      float shadowRadius = 3.0f * density;
      this.titlePaint.setShadowLayer(shadowRadius, 0.0f, density, -1728053248);
      this.countPaint.setShadowLayer(shadowRadius, 0.0f, density, -1728053248);
      this.overflowFormat = context.getString(R.string.more_count);
      this.title = context.getString(R.string.section_apps_label);
      this.clearPaint.setColor(0);
      this.borderPaint.setStyle(style);
      this.borderPaint.setStrokeWidth(java.lang.Math.max(1.0f, density));
      app.ui.ThemePalette palette = app.ui.ThemePalette.current();
      this.borderPaint.setColor(palette.hyprlandInactive);
   }
   
   @Override
   public final void getItemOffsets(android.graphics.Rect outRect, android.view.View view, androidx.recyclerview.widget.RecyclerView parent, androidx.recyclerview.widget.RecyclerView.State state) {
      int position = parent.getChildAdapterPosition(view);
      int limit = this.limit;
      // Positions at or beyond the limit keep whatever offsets RecyclerView already set in
      // outRect.
      if(position >= limit) {
         return;
      } else {
         float density = this.density;
         int headerCount = this.headerCount;
         // At density 2 the top row gets 12 px above and 24 px below, while the next headerCount
         // positions get 116 px above, which onDraw fills with the banner.
         if(position >= 0 && position < headerCount) {
            outRect.top = (int)(6.0F * density);
            outRect.bottom = (int)(12.0F * density);
         } else if(position >= headerCount && position < 2 * headerCount) {
            // Leave room above the first overflow row for its banner
            outRect.top = (int)(58.0F * density);
         }
      }
   }
   
   @Override
   public final void onDraw(android.graphics.Canvas canvas, androidx.recyclerview.widget.RecyclerView parent, androidx.recyclerview.widget.RecyclerView.State state) {
      androidx.recyclerview.widget.RecyclerView.Adapter adapter = parent.getAdapter();
      int index = 0;
      int count;
      if(adapter == null) {
         count = 0;
      } else {
         count = adapter.getItemCount();
      }
      // Only items under the limit count, so with 30 items and limit 20 the banner reports 20
      // minus headerCount.
      count = java.lang.Math.min(this.limit, count);
      android.graphics.Paint titlePaint = this.titlePaint;
      int headerCount = this.headerCount;
      float density = this.density;
      // The banner is needed only when something lies beyond the top row; it is anchored to the
      // child at adapter position headerCount, the first overflow item.
      if(count > headerCount) {
         int childIndex = 0;
         while(childIndex < parent.getChildCount()) {
            android.view.View child = parent.getChildAt(childIndex);
            if(parent.getChildAdapterPosition(child) != headerCount) {
               ++childIndex;
            } else {
               // The banner starts 10 dp into the 58 dp gap and is 38 dp tall, leaving 10 dp
               // before the item; at density 2 a child top of 300 gives a banner from 204 to 280.
               float top = child.getTop() - 58.0F * density + 10.0F * density;
               android.graphics.RectF rowBounds = this.rowBounds;
               float left = (float)parent.getPaddingLeft();
               float inset = 14.0F * density;
               rowBounds.set(left + inset, top, (float)(parent.getWidth() - parent.getPaddingRight()) - inset, density * 38.0F + top);
               canvas.drawRect(rowBounds, this.fillPaint);
               canvas.drawRect(rowBounds, this.strokePaint);
               float textY = rowBounds.centerY() + 5.0F * density;
               float textX = inset + rowBounds.left;
               canvas.drawText(">", textX, textY, titlePaint);
               java.util.Locale locale = java.util.Locale.ROOT;
               float gap = density * 22.0F;
               // With 20 items and 6 in the top row, the formatted text receives 14.
               java.lang.Object[] args = new java.lang.Object[]{Integer.valueOf(count - headerCount)};
               java.lang.String text = java.lang.String.format(locale, this.overflowFormat, args);
               android.graphics.Paint countPaint = this.countPaint;
               canvas.drawText(text, gap + textX, textY, countPaint);
               // Only the first matching child is used; once the banner is drawn the search stops.
               break;
            }
         }
      }
      // Collect the bounds of the highlighted views in the header rows
      boolean hasBounds = false;
      while(index < parent.getChildCount()) {
         android.view.View child = parent.getChildAt(index);
         int position = parent.getChildAdapterPosition(child);
         // Only top-row children contribute; each app_banner is mapped into parent coordinates
         // through the child's offset.
         if(position >= 0 && position < headerCount) {
            android.view.View highlight = child.findViewById(R.id.app_banner);
            if(highlight != null) {
               float left = child.getLeft() + highlight.getLeft();
               float top = child.getTop() + highlight.getTop();
               // The child's translationY is added so the frame follows a raised or animating
               // tile.
               top += child.getTranslationY();
               float right = left + (float)highlight.getWidth();
               float bottom = top + (float)highlight.getHeight();
               // highlightBounds is reused across frames, so the first banner overwrites it with
               // set and the others extend it with union.
               if(!hasBounds) {
                  this.highlightBounds.set(left, top, right, bottom);
                  hasBounds = true;
               } else {
                  this.highlightBounds.union(left, top, right, bottom);
               }
            }
         }
         ++index;
      }
      if(hasBounds) {
         float inset = 14.0F * density;
         android.graphics.RectF highlightBounds = this.highlightBounds;
         // A negative inset grows the box by 14 dp on every side, leaving space between the
         // banners and the frame.
         highlightBounds.inset(-inset, -inset);
         canvas.drawRoundRect(highlightBounds, 0.0f, 0.0f, this.borderPaint);
         float titleX = inset + highlightBounds.left;
         // The title baseline sits 12 dp above the frame and 14 dp in from its left edge.
         float titleY = highlightBounds.top - 12.0F * density;
         java.lang.String title = this.title;
         canvas.drawText(title, titleX, titleY, titlePaint);
         if(this.showBadge) {
            // The badge is an 8 dp wide bar starting 6 dp after the title text and spanning from
            // 13 dp above to 3 dp below the title baseline.
            float badgeLeft = titlePaint.measureText(title) + titleX + 6.0F * density;
            canvas.drawRect(badgeLeft, titleY - 13.0F * density, 8.0F * density + badgeLeft, density * 3.0F + titleY, titlePaint);
         }
      }
   }
}
