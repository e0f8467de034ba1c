/*
 * Shows a single child and swaps it as the shown index changes, asking the adapter for each view
 * and passing the current child back for reuse. All touch events go to a GestureDetector, whose
 * callbacks track the drag offset and any horizontal fling velocity. When the finger is released,
 * onTouchEvent decides whether to move. Subclasses hook in through the three empty protected
 * methods.
 */
package co.ixtara.reader.pdf;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Shows one adapter view at a time. A horizontal fling, or a drag past a third of the width, moves
 * one view: a swipe to the right to the lower index, a swipe to the left to the higher. A tap in
 * the middle third calls onTapMainDocArea; every drag step calls onDocMotion.
 */
public class ReaderView extends FrameLayout {
    private final GestureDetector mGestureDetector;
    private Adapter mAdapter;
    private int mCurrent;
    private float mDragX;
    private float mFlingX;

    public ReaderView(Context context) {
        super(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is needed for the detector to report the scrolls, flings
                // and taps that follow it.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                float third = getWidth() / 3f;
                if (e.getX() > third && e.getX() < 2 * third)
                    onTapMainDocArea();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The page follows the finger until it is let go.
                mDragX -= distanceX;
                if (getChildCount() > 0)
                    getChildAt(0).setTranslationX(mDragX);
                onDocMotion();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A mostly vertical fling leaves mFlingX at 0, so only the drag distance can
                // decide the move.
                if (Math.abs(velocityX) > Math.abs(velocityY))
                    mFlingX = velocityX;
                return true;
            }
        });
    }

    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
    }

    public int getDisplayedViewIndex() {
        return mCurrent;
    }

    /**
     * Shows the view at index i and calls onMoveToChild. An index outside the adapter is ignored.
     */
    public void setDisplayedViewIndex(int i) {
        if (mAdapter == null || i < 0 || i >= mAdapter.getCount())
            return;
        mCurrent = i;
        View old = getChildCount() > 0 ? getChildAt(0) : null;
        View view = mAdapter.getView(i, old, this);
        // A reused child stays attached, and only a new view replaces the old one.
        if (view != old) {
            removeAllViews();
            addView(view);
        }
        view.setTranslationX(0);
        onMoveToChild(i);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // A fling takes priority over the drag. Without one, the drag counts only past a third
            // of the width: on a 900 px view, a 400 px drag to the right gives a swipe of 400 and
            // moves to mCurrent - 1.
            float swipe = mFlingX != 0 ? mFlingX : (Math.abs(mDragX) > getWidth() / 3f ? mDragX : 0);
            mDragX = 0;
            mFlingX = 0;
            if (getChildCount() > 0)
                getChildAt(0).setTranslationX(0);
            // A cancel resets the drag but never moves. At the first or last index,
            // setDisplayedViewIndex ignores the step.
            if (action == MotionEvent.ACTION_UP && swipe != 0)
                setDisplayedViewIndex(mCurrent + (swipe > 0 ? -1 : 1));
        }
        return true;
    }

    /** Called after the view at index i is shown. */
    protected void onMoveToChild(int i) {
    }

    /** Called on a tap in the middle third of the width. */
    protected void onTapMainDocArea() {
    }

    /** Called while the page is dragged. */
    protected void onDocMotion() {
    }
}
