/*
 * Extends the standard seek bar to draw a bitmap dot at each stop position, on top of the normal
 * track and thumb. setStops and setDotsDrawable store their input and invalidate, and onDraw maps
 * each stop from the range 0..getMax() to an x offset inside fixed side padding.
 */
package co.ixtara.reader.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import java.util.ArrayList;

public class ProgressSeekbar extends AppCompatSeekBar {

    /**
     * Stops use the same units as getMax(). setStops stores the caller's list itself, so later
     * changes to that list appear on the next redraw.
     */
    private ArrayList<Integer> mDotsPositions = new ArrayList<>();
    private Bitmap mDotBitmap = null;

    public ProgressSeekbar(Context context) {
        super(context);
        init(null);
    }

    public ProgressSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ProgressSeekbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
    }

    public void setStops(ArrayList<Integer> stops) {
        mDotsPositions = stops;
        invalidate();
    }

    public void setDotsDrawable(int drawable) {
        // The resource is decoded once here rather than on every onDraw.
        this.mDotBitmap = BitmapFactory.decodeResource(getResources(), drawable);
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The padding is 16 raw pixels, not dp. With width 432 and max 100: track 400, step 4, so
        // stop 25 is drawn at x = 116. The step keeps its fraction, so width 482 gives step 4.5.
        int padding = 16;
        int seekbarWidth = getMeasuredWidth() - padding * 2;
        float step = (float) seekbarWidth / this.getMax();
        // Nothing extra is drawn until stops exist and a dot bitmap has been set.
        if (null != mDotsPositions && 0 != mDotsPositions.size() && null != mDotBitmap) {
            for (int position : mDotsPositions) {
                // The bitmap's left edge sits at the stop's x, and its top sits 15 px above the
                // vertical middle; for example, height 60 places the top at y 15.
                canvas.drawBitmap(mDotBitmap, position * step + padding, getHeight() / 2 - 15, null);
            }
        }
    }
}
