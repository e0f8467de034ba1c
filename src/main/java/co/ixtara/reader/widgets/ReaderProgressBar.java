/*
 * Draws a thin reading-progress bar that fills from the right edge toward the left, with a
 * one-pixel mark at chapter starts and an optional loading ring at the right end. Callers supply
 * the table of contents, the progress, the total length and the theme through setters. Only
 * setLoading calls invalidate(), so the other values appear on the next redraw. Progress and
 * chapter offsets share one unit with mLength. Drawing the bar needs mReaderTheme once showing
 * progress is enabled and a table of contents is set.
 */
package co.ixtara.reader.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import co.ixtara.reader.R;
import co.ixtara.reader.api.ReaderColors;
import co.ixtara.reader.data.IxtaraChapter;

public class ReaderProgressBar extends View {
    private static final int PROGRESS_HEIGHT = 8; // dp
    private static final int PROGRESS_PADDING_TOP = 5; // dp
    private static final int PROGRESS_PADDING_RIGHT_LEFT = 22; // dp
    /**
     * The Paint is static, so every instance shares it. Each step sets the color and style it
     * needs, and a stroke width set in one step carries into later steps that don't set their own.
     */
    private static final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Context mContext;
    /**
     * mHeight is used as the bar's bottom y, not as its height. The bar spans y from mTopPadding
     * to mHeight, for example 15 to 24 px at density 3.
     */
    private final int mHeight;
    private final int mTopPadding;
    private final int mSidesPadding;

    private IxtaraChapter[] mToc;

    private int mProgress;

    private long mLength;

    private ReaderColors mReaderTheme;

    private boolean mShowProgress;

    private boolean isLoading;
    private final int mIxtaraColor;
    private static final int PROGRESS_BAR_CHAPTER_EMPTY_COLOR = Color.WHITE;

    public ReaderProgressBar(Context context) {
        super(context);
        mContext = context;
        mHeight = dpToPx(PROGRESS_HEIGHT);
        mTopPadding = dpToPx(PROGRESS_PADDING_TOP);
        mSidesPadding = dpToPx(PROGRESS_PADDING_RIGHT_LEFT);
        // All three constructors compute the same pixel sizes and brand color.
        mIxtaraColor = ContextCompat.getColor(mContext, R.color.brand);
    }

    public ReaderProgressBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mHeight = dpToPx(PROGRESS_HEIGHT);
        mTopPadding = dpToPx(PROGRESS_PADDING_TOP);
        mSidesPadding = dpToPx(PROGRESS_PADDING_RIGHT_LEFT);
        mIxtaraColor = ContextCompat.getColor(mContext, R.color.brand);
    }

    public ReaderProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mHeight = dpToPx(PROGRESS_HEIGHT);
        mTopPadding = dpToPx(PROGRESS_PADDING_TOP);
        mSidesPadding = dpToPx(PROGRESS_PADDING_RIGHT_LEFT);
        mIxtaraColor = ContextCompat.getColor(mContext, R.color.brand);
    }

    public void setToc(IxtaraChapter[] pToc) {
        this.mToc = pToc;
    }

    public void setProgress(int pProgress) {
        this.mProgress = pProgress;
    }

    public void setLength(long pLength) {
        this.mLength = pLength;
    }

    public void setReaderTheme(ReaderColors theme) {
        this.mReaderTheme = theme;
    }

    public boolean isShowProgress() {
        return mShowProgress;
    }

    public void setShowProgress(boolean showProgress) {
        this.mShowProgress = showProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();

        // draw progress when loading
        if (isLoading) {
            p.setColor(mIxtaraColor);
            p.setStyle(Paint.Style.STROKE);
            // The ring stroke is a third of the top padding; for example, 15 px gives 5 px, with
            // integer division dropping any remainder.
            p.setStrokeWidth(mTopPadding / 3);

            // circle centered horizontally in the end padding and
            // vertically between mTopPadding and mHeight
            canvas.drawCircle(
                    width - mSidesPadding / 2,
                    (mTopPadding + mHeight) / 2,
                    (mHeight) / 2,
                    p
            );
        }

        // The loading ring is drawn before these returns, so it shows even while the bar itself is
        // hidden.
        if (!mShowProgress) return;
        if (mToc == null) return;

        // The fraction of the whole text that has been read
        float percent = (float) mProgress / mLength;

        // The outline and then a background fill over the same rectangle form the empty track.
        p.setColor(mReaderTheme.getForegroundColor());
        p.setStyle(Paint.Style.STROKE);
        canvas.drawRect(mSidesPadding, mTopPadding, width - mSidesPadding, mHeight, p);


        p.setColor(mReaderTheme.getBackgroundColor());
        p.setStyle(Paint.Style.FILL);
        canvas.drawRect(mSidesPadding, mTopPadding, width - mSidesPadding, mHeight, p);


        p.setStyle(Paint.Style.FILL);
        p.setColor(mIxtaraColor);
        // The left edge is the right end minus percent of the track width. For example, width 1000
        // and side padding 66 give a track of 868; at percent 0.25 the fill runs from x 717 to 934
        // and grows leftward as progress rises.
        canvas.drawRect(
                width - mSidesPadding * 2 - percent * (width - mSidesPadding * 2) + mSidesPadding,
                mTopPadding,
                width - mSidesPadding,
                mHeight,
                p
        );

        // Draw the TOC marks
        for (int i = 0; i < mToc.length - 1; i++) {
            // Place marks
            float progress = (float) mToc[i + 1].offset / mLength;

            //noinspection SuspiciousNameCombination
            int markX = (int) Math.ceil(
                    (width - 2 * mSidesPadding) * progress
            );

            // Each mark uses chapter i+1's offset, so the first chapter's start gets no mark.
            // Marks at or beyond the read fraction lie on the empty track and use the theme
            // foreground. Marks already passed lie in the filled part and are drawn white. For
            // example, offset 500 of length 2000 gives 0.25, markX = ceil(868 × 0.25) = 217, and x
            // = 717.
            if (progress >= percent) {
                drawChapterMark(width - mSidesPadding - markX, canvas, mReaderTheme.getForegroundColor());
            } else {
                drawChapterMark(width - mSidesPadding - markX, canvas, PROGRESS_BAR_CHAPTER_EMPTY_COLOR);
            }
        }
    }

    private void drawChapterMark(int x, Canvas canvas, int color) {
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1);
        canvas.drawLine(
                x,
                mTopPadding,
                x,
                mHeight,
                p
        );
    }

    /**
     * @param dp dp unit to be converted to pixels
     * @return dp value in pixels
     */
    private int dpToPx(float dp) {
        // applyDimension returns a float, and the cast truncates it; for example, 22 dp at density
        // 2.625 is 57.75, which becomes 57 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
        // Redraws at once so the ring appears or disappears without waiting for another change.
        invalidate();
    }
}
