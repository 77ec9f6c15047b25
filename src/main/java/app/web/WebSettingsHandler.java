/*
 * Serves the settings page and its JSON API, answering each request with the first response its
 * fixed chain of checks produces. The chain runs in this order: the webSettings switch, the Host
 * pattern, the Origin check for changing methods, static assets, body parsing, and the two
 * unauthenticated approval routes (ask and poll). After those come the cookie-token check, the
 * CSRF check and the per-token rate limit, then the settings routes, and finally gateway.route.
 * The ask and poll routes share pendingRequests and approvalCode, which are both guarded by this
 * handler's monitor. A poll also waits on that monitor, so a notify on this object ends its wait
 * early; otherwise it ends on the timeout. The answer that the TV side writes into a
 * PendingApproval decides the scope of the app token issued on the next poll.
 */
package app.web;

import app.config.HttpResponse;
import app.config.Utils;
import app.ui.ApprovalRequestTask;
import app.ui.BotReply;
import app.ui.ThemePalette;
import app.ui.TvHelpers;
import app.ui.LinkService;
import app.ui.TvSettings;

import com.dorravio.home.R;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings web page (/settings/) and its API under /v1/settings. Both
 * answer only while the webSettings switch of the link config is on.
 *
 * A browser asks for access, the TV shows the question on its own screen,
 * and an approval becomes an app token named "web · <device>" that the
 * browser keeps in the HttpOnly, SameSite=Strict otv_web cookie. Every
 * further request checks that token against the live token store.
 *
 * Changing requests must come from the TV's own page (Origin check) and
 * carry an X-Omarchy-CSRF header, an HMAC of the session token under a key
 * that lives only in this process.
 */
public final class WebSettingsHandler {
    /**
     * Group 1 is exactly 16 lowercase hex digits, the length of the ids made from 8 random bytes
     * in handle; a path of any other form falls through to the session-checked routes.
     */
    public static final Pattern SESSION_PATTERN = Pattern.compile("^/v1/settings/session/([0-9a-f]{16})$");
    /**
     * Group 1 is an 8-hex-digit app token id; the same pattern both gates the control-scope check
     * and selects the DELETE route.
     */
    public static final Pattern TOKEN_PATTERN = Pattern.compile("^/v1/settings/tokens/([0-9a-f]{8})$");
    // Accepted Host headers: IPv4, bracketed IPv6 or a *.ts.net name, each
    // with an optional port.
    public static final Pattern HOST_PATTERN = Pattern.compile(
            "^(\\d{1,3}(\\.\\d{1,3}){3}|\\[[0-9a-fA-F:]+\\]|[a-z0-9-]+(\\.[a-z0-9-]+)*\\.ts\\.net)(:\\d{1,5})?$");

    /**
     * Used here for rate limiting, the agent list and sending talk messages.
     */
    public final TextUtil pcBridge;
    /**
     * Supplies the context for config, assets and strings, and the log.
     */
    public final LinkService tvHost;
    /**
     * Owns appTokens, which issues and checks tokens, and route, the fallback for all other API
     * paths.
     */
    public final AgentApiServer gateway;
    /**
     * A fresh random key per handler instance, so CSRF values derived from it only match while
     * this instance lives.
     */
    public final byte[] csrfKey = CryptoUtil.randomBytes(32);
    /**
     * Ask requests keyed by session id; read and changed only under synchronized(this), and capped
     * at 3 live entries by the ask route.
     */
    public final LinkedHashMap<String, PendingApproval> pendingRequests = new LinkedHashMap<>();

    // Approval code a browser may send along; a matching code is used once.
    public String approvalCode;
    /**
     * Epoch milliseconds; approvalCode is only accepted while currentTimeMillis is below this
     * value.
     */
    public long approvalExpiry;

