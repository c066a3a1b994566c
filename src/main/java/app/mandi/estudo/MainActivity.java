/*
 * Hosts one full-screen WebView on the study site and wires it to the bridge, the navigation
 * client, the file-chooser client and pen-aware touch handling. penBtn is the shared pen state:
 * PenWebView sets it on touch, Release clears it later, and setPen mirrors each change into the
 * page. Chrome and onActivityResult pass file uploads through fileCb.
 */
package app.mandi.estudo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class MainActivity extends Activity {
    static final String HOME = "https://study.host.example/";
    static final String HOST = "study.host.example";
    /**
     * Shown in place of a failed page; its button calls MandiApp.reload, so it depends on the
     * bridge added in onCreate.
     */
    static final String OFFLINE = "<html><body style='background:#111614;color:#e8efe9;font-family:sans-serif;padding:32px;text-align:center'><h2>Sem conex\u00e3o com o Mand\u00ed</h2><p>Confira a internet do aparelho e se o computador do Mand\u00ed est\u00e1 ligado.</p><button style='font-size:18px;padding:12px 24px;border-radius:10px;border:0;background:#4cc38a' onclick='MandiApp.reload()'>Tentar de novo</button></body></html>";
    /**
     * Request code that lets onActivityResult tell the picker's result apart from others.
     */
    static final int FILE_REQ = 7;

    /**
     * Nonstandard action codes that PenWebView turns into regular down, up, move and cancel
     * actions.
     */
    static final int SPEN_DOWN = 211, SPEN_UP = 212, SPEN_MOVE = 213, SPEN_CANCEL = 214;

    public WebView web;
    public ValueCallback<Uri[]> fileCb;
    /**
     * Volatile because Bridge.penButton reads it on the JavaScript thread while touch handling
     * writes it on the UI thread.
     */
    public volatile boolean penBtn = false;

    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single shared instance, so removeCallbacks can cancel a pending release before a new one
     * is posted.
     */
    final Runnable release = new Release(this);

    public void setPen(boolean down) {
        // Returning early on an unchanged value avoids running script on every touch; web is null
        // until onCreate runs.
        if (penBtn == down) return;
        penBtn = down;
        if (web != null) web.evaluateJavascript("window.__mandiPenBtn=" + down + ";", null);
    }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        web = new PenWebView(this);
        setContentView(web);

        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setTextZoom(100);
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setUserAgentString(ws.getUserAgentString() + " MandiApp/1.2");
        CookieManager.getInstance().setAcceptCookie(true);

        // Registered before the first load so the home page can see MandiApp.
        web.addJavascriptInterface(new Bridge(this), "MandiApp");
        web.setWebViewClient(new Client(this));
        web.setWebChromeClient(new Chrome(this));

        // After recreation, the saved history and page are restored instead of reloading home.
        if (s != null) web.restoreState(s);
        else web.loadUrl(HOME);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        if (req == FILE_REQ && fileCb != null) {
            fileCb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, data));
            // Cleared after use so Chrome does not answer an already completed request again.
            fileCb = null;
        } else super.onActivityResult(req, res, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle s) {
        super.onSaveInstanceState(s);
        web.saveState(s);
    }

    @Override
    public void onBackPressed() {
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes cookies to storage so they persist if the process is ended while in the
        // background.
        CookieManager.getInstance().flush();
        web.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        web.onResume();
    }
}
