/*
 * Lists a book's chapters, each with a title and a location. The location is the starting page for
 * text books and the duration for mp3 books. Starting pages are summed once in the constructor
 * from each chapter's page count. Rows are recycled through a ViewHolder. English books get
 * left-aligned titles and right-aligned locations, and this alignment is set only when a row is
 * first inflated.
 */
package co.ixtara.reader.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.ixtara.reader.R;
import co.ixtara.reader.api.IxtaraFileInfo;
import co.ixtara.reader.book.BookManager;
import co.ixtara.reader.data.IxtaraChapter;

import java.text.MessageFormat;
import java.util.Locale;

public class TableOfContentAdapter extends BaseAdapter {
    private final Context mContext;
    private final IxtaraChapter[] mChapters;
    private final IxtaraFileInfo mBookInfo;
    /**
     * Starting page of each chapter, in the same order as mChapters.
     */
    private int[] pagesBuiltFromChapters;

    public TableOfContentAdapter(Context context, IxtaraChapter[] chapters, int font, IxtaraFileInfo bookInfo, String book, boolean isFromPlayer) {
        mContext = context;
        mChapters = chapters;
        mBookInfo = bookInfo;
        BookManager.getBookPages(book);
        buildPageNumbers();
    }

    @Override
    public int getCount() {
        return mChapters.length;
    }

    @Override
    public IxtaraChapter getItem(int position) {
        // A position at or past the end falls back to the first chapter.
        if (position < mChapters.length) {
            return mChapters[position];
        }
        return mChapters[0];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        IxtaraChapter item = getItem(position);
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.table_of_content_row_list, parent, false);
            holder = new ViewHolder();
            holder.chapterTitle = convertView.findViewById(R.id.table_of_content_chapter_title);
            holder.chapterLocation = convertView.findViewById(R.id.table_of_content_chapter_location);
            // Alignment is applied only at inflation, so recycled rows keep it; books in other
            // languages keep the layout's own gravity.
            boolean isEnglish = mBookInfo.language.equals("en");
            if (isEnglish) {
                holder.chapterTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.chapterLocation.getLayoutParams();
                layoutParams.gravity = (Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                holder.chapterLocation.setLayoutParams(layoutParams);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        boolean isAudio = mBookInfo.type.equals("mp3");
        // Line breaks inside a title become " - " so that each title fits on one row.
        String title = item.title.replace("\n", " - ");
        // An empty title borrows the previous chapter's title, or for the first row, the next
        // chapter's title.
        if (position > 0 && title.isEmpty()) {
            title = getItem(position - 1).title.replace("\n", " - ");
            holder.chapterTitle.setText(title);
        } else if (position == 0 && title.isEmpty()) {
            title = getItem(position + 1).title.replace("\n", " - ");
            holder.chapterTitle.setText(title);
        } else {
            holder.chapterTitle.setText(title);
        }

        if (isAudio) {
            String timer = secondsToTimer(item.length);
            // A zero duration, which formats as "00:00", shows as an empty location.
            holder.chapterLocation.setText("00:00".equals(timer) ? "" : timer);
        } else {
            holder.chapterLocation.setText(MessageFormat.format("{0}", pagesBuiltFromChapters[position]));
        }

        return convertView;
    }

    /**
     * A running total that starts at page 1. Example: chapter page counts {3, 5, 2} give starts
     * {1, 4, 9}.
     */
    private void buildPageNumbers() {
        pagesBuiltFromChapters = new int[mChapters.length];
        int previous = 1;
        for (int index = 0; index < mChapters.length; index++) {
            pagesBuiltFromChapters[index] = previous;
            previous += mChapters[index].pages;
        }
    }

    /**
     * Splits seconds into hours, minutes and seconds, and shows hours only when nonzero. Example:
     * 3725 gives "01:02:05" and 125 gives "02:05". Locale.US keeps the digits ASCII.
     */
    private static String secondsToTimer(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    static class ViewHolder {
        TextView chapterTitle;
        TextView chapterLocation;
    }
}
