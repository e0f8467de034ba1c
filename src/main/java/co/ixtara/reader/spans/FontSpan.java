/*
 * Text span that applies one typeface to its range in both measuring and drawing, so line breaking
 * and painting use the same glyph widths. It also turns on subpixel text positioning.
 */
package co.ixtara.reader.spans;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class FontSpan extends MetricAffectingSpan {

    private final Typeface mTypeface;

    public FontSpan(Typeface typeface) {
        mTypeface = typeface;
    }

    /**
     * Fixed id, distinct from the other spans in this package; getSpanTypeIdInternal only forwards
     * to it.
     */
    public int getSpanTypeId() {
        return 13372;
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public void updateMeasureState(TextPaint tp) {
        tp.setTypeface(mTypeface);
        // OR-ing keeps the flags already set on the paint.
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(mTypeface);
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    public int getSpanTypeIdInternal() {
        return getSpanTypeId();
    }
}
