/*
 * Intercepts touch input so that stylus and eraser events reach the page as plain stylus events. A
 * pen down event sets MainActivity.penBtn. An up or cancel schedules Release to clear it 250 ms
 * later, and a new down cancels that. Finger and mouse input passes through unchanged.
 */
package app.mandi.estudo;

import android.view.MotionEvent;
import android.webkit.WebView;

class PenWebView extends WebView {
    private final MainActivity activity;

    PenWebView(MainActivity c) {
        super(c);
        activity = c;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        int t0 = e.getToolType(0);
        // Only the first pointer's tool decides, so a gesture started by a finger is never
        // rewritten.
        boolean isPen = (t0 == MotionEvent.TOOL_TYPE_STYLUS || t0 == MotionEvent.TOOL_TYPE_ERASER);
        if (!isPen) return super.dispatchTouchEvent(e);

        // S Pen side-button actions arrive as vendor codes; map them to standard ones
        int action = e.getAction();
        int norm;
        if (action == MainActivity.SPEN_DOWN) norm = MotionEvent.ACTION_DOWN;
        else if (action == MainActivity.SPEN_UP) norm = MotionEvent.ACTION_UP;
        else if (action == MainActivity.SPEN_MOVE) norm = MotionEvent.ACTION_MOVE;
        else if (action == MainActivity.SPEN_CANCEL) norm = MotionEvent.ACTION_CANCEL;
        else norm = -1;

        // Button mode holds when a vendor code was seen, the tool is an eraser, or a stylus or
        // secondary button is pressed.
        boolean buttonMode = (norm >= 0) || (t0 == MotionEvent.TOOL_TYPE_ERASER)
                || ((e.getButtonState() & (MotionEvent.BUTTON_STYLUS_PRIMARY | MotionEvent.BUTTON_SECONDARY)) != 0);

        // Vendor codes take priority; otherwise the masked action is used, so a pointer-down on
        // pointer 1 gives 5, without its index.
        int effectiveAction = norm >= 0 ? norm : e.getActionMasked();
        // Pen state is decided only at the start of a gesture and holds through its moves.
        if (effectiveAction == MotionEvent.ACTION_DOWN) {
            activity.ui.removeCallbacks(activity.release);
            activity.setPen(buttonMode);
        }

        boolean handled;
        // In button mode, events are rebuilt so vendor actions, the eraser type and button bits
        // never reach the page.
        if (buttonMode || activity.penBtn) {
            MotionEvent p = plain(e, effectiveAction);
            handled = super.dispatchTouchEvent(p);
            // The copy is owned here, so it is recycled right after dispatch.
            p.recycle();
        } else handled = super.dispatchTouchEvent(e);

        if (effectiveAction == MotionEvent.ACTION_UP || effectiveAction == MotionEvent.ACTION_CANCEL) {
            activity.ui.removeCallbacks(activity.release);
            // Removing first leaves at most one release pending; the page can still read penBtn as
            // true for 250 ms after the stroke ends.
            activity.ui.postDelayed(activity.release, 250);
        }
        return handled;
    }

    /**
     * Copies every pointer, turning eraser into stylus and zeroing button state, and keeps times,
     * coordinates, device, source and flags.
     */
    static MotionEvent plain(MotionEvent src, int newAction) {
        int n = src.getPointerCount();
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            src.getPointerProperties(i, pp[i]);
            if (pp[i].toolType == MotionEvent.TOOL_TYPE_ERASER) pp[i].toolType = MotionEvent.TOOL_TYPE_STYLUS;
            pc[i] = new MotionEvent.PointerCoords();
            src.getPointerCoords(i, pc[i]);
        }
        int act = newAction;
        // Puts back the pointer index lost by masking, so pointer-down (5) on index 1 becomes 5 |
        // 1 << 8 = 261.
        if (n > 1 && (newAction == MotionEvent.ACTION_POINTER_DOWN || newAction == MotionEvent.ACTION_POINTER_UP)) {
            act = newAction | (src.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        }
        return MotionEvent.obtain(src.getDownTime(), src.getEventTime(), act, n, pp, pc,
                src.getMetaState(), 0, src.getXPrecision(), src.getYPrecision(),
                src.getDeviceId(), src.getEdgeFlags(), src.getSource(), src.getFlags());
    }
}
