/*
 * Handles a row action on a workspace list. It calls MainActivity.updateWorkspaces with the index,
 * the list and a WorkspaceTransform built from that same list and the page number. The transform
 * also gets a code picked by mode: 3 for mode 0, 1 for mode 1 and 2 for any other mode. The
 * handler returns false on every path.
 */
package app.ui;

import com.dorravio.home.MainActivity;

import java.util.ArrayList;
import java.util.List;

public final class RowActionCallback implements ActionHandler {
    public final int mode;
    public final MainActivity activity;
    public final int index;
    public final List items;
    public final int pageNumber;

    public RowActionCallback(MainActivity activity, int index, ArrayList items, int pageNumber, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.index = index;
        this.items = items;
        this.pageNumber = pageNumber;
    }

    @Override
    public final boolean handle(TextUpdate ctx) {
        final int item;
        int index = this.index;
        List items = this.items;
        int pageNumber = this.pageNumber;
        MainActivity activity = this.activity;
        switch (this.mode) {
            case 0: {
                item = 3;
                // The cast holds because the constructor only accepts an ArrayList, and the same
                // list object goes both to updateWorkspaces and to the transform.
                final ArrayList workspaces = (ArrayList) items;
                activity.updateWorkspaces(index, items, new WorkspaceTransform(workspaces, pageNumber, item));
                break;
            }
            case 1: {
                item = 1;
                final ArrayList workspaces = (ArrayList) items;
                activity.updateWorkspaces(index, items, new WorkspaceTransform(workspaces, pageNumber, item));
                break;
            }
            default: {
                item = 2;
                final ArrayList workspaces = (ArrayList) items;
                activity.updateWorkspaces(index, items, new WorkspaceTransform(workspaces, pageNumber, item));
                break;
            }
        }
        return false;
    }
}