    public WebSettingsHandler(TextUtil pcBridge, LinkService tvHost, AgentApiServer gateway) {
        this.pcBridge = pcBridge;
        this.tvHost = tvHost;
        this.gateway = gateway;
    }

    /** Extracts the session from the otv_web cookie; null if absent/unsuitable. */
    public static String sessionCookie(HttpRequest request) {
        // Only the first otv_web cookie counts: the loop returns on it even when its value is
        // rejected, so a later otv_web pair is never examined.
        for (String part : request.getHeader("Cookie").split(";")) {
            part = part.trim();
            if (!part.startsWith("otv_web=")) continue;
            String session = part.substring("otv_web=".length()).trim();
            // A value must start with otva_ and be at most 80 characters long; for example
            // otv_web=abc yields null.
            return session.startsWith("otva_") && session.length() <= 80 ? session : null;
        }
        return null;
    }

    /**
     * Goes through jsonResponse so error bodies carry the same cache and sniffing headers as
     * normal answers.
     */
    public static HttpResponse errorResponse(String code, int status, String detail) {
        return jsonResponse(status, TextUtil.errorJson(code, detail));
    }

    /**
     * no-store keeps tokens and CSRF values in JSON bodies out of any cache.
     */
    public static HttpResponse jsonResponse(int status, JSONObject json) {
        HttpResponse response = new HttpResponse(status, json);
        response.headers.put("Cache-Control", "no-store");
        response.headers.put("X-Content-Type-Options", "nosniff");
        return response;
    }

    /** The CSRF token for a session (derived only server-locally). */
    public final String csrfToken(String sessionToken) {
        // The fixed "csrf\n" prefix binds this MAC to the CSRF purpose rather than to the bare
        // token.
        byte[] message = Utils.concat("csrf\n", sessionToken).getBytes(StandardCharsets.US_ASCII);
        // HMAC-SHA256 gives 32 bytes, or 64 hex characters; only the first 32 characters are kept.
        // The same session token always gives the same value while the key lives, which is what
        // lets /v1/settings/me hand it out again.
        return CryptoUtil.toHex(CryptoUtil.hmacSha256(csrfKey, message)).substring(0, 32);
    }

