/*
 * Keeps one Matrix as the image's transform and applies it through the MATRIX scale type. fitImage
 * resets it to a centred fit whenever the bitmap or the view size changes. Pinch and double tap go
 * through zoomBy, drags go through onScroll, and both end in keepInView, which corrects the
 * translation and pushes the matrix to the view. mZoom tracks zoom relative to the fit, so all
 * scaling must pass through fitImage or zoomBy to stay in step with the matrix.
 */
package co.ixtara.reader.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image to the view, zooms by pinch and double tap, and pans a zoomed
 * image by dragging. The image never moves past its edges, and is centred while it is smaller
 * than the view.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    private final Matrix mMatrix = new Matrix();
    /**
     * Zoom relative to the fitted image: 1 is fitted, MAX_ZOOM the most.
     */
    private float mZoom = 1f;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Without the MATRIX scale type the view would ignore setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // getScaleFactor is the change since the last callback, so each call multiplies
                // the zoom by a small step.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The distances are the previous finger position minus the current one, so
                // negating them moves the image with the finger.
                mMatrix.postTranslate(-distanceX, -distanceY);
                keepInView();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // a zoomed image goes back to fitted, a fitted one zooms in at the tap
                if (mZoom > 1f) {
                    fitImage();
                } else {
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Also gives the first fit for a bitmap set before layout, when fitImage returned early on
        // a zero size.
        fitImage();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // Every event goes to both detectors and is always consumed, so a parent never receives
        // this view's touches.
        return true;
    }

    /**
     * Scales the image to fit inside the view and centres it.
     */
    private void fitImage() {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || getHeight() == 0) return;
        // A 500x500 image in a 1000x800 view gets scale min(2, 1.6) = 1.6, becomes 800x800 and is
        // moved 100 px right.
        float scale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate((getWidth() - d.getIntrinsicWidth() * scale) / 2, (getHeight() - d.getIntrinsicHeight() * scale) / 2);
        mZoom = 1f;
        setImageMatrix(mMatrix);
    }

    /**
     * Zooms by factor around (focusX, focusY), kept between fitted and MAX_ZOOM.
     */
    private void zoomBy(float factor, float focusX, float focusY) {
        if (getDrawable() == null) return;
        // From zoom 3, a factor of 2 is capped at 4, so the factor applied becomes 4/3; from zoom
        // 1, any factor below 1 is cut back to 1.
        float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * factor));
        factor = zoom / mZoom;
        mZoom = zoom;
        // Scaling around the focus keeps the point under the fingers or the tap where it is.
        mMatrix.postScale(factor, factor, focusX, focusY);
        keepInView();
    }

    /**
     * Moves the image back so it covers the view where it is larger, or centres it where it is
     * smaller, then applies the matrix.
     */
    private void keepInView() {
        Drawable d = getDrawable();
        if (d == null) return;
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // r is now the image's on-screen rectangle under the current matrix.
        mMatrix.mapRect(r);
        mMatrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
        setImageMatrix(mMatrix);
    }

    private static float shift(float start, float end, int size) {
        // An image no larger than the view is centred: 100..900 in a 1000 px view shifts by 0, so
        // a fitted image cannot be panned along that axis.
        if (end - start <= size) return (size - (end - start)) / 2 - start;
        // A larger image with a gap at the start, such as 20..1220 in a 1000 px view, shifts by
        // -20.
        if (start > 0) return -start;
        // A larger image short of the far edge, such as -300..900 in a 1000 px view, shifts by
        // 100.
        if (end < size) return size - end;
        return 0;
    }
}
