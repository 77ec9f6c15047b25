/*
 * Predicate whose test depends on mode. Modes 0, 1 and 2 run the same test and accept a View only
 * when it is VISIBLE and focusable. Mode 3 and above pass a String to GrantStore.isAffirmative.
 */
package app.ui;

import android.view.View;

import app.web.GrantStore;

import java.util.function.Predicate;

/**
 * Predicates: visible focusable views, or strings the grant store treats as affirmative.
 */
public final class ViewFocusFilter implements Predicate {
    public final int mode;

    public ViewFocusFilter(int value) {
        this.mode = value;
    }

    @Override
    public final boolean test(Object obj) {
        switch(mode) {
            case 0:
                View childAt = (View) obj;
                // Visibility 0 is View.VISIBLE, so INVISIBLE and GONE views are rejected even when
                // they are focusable.
                return childAt.getVisibility() == 0 && childAt.isFocusable();
            case 1:
                View childAt2 = (View) obj;
                return childAt2.getVisibility() == 0 && childAt2.isFocusable();
            case 2:
                View view = (View) obj;
                return view.getVisibility() == 0 && view.isFocusable();
            default:
                return GrantStore.isAffirmative((String) obj);
        }
    }
}