    public HttpResponse handle(HttpRequest request) throws PageException, ShiftException, DebateException, IOException, JSONException {
        String method = request.method;
        String path = AgentApiServer.stripQuery(request.path);

        // The switch is read again on every request.
        JSONObject linkConfig = TvSettings.readConfigJson(tvHost.context)
                .optJSONObject("link");
        // A missing link object or a switched-off flag answers 404, so the whole feature looks
        // absent rather than forbidden.
        if (linkConfig == null || !linkConfig.optBoolean("webSettings", false)) {
            return errorResponse("not_found", 404, null);
        }

        String host = request.getHeader("Host").toLowerCase(Locale.ROOT);
        if (!HOST_PATTERN.matcher(host).matches()) {
            return errorResponse("bad_host", 403,
                    "open the page by the TV's IP address");
        }

        // Every method other than GET and HEAD counts as changing, OPTIONS included, and so needs
        // a matching Origin here and a CSRF header later.
        boolean mutating = !"GET".equals(method) && !"HEAD".equals(method);
        String origin = request.getHeader("Origin");
        if (mutating && !origin.equals("http://" + host)) {
            return errorResponse("bad_origin", 403,
                    "changes only from the TV's own page");
        }

        // Static page from the assets/settings/ folder, served without a
        // session.
        if ("/settings".equals(path)) {
            // Redirects to the trailing-slash form, which the asset branch below maps to
            // index.html.
            HttpResponse redirect = new HttpResponse(301, "text/plain", new byte[0]);
            redirect.headers.put("Location", "/settings/");
            return redirect;
        }
        if (path.startsWith("/settings/")) {
            // Only GET is served; HEAD on an asset gets 405.
            if (!"GET".equals(method)) return errorResponse("method", 405, null);
            String name = path.substring("/settings/".length());
            if (name.isEmpty()) name = "index.html";
            String mime = name.endsWith(".html") ? "text/html; charset=utf-8"
                    : name.endsWith(".js") ? "text/javascript; charset=utf-8"
                    : name.endsWith(".css") ? "text/css; charset=utf-8" : null;
            // The name pattern forbids slashes, uppercase letters and extra dots, so lookups stay
            // inside assets/settings/; for example "../x.js" or "a/b.css" returns 404.
            if (mime == null || !name.matches("^[a-z0-9-]+\\.(html|js|css)$")) {
                return errorResponse("not_found", 404, null);
            }
            byte[] asset;
            try (InputStream stream = tvHost.context.getAssets().open("settings/" + name)) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int read;
                // Copies the asset in 8 KB chunks until read stops reporting positive byte counts.
                while ((read = stream.read(chunk)) > 0) {
                    buffer.write(chunk, 0, read);
                }
                asset = buffer.toByteArray();
            } catch (IOException e) {
                // A missing asset makes open throw an IOException, which ends up as the 404 below.
                asset = null;
            }
            if (asset == null) {
                return errorResponse("not_found", 404, null);
            }
            HttpResponse response = new HttpResponse(200, mime, asset);
            // The policy allows only same-origin scripts, styles and fetches, plus data: images;
            // frame-ancestors and X-Frame-Options both block framing.
            response.headers.put("Content-Security-Policy",
                    "default-src 'none'; script-src 'self'; style-src 'self'; connect-src 'self'; "
                            + "img-src 'self' data:; base-uri 'none'; form-action 'none'; frame-ancestors 'none'");
            response.headers.put("X-Content-Type-Options", "nosniff");
            response.headers.put("X-Frame-Options", "DENY");
            response.headers.put("Referrer-Policy", "no-referrer");
            // no-cache lets browsers keep assets but revalidate them on every use.
            response.headers.put("Cache-Control", "no-cache");
            return response;
        }

        JSONObject requestBody;
        try {
            // An absent or empty body becomes an empty object. A body that is not a JSON object
            // gets 400 on every route past this point, including GETs.
            requestBody = request.bodyBytes != null && request.bodyBytes.length != 0
                    ? new JSONObject(new String(request.bodyBytes, StandardCharsets.UTF_8))
                    : new JSONObject();
        } catch (JSONException e) {
            return errorResponse("bad_json", 400, null);
        }

