/*
 * Fits the font name list to a spinner, using the platform's simple spinner item for the closed
 * view and its dropdown item for the open list; FontFragmentAdapter does the rest.
 */
package co.ixtara.reader.adapters;

import android.content.Context;

import java.util.List;

/**
 * The font names in the FontSpinner, each in its own typeface.
 */
public class FontSpinnerAdapter extends FontFragmentAdapter {
    public FontSpinnerAdapter(Context context, List<String> fonts) {
        super(context, android.R.layout.simple_spinner_item, fonts);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
