/*
 * Shrinks the ascent of each line it covers so the line's height is divided by the factor given at
 * construction; the descent is left as it is.
 */
package co.ixtara.reader.spans;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

/**
 * Keeps a line at its own height whatever the line spacing: the layout multiplies every line's
 * height by lineSpaceMulti, so this divides it first. Used over images.
 */
public class IxtaraHeightSpan implements LineHeightSpan {
    private final float mLineSpaceMulti;

    public IxtaraHeightSpan(float lineSpaceMulti) {
        mLineSpaceMulti = lineSpaceMulti;
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight,
                             Paint.FontMetricsInt fm) {
        int height = fm.descent - fm.ascent;
        // With ascent -30, descent 10 and a factor of 2, the height of 40 becomes 20, so the
        // ascent becomes -10.
        fm.ascent = fm.descent - Math.round(height / mLineSpaceMulti);
        fm.top = Math.min(fm.top, fm.ascent);
    }
}