        // Ask for approval (the only unauthenticated POST).
        if ("POST".equals(method) && "/v1/settings/session".equals(path)) {
            // One request every 30 s per client.
            long wait = pcBridge.checkRate(1, 30000L, request.version + "|webask");
            // A positive wait means the limit of one ask per 30 s for this request.version was
            // hit; the "|webask" key keeps this count apart from the per-token limit further down.
            if (wait > 0) {
                HttpResponse limited = errorResponse("rate_limited", 429, "one request every 30 s");
                limited.headers.put("Retry-After", String.valueOf(wait));
                return limited;
            }
            // Clipped to 32 characters before the empty check, so an empty or absent name shows as
            // "a browser" on the TV.
            String device = TextUtil.clip(32, requestBody.optString("device", ""));
            if (device.isEmpty()) device = "a browser";
            // A code matching the current approval code is used up and
            // changes the wording of the question on the TV.
            String pin = requestBody.optString("code", "").trim();
            // A matching code only changes the note shown with the question; the TV answer still
            // decides the outcome and scope.
            boolean approvedByCode = false;
            // The check and the clearing of approvalCode happen under one lock, so of two asks
            // carrying the same code only one consumes it.
            synchronized (this) {
                if (approvalCode != null && pin != null
                        && System.currentTimeMillis() < approvalExpiry
                        && CryptoUtil.constantTimeEquals(
                        approvalCode.getBytes(StandardCharsets.US_ASCII),
                        pin.getBytes(StandardCharsets.US_ASCII))) {
                    approvalCode = null;
                    approvedByCode = true;
                }
            }
            // 8 random bytes give the 16 hex digits that SESSION_PATTERN expects on the poll path.
            String sessionId = CryptoUtil.toHex(CryptoUtil.randomBytes(8));
            // A question stays answerable for 120 s from now.
            long expires = System.currentTimeMillis() + 120000L;
            // Answer choices: the first denies, the second grants read, the
            // third control.
            LinkService tvService = tvHost;
            // The order is the contract with the poll route: the answer's index 0 means deny, 1
            // means read and 2 means control.
            List<String> options = Arrays.asList(tvService.context.getString(R.string.web_ask_deny),
                    tvService.context.getString(R.string.web_ask_read),
                    tvService.context.getString(R.string.web_ask_control));
            synchronized (this) {
                long now = System.currentTimeMillis();
                Iterator<Map.Entry<String, PendingApproval>> it =
                        pendingRequests.entrySet().iterator();
                while (it.hasNext()) {
                    // Entries are dropped only 60 s after their expiry, leaving a late poll time
                    // to see "expired"; an entry expiring at T is purged by the first ask from
                    // T+60 s on.
                    if (now >= it.next().getValue().expiresAt + 60000L) it.remove();
                }
                // With 3 entries still present, a further ask gets 429 and nothing is added.
                if (pendingRequests.size() >= 3) {
                    return errorResponse("busy", 429, "too many requests waiting on the TV");
                }
                pendingRequests.put(sessionId, new PendingApproval(
                        request.version, device, expires, options));
            }
            // Post the question; if the TV cannot show it, the request is
            // withdrawn again.
            String failure = null;
            // When agentAlert is off, the question is never posted and the entry just added is
            // withdrawn.
            if (!TvSettings.loadCached(tvService.context).agentAlert) {
                failure = "off";
            } else {
                String question = tvService.context.getString(R.string.web_ask_question, device, request.version);
                String note = tvService.context.getString(approvedByCode ? R.string.web_ask_code_ok : R.string.web_ask_code_missing);
                // Posting to the main handler is asynchronous, so this response returns before the
                // TV shows anything.
                LinkService.mainHandler.post(new ApprovalRequestTask(tvService, sessionId, question,
                        options, expires, note));
            }
            if (failure != null) {
                synchronized (this) {
                    // Withdrawing frees the slot that would otherwise count toward the cap of 3
                    // until the purge.
                    pendingRequests.remove(sessionId);
                }
                return errorResponse(failure, 503, "the TV cannot show the question now");
            }
            tvHost.logLine("web settings: approval asked by " + device + " (" + request.version + ")");
            // expires is sent in whole seconds, the millisecond value divided by 1000.
            return jsonResponse(200, new JSONObject()
                    .put("id", sessionId)
                    .put("state", "pending")
                    .put("expires", expires / 1000));
        }

