/*
 * Keeps navigation to the app's own host inside the WebView and hands every other link to an
 * outside app. A failed main-frame load is replaced by the built-in offline page.
 */
package app.mandi.estudo;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class Client extends WebViewClient {
    private final MainActivity activity;

    Client(MainActivity c) {
        activity = c;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        Uri u = r.getUrl();
        if (MainActivity.HOST.equals(u.getHost())) {
            return false;
        }
        // The link is always consumed; if no app can open it, the exception is dropped and nothing
        // loads.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, u));
        } catch (Exception ignored) {
        }
        return true;
    }

    @Override
    public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
        // Failures of subresources such as images are ignored, so the page stays up.
        if (!req.isForMainFrame()) return;
        v.loadDataWithBaseURL(null, MainActivity.OFFLINE, "text/html", "utf-8", null);
    }
}
