/*
 * When a scene dialog is cancelled, starts a BackgroundTask2 on a new thread named "scene" with
 * the scene name, the flag false and kind 7, so that work runs apart from the thread that calls
 * onCancel.
 */
package app.ui;

import android.content.DialogInterface;

import com.dorravio.home.SceneActivity;

public final class SceneCancelListener implements DialogInterface.OnCancelListener {
    public final SceneActivity activity;
    public final String sceneName;

    public SceneCancelListener(SceneActivity sceneactivity, String s) {
        activity = sceneactivity;
        sceneName = s;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface) {
        int i = SceneActivity.defaultValue;
        SceneActivity sceneactivity = activity;
        Thread thread = new Thread(new BackgroundTask2(sceneactivity, sceneName, false, 7), "scene");
        thread.start();
    }
}