        // Status/poll (ID unguessable + client binding + 2 min timeout).
        Matcher sessionMatcher = SESSION_PATTERN.matcher(path);
        if ("GET".equals(method) && sessionMatcher.matches()) {
            String sessionId = sessionMatcher.group(1);
            PendingApproval pending;
            synchronized (this) {
                pending = pendingRequests.get(sessionId);
                // A poll from a different request.version gets the same 404 as an unknown id.
                if (pending != null && !pending.clientAddress.equals(request.version)) {
                    pending = null;
                }
                // Long-poll: the worker waits up to 10 s for the answer.
                if (pending != null && pending.answer == null
                        && System.currentTimeMillis() < pending.expiresAt) {
                    try {
                        // The timeout is the smaller of 10 s and the time left; with 4 s left it
                        // waits 4 s. wait releases the monitor, so asks and other polls proceed
                        // meanwhile.
                        wait(Math.min(10000L, pending.expiresAt - System.currentTimeMillis()));
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that catching InterruptedException cleared.
                        Thread.currentThread().interrupt();
                    }
                }
                if (pending != null && (pending.answer != null
                        || System.currentTimeMillis() >= pending.expiresAt)) {
                    // Removing an answered or expired entry means only one poll sees the answer; a
                    // repeat poll gets 404.
                    pendingRequests.remove(sessionId);
                }
            }
            if (pending == null) return errorResponse("not_found", 404, "no such request");
            if (pending.answer == null) {
                return jsonResponse(200, new JSONObject().put("state",
                        System.currentTimeMillis() >= pending.expiresAt ? "expired" : "pending"));
            }
            // An answer string that is not among the options gives -1 and is treated as a denial,
            // like index 0.
            int choice = pending.options.indexOf(pending.answer);
            if (choice <= 0) return jsonResponse(200, new JSONObject().put("state", "denied"));
            // Index 1 gives read; any higher index gives control.
            String scope = choice == 1 ? "read" : "control";
            // The name prefix "web" plus a middle dot and a space is the same one checked later,
            // so only tokens issued here can serve as browser sessions.
            String[] issued = gateway.appTokens.issueToken(
                    30, System.currentTimeMillis() / 1000,
                    "web \u00b7 " + pending.deviceName, scope,
                    "info");
            // The pending entry is already removed at this point, so after a 409 the browser must
            // ask again.
            if (issued == null) {
                return errorResponse("too_many_tokens", 409,
                        "the TV has 16 app tokens: revoke one in Connect Omarchy Linux");
            }
            tvHost.logLine("web settings: " + pending.deviceName
                    + " (" + pending.clientAddress + ") allowed, " + scope);
            // The CSRF value is derived from issued[1], the token that also goes into the cookie,
            // so it matches what the session check computes on later requests.
            HttpResponse response = jsonResponse(200, new JSONObject()
                    .put("state", "approved").put("scope", scope)
                    .put("csrf", csrfToken(issued[1])));
            // Max-Age 2592000 s is 30 days. Because the cookie is HttpOnly, page scripts learn the
            // CSRF value only from this body or from /v1/settings/me.
            response.headers.put("Set-Cookie", "otv_web=" + issued[1]
                    + "; Path=/; Max-Age=2592000; HttpOnly; SameSite=Strict");
            return response;
        }

        // Ab hier: Sitzungspflicht (Cookie + Token gegen gateway.appTokens).
        String cookieToken = sessionCookie(request);
        // Looks up the cookie value, which may be null, in the live token store, so a revoked
        // token stops working on its next request.
        ApiKey apiKey = gateway.appTokens.findByToken(cookieToken);
        // Tokens without the web prefix are refused even when valid, and the token-creation route
        // below forbids that prefix for ordinary tokens.
        if (apiKey == null || !apiKey.name.startsWith("web · ")) {
            return errorResponse("unauthorized", 401, "not approved on the TV (or revoked)");
        }
        if (mutating) {
            // Recomputes the MAC from the cookie token and compares it in constant time with the
            // header value.
            String csrf = csrfToken(cookieToken);
            if (!CryptoUtil.constantTimeEquals(csrf.getBytes(StandardCharsets.US_ASCII),
                    request.getHeader("X-Omarchy-CSRF").getBytes(StandardCharsets.US_ASCII))) {
                return errorResponse("csrf", 403, "missing or wrong X-Omarchy-CSRF");
            }
        }
        // 60 requests per 10 s per client and token.
        long wait = pcBridge.checkRate(60, 10000L, request.version + "|web:" + apiKey.id);
        // Allows 60 requests per 10 s, keyed by both request.version and the token id.
        if (wait > 0) {
            HttpResponse limited = errorResponse("rate_limited", 429, "slow down");
            limited.headers.put("Retry-After", String.valueOf(wait));
            return limited;
        }
        // Use is recorded only after every check has passed, so rejected requests do not mark the
        // token as used.
        gateway.appTokens.markUsed(apiKey, System.currentTimeMillis() / 1000);
        // All later scope checks and the fallback routing act with this token's identity and
        // scope.
        BotReply bot = new BotReply("app:" + apiKey.id, apiKey.name, false, apiKey);

