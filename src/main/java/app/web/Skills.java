/*
 * Checks a skill manifest and builds its stored form, and removes an installed skill along with
 * the widgets it owns. validateSkill enforces the id, name, author and version formats and a fixed
 * permission list. It also applies permission rules to widgets and test-adds each widget through
 * WidgetValidator on a scratch array. removeSkill deletes the skill's widgets from the root list
 * and drops its page once nothing is left on it. Both report problems as PageException.
 */
package app.web;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import app.config.Utils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Skills {
    public static final List<String> PERMISSIONS = Arrays.asList("widgets", "notify",
            "ha.read", "ha.control", "shift", "live");
    /**
     * Two to 40 characters: a lowercase letter or digit first, then lowercase letters, digits or
     * dashes.
     */
    public static final Pattern ID_PATTERN = Pattern.compile("[a-z0-9][a-z0-9-]{1,39}");

    /**
     * Returns a normalized skill or throws PageException bad_skill. version needs two or three
     * dot-separated groups of 1 to 3 digits, so 1.0 and 2.10.3 pass but 1 and v1.0 fail. Name and
     * author are clipped to 40 and must not be empty. page defaults to the name clipped to 32, and
     * agent keeps up to 40 lines and 2000 characters.
     */
    public static JSONObject validateSkill(JSONObject raw) throws PageException, JSONException {
        String id = raw.optString("id", "");
        if (!ID_PATTERN.matcher(id).matches())
            throw new PageException("bad_skill", "id: a-z, 0-9, dashes, 2 to 40");
        String name = TextUtil.clip(40, raw.optString("name", ""));
        String author = TextUtil.clip(40, raw.optString("author", ""));
        String version = raw.optString("version", "");
        if (name.isEmpty() || author.isEmpty() || !version.matches("\\d{1,3}\\.\\d{1,3}(\\.\\d{1,3})?"))
            throw new PageException("bad_skill", "name, author and version (1.0) are required");
        JSONArray perms = raw.optJSONArray("permissions"), granted = new JSONArray();
        // Every listed permission must be known; order and duplicates are kept as given, and an
        // absent list grants nothing.
        for (int i = 0; perms != null && i < perms.length(); i++) {
            String p = perms.optString(i);
            if (!PERMISSIONS.contains(p))
                throw new PageException("bad_skill", "permission " + p + ": one of " + PERMISSIONS);
            granted.put(p);
        }
        JSONArray ws = raw.optJSONArray("widgets"), kept = new JSONArray();
        if (ws != null && ws.length() > 16)
            throw new PageException("bad_skill", "16 widgets at most");
        boolean grantsWidgets = false;
        for (int i = 0; perms != null && i < perms.length(); i++)
            if ("widgets".equals(perms.optString(i))) grantsWidgets = true;
        // Any widget at all requires the widgets permission.
        if (ws != null && ws.length() > 0 && !grantsWidgets)
            throw new PageException("bad_skill", "widgets need the \"widgets\" permission");
        for (int i = 0; ws != null && i < ws.length(); i++) {
            JSONObject w = ws.optJSONObject(i);
            if (w == null) throw new PageException("bad_skill", "widgets: objects");
            String type = w.optString("type");
            // Home Assistant widgets also need ha.read; the scan over granted fails if it reaches
            // the end without finding it.
            if (type.startsWith("homeassistant.")) {
                int h = 0;
                while (h < granted.length() && !"ha.read".equals(granted.optString(h))) h++;
                if (h >= granted.length())
                    throw new PageException("bad_skill", type + " needs ha.read");
            }
            // validate a copy against a throwaway list
            JSONArray probe = new JSONArray();
            // The copy is parsed from the widget's text, so setting the probe id and removing page
            // leave the original alone; kept stores the widget as given, and any exception
            // addWidget throws stops validation.
            JSONObject wp = new JSONObject(w.toString());
            wp.put("id", "probe"); wp.remove("page");
            WidgetValidator.addWidget(0, "skill", probe, wp);
            kept.put(w);
        }
        return Utils.pairJson("id", id, "name", name).put("author", author)
                .put("version", version).put("description", TextUtil.clip(200, raw.optString("description", "")))
                .put("license", TextUtil.clip(20, raw.optString("license", "")))
                .put("permissions", granted).put("widgets", kept)
                .put("page", TextUtil.clip(32, raw.optString("page", name)))
                .put("agent", ShiftUtil.clipLines(2000, 40, raw.optString("agent", "")));
    }

    /**
     * Deletes skill id from root and returns its record, or throws 404 no_such_skill when it isn't
     * installed. Root widgets whose ids appear in the skill's widgets list are removed, scanning
     * backward so a removal doesn't shift entries still to be visited. The skill's page is then
     * removed if it is above 1, within the page count and empty; page 1 is never removed.
     */
    public static JSONObject removeSkill(String id, JSONObject root) throws PageException, JSONException {
        JSONObject skills = root.optJSONObject("skills");
        if (skills == null) skills = Utils.createChildObject("skills", root);
        JSONObject sk = skills.optJSONObject(id);
        if (sk == null) throw new PageException(404, "no_such_skill", id, null);
        JSONArray ws = root.optJSONArray("widgets"), owned = sk.optJSONArray("widgets");
        for (int i = ws == null ? -1 : ws.length() - 1; i >= 0; i--) {
            String wid = ws.getJSONObject(i).optString("id");
            for (int j = 0; owned != null && j < owned.length(); j++)
                if (wid.equals(owned.optString(j))) { ws.remove(i); break; }
        }
        // This runs after the widget removal so countOnPage sees only the widgets that remain.
        int pageNo = sk.optInt("page");
        if (pageNo > 1 && pageNo <= PageLayout.getPageCount(root)) {
            JSONArray left = root.optJSONArray("widgets");
            if ((left != null ? WidgetValidator.countOnPage(left, pageNo) : 0) == 0)
                PageLayout.removePage(root, pageNo, null);
        }
        skills.remove(id);
        return sk;
    }
}
