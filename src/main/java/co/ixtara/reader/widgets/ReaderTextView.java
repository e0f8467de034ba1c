/*
 * Holds a text selection range that callers set explicitly, apart from the TextView's own
 * selection, and returns that slice of the text with tatweel characters stripped.
 */
package co.ixtara.reader.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A custom {@link AppCompatTextView} that keeps a text selection range.
 */
public class ReaderTextView extends AppCompatTextView {
    /**
     * Both start at 0, so getSelectedText returns an empty string until setTextSelection is
     * called.
     */
    private int mTextSelectionBegin;
    private int mTextSelectionEnd;

    public ReaderTextView(Context context) {
        super(context);
    }

    public ReaderTextView(Context context, AttributeSet attrs){
        super(context,attrs);
    }

    public ReaderTextView(Context context, AttributeSet attrs, int defStyle){
        super(context,attrs,defStyle);
    }

    public int getTextSelectionBegin() {
        return mTextSelectionBegin;
    }

    public int getTextSelectionEnd() {
        return mTextSelectionEnd;
    }

    /**
     * Nothing is checked here; the range is validated when getSelectedText reads it.
     */
    public void setTextSelection(int selectionBegin, int selectionEnd){
        this.mTextSelectionBegin = selectionBegin;
        this.mTextSelectionEnd = selectionEnd;
    }

    /**
     * returns selected text in text view
     * NOTE: removes tatweel sign between letters
     * @return selected text
     */
    public CharSequence getSelectedText() {
        if (this.getText() == null) {
            return "";
        }
        // An empty or reversed range, such as (5, 5) or (7, 3), gives an empty string, and so does
        // a range that falls outside the text.
        if (mTextSelectionBegin >= mTextSelectionEnd){
            return "";
        } else if (mTextSelectionBegin < 0 || mTextSelectionEnd > this.length()){
            return "";
        } else {
            // The end index is exclusive; for example, text "abcdef" with range (1, 4) gives "bcd"
            // before tatweel removal.
            String selectedText = this.getText()
                    .subSequence(mTextSelectionBegin, mTextSelectionEnd)
                    .toString();
            // remove tatweel
            return selectedText.replace("ـ", "");
        }
    }
}