        // Returns the CSRF value again so a reloaded page can recover it despite the HttpOnly
        // cookie.
        if ("GET".equals(method) && "/v1/settings/me".equals(path)) {
            return jsonResponse(200, new JSONObject()
                    .put("id", apiKey.id)
                    .put("device", apiKey.name.substring("web · ".length()))
                    .put("scope", apiKey.scope)
                    .put("csrf", csrfToken(cookieToken)));
        }
        if ("DELETE".equals(method) && "/v1/settings/session".equals(path)) {
            // Signing out revokes the token itself, then clears the cookie with Max-Age=0.
            gateway.appTokens.revoke(apiKey.id);
            tvHost.logLine("web settings: " + apiKey.name + " signed out");
            HttpResponse response = jsonResponse(200, TextUtil.okJson());
            response.headers.put("Set-Cookie", "otv_web=; Path=/; Max-Age=0; HttpOnly; SameSite=Strict");
            return response;
        }
        // Current theme palette for the page.
        if ("GET".equals(method) && "/v1/settings/theme".equals(path)) {
            LinkService tvService = tvHost;
            JSONObject theme = null;
            try {
                // Any exception while building the theme falls through to an empty JSON object.
                ThemePalette palette = ThemePalette.current();
                JSONObject stored = TvSettings.readConfigJson(tvService.context).optJSONObject("theme");
                // The source label depends only on whether the stored theme's source field is
                // "omarchy-link".
                String source = stored != null && "omarchy-link".equals(stored.optString("source"))
                        ? "omarchy-pc" : "tv";
                theme = TvHelpers.buildThemeJson(palette, null, source);
            } catch (Exception ignored) {
                // Falls back to an empty object.
            }
            return jsonResponse(200, theme == null ? new JSONObject() : theme);
        }

