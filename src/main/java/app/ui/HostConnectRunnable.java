/*
 * Runnable that opens MainActivity's text input dialog with the given host and token strings. The
 * entered result goes to an InputResultConsumer built from the activity, context and text. The two
 * modes differ only in the preset string passed as the third argument and in the consumer mode, 0
 * or 2.
 */
package app.ui;

import android.content.Context;

import com.dorravio.home.MainActivity;

public final class HostConnectRunnable implements Runnable {

    public final int mode;
    public final MainActivity activity;
    public final String host;
    public final String token;
    public final Context context;
    public final String text;

    public HostConnectRunnable(MainActivity activity, String host, String token, Context context, String text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.host = host;
        this.token = token;
        this.context = context;
        this.text = text;
    }

    @Override
    public void run() {
        String msg = text;
        Context ctx = context;
        switch (mode) {
            case 0:
                MainActivity main = activity;
                main.showTextInputDialog(host, token, "192.168.1.20", false, new InputResultConsumer(main, ctx, msg, 0));
                break;
            default:
                MainActivity main2 = activity;
                main2.showTextInputDialog(host, token, "http://homeassistant.local:8123", false, new InputResultConsumer(main2, ctx, msg, 2));
                break;
        }
    }
}
