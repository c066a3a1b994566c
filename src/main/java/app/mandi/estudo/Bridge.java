/*
 * Exposes activity state to page script as the MandiApp object; its calls arrive off the UI
 * thread, so reload posts its work to the main handler.
 */
package app.mandi.estudo;

import android.webkit.JavascriptInterface;

public class Bridge {
    private final MainActivity activity;

    Bridge(MainActivity c) {
        activity = c;
    }

    @JavascriptInterface
    public boolean penButton() {
        return activity.penBtn;
    }

    @JavascriptInterface
    public String version() {
        return "1.2";
    }

    @JavascriptInterface
    public void reload() {
        activity.ui.post(new GoHome(activity));
    }
}
