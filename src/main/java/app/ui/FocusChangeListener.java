/*
 * Focus listener for OfficeActivity views that passes each view and its new focus flag straight to
 * styleFocus, so the focused look is decided in one place.
 */
package app.ui;

import android.view.View;

import com.dorravio.home.OfficeActivity;

// Forwards focus changes to OfficeActivity.styleFocus.
public final class FocusChangeListener implements View.OnFocusChangeListener {
    public final int mode;
    public final OfficeActivity owner;

    public FocusChangeListener(OfficeActivity officeActivity, int i) {
        this.mode = i;
        this.owner = officeActivity;
    }

    @Override
    public final void onFocusChange(View view, boolean z) {
        OfficeActivity officeActivity = this.owner;
        // Both mode values lead to the same styleFocus call.
        switch (this.mode) {
            case 0:
                String[] strArr = OfficeActivity.PROVIDER_IDS;
                officeActivity.styleFocus(view, z);
                return;
            default:
                String[] strArr2 = OfficeActivity.PROVIDER_IDS;
                officeActivity.styleFocus(view, z);
                return;
        }
    }
}
