/*
 * Writes plugin settings into the root's "plugins" object, and also builds per-row element lists
 * for the H.m_2 contract. apply2 creates the plugins object with two default flags only when it is
 * absent. It then adds the message and a TextUtil.now() timestamp only for a non-empty message.
 * When includeBot is set, it replaces or removes the bot entry.
 */
package app.web;

import com.google.common.collect.ImmutableList;

import org.json.JSONException;
import org.json.JSONObject;

public final class GrokBotPatch implements JsonPatch, H.m_2 {
    public GrokBotPatch(Object textUtil, Object message, boolean includeBot, Object bot) {
        this.textUtil = textUtil;
        this.message = message;
        this.includeBot = includeBot;
        this.bot = bot;
    }
    /**
     * Builds one H.e_2 per index from 0 below layout.a. Each gets the same startRow, layout,
     * message, includeBot flag, shared cursor and imageRow, plus style at its own index. style
     * must therefore hold at least layout.a entries.
     */
    @Override public ImmutableList d(int startRow, n.Y_2 layout, int[] style) {
        H.p_2 frames = (H.p_2) this.textUtil;
        H.d_2 cursor = new H.d_2(frames);
        int imageRow = ((int[]) this.bot)[startRow];
        ImmutableList.Builder rows = ImmutableList.builder();
        int row = 0;
        while (row < layout.a) {
            int rgb = style[row];
            rows.add(new H.e_2(startRow, layout, row, (H.i_2) this.message, rgb, this.includeBot, cursor, imageRow));
            row++;
        }
        return rows.build();
    }
    @Override public void apply2(JSONObject root) throws JSONException {
        JSONObject plugins = root.optJSONObject("plugins");
        if (plugins == null) {
            plugins = new JSONObject().put("spacexTv", false).put("grokbot", true);
            root.put("plugins", plugins);
        }
        String message = (String) this.message;
        // An empty message leaves any earlier message and timestamp in place.
        if (!message.isEmpty())
            plugins.put("grokbotMessage", message).put("grokbotAt", TextUtil.now());
        // With includeBot false the bot entry is left as it is. With includeBot true, a null bot
        // removes the entry.
        if (this.includeBot) {
            JSONObject bot = (JSONObject) this.bot;
            if (bot == null)
                plugins.remove("grokbotBot");
            else
                plugins.put("grokbotBot", bot);
        }
    }
    public final Object textUtil;
    public final Object message;
    public final boolean includeBot;
    public final Object bot;
}
