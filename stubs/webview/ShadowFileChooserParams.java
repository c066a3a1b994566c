/*
 * Stand-in for the part of the device's WebView provider that parses a file picker's answer, which
 * Robolectric does not have: a Robolectric shadow of WebChromeClient.FileChooserParams. A picked
 * uri, or one uri for each item of a multiple pick, goes back to the page; a cancel or no data
 * gives null.
 */
package webview;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {

    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        ClipData clip = data.getClipData();
        if (clip != null && clip.getItemCount() > 0) {
            Uri[] uris = new Uri[clip.getItemCount()];
            for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
            return uris;
        }
        Uri u = data.getData();
        return u == null ? null : new Uri[] {u};
    }
}
