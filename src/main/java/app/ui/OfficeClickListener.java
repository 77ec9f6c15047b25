/*
 * A click handler for an OfficeActivity whose mode picks the action: switch provider, start the
 * flow, cycle to the next provider id, close the hire panel, submit a hire, or hide the overlay. A
 * hire takes one of two routes. For providers other than grok, it builds a request with a random
 * hex id, records it as the activity's pending request, arms a 60 second timeout and runs the
 * request on the link service executor; when no server is running, it reports not_connected
 * through the same callback. For grok, it saves the pending hire in the office preferences and
 * asks the bot with a written prompt plus a JSON action.
 */
package app.ui;

import android.content.SharedPreferences;
import android.view.View;

import com.dorravio.home.OfficeActivity;
import com.dorravio.home.R;

import app.config.MultiHandler;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfficeClickListener implements View.OnClickListener {
    public final int mode;
    public final OfficeActivity activity;

    public OfficeClickListener(OfficeActivity activity, int kind) {
        this.mode = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            // Modes 0 and 5 both call switchProvider, and modes 1 and 6 both call startFlow.
            case 0: {
                String[] strArray = OfficeActivity.PROVIDER_IDS;
                this.activity.switchProvider();
                break;
            }
            case 1: {
                String[] strArray = OfficeActivity.PROVIDER_IDS;
                this.activity.startFlow();
                break;
            }
            case 2: {
                String[] strArray = OfficeActivity.PROVIDER_IDS;
                OfficeActivity officeActivity = this.activity;
                String[] providers = OfficeActivity.PROVIDER_IDS;
                int idx = Arrays.asList(providers).indexOf(officeActivity.provider);
                // Steps through the provider ids with wrap-around: from index 2, (2 + 1) % 3 gives
                // 0. An unknown provider gives indexOf -1, and (-1 + 1) % 3 selects the first id.
                // PROVIDER_IDS needs at least three entries for these indexes to exist.
                officeActivity.provider = providers[(idx + 1) % 3];
                officeActivity.updateProviderLabel();
                break;
            }
            case 3: {
                String[] strArray = OfficeActivity.PROVIDER_IDS;
                OfficeActivity officeActivity = this.activity;
                // 8 is View.GONE, which hides the panel and frees its layout space.
                officeActivity.hirePanel.setVisibility(8);
                officeActivity.input.requestFocus();
                officeActivity.refreshUi();
                break;
            }
            case 4: {
                OfficeActivity officeActivity = this.activity;
                officeActivity.hirePanel.setVisibility(8);
                // Providers other than grok go through the link service; grok continues after this
                // block.
                if (!"grok".equals(officeActivity.provider)) {
                    officeActivity.input.requestFocus();
                    // If a request is already in flight, either as a pending id or an active ask,
                    // no new hire starts. Focus has already moved to the input.
                    if (officeActivity.pendingId != null || officeActivity.activeAskId != null) {
                        break;
                    }
                    // With no PC connected, only a status message is shown and no pending state is
                    // recorded.
                    if (!LinkService.isPcConnected()) {
                        officeActivity.showStatus(officeActivity.getString(R.string.soul_pc_disconnected));
                        break;
                    }
                    // The id is a random 64-bit value in lowercase hex; for example, 255 becomes
                    // ff. The same id goes into the request, the pending state and the
                    // StatusCallback.
                    String string = Long.toHexString(new SecureRandom().nextLong());
                    JSONObject jSONObject = new JSONObject();
                    // Each put is wrapped separately, so one field that fails to go in leaves the
                    // other fields in place.
                    try {
                        jSONObject.put("id", string);
                    }
                    catch (Exception exception) {
                        // empty catch block
                    }
                    String string2 = officeActivity.hireName;
                    try {
                        jSONObject.put("name", string2);
                    }
                    catch (Exception exception) {
                        // empty catch block
                    }
                    String string3 = officeActivity.provider;
                    try {
                        jSONObject.put("provider", string3);
                    }
                    catch (Exception exception) {
                        // empty catch block
                    }
                    String string4 = officeActivity.hireRole;
                    try {
                        jSONObject.put("role", string4);
                    }
                    catch (Exception exception) {
                        // empty catch block
                    }
                    String string5 = officeActivity.hireRequest;
                    try {
                        jSONObject.put("description", string5);
                    }
                    catch (Exception exception) {
                        // empty catch block
                    }
                    // Pending state is set before the request is sent, so a second click meanwhile
                    // is turned away by the check above.
                    officeActivity.pendingId = string;
                    officeActivity.pendingMode = "hire";
                    String string6 = officeActivity.hireName;
                    String string7 = officeActivity.hireRole;
                    long farmId = System.currentTimeMillis();
                    // The pending entry captures the current size of the office state list, the
                    // time, the name, the role and the provider.
                    officeActivity.pendingHire = new ProviderEntry(((List)officeActivity.officeState.target).size(), farmId, string6, string7, officeActivity.provider);
                    String statusName = officeActivity.hireName.isEmpty() ? officeActivity.getString(R.string.office_new_bot) : officeActivity.hireName;
                    officeActivity.showStatus(officeActivity.getString(R.string.office_hiring, statusName));
                    // The 60000 ms timeout is posted before the request goes out, so it is also
                    // armed on the not_connected path.
                    officeActivity.handler.postDelayed(officeActivity.askTimeout, 60000L);
                    String string8 = string;
                    StatusCallback statusCallback = new StatusCallback(officeActivity, string8, 1);
                    LinkService linkService = LinkService.instance;
                    // Without a running server the callback gets not_connected directly on this
                    // thread, and no request is queued.
                    if (linkService == null || !linkService.isServerRunning()) {
                        statusCallback.accept("not_connected");
                        break;
                    }
                    LinkService.executor.execute(new ServerRequestRunnable(linkService, jSONObject, statusCallback, 1));
                    break;
                }
                // On the grok route the pending hire holds name, role, time and the current list
                // size, and is written to the office preferences as JSON under the key pending.
                String string9 = officeActivity.hireName;
                String string10 = officeActivity.hireRole;
                long ts = System.currentTimeMillis();
                int before = ((List)officeActivity.officeState.target).size();
                officeActivity.pendingHire = new ProviderEntry(string9, string10, ts, before);
                SharedPreferences.Editor editor = officeActivity.getSharedPreferences("office", 0).edit();
                ProviderEntry pending = officeActivity.pendingHire;
                JSONObject pendingJson = new JSONObject();
                String pendingName = pending.name;
                try {
                    pendingJson.put("name", pendingName);
                }
                catch (Exception exception) {
                    // empty catch block
                }
                String pendingRole = pending.label;
                try {
                    pendingJson.put("role", pendingRole);
                }
                catch (Exception exception) {
                    // empty catch block
                }
                Long pendingAt = pending.timestampMs;
                try {
                    pendingJson.put("at", pendingAt);
                }
                catch (Exception exception) {
                    // empty catch block
                }
                Integer pendingBefore = pending.version;
                try {
                    pendingJson.put("before", pendingBefore);
                }
                catch (Exception exception) {
                    // empty catch block
                }
                // apply writes asynchronously, so the UI updates below do not wait for the disk.
                editor.putString("pending", pendingJson.toString()).apply();
                officeActivity.input.requestFocus();
                String statusName = officeActivity.hireName.isEmpty() ? officeActivity.getString(R.string.office_new_bot) : officeActivity.hireName;
                officeActivity.showStatus(officeActivity.getString(R.string.office_grok_hiring, statusName));
                officeActivity.refreshUi();
                String string11 = officeActivity.hireName;
                String string12 = officeActivity.hireRole;
                String desc = officeActivity.hireRequest;
                VoiceInput officeState = officeActivity.officeState;
                // For example, name Pixel and role tester give "Hire a new bot for my GrokBot
                // Office named Pixel: tester. Create it, then reply with office.hired = {name,
                // role, color}." An empty name or an empty role drops that part.
                String prompt = "Hire a new bot for my GrokBot Office" + (string11.isEmpty() ? "" : " named " + string11) + (string12.isEmpty() ? "" : ": " + string12) + ". Create it, then reply with office.hired = {name, role, color}.";
                JSONObject jSONObject = new JSONObject();
                try {
                    jSONObject.put("action", "hire");
                }
                catch (Exception exception) {
                    // empty catch block
                }
                try {
                    jSONObject.put("name", string11);
                }
                catch (Exception exception) {
                    // empty catch block
                }
                try {
                    jSONObject.put("role", string12);
                }
                catch (Exception exception) {
                    // empty catch block
                }
                // A null or empty description falls back to the role.
                if (desc == null || desc.isEmpty()) {
                    desc = string12;
                }
                try {
                    jSONObject.put("description", desc);
                }
                catch (Exception exception) {
                    // empty catch block
                }
                // The array built from the office state is sent under bots alongside the hire
                // action.
                JSONArray bots = BotStore.toNameArray(officeState);
                try {
                    jSONObject.put("bots", bots);
                }
                catch (Exception exception) {
                    // empty catch block
                }
                String string13 = prompt;
                // The prompt text and the JSON action travel together in one OfficeAsk.
                officeActivity.askBot(new OfficeAsk(string13, jSONObject), true, new MultiHandler(5, officeActivity));
                break;
            }
            case 5: {
                String[] strArray = OfficeActivity.PROVIDER_IDS;
                this.activity.switchProvider();
                break;
            }
            case 6: {
                String[] strArray = OfficeActivity.PROVIDER_IDS;
                this.activity.startFlow();
                break;
            }
            // Any mode above 6 hides the overlay, passing true.
            default: {
                String[] strArray = OfficeActivity.PROVIDER_IDS;
                this.activity.hideOverlay(true);
            }
        }
    }
}
