/*
 * Clears the pen state; PenWebView posts it with a delay after a pen stroke ends.
 */
package app.mandi.estudo;

class Release implements Runnable {
    private final MainActivity activity;

    Release(MainActivity c) {
        activity = c;
    }

    @Override
    public void run() {
        activity.setPen(false);
    }
}
