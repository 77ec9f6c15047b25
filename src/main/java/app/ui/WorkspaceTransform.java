package app.ui;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Changes the workspace order before MainActivity.updateWorkspaces writes it. Kind 0 appends the
 * workspace id value; for the others value is a position: 1 moves it down, 2 removes it, 3 moves
 * it up.
 */
public final class WorkspaceTransform implements Runnable {
    public final ArrayList list;
    public final int value;
    public final int kind;

    public WorkspaceTransform(ArrayList list, int value, int kind) {
        this.list = list;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                list.add(value);
                return;
            case 1:
                Collections.swap(list, value, value + 1);
                return;
            case 2:
                list.remove(value);
                return;
            default:
                Collections.swap(list, value - 1, value);
                return;
        }
    }
}
