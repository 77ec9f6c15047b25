/*
 * Applies one stored edit, chosen by an integer kind, to a caller-supplied root JSON document,
 * changing it in place. Each of the three entry points switches on kind. handle covers weather and
 * the link's pcWol entry. execute installs a skill with its page and widgets, or removes one, and
 * returns the stored entry or removeSkill's result. apply covers whole-document replacement, the
 * cinemarchy section and the plugins map. Each method sends every kind it does not name to its
 * default branch, so the caller must pair each kind with the method meant for it.
 */
package app.ui;

import com.dorravio.home.MainActivity;
import com.dorravio.home.SkillsActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import app.config.Utils;
import app.ui.JsonCommand;
import app.web.PageException;
import app.web.PageLayout;
import app.web.Skills;
import app.web.WidgetValidator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonPatch implements JsonHandler, JsonCommand {

    /**
     * Kind codes: WEATHER is read only by handle, UPSERT_SKILL only by execute and the last four
     * only by apply, so for example SET_LINK passed to handle falls into its default and writes
     * link.pcWol.
     */
    public static final int WEATHER = 0;
    public static final int UPSERT_SKILL = 2;
    public static final int SET_LINK = 4;
    public static final int CINEMARCHY_FROM_PC = 5;
    public static final int SET_CINEMARCHY_LAST_HANDOFF = 6;
    public static final int SET_IPTV = 7;

    public final int kind;
    /**
     * Used as given: the default branch of apply adds keys to this object and then stores it as
     * root.plugins, so afterwards it is shared with the document.
     */
    public final JSONObject payload;

    public JsonPatch(int kind, JSONObject payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void handle(JSONObject root) throws JSONException {
        JSONObject payload = this.payload;
        switch (kind) {
            case WEATHER:
                int flags = MainActivity.NO_FLAGS;
                // Replaces any earlier weather object whole; a missing latitude or longitude
                // becomes NaN from optDouble, which org.json's put rejects with JSONException,
                // while a missing name becomes an empty string.
                root.put("weather", new JSONObject()
                        .put("lat", payload.optDouble("latitude"))
                        .put("lon", payload.optDouble("longitude"))
                        .put("place", payload.optString("name")));
                break;
            default:
                // Reuses an existing link object so its other keys survive and only pcWol is
                // overwritten.
                JSONObject link = root.optJSONObject("link");
                if (link == null) {
                    link = Utils.createChildObject("link", root);
                }
                link.put("pcWol", payload);
                break;
        }
    }

    @Override
    public JSONObject execute(JSONObject root) throws PageException, JSONException {
        JSONObject payload = this.payload;
        switch (kind) {
            case UPSERT_SKILL: {
                int skillSlot = SkillsActivity.NO_FLAGS;
                long now = System.currentTimeMillis();
                // Every field read below, including the id used as the map key, comes from
                // validateSkill's result rather than the raw payload.
                JSONObject skill = Skills.validateSkill(payload);
                String skillId = skill.getString("id");

                JSONObject skills = root.optJSONObject("skills");
                if (skills == null) {
                    skills = Utils.createChildObject("skills", root);
                }

                // An already-installed id is first removed through Skills.removeSkill, so an
                // upsert acts as remove-then-add; the cap below is checked against the map as that
                // call leaves it.
                if (skills.has(skillId)) {
                    Skills.removeSkill(skillId, root);
                }

                // At most 32 entries: with 32 other skills present the new one is refused with 409
                // before any page or widget is created.
                if (skills.length() >= 32) {
                    throw new PageException(409, "too_many", "32 skills", null);
                }

                JSONArray widgets = root.optJSONArray("widgets");
                if (widgets == null) {
                    widgets = new JSONArray();
                    root.put("widgets", widgets);
                }

                JSONArray widgetIds = new JSONArray();
                JSONArray skillWidgets = skill.getJSONArray("widgets");
                int pageIndex = 0;

                // A page named skill-<id> is resolved or created only when the skill has widgets;
                // otherwise pageIndex stays 0 and is still written into each entry.
                if (skillWidgets.length() > 0) {
                    pageIndex = PageLayout.resolveOrCreatePage(root, Utils.concat("skill-", skillId), false, now);
                    PageLayout.renamePage(root, pageIndex, skill.getString("page"), now);
                }

                for (int w = 0; w < skillWidgets.length(); w++) {
                    // Round-tripping through a string copies the widget, so setting id and page
                    // below leaves the validated skill untouched.
                    JSONObject widget = new JSONObject(skillWidgets.getJSONObject(w).toString());
                    // Prefixes the widget's own id, or its index when it has none, then
                    // lower-cases and keeps the first 48 characters; for skill Clock, an unnamed
                    // second widget becomes s.clock.1.
                    String widgetId = "s." + skillId + "." + widget.optString("id", String.valueOf(w));
                    widgetId = widgetId.toLowerCase(Locale.ROOT);

                    if (widgetId.length() > 48) {
                        widgetId = widgetId.substring(0, 48);
                    }

                    widget.put("id", widgetId).put("page", pageIndex);
                    // The owner string skill:<id> goes to addWidget, and the truncated id is the
                    // one remembered in the entry's widget list.
                    WidgetValidator.addWidget(now, Utils.concat("skill:", skillId), widgets, widget);
                    widgetIds.put(widgetId);
                }

                // The entry carries the skill metadata plus the generated widget ids and page,
                // stamped with the same now used for the page and widget calls; it replaces
                // whatever was under skillId and is returned.
                JSONObject entry = new JSONObject()
                        .put("version", skill.getString("version"))
                        .put("name", skill.getString("name"))
                        .put("author", skill.getString("author"))
                        .put("permissions", skill.getJSONArray("permissions"))
                        .put("widgets", widgetIds)
                        .put("page", pageIndex)
                        .put("agent", skill.getString("agent"))
                        .put("at", now);

                skills.put(skillId, entry);
                return entry;
            }
            default:
                int skillSlot = SkillsActivity.NO_FLAGS;
                // Any other kind removes the skill named by payload.id; a missing id is passed on
                // as an empty string.
                return Skills.removeSkill(payload.optString("id"), root);
        }
    }

    /**
     * Every kind not named below, including WEATHER and UPSERT_SKILL, merges payload into plugins.
     */
    public void apply(JSONObject root) throws JSONException {
        switch (kind) {
            case SET_LINK: {
                JSONObject oldLink = root.optJSONObject("link");
                // Keys are copied to a list first because removing from root while walking its own
                // key iterator would change the set being iterated.
                ArrayList<String> keys = new ArrayList<>();
                Iterator<String> iter = root.keys();
                while (iter.hasNext()) {
                    keys.add(iter.next());
                }
                for (String key : keys) {
                    root.remove(key);
                }

                // Every top-level key is replaced by payload's except link, which keeps its old
                // value; e.g. root {a, link: L} with payload {c, link: X} ends as {c, link: L},
                // and with no old link the payload's link is still dropped.
                JSONObject newData = payload;
                Iterator<String> newIter = newData.keys();
                while (newIter.hasNext()) {
                    String key = newIter.next();
                    if (!"link".equals(key)) {
                        root.put(key, newData.get(key));
                    }
                }

                if (oldLink != null) {
                    root.put("link", oldLink);
                }
                break;
            }
            case CINEMARCHY_FROM_PC: {
                JSONObject cinemarchy = root.optJSONObject("cinemarchy");
                if (cinemarchy == null) {
                    cinemarchy = Utils.createChildObject("cinemarchy", root);
                }

                JSONArray oldHandoffs = cinemarchy.optJSONArray("fromPc");
                // Newest first: payload goes in front, then older entries are copied until there
                // are 30, so with 30 already stored the oldest is dropped.
                JSONArray newHandoffs = new JSONArray().put(payload);

                for (int i = 0; oldHandoffs != null && i < oldHandoffs.length() && newHandoffs.length() < 30; i++) {
                    newHandoffs.put(oldHandoffs.get(i));
                }
                cinemarchy.put("fromPc", newHandoffs);
                break;
            }
            case SET_CINEMARCHY_LAST_HANDOFF: {
                JSONObject cinemarchy = root.optJSONObject("cinemarchy");
                if (cinemarchy == null) {
                    cinemarchy = Utils.createChildObject("cinemarchy", root);
                }
                // Replaces lastHandoff outright; unlike fromPc, no history is kept.
                cinemarchy.put("lastHandoff", payload);
                break;
            }
            case SET_IPTV: {
                JSONObject cinemarchy = root.optJSONObject("cinemarchy");
                if (cinemarchy == null) {
                    cinemarchy = Utils.createChildObject("cinemarchy", root);
                }
                cinemarchy.put("iptv", payload);
                break;
            }
            default:
                JSONObject plugins = root.optJSONObject("plugins");
                JSONObject newPlugins = payload;

                // Keys in payload win; old keys that payload lacks are carried over.
                if (plugins != null) {
                    Iterator<String> iter = plugins.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        if (!newPlugins.has(key)) {
                            newPlugins.put(key, plugins.get(key));
                        }
                    }
                }

                // Old grokbotMessage and grokbotBot, when present, override payload's values, with
                // the message coerced to a string; e.g. old {a:1, grokbotMessage:"hi"} with
                // payload {grokbotMessage:"x"} gives {grokbotMessage:"hi", a:1}.
                if (plugins != null && plugins.has("grokbotMessage")) {
                    newPlugins.put("grokbotMessage", plugins.optString("grokbotMessage", ""));
                }

                if (plugins != null && plugins.has("grokbotBot")) {
                    newPlugins.put("grokbotBot", plugins.opt("grokbotBot"));
                }

                root.put("plugins", newPlugins);
                break;
        }
    }
}
