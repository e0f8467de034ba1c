// Stand-in for the ExpandableLayout library's view (com.skydoves.expandablelayout), which cannot
// be had from Maven Central. Only the members the mixer dialog uses.
package com.skydoves.expandablelayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A vertical layout of two children: the first is the parent layout, always shown, and the second
 * is the second layout, shown only while expanded. It starts collapsed. The spinner is a small
 * triangle drawn over the start of the parent layout, pointing to the end while collapsed and down
 * while expanded, so the parent layout needs some start padding to leave room for it.
 */
public class ExpandableLayout extends LinearLayout {

    /** Half the spinner's width, in dp. Its centre sits three times this far from the start. */
    private static final int SPINNER_HALF_DP = 5;

    public View parentLayout;
    private View mSecondLayout;
    private boolean mExpanded;
    private final Paint mSpinnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mSpinnerPath = new Path();

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mSpinnerPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Takes the first two inflated children, while the library inflates both layouts from
        // layout attributes.
        parentLayout = getChildAt(0);
        mSecondLayout = getChildAt(1);
        mSecondLayout.setVisibility(GONE);
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void expand() {
        mExpanded = true;
        // Shows the second layout at once, while the library animates its height open and shut.
        mSecondLayout.setVisibility(VISIBLE);
        invalidate();
    }

    public void collapse() {
        mExpanded = false;
        mSecondLayout.setVisibility(GONE);
        invalidate();
    }

    public void setSpinnerColor(int color) {
        mSpinnerPaint.setColor(color);
        invalidate();
    }

    /**
     * START is the only gravity, so the spinner is always drawn at the start of the parent layout.
     */
    public void setSpinnerGravity(SpinnerGravity gravity) {
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        float h = SPINNER_HALF_DP * getResources().getDisplayMetrics().density;
        // In a right-to-left layout the start is the right edge and the end points left.
        float dir = getLayoutDirection() == LAYOUT_DIRECTION_RTL ? -1 : 1;
        // Draws a path triangle, while the library shows a spinner image that it rotates.
        float cx = dir > 0 ? parentLayout.getLeft() + 3 * h : parentLayout.getRight() - 3 * h;
        float cy = (parentLayout.getTop() + parentLayout.getBottom()) / 2f;

        mSpinnerPath.reset();
        if (mExpanded) {
            mSpinnerPath.moveTo(cx - h, cy - h / 2);
            mSpinnerPath.lineTo(cx + h, cy - h / 2);
            mSpinnerPath.lineTo(cx, cy + h / 2);
        } else {
            mSpinnerPath.moveTo(cx - dir * h / 2, cy - h);
            mSpinnerPath.lineTo(cx + dir * h / 2, cy);
            mSpinnerPath.lineTo(cx - dir * h / 2, cy + h);
        }
        mSpinnerPath.close();
        canvas.drawPath(mSpinnerPath, mSpinnerPaint);
    }
}
