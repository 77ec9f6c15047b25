/*
 * A Runnable with two jobs, picked by the constructor used. Mode 0 passes the primary colour and
 * label to AmbilightClient.sendStaticColor and, when an address is given, posts the colours to
 * that device. The form of the URL decides between a JSON state body carrying both colours and a
 * JSON-RPC command carrying only the primary one. Mode 1 downloads a bitmap from the colours and
 * label and posts it to the activity's handler. In mode 0, any exception while building or sending
 * the request is swallowed.
 */
package app.ui;

import android.graphics.Bitmap;

import com.dorravio.home.LiveActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LedTask implements Runnable {
    public final int mode;
    public final Object payload;
    public final int secondaryColor;
    public final String label;
    public final int primaryColor;

    /**
     * Mode 0: payload holds the device address, and a null or blank address limits the run to
     * sendStaticColor.
     */
    public LedTask(int primary, int secondary, String label, String address) {
        this.mode = 0;
        this.label = label;
        this.primaryColor = primary;
        this.payload = address;
        this.secondaryColor = secondary;
    }

    /**
     * Mode 1: payload holds the activity that receives the downloaded bitmap.
     */
    public LedTask(LiveActivity liveActivity, String label, int primary, int secondary) {
        this.mode = 1;
        this.payload = liveActivity;
        this.label = label;
        this.primaryColor = primary;
        this.secondaryColor = secondary;
    }

    @Override
    public final void run() {
        int secondary = this.secondaryColor;
        int primary = this.primaryColor;
        String label = this.label;
        Object payload = this.payload;
        switch (this.mode) {
            case 0: {
                AmbilightClient.sendStaticColor(primary, label);
                String address = (String) payload;
                if (address != null && !address.trim().isEmpty()) {
                    String url = address.trim();
                    try {
                        // Alpha is discarded: 0xFF336699 gives red 51, green 102 and blue 153.
                        int red = (primary >> 16) & 255;
                        int green = (primary >> 8) & 255;
                        int blue = primary & 255;
                        int secondaryRed = (secondary >> 16) & 255;
                        int secondaryGreen = (secondary >> 8) & 255;
                        int secondaryBlue = secondary & 255;
                        // Port 19444 anywhere in the URL, or a trailing /json-rpc, selects the
                        // JSON-RPC branch; everything else gets the state body.
                        if (!url.contains(":19444") && !url.endsWith("/json-rpc")) {
                            // JSON state endpoint: one segment with both colours
                            if (!url.startsWith("http")) {
                                url = "http://".concat(url);
                            }
                            String stateUrl = !url.endsWith("/json/state") ? url.replaceAll("/+$", "") + "/json/state" : url;
                            JSONArray colors = new JSONArray()
                                    .put(new JSONArray().put(red).put(green).put(blue))
                                    .put(new JSONArray().put(secondaryRed).put(secondaryGreen).put(secondaryBlue));
                            JSONObject segment = new JSONObject().put("col", colors).put("fx", 0);
                            // The body turns the device on at brightness 165 with transition 7,
                            // using one segment with fx 0 and both colours.
                            AmbilightClient.post(stateUrl, 700, new JSONObject().put("on", true).put("bri", 165).put("transition", 7).put("seg", new JSONArray().put(segment)).toString());
                        } else {
                            // JSON-RPC endpoint: single colour command
                            if (!url.startsWith("http")) {
                                url = "http://".concat(url);
                            }
                            String rpcUrl = !url.endsWith("/json-rpc") ? url.concat("/json-rpc") : url;
                            AmbilightClient.post(rpcUrl, 700, new JSONObject().put("command", "color").put("color", new JSONArray().put(red).put(green).put(blue)).put("priority", 50).put("origin", "DorraVio").toString());
                        }
                    } catch (Throwable ignored) {
                    }
                }
                return;
            }
            default: {
                LiveActivity activity = (LiveActivity) payload;
                Bitmap bitmap = WidgetGrid.downloadBitmap(primary, secondary, label);
                // The bitmap is fetched on the thread running this task, and the result is posted
                // through the activity's handler.
                // Kind 5 shows the bitmap if the activity still previews label; the String overload puts
                // label in first, the activity in second and the bitmap in third.
                activity.handler.post(new BackgroundTask3(activity, bitmap, label, 5));
                return;
            }
        }
    }
}
