/*
 * Loads the home page; Bridge posts it so loading runs on the main thread.
 */
package app.mandi.estudo;

class GoHome implements Runnable {
    private final MainActivity activity;

    GoHome(MainActivity c) {
        activity = c;
    }

    @Override
    public void run() {
        activity.web.loadUrl(MainActivity.HOME);
    }
}
