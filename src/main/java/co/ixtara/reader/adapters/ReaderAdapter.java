/*
 * Base for the reader's page pager. Subclasses create the page fragments, map pager positions to
 * book positions and rebuild page breaks. Typography and color settings are held here as shared
 * state for subclasses to read when they build pages. Line spacing and text size changes are
 * applied to the pagination TextView and then trigger repaginate at the given position. Color and
 * justification changes only rebind the existing pages. A parcelable pairs a fragment's saved
 * state with its position.
 */
package co.ixtara.reader.adapters;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import co.ixtara.reader.api.Font;
import co.ixtara.reader.api.ReaderColors;
import co.ixtara.reader.fragments.PageFragment;

public abstract class ReaderAdapter extends FragmentStateAdapter {
    /**
     * Listener told whether swiping should be on or off; stored by setOnEnableSwipeHandling for
     * subclasses to call.
     */
    public interface OnEnableSwipeHandling {
        void onSetSwipeEnabled(boolean enabled);
    }

    private static final int PAGES_CACHE = 3;

    public static final int PAGINATION_MARGIN = 5;

    /**
     * Exactly half of MAX_POSITION, which leaves 500000 positions on each side of it.
     */
    public static final int BASE_POSITION = 500000;
    static final int MAX_POSITION = 1000000;

    /**
     * Int-keyed sparse store of page fragments, kept for subclasses.
     */
    protected SparseArray<PageFragment> mFragments = new SparseArray<>();
    protected OnEnableSwipeHandling mOnEnableSwipeHandling;
    /**
     * setTextSize dereferences this view as well as setLineSpacing, so subclasses must assign it
     * before either is called.
     */
    protected TextView mPaginationTextView;
    protected Font mFont = Font.DEFAULT;
    protected int mTextSize = 14;
    /**
     * An index into the font's line-space multiplier array, not a multiplier itself.
     */
    protected int mLineSpacing = 1;
    protected boolean mIsJustified = true;
    protected ReaderColors mReaderColors = ReaderColors.LIGHT;
    protected boolean mInitialDataLoaded;

    protected ReaderAdapter(FragmentActivity fa) {
        super(fa);
    }

    @NonNull
    @Override
    public abstract Fragment createFragment(int position);

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    public abstract int getBookPosition(int position);

    protected abstract void repaginate(int position);

    /**
     * The pagination text view is updated before repaginate, so page breaks are measured with the
     * new metrics. mPaginationTextView must already be assigned, and lineSpacing must index into
     * the font's multiplier array.
     */
    public void setLineSpacing(int position, int lineSpacing) {
        mLineSpacing = lineSpacing;
        mPaginationTextView.setLineSpacing(0, mFont.getLineSpaceMultiplier()[lineSpacing]);
        repaginate(position);
    }

    public void setTextSize(int position, int textSize) {
        mTextSize = textSize;
        // TextView.setTextSize(float) takes the value in sp, so mTextSize is in sp.
        mPaginationTextView.setTextSize(textSize);
        repaginate(position);
    }

    public abstract void setTypeface(int position, Font font);

    public void setReaderColors(int currentItem, ReaderColors readerColors) {
        mReaderColors = readerColors;
        // Colors do not move page breaks, so pages are rebound without repaginating.
        notifyDataSetChanged();
    }

    public void setJustification(int currentItem, boolean isJustified) {
        mIsJustified = isJustified;
        notifyDataSetChanged();
    }

    public void setOnEnableSwipeHandling(OnEnableSwipeHandling onEnableSwipeHandling) {
        mOnEnableSwipeHandling = onEnableSwipeHandling;
    }

    /**
     * The parcel holds the fragment SavedState followed by the int position, and the constructor
     * reads them back in that same order.
     */
    public static class PositionedFragmentSavedState implements Parcelable {
        private final Fragment.SavedState mSavedState;
        private final int mPosition;

        public PositionedFragmentSavedState(Parcel in) {
            mSavedState = Fragment.SavedState.CREATOR.createFromParcel(in);
            mPosition = in.readInt();
        }

        public int getPosition() {
            return mPosition;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            mSavedState.writeToParcel(dest, 0);
            dest.writeInt(mPosition);
        }

        public static final Parcelable.Creator<PositionedFragmentSavedState> CREATOR = new Creator<PositionedFragmentSavedState>() {
            @Override
            public PositionedFragmentSavedState createFromParcel(Parcel in) {
                return new PositionedFragmentSavedState(in);
            }

            @Override
            public PositionedFragmentSavedState[] newArray(int size) {
                return new PositionedFragmentSavedState[size];
            }
        };
    }

    public abstract int getLeftBound(boolean book);

    public abstract int getRightBound(boolean book);
}
