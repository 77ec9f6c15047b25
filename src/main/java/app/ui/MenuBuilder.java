/*
 * Collects menu rows under a title: addItem appends a selectable TextUpdate carrying its handler,
 * addSection appends a header row with no detail or handler, flagged dirty, and onDismiss holds an
 * optional callback.
 */
package app.ui;

import java.util.ArrayList;

public final class MenuBuilder {
    public final String title;
    public final ArrayList items = new ArrayList<>();
    /** Run when the menu is dismissed. */
    public Runnable onDismiss;
    public MenuBuilder(String title) { this.title = title; }
    public final void addItem(String label, String detail, ActionHandler onSelect) { items.add(new TextUpdate(label, detail, onSelect)); }
    public final void addSection(String title) {
        TextUpdate row = new TextUpdate(title, null, null);
        row.dirty = true;
        items.add(row);
    }
}
