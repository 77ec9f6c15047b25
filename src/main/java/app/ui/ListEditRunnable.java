package app.ui;

import com.dorravio.home.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Edits a list of integers: add an entry, swap one with a neighbour, or remove one.
 */
public final class ListEditRunnable implements Runnable {

    public final int type;           // 0 = add, 1 = move-down, 2 = remove, default = move-up
    public final List<Integer> items;
    /**
     * An index into items for moves and removal. For add, it is the value appended.
     */
    public final int column;


    public ListEditRunnable(ArrayList<Integer> item, int column, int type) {
        this.type = type;
        this.items = item;
        this.column = column;
    }

    @Override
    public void run() {
        List<Integer> items = this.items;
        int position = this.column;
        switch (type) {
            case 0:
                // No add(int) overload exists, so this boxes the value and appends it at the end.
                items.add(position);
                break;
            case 1:
                // position must be at most size - 2, otherwise swap throws
                // IndexOutOfBoundsException.
                Collections.swap(items, position, position + 1);
                break;
            case 2:
                // The int overload removes by index, not the element equal to position.
                items.remove(position);
                break;
            default:
                // position must be at least 1.
                Collections.swap(items, position, position - 1);
                break;
        }
    }
}
