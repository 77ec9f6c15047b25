package app.ui;

/** One menu entry: label, detail, icon resource and the action to run. */
public final class MenuItem2 {
    /**
     * All fields are final, so an entry cannot change after construction.
     */
    public final String label;
    public final String detail;
    public final int iconRes;
    public final Runnable action;
    public MenuItem2(String label, String detail, int iconRes, Runnable action) {
        this.label = label; this.detail = detail; this.iconRes = iconRes; this.action = action;
    }
}
