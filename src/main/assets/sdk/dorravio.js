/*
 * Dorravio TV SDK: a small browser/Node client for the TV's token API on port 47800
 * (served by the TV itself at /v1/sdk/dorravio.js).
 *
 *   const tv = new Dorravio({token: "otva_..."});          // base: where this script came from
 *   await tv.notify("Build", "green", {level: "warn"});
 *   const answer = await tv.ask("Merge?", ["Yes", "No"]);   // waits for the key press on the TV
 *   tv.stream({state: s => console.log(s), notify: n => console.log(n)});
 */
(function (root) {
  "use strict";

  var scriptBase = "";
  if (typeof document !== "undefined" && document.currentScript && document.currentScript.src) {
    scriptBase = new URL(document.currentScript.src).origin;
  }

  function Dorravio(options) {
    options = options || {};
    this.base = (options.base || scriptBase || "http://127.0.0.1:47800").replace(/\/$/, "");
    this.token = options.token || "";
  }

  /** One call: resolves to the JSON reply; rejects with an Error carrying status and code. */
  Dorravio.prototype.request = function (method, path, body) {
    var init = {method: method, headers: {"Authorization": "Bearer " + this.token}};
    if (body !== undefined) {
      init.headers["Content-Type"] = "application/json";
      init.body = JSON.stringify(body);
    }
    return fetch(this.base + path, init).then(function (response) {
      return response.text().then(function (text) {
        var data = text ? JSON.parse(text) : {};
        if (!response.ok) {
          var error = new Error(data.detail || data.error || ("HTTP " + response.status));
          error.status = response.status;
          error.code = data.error;
          throw error;
        }
        return data;
      });
    });
  };

  Dorravio.prototype.state = function () { return this.request("GET", "/v1/state"); };

  /** A notice on the TV; level info, warn or alert (within the token's floor and ceiling). */
  Dorravio.prototype.notify = function (title, text, extra) {
    var body = Object.assign({title: title || "", text: text || ""}, extra || {});
    return this.request("POST", "/v1/notify", body);
  };

  /** Asks the owner on the TV; resolves to the ask's final state ({state, answer, ...}). */
  Dorravio.prototype.ask = function (question, choices, extra) {
    var self = this;
    var body = Object.assign({question: question}, choices ? {choices: choices} : {}, extra || {});
    return this.request("POST", "/v1/ask", body).then(function (asked) {
      function poll() {
        return self.request("GET", "/v1/ask/" + asked.id + "?wait=25").then(function (a) {
          return a.state === "pending" ? poll() : a;
        });
      }
      return poll();
    });
  };

  /** Opens a screen: home, radiomarchy, cinemarchy, arcade, office, skill, live, replay, teletext, guide. */
  Dorravio.prototype.open = function (target) { return this.request("POST", "/v1/open", {target: target}); };

  Dorravio.prototype.settings = function (section) {
    return this.request("GET", "/v1/settings" + (section ? "?section=" + encodeURIComponent(section) : ""));
  };
  Dorravio.prototype.settingsSchema = function () { return this.request("GET", "/v1/settings/schema"); };
  Dorravio.prototype.patchSettings = function (changes) { return this.request("PATCH", "/v1/settings", changes); };

  /** Radio: now, play, pause, next, previous, stop, volume, sleep. */
  Dorravio.prototype.radio = function (action, extra) {
    return action === "now" || !action ? this.request("GET", "/v1/radio")
        : this.request("POST", "/v1/radio", Object.assign({action: action}, extra || {}));
  };

  /** The live board: {text, progress, ...}. */
  Dorravio.prototype.live = function (update) { return this.request("POST", "/v1/live", update); };

  /** MCP over JSON-RPC: tools/list, tools/call. */
  Dorravio.prototype.mcp = function (method, params) {
    return this.request("POST", "/v1/mcp", {jsonrpc: "2.0", id: Date.now(), method: method, params: params || {}});
  };

  /**
   * The event stream (state, theme and the TV's events). handlers: {type: function(data)};
   * returns the EventSource (close() ends it).
   */
  Dorravio.prototype.stream = function (handlers) {
    var source = new EventSource(this.base + "/v1/stream?token=" + encodeURIComponent(this.token));
    Object.keys(handlers || {}).forEach(function (type) {
      source.addEventListener(type, function (event) {
        var data;
        try { data = JSON.parse(event.data); } catch (e) { data = event.data; }
        handlers[type](data);
      });
    });
    return source;
  };

  if (typeof module !== "undefined" && module.exports) module.exports = Dorravio;
  else root.Dorravio = Dorravio;
})(typeof self !== "undefined" ? self : this);
