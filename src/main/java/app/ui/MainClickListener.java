/*
 * Dispatches taps on main screen buttons by mode: 0 opens the agent screen, 1 the menu, 2 the
 * input source menu, 3 Wi-Fi settings, 4 system settings, and any other mode opens the chat with
 * false. Each intent launch goes through launchOrToast.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import app.web.Agent;
import app.web.StatusSnapshot;

import com.dorravio.home.AgentActivity;
import com.dorravio.home.MainActivity;

import java.util.ArrayList;

public final class MainClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    @Override
    public final void onClick(View view) {
        MainActivity instance = this.activity;
        switch (this.mode) {
            case 0:
                Intent intent = new Intent(instance, AgentActivity.class);
                // Parses the current LinkService agent state and preselects the first agent's id;
                // with no agents the screen opens without the extra.
                ArrayList agents = StatusSnapshot.fromJson(LinkService.getAgentState()).agents;
                if (!agents.isEmpty()) {
                    intent.putExtra("agent", ((Agent) agents.get(0)).id);
                }
                instance.launchOrToast(intent);
                break;
            case 1:
                instance.showMenu(null, null);
                break;
            case 2:
                instance.showInputSourceMenu();
                break;
            case 3:
                instance.launchOrToast(new Intent("android.settings.WIFI_SETTINGS"));
                break;
            case 4:
                instance.launchOrToast(new Intent("android.settings.SETTINGS"));
                break;
            default:
                instance.openChat(false);
                break;
        }
    }

    public MainClickListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
}
