/*
 * One test for each job of the app, started as the launcher starts it, then the rule cases that
 * the jobs rest on.
 */
package app.mandi.estudo;

import static android.view.MotionEvent.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The tests treat this address as one of the app's own pages: the client keeps it inside the
     * WebView, and visit pushes it onto the history after HOME.
     */
    static final String PAGE = "https://study.host.example/aula/2";

    /**
     * The controller is kept so that tests can pause or recreate the same activity after launch.
     */
    ActivityController<? extends Activity> app;
    MainActivity a;
    ShadowWebView web;

    @Before
    public void launch() throws Exception {
        // Cookies are off before the start, so opensTheStudySite sees the app turn them on.
        CookieManager.getInstance().setAcceptCookie(false);
        // Start.launch resolves the package's launch intent and calls setup, so the activity is
        // already created, started and resumed when a test begins; pausesAndResumesTheWebView
        // relies on that resume.
        app = Start.launch();
        a = (MainActivity) app.get();
        web = shadowOf(a.web);
    }

    @Test
    public void opensTheStudySite() {
        assertTrue(a.web instanceof PenWebView);
        assertEquals(MainActivity.HOME, web.getLastLoadedUrl());
        WebSettings ws = a.web.getSettings();
        assertTrue(ws.getJavaScriptEnabled() && ws.getDomStorageEnabled() && ws.getDatabaseEnabled());
        assertFalse(ws.getMediaPlaybackRequiresUserGesture());
        // Only the tail is checked, so whatever default user agent comes before the app token may
        // vary, as long as the token follows a space.
        assertTrue(ws.getUserAgentString().endsWith(" MandiApp/1.2"));
        assertTrue(CookieManager.getInstance().acceptCookie());
        // The bridge is registered under the same name that the offline page's button calls, which
        // ties this check to failedPageShowsOffline.
        assertTrue(web.getJavascriptInterface("MandiApp") instanceof Bridge);
        assertTrue(web.getWebViewClient() instanceof Client);
        assertTrue(web.getWebChromeClient() instanceof Chrome);
        assertEquals(PackageManager.PERMISSION_GRANTED,
                a.getPackageManager().checkPermission(Manifest.permission.INTERNET, a.getPackageName()));
    }

    @Test
    public void bridgeGivesPenStateVersionAndReloadsHomeOnTheMainThread() throws Exception {
        Bridge b = (Bridge) web.getJavascriptInterface("MandiApp");
        assertEquals("1.2", b.version());
        a.setPen(true);
        assertTrue(b.penButton());
        a.web.loadUrl(PAGE);
        // reload is called from a thread other than the main one, as the WebView calls bridge
        // methods.
        Thread js = new Thread(b::reload);
        js.start();
        js.join();
        // Straight after join the URL is still PAGE, which shows that reload posts its load to the
        // main looper instead of loading at once; only idling that looper brings HOME.
        assertEquals(PAGE, web.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.HOME, web.getLastLoadedUrl());
    }

    @Test
    public void ownLinksStayAndOthersGoToAnOutsideApp() {
        WebViewClient c = web.getWebViewClient();
        // A main-frame link to the app's own site returns false, so the WebView loads it itself
        // and no outside activity starts.
        assertFalse(c.shouldOverrideUrlLoading(a.web, request(PAGE, true)));
        assertNull(shadowOf(a).getNextStartedActivity());
        // The mailto link names the study host but still goes out, so the choice depends on more
        // than the host name.
        for (String link : new String[] {"https://other.example/x", "mailto:prof@study.host.example"}) {
            assertTrue(c.shouldOverrideUrlLoading(a.web, request(link, true)));
            Intent out = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, out.getAction());
            assertEquals(Uri.parse(link), out.getData());
        }
    }

    @Test
    public void failedPageShowsOfflineButFailedImageDoesNot() {
        WebViewClient c = web.getWebViewClient();
        // The failed request is for an image, not the main frame, so the page is left as it is;
        // the null error shows that the client does not need the error object to decide.
        c.onReceivedError(a.web, request(MainActivity.HOME + "logo.png", false), null);
        assertNull(web.getLastLoadDataWithBaseURL());
        c.onReceivedError(a.web, request(MainActivity.HOME, true), null);
        ShadowWebView.LoadDataWithBaseURL shown = web.getLastLoadDataWithBaseURL();
        assertEquals(MainActivity.OFFLINE, shown.data);
        assertEquals("text/html", shown.mimeType);
        assertEquals("utf-8", shown.encoding);
        // The offline page's button reloads through the bridge, which is what sends the user back
        // to HOME.
        assertTrue(shown.data.contains("onclick='MandiApp.reload()'"));
    }

    @Test
    public void pickedFileReachesThePageOnce() {
        List<Uri[]> got = new ArrayList<>();
        // A true return means the app has kept the callback and will answer it later.
        assertTrue(web.getWebChromeClient().onShowFileChooser(a.web, got::add, chooser()));
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(7, picker.requestCode);
        Uri file = Uri.parse("content://docs/aula.pdf");
        Intent answer = new Intent().setData(file);
        // receiveResult sends the answer through the activity's onActivityResult, as the system
        // would.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, answer);
        // A late second answer finds no callback left to call.
        a.onActivityResult(MainActivity.FILE_REQ, Activity.RESULT_OK, answer);
        assertEquals(1, got.size());
        assertArrayEquals(new Uri[] {file}, got.get(0));
    }

    @Test
    public void fileChooserRules() {
        WebChromeClient chrome = web.getWebChromeClient();
        List<Uri[]> cancelled = new ArrayList<>();
        chrome.onShowFileChooser(a.web, cancelled::add, chooser());
        // A cancel with no data still calls the callback, once and with null, so the page is not
        // left waiting.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.size());
        assertNull(cancelled.get(0));

        List<Uri[]> older = new ArrayList<>(), newer = new ArrayList<>();
        // A second chooser opened while one is pending answers the older callback at once with
        // null; the newer one becomes the pending callback.
        chrome.onShowFileChooser(a.web, older::add, chooser());
        chrome.onShowFileChooser(a.web, newer::add, chooser());
        assertEquals(1, older.size());
        assertNull(older.get(0));
        // A result for another request leaves the pending callback alone.
        a.onActivityResult(99, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x")));
        assertTrue(newer.isEmpty());

        // With activity checking on, startActivity fails when no activity resolves the picker
        // intent; onShowFileChooser then returns false and keeps no callback.
        shadowOf(a.getApplication()).checkActivities(true);
        assertFalse(chrome.onShowFileChooser(a.web, v -> { }, chooser()));
        assertNull(a.fileCb);
    }

    @Test
    public void penButtonStrokeReachesThePageAsPlainStylusAndClearsLater() {
        List<int[]> seen = record();
        // SPEN_DOWN with no button bits reaches the page as a plain ACTION_DOWN of a stylus with
        // button state 0.
        a.web.dispatchTouchEvent(touch(MainActivity.SPEN_DOWN, TOOL_TYPE_STYLUS, 0, 1));
        assertArrayEquals(new int[] {ACTION_DOWN, TOOL_TYPE_STYLUS, 0}, seen.get(0));
        assertTrue(a.penBtn);
        // The pen state is pushed to the page by evaluating a script that sets a window flag.
        assertEquals("window.__mandiPenBtn=true;", web.getLastEvaluatedJavascript());
        a.web.dispatchTouchEvent(touch(MainActivity.SPEN_UP, TOOL_TYPE_STYLUS, 0, 1));
        assertEquals(ACTION_UP, seen.get(1)[0]);
        // The clear is delayed by 250 ms after the up: at 249 ms the flag is still true, and one
        // more millisecond clears it and sends false to the page.
        ShadowLooper.idleMainLooper(249, TimeUnit.MILLISECONDS);
        assertTrue(a.penBtn);
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertFalse(a.penBtn);
        assertEquals("window.__mandiPenBtn=false;", web.getLastEvaluatedJavascript());
    }

    @Test
    public void penRules() {
        List<int[]> seen = record();
        // Finger events, and stylus events with no pen button, pass unchanged and set no pen state.
        a.web.dispatchTouchEvent(touch(ACTION_DOWN, TOOL_TYPE_FINGER, BUTTON_SECONDARY, 1));
        assertArrayEquals(new int[] {ACTION_DOWN, TOOL_TYPE_FINGER, BUTTON_SECONDARY}, seen.get(0));
        // A stylus with only the tertiary button counts as no pen button and reaches the page
        // unchanged.
        a.web.dispatchTouchEvent(touch(ACTION_DOWN, TOOL_TYPE_STYLUS, BUTTON_TERTIARY, 1));
        assertArrayEquals(new int[] {ACTION_DOWN, TOOL_TYPE_STYLUS, BUTTON_TERTIARY}, seen.get(1));
        assertFalse(a.penBtn);

        // The stylus button on the down starts button mode; its bits never reach the page.
        a.web.dispatchTouchEvent(touch(ACTION_DOWN, TOOL_TYPE_STYLUS, BUTTON_STYLUS_PRIMARY, 1));
        assertArrayEquals(new int[] {ACTION_DOWN, TOOL_TYPE_STYLUS, 0}, seen.get(2));
        assertTrue(a.penBtn);
        // Pointer index 1 is packed above the action bits: ACTION_POINTER_DOWN (5) | 1 << 8 gives
        // 261, and the page gets that same value with the index kept.
        int pointer1Down = ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT);
        a.web.dispatchTouchEvent(touch(pointer1Down, TOOL_TYPE_STYLUS, BUTTON_STYLUS_PRIMARY, 2));
        assertEquals(pointer1Down, seen.get(3)[0]);

        // An eraser down turns into a stylus one and cancels the clear that the up scheduled.
        a.web.dispatchTouchEvent(touch(ACTION_UP, TOOL_TYPE_STYLUS, 0, 1));
        // The up is seen[4]; 200 ms is less than the 250 ms delay, so the clear is still pending
        // when the eraser down arrives as seen[5].
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        a.web.dispatchTouchEvent(touch(ACTION_DOWN, TOOL_TYPE_ERASER, 0, 1));
        assertEquals(TOOL_TYPE_STYLUS, seen.get(5)[1]);
        // 500 ms after the up the flag is still true, so the eraser down removed the pending
        // clear.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(a.penBtn);
    }

    @Test
    public void backGoesBackInHistoryThenLeaves() {
        visit(PAGE);
        // With HOME under PAGE, the first back steps back once and does not finish.
        a.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(a.isFinishing());
        // After that one step only HOME is left, so back finishes the activity without calling
        // goBack again.
        a.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(a.isFinishing());
    }

    @Test
    public void recreationRestoresTheSavedPage() {
        visit(PAGE);
        // recreate saves the instance state, destroys the activity and builds a new one from the
        // saved bundle.
        app.recreate();
        MainActivity again = (MainActivity) app.get();
        assertTrue(again != a);
        assertEquals(PAGE, again.web.getUrl());
        // A restored back step shows that the whole WebView history came back, not just the URL.
        assertTrue(again.web.canGoBack());
    }

    @Test
    public void pausesAndResumesTheWebView() {
        // setup resumed the activity, so the WebView was resumed and not yet paused.
        assertTrue(web.wasOnResumeCalled());
        assertFalse(web.wasOnPauseCalled());
        app.pause();
        assertTrue(web.wasOnPauseCalled());
    }

    /** The shadow WebView keeps no history of its own loads, so a visit is pushed as the page would. */
    void visit(String url) {
        // HOME goes first, so PAGE has a page beneath it to go back to.
        web.pushEntryToHistory(MainActivity.HOME);
        web.pushEntryToHistory(url);
    }

    /** Records action, first tool type and button state of each event that reaches the page. */
    List<int[]> record() {
        List<int[]> seen = new ArrayList<>();
        // The listener gets the event after the app's WebView has rewritten it, so seen holds what
        // the page receives; List.add returns true, so the listener marks each event as handled.
        a.web.setOnTouchListener((v, e) -> seen.add(new int[] {e.getAction(), e.getToolType(0), e.getButtonState()}));
        return seen;
    }

    /**
     * Builds one event in which every pointer uses the same tool; pointer ids run 0, 1, … and each
     * pointer gets its own coordinates.
     */
    static MotionEvent touch(int action, int tool, int buttons, int pointers) {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = tool;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = pc[i].y = 10 + i;
        }
        // After the action come the pointer count, properties and coordinates, then meta state 0,
        // the button state under test, precision 1 on both axes, and zero for device, edge flags,
        // source and flags.
        return MotionEvent.obtain(0, 0, action, pointers, pp, pc, 0, buttons, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Builds a GET request in which only the URL and whether it is for the main frame vary; it
     * reports a gesture and no redirect.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * A single-file open of any type; createIntent gives a GET_CONTENT intent that the activity
     * can start for a result.
     */
    static WebChromeClient.FileChooserParams chooser() {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
    }
}