        // App-token management needs the control scope.
        if ("/v1/settings/tokens".equals(path) || TOKEN_PATTERN.matcher(path).matches()) {
            // Both token routes need control, so a read-scope browser gets 403 even when only
            // listing tokens.
            if (!bot.hasScope("control")) {
                return errorResponse("scope", 403, "this browser is read-only (needs control)");
            }
            if ("GET".equals(method) && "/v1/settings/tokens".equals(path)) {
                // self lets the page mark its own token; max mirrors the 16-token limit.
                return jsonResponse(200, new JSONObject()
                        .put("tokens", gateway.appTokens.toJson())
                        .put("self", apiKey.id).put("max", 16));
            }
            if ("POST".equals(method) && "/v1/settings/tokens".equals(path)) {
                String name = TextUtil.clip(40, requestBody.optString("name", ""));
                String scope = requestBody.optString("scope", "");
                // Refusing the web prefix keeps ordinary tokens from passing the session check
                // above; the test omits the trailing space, so it is slightly broader than the
                // prefix check there.
                if (name.isEmpty() || name.startsWith("web \u00b7")) {
                    return errorResponse("bad_name", 400, "1-40 characters, not starting with \"web \u00b7\"");
                }
                // A negative index means the scope is none of the known names.
                if (GrantStore.scopeIndex(scope) < 0) {
                    return errorResponse("bad_scope", 400, "read, notify or control");
                }
                // issued[0] is the id and issued[1] the token, returned once in this body.
                String[] issued = gateway.appTokens.issueDefault(name, scope, System.currentTimeMillis() / 1000);
                if (issued == null) return errorResponse("too_many_tokens", 409, "16 app tokens");
                tvHost.logLine("web " + apiKey.name + ": new app token " + name + " (" + scope + ")");
                return jsonResponse(200, new JSONObject()
                        .put("id", issued[0]).put("token", issued[1])
                        .put("name", name).put("scope", scope));
            }
            Matcher match = TOKEN_PATTERN.matcher(path);
            if ("DELETE".equals(method) && match.matches()) {
                // Any token id can be revoked here, including this browser's own, after which its
                // next request gets 401.
                if (!gateway.appTokens.revoke(match.group(1))) {
                    return errorResponse("not_found", 404, "no such token");
                }
                tvHost.logLine("web " + apiKey.name + ": revoked app token " + match.group(1));
                return jsonResponse(200, TextUtil.okJson());
            }
            // Other methods on the token paths answer 404 rather than 405.
            return errorResponse("not_found", 404, null);
        }
        // Agents known to the PC bridge, reduced to a few fields.
        if ("GET".equals(method) && "/v1/settings/agents".equals(path)) {
            // With no agent data from the bridge, the list comes back empty.
            JSONObject link = pcBridge.agents;
            JSONArray list = link == null ? null : link.optJSONArray("agents");
            JSONArray out = new JSONArray();
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject agent = list.optJSONObject(i);
                if (agent == null) continue;
                out.put(new JSONObject()
                        .put("id", agent.optString("id"))
                        .put("name", agent.optString("agentName", agent.optString("agent")))
                        .put("project", agent.optString("project", ""))
                        .put("status", agent.optString("status", ""))
                        .put("canAsk", agent.optBoolean("canAsk")));
            }
            return jsonResponse(200, new JSONObject().put("agents", out));
        }
        if ("POST".equals(method) && "/v1/settings/talk".equals(path)) {
            // Talking needs control, although listing agents above accepts any scope.
            if (!bot.hasScope("control")) {
                return errorResponse("scope", 403, "this browser is read-only (needs control)");
            }
            // Newlines become spaces before clipping to 2000 characters and trimming, so the
            // message is one line and a blank message is refused.
            String text = TextUtil.clip(2000, requestBody.optString("text", "")
                    .replace('\n', ' ')).trim();
            String talkAgentId = requestBody.optString("agentId", "");
            if (text.isEmpty() || talkAgentId.isEmpty()) {
                return errorResponse("bad_request", 400, "agentId and text");
            }
            // 6 random bytes give 12 hex digits after "talk-"; the id is returned so the client
            // can refer to this message.
            String tasklId = "talk-" + CryptoUtil.toHex(CryptoUtil.randomBytes(6));
            String bridgeError = pcBridge.sendTalk(tasklId, talkAgentId, text);
            // A "busy" error from the bridge maps to 429, "bad_request" to 400, and any other code
            // to 409.
            if (bridgeError != null) {
                return errorResponse(bridgeError,
                        "busy".equals(bridgeError) ? 429
                                : "bad_request".equals(bridgeError) ? 400 : 409,
                        "the PC with that agent is not connected, or it is busy");
            }
            // Show the talk message on the agent board.
            AgentBoard.INSTANCE.addEvent(System.currentTimeMillis(),
                    "\ud83d\udcf1 " + apiKey.name.substring("web · ".length()), "talk", text);
            // Logs the sender only, not the message text.
            tvHost.logLine("talk from " + apiKey.name + " to an agent");
            return jsonResponse(200, TextUtil.okJson().put("id", tasklId));
        }
        // Everything else goes to the normal API routes with this browser's
        // identity.
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            // Only changing requests to the fallback routes are logged.
            tvHost.logLine("web " + apiKey.name + ": " + method + " " + path);
        }
        // A null result from route means no API route matched, answered here as 404.
        HttpResponse response = gateway.route(bot, request, requestBody);
        if (response == null) return errorResponse("not_found", 404, null);
        // The page is same-origin; the API's CORS header is dropped.
        response.headers.remove("Access-Control-Allow-Origin");
        return response;
    }

}
