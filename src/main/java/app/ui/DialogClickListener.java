package app.ui;

import android.content.DialogInterface;

import app.decoder.SettingsMigrator;

import com.dorravio.home.ShiftActivity;

/**
 * Generic {@link DialogInterface.OnClickListener}. Kind 0 runs the given
 * {@link Runnable}; any other kind reports "ended" for the given
 * {@link ShiftActivity} and re-renders it.
 * {@code which} is ignored: any button invokes the same action.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final Object target;

    public DialogClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * The button index is ignored, so every button does the same thing.
     */
    @Override public void onClick(android.content.DialogInterface d, int w) {
        switch (kind) {
            case 0:
                ((Runnable) target).run();
                break;
            default:
                int startDay = ShiftActivity.defaultValue;
                // For any kind other than 0, the target must be a ShiftActivity.
                ShiftActivity act = (ShiftActivity) target;
                try {
                // A failure here is swallowed, so the screen below is re-rendered whether or not
                // the report went out.
                LinkService.notifyShiftChanged(act, new SettingsMigrator(19), "ended");
            } catch (Exception e) { /* */ }
            act.render(true);
                break;
        }
    }
}
