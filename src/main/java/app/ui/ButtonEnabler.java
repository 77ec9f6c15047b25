/*
 * Re-enables the button when run. All three mode branches end in the same setEnabled(true) call,
 * so the mode value does not change the effect on the button.
 */
package app.ui;

import android.view.View;
import android.widget.Button;

import com.dorravio.home.SceneActivity;
import com.dorravio.home.ShiftActivity;
import com.dorravio.home.SkillsActivity;

/**
 * Re-enables the given button.
 */
public final class ButtonEnabler implements Runnable {

    public final Button button;

    public final int mode;

    public ButtonEnabler(Button button, int mode) {
        this.mode = mode;
        this.button = button;
    }

    @Override
    public final void run() {
        View button = this.button;
        // Mode 0, mode 1 and every other value only differ in which activity class's static value
        // is read before enabling.
        switch (mode) {
            case 0:
                int i = SceneActivity.defaultValue;
                button.setEnabled(true);
                break;
            case 1:
                int i2 = ShiftActivity.defaultValue;
                button.setEnabled(true);
                break;
            default:
                int i3 = SkillsActivity.NO_FLAGS;
                button.setEnabled(true);
                break;
        }
    }
}
