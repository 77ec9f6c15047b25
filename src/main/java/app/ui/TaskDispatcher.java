/*
 * Runnable that carries untyped arguments; mode decides their types and where they go. Mode 0
 * takes a LinkService as owner and starts SceneActivity with three strings, a serialized JSONArray
 * and the flag. Mode 1 sends a load error to a MediaSourceListener, adding the index and event
 * info kept by the owning MediaEventForwarder. Other modes send the error to the ResultHandler
 * reached through a FormatHolder's HolderRef, with index and event info taken from a Pair.
 * Arguments that do not match the mode make a cast throw ClassCastException.
 */
package app.ui;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import app.playback.masking.LoadEventInfo;
import app.playback.masking.MediaChunkInfo;
import app.playback.masking.MediaLoadData;
import app.playback.masking.MediaSourceListener;
import app.playback.events.ResultHandler;

import com.dorravio.home.SceneActivity;

import iptvGroup.FormatHolder;

import periodicTick.HolderRef;

import java.io.IOException;

import org.json.JSONArray;

/** Opens a scene, or forwards a load error to a listener. */
public final class TaskDispatcher implements Runnable {
    public final boolean flag;
    public final Object owner;
    public final Object arg3;
    public final Object arg4;
    public final Object arg1;
    public final Object arg2;

    public final int mode;

    public TaskDispatcher(Object owner, Object arg1, Object arg2, Object arg3, Object arg4, boolean z, int i) {
        this.mode = i;
        this.owner = owner;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.arg4 = arg4;
        this.flag = z;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                String arg1 = (String) this.arg1;
                String arg2 = (String) this.arg2;
                String arg3 = (String) this.arg3;
                JSONArray arg4 = (JSONArray) this.arg4;
                boolean flag = this.flag;
                LinkService owner = (LinkService) this.owner;
                // A null owner throws NullPointerException here, outside the try block below.
                owner.getClass();

                try {
                    Context context = owner.context;
                    // A null arg4 throws NullPointerException inside the try block. Like a failed
                    // startActivity, it is logged as "scene:" and the run ends.
                    context.startActivity(SceneActivity.createIntent(context, arg1, arg2, arg3, arg4.toString(), flag));
                    return;
                } catch (RuntimeException e1) {
                    Log.w("OmarchyLink", "scene: " + e1);
                    return;
                }
            case 1:
                MediaEventForwarder forwarder = (MediaEventForwarder) this.owner;
                int eventIndex = forwarder.index;
                LoadEventInfo info = (LoadEventInfo) forwarder.eventInfo;
                ((MediaSourceListener) this.arg1).onLoadError(eventIndex, info, (MediaLoadData) this.arg2, (MediaChunkInfo) this.arg3, (IOException) this.arg4, this.flag);
                break;
            default:
                ResultHandler handler = ((HolderRef) ((FormatHolder) this.owner).ref).handler;
                // The Pair's first value must be the Integer index and its second the
                // LoadEventInfo.
                Pair pair = (Pair) this.arg1;
                handler.onLoadError((Integer) pair.first, (LoadEventInfo) pair.second, (MediaLoadData) this.arg2, (MediaChunkInfo) this.arg3, (IOException) this.arg4, this.flag);
                break;
        }
    }
}
