/*
 * Turns touch events on a page into reader actions that subclasses supply. Pinch steps change the
 * font size, single taps report their coordinates, and a long press can hand later movement to the
 * magnifier. While the shared mLongPressed flag is false, onTouch feeds each event to a
 * GestureDetector and a ScaleGestureDetector. GestureListener sets that flag from the result of
 * showMagnifier, and from then on onTouch skips both detectors until ACTION_UP or ACTION_CANCEL
 * clears it. ScaleGestureListener turns swiping off while a pinch runs and back on when it ends.
 */
package co.ixtara.reader.listeners;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Routes touches either to pinch and tap detection or, once a long press has opened the magnifier,
 * to magnifier movement until the finger lifts or the gesture is cancelled.
 */
public abstract class OnPageTouchListener implements View.OnTouchListener {

    private static final String TAG = OnPageTouchListener.class.getSimpleName();

    private final ScaleGestureDetector mScaleGestureDetector;
    private final GestureDetector gestureDetector;
    /**
     * Set only from the return value of showMagnifier, so a subclass that declines to show the
     * magnifier keeps normal gesture routing.
     */
    private boolean mLongPressed = false;

    public OnPageTouchListener(Context context) {
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureListener());
        gestureDetector = new GestureDetector(context, new GestureListener(), null);
        // Long presses must be delivered, because they are the only way into magnifier mode.
        gestureDetector.setIsLongpressEnabled(true);
    }

    @Override
    public boolean onTouch(View view, MotionEvent ev) {
        if (!mLongPressed) {
            gestureDetector.onTouchEvent(ev);
            // Both detectors see every event, but only the scale detector's result decides whether
            // the event is consumed.
            return mScaleGestureDetector.onTouchEvent(ev);
        } else {

            if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                moveMagnifier((int) ev.getX(), (int) ev.getY());
            } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                mLongPressed = false;
                // The flag is cleared before hideMagnifier, so the next gesture goes to the
                // detectors again even if hiding throws.
                hideMagnifier((int) ev.getX(), (int) ev.getY());
            }

            return true;
        }
    }

    protected abstract void increaseFontSize();

    protected abstract void decreaseFontSize();

    protected abstract void disableSwipe();

    protected abstract void enableSwipe();

    private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * Holds the span at the last font change, so each step is measured from there and not from
         * where the pinch began.
         */
        float mStart = 0;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mStart = detector.getCurrentSpan();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Example: with mStart at 200 px, a span of 260 gives 1.3, which is above 1.25. The
            // font grows once and mStart becomes 260, so the next step needs a span above 325.
            float spanFactor = detector.getCurrentSpan() / mStart;

            if (spanFactor > 1.25) {
                mStart = detector.getCurrentSpan();
                increaseFontSize();
            } else if (spanFactor < 0.75) {
                mStart = detector.getCurrentSpan();
                decreaseFontSize();
            }

            // This runs on every scale event, so swiping stays off for the whole pinch until
            // onScaleEnd.
            disableSwipe();

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            enableSwipe();
        }
    }

    public abstract boolean showMagnifier(int x, int y);

    public abstract void hideMagnifier(int x, int y);

    public abstract void moveMagnifier(int x, int y);

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        public void onLongPress(MotionEvent event) {
            mLongPressed = showMagnifier((int) event.getX(), (int) event.getY());
        }

        public boolean onSingleTapUp(MotionEvent e) {
            onSingleTap((int) e.getX(), (int) e.getY());
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Claims the fling only while the magnifier is active; onTouch ignores the gesture
            // detector's return value anyway.
            return mLongPressed;
        }

    }

    public abstract void onSingleTap(int x, int y);
}
