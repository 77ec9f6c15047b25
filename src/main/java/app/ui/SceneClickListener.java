/*
 * Dialog click listener that starts a thread named scene running BackgroundTask2 kind 7 for the
 * stored scene name. Kind 0 passes false as the flag and every other kind passes true.
 */
package app.ui;

import android.content.DialogInterface;

import com.dorravio.home.SceneActivity;

public final class SceneClickListener implements DialogInterface.OnClickListener {
    public final /* synthetic */ int kind;
    public final /* synthetic */ String sceneName;
    public final /* synthetic */ SceneActivity activity;

    public SceneClickListener(SceneActivity activity, String sceneName, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.sceneName = sceneName;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String scene = this.sceneName;
        SceneActivity activity = this.activity;
        switch (kind) {
            default:
                // A new thread per click keeps the scene work off the dialog's callback, which
                // returns at once.
                new Thread(new BackgroundTask2(activity, scene, true, 7), "scene").start();
                break;
            case 0:
                new Thread(new BackgroundTask2(activity, scene, false, 7), "scene").start();
                break;
        }
    }
}
