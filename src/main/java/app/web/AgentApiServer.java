/*
 * Serves the token-authenticated HTTP API that app tokens use to read the TV's state and control
 * it. handle() answers CORS preflights and the SDK script without a token. For everything else it
 * resolves the bearer token, applies a rate limit and parses the JSON body, then either keeps the
 * socket as a server-sent event stream or passes the request to route(), which dispatches by path
 * to per-area handlers. Each handler checks the caller's scope (read, notify or control) before
 * acting. Changes go through hostHandle.editConfig with a small mutation object that often reports
 * back through one-element arrays, UI work is posted to the main thread, and change events are
 * published through the server. MCP tool calls re-enter route() through mcpRoute(), so they pass
 * the same scope checks as REST calls.
 */
package app.web;

import app.config.ActionRunnable;
import app.config.HttpResponse;
import app.config.Utils;
import app.config.MultiHandler;
import app.decoder.SettingsMigrator;
import app.homeassistant.HaClient;
import app.homeassistant.LightSupport;
import player.PlaybackEngine;
import app.ui.TaskRunnable;
import app.ui.BackgroundTask;
import app.ui.CommandRunnable;
import app.ui.MultiActionHandler;
import app.ui.LinkCommandTask;
import app.ui.AskAgentRunnable;
import app.ui.TaskDispatcher;
import app.ui.ViewFocusFilter;
import app.ui.LinkService;
import app.ui.JsonPatch;
import app.ui.TaskAction;
import app.ui.TvSettings;
import app.ui.BotReply;
import app.ui.TaskCallback;
import app.ui.StationTask;
import app.ui.PlaybackItem;
import app.ui.SettingWriter3;
import app.ui.ReloadTask;
import app.ui.CastIntents;
import app.ui.LaunchIntentTask;
import app.ui.ResultCallback;
import app.ui.WeakListenerCallback;
import app.ui.SettingWriter;

import android.app.Activity;
import android.net.Uri;

import com.dorravio.home.AgentPageActivity;
import com.dorravio.home.R;
import com.dorravio.home.RadioPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves every app-token request, so its shared state (asks, streams, sceneQuestions)
 * can be touched by several request threads at once. That is why each of the three uses either an
 * explicit lock or a concurrent or synchronized collection.
 */
public final class AgentApiServer {

    /**
     * Matches a question id of exactly 16 lowercase hex digits, the form askQuestion makes from 8
     * random bytes. Any other text after /v1/ask/ fails to match and ends as a 404.
     */
    public static final java.util.regex.Pattern SHORT_PATTERN = java.util.regex.Pattern.compile("^/v1/ask/([0-9a-f]{16})$");
    /**
     * An app token id is exactly 8 lowercase hex digits. This shape selects the local-only PUT and
     * DELETE token routes in route().
     */
    public static final java.util.regex.Pattern TOKEN_PATTERN = java.util.regex.Pattern.compile("^/v1/tokens/([0-9a-f]{8})$");

    /**
     * Group 1 is the page id: a lowercase letter or digit followed by up to 39 more letters,
     * digits or dashes, so 40 characters at most. Group 2 is null for the page itself, or /badge
     * or /show. Example: /v1/pages/news-1/show gives the id news-1 and the part /show.
     */
    public static final java.util.regex.Pattern PAGE_PATTERN = java.util.regex.Pattern.compile("^/v1/pages/([a-z0-9][a-z0-9-]{0,39})(/badge|/show)?$");
    public static final java.util.regex.Pattern LAN_URL_PATTERN = java.util.regex.Pattern.compile("^http://(10\\.|192\\.168\\.|172\\.(1[6-9]|2[0-9]|3[01])\\.|100\\.(6[4-9]|[7-9][0-9]|1[01][0-9]|12[0-7])\\.)[0-9.]+(:[0-9]{1,5})?(/[^\\s]*)?$");
    /**
     * The radio actions that take no argument. volume and sleep are accepted separately in
     * radioAction because each needs a number that has to be range-checked.
     */
    public static final HashSet RADIO_ACTIONS = new HashSet(Arrays.asList("now", "play", "pause", "next", "previous", "stop"));

