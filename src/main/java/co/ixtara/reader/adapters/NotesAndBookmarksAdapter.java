/*
 * Feeds a pinned-section list of a book's notes, bookmarks and highlights, in which pinned rows
 * act as section headers. Each ordinary row shows a kind label, an icon, a highlight color, the
 * saved text and a location. The location comes from the page table when the book is not a sample.
 * It is left untouched for a sample that has pages, and otherwise it is a percentage of
 * mBookLength. Book info and the page table are read once from BookManager in the constructor, and
 * rows are recycled through a ViewHolder kept in each view's tag.
 */
package co.ixtara.reader.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.ixtara.reader.R;
import co.ixtara.reader.api.Font;
import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.api.IxtaraFileInfo;
import co.ixtara.reader.book.BookManager;
import co.ixtara.reader.widgets.PinnedSectionListView;

import java.text.MessageFormat;
import java.util.List;

public class NotesAndBookmarksAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
    private final Context mContext;
    private final List<NotesAndMarks> mNotesAndMarksList;
    private final int mBookLength;
    private final IxtaraFileInfo mBookInfo;
    /**
     * Page table searched by getPageNumber; when it is null, page numbers come out as 0.
     */
    private final int[] mPages;

    public NotesAndBookmarksAdapter(Context context, List<NotesAndMarks> notesAndMarksList, int bookLength, String book) {
        mContext = context;
        mNotesAndMarksList = notesAndMarksList;
        mBookLength = bookLength;
        mBookInfo = BookManager.getBookInfo(book);
        mPages = BookManager.getBookPages(book);
    }

    @Override
    public int getCount() {
        return mNotesAndMarksList.size();
    }

    @Override
    public NotesAndMarks getItem(int position) {
        return mNotesAndMarksList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final NotesAndMarks item = getItem(position);

        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.notes_and_marks_row_list, parent, false);
            holder = new ViewHolder();

            holder.headerText = convertView.findViewById(R.id.notes_bookmarks_header_text);
            holder.detailText = convertView.findViewById(R.id.notes_bookmarks_detail_text);
            holder.locationText = convertView.findViewById(R.id.notes_bookmarks_location);
            holder.icon = convertView.findViewById(R.id.notes_bookmarks_icon);
            holder.colorIcon = convertView.findViewById(R.id.notes_bookmarks_color_icon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The item type picks either a full note, bookmark or highlight row or a header row;
        // getItemViewType keeps these two kinds of row from sharing recycled views.
        if (NotesAndMarks.TYPE_VIEW_PINNED != item.getType()) {
            // Sample books fall through to the later tests, so only full books with info get page
            // numbers.
            if (mBookInfo != null && !mBookInfo.isSample) {
                holder.locationText.setText(mContext.getString(R.string.page) + " " + getPageNumber(item.getFromOffset()));
            } else if (mBookInfo != null && mPages != null) {
                // Do nothing
            } else {
                // The division is done in float before scaling, and the result is truncated.
                // Example: offset 2500 in a book 10000 long gives 25, shown as the position label,
                // two spaces and 25%.
                int percent = (int) (item.getFromOffset() / (float) mBookLength * 100);
                holder.locationText.setText(MessageFormat.format("{0}  {1}%", mContext.getString(R.string.position), percent));
            }
            holder.locationText.setTypeface(Font.DEFAULT.getTypeface());
            holder.headerText.setTypeface(Font.DEFAULT.getTypeface());
            holder.headerText.setLineSpacing(0, Font.DEFAULT.getLineSpaceMultiplier()[1]);
            holder.detailText.setTypeface(Font.DEFAULT.getTypeface());
            holder.detailText.setLineSpacing(0, Font.DEFAULT.getLineSpaceMultiplier()[1]);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                holder.detailText.setEllipsize(null);
            }

            holder.detailText.setText(item.getDisplayText());
            // Notes show a fixed notes icon plus a separate color swatch, while highlights below
            // put the color swatch in the main icon.
            if (item.getType() == NotesAndMarks.TYPE_NOTE) {
                holder.headerText.setText(mContext.getString(R.string.note));
                holder.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ab_notes));
                if (item.getColor() == NotesAndMarks.HIGHLIGHT_COLOR_GREEN_INDEX) {
                    holder.colorIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.hightlight_green));
                } else if (item.getColor() == NotesAndMarks.HIGHLIGHT_COLOR_ORANGE_INDEX) {
                    holder.colorIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.hightlight_orange));
                } else if (item.getColor() == NotesAndMarks.HIGHLIGHT_COLOR_YELLOW_INDEX) {
                    holder.colorIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.hightlight_yellow));
                } else if (item.getColor() == NotesAndMarks.HIGHLIGHT_COLOR_BLUE_INDEX) {
                    holder.colorIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.hightlight_blue));
                }
            } else if (item.getType() == NotesAndMarks.TYPE_BOOKMARK) {
                holder.headerText.setText(mContext.getString(R.string.bookmark));
                holder.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_saved));
            } else if(item.getType() == NotesAndMarks.TYPE_HIGHLIGHT) {
                holder.headerText.setText(mContext.getString(R.string.highlight));
                if (item.getColor() == NotesAndMarks.HIGHLIGHT_COLOR_GREEN_INDEX) {
                    holder.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.hightlight_green));
                } else if (item.getColor() == NotesAndMarks.HIGHLIGHT_COLOR_ORANGE_INDEX) {
                    holder.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.hightlight_orange));
                } else if (item.getColor() == NotesAndMarks.HIGHLIGHT_COLOR_YELLOW_INDEX) {
                    holder.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.hightlight_yellow));
                } else if (item.getColor() == NotesAndMarks.HIGHLIGHT_COLOR_BLUE_INDEX) {
                    holder.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.hightlight_blue));
                }
            }
        } else {
            // Header rows hide every part except the detail text, which shows the item's display
            // text in the brand color on the background color.
            holder.locationText.setVisibility(View.GONE);
            holder.headerText.setVisibility(View.GONE);
            holder.icon.setVisibility(View.GONE);
            holder.colorIcon.setVisibility(View.GONE);
            holder.detailText.setText(item.getDisplayText());
            holder.detailText.setTypeface(Font.DEFAULT.getTypeface());
            holder.detailText.setTextColor(ContextCompat.getColor(mContext, R.color.brand));
            holder.detailText.setBackgroundColor(ContextCompat.getColor(mContext, R.color.background));
            convertView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.background));
        }
        return convertView;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // PinnedSectionListView asks this once per view type, and only TYPE_VIEW_PINNED is pinned.
        return NotesAndMarks.TYPE_VIEW_PINNED == viewType;
    }

    @Override
    public int getItemViewType(int position) {
        // A position outside the list is reported as a header row, so getItem is never called with
        // it.
        if (position < 0 || position >= mNotesAndMarksList.size()) {
            return NotesAndMarks.TYPE_VIEW_PINNED;
        }
        return getItem(position).getType();
    }

    @Override
    public int getViewTypeCount() {
        // ListView requires every value from getItemViewType to lie between 0 and
        // getViewTypeCount() - 1, so the NotesAndMarks type constants must fit in 0..3.
        return 4;
    }

    /**
     * Returns the 1-based page whose table entry is the first at or above position. It returns 0
     * when there is no table and -1 past the last entry. Example: table {99, 199, 299} with
     * position 150 gives page 2, and position 350 gives -1. Results are right only when the
     * entries ascend.
     */
    private int getPageNumber(int position) {
        if (mPages == null) {
            return 0;
        }
        int i = 0;
        while(i < mPages.length) {
            if (position <= mPages[i]) {
                return i + 1;
            }
            i++;
        }
        return -1;
    }

    /**
     * Row views are looked up once per inflated row and then stored in its tag.
     */
    static class ViewHolder {
        TextView headerText;
        TextView detailText;
        TextView locationText;
        ImageView icon;
        ImageView colorIcon;
    }
}
