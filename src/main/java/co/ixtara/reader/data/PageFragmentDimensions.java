/*
 * Converts a fixed set of reader layout sizes from dp to whole pixels once, when the single
 * instance is built: page padding, the info line, the magnifier, the context menu, note and
 * bookmark icons, and the link tap margin. getInstance creates that instance on its first call
 * with the metrics it is given, and every later call returns the same instance, so later metrics
 * are ignored. The getters return the stored pixel values, and getPxFromDp converts any other dp
 * value with the same metrics.
 */
package co.ixtara.reader.data;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.Serializable;

/**
 * Reader page dimensions, defined in density-independent pixels and
 * converted to pixels for the given display metrics.
 */
public class PageFragmentDimensions implements Serializable {
    /**
     * Given in dp, not pixels; getJustificationMargin returns the converted value.
     */
    public static final int JUSTIFICATION_MARGIN = 9;
    private static final int MAGNIFIER_TRANSPARENT_MARGIN = 8;
    private static final int CONTEXT_MENU_WIDTH = 240;
    private static final int CONTEXT_MENU_HEIGHT = 92;
    private static final int MAGNIFIER_WIDTH = 115;
    private static final int MAGNIFIER_HEIGHT = 43;
    private static final int INFO_AREA_HEIGHT = 22;
    private static final int INFO_AREA_MARGIN = 4;
    private static final int TOP_MARGIN = 16;
    private static final int LEFT_MARGIN = 25;
    private static final int RIGHT_MARGIN = 25;
    private static final int NOTE_HEIGHT = 22;
    private static final int NOTE_WIDTH = 22;
    private static final int BOOKMARK_HEIGHT = 65;
    private static final int BOOKMARK_WIDTH = 30;
    private static final int URL_TAP_MARGIN = 20;

    /**
     * Shared instance; once set, it is never replaced, even if later calls pass other metrics.
     */
    private static PageFragmentDimensions mInstance;
    private final int mMagnifierWidth;
    private final int mMagnifierHeight;
    /**
     * Kept so getPxFromDp can also convert values after construction.
     */
    private final DisplayMetrics mDisplayMetrics;
    private final int mPaddingLeft;
    private final int mPaddingRight;
    private final int mPaddingTop;
    private final int mInfoTextHeight;
    private final int mInfoTextPaddingBottom;
    private final int mMagnifierTransparentMargin;
    private final int mReaderContextWidth;
    private final int mReaderContextHeight;
    private final int mNoteWidth;
    private final int mNoteHeight;
    private final int mUrlTapMargin;
    private final int mJustificationMargin;
    private int mBookmarkWidth;
    private int mBookmarkHeight;

    /**
     * Each dp constant is converted with getPxFromDp, which reads mDisplayMetrics, so that field
     * must be assigned first.
     */
    private PageFragmentDimensions(DisplayMetrics metrics)
    {
        mDisplayMetrics = metrics;

        mPaddingLeft = getPxFromDp(LEFT_MARGIN);
        mPaddingRight = getPxFromDp(RIGHT_MARGIN);
        mPaddingTop = getPxFromDp(TOP_MARGIN);
        mInfoTextHeight = getPxFromDp(INFO_AREA_HEIGHT);
        mInfoTextPaddingBottom = getPxFromDp(INFO_AREA_MARGIN);
        mMagnifierTransparentMargin = getPxFromDp(MAGNIFIER_TRANSPARENT_MARGIN);
        mReaderContextWidth = getPxFromDp(CONTEXT_MENU_WIDTH);
        mReaderContextHeight = getPxFromDp(CONTEXT_MENU_HEIGHT);
        mMagnifierWidth = getPxFromDp(MAGNIFIER_WIDTH);
        mMagnifierHeight = getPxFromDp(MAGNIFIER_HEIGHT);
        mNoteHeight = getPxFromDp(NOTE_HEIGHT);
        mNoteWidth = getPxFromDp(NOTE_WIDTH);
        mUrlTapMargin = getPxFromDp(URL_TAP_MARGIN);
        mJustificationMargin = getPxFromDp(JUSTIFICATION_MARGIN);
        mBookmarkHeight = getPxFromDp(BOOKMARK_HEIGHT);
        mBookmarkWidth = getPxFromDp(BOOKMARK_WIDTH);
    }

    /**
     * Only the first call's metrics are used: if the first call has density 2.0 and a later one
     * has 3.0, getPaddingLeft still returns 50 px.
     */
    public static PageFragmentDimensions getInstance(DisplayMetrics metrics)
    {
        if(mInstance == null)
            mInstance = new PageFragmentDimensions(metrics);
        return mInstance;
    }

    public int getMagnifierWidth() {
        return mMagnifierWidth;
    }

    public int getMagnifierHeight() {
        return mMagnifierHeight;
    }

    public int getPaddingLeft() {
        return mPaddingLeft;
    }

    public int getPaddingRight() {
        return mPaddingRight;
    }

    public int getPaddingTop() {
        return mPaddingTop;
    }

    public int getInfoTextHeight() {
        return mInfoTextHeight;
    }

    public int getInfoTextPaddingBottom() {
        return mInfoTextPaddingBottom;
    }

    public int getMagnifierTransparentMargin() {
        return mMagnifierTransparentMargin;
    }

    public int getReaderContextWidth() {
        return mReaderContextWidth;
    }

    public int getReaderContextHeight() {
        return mReaderContextHeight;
    }

    /**
     * applyDimension multiplies dp by the display density, and the cast truncates toward zero: 25
     * dp at density 1.5 gives 37.5, returned as 37, while at density 2.0 it gives 50.
     */
    public int getPxFromDp(int dp) {
        return (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mDisplayMetrics));
    }

    public int getNoteWidth() {
        return mNoteWidth;
    }

    public int getNoteHeight() {
        return mNoteHeight;
    }

    public int getUrlTapMargin() {
        return mUrlTapMargin;
    }

    public int getJustificationMargin() {
        return mJustificationMargin;
    }

    public int getBookmarkWidth() {
        return mBookmarkWidth;
    }

    public int getBookmarkHeight() {
        return mBookmarkHeight;
    }
}
