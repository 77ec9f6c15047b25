/*
 * Carries one list of hidden items to two consumers: it writes the list as a "hidden" JSON array
 * when handling a JSON object, and passes it to setHidden on a typeface.Binding when dispatched.
 * Both paths use the list reference given to the constructor.
 */
package app.ui;

import com.dorravio.home.MainActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class HiddenListPayload implements JsonHandler, spinnerIndex.Binder {
    public final List hiddenItems;

    public HiddenListPayload(List hiddenItems) {
        this.hiddenItems = hiddenItems;
    }

    @Override
    public final void handle(JSONObject jSONObject) throws JSONException {
        jSONObject.put("hidden", TvSettings.toJsonArray(this.hiddenItems));
    }

    @Override
    public final void dispatch(Object obj) {
        ((typeface.Binding) obj).setHidden(this.hiddenItems);
    }
}
