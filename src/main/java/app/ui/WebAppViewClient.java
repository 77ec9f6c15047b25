/*
 * Controls navigation and loading for the activity's WebView. Links with http or https stay in the
 * page, and any other scheme is offered to other apps. Plain http requests to hosts that
 * LanHttpDataSource does not accept as LAN get a 403 text reply. When the renderer dies, the
 * WebView is torn down and the activity finishes. After each page load, an injected script can
 * turn remote keys into the page's own keyboard shortcuts, and a one-time hint about them is
 * shown.
 */
package app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dorravio.home.R;
import com.dorravio.home.WebAppActivity;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * WebViewClient for a web app window: non-web URLs are handed to the OS, plain
 * http sub-resources are blocked except for LAN hosts, and remote keys can be
 * bridged to the page's keyboard shortcuts.
 */
public final class WebAppViewClient extends WebViewClient {
    public final WebAppActivity activity;
    public final boolean shortcutsEnabled;

    public WebAppViewClient(WebAppActivity activity, boolean shortcutsEnabled) {
        this.activity = activity;
        this.shortcutsEnabled = shortcutsEnabled;
    }

    @Override public final boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
        String scheme = request.getUrl().getScheme();
        // Returning false lets the WebView load http and https links itself.
        if ("http".equals(scheme) || "https".equals(scheme)) return false;
        try {
            // Other schemes, such as mailto:, go to whichever app handles ACTION_VIEW for that
            // uri, with FLAG_ACTIVITY_NEW_TASK added.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ex) {
            // No handler for this scheme; the URL is still not loaded.
        }
        // This is true whether the launch worked or threw, so the WebView never tries to load a
        // non-web scheme.
        return true;
    }

    // ── sub-resource allowlist ───────────────────────────────────────────────
    // Plain http is only permitted to LAN hosts; everything else passes through.
    @Override public final WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
        Uri u = req.getUrl();
        // Returning null lets the WebView fetch the request normally.
        if (!"http".equals(u.getScheme())) return null;          // https/data/etc → allow
        if (LanHttpDataSource.isLanHttpUri(u)) return null;      // LAN device → allow
        // The blocked request gets a 403 whose body is the webapp_blocked string as UTF-8 plain
        // text, in place of the real response.
        byte[] body = activity.getString(R.string.webapp_blocked).getBytes(StandardCharsets.UTF_8);
        return new WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", null,
                new ByteArrayInputStream(body));
    }

    // ── renderer crash ───────────────────────────────────────────────────────
    // Drop the dead WebView, show the error and close the window.
    @Override public final boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
        // The activity's field is cleared only when it points at this crashed view, so later code
        // cannot reach a destroyed WebView.
        if (activity.webView == v) activity.webView = null;
        try {
            // Cookies are flushed to storage before teardown; failures here and in destroy are
            // swallowed so the window still closes.
            CookieManager.getInstance().flush();
        } catch (Throwable ignored) {
        }
        if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
        try {
            v.destroy();
        } catch (Throwable ignored) {
        }
        activity.messageView.setVisibility(View.GONE);
        activity.cursorView.setVisibility(View.GONE);
        activity.messageView.setText(activity.getString(R.string.plugin_error));
        activity.messageView.setVisibility(View.VISIBLE);
        Toast.makeText(activity, R.string.plugin_error, Toast.LENGTH_LONG).show();
        activity.finish();
        // Returning true tells the WebView the crash was handled, so the app process is not killed
        // along with the renderer.
        return true;
    }

    // ── page lifecycle ───────────────────────────────────────────────────────
    @Override public final void onPageStarted(WebView v, String url, Bitmap favicon) {
        activity.showLabel("… " + Uri.parse(url).getHost());
    }

    @Override public final void onPageFinished(WebView v, String url) {
        if (!shortcutsEnabled) return;
        // The window.__otvX flag makes repeat runs on one document install a single listener. That
        // listener catches keydown in capture phase and ignores its own synthetic events, editable
        // fields, and Ctrl, Alt or Meta. For a mapped key it cancels the event and sends keydown,
        // keypress and keyup for each mapped letter to the focused element, 60 ms apart, so '0'
        // sends g then h.
        v.evaluateJavascript(
                "(function(){if(window.__otvX)return;window.__otvX=1;" +
                "var M={ArrowDown:['j'],ArrowUp:['k'],'1':['l'],'2':['r'],'3':['t'],'4':['n'],'5':['/'],'0':['g','h'],'9':['g','n'],'8':['g','m']};" +
                "function ed(){var a=document.activeElement;return !!a&&(a.isContentEditable||/^(INPUT|TEXTAREA|SELECT)$/.test(a.tagName));}" +
                "function send(k){var t=document.activeElement&&document.activeElement!==document.body?document.activeElement:document;" +
                "['keydown','keypress','keyup'].forEach(function(ty){var e=new KeyboardEvent(ty,{key:k,code:k==='/'?'Slash':'Key'+k.toUpperCase(),bubbles:true,cancelable:true});e.__otv=1;t.dispatchEvent(e);});}" +
                "window.addEventListener('keydown',function(e){if(e.__otv||ed()||e.ctrlKey||e.altKey||e.metaKey)return;" +
                "var s=M[e.key];if(!s)return;e.preventDefault();e.stopImmediatePropagation();" +
                "s.forEach(function(k,i){setTimeout(function(){send(k);},i*60);});},true);" +
                "})();", null);
        // The keys hint shows once per activity instance, on the first page that finishes loading.
        if (!activity.keysHintShown) {
            activity.keysHintShown = true;
            activity.showLabel(activity.getString(R.string.webapp_keys_hint));
        }
    }
}
