/*
 * Handles a PackageInstaller status broadcast. When user action is pending, it starts the system's
 * confirmation intent. Any other status except success shows a toast and passes the failure text
 * to a live MainActivity's handler.
 */
package com.dorravio.home;

import app.ui.BackgroundTask2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

import java.lang.ref.Reference;

public final class Updater$Done extends BroadcastReceiver {
    @Override public final void onReceive(Context context, Intent intent){
        // A missing status extra defaults to failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE);
        if(status == PackageInstaller.STATUS_PENDING_USER_ACTION){
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if(confirm != null){
                // A receiver context is not an activity, so NEW_TASK is required to start one.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try { context.startActivity(confirm); }
                catch(Exception activityProblem){ }
            }
        } else if(status != PackageInstaller.STATUS_SUCCESS){
            String reason = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            Toast.makeText(context, context.getString(R.string.update_failed,
                reason != null ? reason : String.valueOf(status)), Toast.LENGTH_LONG).show();
            // The failure text is the installer's message, or the numeric status when there is
            // none.
            String result = reason != null ? reason : String.valueOf(status);
            Reference instanceRef = MainActivity.activityRef;
            // If the reference is null or cleared, nothing is posted.
            MainActivity home = instanceRef != null ? (MainActivity) instanceRef.get() : null;
            if(home != null) home.handler.post(new BackgroundTask2(home, result));
        }
    }
}
