/*
 * Network-service-discovery registration callbacks. A failed registration is logged with its error
 * code; the other three callbacks do nothing.
 */
package app.ui;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

public final class NsdRegistrationListener implements NsdManager.RegistrationListener {
    @Override
    public final void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
        Log.w("OmarchyLink", "nsd register " + errorCode);
    }

    @Override
    public final void onServiceRegistered(NsdServiceInfo serviceInfo) {
    }

    @Override
    public final void onServiceUnregistered(NsdServiceInfo serviceInfo) {
    }

    @Override
    public final void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
    }
}
