/*
 * Dialog click handler whose mode picks one of two actions on the host activity. Mode 0 treats the
 * text field as a source address for a CinemarchyActivity: it stores the value through TvSettings,
 * rebuilds the IPTV channel list from the saved config and reselects source 6. Any other mode
 * treats the text as a chat message for MainActivity. In remote mode the message is sent by a
 * SendTask on LinkService's executor; otherwise it is handed to AskActivity as an intent extra.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Toast;

import com.dorravio.home.AskActivity;
import com.dorravio.home.CinemarchyActivity;
import com.dorravio.home.MainActivity;
import com.dorravio.home.R;

import java.util.ArrayList;
import java.util.UUID;

import app.iptv.IntArrays;

public final class ChatSendListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final Activity activity;
    public final EditText input;
    public final boolean remote;

    public ChatSendListener(Activity activity, EditText input, boolean remote, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
        this.remote = remote;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                CinemarchyActivity camera = (CinemarchyActivity) activity;
                EditText cameraInput = input;
                boolean cameraRemote = remote;
                String[] sections = CinemarchyActivity.sourceLabels;
                String val = cameraInput.getText().toString().trim();
                // An empty entry is accepted, as is any value IntArrays.isValidUrl approves.
                // Anything else shows a toast and saves nothing.
                if (val.isEmpty() || IntArrays.isValidUrl(val)) {
                    // The channel list is cleared and refilled only after TvSettings.update, so
                    // loadIptvChannels works from the config JSON as it reads after that update
                    // call.
                    TvSettings.update(camera, new PendingApprovalHandler(cameraRemote, val, 0));
                    camera.iptvChannels = new ArrayList();
                    camera.loadIptvChannels(TvSettings.readConfigJson(camera));
                    camera.selectSource(6, false);
                } else {
                    Toast.makeText(camera, R.string.usb_mcm_invalid_city, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                MainActivity home = (MainActivity) activity;
                String messageText = input.getText().toString().trim();
                if (!messageText.isEmpty()) {
                    // Messages are capped at 240 characters, so a 300-character entry keeps
                    // characters 0 to 239.
                    if (messageText.length() > 240) {
                        messageText = messageText.substring(0, 240);
                    }
                    if (remote) {
                        // A fresh random id is stored in currentPackage first, and replyRequestId
                        // copies it, so the error notice or the SendTask carries the same id.
                        home.currentPackage = UUID.randomUUID().toString();
                        home.setGrokMessage("… " + messageText);

                        String replyRequestId = home.currentPackage;
                        LinkService linkService = LinkService.instance;
                        // When no PC is connected nothing is queued, and the error is reported
                        // under that id with the word not_connected.
                        if (!LinkService.isPcConnected()) {
                            LinkService.notifyGrokbotError(replyRequestId, "not_connected");
                        } else {
                            LinkService.executor.execute(new SendTask(linkService, replyRequestId, messageText));
                        }
                    } else {
                        // Local mode shows the text without the leading ellipsis and passes it to
                        // AskActivity as the cmd extra.
                        home.setGrokMessage(messageText);
                        home.launchOrToast(new Intent(home, AskActivity.class).putExtra("cmd", messageText));
                    }
                }
                break;
        }
    }
}
