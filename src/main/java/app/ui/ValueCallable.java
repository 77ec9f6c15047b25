/*
 * A Callable that returns a status chosen by mode. Mode 0 asks a LightBridge for its status and
 * returns "none" when there is no bridge; any other mode probes the given address through
 * AmbilightClient.
 */
package app.ui;

import app.homeassistant.LightBridge;

import com.dorravio.home.MainActivity;

import java.util.concurrent.Callable;

public final class ValueCallable implements Callable {
    public final int mode;
    public final Object value;

    public ValueCallable(int n, Object object) {
        this.mode = n;
        this.value = object;
    }

    @Override
    public final Object call() {
        int n = this.mode;
        Object object = this.value;
        switch (n) {
            default: {
                String address = (String)object;
                return AmbilightClient.probeStatus(address);
            }
            case 0: {
                LightBridge bridge = (LightBridge)object;
                if (bridge == null) return "none";
                return bridge.checkStatus();
            }
        }
    }
}
