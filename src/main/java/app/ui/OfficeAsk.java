package app.ui;

import org.json.JSONObject;

/**
 * One GrokBot Office question for the webhook (OfficeActivity.askBot): the text asked, and the
 * office request sent with it under "office" (action and the current bots).
 */
public final class OfficeAsk {
    public final String label;
    public final JSONObject office;

    public OfficeAsk(String label, JSONObject office) {
        this.label = label;
        this.office = office;
    }
}
