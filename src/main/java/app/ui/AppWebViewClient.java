/*
 * One WebViewClient serves four kinds of WebView, chosen by crashKind, with host cast to the
 * object that kind needs: an AssetManager, a QrActivity, a SaverController or a
 * YoutubeEmbedActivity. When a renderer process dies, each kind detaches and destroys the dead
 * WebView, clearing the host's reference to it, then closes or falls back in its own way. Kinds 0
 * to 2 block all navigation, while the YouTube kind reports main-frame navigation as a player
 * error. Kinds 0 and 2 answer requests themselves: local assets from the appassets host, and for
 * kind 2 also JSON fetched from a list of allowed https hosts.
 */
package app.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorravio.home.QrActivity;
import com.dorravio.home.YoutubeEmbedActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

/** WebViewClient condiviso: crashKind sceglie il comportamento
 * (0 omafire, 1 QR, 2 salvaschermo, altro YouTube) e host e' l'oggetto relativo. */
public final class AppWebViewClient extends WebViewClient {

    /** 0 omafire (AssetManager), 1 QR (QrActivity), 2 salvaschermo (Monitor), altro YouTube (YoutubeEmbedActivity). */
    public final int crashKind;

    /** Oggetto associato a crashKind. */
    public final Object host;

    /**
     * crashKind and host must agree, because every branch casts host to the type its kind needs,
     * so a mismatched pair throws ClassCastException the first time that branch runs.
     */
    public AppWebViewClient(int crashKind, Object host) {
        this.crashKind = crashKind;
        this.host = host;
    }

