/*
 * Span that sets the text colour at draw time and changes appearance only, not layout.
 */
package co.ixtara.reader.spans;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

public class IxtaraColorSpan extends CharacterStyle implements UpdateAppearance {
    private final int mColor;

    public IxtaraColorSpan(int color) {
        mColor = color;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        // -1 is treated as no colour, which leaves the paint's current colour in place.
        if (mColor != -1) tp.setColor(mColor);
    }

    public int getSpanTypeIdInternal() {
        return getSpanTypeId();
    }

    public int getSpanTypeId() {
        return 21584;
    }
}
