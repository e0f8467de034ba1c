/*
 * Plain Spinner with only the layout-inflation constructor, so code cannot create it from a
 * context alone.
 */
package co.ixtara.reader.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The style panel's font chooser.
 */
public class FontSpinner extends Spinner {
    public FontSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
