/*
 * Holds a title, a subtitle and an item list; the list passed in is stored as given, not copied.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

public final class TitledList {
    public final String title;
    public final String subtitle;
    public final List items;

    public TitledList(String title, String subtitle, ArrayList items) {
        this.title = title;
        this.subtitle = subtitle;
        this.items = items;
    }
}
