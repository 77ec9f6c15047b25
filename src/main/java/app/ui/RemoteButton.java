package app.ui;

/** A button of a remote from remotes.json: key name ("DPAD_UP" form), shown label and default binding. */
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
