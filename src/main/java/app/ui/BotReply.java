package app.ui;

import app.web.ApiKey;
import app.web.GrantStore;

/**
 * Who is calling the link API: an app token ("app:<id>"), or a caller of the TV itself. Callers
 * without a token (local or built in) have every scope.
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

    public BotReply(String id, String label, boolean local, ApiKey token) {
        this.id = id;
        this.label = label;
        this.local = local;
        this.token = token;
        this.appId = id.startsWith("app:") ? id.substring(4) : id;
    }

    /** A built-in caller such as "scene". */
    public static BotReply of(String name) {
        return new BotReply(name, name, false, null);
    }

    public final boolean hasScope(String scope) {
        return token == null || GrantStore.scopeIndex(token.scope) >= GrantStore.scopeIndex(scope);
    }
}
