/*
 * Shows a themed, focusable popup list anchored to a view, with rows built from a MenuBuilder's
 * title and items. show checks the anchor, clears menuStack, fills the rows through showMenu,
 * places the window through showAtAnchor and then focuses the first selectable row. showMenu can
 * also be called on an open popup to replace its rows, and it pushes each menu it shows onto
 * menuStack. The list height is capped twice: against the screen height in showMenu, then against
 * the room below the anchor in showAtAnchor. dismiss sets dismissed before closing the window.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorravio.home.R;

import java.util.ArrayDeque;
import java.util.Iterator;

public final class ContextMenuPopup {
    public View anchor;
    public boolean dismissed;
    public PopupWindow.OnDismissListener onDismissListener;
    /**
     * Each showMenu call pushes its menu here and show clears the deque first, so the top is the
     * menu now displayed and the entries below it are the menus shown earlier since the last show.
     */
    public final ArrayDeque<MenuBuilder> menuStack = new ArrayDeque<>();
    public final Activity activity;
    /**
     * Cached so dp sizes used below (2, 6, 12, 16, 34, 96, 180, 200) can be turned into pixels by
     * multiplying.
     */
    public final float density;
    public final ScrollView scrollView;
    public final LinearLayout itemsContainer;
    public final PopupWindow popup;

    /**
     * i is the popup width in dp; for example 300 at density 2 gives a 600 px window.
     */
    public ContextMenuPopup(Activity activity, int i) {
        this.activity = activity;
        this.density = activity.getResources().getDisplayMetrics().density;
        View contentView = LayoutInflater.from(activity).inflate(R.layout.popup_context_menu, (ViewGroup) null, false);
        ThemePalette.applyTheme(contentView);
        this.scrollView = (ScrollView) contentView.findViewById(R.id.menu_scroll);
        this.itemsContainer = (LinearLayout) contentView.findViewById(R.id.menu_items);
        ThemePalette.applyTheme(contentView);
        ThemePalette current = ThemePalette.current();
        GradientDrawable gradientDrawable = new GradientDrawable();
        // ORing with 0xFF000000 forces the alpha byte to full, so the box is opaque even if the
        // palette background is translucent.
        gradientDrawable.setColor(current.background | -16777216);
        gradientDrawable.setStroke(Math.round(2.0f * this.density), current.focusBorder);
        contentView.setBackground(gradientDrawable);
        // Height -2 is WRAP_CONTENT; the final true makes the window focusable so key events reach
        // the rows.
        PopupWindow popupWindow = new PopupWindow(contentView, (int) (this.density * ((float) i)), -2, true);
        this.popup = popupWindow;
        // A transparent window background, so only the content view's rounded, stroked drawable is
        // seen.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        this.popup.setOutsideTouchable(true);
        // Style 0 turns off the window's enter and exit animation.
        this.popup.setAnimationStyle(0);
        this.popup.setOnDismissListener(new DismissListener(0, this));
    }

    public final void dismiss() {
        this.dismissed = true;
        this.popup.dismiss();
    }

    /**
     * Stops at the first focusable row, which skips the informational rows built as non-focusable;
     * does nothing if no row can take focus.
     */
    public final void focusFirstItem() {
        // index 0 is the header, items start at 1
        for (int i = 1; i < this.itemsContainer.getChildCount(); i++) {
            if (this.itemsContainer.getChildAt(i).isFocusable()) {
                this.itemsContainer.getChildAt(i).requestFocus();
                return;
            }
        }
    }

    public final void showMenu(MenuBuilder menuBuilder) {
        this.menuStack.push(menuBuilder);
        // The container is rebuilt from scratch on every call, so rows from the previous menu
        // never remain.
        this.itemsContainer.removeAllViews();
        Context context = this.activity;
        LayoutInflater from = LayoutInflater.from(context);
        View headerView = from.inflate(R.layout.item_context_menu_header, this.itemsContainer, false);
        ThemePalette.applyTheme(headerView);
        TextView textView = (TextView) headerView;
        this.itemsContainer.addView(textView);
        // The header is revealed character by character over 220 ms instead of being set at once.
        TypewriterText.animateText(textView, "> " + menuBuilder.title, 220L, true);
        Iterator it = menuBuilder.items.iterator();
        while (it.hasNext()) {
            TextUpdate menuItem = (TextUpdate) it.next();
            View itemView = from.inflate(R.layout.item_context_menu_action, this.itemsContainer, false);
            ThemePalette.applyTheme(itemView);
            TextView textView2 = (TextView) itemView.findViewById(R.id.menu_label);
            TextView textView3 = (TextView) itemView.findViewById(R.id.menu_value);
            textView2.setText(menuItem.key);
            String str = menuItem.text;
            // A null text means the item has no value column: the value view gets an empty string
            // and is hidden with GONE (8), while any non-null text, even empty, leaves it VISIBLE
            // (0).
            if (str == null) {
                str = "";
            }
            textView3.setText(str);
            textView3.setVisibility(menuItem.text != null ? 0 : 8);
            // Keeps a reference to this row's value view on the item.
            menuItem.view = textView3;
            // Items with dirty set are built as plain text rows with no listeners, so they cannot
            // be focused or clicked.
            if (menuItem.dirty) {
                // informational row: not selectable, text may wrap
                itemView.setFocusable(false);
                itemView.setClickable(false);
                textView2.setTextColor(ThemePalette.themeColor(-8419149));
                textView2.setSingleLine(false);
                textView2.setMaxLines(4);
                textView2.setEllipsize(null);
                ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
                // WRAP_CONTENT replaces the layout's row height so up to four wrapped lines fit,
                // with a 34 dp floor and 6 dp top and bottom padding.
                layoutParams.height = -2;
                itemView.setLayoutParams(layoutParams);
                itemView.setMinimumHeight((int) (34.0f * this.density));
                int paddingLeft = itemView.getPaddingLeft();
                int i = (int) (this.density * 6.0f);
                itemView.setPadding(paddingLeft, i, itemView.getPaddingRight(), i);
                this.itemsContainer.addView(itemView);
            } else {
                // Only selectable rows get the focus, click and key listeners; the click listener
                // receives the item and the menu it came from.
                itemView.setOnFocusChangeListener(new FocusListener(1, this));
                itemView.setOnClickListener(new MultiTargetClickListener(this, menuItem, menuBuilder, 0));
                itemView.setOnKeyListener(new KeyActionListener(0, this));
                this.itemsContainer.addView(itemView);
            }
        }
        // Measures the rows at the popup width less 12 dp in EXACTLY mode (1073741824) and with an
        // UNSPECIFIED height (0), so getMeasuredHeight gives the full unclipped list height;
        // Math.max keeps the width at least 1.
        this.itemsContainer.measure(View.MeasureSpec.makeMeasureSpec(Math.max(1, this.popup.getWidth() - ((int) (this.density * 12.0f))), 1073741824), 0);
        ScrollView scrollView = this.scrollView;
        if (scrollView != null) {
            // cap the list height to the screen, leaving a margin
            int maxHeight = Math.max((int) (200.0f * this.density), this.activity.getResources().getDisplayMetrics().heightPixels - ((int) (this.density * 96.0f)));
            ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.height = this.itemsContainer.getMeasuredHeight() <= maxHeight ? -2 : maxHeight;
                scrollView.setLayoutParams(layoutParams);
            }
        }
        // An open window is resized to wrap the new rows while keeping its width; a closed one is
        // sized when showAtAnchor shows it.
        if (this.popup.isShowing()) {
            PopupWindow popupWindow = this.popup;
            popupWindow.update(popupWindow.getWidth(), -2);
        }
    }

    public final void show(View view, MenuBuilder menuBuilder) {
        // A popup cannot be shown over a view with no window token or that is detached, so the
        // call returns silently and nothing changes.
        if (view == null || view.getWindowToken() == null || !view.isAttachedToWindow()) {
            return;
        }
        this.anchor = view;
        this.dismissed = false;
        this.menuStack.clear();
        showMenu(menuBuilder);
        // Rows are built before placing, since showAtAnchor measures the filled content; focus is
        // requested only once the window is showing.
        showAtAnchor(view);
        focusFirstItem();
    }

    public final void showAtAnchor(View view) {
        View contentView = this.popup.getContentView();
        // Measures at the exact popup width and an unspecified height to get the content's natural
        // height.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(this.popup.getWidth(), 1073741824), View.MeasureSpec.makeMeasureSpec(0, 0));
        int measuredHeight = contentView.getMeasuredHeight();
        // i is a 6 dp gap between the anchor and the popup.
        int i = (int) (this.density * 6.0f);
        int[] iArr = new int[2];
        view.getLocationOnScreen(iArr);
        int height = view.getRootView().getHeight();
        this.popup.setClippingEnabled(true);
        // Before the root view has been laid out its height is 0, so the display height is used
        // instead.
        if (height <= 0) {
            height = this.activity.getResources().getDisplayMetrics().heightPixels;
        }
        // Room below the anchor, less the gap and a 12 dp margin. Example: root 1080, anchor top
        // 300, anchor height 60, density 2 gives 1080 - 300 - 60 - 12 - 24 = 684.
        int spaceBelow = height - iArr[1] - view.getHeight() - i - ((int) (12.0f * this.density));
        ScrollView scrollView = this.scrollView;
        // Only when more than 180 dp is free below is the list capped at spaceBelow less 16 dp.
        // The content is then measured again in AT_MOST mode (Integer.MIN_VALUE) so measuredHeight
        // reflects the cap.
        if (scrollView != null && spaceBelow > (int) (180.0f * this.density)) {
            // shrink the list to fit below the anchor
            int maxHeight = spaceBelow - ((int) (this.density * 16.0f));
            ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.height = this.itemsContainer.getMeasuredHeight() <= maxHeight ? -2 : maxHeight;
                scrollView.setLayoutParams(layoutParams);
            }
            contentView.measure(View.MeasureSpec.makeMeasureSpec(this.popup.getWidth(), 1073741824), View.MeasureSpec.makeMeasureSpec(spaceBelow, Integer.MIN_VALUE));
            measuredHeight = contentView.getMeasuredHeight();
        }
        // The popup opens above only when it overflows below and also fits above; otherwise it
        // opens below even if clipped. Example: anchor top 900, height 60, gap 12, popup 500, root
        // 1080: 1472 > 1080 and 388 >= 0, so yoff -572 puts its top at 960 - 572 = 388. 8388611 is
        // Gravity.START.
        if (iArr[1] + view.getHeight() + i + measuredHeight > height && iArr[1] - i - measuredHeight >= 0) {
            // not enough room below: open above the anchor
            this.popup.showAsDropDown(view, 0, -(view.getHeight() + i + measuredHeight), 8388611);
        } else {
            this.popup.showAsDropDown(view, 0, i, 8388611);
        }
    }
}
