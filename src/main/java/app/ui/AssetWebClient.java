/*
 * Routes WebView events for two screens, with mode choosing the branch and payload carrying that
 * screen's extra data. Mode 0 serves AgentPageActivity: it keeps navigation to one plain-http host
 * and tears down crashed views slot by slot. Mode 1 serves ArcadeActivity: it pushes the saved pad
 * state into each finished page, blocks navigation, and serves only listed bundled assets. Any
 * mode other than 0 takes the arcade path when the renderer dies.
 */
package app.ui;

import android.app.Activity;
import android.content.res.AssetManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dorravio.home.AgentPageActivity;
import com.dorravio.home.ArcadeActivity;
import com.dorravio.home.R;

import java.io.InputStream;
import java.util.ArrayList;

public final class AssetWebClient extends WebViewClient {

    /**
     * Selects the branch in every callback; host must match it, since each branch casts host to
     * AgentPageActivity or ArcadeActivity.
     */
    public final int mode;
    public final Activity host;
    /**
     * Holds the expected host String in mode 0 and the AssetManager in mode 1; each branch casts
     * it to the type it needs.
     */
    public final Object payload;

    public AssetWebClient(Activity agentPageActivity, Object obj, int i) {
        super();
        mode = i;
        host = agentPageActivity;
        payload = obj;
    }

    @Override public void onPageFinished(WebView v, String url) {
        switch (mode) {
            case 1: {
                ArcadeActivity activity = (ArcadeActivity) host;
                // "null" means there is no pad state to hand to the page.
                if (!"null".equals(activity.lastPadState)) {
                    // lastPadState is joined into the script as a raw expression, so it must
                    // already be valid script text. The && guard turns the call into a no-op if
                    // the page has not defined OmarchyArcadeHost.
                    v.evaluateJavascript("window.OmarchyArcadeHost&&OmarchyArcadeHost.pad(" + activity.lastPadState + ")", null);
                }
                return;
            }
            default:
                super.onPageFinished(v, url);
                return;
        }
    }

    @Override public final boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
        switch (mode) {
            case 0: {
                AgentPageActivity activity = (AgentPageActivity) host;
                // Gives -1 for a view that is not tracked; such a view is neither detached nor
                // destroyed here.
                int idx = activity.views.indexOf(v);
                ArrayList wvs = activity.views;
                if (idx >= 0) {
                    ((ViewGroup) v.getParent()).removeView(v);
                    v.destroy();
                    // Marca lo slot vuoto invece di rimuoverlo.
                    wvs.set(idx, null);
                }
                // Nulling slots rather than removing them keeps the other views at their indices.
                // The activity finishes only once every slot is null.
                boolean allDead = true;
                for (Object w : wvs) allDead &= w == null;
                if (allDead) activity.finish();
                // Returning true tells WebView the crash was handled, so the app process is not
                // killed.
                return true;
            }
            default: {
                // Drop the dead WebView; rebuild it once, give up on a second crash.
                ArcadeActivity activity = (ArcadeActivity) host;
                if (activity.webView == v) activity.webView = null;
                if (v.getParent() instanceof ViewGroup)
                    ((ViewGroup) v.getParent()).removeView(v);
                // Any Throwable from detaching or destroying the dead view is swallowed, so the
                // crash counter below is still reached.
                try { v.removeJavascriptInterface("OmarchyAndroid"); v.destroy(); }
                catch (Throwable ignored) {}
                // Post-increment: the first crash reads 0 and posts ArcadeTask mode 2; the second
                // reads 1, shows the toast and finishes.
                if (activity.renderCrashCount++ > 0) {
                    Toast.makeText(activity, R.string.arcade_unavailable,
                            Toast.LENGTH_LONG).show();
                    activity.finish();
                } else activity.handler.post(new ArcadeTask(activity, 2));
                return true;
            }
        }
    }

    @Override public final boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        switch (mode) {
            case 0: {
                // Only plain-http navigation on the expected host stays in the WebView.
                Uri uri = r.getUrl();
                String expectedHost = (String) payload;
                return expectedHost == null || !(expectedHost.equals(uri.getHost()) && "http".equals(uri.getScheme()));
            }
            default:
                // The arcade never navigates away from the loaded page.
                return true;
        }
    }

    @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
        switch (mode) {
            case 1: {
                // Serve only whitelisted bundled assets; everything else gets a 404.
                Uri u = r.getUrl();
                String p = u.getPath();
                // Rejecting ".." keeps the path from climbing out of the listed asset folders.
                if ("appassets.androidplatform.net".equals(u.getHost()) && p != null
                        && !p.contains("..")
                        && (p.startsWith("/assets/games/")
                            || p.equals("/assets/omarchy_themes.json")
                            || p.startsWith("/assets/fonts/"))) {
                    InputStream in;
                    try {
                        in = ((AssetManager) payload).open(p.substring("/assets/".length()));
                        String mime = p.endsWith(".js") ? "text/javascript" : p.endsWith(".html") ? "text/html" : p.endsWith(".json") ? "application/json" : p.endsWith(".ttf") ? "font/ttf" : "application/octet-stream";
                        return new WebResourceResponse(mime, "utf-8", in);
                    } catch (Exception ex) { }
                }
                // Also reached when open throws, so a listed but missing asset gets the same 404.
                return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, null);
            }
            default:
                return super.shouldInterceptRequest(v, r);
        }
    }
}
