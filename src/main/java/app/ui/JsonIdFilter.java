package app.ui;

import com.dorravio.home.MainActivity;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Removes every object whose slugified "id" (or "name" when "id" is missing) equals expectedId.
 * The argument must be a JSONArray.
 */
public final class JsonIdFilter implements Consumer {
	public final String expectedId;
	public JsonIdFilter(String expectedId) {this.expectedId=expectedId;}
	 @Override
	 public final void accept(Object list) {
							 final JSONArray out = (JSONArray) list;
							 // Walk from the end so removals do not shift the entries
							 // still to be visited.
							 for (int j = out.length() - 1; j >= 0; j--) {
								 final JSONObject row = out.optJSONObject(j);
								 // Entries that are not objects are always kept.
								 if (row != null) {
									 final String token = TvSettings.slugify(row.optString("id", row.optString("name")));
									 if (expectedId.equals(token)) out.remove(j);
								 }
							 }
						 }

}
