/*
 * Wraps Home Assistant REST calls with a normalised base URL and token: reading one entity,
 * listing and filtering entities, and calling a limited set of services. Entity IDs are checked
 * against ENTITY_ID_PATTERN before they enter a URL path, and serviceFor maps an ID's domain to
 * the one service allowed for it. toEntityJson reduces a state to entity_id, name, state and an
 * optional unit, the same keys HaSocket posts for live updates. errorCode turns failures into
 * short codes, and webSocketUrl gives the push endpoint HaSocket connects to.
 */
package app.homeassistant;

import app.config.Utils;

import app.ui.KeyComparator;

import android.content.Context;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** HA REST API（GET /api/states[/...]、POST /api/services/...）。
 *  防御：结果条数上限、实体 ID 正则。 */
public final class HaClient {
  public final String baseUrl;   // 构造并归一化
  public final String token;
  // 服务白名单域
  public static final HashSet<String> TOGGLEABLE_DOMAINS = new HashSet<>(
      Arrays.asList("light", "switch", "fan", "input_boolean"));
  // 实体 ID 正则 ^[a-z_]{1,32}\.[a-z0-9_]{1,64}$
  public static final Pattern ENTITY_ID_PATTERN =
      Pattern.compile("^[a-z_]{1,32}\\.[a-z0-9_]{1,64}$");

  public HaClient(String baseUrl, String token) {
    this.baseUrl = baseUrl == null ? "" : baseUrl.trim().replaceAll("/+$", "");
    this.token = token == null ? "" : token.trim();
  }

  /** 从存储构造。 */
  public static HaClient fromContext(Context context) {
    return new HaClient(LightSupport.getPref(context, "ha_url"),
        LightSupport.prefs(context).getString("ha_token", ""));
  }

  public boolean isConfigured() {
    // Needs an http or https scheme and a non-empty token.
    return (baseUrl.startsWith("http://") || baseUrl.startsWith("https://"))
        && !token.isEmpty();
  }

  /** 服务白名单（白名单域 light/switch/fan/input_boolean × toggle、
   *  script/scene:turn_on、automation:trigger）。 */
  public static String[] serviceFor(String entityId) {
    // The domain is the text before the dot. Example: "scene.evening" maps to {"scene","turn_on"},
    // "light.kitchen" to {"light","toggle"}, and "sensor.temp" to null.
    if (entityId == null || !ENTITY_ID_PATTERN.matcher(entityId).matches()) return null;
    String domain = entityId.substring(0, entityId.indexOf('.'));
    switch (domain) {
      case "script":
      case "scene":
        return new String[] {domain, "turn_on"};
      case "automation":
        return new String[] {domain, "trigger"};
      default:
        return TOGGLEABLE_DOMAINS.contains(domain) ? new String[] {domain, "toggle"} : null;
    }
  }

  /** 调用服务。返回 null=成功，否则为错误码。 */
  public String callService(String entityId) {
    String[] service = serviceFor(entityId);
    // An ID with no allowed service gets read_only even when the client is not configured.
    if (service == null) return "read_only";
    if (!isConfigured()) return "not_configured";
    try {
      JSONObject payload = new JSONObject().put("entity_id", entityId);
      // Example: light.kitchen posts {"entity_id":"light.kitchen"} to baseUrl +
      // "/api/services/light/toggle".
      LightSupport.request("POST", baseUrl + "/api/services/" + service[0] + "/"
          + service[1], payload.toString(), token, 3000);
      return null;
    } catch (Exception e) {
      return errorCode(e);
    }
  }

  public static String errorCode(Exception e) {
    // Matches on message text; a null message becomes "null". 401/403 is checked before 404, and
    // the timeout type only after both.
    String message = String.valueOf(e.getMessage());
    if (message.contains("401") || message.contains("403")) return "unauthorized";
    if (message.contains("404")) return "not_found";
    if (e instanceof SocketTimeoutException) return "timeout";
    return "unreachable";
  }

  /** 单实体状态。 */
  public JSONObject fetchState(String entityId) throws Exception {
    // Invalid IDs are rejected before they are joined into the URL path.
    if (!ENTITY_ID_PATTERN.matcher(entityId).matches()) throw new Exception("bad entity");
    String body = LightSupport.request("GET", baseUrl + "/api/states/" + entityId, null,
        token, 3000);
    return toEntityJson(new JSONObject(body));
  }

  /** 按域拉取并客户端过滤，最多 limit 条。 */
  public JSONArray searchStates(String domain, int limit, String query) throws Exception {
    String body = LightSupport.request("GET", Utils.appendTwo(new StringBuilder(), baseUrl,
        "/api/states"), null, token, 6000);
    JSONArray states = new JSONArray(body.trim());
    ArrayList<JSONObject> matched = new ArrayList<>();
    String d = domain.trim();
    String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
    for (int i = 0; i < states.length(); i++) {
      JSONObject state = states.optJSONObject(i);
      if (state == null) continue;
      String entityId = state.optString("entity_id");
      // An empty domain keeps every entity; the trailing dot stops "light" from matching a
      // "lightx." domain.
      if (!d.isEmpty() && !entityId.startsWith(d + ".")) continue;
      JSONObject item = toEntityJson(state);
      // The query is lowercased and matched against the entity ID or the lowercased name.
      if (!q.isEmpty() && !entityId.contains(q)
          && !item.optString("name").toLowerCase(Locale.ROOT).contains(q)) {
        continue;
      }
      matched.add(item);
    }
    // Sorting happens before the limit, so the kept items are the first in sorted order; a limit
    // of zero or less returns an empty array.
    matched.sort(new KeyComparator(10));
    JSONArray result = new JSONArray();
    for (int i = 0; i < matched.size() && i < limit; i++) result.put(matched.get(i));
    return result;
  }

  public static JSONObject toEntityJson(JSONObject state) throws JSONException {
    JSONObject attributes = state.optJSONObject("attributes");
    String entityId = state.optString("entity_id");
    // Falls back to the entity ID when there is no friendly name.
    String name = attributes != null && !attributes.optString("friendly_name").isEmpty()
        ? attributes.optString("friendly_name") : entityId;
    JSONObject result = Utils.singleEntryJson("entity_id", entityId)
        .put("name", name).put("state", state.optString("state"));
    if (attributes != null && !attributes.optString("unit_of_measurement").isEmpty()) {
      result.put("unit", attributes.optString("unit_of_measurement"));
    }
    return result;
  }

  /** WebSocket 地址 = baseUrl 的 scheme 替换为 ws(s)。 */
  public String webSocketUrl() {
    String scheme = baseUrl.startsWith("https://") ? "wss://" : "ws://";
    return scheme + baseUrl.replaceFirst("^https?://", "") + "/api/websocket";
  }
}
