/*
 * Handles the status string that comes back from an ask request. A non-null status is acted on
 * only when requestId still equals the activity's pendingId, so a late answer to an earlier
 * request is ignored. On a match it clears pendingId, cancels the ask timeout, and shows the busy
 * message for "busy" or the general failure message for any other status. Kind 0 also restores the
 * input hint, and any other kind also clears pendingHire and refreshes the UI. A null status does
 * nothing.
 */
package app.ui;

import com.dorravio.home.OfficeActivity;
import com.dorravio.home.R;

import java.util.function.Consumer;

public final class StatusCallback implements Consumer {
    public final int kind;
    public final OfficeActivity activity;
    public final String requestId;

    public StatusCallback(OfficeActivity activity, String requestId, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.requestId = requestId;
    }

    @Override
    public final void accept(Object obj) {
        // The default message, replaced only when the status is "busy".
        int messageRes = R.string.ask_failed;
        String requestId = this.requestId;
        OfficeActivity activity = this.activity;
        int kind = this.kind;
        String statusCode = (String) obj;
        switch (kind) {
            case 0:
                if (statusCode != null) {
                    if (!requestId.equals(activity.pendingId)) {
                        // This break leaves the whole switch, so a mismatch under kind 0 does not
                        // fall into the default case.
                        break;
                    } else {
                        activity.pendingId = null;
                        activity.handler.removeCallbacks(activity.askTimeout);
                        activity.input.setHint(R.string.ask_input_hint);
                        if ("busy".equals(statusCode)) {
                            messageRes = R.string.ask_pc_busy;
                        }
                        activity.showStatus(activity.getString(messageRes));
                        return;
                    }
                } else {
                    return;
                }
            default:
                if (statusCode != null) {
                    if (!requestId.equals(activity.pendingId)) {
                        break;
                    } else {
                        activity.pendingId = null;
                        activity.handler.removeCallbacks(activity.askTimeout);
                        activity.pendingHire = null;
                        activity.refreshUi();
                        if ("busy".equals(statusCode)) {
                            messageRes = R.string.ask_pc_busy;
                        }
                        activity.showStatus(activity.getString(messageRes));
                        return;
                    }
                } else {
                    return;
                }
        }
    }
}