    /**
     * Every branch returns true, which tells the system the crash was handled so the app process
     * keeps running. The dead WebView must not be used again, which is why each branch destroys it
     * and drops references to it.
     */
    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        switch (crashKind) {
            case 0:
                if (view != null) {
                    // overlayCount is static and grows by one on each kind-0 renderer death, and
                    // the log reports it against 2. Native audio is released before the view is
                    // torn down.
                    OmarchyUtils.overlayCount++;
                    OmarchyUtils.releaseNativeAudio();
                    android.util.Log.w("DorraVio", "omafire: renderer WebView morto (" + OmarchyUtils.overlayCount + "/2), resta lo sfondo fisso" + (OmarchyUtils.overlayCount >= 2 ? ", animazione spenta fino al riavvio" : ""));
                    // The shared fireView is cleared only when it points at this view, so a newer
                    // view already registered there stays in place.
                    if (OmarchyUtils.fireView == view) OmarchyUtils.fireView = null;
                    // Tolgo il WebView morto dallo schermo e lo distruggo.
                    try {
                        // Failures while detaching or destroying are swallowed so the method still
                        // returns true.
                        if (view.getParent() instanceof android.view.ViewGroup) ((android.view.ViewGroup) view.getParent()).removeView(view);
                        view.destroy();
                    } catch (Throwable ignored) {}
                }
                return true;
            case 1: {
                QrActivity qrActivity = (QrActivity) host;
                // Tolgo il relitto dal contenitore e lo distruggo prima di chiudere.
                if (qrActivity.webView == view) {
                    ((android.view.ViewGroup) view.getParent()).removeView(view);
                    view.destroy();
                    qrActivity.webView = null;
                }
                // The activity closes even when the dead view was not its current webView.
                qrActivity.finish();
                return true;
            }
            case 2: {
                // Salvaschermo: se c'e' un'azione di chiusura la eseguo, altrimenti ripiego sul nativo.
                SaverController monitor = (SaverController) host;
                // The null checks matter here because every later step must be skipped for a null
                // view.
                if (view != null && view.getParent() instanceof android.view.ViewGroup) {
                    ((android.view.ViewGroup) view.getParent()).removeView(view);
                }
                if (view != null && view == monitor.webView) monitor.webView = null;
                if (view != null) try { view.destroy(); } catch (Throwable ignored) {}
                // pendingTask is the close action, and destroyed keeps it from running twice. For
                // example, a second renderer death after destroyed was set to true goes to
                // switchToNative instead.
                if (monitor.pendingTask != null && !monitor.destroyed) {
                    android.util.Log.w("DorraVio", "salvaschermo: renderer WebView morto, chiudo e torno alla Home");
                    monitor.destroyed = true;
                    // Pending handler work is cleared and both clocks are paused before
                    // pendingTask runs, so nothing scheduled fires after the screen closes.
                    monitor.handler.removeCallbacksAndMessages(null);
                    if (monitor.nativeClock != null) monitor.nativeClock.pause();
                    if (monitor.clockOverlay != null) { monitor.clockOverlay.pause(); monitor.clockOverlay = null; }
                    monitor.pendingTask.run();
                } else {
                    monitor.switchToNative("renderer WebView morto");
                }
                return true;
            }
            default: {
                YoutubeEmbedActivity activity = (YoutubeEmbedActivity) host;
                if (activity.webView == view) {
                    ((ViewGroup) view.getParent()).removeView(view);
                    view.destroy();
                    activity.webView = null;
                }
                // The crash is reported through onPlayerError with code -4. Main-frame navigation
                // uses the same path with code 0.
                activity.onPlayerError(-4);
                return true;
            }
        }
    }

    /**
     * Returning true cancels the load, and returning false lets the WebView load it.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        switch (crashKind) {
            case 0:
            case 1:
            case 2:
                // Kinds 0, 1 and 2 cancel every navigation, so their pages stay on the content
                // they were loaded with.
                return true;
            default:
                // YouTube: la navigazione del frame principale viene segnalata all'activity.
                if (request.isForMainFrame()) {
                    ((YoutubeEmbedActivity) host).onPlayerError(0);
                    return true;
                }
                // Navigations outside the main frame go ahead.
                return false;
        }
    }

    /**
     * A returned response serves the request locally. Kind 1 and the YouTube kind defer to the
     * superclass, so their requests load normally.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        switch (crashKind) {
            case 0: {
                WebResourceResponse response;
                Uri url = request.getUrl();
                String path = url.getPath();
                // Only paths under /assets/omafire/ on the appassets host that contain no ".." are
                // served. Anything else, including any other host, gets a 404 with no body.
                if ("appassets.androidplatform.net".equals(url.getHost()) && path != null && path.startsWith("/assets/omafire/") && !path.contains("..")) try {
                    AssetManager assets = (AssetManager) host;
                    String name = "text/html";
                    // substring(8) drops the leading "/assets/", so /assets/omafire/index.html
                    // opens omafire/index.html from the app assets. A missing file throws, and the
                    // catch turns it into a 404.
                    InputStream is = assets.open(path.substring(8));
                    // The MIME type follows the extension: .js gives text/javascript, .html keeps
                    // text/html, .webp and .wav get their own types, and anything else gets
                    // application/octet-stream.
                    if (path.endsWith(".js")) name = "text/javascript";
                    else if (!path.endsWith(".html")) if (path.endsWith(".webp")) name = "image/webp";
                        else if (path.endsWith(".wav")) name = "audio/wav";
                        else name = "application/octet-stream";
                    response = new WebResourceResponse(name, "utf-8", is);
                } catch (Exception notFound) {
                    response = new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, null);
                }
                else response = new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, null);
                return response;
            }
            case 2: {
                WebResourceResponse response;
                Uri url = request.getUrl();
                SaverController monitor = (SaverController) host;
                Context context = monitor.context;
                // Only https URLs whose host is in SystemMetrics.allowedHosts are fetched by the
                // app. The CORS header lets the page served from the appassets origin read the
                // JSON.
                if (url != null && "https".equals(url.getScheme()) && url.getHost() != null && SystemMetrics.allowedHosts.contains(url.getHost())) {
                    // Richieste verso gli host consentiti: le inoltro e rispondo con CORS per la pagina locale.
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Access-Control-Allow-Origin", "https://appassets.androidplatform.net");
                    try {
                        // A token is sent only to opensky-network.org, and only when credentials
                        // are stored. Other allowed hosts are fetched without one.
                        boolean authorized = "opensky-network.org".equals(url.getHost()) && SystemMetrics.loadOpenSkyCredentials(context) != null;
                        String token = authorized ? SystemMetrics.getOpenSkyToken(context, false) : null;
                        Object[] result = SystemMetrics.fetchJson(url.toString(), token);
                        // Su 401 riprovo una volta con un token nuovo.
                        if (authorized && ((Integer) result[0]).intValue() == 401) {
                            // The retry result replaces the first one whatever its status, so a
                            // second 401 is passed on to the page.
                            result = SystemMetrics.fetchJson(url.toString(), SystemMetrics.getOpenSkyToken(context, true));
                        }
                        // fetchJson returns the HTTP status at index 0 and the body bytes at index
                        // 1. The reason phrase is "Error" for status 400 and up, so 404 gives
                        // "Error" and 200 gives "OK".
                        int status = (Integer) result[0];
                        headers.put("Cache-Control", "no-store");
                        response = new WebResourceResponse("application/json", "utf-8", status, status >= 400 ? "Error" : "OK", headers, new ByteArrayInputStream((byte[]) result[1]));
                    } catch (Exception e) {
                        // Any exception here yields 502 with an empty JSON object. The response
                        // keeps the CORS header, so the page can still read the error.
                        response = new WebResourceResponse("application/json", "utf-8", 502, "Bad Gateway", headers, new ByteArrayInputStream("{}".getBytes()));
                    }
                } else {
                    String path = url.getPath();
                    if ("appassets.androidplatform.net".equals(url.getHost()) && path != null && path.startsWith("/assets/") && !path.contains("..")) {
                        // This strips "/assets/", so /assets/pulse/index.html opens
                        // pulse/index.html.
                        String asset = path.substring(8);
                        try {
                            InputStream is = context.getAssets().open(asset);
                            // HTML under pulse/ passes through PulseUtils.prepareHtml before it is
                            // served, while other assets are streamed unchanged.
                            if (asset != null && asset.startsWith("pulse/") && asset.endsWith(".html")) is = PulseUtils.prepareHtml(is, context);
                            String mime = "text/html";
                            if (asset.endsWith(".js")) mime = "text/javascript";
                            else if (!asset.endsWith(".html")) if (asset.endsWith(".ttf")) mime = "font/ttf";
                                else if (asset.endsWith(".json")) mime = "application/json";
                                else if (asset.endsWith(".css")) mime = "text/css";
                                else if (asset.endsWith(".png")) mime = "image/png";
                                else mime = "text/plain";
                            response = new WebResourceResponse(mime, "utf-8", is);
                            HashMap<String, String> headers = new HashMap<>();
                            headers.put("Access-Control-Allow-Origin", "https://appassets.androidplatform.net");
                            // Local asset responses also carry the CORS header, while the 404
                            // responses below have none.
                            response.setResponseHeaders(headers);
                        } catch (Exception notFound) {
                            response = new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, null);
                        }
                    } else {
                        response = new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, null);
                    }
                }
                return response;
            }
            default:
                // Kind 1 has no case here, so it shares this default with the YouTube kind.
                return super.shouldInterceptRequest(view, request);
        }
    }
}
