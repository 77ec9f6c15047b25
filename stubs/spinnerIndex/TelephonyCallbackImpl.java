// A small stand-in for the media library's display-info telephony callback (spinnerIndex.TelephonyCallbackImpl), which is not served here: it reports the mobile code (5) to its listener when the display info arrives.
package spinnerIndex;

import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;

public class TelephonyCallbackImpl extends TelephonyCallback implements TelephonyCallback.DisplayInfoListener {
    public final NetworkStateListener listener;

    public TelephonyCallbackImpl(NetworkStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDisplayInfoChanged(TelephonyDisplayInfo displayInfo) {
        NetworkStateListener.report(5, listener);
    }
}
