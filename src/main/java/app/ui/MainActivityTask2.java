/*
 * A Runnable that holds a MainActivity and a ChannelItem, and opens that channel through
 * openChannel whatever value kind has.
 */
package app.ui;

import com.dorravio.home.MainActivity;

public final class MainActivityTask2 implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final ChannelItem item;

    public MainActivityTask2(MainActivity mainActivity, ChannelItem channelItem, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.item = channelItem;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                this.activity.openChannel(this.item);
                break;
            default:
                this.activity.openChannel(this.item);
                break;
        }
    }
}
