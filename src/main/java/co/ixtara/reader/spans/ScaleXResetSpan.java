/*
 * Span that forces a fixed horizontal text scale over its range, replacing any scale already on
 * the paint rather than multiplying it.
 */
package co.ixtara.reader.spans;

import android.os.Parcel;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class ScaleXResetSpan extends MetricAffectingSpan{

    private static final int SPAN_TYPE_ID = 1337;

    private final float mScaleX;

    public ScaleXResetSpan(float scaleX) {
        this.mScaleX = scaleX;
    }

    public int getSpanTypeId() {
        return SPAN_TYPE_ID;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcelInternal(Parcel dest, int flags) {
        writeToParcel(dest, flags);
    }

    /**
     * The parcel holds just this one float.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.mScaleX);
    }

    /**
     * Set in both draw and measure, so text is laid out at the same width it is painted.
     */
    public void updateDrawState(TextPaint tp) {
        tp.setTextScaleX(this.mScaleX);
    }

    public void updateMeasureState(TextPaint tp) {
        tp.setTextScaleX(this.mScaleX);
    }

    public int getSpanTypeIdInternal() {
        return getSpanTypeId();
    }
}
