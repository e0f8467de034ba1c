/*
 * Rotates a view 180° about its vertical centre line using a matrix built with Camera. Once the
 * animation passes half way, the from view is hidden and the to view shown. The two views are only
 * switched in visibility; the rotation itself applies to whichever view the animation is started
 * on.
 */
package co.ixtara.reader.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the view it runs on around its vertical axis, swapping from front to back at half way;
 * after reverse() it swaps from back to front.
 */
public class FlipAnimation extends Animation {
    private final Camera mCamera = new Camera();
    private View mFromView;
    private View mToView;
    private float mCenterX;
    private float mCenterY;
    private boolean mForward = true;

    public FlipAnimation(View fromView, View toView, int duration) {
        mFromView = fromView;
        mToView = toView;
        setDuration(duration);
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Swaps the two views and the turning direction. A second call swaps the views back but keeps
     * the reversed direction.
     */
    public void reverse() {
        mForward = false;
        View swap = mToView;
        mToView = mFromView;
        mFromView = swap;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The centre comes from the animated view's own size, which is given when the animation
        // starts.
        mCenterX = width / 2f;
        mCenterY = height / 2f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float degrees = (float) (180.0 * interpolatedTime);
        if (interpolatedTime >= 0.5f) {
            // From half way the angle restarts at -90° and runs back to 0, so the second view
            // faces the front instead of showing mirrored; at 0.75 it is 135 - 180 = -45.
            degrees -= 180.f;
            mFromView.setVisibility(View.GONE);
            mToView.setVisibility(View.VISIBLE);
        }
        if (mForward) {
            degrees = -degrees;
        }
        Matrix matrix = t.getMatrix();
        mCamera.save();
        mCamera.rotateY(degrees);
        mCamera.getMatrix(matrix);
        mCamera.restore();
        // Translating before and after moves the rotation axis from the view's left edge to its
        // centre.
        matrix.preTranslate(-mCenterX, -mCenterY);
        matrix.postTranslate(mCenterX, mCenterY);
    }
}
