/*
 * Builds a compound item by inflating the page_flip_item layout into this LinearLayout, and shows
 * an image with a text label read from XML attributes. Every constructor goes through
 * initialize(), which reads the attributes, inflates the layout, looks up the two child views and
 * then applies the values. setSelected is overridden so the selection state recolors both the icon
 * tint and the label text, using the light_brand color when selected and white otherwise.
 */
package co.ixtara.reader.widgets;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.ixtara.reader.R;

/**
 * An item view showing an image with a label below it.
 */
public class PageFlipItemView extends LinearLayout {
    /**
     * Tint and text color used for the unselected state.
     */
    public static final int COLOR_WHITE = Color.WHITE;

    private Context mContext;

    private ImageView mImageView;

    private Drawable mDrawable;

    private TextView mLabel;

    private String mName;

    public PageFlipItemView(Context context) {
        super(context);
        initialize(context, null);
    }

    public PageFlipItemView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initialize(context, attributeSet);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public PageFlipItemView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);

        initialize(context, attributeSet);
    }

    private void initialize(Context context, AttributeSet attrs) {
        this.mContext = context;
        // When there are no attributes, as with the code-only constructor, mDrawable and mName
        // stay null, so the label is blank and the image is empty until the children are set some
        // other way.
        if (null != attrs) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.PageFlipItemView, 0, 0);

            try {
                mDrawable = a.getDrawable(R.styleable.PageFlipItemView_image);
                mName = a.getString(R.styleable.PageFlipItemView_text);
            } finally {
                // Recycled in finally so the TypedArray is released even if reading an attribute
                // throws.
                a.recycle();
            }
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Activity.LAYOUT_INFLATER_SERVICE
        );
        // attachToRoot is true, so the layout's children become children of this view, and
        // findViewById on this view can find them.
        inflater.inflate(R.layout.page_flip_item, this, true);
        mImageView = findViewById(R.id.image);
        mLabel = findViewById(R.id.label);

        setValues();
    }

    /**
     * @see LinearLayout#setSelected(boolean) - We intentionally override this to
     * change the tint of the icon and the color of the label
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        mImageView.setSelected(selected);
        if (selected) {
            int color = ContextCompat.getColor(mContext, R.color.light_brand);
            // setColorFilter(int) uses SRC_ATOP, so every opaque pixel of the icon takes the
            // selected color, matching the label.
            mImageView.setColorFilter(color);
            mLabel.setTextColor(color);
        } else {
            mImageView.setColorFilter(COLOR_WHITE);
            mLabel.setTextColor(COLOR_WHITE);
        }
    }

    private void setValues() {
        mLabel.setText(mName);
        mImageView.setImageDrawable(mDrawable);
        // Applies the current selection state once so the initial tint and text color are set.
        // Without this call the icon keeps its own colors until the first setSelected call.
        setSelected(isSelected());
    }
}
