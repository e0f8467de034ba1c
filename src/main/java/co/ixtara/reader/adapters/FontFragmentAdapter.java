/*
 * Lists font names for a dropdown and draws each row in the font it names, found through
 * FontManager. getView styles the collapsed item at size 16, and getDropDownView styles the list
 * rows at size 20 on a dark background, shading the row at selectedFont lighter.
 */
package co.ixtara.reader.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import co.ixtara.reader.R;
import co.ixtara.reader.api.Font;
import co.ixtara.reader.style.FontManager;

import java.util.List;

public class FontFragmentAdapter extends ArrayAdapter<String> {

    private final List<String> mContent;
    private final Context mContext;
    /**
     * -1 shades no row.
     */
    private int selectedFont = -1;

    public void setSelectedFont(int selectedFont) {
        this.selectedFont = selectedFont;
    }

    public FontFragmentAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
        mContext = context;
        mContent = objects;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        TextView textView = (TextView) super.getView(position, convertView, parent);
        // Each name must map to a font in FontManager, because the result is used without a null
        // check.
        Font font = FontManager.getInstance().getFontByName(mContent.get(position));
        textView.setTypeface(font.getTypeface());
        textView.setTextColor(mContext.getColor(R.color.fixed_white));
        textView.setTextSize(16);
        return textView;
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
        Font font = FontManager.getInstance().getFontByName(mContent.get(position));
        textView.setTypeface(font.getTypeface());
        textView.setTextSize(20);
        textView.setTextColor(mContext.getColor(R.color.fixed_white));
        textView.setBackgroundColor(mContext.getColor(R.color.fixed_dark_grey));
        if (selectedFont != -1 && position == selectedFont) {
            textView.setBackgroundColor(mContext.getColor(R.color.fixed_med_grey));
        }
        textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Rows lay out right to left, so START gravity aligns their text to the right edge.
        textView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return textView;
    }
}
