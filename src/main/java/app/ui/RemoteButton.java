package app.ui;

/**
 * One button of a known remote, from the remotes list: its key name as in KeyEvent without
 * "KEYCODE_", the label shown in menus, and the hint for its default use.
 */
public final class RemoteButton {
    public final String key;
    public final String label;
    public final String hint;

    public RemoteButton(String key, String label, String hint) {
        this.key = key;
        this.label = label;
        this.hint = hint;
    }
}
