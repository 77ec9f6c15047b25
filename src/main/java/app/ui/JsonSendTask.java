/*
 * Sends a JSON message through a LinkService's server on the thread that runs it. The
 * constructor's argument order picks the message. Kind 0 sends title, url and position through
 * send. Kind 1 sends a path, plus a position when there is one, through sendTo, with the url field
 * naming the target. Any exception while building or sending is caught and dropped, so the caller
 * is never told of a failure.
 */
package app.ui;

import org.json.JSONObject;

public final class JsonSendTask implements Runnable {
    public final int kind;
    public final LinkService client;
    public final String label;
    public final String url;
    public final double position;

    /**
     * Kind 0: s is the title, s1 the URL, d the position.
     */
    public JsonSendTask(LinkService linkservice, String s, String s1, double d) {
        kind = 0;
        client = linkservice;
        label = s;
        url = s1;
        position = d;
    }

    /**
     * Kind 1: s is the path, s1 is passed to sendTo as the target, and d is the position.
     */
    public JsonSendTask(String s, double d, LinkService linkservice, String s1) {
        kind = 1;
        label = s;
        position = d;
        client = linkservice;
        url = s1;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0: {
            LinkService linkservice1 = client;
            String s2 = label;
            String s3 = url;
            double d1 = position;
            try {
                JSONObject jsonobject1 = new JSONObject();
                // Null title or URL is sent as an empty string rather than left out.
                JSONObject jsonobject2 = jsonobject1.put("title", s2 != null ? s2 : "");
                String s4;
                if (s3 != null)
                    s4 = s3;
                else
                    s4 = "";
                jsonobject2.put("url", s4).put("position", d1);
                linkservice1.server.send(jsonobject1);
            } catch (Exception exception) {}
            return;
        }
        default: {
            LinkService linkservice = client;
            String s = label;
            double d = position;
            String s1 = url;
            try {
                JSONObject jsonobject = new JSONObject();
                jsonobject.put("path", s != null ? s : "");
                // Position is included only when above zero. A path with 0.0 sends only
                // {"path":...}, while 42.5 adds "position":42.5.
                if (d > 0.0D) {
                    jsonobject.put("position", d);
                }
                linkservice.server.sendTo(s1, jsonobject);
            } catch (Exception exception1) {}
            return;
        }
        }
    }
}
