/*
 * Draws a copy of the current section's header row over the list, after the normal children have
 * been drawn. On each frame dispatchDraw finds the header at or above the first visible row, gets
 * and lays out its view from the adapter, shifts it up when the next header is about to reach it,
 * and draws it with an optional shadow. Adapters that do not implement PinnedSectionListAdapter
 * see plain ListView behaviour.
 */
package co.ixtara.reader.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps the header row of the current section drawn at the top while scrolling.
 * Rows whose view type the adapter reports as pinned are section headers; the next header pushes
 * the pinned one up as it arrives.
 */
public class PinnedSectionListView extends ListView {

    /**
     * Implemented by adapters whose section header rows should stay pinned.
     */
    public interface PinnedSectionListAdapter {
        /**
         * Receives the adapter's view type for a position; true marks that row as a section
         * header.
         */
        boolean isItemViewTypePinned(int viewType);
    }

    /**
     * Handed back to the adapter as the convert view on every frame, so the adapter can rebind it
     * instead of inflating a new one.
     */
    private View mPinnedView;
    private boolean mShadowVisible;
    private final GradientDrawable mShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0x50000000, 0x00000000});

    public PinnedSectionListView(Context context) {
        super(context);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Draws a short shadow under the pinned header.
     */
    public void setShadowVisible(boolean visible) {
        mShadowVisible = visible;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the pinned copy lands on top of them.
        super.dispatchDraw(canvas);
        ListAdapter adapter = getAdapter();
        // An empty list has no first row to look up.
        if (!(adapter instanceof PinnedSectionListAdapter) || getChildCount() == 0) return;
        PinnedSectionListAdapter pinnedAdapter = (PinnedSectionListAdapter) adapter;

        // the section of the first visible row is the nearest header at or above it
        int first = getFirstVisiblePosition();
        int section = first;
        while (section >= 0 && !pinnedAdapter.isItemViewTypePinned(adapter.getItemViewType(section))) {
            section--;
        }
        // With no header at or above the first visible row, the rows before the first section draw
        // without a pinned copy.
        if (section < 0) return;
        // a header that is fully in place needs no copy drawn over it
        if (section == first && getChildAt(0).getTop() >= getPaddingTop()) return;

        mPinnedView = adapter.getView(section, mPinnedView, this);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        ViewGroup.LayoutParams lp = mPinnedView.getLayoutParams();
        // A fixed positive layout height is measured exactly; wrap or match values are measured
        // unconstrained.
        int heightSpec = lp != null && lp.height > 0
                ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mPinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        int height = mPinnedView.getMeasuredHeight();
        // Laid out at the origin because the canvas is translated to the drawing spot below.
        mPinnedView.layout(0, 0, width, height);

        // the next visible header pushes the pinned one up
        int offset = 0;
        for (int i = 1; i < getChildCount(); i++) {
            if (pinnedAdapter.isItemViewTypePinned(adapter.getItemViewType(first + i))) {
                // Child i shows position first + i, and only the first header below the top row is
                // considered.
                int top = getChildAt(i).getTop() - getPaddingTop();
                // With a header 48 px tall and the next one 30 px below the top padding, offset is
                // -18 and the pinned copy rides 18 px up.
                if (top < height) offset = top - height;
                break;
            }
        }

        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        // a header being pushed up must not cover the top padding
        canvas.clipRect(0, -offset, width, getHeight());
        mPinnedView.draw(canvas);
        if (mShadowVisible) {
            // Four density-independent pixels, for example 8 px at density 2.
            int shadowHeight = (int) (4 * getResources().getDisplayMetrics().density);
            mShadow.setBounds(0, height, width, height + shadowHeight);
            mShadow.draw(canvas);
        }
        // Restores the canvas so the translation and the clip do not reach any later drawing.
        canvas.restore();
    }
}
