/*
 * Gives the text converter a placeholder drawable for each image, sized to fit the page. The
 * image's stored width and height are scaled by the screen density and then capped to the view
 * width and two thirds of the view height. null is returned when the image's dimensions can't be
 * resolved. The drawable is a stock frame, and only its bounds carry the image size.
 */
package co.ixtara.reader.pagination;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import co.ixtara.reader.pagination.convertion.SpannedCreator;
import co.ixtara.reader.util.TextResourcesSolver;

public class PaginatorImageGetter implements SpannedCreator.ImageGetter {
    private final String mTextSource;
	private final Context mContext;
	private final int mMaxWidth;
	private final int mMaxHeight;
	private final float mPixelMultiplier;

	public PaginatorImageGetter(Context context, int displayTextViewWidth,
	                            int displayTextViewHeight, String textSource) {
		mContext = context;
		mMaxWidth = displayTextViewWidth;
		mMaxHeight = (int) (displayTextViewHeight / 1.5);
        mTextSource = textSource;
        mPixelMultiplier = context.getResources().getDisplayMetrics().density;
	}

	@Override
	public Drawable getDrawable(String source) {

		Drawable d = mContext.getResources().getDrawable(android.R.drawable.alert_dark_frame);
		assert d != null;

		BitmapFactory.Options bitmapOptions = TextResourcesSolver.getImageDimensions(
		        mTextSource, source);

        if (bitmapOptions == null)
            return null;

        int w = (int) (bitmapOptions.outWidth * mPixelMultiplier);
        int h = (int) (bitmapOptions.outHeight * mPixelMultiplier);

		// Fits the width first, then the height. With a 1000 by 1000 cap, 1200 by 600 becomes 1000
		// by 500, and 500 by 1500 first becomes 1000 by 3000, then 333 by 1000. The float products
		// are truncated to int.
		if (w >= mMaxWidth || h >= mMaxHeight) {
			float ratio = (float) mMaxWidth / w;
			h *= ratio;
			w = mMaxWidth;

			if (h > mMaxHeight) {
				ratio = (float) mMaxHeight / h;
				h = mMaxHeight;
				w *= ratio;
			}
		}

		d.setBounds(0, 0, w, h);

		return d;
	}
}
