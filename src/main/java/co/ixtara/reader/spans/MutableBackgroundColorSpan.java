/*
 * Background highlight span whose colour can change after the span is attached. setBackgroundColor
 * only stores the value, and the next draw pass reads it in updateDrawState. It paints through
 * TextPaint.bgColor and affects no text metrics.
 */
package co.ixtara.reader.spans;

import android.os.Parcel;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

public class MutableBackgroundColorSpan extends CharacterStyle implements UpdateAppearance {
    private int mBackgroundColor;

    public int getSpanTypeId() {
        return 12312;
    }

    public MutableBackgroundColorSpan(int color) {
        mBackgroundColor = color;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes only the colour int, which is the span's whole state.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mBackgroundColor);
    }

    public void updateDrawState(TextPaint ds) {
        ds.bgColor = mBackgroundColor;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public int getSpanTypeIdInternal() {
        return getSpanTypeId();
    }

    public void writeToParcelInternal(Parcel dest, int flags) {
        writeToParcel(dest, flags);
    }
}
