/*
 * Halves each covered line's four font metrics in place; integer division rounds toward zero, so
 * an ascent of -31 becomes -15 and a descent of 9 becomes 4.
 */
package co.ixtara.reader.spans;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

/**
 * Halves the height of the line it covers; IxtaraBookLoader puts it on empty lines.
 */
public class ReduceLineHeightByHalf implements LineHeightSpan {

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight,
                             Paint.FontMetricsInt fm) {
        fm.ascent /= 2;
        fm.descent /= 2;
        fm.top /= 2;
        fm.bottom /= 2;
    }
}
