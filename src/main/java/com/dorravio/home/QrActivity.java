/*
 * Shows a text as a QR code in a WebView. The page is built as a string that loads the bundled
 * qrcode.js and draws the code as SVG, coloured by the current theme palette. Other code opens the
 * screen through createIntent, and back, select or enter closes it.
 */
package com.dorravio.home;

import app.ui.AppWebViewClient;
import app.ui.ThemePalette;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Shows a text as a QR code, rendered by a local page with the bundled
 * 'qrcode.js' library.
 */
public class QrActivity extends Activity {

    // State
    public WebView webView;


    // Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent args = getIntent();
        // Empty or missing text, or text over 1200 characters, finishes the activity before any
        // view is made.
        String text = args.getStringExtra("text");
        // If there is no text (or it is absurdly long) there is nothing to render
        if (text == null || text.isEmpty() || text.length() > 1200) { finish(); return; }
        ThemePalette palette = ThemePalette.current();
        // Setting up the view
        webView = new WebView(this);
        // JavaScript must be on because the QR code is drawn by script on the page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.setBackgroundColor(palette.background);
        webView.setWebViewClient(new AppWebViewClient(1, this));
        setContentView(webView);
        // The asset base URL lets the relative 'qrcode.js' reference load from the games asset
        // folder.
        webView.loadDataWithBaseURL("file:///android_asset/games/", getHtml(
                palette, args.getStringExtra("title"), text, args.getStringExtra("hint"), args.getBooleanExtra("show", false)
        ), "text/html", "utf-8", null);
    }

    @Override
    public void onDestroy() {
        // webView stays null when onCreate finished early.
        if (webView != null) webView.destroy();
        super.onDestroy();
    }

    // Back, select and enter close the QR screen
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    // Logic
    private static String getHtml(ThemePalette palette, String title,
                                  String text, String hint, boolean showText) {
        StringBuilder html = new StringBuilder();
        // Title, hint and shown text are HTML-escaped, while the payload goes into the script as a
        // JSON-quoted string literal. The script encodes it as UTF-8 bytes at error-correction
        // level M and injects the SVG into #q. If encoding fails, the box is emptied rather than
        // showing partial output.
        html.append("<!doctype html><html><head><meta charset='utf-8'>")
                .append("<script src='qrcode.js'></script>").append("<style>")
                .append("html,body{margin:0;height:100%;background:")
                .append(toHexColor(palette.background)).append(";color:")
                .append(toHexColor(palette.brightForeground))
                .append(";font-family:monospace}")
                .append("body{display:flex;flex-direction:column;align-items:center;")
                .append("justify-content:center;gap:2.2vh}")
                .append("h1{font-size:4vh;margin:0;color:")
                .append(toHexColor(palette.accent)).append("}")
                .append("#q{background:#fff;padding:2.4vh;border-radius:1vh}")
                .append("#q svg{width:46vh;height:46vh;display:block}")
                .append("p{font-size:2.4vh;margin:0;max-width:80vw;text-align:center;")
                .append("word-break:break-all}.d{opacity:.7}</style></head><body>")
                .append("<h1>").append(escapeHtml(title)).append("</h1>")
                .append("<div id='q'></div>")
                .append(showText ? "<p>" + escapeHtml(text) + "</p>" : "")
                .append("<p class='d'>").append(escapeHtml(hint)).append("</p>")
                .append("<script>var t=").append(JSONObject.quote(text))
                .append(";try{qrcode.stringToBytes=qrcode.stringToBytesFuncs['UTF-8'];")
                .append("var q=qrcode(0,'M');q.addData(t,'Byte');q.make();")
                .append("document.getElementById('q').innerHTML=q.createSvgTag(4,0);")
                .append("}catch(e){document.getElementById('q').textContent='';}</script>")
                .append("</body></html>");
        return html.toString();
    }

    public static String toHexColor(int color) {
        // Alpha is masked off, so 0xFF1A2B3C becomes "#1a2b3c".
        return String.format(Locale.ROOT, "#%06x", color & 0xFFFFFF);
    }

    public static String escapeHtml(String text) {
        // Null becomes an empty string, so a missing title or hint renders as an empty element.
        if (text == null) return "";
        StringBuilder escaped = new StringBuilder();
        // Both quote kinds are escaped, along with &, < and >, so the result can also sit in
        // quoted attributes. For example, "a<b" becomes "a&lt;b".
        for (char ch : text.toCharArray()) {
            switch (ch) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(ch); break;
            }
        }
        return escaped.toString();
    }


    // Intent
    public static Intent createIntent(Context context, String title, String text, String hint, boolean subcaption) {
        // NEW_TASK lets callers without an activity context start this screen. subcaption controls
        // whether the raw text is printed under the code.
        return new Intent(context, QrActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("title", title)
                .putExtra("text", text)
                .putExtra("hint", hint)
                .putExtra("show", subcaption);
    }
}
