package app.ui;

import com.dorravio.home.MainActivity;

/**
 * WireGuard menu rows: kind 0 brings the named tunnel up, kind 1 takes it down.
 */
public final class TunnelAction implements ActionHandler {
    public final int kind;
    public final MainActivity activity;
    public final String tunnel;

    public TunnelAction(int kind, MainActivity activity, String tunnel) {
        this.kind = kind;
        this.activity = activity;
        this.tunnel = tunnel;
    }

    @Override
    public final boolean handle(TextUpdate row) {
        activity.setWireGuardTunnel(tunnel, kind == 0);
        return false;
    }
}
