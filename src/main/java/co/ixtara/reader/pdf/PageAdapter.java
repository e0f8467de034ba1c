/*
 * Feeds MuPDFCore pages to a list or pager view. It reuses an OpaqueImageView when one is passed
 * back, but draws the page bitmap again on every getView call. The page count is asked of the
 * document each time.
 */
package co.ixtara.reader.pdf;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.io.IOException;

/**
 * Serves one page view per position. Positions run from the book's last page to its first, so
 * position i shows page count - i (counted from 1): the PDF is loaded bottom to top.
 */
public class PageAdapter extends BaseAdapter {
    private static final String TAG = PageAdapter.class.getSimpleName();
    private final Context mContext;
    private final MuPDFCore mCore;
    private final int mScale;

    /**
     * @param scale pages are drawn at the screen's size times this
     */
    public PageAdapter(Context context, MuPDFCore core, int scale) {
        mContext = context;
        mCore = core;
        mScale = scale;
    }

    @Override
    public int getCount() {
        return mCore.countPages();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OpaqueImageView pageView = convertView instanceof OpaqueImageView
                ? (OpaqueImageView) convertView : new OpaqueImageView(mContext);
        // The view says it is opaque, so the space around a page that does not fill it is white.
        pageView.setBackgroundColor(Color.WHITE);
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // This reverses the order: with 10 pages, position 0 draws index 9 (the last page) and
        // position 9 draws index 0.
        int page = mCore.countPages() - 1 - position;
        try {
            // The bitmap fits within the screen size times mScale; a 1080 x 1920 screen at scale 2
            // allows up to 2160 x 3840.
            pageView.setImageBitmap(mCore.drawPage(page, dm.widthPixels * mScale, dm.heightPixels * mScale));
        } catch (IOException e) {
            Log.e(TAG, "Error drawing page " + page, e);
            // Clearing the image keeps a reused view from showing the page it held before.
            pageView.setImageBitmap(null);
        }
        return pageView;
    }
}
