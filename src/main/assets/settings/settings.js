/*
 * The TV's settings page: asks the TV for access (POST /v1/settings/session, then polls
 * /v1/settings/session/{id}); once the owner allows it, the otv_web cookie and the CSRF header
 * read and change the settings (/v1/settings, /v1/settings/schema) and the app tokens
 * (/v1/settings/tokens).
 */
(function () {
  "use strict";
  var csrf = sessionStorage.getItem("otv_csrf") || "";
  var code = new URLSearchParams(location.search).get("code") || "";

  function $(id) { return document.getElementById(id); }
  function status(text) { $("status").textContent = text; }

  function api(method, path, body) {
    var init = {method: method, headers: {}, credentials: "same-origin"};
    if (method !== "GET") init.headers["X-Omarchy-CSRF"] = csrf;
    if (body !== undefined) {
      init.headers["Content-Type"] = "application/json";
      init.body = JSON.stringify(body);
    }
    return fetch(path, init).then(function (response) {
      return response.json().catch(function () { return {}; }).then(function (data) {
        data._status = response.status;
        return data;
      });
    });
  }

  function ask() {
    status("Waiting for the answer on the TV…");
    api("POST", "/v1/settings/session", {device: $("device").value, code: code}).then(function (r) {
      if (r._status !== 200) { status(r.detail || r.error); return; }
      poll(r.id);
    });
  }

  function poll(id) {
    api("GET", "/v1/settings/session/" + id).then(function (r) {
      if (r.state === "pending") { poll(id); return; }
      if (r.state === "approved") {
        csrf = r.csrf;
        sessionStorage.setItem("otv_csrf", csrf);
        start();
        return;
      }
      status(r.state === "denied" ? "The TV said no." : r.state === "expired" ? "No answer in time." : (r.detail || r.error));
    });
  }

  function start() {
    api("GET", "/v1/settings/me").then(function (me) {
      if (me._status === 401) {
        $("ask").hidden = false;
        $("main").hidden = true;
        status(code ? "" : "Tip: open the address the TV shows (with its code).");
        return;
      }
      csrf = me.csrf;
      sessionStorage.setItem("otv_csrf", csrf);
      $("ask").hidden = true;
      $("main").hidden = false;
      $("me").textContent = me.device;
      $("scope").textContent = me.scope;
      status("");
      loadSettings(me.scope === "control");
      if (me.scope === "control") { $("tokens").hidden = false; loadTokens(); }
    });
  }

  function loadSettings(canChange) {
    Promise.all([api("GET", "/v1/settings/schema"), api("GET", "/v1/settings")]).then(function (both) {
      var schema = both[0], values = both[1].values || {};
      var form = $("settings");
      form.textContent = "";
      (schema.sections || []).forEach(function (section) {
        var set = document.createElement("fieldset");
        var legend = document.createElement("legend");
        legend.textContent = section.label;
        set.appendChild(legend);
        section.fields.forEach(function (field) { set.appendChild(fieldRow(field, values[field.key], canChange)); });
        form.appendChild(set);
      });
    });
  }

  function fieldRow(field, value, canChange) {
    var label = document.createElement("label");
    label.appendChild(document.createTextNode(field.label + " "));
    var input;
    if (field.type === "enum") {
      input = document.createElement("select");
      (field.values || []).forEach(function (v) {
        var option = document.createElement("option");
        option.value = option.textContent = v;
        input.appendChild(option);
      });
      input.value = value == null ? "" : value;
    } else if (field.type === "bool") {
      input = document.createElement("input");
      input.type = "checkbox";
      input.checked = !!value;
    } else {
      input = document.createElement("input");
      input.type = field.type === "int" || field.type === "number" ? "number"
          : field.type === "secret" ? "password" : "text";
      if (field.min !== undefined) { input.min = field.min; input.max = field.max; }
      if (field.maxLength) input.maxLength = field.maxLength;
      input.value = value == null ? "" : value;
    }
    input.disabled = !canChange;
    input.addEventListener("change", function () {
      var v = field.type === "bool" ? input.checked
          : field.type === "int" || field.type === "number" ? Number(input.value) : input.value;
      var change = {};
      change[field.key] = v;
      api("PATCH", "/v1/settings", change).then(function (r) {
        status(r._status === 200 ? "Saved: " + field.label : (r.detail || r.error));
      });
    });
    label.appendChild(input);
    return label;
  }

  function loadTokens() {
    api("GET", "/v1/settings/tokens").then(function (r) {
      var rows = $("tokenRows");
      rows.textContent = "";
      (r.tokens || []).forEach(function (t) {
        var tr = document.createElement("tr");
        [t.name, t.scope, t.lastUsed ? new Date(t.lastUsed * 1000).toLocaleString() : "never"].forEach(function (text) {
          var td = document.createElement("td");
          td.textContent = text;
          tr.appendChild(td);
        });
        var td = document.createElement("td");
        if (t.id !== r.self) {
          var revoke = document.createElement("button");
          revoke.textContent = "Revoke";
          revoke.addEventListener("click", function () {
            api("DELETE", "/v1/settings/tokens/" + t.id).then(loadTokens);
          });
          td.appendChild(revoke);
        }
        tr.appendChild(td);
        rows.appendChild(tr);
      });
    });
  }

  $("askButton").addEventListener("click", ask);
  $("signOut").addEventListener("click", function () {
    api("DELETE", "/v1/settings/session").then(function () { sessionStorage.removeItem("otv_csrf"); start(); });
  });
  $("addToken").addEventListener("click", function () {
    api("POST", "/v1/settings/tokens", {name: $("tokenName").value, scope: $("tokenScope").value}).then(function (r) {
      if (r._status !== 200) { status(r.detail || r.error); return; }
      $("newToken").textContent = "New token (shown once): " + r.token;
      loadTokens();
    });
  });
  start();
})();
