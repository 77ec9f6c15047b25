package app.ui;

import app.web.ApiKey;
import app.web.GrantStore;

/**
 * Who is calling the link API: an app token ("app:<id>"), or a caller of the TV itself. Callers
 * without a token (local or built in) have every scope. The second constructor makes a Grok Bot
 * reply instead.
 */
public final class BotReply {
    public final String id;
    public final String label;
    public final boolean local;
    public final ApiKey token;
    // The app id without the "app:" prefix.
    public final String appId;
    // True for a paired PC.
    public boolean pc;

    // A Grok Bot reply (second constructor): its text, its action (a CueTimeline, or null), whether
    // an action was sent that could not be run, and the language to speak it in.
    public final Object text;
    public final Object action;
    public final boolean droppedAction;
    public final Object voice;

    public BotReply(String id, String label, boolean local, ApiKey token) {
        this.id = id;
        this.label = label;
        this.local = local;
        this.token = token;
        this.appId = id.startsWith("app:") ? id.substring(4) : id;
        this.text = null;
        this.action = null;
        this.droppedAction = false;
        this.voice = null;
    }

    public BotReply(String text, Object action, boolean droppedAction, String voice) {
        this.id = null;
        this.label = null;
        this.local = false;
        this.token = null;
        this.appId = null;
        this.text = text;
        this.action = action;
        this.droppedAction = droppedAction;
        this.voice = voice;
    }

    /** A built-in caller such as "scene". */
    public static BotReply of(String name) {
        return new BotReply(name, name, false, (ApiKey) null);
    }

    public final boolean hasScope(String scope) {
        return token == null || GrantStore.scopeIndex(token.scope) >= GrantStore.scopeIndex(scope);
    }
}
