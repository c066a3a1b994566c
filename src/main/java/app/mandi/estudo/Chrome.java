/*
 * Sends page file-input requests to a system picker and keeps the page's callback on the activity
 * until onActivityResult answers it.
 */
package app.mandi.estudo;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class Chrome extends WebChromeClient {
    private final MainActivity activity;

    Chrome(MainActivity c) {
        activity = c;
    }

    @Override
    public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
        // Only one chooser may be pending, so an older callback is answered with null before it is
        // replaced.
        if (activity.fileCb != null) {
            activity.fileCb.onReceiveValue(null);
        }
        activity.fileCb = cb;
        try {
            activity.startActivityForResult(p.createIntent(), MainActivity.FILE_REQ);
            return true;
        } catch (Exception e) {
            // If no picker can start, the stored callback is dropped and false reports that no
            // chooser was shown.
            activity.fileCb = null;
            return false;
        }
    }
}