    /**
     * Every read and write of asks holds its lock. Waiting for an answer uses each
     * Decision's own monitor instead.
     */
    public final LinkedHashMap<String, Decision> asks = new LinkedHashMap<String, Decision>();
    /**
     * Open event-stream channels, at most 4, a limit enforced in handle(). Copy-on-write lets
     * publish() and the token-revoke loop iterate without a lock while a stream thread removes its
     * own channel in its finally block.
     */
    public final CopyOnWriteArrayList<Channel> streams = new CopyOnWriteArrayList<Channel>();
    /**
     * Scene requests that are waiting for the owner's answer on the TV, keyed by ids of the form s
     * plus 8 hex digits. The map keeps insertion order, so sceneRoute can evict the oldest entries
     * once 8 are held.
     */
    public final Map<String, JSONObject> sceneQuestions = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());
    /**
     * The server object this API hangs off. It publishes events, applies rate limits, runs MCP
     * requests, sends notices, and holds the paired PCs and the running flag that the stream loop
     * checks.
     */
    public final TextUtil host;
    /**
     * The TV-side service. Config edits, log lines, status, theme, settings options and opening
     * screens or pages all go through it.
     */
    public final LinkService hostHandle;
    /**
     * The app token store. handle() looks a token up in it on every request and marks it as used,
     * and the local-only /v1/tokens routes issue, update and revoke tokens in it.
     */
    public final GrantStore appTokens;

    /**
     * Widget item ids are 1 to 60 characters without a slash, question mark or hash. A widget page
     * reference is 1 to 40 such characters, either an index or an id, with an optional /show
     * suffix.
     */
    public static final java.util.regex.Pattern WIDGET_ITEM_PATTERN = java.util.regex.Pattern.compile("^/v1/widgets/item/([^/?#]{1,60})$");     public static final java.util.regex.Pattern WIDGET_PAGE_PATTERN = java.util.regex.Pattern.compile("^/v1/widget-pages/([^/?#]{1,40})(/show)?$");
    /**
     * Debate ids are d plus 1 to 6 digits, scene question ids are s plus 8 hex digits (the form
     * sceneRoute creates), and teletext pages are exactly three digits. These patterns carry no
     * anchors, but each is used with matches(), which requires the whole path to match.
     */
    public static final java.util.regex.Pattern DEBATE_PATTERN = java.util.regex.Pattern.compile("/v1/debate/(d[0-9]{1,6})");     public static final java.util.regex.Pattern SCENE_PATTERN = java.util.regex.Pattern.compile("/v1/scene/(s[0-9a-f]{8})");     public static final java.util.regex.Pattern TELETEXT_PATTERN = java.util.regex.Pattern.compile("/v1/teletext/([0-9]{3})");
    /**
     * Guide programme ids are p plus 1 to 6 digits. A skill path holds an id of 2 to 40 characters
     * with an optional /install. Shift queue items are q plus 1 to 6 digits.
     */
    public static final java.util.regex.Pattern GUIDE_PATTERN = java.util.regex.Pattern.compile("/v1/guide/(p[0-9]{1,6})");     public static final java.util.regex.Pattern SKILL_PATTERN = java.util.regex.Pattern.compile("/v1/skills/([a-z0-9][a-z0-9-]{1,39})(/install)?");     public static final java.util.regex.Pattern SHIFT_PATTERN = java.util.regex.Pattern.compile("/v1/shift/queue/(q[0-9]{1,6})");

    /**
     * Only stores the three collaborators. The shared maps and the stream list start empty, and
     * nothing runs until handle() is called.
     */
    public AgentApiServer(TextUtil server, LinkService host, GrantStore tokenStore) {
        this.host = server;
        this.hostHandle = host;
        this.appTokens = tokenStore;
    }

    /**
     * Rejects null and anything over 2000 characters before the regex runs, so raw request fields
     * can be passed in directly.
     */
    public static boolean isLanUrl(String url) {
        return url != null && url.length() <= 2000 && LAN_URL_PATTERN.matcher(url).matches();
    }

    public static boolean isSafeUrl(String url, boolean agentPages) {
        return url != null && url.length() <= 512 && url.indexOf(' ') < 0
                && (url.startsWith("https://") ? url.length() > 9
                    : url.startsWith("http://") && (agentPages ? url.length() > 8
                        : isLanUrl(url) || url.matches("http://(10|127|192\\.168|172\\.(1[6-9]|2\\d|3[01]))\\.[0-9.]+(:\\d+)?(/.*)?")));
    }

    /**
     * Collects up to 4 distinct LAN URLs. The urls array is read first, in order, and then the
     * single url field is put at the front if there is still room. Example: urls [A, B, A, C] and
     * url D give [D, A, B, C]. Entries that fail isLanUrl are skipped silently.
     */
    public static ArrayList collectUrls(JSONObject b) {
        ArrayList list = new ArrayList();
        JSONArray arr = b.optJSONArray("urls");
        // The size test ends the loop once 4 URLs are kept, so any later array entries are never
        // examined.
        for (int i = 0; arr != null && i < arr.length() && list.size() < 4; i++) {
            String u = arr.optString(i, "").trim();
            if (isLanUrl(u) && !list.contains(u)) {
                list.add(u);
            }
        }
        // The single url is only added when it is new and fewer than 4 URLs are held, so with four
        // array URLs already kept it is dropped.
        String one = b.optString("url", "").trim();
        if (isLanUrl(one) && !list.contains(one) && list.size() < 4) {
            list.add(0, one);
        }
        return list;
    }

    /**
     * Returns the raw value of the first name=value pair after the question mark, still
     * percent-encoded, or null. Example: ?wait=5&wait=9 gives 5 for wait. A pair without an =, or
     * with an empty name, is skipped, and a path with no query gives null.
     */
    public static String queryParam(String path, String name) {
        int q = path == null ? -1 : path.indexOf('?');
        if (q < 0) {
            return null;
        }
        for (String pair : path.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return pair.substring(eq + 1);
            }
        }
        return null;
    }

    /** Paths that app tokens may call. */
    public static boolean isAgentPath(String path) {
        // Each entry is either an exact path, a prefix, or an anchored pattern tested against the
        // path without its query, so callers have to strip the query first. The route handlers
        // still decide which methods and scopes each path accepts.
        return "/v1/state".equals(path) || "/v1/stream".equals(path) || "/v1/notify".equals(path) || "/v1/ask".equals(path)
                || SHORT_PATTERN.matcher(path).matches() || "/v1/page".equals(path) || "/v1/diagnostics".equals(path)
                || "/v1/mcp".equals(path) || "/mcp".equals(path) || "/v1/sdk/dorravio.js".equals(path)
                || "/v1/radio".equals(path) || path.startsWith("/v1/radio/") || "/v1/open".equals(path)
                || "/v1/pages".equals(path) || PAGE_PATTERN.matcher(path).matches() || path.startsWith("/v1/widgets/")
                || path.equals("/v1/widget-pages") || path.startsWith("/v1/widget-pages/") || "/v1/shift".equals(path)
                || path.startsWith("/v1/shift/") || "/v1/live".equals(path) || "/v1/skills".equals(path)
                || path.startsWith("/v1/skills/") || path.startsWith("/v1/briefing") || path.startsWith("/v1/debate")
                || path.startsWith("/v1/scene") || path.startsWith("/v1/teletext") || path.startsWith("/v1/guide")
                || path.startsWith("/v1/ha/") || "/v1/settings".equals(path) || "/v1/settings/schema".equals(path)
                || "/v1/cast".equals(path) || path.startsWith("/v1/cast/");
    }

    /**
     * Lets browser pages on any origin call the API with an Authorization header. The
     * private-network header answers browsers' preflight check for requests to a private-network
     * host, and the preflight result may be cached for 600 seconds. response.headers must be a
     * LinkedHashMap, or the cast fails.
     */
    public static void addCors(HttpResponse response) {
        Map headers = (LinkedHashMap) response.headers;
        headers.put("Access-Control-Allow-Origin", "*");
        headers.put("Access-Control-Allow-Methods", "GET, POST, PUT, PATCH, DELETE, OPTIONS");
        headers.put("Access-Control-Allow-Headers", "Authorization, Content-Type");
        headers.put("Access-Control-Allow-Private-Network", "true");
        headers.put("Access-Control-Max-Age", "600");
    }

    /**
     * Formats one server-sent event frame, ended by a blank line. data must be a single line,
     * which JSONObject.toString output is because it escapes newlines.
     */
    public static String sseEvent(String event, String data) {
        return "event: " + event + "\ndata: " + data + "\n\n";
    }

    /**
     * Whole seconds since the epoch, the unit of the page touched stamps that widgetPagesRoute
     * compares against it.
     */
    public static long nowSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Cuts the path at its first question mark, and gives back null for a null path. Example:
     * /v1/state?token=abc becomes /v1/state.
     */
    public static String stripQuery(String path) {
        int q = path == null ? -1 : path.indexOf('?');
        return q >= 0 ? path.substring(0, q) : path;
    }

    /** The app token from the Authorization header, or from ?token= on the two GET endpoints. */
    public static String bearerToken(HttpRequest request) {
        // The header is tried first. Bearer followed by a token starting with otva_ returns
        // everything after the seven characters of Bearer and its space, so Bearer otva_abc gives
        // otva_abc. The query fallback only applies to GET on the stream and state paths, which
        // suits browser EventSource clients because they cannot set headers. Every other shape
        // gives null.
        String auth = request.getHeader("Authorization").trim();
        if (auth.startsWith("Bearer otva_")) {
            return auth.substring(7).trim();
        }
        String path = stripQuery(request.path);
        if ("GET".equals(request.method) && ("/v1/stream".equals(path) || "/v1/state".equals(path))) {
            String token = queryParam(request.path, "token");
            if (token != null && token.startsWith("otva_")) {
                return token;
            }
        }
        return null;
    }

    /**
     * Dispatches by path, mostly before looking at the method. Area prefixes (widgets, widget
     * pages, home automation, cast, shift, live, skills, briefing/debate/scene, teletext and
     * guide) go to their own handlers first, and then exact paths are tried one by one. Each
     * branch checks the caller's scope and answers 403 through forbidden() when it is missing. A
     * null return means no branch matched, and both handle() and mcpRoute() turn that into a 404.
     */
    public final HttpResponse route(BotReply caller, HttpRequest request, JSONObject body)
            throws PageException, ShiftException, DebateException, IOException, JSONException {
        String method = request.method;
        String path = stripQuery(request.path);
        // The full request.path, including its query, is passed along because handlers read query
        // parameters from it. request.version is passed as the remote argument that widgetRoute
        // builds into its rate-limit key.
        if (path.startsWith("/v1/widgets/")) {
            return widgetRoute(caller, method, path, request.path, request.version, body);
        }
        if (path.equals("/v1/widget-pages") || path.startsWith("/v1/widget-pages/")) {             return widgetPagesRoute(caller, method, path, request.path, body); }
        if (path.startsWith("/v1/ha/")) {
            return haRoute(caller, method, path, request.path, body);
        }
        if ("/v1/cast".equals(path) || path.startsWith("/v1/cast/")) {
            return castRoute(caller, method, path, request, body);
        }
        if ("/v1/shift".equals(path) || path.startsWith("/v1/shift/")) {             return shiftRoute(caller, method, path, body); }
        if ("/v1/live".equals(path)) {
            return liveRoute(caller, method, body);
        }
        if ("/v1/skills".equals(path) || path.startsWith("/v1/skills/")) {             return skillsRoute(caller, method, path); }
        if (path.startsWith("/v1/briefing") || path.startsWith("/v1/debate") || path.startsWith("/v1/scene")) {             return sceneRoute(caller, method, path, body); }
        if (path.startsWith("/v1/teletext") || path.startsWith("/v1/guide")) {             return teletextGuideRoute(caller, method, path, body); }
        if ("/v1/settings".equals(path) || "/v1/settings/schema".equals(path)) {
            // The schema covers only the first six groups of SettingsRegistry.GROUPS. Each group
            // lists the settings whose category equals the group id, in registry order.
            if ("GET".equals(method) && "/v1/settings/schema".equals(path)) {
                if (!caller.hasScope("read")) {
                    return forbidden("read");
                }
                // The host's options are fetched once and reused by optionsFor for every enum
                // setting in every group.
                HashMap options = hostHandle.settingOptions();
                JSONArray sections = new JSONArray();
                String[][] all = SettingsRegistry.GROUPS;
                for (int s = 0; s < 6; s++) {
                    String[] section = all[s];
                    JSONArray fields = new JSONArray();
                    for (SettingDef field : SettingsRegistry.SETTINGS) {
                        if (!field.category.equals(section[0])) {
                            continue;
                        }
                        String type = field.type;
                        JSONObject entry = new JSONObject().put("key", field.key).put("type", type).put("label", field.label);
                        if ("enum".equals(type)) {
                            entry.put("values", new JSONArray(SettingsRegistry.optionsFor(field, options)));
                        }
                        // Numeric settings expose min and max. For string, url and secret settings
                        // the same max field is the length limit, cut to an int.
                        if ("int".equals(type) || "number".equals(type)) {
                            entry.put("min", field.min).put("max", field.max);
                        }
                        if ("string".equals(type) || "url".equals(type) || "secret".equals(type)) {
                            entry.put("maxLength", (int) field.max);
                        }
                        // Secret settings get no default key at all. The others always get one,
                        // and a missing default is sent as JSON null so the key is still present.
                        if (!"secret".equals(type)) {
                            Object def = field.defaultValue;
                            if (def == null) {
                                def = JSONObject.NULL;
                            }
                            entry.put("default", def);
                        }
                        fields.put(entry);
                    }
                    sections.put(new JSONObject().put("id", section[0]).put("label", section[1]).put("fields", fields));
                }
                return new HttpResponse(200, new JSONObject().put("version", 1).put("sections", sections));
            }
            if ("GET".equals(method)) {
                if (!caller.hasScope("read")) {
                    return forbidden("read");
                }
                // section is percent-decoded before use. A missing or empty section returns every
                // setting.
                String section = queryParam(request.path, "section");
                return new HttpResponse(200, settingsValues(section != null ? URLDecoder.decode(section, "UTF-8") : null));
            }
            if ("PATCH".equals(method)) {
                return caller.hasScope("control") ? patchSettings(body) : forbidden("control");
            }
            // On either settings path, any method other than GET or PATCH gets 405 here instead of
            // falling through to later branches.
            return new HttpResponse(405, TextUtil.errorJson("method", "GET or PATCH"));
        }
        if ("GET".equals(method) && "/v1/state".equals(path)) {
            return caller.hasScope("read") ? new HttpResponse(200, stateJson()) : forbidden("read");
        }
        if ("POST".equals(method) && "/v1/notify".equals(path)) {
            if (!caller.hasScope("notify")) {
                return forbidden("notify");
            }
            return notifyRoute(caller, body);
        }
        if ("POST".equals(method) && "/v1/ask".equals(path)) {
            return caller.hasScope("notify") ? askQuestion(caller, body) : forbidden("notify");
        }
        java.util.regex.Matcher askMatch = SHORT_PATTERN.matcher(path);
        // Long-poll for an answer. It needs notify, the same scope as asking a question.
        if ("GET".equals(method) && askMatch.matches()) {
            if (!caller.hasScope("notify")) {
                return forbidden("notify");
            }
            // wait is read from the query in seconds and clamped to 0 to 25. A missing wait
            // becomes the text null, which parseInt rejects, so the wait is 0. wait=40 becomes
            // 25000 ms.
            int wait;
            try {
                wait = Integer.parseInt(String.valueOf(queryParam(request.path, "wait")));
            } catch (NumberFormatException ignored) {
                wait = 0;
            }
            String id = askMatch.group(1);
            long deadline = Math.max(0, Math.min(25, wait)) * 1000L;
            Decision a;
            // The asks lock is held only for the lookup. The wait below runs without it, so other
            // ask traffic is not held up while a caller long-polls.
            synchronized (asks) {
                a = asks.get(id);
            }
            // App callers only see their own questions. A question from another app answers 404
            // exactly like an unknown id, while local callers can read every question.
            if (a != null && (caller.local || a.agent.equals(caller.id))) {
                awaitAnswer(a, deadline);
                // The reply is built after the wait, so it shows an answer that arrived during the
                // wait or the state after expiry.
                return new HttpResponse(200, a.toJson(System.currentTimeMillis()));
            }
            return new HttpResponse(404, TextUtil.errorJson("no_such_ask", null));
        }
        if ("/v1/page".equals(path) && ("POST".equals(method) || "DELETE".equals(method))) {
            if (!caller.hasScope("control")) {
                return forbidden("control");
            }
            // closed only says whether a page activity was showing. The close itself is posted to
            // that activity's UI thread and may finish after the reply has gone out.
            if ("DELETE".equals(method)) {
                JSONObject reply = TextUtil.okJson();
                boolean closed = true;
                Activity page = AgentPageActivity.current;
                if (page == null) {
                    closed = false;
                } else {
                    page.runOnUiThread(new ActionRunnable(1, page));
                }
                return new HttpResponse(200, reply.put("closed", closed));
            }
            // first is the head of the collected list, or an empty string when no URL qualified.
            // The whole list is handed to openPages together with the caller's label.
            ArrayList urls = collectUrls(body);
            String first = urls.isEmpty() ? "" : (String) urls.get(0);
            String error = hostHandle.openPages(caller.label, urls);
            // A not_lan_url error from openPages maps to 400, and any other error code maps to
            // 409.
            return error == null ? new HttpResponse(200, TextUtil.okJson().put("url", first).put("urls", new JSONArray(urls))) : new HttpResponse("not_lan_url".equals(error) ? 400 : 409, TextUtil.errorJson(error, "a http:// page on the LAN or tailnet, by IP address"));
        }
        if ("/v1/radio".equals(path) && ("GET".equals(method) || "POST".equals(method))) {
            // GET is answered as a now action built here and needs read. POST passes the caller's
            // own body and needs control.
            return "GET".equals(method) ? (caller.hasScope("read") ? radioAction(new JSONObject().put("action", "now")) : forbidden("read")) : (caller.hasScope("control") ? radioAction(body) : forbidden("control"));
        }
        // Methods other than GET and POST on the stations path are not handled here and end as a
        // 404.
        if ("/v1/radio/stations".equals(path)) {
            if ("GET".equals(method)) {
                return caller.hasScope("read") ? listStations() : forbidden("read");
            } else if ("POST".equals(method)) {
                return caller.hasScope("control") ? addStation(body) : forbidden("control");
            }
        }
        if (path.startsWith("/v1/radio/stations/") && "DELETE".equals(method)) {
            // 19 is the length of /v1/radio/stations/, so /v1/radio/stations/jazz removes the id
            // jazz. The id is not percent-decoded.
            return caller.hasScope("control") ? removeStation(path.substring(19)) : forbidden("control");
        }
        if ("POST".equals(method) && "/v1/open".equals(path)) {
            if (!caller.hasScope("control")) {
                return forbidden("control");
            }
            // openTarget returns null on success or an error code. On success the reply echoes the
            // target exactly as it was sent.
            String error = hostHandle.openTarget(body.optString("target", ""));
            return error == null ? new HttpResponse(200, TextUtil.okJson().put("target", body.optString("target"))) : new HttpResponse(400, TextUtil.errorJson(error, "home, radiomarchy, cinemarchy, arcade, office, skill, live, replay, teletext, guide"));
        }
        if ("GET".equals(method) && "/v1/pages".equals(path)) {
            return caller.hasScope("read") ? new HttpResponse(200, new JSONObject().put("pages", agentPages())) : forbidden("read");
        }
        // Badge updates need only notify. Every other page operation checks control first, so a
        // notify token gets 403 for show, publish and delete.
        java.util.regex.Matcher pageMatch = PAGE_PATTERN.matcher(path);
        if (pageMatch.matches()) {
            String id = pageMatch.group(1);
            String part = pageMatch.group(2);
            if ("/badge".equals(part) && "POST".equals(method)) {
                return caller.hasScope("notify") ? setBadge(body.optInt("badge", 0), id) : forbidden("notify");
            }
            if (!caller.hasScope("control")) {
                return forbidden("control");
            }
            if ("/show".equals(part) && "POST".equals(method)) {
                // The page is looked up by id in the stored agentPages list, and an unknown id
                // gives 404.
                JSONArray pages = agentPages();
                JSONObject found = null;
                for (int i = 0; i < pages.length(); i++) {
                    JSONObject p = pages.optJSONObject(i);
                    if (p != null && id.equals(p.optString("id"))) {
                        found = p;
                        break;
                    }
                }
                if (found == null) {
                    return new HttpResponse(404, TextUtil.errorJson("no_such_page", null));
                }
                String url = found.optString("url");
                String label = caller.label;
                LinkService service = hostHandle;
                String error;
                // The stored URL is checked again with the page activity's isAllowedUrl before the
                // open is posted to the main thread. If that check fails the reply is 409.
                if (!AgentPageActivity.isAllowedUrl(url)) {
                    error = "not_lan_url";
                } else {
                    LinkService.mainHandler.post(new CommandRunnable(service, url, 5));
                    service.logLine("page from " + label + ": " + Uri.parse(url).getHost());
                    error = null;
                }
                return error == null ? new HttpResponse(200, TextUtil.okJson()) : new HttpResponse(409, TextUtil.errorJson(error, null));
            }
            if (part == null && "PUT".equals(method)) {
                return publishPage(caller, id, body);
            }
            // Any other combination of part and method leaves this block and ends as a 404.
            if (part == null && "DELETE".equals(method)) {
                return deletePage(id);
            }
        }
        // Diagnostics need control, not just read; the reply includes paired PC names and their
        // last addresses.
        if ("GET".equals(method) && "/v1/diagnostics".equals(path)) {
            return caller.hasScope("control") ? new HttpResponse(200, diagnostics()) : forbidden("control");
        }
        // Both MCP paths are handed to the server's MCP handler together with this same caller
        // object.
        if ("POST".equals(method) && ("/v1/mcp".equals(path) || "/mcp".equals(path))) {
            return host.handleMcp(caller, body);
        }
        // Config and token management only answer local callers. For any other caller these
        // branches are skipped, and the request continues to the later checks or the final null.
        if (caller.local && "/v1/config".equals(path)) {
            if ("GET".equals(method)) {
                JSONObject config = TvSettings.readConfigJson(hostHandle.context);
                return new HttpResponse(200, new JSONObject().put("config", config));
            }
            if ("PUT".equals(method)) {
                JSONObject config = body.optJSONObject("config");
                if (config == null) {
                    return new HttpResponse(400, TextUtil.errorJson("bad_config", "{\"config\": {…}}"));
                }
                // The posted config object is applied through editConfig via a JsonPatch, and the
                // change is logged as a restore.
                hostHandle.editConfig(new JsonPatch(4, config)::apply);
                hostHandle.logLine("config restored from the PC");
                return new HttpResponse(200, TextUtil.okJson());
            }
        }
        if (caller.local && "/v1/tokens".equals(path)) {
            if ("GET".equals(method)) {
                // The token list is returned together with the fixed cap of 16.
                return new HttpResponse(200, new JSONObject().put("apps", appTokens
                        .toJson()).put("max", 16));
            }
            if ("POST".equals(method)) {
                // Defaults are scope read, ceiling alert, floor info and 90 days of expiry; 0 days
                // is the no-expiry value named in the hint. Example: minLevel warn with maxLevel
                // info fails with bad_level, because the floor's index is above the ceiling's.
                String name = TextUtil.clip(40, body.optString("name", ""));
                String scope = body.optString("scope", "read");
                String maxLevel = body.optString("maxLevel", "alert");
                String minLevel = body.optString("minLevel", "info");
                if (name.isEmpty()) {
                    return new HttpResponse(400, TextUtil.errorJson("bad_name", "name is required"));
                }
                if (!(GrantStore.scopeIndex(scope) >= 0)) {
                    return new HttpResponse(400, TextUtil.errorJson("bad_scope", "read, notify or control"));
                }
                if (!(GrantStore.levelIndex(maxLevel) >= 0) || !(GrantStore.levelIndex(minLevel) >= 0)
                        || GrantStore.levelIndex(minLevel) > GrantStore.levelIndex(maxLevel)) {
                    return new HttpResponse(400, TextUtil.errorJson("bad_level", "info, warn or alert; the floor not above the ceiling"));
                }
                int days = body.optInt("expireDays", 90);
                if (days < 0 || days > 3650) {
                    return new HttpResponse(400, TextUtil.errorJson("bad_expiry", "expireDays 0 (never) to 3650"));
                }
                // issueToken only takes the ceiling, so a floor other than info is set afterwards
                // with updateLevels on the new id, issued[0]. issued[1] is the token text returned
                // in this reply.
                String[] issued = appTokens.issueToken(days, System.currentTimeMillis() / 1000L,
                        name, scope, maxLevel);
                if (issued != null && !"info".equals(minLevel)) {
                    appTokens.updateLevels(issued[0], minLevel, null);
                }
                // A null from issueToken means the 16-token limit is reached or the write failed.
                if (issued == null) {
                    return new HttpResponse(409, TextUtil.errorJson("too_many_apps", "16 app tokens; revoke one"));
                }
                hostHandle.logLine("app token added: " + name + " (" + scope + ")");
                return new HttpResponse(200, new JSONObject()
                        .put("id", issued[0]).put("token", issued[1]).put("name", name)
                        .put("scope", scope).put("maxLevel", maxLevel).put("minLevel", minLevel)
                        .put("expireDays", days));
            }
        }
        java.util.regex.Matcher tokenMatcher = TOKEN_PATTERN.matcher(path);
        if (caller.local && "PUT".equals(method) && tokenMatcher.matches()) {
            // Either level may be sent on its own. Sending neither, or sending an unknown level
            // name, gives 400 before the store is touched.
            String maxLevel = body.has("maxLevel") ? body.optString("maxLevel") : null;
            String minLevel = body.has("minLevel") ? body.optString("minLevel") : null;
            if (maxLevel == null && minLevel == null
                    || maxLevel != null && GrantStore.levelIndex(maxLevel) < 0
                    || minLevel != null && GrantStore.levelIndex(minLevel) < 0) {
                return new HttpResponse(400, TextUtil.errorJson("bad_level", "maxLevel / minLevel: info, warn or alert"));
            }
            // The existence check comes first so an unknown id gives 404, separate from the 400
            // that a false updateLevels produces.
            if (appTokens.findById(tokenMatcher.group(1)) == null) {
                return new HttpResponse(404, TextUtil.errorJson("no_such_app", null));
            }
            // A false return here means the floor would end up above the ceiling or the write failed.
            if (!appTokens.updateLevels(tokenMatcher.group(1), minLevel, maxLevel)) {
                return new HttpResponse(400, TextUtil.errorJson("bad_level", "the floor is above the ceiling"));
            }
            // The entry is read again after the update, so the reply shows the levels as they are
            // now stored.
            ApiKey app = appTokens.findById(tokenMatcher.group(1));
            return new HttpResponse(200, TextUtil.okJson().put("minLevel", app.minLevel).put("maxLevel", app.maxLevel));
        }
        if (caller.local && "DELETE".equals(method) && tokenMatcher.matches()) {
            // Streams opened by this app are flagged closed before the token is revoked. Each
            // stream loop sees the flag within about a second, when its poll times out, and
            // removes itself. The flags are set even if revoke then reports that no such app
            // exists.
            String who = "app:" + tokenMatcher.group(1);
            for (Channel c : streams) {
                if (c.name.equals(who)) {
                    c.closed = true;
                }
            }
            return appTokens.revoke(tokenMatcher.group(1)) ? new HttpResponse(200,
                    TextUtil.okJson()) : new HttpResponse(404, TextUtil.errorJson("no_such_app", null));
        }
        return null;
    }

    /**
     * Builds the current value of every setting, or of one category, from the stored config. The
     * home-automation URL and token are read from preferences instead. Secrets are never returned
     * as values: each one appears in secrets as {set: true or false}. rev is the first 16 hex
     * digits of the SHA-256 of the values and secrets JSON text, a short fingerprint of that text.
     */
    public final JSONObject settingsValues(String section) throws JSONException {
        LinkService service = hostHandle;
        // The token text itself is not used here; only whether it is non-empty is kept.
        JSONObject ha = new JSONObject().put("url", LightSupport.getPref(service.context, "ha_url"))
                .put("tokenSet", !LightSupport.getPref(service.context, "ha_token").isEmpty());
        JSONObject haValues = new JSONObject().put("ha.url", ha.optString("url", ""))
                .put("ha.token", ha.optBoolean("tokenSet", false));
        JSONObject config = TvSettings.readConfigJson(service.context);
        JSONObject values = new JSONObject();
        JSONObject secrets = new JSONObject();
        for (SettingDef field : SettingsRegistry.SETTINGS) {
            if (section != null && !section.isEmpty() && !field.category.equals(section)) {
                continue;
            }
            String key = field.key;
            // set is read from haValues, which holds just the two home-automation entries, so any
            // other secret key reports as unset.
            if ("secret".equals(field.type)) {
                secrets.put(key, new JSONObject().put("set", haValues != null && haValues.optBoolean(key, false)));
                continue;
            }
            Object fallback = field.defaultValue;
            Object value;
            if (!key.startsWith("ha.")) {
                // Dotted keys walk nested objects; a stored value of the wrong type falls back to the default.
                String[] parts = key.split("\\.");
                // Example: the key radio.volume walks config.radio and reads volume from it. If
                // radio is missing, the walk stops with a null node, and raw is null.
                JSONObject node = config;
                for (int i = 0; node != null && i < parts.length - 1; i++) {
                    node = node.optJSONObject(parts[i]);
                }
                Object raw = node == null ? null : node.opt(parts[parts.length - 1]);
                if (raw == JSONObject.NULL) {
                    raw = null;
                }
                // theme is read at the top level in either of two stored shapes: an object whose
                // name field is used, or a bare string. Any other shape gives the default.
                if ("theme".equals(key)) {
                    Object theme = config.opt("theme");
                    if (theme instanceof JSONObject) {
                        value = ((JSONObject) theme).optString("name", (String) fallback);
                    } else if (theme instanceof String) {
                        value = theme;
                    } else {
                        value = fallback;
                    }
                } else if (raw == null) {
                    value = fallback;
                } else if ("number".equals(field.type)) {
                    value = raw instanceof Number ? raw : fallback;
                } else if ("int".equals(field.type)) {
                    // int settings truncate a stored number, so 7.9 reads as 7. number settings
                    // keep the number as stored, and a stored value of the wrong type gives the
                    // default.
                    value = raw instanceof Number ? (Object) ((Number) raw).intValue() : fallback;
                } else if ("bool".equals(field.type)) {
                    value = raw instanceof Boolean ? raw : fallback;
                } else {
                    // Every other type is reported as text, so a stored 5 for a string setting
                    // comes back as the string 5.
                    value = String.valueOf(raw);
                }
            } else if (haValues == null) {
                value = null;
            } else {
                value = haValues.opt(key);
            }
            // A value that is still missing falls back to the default, or to JSON null when there
            // is no default, so every listed key is present in values.
            if (value == null) {
                value = fallback == null ? JSONObject.NULL : fallback;
            }
            values.put(key, value);
        }
        JSONObject result = new JSONObject().put("values", values).put("secrets", secrets);
        String text = result.toString();
        // rev is computed before it is added to result, so it covers only values and secrets. 16
        // hex characters are 8 bytes of the digest.
        return result.put("rev", CryptoUtil.toHex(CryptoUtil.sha256(text.getBytes(StandardCharsets.UTF_8))).substring(0, 16));
    }

    /**
     * Validates all changes first with SettingsRegistry.applyChanges, so one bad value rejects the
     * whole patch with 400 before anything is written. Config-backed settings are then written in
     * a single editConfig call, and the two home-automation settings go to preferences. Finally
     * settings_changed is published with every changed key.
     */
    public final HttpResponse patchSettings(JSONObject body)
            throws PageException, ShiftException, DebateException, IOException, JSONException {
        LinkService service = hostHandle;
        LinkedHashMap changes;
        try {
            changes = SettingsRegistry.applyChanges(body, service.settingOptions());
        } catch (IllegalArgumentException e) {
            return new HttpResponse(400, TextUtil.errorJson("bad_value", e.getMessage()));
        }
        JSONArray keys = new JSONArray();
        String haUrl = null;
        boolean other = false;
        String haToken = null;
        // Changes are split here: ha.url and ha.token are pulled out, and other records whether
        // anything else changed, so editConfig is skipped when only those two were sent.
        for (Map.Entry entry : (Set<Map.Entry>) changes.entrySet()) {
            SettingDef field = (SettingDef) entry.getKey();
            keys.put(field.key);
            if ("ha.url".equals(field.key)) {
                haUrl = (String) entry.getValue();
                continue;
            }
            if ("ha.token".equals(field.key)) {
                haToken = (String) entry.getValue();
                continue;
            }
            other = true;
        }
        if (other) {
            // MultiHandler receives the whole change map, including any ha entries in it.
            service.editConfig(new MultiHandler(11, changes));
        }
        if (haUrl != null || haToken != null) {
            // The old URL is read before anything is written, so the comparison below sees the
            // previous server. Example: changing the URL to another server with no token in the
            // patch clears the token, while sending the same URL again keeps it.
            String oldUrl = LightSupport.getPref(service.context, "ha_url");
            if (haUrl != null) {
                LightSupport.setPref(service.context, "ha_url", haUrl);
                // A new server without a new token drops the old token.
                if (haToken == null && !haUrl.equals(oldUrl)) {
                    LightSupport.setPref(service.context, "ha_token", "");
                }
            }
            if (haToken != null) {
                LightSupport.setPref(service.context, "ha_token", haToken);
            }
            // The log line names what changed, for example URL and token when both were sent, or
            // just token.
            service.logLine("web settings: Home Assistant " + (haUrl != null ? "URL" : "")
                    + (haUrl != null && haToken != null ? " and " : "") + (haToken != null ? "token" : "") + " changed");
            // The config broadcast only goes out when these preferences change.
            LinkService.broadcast("config", new JSONObject());
        }
        host.publish("settings_changed", new JSONObject().put("keys", keys));
        return new HttpResponse(200, TextUtil.okJson().put("changed", keys));
    }

    /**
     * Reduces the host's status to the public state. screen is chosen in the order off,
     * screensaver, home, app, unknown, so an awake TV on the screensaver reports screensaver even
     * with an app in front. A missing screenOn counts as awake.
     */
    public final JSONObject stateJson() throws JSONException {
        LinkService service = hostHandle;
        JSONObject status = service.buildStatus();
        JSONObject state = new JSONObject();
        boolean awake = status.optBoolean("screenOn", true);
        JSONObject foreground = status.optJSONObject("foreground");
        String screen = !awake ? "off"
                : status.optBoolean("screensaver") ? "screensaver"
                : status.optBoolean("homeVisible") ? "home"
                : foreground != null ? "app" : "unknown";
        state.put("screen", screen);
        // app details are given only when screen is app; otherwise app is JSON null.
        state.put("app", foreground != null && "app".equals(screen)
                ? new JSONObject().put("package", foreground.optString("package"))
                .put("label", foreground.optString("label")) : JSONObject.NULL);
        JSONObject theme = service.getThemeJson();
        state.put("theme", theme != null ? theme.optString("name") : JSONObject.NULL);
        RadioPlayer radio = RadioPlayer.instance;
        Object nowPlaying = null;
        PlaybackEngine player;
        PlaybackItem item;
        String[] track;
        // Now playing is only filled when the radio exists, its player is playing and a current
        // station is set. The artist slot holds the station name when there is one, and the item's
        // artist otherwise.
        if (radio != null && (player = radio.player) != null && player.isPlaying()
                && RadioPlayer.instance.getCurrentStation() != null && (item = radio.getCurrentStation()) != null) {
            track = new String[] { item.title, radio.stationName != null ? radio.stationName : item.artist };
        } else {
            track = null;
        }
        if (track != null) {
            // A JSON failure here just leaves nowPlaying null, which is then sent as JSON null.
            try {
                nowPlaying = new JSONObject().put("title", track[0]).put("artist", track[1]).put("source", "radiomarchy");
            } catch (JSONException ignored) {
            }
        }
        state.put("nowPlaying", nowPlaying == null ? JSONObject.NULL : nowPlaying);
        state.put("launcherVersion", status.optString("launcherVersion"));
        // time is in whole seconds. The stream loop removes it before comparing states and puts it
        // back when it sends one.
        state.put("time", System.currentTimeMillis() / 1000L);
        return state;
    }

    /**
     * Cleans free text for display. CRLF becomes LF, tabs become spaces, and control and format
     * characters are dropped, except the zero-width joiner, which holds joined emoji together. At
     * most 40 lines and about 2000 characters are kept, then trailing whitespace and leading
     * newlines are removed. Example: two newlines, Hi, a tab, a bell character, there and a
     * newline give Hi there. Null or blank input gives an empty string.
     */
    public static String cleanText(String s) {
        if (s == null || s.trim().isEmpty()) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        // split with -1 keeps trailing empty strings, so empty lines survive as newlines until the
        // final trim.
        String[] lines = s.replace("\r\n", "\n").replace('\t', ' ').split("\n", -1);
        for (int li = 0; li < lines.length && li < 40 && b.length() < 2000; li++) {
            if (li > 0) {
                b.append('\n');
            }
            String line = lines[li];
            int i = 0;
            // Stepping by code point keeps surrogate pairs together, so a character outside the
            // basic plane is kept or dropped as a whole.
            while (i < line.length() && b.length() < 2000) {
                int cp = line.codePointAt(i);
                i += Character.charCount(cp);
                if (!Character.isISOControl(cp)
                        && (Character.getType(cp) != Character.FORMAT || cp == '\u200d')) {
                    b.appendCodePoint(cp);
                }
            }
        }
        while (b.length() > 0 && Character.isWhitespace(b.charAt(b.length() - 1))) {
            b.setLength(b.length() - 1);
        }
        while (b.length() > 0 && b.charAt(0) == '\n') {
            b.deleteCharAt(0);
        }
        return b.toString();
    }

    /**
     * Looks up the question under the asks lock, then waits outside the lock for up to millis or
     * until the question expires. An unknown id gives null. No check of who asked is made here.
     */
    public final JSONObject pollAnswer(long millis, String id) throws JSONException {
        Decision a;
        synchronized (asks) {
            a = asks.get(id);
        }
        if (a == null) {
            return null;
        }
        awaitAnswer(a, millis);
        return a.toJson(System.currentTimeMillis());
    }

    /**
     * Adds to the host's diagnostics each paired PC's name, online flag and last address, plus
     * counts for the link. via is lan, or the tunnel tag when ShiftUtil.isCarrierNat places the
     * address in the carrier-NAT range, or null when there is no address; a parse or lookup
     * failure counts as lan.
     */
    public final JSONObject diagnostics() throws JSONException {
        JSONObject diag = hostHandle.buildDiagnostics();
        if (diag == null) {
            diag = new JSONObject();
        }
        JSONArray pcs = new JSONArray();
        for (PairedClient pc : (ArrayList<PairedClient>) host.pairedClients.pairedPcs()) {
            boolean carrier = false;
            if (pc.lastAddress != null) {
                try {
                    // For an IP literal, InetAddress.getByName only parses the text and makes no
                    // network lookup.
                    if (ShiftUtil.isCarrierNat(InetAddress.getByName(pc.lastAddress))) {
                        carrier = true;
                    }
                } catch (Exception ignored) {
                }
            }
            pcs.put(new JSONObject().put("name", pc.name).put("online", host.isOnline(pc.id))
                    .put("lastAddress", pc.lastAddress != null ? pc.lastAddress : JSONObject.NULL)
                    .put("via", pc.lastAddress == null ? JSONObject.NULL
                            : (Object) (carrier ? "tailscale" : "lan")));
        }
        diag.put("pcs", pcs);
        JSONObject link = new JSONObject()
                .put("pcs", host.pairedClients.pairedPcs().size())
                .put("events", host.events.size()).put("streams", streams.size());
        int tokenCount;
        // The grants count is read while holding the store's monitor. pendingQuestions() takes the
        // asks lock itself, so it is called without holding that lock.
        synchronized (appTokens) {
            tokenCount = appTokens.grants.size();
        }
        diag.put("link", link.put("appTokens", tokenCount).put("pendingQuestions",
                pendingQuestions().size()));
        return diag;
    }

    /**
     * Adds or replaces an agent page tile in config, with the id checked again against the same
     * rule as PAGE_PATTERN. name is clipped to 32 characters and icon to 2, since one emoji can
     * take two chars, and badge is clamped to 0 to 999. The upserter sets locked[0] when the
     * 200-page limit would be passed, which gives 409.
     */
    public final HttpResponse publishPage(BotReply caller, String id, JSONObject body)
            throws PageException, ShiftException, DebateException, IOException, JSONException {
        if (!id.matches("[a-z0-9][a-z0-9-]{0,39}")) {
            return new HttpResponse(400, TextUtil.errorJson("bad_id", "a-z, 0-9, dashes"));
        }
        String name = TextUtil.clip(32, body.optString("name", ""));
        String url = body.optString("url", "").trim();
        if (name.isEmpty()) {
            return new HttpResponse(400, TextUtil.errorJson("bad_name", "name is required"));
        }
        if (!isLanUrl(url)) {
            return new HttpResponse(400, TextUtil.errorJson("not_lan_url", "http:// to a LAN or tailnet IP address"));
        }
        String icon = TextUtil.clip(2, body.optString("icon", ""));
        int badge = Math.max(0, Math.min(999, body.optInt("badge", 0)));
        // One-element arrays let the edit object report results back out of editConfig.
        boolean[] locked = new boolean[] { false };
        AgentPageUpserter edit = new AgentPageUpserter(id, locked, name, url, icon, badge, caller);
        LinkService service = hostHandle;
        service.editConfig(edit);
        if (locked[0]) {
            return new HttpResponse(409, TextUtil.errorJson("too_many_pages", "200 pages; remove one"));
        }
        service.logLine("page published by " + caller.label + ": " + id);
        // The home screen's app row shows the tile.
        LinkService.broadcast("banners", new JSONObject());
        return new HttpResponse(200, TextUtil.okJson().put("id", id));
    }

    /**
     * Removes the page with a Remover, and found[0], set by it, decides between 200 and 404. The
     * banners broadcast goes out in both cases.
     */
    public final HttpResponse deletePage(String id)
            throws PageException, ShiftException, DebateException, IOException, JSONException {
        boolean[] found = new boolean[] { false };
        Remover un = new Remover(1, id, found);
        hostHandle.editConfig(un);
        LinkService.broadcast("banners", new JSONObject());
        return found[0] ? new HttpResponse(200, TextUtil.okJson()) : new HttpResponse(404, TextUtil.errorJson("no_such_page", null));
    }

    /**
     * Clamps the badge before storing it, so 1500 is stored and returned as 999, and -3 as 0.
     * found[0] decides between 200 and 404.
     */
    public final HttpResponse setBadge(int badge, String id)
            throws PageException, ShiftException, DebateException, IOException, JSONException {
        boolean[] found = new boolean[] { false };
        int v = Math.max(0, Math.min(999, badge));
        TaskCallback set = new TaskCallback(v, id, found);
        hostHandle.editConfig(set);
        LinkService.broadcast("banners", new JSONObject());
        return found[0] ? new HttpResponse(200, TextUtil.okJson().put("badge", v)) : new HttpResponse(404, TextUtil.errorJson("no_such_page", null));
    }

    /**
     * GET returns the live board snapshot and needs read. POST needs notify, updates this agent's
     * status on the board and publishes a live event naming the agent.
     */
    public final HttpResponse liveRoute(BotReply caller, String method, JSONObject body) throws JSONException {
        if ("GET".equals(method)) {
            return caller.hasScope("read") ? new HttpResponse(200, AgentBoard.INSTANCE.snapshot(60, System.currentTimeMillis())) : forbidden("read");
        }
        if (!"POST".equals(method)) {
            return new HttpResponse(405, TextUtil.errorJson("bad_method", null));
        }
        if (!caller.hasScope("notify")) {
            return forbidden("notify");
        }
        // A preview that is present and not null must pass sanitizePreview, or the request gets
        // 400. An explicit null passes on inside the body.
        if (body.has("preview") && !org.json.JSONObject.NULL.equals(body.opt("preview"))
                && AgentBoard.sanitizePreview(body.optJSONObject("preview")) == null) {
            return new HttpResponse(400, TextUtil.errorJson("bad_preview",
                    "{kind: image, url} (https or LAN), {kind: diff | text, text}, {kind: chart, points}"));
        }
        // Local callers may name themselves through from, clipped to 40 characters. App tokens are
        // always named by their label, and an empty name becomes PC.
        String from = caller.local ? TextUtil.clip(40, body.optString("from", "")) : caller.label;
        JSONObject state = AgentBoard.INSTANCE.updateStatus(System.currentTimeMillis(),
                from.isEmpty() ? "PC" : from, body);
        host.publish("live", new JSONObject().put("agent", state.optString("agent")));
        return new HttpResponse(200, TextUtil.okJson().put("now", state));
    }

    /**
     * name is clipped to 40 characters and is required. The URL and logo are handed to
     * StationTask, which reports bad_url or too_many through error[0] and the new id through
     * newId[0].
     */
    public final HttpResponse addStation(JSONObject body)
            throws PageException, ShiftException, DebateException, IOException, JSONException {
        String name = TextUtil.clip(40, body.optString("name", ""));
        String url = body.optString("url", "").trim();
        String logo = body.optString("logo", "").trim();
        if (name.isEmpty()) {
            return new HttpResponse(400, TextUtil.errorJson("bad_name", "1 to 40 characters"));
        }
        String[] newId = new String[1];
        String[] error = new String[1];
        StationTask add = new StationTask(url, error, name, logo, newId);
        hostHandle.editConfig(add);
        if ("bad_url".equals(error[0])) {
            return new HttpResponse(400, TextUtil.errorJson("bad_url", "https://, or http:// on the LAN (or allow http streams on the TV)"));
        }
        if ("too_many".equals(error[0])) {
            return new HttpResponse(409, TextUtil.errorJson("too_many", "200 stations"));
        }
        return new HttpResponse(200, TextUtil.okJson().put("id", newId[0]).put("name", name));
    }

    /**
     * The built-in station cannot be removed. Other ids go to a Remover whose found flag decides
     * between 200 and 404.
     */
    public final HttpResponse removeStation(String id)
            throws PageException, ShiftException, DebateException, IOException, JSONException {
        if ("omarchy".equals(id)) {
            return new HttpResponse(400, TextUtil.errorJson("built_in", "Omarchy Radio stays"));
        }
        boolean[] found = new boolean[1];
        Remover un = new Remover(0, id, found);
        hostHandle.editConfig(un);
        return found[0] ? new HttpResponse(200, TextUtil.okJson().put("removed", id))
                : new HttpResponse(404, TextUtil.errorJson("no_such_station", id));
    }

    /**
     * The built-in station is listed first, then each stored station with its id, name, url and
     * fav. Non-object entries are skipped, and a missing fav reads as false.
     */
    public final HttpResponse listStations() throws JSONException {
        JSONObject radio = TvSettings.readConfigJson(hostHandle.context).optJSONObject("radio");
        JSONArray stations = radio != null ? radio.optJSONArray("stations") : null;
        JSONArray out = new JSONArray().put(Utils.pairJson("id", "omarchy", "name", "Omarchy Radio").put("url", "https://radio.omarchy.org"));
        for (int i = 0; stations != null && i < stations.length(); i++) {
            JSONObject s = stations.optJSONObject(i);
            if (s != null) {
                out.put(new JSONObject().put("id", s.optString("id")).put("name", s.optString("name"))
                        .put("url", s.optString("url")).put("fav", s.optBoolean("fav")));
            }
        }
        return new HttpResponse(200, new JSONObject().put("stations", out));
    }

    /**
     * Validates the action and its number, copies the known fields into a command, posts it to the
     * main thread, and waits for a reply in results[0]. Examples: volume 150, or a volume action
     * without volume, gives 400. sleep without minutes reads -1 and gives 400, while sleep 0 is
     * accepted.
     */
    public final HttpResponse radioAction(JSONObject body) throws JSONException {
        String action = body.optString("action", "");
        if (!RADIO_ACTIONS.contains(action) && !"volume".equals(action) && !"sleep".equals(action)) {
            return new HttpResponse(400, TextUtil.errorJson("bad_action", "now, play, pause, next, previous, stop, volume, sleep"));
        }
        if ("volume".equals(action) && (!body.has("volume") || body.optInt("volume", -1) < 0 || body.optInt("volume", -1) > 100)) {
            return new HttpResponse(400, TextUtil.errorJson("bad_volume", "0-100"));
        }
        if ("sleep".equals(action) && (body.optInt("minutes", -1) < 0 || body.optInt("minutes", -1) > 240)) {
            return new HttpResponse(400, TextUtil.errorJson("bad_minutes", "0-240"));
        }
        // station, volume and minutes are copied whenever they are present, even for actions that
        // do not use them. station is clipped to 512 characters.
        JSONObject cmd = Utils.singleEntryJson("action", action);
        if (body.has("station")) {
            cmd.put("station", TextUtil.clip(512, body.optString("station", "")));
        }
        if (body.has("volume")) {
            cmd.put("volume", body.optInt("volume"));
        }
        if (body.has("minutes")) {
            cmd.put("minutes", body.optInt("minutes"));
        }
        LinkService service = hostHandle;
        String command = cmd.optString("action", "");
        JSONObject[] results = { null };
        // The radio runs on the main thread; wait up to 3 s for its reply.
        CountDownLatch latch = new CountDownLatch(1);
        LinkService.mainHandler.post(new TaskRunnable(service, command, cmd, results, latch, 4));
        try {
            // If the latch times out, results[0] is still null and the reply is 409. A reply that
            // arrives later is not used.
            latch.await(3L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        service.logLine("radio " + command);
        JSONObject result = results[0];
        // A reply carrying an error key is passed on as a 404.
        if (result != null && result.has("error")) {
            return new HttpResponse(404, result);
        }
        return result == null ? new HttpResponse(409, TextUtil.errorJson("no_radio", "Radiomarchy is not available")) : new HttpResponse(200, result);
    }

    /**
     * Works on a copy of the body, so the caller's object is not changed. For app tokens the
     * sender is forced to the token's label and the level is fitted between the token's floor and
     * ceiling. Local callers pass through unchanged.
     */
    public final HttpResponse notifyRoute(BotReply caller, JSONObject body) throws JSONException {
        JSONObject toShow = new JSONObject(body.toString());
        boolean capped = false;
        if (!caller.local) {
            toShow.put("from", caller.label);
            ApiKey grant = caller.token;
            String cap = grant != null ? grant.maxLevel : "alert";
            // An unknown level counts as info. Example with floor warn: level info is dropped, and
            // the reply is still 200, with filtered true.
            String level = toShow.optString("level", "info");
            if (GrantStore.levelIndex(level) < 0) {
                level = "info";
            }
            ApiKey keyObj = caller.token;
            String floor = keyObj != null ? keyObj.minLevel : "info";
            if (GrantStore.levelIndex(level) < GrantStore.levelIndex(floor)) {
                hostHandle.logLine("notify from " + caller.label + " (" + level + ", below its floor " + floor + ")");
                return new HttpResponse(200, TextUtil.okJson().put("shown", false).put("deferred", false).put("filtered", true));
            }
            // Above the ceiling, the level is lowered to the ceiling and speaking is removed.
            // Example with ceiling warn: alert becomes warn, and the 200 reply gains capped: warn.
            if (GrantStore.levelIndex(level) > GrantStore.levelIndex(cap)) {
                toShow.put("level", cap);
                toShow.remove("speak");
                capped = true;
            }
        }
        HttpResponse result = host.sendNotify(toShow);
        // The sender's reply body is parsed again so the capped field can be added. Replies other
        // than 200 are returned as they are.
        if (capped && result.status == 200) {
            return new HttpResponse(200, new JSONObject(new String(result.body, StandardCharsets.UTF_8)).put("capped", toShow.optString("level")));
        }
        return result;
    }

    /**
     * Registers a question for the TV and returns its record at once. The answer is fetched by
     * polling GET /v1/ask/{id}, or through the ask_answer event that publish() routes to the
     * asking app.
     */
    public final HttpResponse askQuestion(BotReply caller, JSONObject body) throws JSONException {
        String question = TextUtil.clip(200, body.optString("question", "").replace('\n', ' '));
        if (question.isEmpty()) {
            return new HttpResponse(400, TextUtil.errorJson("bad_ask", "question is required"));
        }
        // Up to 4 distinct, non-empty choices of at most 24 characters each are kept, in the order
        // given.
        ArrayList choices = new ArrayList();
        JSONArray given = body.optJSONArray("choices");
        for (int i = 0; given != null && i < given.length() && choices.size() < 4; i++) {
            String c = TextUtil.clip(24, given.optString(i, ""));
            if (!c.isEmpty() && !choices.contains(c)) {
                choices.add(c);
            }
        }
        // A non-empty risk line runs the choices through ViewFocusFilter(3). It also turns the
        // fallback pair into Deny and On the PC instead of Yes and No.
        String scary = TextUtil.clip(60, body.optString("risk", "").replace('\n', ' '));
        if (!scary.isEmpty()) {
            choices.removeIf(new ViewFocusFilter(3));
        }
        if (choices.isEmpty()) {
            choices.add(scary.isEmpty() ? "Yes" : "Deny");
            choices.add(scary.isEmpty() ? "No" : "On the PC");
        }
        // timeout is in seconds, clamped to 10 to 300 with a default of 120. So 5 becomes 10, and
        // expiresAt is then now plus 10000 ms.
        int timeout = Math.max(10, Math.min(300, body.optInt("timeout", 120)));
        String from = caller.local ? TextUtil.clip(40, body.optString("from", "")) : caller.label;
        from = from.isEmpty() ? "PC" : from;
        long now = System.currentTimeMillis();
        // A bad preview fails with 400 before any question is stored. A good preview is placed on
        // the live board.
        if (body.has("preview")) {
            JSONObject preview = AgentBoard.sanitizePreview(body.optJSONObject("preview"));
            if (preview == null) {
                return new HttpResponse(400, TextUtil.errorJson("bad_preview", "{kind: image, url}, {kind: diff | text, text}, {kind: chart, points}"));
            }
            AgentBoard.INSTANCE.updateStatus(now, from, new JSONObject().put("preview", preview));
        }
        Decision capture;
        String id;
        long expiresAt;
        synchronized (asks) {
            // Questions that expired more than 10 minutes ago are dropped first, so a finished
            // question stays readable for 10 minutes after it expires.
            Iterator<Decision> it2 = asks.values().iterator();
            while (it2.hasNext()) {
                Decision a = it2.next();
                if (a.expiresAt + 10 * 60 * 1000L < now) {
                    it2.remove();
                }
            }
            // At most 4 questions may be pending at once. The count and the insert happen under
            // one lock, so two requests cannot both take the last slot.
            int pending = 0;
            for (Decision a : asks.values()) {
                if ("pending".equals(a.stateAt(now))) {
                    pending++;
                }
            }
            if (pending >= 4) {
                return new HttpResponse(429, TextUtil.errorJson("busy", "4 questions are already waiting on the TV"));
            }
            // 8 random bytes give the 16 hex digit id that SHORT_PATTERN expects.
            id = CryptoUtil.toHex(CryptoUtil.randomBytes(8));
            expiresAt = timeout * 1000L + now;
            capture = new Decision(id, caller.id, from, question, choices, expiresAt);
            capture.detail = cleanText(body.optString("detail", ""));
            capture.title = scary;
            asks.put(id, capture);
        }
        AgentBoard board = AgentBoard.INSTANCE;
        // Under the board's lock, this agent's board entry is pointed at the question: mode holds
        // the id and accent the question text. An ask event is also added.
        synchronized (board) {
            DeviceState status = board.agent(now, from);
            status.mode = id == null ? "" : id;
            status.accent = TextUtil.clip(200, question);
            status.updatedAt = now;
            board.addEvent(now, from, "ask", question);
        }
        String detail = capture.detail;
        String risk = capture.title;
        LinkService service = hostHandle;
        String error;
        // With agent alerts turned off on the TV, the question is closed on the board with a dash
        // as the answer, removed from asks, and refused with 403. Otherwise the prompt and a
        // spoken line are posted to the main thread.
        if (!TvSettings.loadCached(service.context).agentAlert) {
            error = "ask_off";
        } else {
            String spoken = service.context.getString(R.string.bot_ask, from, question);
            LinkService.mainHandler.post(new AskAgentRunnable(service, from, id, question, choices, expiresAt, detail, risk, spoken));
            service.logLine("question from ".concat(from));
            error = null;
        }
        if (error != null) {
            board.answerWaiting(id, "\u2014", now);
            synchronized (asks) {
                asks.remove(id);
            }
            return new HttpResponse(403, TextUtil.errorJson(error,
                    "turn on agent alerts on the TV (Settings > Grok Bot & AI > AI agent alerts while you watch)"));
        }
        // speak sends say, as one line clipped to 300 characters, to the ticker. When say is
        // empty, the name followed by the question is sent instead.
        if (body.optBoolean("speak")) {
            String say = TextUtil.clip(300, body.optString("say", "").replace('\n', ' ').trim());
            hostHandle.sendTicker(say.isEmpty() ? from + ". " + question : say);
        }
        return new HttpResponse(200, capture.toJson(now));
    }

    /**
     * Handles the widget grid. types and list are reads, POST on item creates a widget, and
     * /v1/widgets/item/{id} deletes, edits or moves one. Layout fields need control, content
     * fields only notify, and edits are rate-limited per remote key and widget. remote is the
     * value that route passes in from request.version.
     */
    public final HttpResponse widgetRoute(BotReply caller, String method, String path, String fullPath, String remote, JSONObject body)
            throws ShiftException, DebateException, IOException, JSONException {
        // The type catalogue and the limits are fixed values; nothing is read from config for this
        // reply.
        if ("GET".equals(method) && "/v1/widgets/types".equals(path)) {
            if (!caller.hasScope("read")) {
                return forbidden("read");
            }
            JSONObject types = new JSONObject();
            types.put("lines", WidgetValidator.describe("{lines: [{label \u226416, value \u226464, tone?: up|down}] \u22648}"));
            types.put("stat",
                    WidgetValidator.describe("{value \u226416, unit? \u22648, label? \u226432, delta? \u226416, trend?: up|down|flat}"));
            types.put("text", WidgetValidator.describe("{text: plain text \u22641024 chars, \u226430 lines}"));
            types.put("image",
                    WidgetValidator.describe("{url: https:// or LAN http://, PNG/JPEG \u2264512 KB, fit?: cover|contain}"));
            types.put("chart", WidgetValidator.describe("{points: [numbers] 1-120, kind?: spark|bars, label?, unit?}"));
            types.put("page", WidgetValidator.describe("{url: http:// to a LAN or tailnet IP address}"));
            types.put("shortcuts",
                    WidgetValidator.describe("{items: [{id, label, icon?, action: {type: app|view|pc, \u2026}}] \u226416}"));
            types.put("homeassistant.scenes",
                    WidgetValidator.describe("{items: \"all\" | [scene.x | script.x | {entity, label?, icon?, confirm?}] \u226448, columns? 1-6}"));
            types.put("homeassistant.entities",
                    WidgetValidator.describe("{items: [entity ids or {entity, label?}] \u226448, columns? 1-6}"));
            types.put("radio", WidgetValidator.describe("{} (the radio mini player)"));
            types.put("qr", WidgetValidator.describe("{preset: \"skill\"} or {url: https:// / LAN http://, label?}"));
            return new HttpResponse(200, new JSONObject().put("grid", new JSONObject().put("cols", 12).put("rows", 6))
                    .put("types", types)
                    .put("limits", new JSONObject().put("perPage", 64).put("total", 2000).put("dataBytes", 16384)
                            .put("pages", 1000)));
        }
        if ("GET".equals(method) && "/v1/widgets/list".equals(path)) {
            if (!caller.hasScope("read")) {
                return forbidden("read");
            }
            // page defaults to 0 when it is absent or empty. A value that is not a number gives
            // 400.
            String pageParam = queryParam(fullPath, "page");
            int page;
            if (pageParam == null || pageParam.isEmpty()) {
                page = 0;
            } else {
                try {
                    page = Integer.parseInt(pageParam);
                } catch (NumberFormatException e) {
                    return new HttpResponse(400, TextUtil.errorJson("bad_page", "page: a number"));
                }
            }
            JSONObject config = TvSettings.readConfigJson(hostHandle.context);
            JSONArray all = config.optJSONArray("widgets") != null
                    ? config.optJSONArray("widgets") : new JSONArray();
            JSONObject link = config.optJSONObject("link");
            JSONArray panes = link != null ? link.optJSONArray("panes") : null;
            // Panes pushed by the PC show up as read-only widgets in the free space of page 1.
            JSONArray virtual = new JSONArray();
            if (panes != null) {
                // placed starts as a copy of the stored widgets and grows with each pane, so later
                // panes avoid earlier ones. Each pane first tries a free slot 3 wide and 2 high on
                // page 1, then one 2 by 1. Once neither is free, the remaining panes are left out.
                JSONArray placed = new JSONArray();
                for (int i = 0; i < all.length(); i++) {
                    placed.put(all.get(i));
                }
                for (int i = 0; i < panes.length(); i++) {
                    JSONObject pane = panes.optJSONObject(i);
                    if (pane != null) {
                        int h = 2;
                        int[] slot = WidgetValidator.findFreeSlot(placed, 1, 3, 2, null);
                        if (slot == null) {
                            slot = WidgetValidator.findFreeSlot(placed, 1, 2, 1, null);
                        }
                        if (slot == null) {
                            break;
                        }
                        // If the 3 by 2 area is free at the found slot, the pane gets w 3 and h 2.
                        // Otherwise it takes the fallback size, w 2 and h 1.
                        int w = WidgetValidator.isAreaFree(1, slot[0], slot[1], 3, 2, null, placed) ? 3 : 2;
                        if (w != 3) {
                            h = 1;
                        }
                        // Virtual widget ids are pane: followed by the pane id, and the item
                        // routes refuse that prefix. ttl defaults to 180, and missing lines become
                        // an empty list.
                        JSONObject widget = new JSONObject().put("id", "pane:" + pane.optString("id"))
                                .put("type", "lines").put("page", 1).put("x", slot[0]).put("y", slot[1]).put("w", w)
                                .put("h", h).put("title", pane.optString("title"))
                                .put("icon", pane.optString("icon", "")).put("ttl", pane.optInt("ttl", 180))
                                .put("data", new JSONObject().put("lines",
                                        pane.optJSONArray("lines") != null ? pane.optJSONArray("lines") : new JSONArray()))
                                .put("owner", "pc").put("virtual", true);
                        if (pane.has("at")) {
                            widget.put("updatedAt", pane.optLong("at"));
                        }
                        placed.put(widget);
                        virtual.put(widget);
                    }
                }
            }
            JSONArray onPage = WidgetValidator.widgetsOnPage(all, page);
            // The virtual panes are added to the reply for page 0 as well as page 1.
            if (page == 0 || page == 1) {
                for (int i = 0; i < virtual.length(); i++) {
                    onPage.put(virtual.get(i));
                }
            }
            JSONObject reply = new JSONObject()
                    .put("widgets", onPage)
                    .put("grid", new JSONObject().put("cols", 12).put("rows", 6));
            // free is only given for a page number above 0. It is counted with the stored widgets,
            // plus the panes when the page is 1.
            if (page > 0) {
                JSONArray withPanes = new JSONArray();
                for (int i = 0; i < all.length(); i++) {
                    withPanes.put(all.get(i));
                }
                if (page == 1) {
                    for (int i = 0; i < virtual.length(); i++) {
                        withPanes.put(virtual.get(i));
                    }
                }
                reply.put("page", page).put("free", WidgetValidator.freeSlots(withPanes, page, 1, 1, null));
            }
            return new HttpResponse(200, reply);
        }
        if ("POST".equals(method) && "/v1/widgets/item".equals(path)) {
            if (!caller.hasScope("control")) {
                return forbidden("control");
            }
            // Creating a widget needs control. The new widget is returned through runWidgetAction
            // under the created key.
            return runWidgetAction(new ShiftCommand(body, caller, 3), "created");
        }
        java.util.regex.Matcher in = WIDGET_ITEM_PATTERN.matcher(path);
        if (!in.matches()) {
            return new HttpResponse(404, TextUtil.errorJson("not_found", null));
        }
        final String id = in.group(1);
        // Pane widgets exist only in the list reply, built from link.panes, so they cannot be
        // changed or deleted here.
        if (id.startsWith("pane:")) {
            return new HttpResponse(409, TextUtil.errorJson("pane_widget", "a pane pushed by the PC (PUT /v1/widgets): change it there"));
        }
        if ("DELETE".equals(method)) {
            if (!caller.hasScope("control")) {
                return forbidden("control");
            }
            return runWidgetAction(new SettingWriter3(18, id), "deleted");
        }
        if (!"PATCH".equals(method) && !"PUT".equals(method)) {
            return new HttpResponse(405, TextUtil.errorJson("bad_method", null));
        }
        if (body.has("type")) {
            return new HttpResponse(400, TextUtil.errorJson("bad_type", "the type cannot change: delete and create"));
        }
        // Any layout key makes the edit a move that needs control; content keys alone need notify.
        // Example: {x: 2} needs control, while {title: Hi} needs notify.
        boolean layoutChange = body.has("page") || body.has("x") || body.has("y") || body.has("w") || body.has("h");
        if (!caller.hasScope(layoutChange ? "control" : "notify")) {
            return forbidden(layoutChange ? "control" : "notify");
        }
        // At most 4 changes a second per remote key and widget. checkRate returns a positive wait
        // when the limit is passed.
        String rateKey = remote + "|widget:" + id;
        if (host.checkRate(4, 1000L, rateKey) > 0L) {
            return new HttpResponse(429, TextUtil.errorJson("rate_limited", "4 changes a second per widget"));
        }
        // Both flags go to WidgetUpdater. A body with neither kind of key still runs and is
        // reported as updated.
        boolean contentChange = body.has("title") || body.has("icon") || body.has("ttl") || body.has("data");
        return runWidgetAction(new WidgetUpdater(body, layoutChange, id, contentChange),
                layoutChange ? "moved" : "updated");
    }

    /**
     * Lists the skill catalogue with the installed state, asks the owner on the TV to install a
     * skill, or removes one. An install request returns at once with asked true, and the decision
     * is made on the TV.
     */
    public final HttpResponse skillsRoute(BotReply caller, String method, String path)
            throws ShiftException, DebateException, IOException, JSONException {
        LinkService service = hostHandle;
        if ("GET".equals(method) && "/v1/skills".equals(path)) {
            if (!caller.hasScope("read")) {
                return forbidden("read");
            }
            JSONArray catalog = new JSONArray();
            // loadSkills returns a TreeMap, so the catalogue comes out in key order.
            for (JSONObject s : (Collection<JSONObject>) ((TreeMap) LinkService.loadSkills(service.context)).values()) {
                catalog.put(new JSONObject().put("id", s.optString("id"))
                        .put("name", s.optString("name")).put("author", s.optString("author"))
                        .put("version", s.optString("version")).put("description", s.optString("description"))
                        .put("permissions", s.optJSONArray("permissions")));
            }
            JSONObject installed = TvSettings.readConfigJson(service.context).optJSONObject("skills");
            return new HttpResponse(200, new JSONObject()
                    .put("catalog", catalog)
                    .put("installed", installed != null ? installed : new JSONObject()));
        }
        java.util.regex.Matcher m = SKILL_PATTERN.matcher(path);
        if (!m.matches()) {
            return new HttpResponse(404, TextUtil.errorJson("not_found", null));
        }
        if (!caller.hasScope("control")) {
            return forbidden("control");
        }
        String skillId = m.group(1);
        // Install needs the /install suffix and a skill that is in the catalogue. Unknown ids give
        // 404 before anything is posted.
        if ("POST".equals(method) && m.group(2) != null) {
            if (!((TreeMap) LinkService.loadSkills(service.context)).containsKey(skillId)) {
                return new HttpResponse(404, TextUtil.errorJson("no_such_skill", skillId));
            }
            LinkService.mainHandler.post(new CommandRunnable(service, skillId, 7));
            return new HttpResponse(200, TextUtil.okJson().put("asked", true)
                    .put("message", "the owner answers on the TV; check GET /v1/skills"));
        }
        // DELETE only works on the bare skill path. A PageException from the edit keeps its own
        // status and error code.
        if ("DELETE".equals(method) && m.group(2) == null) {
            final String id = skillId;
            JSONObject[] removed = new JSONObject[1];
            try {
                service.editConfig(new ReloadTask(7, removed, id));
            } catch (PageException e) {
                return new HttpResponse(e.statusCode, TextUtil.errorJson(e.errorCode, e.getMessage()));
            }
            host.publish("widgets_changed", Utils.pairJson("op", "skill", "id", id));
            return new HttpResponse(200, TextUtil.okJson().put("removed", id));
        }
        return new HttpResponse(405, TextUtil.errorJson("bad_method", null));
    }

    /**
     * Serves the shift state and queue, and runs start, end, log and queue through one editConfig
     * call that leaves its result in out[0]. start and end need control, and log and queue need
     * notify.
     */
    public final HttpResponse shiftRoute(BotReply caller, String method, String path, JSONObject body)
            throws PageException, DebateException, IOException, JSONException {
        LinkService service = hostHandle;
        if ("GET".equals(method) && "/v1/shift".equals(path)) {
            return caller.hasScope("read") ? new HttpResponse(200, ShiftUtil.stateJson(TvSettings.readConfigJson(service.context), System.currentTimeMillis())) : forbidden("read");
        }
        java.util.regex.Matcher q = SHIFT_PATTERN.matcher(path);
        // Queue items are read straight from config. A missing item becomes a ShiftException,
        // caught just below, which gives 404.
        if ("GET".equals(method) && q.matches()) {
            if (!caller.hasScope("notify")) {
                return forbidden("notify");
            }
            try {
                JSONObject config = TvSettings.readConfigJson(service.context);
                String qid = q.group(1);
                JSONObject item = ShiftUtil.findQueued(qid, config);
                if (item == null) {
                    throw new ShiftException("no_such_item", 404, qid);
                }
                return new HttpResponse(200, item);
            } catch (ShiftException e) {
                return new HttpResponse(e.status, TextUtil.errorJson(e.code, e.getMessage()));
            }
        }
        // Every write is a POST; any other method on a path not handled above gives 404.
        if (!"POST".equals(method)) {
            return new HttpResponse(404, TextUtil.errorJson("not_found", null));
        }
        String scope = "control";
        Object action;
        String op;
        switch (path) {
            case "/v1/shift/start":
                action = new ShiftCommand(body, caller, 0);
                op = "started";
                break;
            case "/v1/shift/end":
                scope = "control";
                action = new SettingsMigrator(28);
                op = "ended";
                break;
            case "/v1/shift/log":
                scope = "notify";
                action = new ShiftCommand(caller, body, 1);
                op = "log";
                break;
            case "/v1/shift/queue":
                scope = "notify";
                action = new ShiftCommand(caller, body, 2);
                op = "queued";
                break;
            default:
                return new HttpResponse(404, TextUtil.errorJson("not_found", null));
        }
        // The scope check runs after the path switch, so an unknown path is 404 rather than 403.
        if (!caller.hasScope(scope)) {
            return forbidden(scope);
        }
        JSONObject[] out = new JSONObject[1];
        try {
            service.editConfig(new ReloadTask(8, out, action));
        } catch (ShiftException e) {
            return new HttpResponse(e.status, TextUtil.errorJson(e.code, e.getMessage()));
        }
        // After the edit, the change is published, a refresh is posted to the main thread, and log
        // and queue entries are added to the live board. The reply key is shift for start and end,
        // and item otherwise.
        host.publish("shift_changed", Utils.singleEntryJson("op", op));
        LinkService.mainHandler.post(new BackgroundTask(service, 11));
        if ("log".equals(op)) {
            AgentBoard.INSTANCE.addEvent(System.currentTimeMillis(), caller.label, out[0].optString("level"), out[0].optString("text"));
        } else if ("queued".equals(op)) {
            AgentBoard.INSTANCE.addEvent(System.currentTimeMillis(), caller.label, "queued", out[0].optString("title"));
        }
        boolean isShift = "started".equals(op) || "ended".equals(op);
        return new HttpResponse(200, TextUtil.okJson().put(isShift ? "shift" : "item", out[0]));
    }

    /**
     * Handles the briefing, debates and scenes. from is the local caller's own name or the app's
     * label, with PC when empty. A DebateException from any step becomes a reply with its own
     * status and code, and paths that match no case get 404.
     */
    public final HttpResponse sceneRoute(BotReply caller, String method, String path, JSONObject body)
            throws PageException, ShiftException, IOException, JSONException {
        long now = System.currentTimeMillis();
        String from = caller.local ? TextUtil.clip(40, body.optString("from", "")) : caller.label;
        from = from.isEmpty() ? "PC" : from;
        LinkService service = hostHandle;
        try {
            switch (path) {
                case "/v1/briefing": {
                    // GET returns the stored briefing or {state: none}. Any other method stores a
                    // new briefing, which needs notify.
                    if ("GET".equals(method)) {
                        if (!caller.hasScope("read")) {
                            return forbidden("read");
                        }
                        JSONObject b = TvSettings.readConfigJson(service.context).optJSONObject("briefing");
                        return new HttpResponse(200, b == null ? new JSONObject().put("state", "none") : b);
                    }
                    if (!caller.hasScope("notify")) {
                        return forbidden("notify");
                    }
                    final JSONObject[] out = new JSONObject[1];
                    service.editConfig(new ScheduleCommand(2, now, from, body, out));
                    AgentBoard.INSTANCE.addEvent(now, from, "info", "prepared the morning briefing");
                    LinkService.mainHandler.post(new BackgroundTask(service, 11));
                    return new HttpResponse(200, TextUtil.okJson().put("briefing", out[0]));
                }
                // Showing needs control and a stored briefing; with none stored the reply is 409.
                case "/v1/briefing/show": {
                    if (!caller.hasScope("control")) {
                        return forbidden("control");
                    }
                    JSONObject b = TvSettings.readConfigJson(service.context).optJSONObject("briefing");
                    if (b == null) {
                        return new HttpResponse(409, TextUtil.errorJson("no_briefing", "set one first"));
                    }
                    LinkService.mainHandler.post(new LinkCommandTask(service, "briefing", ""));
                    return new HttpResponse(200, TextUtil.okJson());
                }
                case "/v1/debate": {
                    if (!"POST".equals(method)) {
                        return new HttpResponse(405, TextUtil.errorJson("bad_method", null));
                    }
                    if (!caller.hasScope("notify")) {
                        return forbidden("notify");
                    }
                    JSONObject d = Debates.openDebate(now, from, body);
                    AgentBoard.INSTANCE.addEvent(now, from, "info", "debate: " + d.optString("topic"));
                    LinkService.mainHandler.post(new LinkCommandTask(service, "debate", d.optString("id")));
                    host.publish("debate", new JSONObject().put("id", d.optString("id")).put("op", "start"));
                    return new HttpResponse(200, TextUtil.okJson().put("debate", d));
                }
                // This path reaches sceneRoute because /v1/scenes starts with /v1/scene.
                case "/v1/scenes": {
                    if (!caller.hasScope("read")) {
                        return forbidden("read");
                    }
                    JSONObject sc = TvSettings.readConfigJson(service.context).optJSONObject("scenes");
                    return new HttpResponse(200, new JSONObject().put("scenes", sc == null ? new JSONObject() : sc));
                }
                case "/v1/scene/run":
                case "/v1/scene/save": {
                    if (!"POST".equals(method)) {
                        return new HttpResponse(405, TextUtil.errorJson("bad_method", null));
                    }
                    if (!caller.hasScope("control")) {
                        return forbidden("control");
                    }
                    // run needs a name only when one is given, while save always needs one. run
                    // with a name and no steps replays the stored scene at once. run with steps,
                    // or save, goes to the owner as a question.
                    boolean save = path.endsWith("/save");
                    boolean needsName = body.has("name") || save;
                    String given = needsName ? body.optString("name") : null;
                    String name = needsName ? TextUtil.clip(40, given == null ? "" : given) : "";
                    if (needsName && name.isEmpty()) {
                        throw new DebateException("bad_name", 400, "name: 1 to 40 characters");
                    }
                    if (!save && !body.has("steps")) {
                        JSONObject sc = TvSettings.readConfigJson(service.context).optJSONObject("scenes");
                        JSONObject scene = sc == null ? null : sc.optJSONObject(name);
                        if (scene == null) {
                            throw new DebateException("no_such_scene", 404, name);
                        }
                        JSONArray steps = scene.getJSONArray("steps");
                        AgentBoard.INSTANCE.addEvent(now, from, "status", "scene: ".concat(name));
                        JSONObject reply = TextUtil.okJson().put("ran", name);
                        return new HttpResponse(200, reply.put("results", runSteps(steps)));
                    }
                    // New or saved scenes wait for the owner's answer on the TV.
                    JSONArray steps = Debates.validateSteps(body.optJSONArray("steps"));
                    // s plus 8 hex digits matches SCENE_PATTERN. Before the new question is added,
                    // the oldest ones are evicted until fewer than 8 remain.
                    String sid = "s" + CryptoUtil.toHex(CryptoUtil.randomBytes(4));
                    while (sceneQuestions.size() >= 8) {
                        sceneQuestions.remove(sceneQuestions.keySet().iterator().next());
                    }
                    sceneQuestions.put(sid, new JSONObject().put("id", sid).put("name", name)
                            .put("steps", steps).put("save", save).put("by", from)
                            .put("state", "pending").put("at", now));
                    LinkService.mainHandler.post(new TaskDispatcher(service, sid, from, name, steps, save, 0));
                    return new HttpResponse(200, TextUtil.okJson().put("asked", true).put("id", sid)
                            .put("message", "the owner answers on the TV; check GET /v1/scene/" + sid));
                }
                default: {
                    java.util.regex.Matcher sq = SCENE_PATTERN.matcher(path);
                    // Reading a scene question needs control, the same scope that asking one
                    // needs.
                    if (sq.matches() && "GET".equals(method)) {
                        if (!caller.hasScope("control")) {
                            return forbidden("control");
                        }
                        JSONObject q = sceneQuestions.get(sq.group(1));
                        return q == null ? new HttpResponse(404, TextUtil.errorJson("no_such_scene_question", sq.group(1))) : new HttpResponse(200, q);
                    }
                    // GET reads a debate, and any other method posts this caller's answer; both
                    // need notify.
                    java.util.regex.Matcher dq = DEBATE_PATTERN.matcher(path);
                    if (dq.matches()) {
                        if (!caller.hasScope("notify")) {
                            return forbidden("notify");
                        }
                        if ("GET".equals(method)) {
                            return new HttpResponse(200, Debates.getDebate(dq.group(1)));
                        }
                        JSONObject a = Debates.answerDebate(dq.group(1), from, body, now);
                        AgentBoard.INSTANCE.addEvent(now, from, "info", "answered the debate");
                        host.publish("debate", new JSONObject().put("id", a.optString("id")).put("op", "post"));
                        return new HttpResponse(200, TextUtil.okJson().put("debate", a));
                    }
                }
            }
        } catch (DebateException e) {
            return errorResponse(e);
        }
        return new HttpResponse(404, TextUtil.errorJson("not_found", null));
    }

    /** The MCP tools: name, description and the JSON schema of the arguments. */
    public static JSONArray mcpTools() throws JSONException {
        // Twelve tools, and callTool handles each of these names. The schemas list property types
        // only, without a required list.
        JSONArray tools = new JSONArray();
        tools.put(mcpTool("tv_notify", "Show a notice on the TV (level info, warn or alert; speak also says it)",
                "title", "string", "text", "string", "level", "string", "speak", "boolean"));
        tools.put(mcpTool("tv_open", "Open a screen: home, radiomarchy, cinemarchy, arcade, office, skill, live, replay, teletext, guide",
                "target", "string"));
        tools.put(mcpTool("tv_send_key", "Press a remote key: up, down, left, right, ok, back, home, play_pause, play, pause, next, previous",
                "key", "string"));
        tools.put(mcpTool("tv_screensaver", "Start (on) or leave (off) the screensaver", "action", "string"));
        tools.put(mcpTool("tv_radio", "Radio: now, play (station), pause, next, previous, stop, volume (0-100), sleep (minutes 0-240)",
                "action", "string", "station", "string", "volume", "integer", "minutes", "integer"));
        tools.put(mcpTool("tv_launch_app", "Open an installed app by package or by its name", "package", "string", "name", "string"));
        tools.put(mcpTool("tv_set_theme", "Switch the TV's theme", "name", "string"));
        tools.put(mcpTool("tv_page_show", "Show a widget page (number, id or name)", "page", "string"));
        tools.put(mcpTool("tv_ha_run", "Home Assistant: run a scene or script, or toggle an entity", "entity", "string", "service", "string"));
        tools.put(mcpTool("tv_teletext_publish", "Publish a teletext page 101-899 (title, lines of {text, color})",
                "page", "integer", "title", "string", "lines", "array"));
        tools.put(mcpTool("tv_widget_update", "Change a widget's content (title, icon, ttl, data)",
                "id", "string", "title", "string", "icon", "string", "ttl", "integer", "data", "object"));
        tools.put(mcpTool("tv_widget_move", "Move or resize a widget on the 12x6 grid",
                "id", "string", "page", "integer", "x", "integer", "y", "integer", "w", "integer", "h", "integer"));
        return tools;
    }

    /** One tool entry; fields holds name/type pairs of its arguments. */
    public static JSONObject mcpTool(String name, String description, String... fields) throws JSONException {
        // A trailing name without a type is ignored. Example: (level, string, speak, boolean)
        // gives the properties level and speak with those types.
        JSONObject properties = new JSONObject();
        for (int i = 0; i + 1 < fields.length; i += 2) {
            properties.put(fields[i], new JSONObject().put("type", fields[i + 1]));
        }
        return new JSONObject().put("name", name).put("description", description)
                .put("inputSchema", new JSONObject().put("type", "object").put("properties", properties));
    }

    /**
     * Runs one MCP tool as the caller, through the same routes and scope checks as the REST API.
     * Returns null for an unknown tool.
     */
    public final HttpResponse callTool(BotReply caller, String name, JSONObject args)
            throws PageException, ShiftException, DebateException, IOException, JSONException {
        // Most tools become a request through mcpRoute. Key presses, the screensaver and app
        // launch act directly and check control themselves.
        LinkService service = hostHandle;
        switch (name) {
            case "tv_notify":
                return mcpRoute(caller, "POST", "/v1/notify", args);
            case "tv_open":
                return mcpRoute(caller, "POST", "/v1/open", args);
            case "tv_radio":
                return mcpRoute(caller, "POST", "/v1/radio", args);
            case "tv_set_theme":
                // The theme name is sent as a one-key settings patch, so it needs control and goes
                // through the settings validation.
                return mcpRoute(caller, "PATCH", "/v1/settings", new JSONObject().put("theme", args.optString("name", "")));
            case "tv_page_show":
                // page is percent-encoded into the path, and the widget-pages handler decodes it
                // again.
                return mcpRoute(caller, "POST", "/v1/widget-pages/" + Uri.encode(args.optString("page", "")) + "/show", args);
            case "tv_ha_run":
                return mcpRoute(caller, "POST", "/v1/ha/run",
                        new JSONObject().put("entity_id", args.optString("entity", args.optString("entity_id", ""))));
            case "tv_teletext_publish":
                // A page that is not exactly three digits fails TELETEXT_PATTERN and ends as 404.
                // For example, page 7 gives /v1/teletext/7.
                return mcpRoute(caller, "PUT", "/v1/teletext/" + args.optInt("page", 0), args);
            case "tv_widget_update":
            case "tv_widget_move": {
                // Each tool carries only its own fields, so update stays a content change (notify)
                // and move a layout change (control).
                String[] keys = "tv_widget_move".equals(name) ? new String[] { "page", "x", "y", "w", "h" }
                        : new String[] { "title", "icon", "ttl", "data" };
                JSONObject change = new JSONObject();
                for (String key : keys) {
                    if (args.has(key)) change.put(key, args.get(key));
                }
                return mcpRoute(caller, "PATCH", "/v1/widgets/item/" + Uri.encode(args.optString("id", "")), change);
            }
            case "tv_send_key": {
                if (!caller.hasScope("control")) {
                    return forbidden("control");
                }
                String key = args.optString("key", "").toLowerCase(java.util.Locale.ROOT);
                // Media keys need no accessibility service; they go straight to the audio manager.
                int media = "play_pause".equals(key) ? android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                        : "play".equals(key) ? android.view.KeyEvent.KEYCODE_MEDIA_PLAY
                        : "pause".equals(key) ? android.view.KeyEvent.KEYCODE_MEDIA_PAUSE
                        : "next".equals(key) ? android.view.KeyEvent.KEYCODE_MEDIA_NEXT
                        : "previous".equals(key) ? android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS : 0;
                if (media != 0) {
                    // Down and up as a pair, so the media session sees one press.
                    android.media.AudioManager am = (android.media.AudioManager) service.context.getSystemService(android.content.Context.AUDIO_SERVICE);
                    am.dispatchMediaKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, media));
                    am.dispatchMediaKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, media));
                    return new HttpResponse(200, TextUtil.okJson().put("key", key));
                }
                // enter and center are aliases for ok, and an unknown key gives 400.
                int action = "up".equals(key) ? android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_DPAD_UP
                        : "down".equals(key) ? android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_DPAD_DOWN
                        : "left".equals(key) ? android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_DPAD_LEFT
                        : "right".equals(key) ? android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_DPAD_RIGHT
                        : "ok".equals(key) || "enter".equals(key) || "center".equals(key) ? android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_DPAD_CENTER
                        : "back".equals(key) ? android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK
                        : "home".equals(key) ? android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME : -1;
                if (action < 0) {
                    return new HttpResponse(400, TextUtil.errorJson("bad_key", "up, down, left, right, ok, back, home, play_pause, play, pause, next, previous"));
                }
                // Navigation keys go through the remote's accessibility service, which the owner
                // switches on in the Remote menu.
                com.dorravio.home.OmarchyRemote remote = com.dorravio.home.OmarchyRemote.instance;
                if (remote == null || !remote.performGlobalAction(action)) {
                    return new HttpResponse(409, TextUtil.errorJson("remote_off", "turn on the remote service on the TV"));
                }
                return new HttpResponse(200, TextUtil.okJson().put("key", key));
            }
            case "tv_screensaver": {
                if (!caller.hasScope("control")) {
                    return forbidden("control");
                }
                // Any action other than off starts the screensaver preview activity, so a missing
                // action means on.
                String action = args.optString("action", "on");
                if ("off".equals(action)) {
                    // The screensaver leaves when the home screen comes to the front.
                    service.openTarget("home");
                } else {
                    service.context.startActivity(new android.content.Intent(service.context, com.dorravio.home.ScreensaverPreviewActivity.class)
                            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                service.logLine("screensaver " + action + " by " + caller.label);
                return new HttpResponse(200, TextUtil.okJson().put("screensaver", !"off".equals(action)));
            }
            case "tv_launch_app": {
                if (!caller.hasScope("control")) {
                    return forbidden("control");
                }
                // A package wins over a name. The name is matched case-insensitively against
                // installed app labels, and the first match is taken. The leanback launch intent
                // is tried before the ordinary one, and with neither the reply is 404.
                String pkg = args.optString("package", "");
                String label = args.optString("name", "").trim();
                if (pkg.isEmpty() && !label.isEmpty()) {
                    JSONArray apps = service.listApps();
                    for (int i = 0; i < apps.length(); i++) {
                        if (label.equalsIgnoreCase(apps.getJSONObject(i).optString("label"))) {
                            pkg = apps.getJSONObject(i).optString("package");
                            break;
                        }
                    }
                }
                android.content.pm.PackageManager pm = service.context.getPackageManager();
                android.content.Intent launch = pkg.isEmpty() ? null : pm.getLeanbackLaunchIntentForPackage(pkg);
                if (launch == null && !pkg.isEmpty()) {
                    launch = pm.getLaunchIntentForPackage(pkg);
                }
                if (launch == null) {
                    return new HttpResponse(404, TextUtil.errorJson("no_such_app", TextUtil.clip(80, pkg.isEmpty() ? label : pkg)));
                }
                service.context.startActivity(launch.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
                service.logLine("app " + pkg + " opened by " + caller.label);
                return new HttpResponse(200, TextUtil.okJson().put("package", pkg));
            }
            default:
                return null;
        }
    }

    /** A tool's request through route(); the caller's id stands in for the remote address. */
    public final HttpResponse mcpRoute(BotReply caller, String method, String path, JSONObject body)
            throws PageException, ShiftException, DebateException, IOException, JSONException {
        // No headers or body bytes are set on the request. A null route result becomes 404 here,
        // just as it does in handle().
        HttpRequest request = new HttpRequest();
        request.method = method;
        request.path = path;
        request.version = caller.id;
        HttpResponse response = route(caller, request, body);
        return response != null ? response : new HttpResponse(404, TextUtil.errorJson("not_found", null));
    }

    /**
     * Runs scene steps in order as the scene caller, each through the MCP handler as a JSON-RPC
     * tools/call request numbered from 1. A failed step does not stop the rest. ok is true when
     * the reply holds a result without isError. The error text is the first content text, or else
     * the raw reply, clipped to 200 characters.
     */
    public final JSONArray runSteps(JSONArray steps)
            throws PageException, ShiftException, DebateException, IOException, JSONException {
        JSONArray results = new JSONArray();
        BotReply api = BotReply.of("scene");
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.getJSONObject(i);
            JSONObject req = Utils.singleEntryJson("jsonrpc", "2.0")
                    .put("id", i + 1).put("method", "tools/call")
                    .put("params", new JSONObject().put("name", step.getString("tool"))
                            .put("arguments", step.optJSONObject("args")));
            HttpResponse res = host.handleMcp(api, req);
            JSONObject result = new JSONObject(new String(res.body, StandardCharsets.UTF_8))
                    .optJSONObject("result");
            boolean ok = result != null && !result.optBoolean("isError");
            JSONObject one = new JSONObject().put("step", Debates.describeStep(step)).put("ok", ok);
            if (!ok) {
                JSONArray content = result == null ? null : result.optJSONArray("content");
                one.put("error", TextUtil.clip(200, content != null && content.length() > 0 ? content.optJSONObject(0).optString("text") : new String(res.body, StandardCharsets.UTF_8)));
            }
            results.put(one);
        }
        return results;
    }

    public final JSONArray agentPages() {
        // A missing agentPages entry in config reads as an empty array.
        JSONArray arr = TvSettings.readConfigJson(hostHandle.context).optJSONArray("agentPages");
        return arr == null ? new JSONArray() : arr;
    }

    /**
     * Takes a snapshot under the asks lock, so callers can use the list without holding that lock.
     */
    public final ArrayList pendingQuestions() {
        long now = System.currentTimeMillis();
        ArrayList list = new ArrayList();
        synchronized (asks) {
            for (Decision a : asks.values()) {
                if ("pending".equals(a.stateAt(now))) {
                    list.add(a);
                }
            }
        }
        return list;
    }

    /** Waits until the question is answered, the wait runs out or the question expires. */
    public static void awaitAnswer(Decision a, long waitMillis) {
        // The deadline is the earlier of the wait's end and the question's expiry. Example:
        // waiting 25000 ms on a question that expires in 10 s waits at most 10 s, and a wait of 0
        // returns at once.
        long deadline = Math.min(System.currentTimeMillis() + waitMillis, a.expiresAt);
        synchronized (a) {
            // The loop recomputes the time left after every wake-up, so early wake-ups don't cut
            // the wait short. The answering side has to call notify on the same Decision for
            // this to wake before the deadline.
            while (a.answer == null) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    a.wait(left);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early and restores the flag for the caller.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    /** Queues notify and ask_answer events on the open streams; answers go only to the asking app. */
    public final void publish(String event, JSONObject data) {
        if (streams.isEmpty() || !"notify".equals(event) && !"ask_answer".equals(event)) {
            return;
        }
        // For an answer, focus is the asking app's id. An unknown question gives an empty focus,
        // which matches no stream name, so the event is dropped. For notify, focus stays null and
        // every stream gets the event.
        String focus = null;
        if ("ask_answer".equals(event)) {
            synchronized (asks) {
                Decision a = asks.get(data.optString("id"));
                focus = a != null ? a.agent : "";
            }
        }
        String frame = sseEvent(event, data.toString());
        for (Channel c : streams) {
            if (focus == null || focus.equals(c.name)) {
                // The frame is queued for the stream loop, which writes it on its next pass.
                c.queue.offer(frame);
            }
        }
    }

    public static HttpResponse errorResponse(DebateException e) {
        return new HttpResponse(e.status, TextUtil.errorJson(e.code, e.getMessage()));
    }

    /**
     * Answers 403 with the code scope and names the scope that was missing.
     */
    public static HttpResponse forbidden(String scope) {
        return new HttpResponse(403, TextUtil.errorJson("scope", "this app token cannot do that (needs " + scope + ")"));
    }

    /**
     * Reads the list of widget pages or the current page, and creates, shows, updates or deletes
     * pages. Everything except the reads needs control. Each change runs through saveWidgetPages
     * and, when it succeeds, answers with the page's index and name read back from config.
     */
    public final HttpResponse widgetPagesRoute(BotReply caller, String method, String path, String fullPath, JSONObject body)
            throws ShiftException, DebateException, IOException, JSONException {
        if ("GET".equals(method) && ("/v1/widget-pages".equals(path) || "/v1/widget-pages/current".equals(path))) {
            if (!caller.hasScope("read")) {
                return forbidden("read");
            }
            JSONObject config = TvSettings.readConfigJson(hostHandle.context);
            // Index 0 is the classic home screen, named Home with the id home; widget pages start
            // at 1.
            int current = PageLayout.pageCounter;
            JSONObject now = new JSONObject()
                    .put("index", current)
                    .put("name", current == 0 ? "Home" : PageLayout.getPageName(current, config))
                    .put("id", current == 0 ? "home"
                            : PageLayout.findPageEntry(current, config) != null
                            ? PageLayout.findPageEntry(current, config).optString("id", "") : "")
                    .put("total", PageLayout.getPageCount(config)).put("classicHome", current == 0);
            if ("/v1/widget-pages/current".equals(path)) {
                return new HttpResponse(200, now);
            }
            // Work on a copy without empty pages untouched for a day.
            JSONObject work = new JSONObject(config.toString());
            long at = nowSeconds();
            // Runs from the last page down to page 2, so removing a page does not shift the pages
            // still to be checked, and page 1 always stays. Example: page 3, empty and touched
            // 90000 s ago, is left out of the list; touched 3600 s ago, it stays.
            for (int i = PageLayout.getPageCount(work); i >= 2; i--) {
                JSONArray ws = work.optJSONArray("widgets");
                if ((ws == null ? 0 : WidgetValidator.countOnPage(ws, i)) > 0) {
                    continue;
                }
                JSONObject meta = PageLayout.findPageEntry(i, work);
                long touched = meta != null ? meta.optLong("touched", 0) : 0;
                if (at - touched < 86400) {
                    continue;
                }
                try {
                    PageLayout.removePage(work, i, null);
                } catch (PageException ignored) {
                }
            }
            JSONArray pages = new JSONArray();
            int total = PageLayout.getPageCount(work);
            for (int i = 1; i <= total; i++) {
                JSONObject meta = PageLayout.findPageEntry(i, work);
                JSONObject p = new JSONObject()
                        .put("index", i)
                        .put("id", meta != null ? meta.optString("id", "") : i == 1 ? "home" : "")
                        .put("name", PageLayout.getPageName(i, work));
                JSONArray ws = work.optJSONArray("widgets");
                p.put("widgets", ws == null ? 0 : WidgetValidator.countOnPage(ws, i))
                        .put("hidden", meta != null && meta.optBoolean("hidden"))
                        .put("rotate", meta != null && meta.optBoolean("rotate"));
                pages.put(p);
            }
            // total is counted from the stored config, so it can be larger than the number of
            // pages listed.
            return new HttpResponse(200, new JSONObject().put("pages", pages)
                    .put("total", PageLayout.getPageCount(config)).put("current", now));
        }
        if (!caller.hasScope("control")) {
            return forbidden("control");
        }
        if ("POST".equals(method) && "/v1/widget-pages".equals(path)) {
            final int[] idx = new int[1];
            HttpResponse bad = saveWidgetPages(new Enqueuer(body, idx));
            return bad == null ? widgetPageResult(idx[0], "created") : bad;
        }
        java.util.regex.Matcher pm = WIDGET_PAGE_PATTERN.matcher(path);
        if (!pm.matches()) {
            return new HttpResponse(404, TextUtil.errorJson("not_found", null));
        }
        // The reference is percent-decoded. Then 1 to 4 digits are taken as a page index, and
        // anything else as an id or name. Example: 3 is index 3, while news is looked up as text.
        String raw = URLDecoder.decode(pm.group(1), "UTF-8");
        final Object ref = raw.matches("\\d{1,4}") ? (Object) Integer.parseInt(raw) : raw;
        if (pm.group(2) != null) {
            if (!"POST".equals(method)) {
                return new HttpResponse(405, TextUtil.errorJson("bad_method", null));
            }
            final int[] idx = new int[1];
            HttpResponse bad = saveWidgetPages(new TaskAction(ref, raw, idx, 2));
            return bad == null ? widgetPageResult(idx[0], "shown") : bad;
        }
        if ("PATCH".equals(method) || "PUT".equals(method)) {
            final int[] idx = new int[1];
            HttpResponse bad = saveWidgetPages(new MultiActionHandler(ref, body, raw, idx, 3));
            return bad == null ? widgetPageResult(idx[0], "updated") : bad;
        }
        if ("DELETE".equals(method)) {
            // Widgets on a deleted page go to moveWidgetsTo from the body, or else to the moveTo
            // query value, which is passed on without decoding. moved[0] reports how many widgets
            // were moved.
            final Object moveTo = body.has("moveWidgetsTo") ? body.opt("moveWidgetsTo") : queryParam(fullPath, "moveTo");
            final int[] moved = new int[1];
            HttpResponse bad = saveWidgetPages(new TaskAction(moved, ref, moveTo, 3));
            if (bad == null) {
                bad = new HttpResponse(200, TextUtil.okJson().put("deleted", true).put("movedWidgets", moved[0]));
            }
            return bad;
        }
        return new HttpResponse(405, TextUtil.errorJson("bad_method", null));
    }

    /**
     * Returns null on success, or a ready reply with the PageException's own status and code.
     * widgets_changed is only published after a successful save.
     */
    public final HttpResponse saveWidgetPages(PageMutation action) throws ShiftException, DebateException, IOException, JSONException {
        try {
            hostHandle.editConfig(new MultiHandler(12, action));
        } catch (PageException e) {
            return new HttpResponse(e.statusCode, TextUtil.errorJson(e.errorCode, e.getMessage()));
        }
        host.publish("widgets_changed", Utils.singleEntryJson("op", "pages"));
        return null;
    }

    /**
     * Reads config again, so the returned name reflects the change that was just saved.
     */
    public final HttpResponse widgetPageResult(int idx, String op) throws JSONException {
        JSONObject config = TvSettings.readConfigJson(hostHandle.context);
        return new HttpResponse(200, TextUtil.okJson().put(op, true).put("index", idx)
                .put("name", PageLayout.getPageName(idx, config)));
    }

    /**
     * Runs one widget edit in config and returns the widget it left in out[0], or JSON null when
     * there is none. A layout conflict adds the exception's free slots to the error body. The
     * change event carries the widget's id and page, with page 1 when the page is missing.
     */
    public final HttpResponse runWidgetAction(ArrayAction action, String op) throws ShiftException, DebateException, IOException, JSONException {
        final JSONObject[] out = new JSONObject[1];
        try {
            hostHandle.editConfig(new ReloadTask(9, out, action));
        } catch (PageException e) {
            JSONObject err = TextUtil.errorJson(e.errorCode, e.getMessage());
            if (e.conflicts != null) {
                err.put("free", e.conflicts);
            }
            return new HttpResponse(e.statusCode, err);
        }
        if (out[0] != null) {
            host.publish("widgets_changed", Utils.singleEntryJson("op", op)
                    .put("id", out[0].optString("id")).put("page", out[0].optInt("page", 1)));
        }
        return new HttpResponse(200, TextUtil.okJson().put(op, true).put("widget",
                out[0] == null ? JSONObject.NULL : (Object) out[0]));
    }

    /**
     * The home-automation bridge: status, entity search and running an entity. Errors use codes
     * prefixed with ha_, where not_configured gives 409, read_only 400, and other failures 502.
     */
    public final HttpResponse haRoute(BotReply caller, String method, String path, String fullPath, JSONObject body) throws JSONException {
        String query = "";
        LinkService service = hostHandle;
        // Status always answers 200. An unconfigured bridge, or a failed probe, is reported as
        // reachable false, with the error code added when the probe fails. host carries only the
        // host name of the configured URL.
        if ("GET".equals(method) && "/v1/ha/status".equals(path)) {
            if (!caller.hasScope("read")) {
                return forbidden("read");
            }
            HaClient ha = HaClient.fromContext(service.context);
            String url = ha.baseUrl;
            JSONObject status = new JSONObject();
            try {
                status.put("configured", ha.isConfigured());
                String hostName;
                try {
                    hostName = !url.isEmpty() ? new URL(url).getHost() : "";
                } catch (Exception e) {
                    hostName = "";
                }
                status.put("host", hostName);
                if (!ha.isConfigured()) {
                    status.put("reachable", false);
                } else {
                    try {
                        JSONObject config = new JSONObject(LightSupport.request("GET", url + "/api/config", null, ha.token, 3000));
                        status.put("reachable", true).put("version", config.optString("version", ""));
                    } catch (Exception e) {
                        status.put("reachable", false).put("error", HaClient.errorCode(e));
                    }
                }
            } catch (Exception ignored) {
            }
            return new HttpResponse(200, status);
        }
        if ("GET".equals(method) && "/v1/ha/states".equals(path)) {
            if (!caller.hasScope("read")) {
                return forbidden("read");
            }
            String domain = queryParam(fullPath, "domain");
            String q = queryParam(fullPath, "q");
            // An empty domain searches every domain, while a given domain must be 1 to 32
            // lowercase letters or underscores. q is clipped to 64 characters.
            if (domain != null && !domain.isEmpty() && !domain.matches("[a-z_]{1,32}")) {
                return new HttpResponse(400, TextUtil.errorJson("bad_domain", "e.g. scene"));
            }
            try {
                JSONObject reply = new JSONObject();
                if (domain == null) {
                    domain = "";
                }
                if (q != null) {
                    query = TextUtil.clip(64, q);
                }
                HaClient ha = HaClient.fromContext(service.context);
                if (!ha.isConfigured()) {
                    // Failures are passed on as exceptions whose message is the reason code. An
                    // exception without a message reads as unreachable.
                    throw new Exception("not_configured");
                }
                JSONArray entities;
                try {
                    entities = ha.searchStates(domain, 200, query);
                } catch (Exception e) {
                    throw new Exception(HaClient.errorCode(e));
                }
                return new HttpResponse(200, reply.put("entities", entities));
            } catch (Exception e) {
                String reason = e.getMessage() == null ? "unreachable" : e.getMessage();
                int code = "not_configured".equals(reason) ? 409 : 502;
                return new HttpResponse(code, TextUtil.errorJson("ha_" + reason, "Home Assistant"));
            }
        }
        if ("POST".equals(method) && "/v1/ha/run".equals(path)) {
            if (!caller.hasScope("control")) {
                return forbidden("control");
            }
            String entityId = body.optString("entity_id", "");
            String error = HaClient.fromContext(service.context).callService(entityId);
            if (error == null) {
                service.logLine("Home Assistant: " + entityId + " run by " + caller.label);
                return new HttpResponse(200, TextUtil.okJson().put("entity_id", entityId));
            }
            int code = "read_only".equals(error) ? 400 : "not_configured".equals(error) ? 409 : 502;
            return new HttpResponse(code, TextUtil.errorJson("ha_".concat(error), "Home Assistant"));
        }
        return new HttpResponse(404, TextUtil.errorJson("not_found", null));
    }

    /**
     * Casting to the TV, while the owner has it on (config cast.enabled): PUT /v1/cast/file stores
     * the body in the cast cache under its SHA-256; POST /v1/cast starts a cast request (url,
     * youtube, video, audio, image, text); POST /v1/cast/control plays, pauses, stops or seeks the
     * cast on show.
     */
    public final HttpResponse castRoute(BotReply caller, String method, String path, HttpRequest request, JSONObject body)
            throws IOException, JSONException {
        // Every cast path needs control and the cast setting turned on. A CastException carries
        // its own status and code into the reply.
        if (!caller.hasScope("control")) {
            return forbidden("control");
        }
        LinkService service = hostHandle;
        if (!TvSettings.loadCached(service.context).castEnabled) {
            return new HttpResponse(403, TextUtil.errorJson("cast_off", "turn on casting on the TV"));
        }
        try {
            if ("PUT".equals(method) && "/v1/cast/file".equals(path)) {
                byte[] data = request.bodyBytes;
                if (data == null || data.length == 0) {
                    throw new CastException("bad_cast", 400, "the file is the request body");
                }
                File dir = CastIntents.castCacheDir(service.context);
                dir.mkdirs();
                // The file name is the hex SHA-256 of the bytes, so uploading the same bytes twice
                // lands on the same file.
                String name = CryptoUtil.toHex(CryptoUtil.sha256(data));
                // Written under a dot name first, which the cache pruning treats as a temp file.
                File temp = new File(dir, "." + name);
                try (java.io.FileOutputStream out = new java.io.FileOutputStream(temp)) {
                    out.write(data);
                }
                File file = new File(dir, name);
                // If the rename fails, the temp copy is deleted and the IOException leaves the
                // route, which handle() turns into 400.
                if (!temp.renameTo(file)) {
                    temp.delete();
                    throw new IOException("cannot store the file");
                }
                // The newest file is kept while the others are pruned.
                synchronized (host.lock) {
                    host.active = true;
                    host.label = name;
                }
                LinkService.executor.execute(new BackgroundTask(service, 0));
                return new HttpResponse(200, TextUtil.okJson().put("file", name).put("size", data.length));
            }
            if ("POST".equals(method) && "/v1/cast/control".equals(path)) {
                String[] control = CastRequest.parseControl(body);
                // With no id in the request, the id is taken from the cast activity reference when
                // one is held; with neither the reply is 409. An empty position becomes -1.
                String id = control[1].isEmpty() && CastIntents.activityRef.get() != null
                        ? ((ResultCallback) CastIntents.activityRef.get()).getText() : control[1];
                if (id == null || id.isEmpty()) {
                    throw new CastException("no_cast", 409, "nothing is casting");
                }
                LinkService.mainHandler.post(new WeakListenerCallback(control[2].isEmpty() ? -1.0d : Double.parseDouble(control[2]), id, control[0]));
                return new HttpResponse(200, TextUtil.okJson().put("action", control[0]).put("id", id));
            }
            if ("POST".equals(method) && "/v1/cast".equals(path)) {
                // The source defaults to the caller's label, clipped to 40 characters. The
                // request's player picks the screen: the built-in player, the viewer for viewer
                // and text, the embedded video screen, or a browser for anything else. otherApp is
                // passed on to LaunchIntentTask.
                CastRequest cast = CastRequest.fromJson(body, new ArrayList(CastRequest.KINDS), CastIntents.castCacheDir(service.context));
                if (cast.source.isEmpty()) {
                    cast.source = TextUtil.clip(40, caller.label);
                }
                android.content.Intent intent;
                boolean otherApp;
                switch (cast.player) {
                    case "player":
                        intent = CastIntents.castIntent(service.context, com.dorravio.home.CastPlayerActivity.class, cast);
                        otherApp = false;
                        break;
                    case "viewer":
                    case "text":
                        intent = CastIntents.castIntent(service.context, com.dorravio.home.CastViewActivity.class, cast);
                        otherApp = false;
                        break;
                    case "youtube":
                        // The YouTube screen tries the YouTube apps and plays embedded without one.
                        intent = CastIntents.castIntent(service.context, com.dorravio.home.YoutubeEmbedActivity.class, cast)
                                .putExtra(com.dorravio.home.YoutubeEmbedActivity.EXTRA_VIDEO_ID, cast.videoId)
                                .putExtra(com.dorravio.home.YoutubeEmbedActivity.EXTRA_VIDEO_TITLE, cast.title);
                        otherApp = true;
                        break;
                    default:
                        intent = CastIntents.findBrowserIntent(service.context, Uri.parse(cast.url));
                        if (intent == null) {
                            throw new CastException("no_browser", 409, "no app on the TV opens web pages");
                        }
                        otherApp = true;
                        break;
                }
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                LinkService.mainHandler.post(new LaunchIntentTask(otherApp, cast, service.context, intent));
                service.logLine(cast + " from " + caller.label);
                return new HttpResponse(200, TextUtil.okJson().put("id", cast.id).put("player", cast.player));
            }
        } catch (CastException e) {
            return new HttpResponse(e.httpStatus, TextUtil.errorJson(e.code, e.getMessage()));
        }
        return new HttpResponse(404, TextUtil.errorJson("not_found", null));
    }

    /**
     * Handles teletext pages and the programme guide. Reads need read, publishing and guide writes
     * need notify, and deletes need control. A DebateException, thrown directly or wrapped as a
     * cause, becomes a reply with its own status; any other exception is rethrown.
     */
    public final HttpResponse teletextGuideRoute(BotReply caller, String method, String path, JSONObject body) throws PageException, ShiftException, IOException, JSONException {
        long now = System.currentTimeMillis();
        String from = caller.local ? TextUtil.clip(40, body.optString("from", "")) : caller.label;
        from = from.isEmpty() ? "PC" : from;
        LinkService service = hostHandle;
        try {
            if ("/v1/teletext".equals(path) && "GET".equals(method)) {
                return caller.hasScope("read") ? new HttpResponse(200, new JSONObject().put("pages", Teletext.pageSummaries(TvSettings.readConfigJson(service.context))).put("max", 60)) : forbidden("read");
            }
            java.util.regex.Matcher tm = TELETEXT_PATTERN.matcher(path);
            if (tm.matches()) {
                // The three digits are parsed here, and checkPage applies the page range before
                // any read of one page or any write.
                int n = Integer.parseInt(tm.group(1));
                if ("GET".equals(method)) {
                    return caller.hasScope("read") ? new HttpResponse(200, Teletext.getPage(n, TvSettings.readConfigJson(service.context))) : forbidden("read");
                }
                if ("PUT".equals(method) || "POST".equals(method)) {
                    if (!caller.hasScope("notify")) {
                        return forbidden("notify");
                    }
                    int page = Teletext.checkPage(n);
                    final JSONObject[] out = new JSONObject[1];
                    service.editConfig(new TeletextPublisher(page, now, from, body, out));
                    AgentBoard.INSTANCE.addEvent(now, from, "info", "teletext P" + page + ": " + out[0].optString("title"));
                    host.publish("teletext", new JSONObject().put("page", page));
                    return new HttpResponse(200, TextUtil.okJson().put("page", out[0]));
                }
                if ("DELETE".equals(method)) {
                    if (!caller.hasScope("control")) {
                        return forbidden("control");
                    }
                    int page = Teletext.checkPage(n);
                    service.editConfig(new SettingWriter(page, 10));
                    host.publish("teletext", new JSONObject().put("page", page).put("removed", true));
                    return new HttpResponse(200, TextUtil.okJson());
                }
            }
            if ("/v1/guide".equals(path)) {
                if ("GET".equals(method)) {
                    return caller.hasScope("read") ? new HttpResponse(200, new JSONObject().put("programmes", GuideSchedule.agendaFor(TvSettings.readConfigJson(service.context), now)).put("now", now)) : forbidden("read");
                }
                if ("POST".equals(method)) {
                    if (!caller.hasScope("notify")) {
                        return forbidden("notify");
                    }
                    final JSONObject[] out = new JSONObject[1];
                    service.editConfig(new ScheduleCommand(0, now, from, body, out));
                    host.publish("guide", new JSONObject().put("id", out[0].optString("id")));
                    return new HttpResponse(200, TextUtil.okJson().put("programme", out[0]));
                }
            }
            java.util.regex.Matcher gm = GUIDE_PATTERN.matcher(path);
            if (gm.matches()) {
                String pid = gm.group(1);
                if ("POST".equals(method)) {
                    if (!caller.hasScope("notify")) {
                        return forbidden("notify");
                    }
                    final JSONObject[] out = new JSONObject[1];
                    service.editConfig(new ScheduleCommand(out, pid, body, now));
                    // Any state other than scheduled is also put on the live board: failed as
                    // fail, done as ok and anything else as info, with underscores shown as
                    // spaces.
                    String state = out[0].optString("state");
                    if (!"scheduled".equals(state)) {
                        AgentBoard.INSTANCE.addEvent(now, from, "failed".equals(state) ? "fail" : "done".equals(state) ? "ok" : "info",
                                out[0].optString("title") + " \u00b7 " + state.replace('_', ' '));
                    }
                    host.publish("guide", new JSONObject().put("id", pid));
                    return new HttpResponse(200, TextUtil.okJson().put("programme", out[0]));
                }
                if ("DELETE".equals(method)) {
                    if (!caller.hasScope("control")) {
                        return forbidden("control");
                    }
                    SettingWriter3 remove = new SettingWriter3(17, pid);
                    service.editConfig(remove);
                    host.publish("guide", new JSONObject().put("id", pid).put("removed", true));
                    return new HttpResponse(200, TextUtil.okJson());
                }
            }
            return new HttpResponse(404, TextUtil.errorJson("not_found", null));
        } catch (DebateException e) {
            return errorResponse(e);
        } catch (Exception e) {
            // A DebateException wrapped as the cause of another exception is unwrapped, so it
            // still becomes a proper error reply.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            if (cause instanceof DebateException) {
                return errorResponse((DebateException) cause);
            }
            if (e instanceof DebateException) {
                return errorResponse((DebateException) e);
            }
            throw e;
        }
    }

    /**
     * Handles one request. A preflight is answered with CORS headers and needs no token, and the
     * SDK script is also served without a token. Otherwise the token is resolved and rate-limited,
     * its use is marked, the request may be logged, and the body is parsed. An event stream writes
     * to the socket itself and returns null; everything else goes through route(), and CORS is
     * added to every reply built here.
     */
    public final HttpResponse handle(HttpRequest request, OutputStream out, Socket socket) {
        String path = stripQuery(request.path);
        if ("OPTIONS".equals(request.method)) {
            HttpResponse response = new HttpResponse(204, null);
            addCors(response);
            return response;
        }
        if ("/v1/sdk/dorravio.js".equals(path)) {
            LinkService service = hostHandle;
            byte[] script;
            // The script is read in full from the app assets. A missing asset gives 404, and a
            // found one may be cached by clients for an hour.
            try (InputStream in = service.context.getAssets().open("sdk/dorravio.js")) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                while (true) {
                    int read = in.read(chunk);
                    if (read <= 0) {
                        break;
                    }
                    buffer.write(chunk, 0, read);
                }
                script = buffer.toByteArray();
            } catch (IOException e) {
                script = null;
            }
            HttpResponse response;
            if (script == null) {
                response = new HttpResponse(404, TextUtil.errorJson("not_found", null));
            } else {
                response = new HttpResponse(200, "text/javascript; charset=utf-8", script);
                ((LinkedHashMap) response.headers).put("Cache-Control", "max-age=3600");
            }
            addCors(response);
            return response;
        }
        // A missing or unknown token gets 401 before any rate limit is charged.
        ApiKey app = appTokens.findByToken(bearerToken(request));
        if (app == null) {
            HttpResponse response = new HttpResponse(401, TextUtil.errorJson("unauthorized", "unknown or revoked app token"));
            addCors(response);
            return response;
        }
        // Each token gets 30 requests per 10 seconds under the request.version key. A positive
        // wait from checkRate is sent back as Retry-After.
        long retryAfter = host.checkRate(30, 10000L, request.version + "|app:" + app.id);
        if (retryAfter > 0L) {
            HttpResponse response = new HttpResponse(429, TextUtil.errorJson("rate_limited", "slow down"));
            addCors(response);
            ((LinkedHashMap) response.headers).put("Retry-After", String.valueOf(retryAfter));
            return response;
        }
        appTokens.markUsed(app, System.currentTimeMillis() / 1000L);
        // Every call that is not a GET is logged, and so are stream opens and diagnostics; other
        // reads are not logged.
        if (!"GET".equals(request.method) || "/v1/stream".equals(path) || "/v1/diagnostics".equals(path)) {
            hostHandle.logLine("app " + app.name + ": " + request.method + " " + path);
        }
        JSONObject body;
        try {
            byte[] raw = request.bodyBytes;
            // An empty body counts as {}. A body that isn't a JSON object gives 400. A cast file
            // upload carries the file itself.
            body = raw != null && raw.length != 0 && !"/v1/cast/file".equals(path) ? new JSONObject(new String(request.bodyBytes, StandardCharsets.UTF_8))
                    : new JSONObject();
        } catch (JSONException e) {
            HttpResponse response = new HttpResponse(400, TextUtil.errorJson("bad_json", null));
            addCors(response);
            return response;
        }
        // The caller id app:{id} is also the stream's name, which the token revoke and ask_answer
        // routing compare against.
        String who = "app:" + app.id;
        BotReply caller = new BotReply(who, app.name, false, app);
        if ("GET".equals(request.method) && "/v1/stream".equals(path)) {
            if (!caller.hasScope("read")) {
                HttpResponse response = forbidden("read");
                addCors(response);
                return response;
            }
            HttpResponse response;
            Channel channel = new Channel(who);
            boolean full;
            // The check and the add share the streams lock, so two requests cannot both take the
            // fourth slot.
            synchronized (streams) {
                full = streams.size() >= 4;
                if (!full) {
                    streams.add(channel);
                }
            }
            if (full) {
                response = new HttpResponse(503, TextUtil.errorJson("busy", "4 streams are open"));
                addCors(response);
            } else {
                try {
                    // Clears the socket's read timeout so the long-lived stream is not cut off by
                    // it.
                    socket.setSoTimeout(0);
                    // The headers are written by hand because the stream does not go through
                    // HttpResponse. retry: 3000 tells a browser EventSource to reconnect after 3
                    // seconds.
                    out.write("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream; charset=utf-8\r\nCache-Control: no-store\r\nAccess-Control-Allow-Origin: *\r\nAccess-Control-Allow-Private-Network: true\r\nX-Accel-Buffering: no\r\nConnection: close\r\n\r\nretry: 3000\n\n"
                            .getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    // A stream lasts at most an hour. It ends earlier when its channel is flagged
                    // closed or the server stops running.
                    long endAt = System.currentTimeMillis() + 3600000L;
                    long nextPing = System.currentTimeMillis() + 20000L;
                    long nextState = 0L;
                    long nextTheme = 0L;
                    String lastState = "";
                    String lastTheme = "";
                    // State every 2 s and theme every 5 s when changed, a ping every 20 s, queued events as they come.
                    while (!channel.closed && System.currentTimeMillis() < endAt && host.running) {
                        long tick = System.currentTimeMillis();
                        StringBuilder frames = new StringBuilder();
                        if (tick >= nextState) {
                            nextState = tick + 2000L;
                            // time is removed before comparing, so only real state changes send a
                            // frame. When a frame is sent, time is put back with the current
                            // second.
                            JSONObject state = stateJson();
                            state.remove("time");
                            String text = state.toString();
                            if (!text.equals(lastState)) {
                                frames.append(sseEvent("state", state.put("time", tick / 1000L).toString()));
                                lastState = text;
                            }
                        }
                        if (tick >= nextTheme) {
                            nextTheme = tick + 5000L;
                            JSONObject theme = hostHandle.getThemeJson();
                            String text = theme == null ? "null" : theme.toString();
                            if (!text.equals(lastTheme)) {
                                // A null theme sends nothing but is still remembered, so the next
                                // non-null theme is sent as a change.
                                if (theme != null) {
                                    frames.append(sseEvent("theme", text));
                                }
                                lastTheme = text;
                            }
                        }
                        if (tick >= nextPing) {
                            // A line starting with a colon is an SSE comment, which keeps traffic
                            // flowing without creating an event.
                            frames.append(": ping\n\n");
                            nextPing = tick + 20000L;
                        }
                        // Everything queued since the last pass is drained and sent in the same
                        // write as the state, theme and ping frames.
                        while (true) {
                            String queued = (String) channel.queue.poll();
                            if (queued == null) {
                                break;
                            }
                            frames.append(queued);
                        }
                        if (frames.length() > 0) {
                            out.write(frames.toString().getBytes(StandardCharsets.UTF_8));
                            out.flush();
                        }
                        // Wait up to a second for an event and leave it queued for the next pass.
                        String next = (String) channel.queue.poll(1L, TimeUnit.SECONDS);
                        if (next != null) {
                            channel.queue.add(next);
                        }
                    }
                } catch (IOException | JSONException | IllegalStateException e) {
                    // The client went away.
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally {
                    // The finally block frees the stream slot however the loop ends.
                    streams.remove(channel);
                }
                // null means the reply has already been written to out.
                response = null;
            }
            return response;
        }
        try {
            HttpResponse response = route(caller, request, body);
            if (response == null) {
                response = new HttpResponse(404, TextUtil.errorJson("not_found", null));
            }
            addCors(response);
            return response;
        } catch (Exception e) {
            HttpResponse response = new HttpResponse(400, TextUtil.errorJson("bad_request", String.valueOf(e.getMessage())));
            addCors(response);
            return response;
        }
    }

}
