/*
 * Turns a book into pager pages: loadData and repaginate restart one chapter loader, and the
 * loading mode decides whether the loader starts from nothing or from the current mIxtaraBook.
 * Each finished load replaces mIxtaraBook, reports to the BookReaderAdapterListener and restarts
 * the loader until every chapter is in. createFragment fills a PageFragment with the page text,
 * page number, progress, the notes that touch the page and any pending search hit, then keeps it
 * in mFragments so bookmark, highlight, audio and style calls reach live pages. Chapter lookups
 * map between pager pages, book offsets and the table of contents. setOnLoadComplete must be
 * called before loading, since onLoadFinished calls that listener without a null check in its
 * first branches.
 */
package co.ixtara.reader.adapters;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import co.ixtara.reader.R;
import co.ixtara.reader.api.Font;
import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.api.ReaderColors;
import co.ixtara.reader.api.IxtaraFileInfo;
import co.ixtara.reader.book.BookManager;
import co.ixtara.reader.book.IxtaraBook;
import co.ixtara.reader.data.PageFragmentDimensions;
import co.ixtara.reader.data.IxtaraChapter;
import co.ixtara.reader.fragments.PageFragment;
import co.ixtara.reader.listeners.PageListener;
import co.ixtara.reader.loader.IxtaraBookLoader;
import co.ixtara.reader.pagination.Paginator;
import co.ixtara.reader.pagination.PaginatorImageGetter;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Pages a book loaded by IxtaraBookLoader into PageFragments. The pager exposes MAX_POSITION + 1
 * positions, and pages outside the loaded range are built blank. Loading continues chapter by
 * chapter until the whole book is in.
 */
public class BookReaderAdapter extends ReaderAdapter {

    static final String TAG = BookReaderAdapter.class.getSimpleName();
    /**
     * Id of the single loader; loadData, repaginate and destroy all act on this id, and
     * onLoadFinished fetches the loader again by it to continue loading.
     */
    private static final int CHAPTER_LOADER = 200;
    /**
     * Bundle key that carries LOADING_MODE_INIT or LOADING_MODE_REPAGINATE to onCreateLoader,
     * which reads -1 when the key is absent and then takes the non-init branch.
     */
    private static final String EXTRA_LOADING_MODE = "extra_loading_mode";
    public static final int LOADING_MODE_INIT = 0;
    public static final int LOADING_MODE_REPAGINATE = 1;
    /**
     * Also the right bound returned while no book has loaded, so the whole range stays open until
     * the first result.
     */
    static final int MAX_POSITION = 1000000;
    public static final int BASE_POSITION = 500000;
    private static final int PAGES_CACHE = 3;
    public static final int PAGINATION_MARGIN = 5;
    /**
     * The position in the book (offset). Updated whenever this adapter is
     * paginated
     */
    private int mBookPosition;
    /**
     * -1 means no search hit is pending; otherwise it is a book offset that the next filled page
     * containing it highlights once.
     */
    protected int mHighlightSearch = -1;
    private String mKey;

    /**
     * Pagination measures text with mPaginationTextView, so that view gets the same typeface, line
     * spacing and text size the pages use. Here the typeface follows the book info's language
     * code, and a book with no info gets the English typeface.
     */
    public BookReaderAdapter(String bookPath, int bookPosition, List<NotesAndMarks> notesAndMarks, int displayTextWidth, int displayTextHeight, FragmentActivity context, LoaderManager loaderManager, boolean showBoarders,
                             String bookTitle, boolean isRTL) {
        super(context);
        mBookPath = bookPath;
        mBookTitle = bookTitle;
        mIsRTL = isRTL;
        mBookPosition = bookPosition;
        mNotesAndMarks = notesAndMarks;
        mLoaderManager = loaderManager;
        mDisplayTextWidth = displayTextWidth;
        mDisplayTextHeight = displayTextHeight;
        mContext = context;
        mPageDimensions = PageFragmentDimensions.getInstance(context.getResources().getDisplayMetrics());
        mPaginationTextView = new TextView(mContext);
        IxtaraFileInfo info = BookManager.getBookInfo(bookPath);
        if(info != null && info.language.trim().equals("ar")) {
            mPaginationTextView.setTypeface(mFont.getTypeface());
        } else {
            mPaginationTextView.setTypeface(mFont.getEnTypeface());
        }
        mPaginationTextView.setLineSpacing(0, mFont.getLineSpaceMultiplier()[mLineSpacing]);
        mPaginationTextView.setTextSize(mTextSize);
        mPaginationTextView.getPaint().setAntiAlias(true);
        mPaginationTextView.getPaint().setLinearText(true);
        mPaginationTextView.getPaint().setSubpixelText(true);
        mShowBoarders = showBoarders;
        // Sized to the text area and handed to every loader that onCreateLoader creates.
        mImageGetter = new PaginatorImageGetter(mContext, mDisplayTextWidth, mDisplayTextHeight, bookPath);
    }

    @Override
    public void setTypeface(int position, Font font) {
        mFont = font;
        // Pages show Arabic books in the main typeface and all others in the English one.
        mPaginationTextView.setTypeface(mIsRTL ? mFont.getTypeface() : mFont.getEnTypeface());
        mPaginationTextView.setLineSpacing(0, mFont.getLineSpaceMultiplier()[mLineSpacing]);
        mPaginationTextView.setTextSize(mTextSize);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mPaginationTextView.setJustificationMode(mIsJustified ? Layout.JUSTIFICATION_MODE_INTER_WORD : Layout.JUSTIFICATION_MODE_NONE);
        }
        repaginate(position);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Log.i(TAG, "createFragment:" + position);
        final int adapterPage = getAdapterPage(position);
        PageFragment pageFragment = getPageFragment(adapterPage);
        pageFragment.setPageListener(mPageListener);
        pageFragment.setOnEnableSwipeListener(mOnEnableSwipeHandling);
        mFragments.put(position, pageFragment);
        return pageFragment;
    }

    /**
     * With no book the whole range is open; once loaded, the bound is one past the highest page
     * loaded so far, so it grows as chapters arrive. The rtl flag is not consulted.
     */
    @Override
    public int getRightBound(boolean rtl) {
        if (mIxtaraBook == null) {
            return MAX_POSITION;
        }
        return mIxtaraBook.bookContent.getMaxPageLoaded() + 1;
    }

    @Override
    public int getLeftBound(boolean rtl) {
        if (mIxtaraBook == null) {
            return 0;
        }
        return mIxtaraBook.bookContent.getMinPageLoaded();
    }

    /**
     * Returns one past the highest loaded page, and getPageFragment uses it as the upper limit for
     * filled pages; pages up to and including this value take the filled branch.
     */
    private int getAdapterLeftBound() {
        if (mIxtaraBook == null) {
            return 0;
        }
        return mIxtaraBook.bookContent.getMaxPageLoaded() + 1;
    }

    /**
     * Lowest loaded page; getPageFragment builds any page below it blank.
     */
    private int getAdapterRightBound() {
        if (mIxtaraBook == null) {
            return 0;
        }
        return mIxtaraBook.bookContent.getMinPageLoaded();
    }

    /**
     * Maps a pager position to the page index that bookContent uses; here the two are equal. Every
     * lookup below goes through this method, so a subclass can override the mapping.
     */
    protected int getAdapterPage(int page) {
        return page;
    }

    public void toggleBookmark(int pagePos) {
        PageFragment pageFragment = mFragments.get(pagePos);
        if (pageFragment != null) {
            pageFragment.toggleBookmark(getAdapterPage(pagePos));
        }
    }

    public boolean hasBookMark(int pagePos) {
        PageFragment pageFragment = mFragments.get(pagePos);
        if (pageFragment != null) {
            return pageFragment.hasBookMark(getAdapterPage(pagePos));
        }
        return false;
    }

    protected PageFragment getPageFragment(int adapterPage) {
        final PageFragment[] pageFragments = {new PageFragment()};
        // A page is blank when nothing is loaded, when the book has no pages, or when the page
        // lies outside the loaded range; a blank page gets offset 0 and page -1.
        if (mIxtaraBook == null || mIxtaraBook.bookContent.getPagesCount() == 0 || adapterPage < getAdapterRightBound() || adapterPage > getAdapterLeftBound()) {
            pageFragments[0].set("", "", "", new LinkedList<>(), mDisplayTextWidth, 0, -1, false,
                    mFont, mTextSize, mLineSpacing, mIsJustified, mReaderColors, mPageDimensions, mShowBoarders, mBookPath,
                    mBookTitle, mIsRTL);
        } else {
            // Calling run() rather than start() executes the body on the calling thread, so the
            // fragment is filled before getPageFragment returns it.
            new Thread(() -> {
                CharSequence pageNumberText;
                boolean isLastPage = mIxtaraBook.bookContent.isBookLast(adapterPage);
                // pageOffset and pageNumber are instance fields, so each build overwrites the
                // values of the previous page.
                pageOffset = mIxtaraBook.bookContent.getPositionByAdapterPage(adapterPage);
                this.pageNumber = getPageNumber(pageOffset);
                // getPageNumber gives -1 for an offset beyond the last page boundary, and such
                // pages show no page label.
                if (this.pageNumber == -1) {
                    pageNumberText = "";
                } else {
                    pageNumberText = mContext.getString(R.string.page) + " " + this.pageNumber;
                }
                String progress;

                // Progress is the page's start offset divided by the book length, truncated:
                // offset 2500 in a 10000-character book shows 25%. The last page is set to 100%
                // directly, since its start offset is below the length.
                if (isLastPage) {
                    progress = "100%";
                } else {
                    progress = ((int) (((float) pageOffset / mIxtaraBook.info.length) * 100f)) + "%";
                }
                CharSequence pageContent = mIxtaraBook.bookContent.getPageContent(adapterPage);
                if (pageContent.length() > 0) {
                    //				Skip any white space at the beginning
                    int index = 0;
                    int max = pageContent.length();
                    char c = pageContent.charAt(index);
                    // The loop stops at the last character, so a page of only spaces and newlines
                    // keeps one character. Skipping moves pageOffset forward by the same count, as
                    // with "  \nAb", where index ends at 3, so note and search offsets still match
                    // the visible text.
                    while (index < max - 1 && (c == ' ' || c == '\n')) {
                        index++;
                        c = pageContent.charAt(index);
                    }
                    if (index != 0) {
                        pageContent = pageContent.subSequence(index, max);
                        pageOffset += index;
                    }
                }
                LinkedList<NotesAndMarks> notesAndMarks = new LinkedList<>();
                int length = pageContent.length();
                for (NotesAndMarks nm : mNotesAndMarks) {
                    // A note is attached when its start or its end falls in [pageOffset,
                    // pageOffset + length): with offset 1000 and length 800, a note from 1700 to
                    // 2100 is included through its start.
                    if ((nm.getFromOffset() >= pageOffset && nm.getFromOffset() < pageOffset + length) || (nm.getToOffset() >= pageOffset && nm.getToOffset() < pageOffset + length))
                        notesAndMarks.add(nm);
                }
                pageFragments[0].set(pageContent, progress, pageNumberText, notesAndMarks, mDisplayTextWidth, pageOffset,
                        adapterPage, isLastPage, mFont, mTextSize, mLineSpacing, mIsJustified, mReaderColors, mPageDimensions, mShowBoarders,
                        mBookPath, mBookTitle, mIsRTL);
                // The hit is shown on the page that contains it, its first character included, then
                // cleared so later pages do not show it again.
                if (mHighlightSearch != -1) {
                    if (mHighlightSearch >= pageOffset && mHighlightSearch < pageOffset + length) {
                        pageFragments[0].showSearchHighlight(mHighlightSearch);
                        mHighlightSearch = -1;
                    }
                }
            }).run();
        }
        return pageFragments[0];
    }

    /**
     * Scratch state for the page being built in getPageFragment; both fields hold the values of
     * the most recent filled page.
     */
    private int pageNumber;
    private int pageOffset;

    /**
     * Returns the 1-based index of the first entry in pages that is not less than the offset, so
     * with {100, 250} offset 180 gives 2 and offset 300 gives -1. A missing book or a missing
     * array gives 0.
     */
    private int getPageNumber(int pageOffset) {
        if (mIxtaraBook == null) {
            return 0;
        }
        int[] pages = mIxtaraBook.pages;
        if (pages == null) {
            return 0;
        }
        for (int i = 0; i < pages.length; i++) {
            if (pageOffset <= pages[i]) {
                return i + 1;
            }
        }
        return -1;
    }

    public void setOnLoadComplete(BookReaderAdapterListener bookViewLoadListener) {
        mBookReaderAdapterListener = bookViewLoadListener;
    }

    protected IxtaraBook mIxtaraBook;
    protected final LoaderManager mLoaderManager;
    protected final List<NotesAndMarks> mNotesAndMarks;
    protected final int mDisplayTextWidth;
    protected final int mDisplayTextHeight;
    protected final Context mContext;
    protected final boolean mShowBoarders;
    protected final PaginatorImageGetter mImageGetter;
    Paginator.PaginationArguments mPaginationArguments;
    protected boolean mIsDataLoaded;
    protected final PageFragmentDimensions mPageDimensions;
    protected BookReaderAdapterListener mBookReaderAdapterListener;
    private final String mBookPath;
    private final String mBookTitle;
    private final boolean mIsRTL;

    protected PageListener mPageListener;

    public void setKey(String key) {
        mKey = key;
    }

    public void setBookAdapterListener(PageListener pageViewListener) {
        mPageListener = pageViewListener;
    }

    /**
     * Destroying the loader first makes initLoader create a new loader with these arguments;
     * otherwise initLoader would reuse the existing loader with the same id and ignore the new
     * bundle.
     */
    public void loadData() {
        mLoaderManager.destroyLoader(CHAPTER_LOADER);
        if (mBookReaderAdapterListener != null)
            mBookReaderAdapterListener.onLoading(LOADING_MODE_INIT);
        Bundle args = new Bundle();
        args.putInt(EXTRA_LOADING_MODE, LOADING_MODE_INIT);
        mLoaderManager.initLoader(CHAPTER_LOADER, args, new ChapterLoaderListener());
    }

    /**
     * Maps a pager position to a book offset; returns 0 when nothing is loaded or the book has no
     * pages.
     */
    @Override
    public int getBookPosition(int index) {
        if (mIxtaraBook == null || mIxtaraBook.bookContent == null) {
            return 0;
        }
        if (mIxtaraBook.bookContent.getPagesCount() == 0) {
            return 0;
        }
        int adapterIndex = getAdapterPage(index);
        return mIxtaraBook.bookContent.getPositionByAdapterPage(adapterIndex);
    }

    /**
     * Clearing mIsDataLoaded makes the next onLoadFinished report onReloadComplete, and the new
     * loader paginates around the saved mBookPosition.
     */
    @Override
    protected void repaginate(int bookPosition) {
        if (mIxtaraBook == null) {
//			When we first create the view pager, no data is loaded yet
            return;
        }
        mBookPosition = bookPosition;
        mIsDataLoaded = false;
        mLoaderManager.destroyLoader(CHAPTER_LOADER);
        if (mBookReaderAdapterListener != null)
            mBookReaderAdapterListener.onLoading(LOADING_MODE_REPAGINATE);
        Bundle args = new Bundle();
        args.putInt(EXTRA_LOADING_MODE, LOADING_MODE_REPAGINATE);
        mLoaderManager.initLoader(CHAPTER_LOADER, args, new ChapterLoaderListener());
    }

    /**
     * Requires a loaded book, which isBookAvailable reports.
     */
    public IxtaraFileInfo getIxtaraInfo() {
        return mIxtaraBook.info;
    }

    public IxtaraChapter[] getTableOfContent() {
        return mIxtaraBook.toc;
    }

    /**
     * Records bookPosition as the current position before mapping it; -1 means its chapter is not
     * loaded yet.
     */
    public int getViewPagerPage(int bookPosition) {
        mBookPosition = bookPosition;
        return getAdapterPageFromBookPosition(bookPosition);
    }

    /**
     * The chapter is the last toc entry that starts at or before bookPosition. With chapter
     * offsets {0, 1000, 5000}, position 1200 stops at i = 2, giving chapter 1 and an in-chapter
     * offset of 200, while 6000 runs past the loop and takes the last chapter.
     */
    protected int getAdapterPageFromBookPosition(int bookPosition) {
        if (mIxtaraBook == null) {
            return -1;
        }
        int chapterPos = -1;
        for (int i = 1; i < mIxtaraBook.toc.length; i++) {
            if (bookPosition < mIxtaraBook.toc[i].offset) {
                chapterPos = i - 1;
                break;
            }
        }
        if (chapterPos == -1) {
            chapterPos = mIxtaraBook.toc.length - 1;
        }
        if (mIxtaraBook.bookContent.isNotChapterLoaded(chapterPos)) {
//			Chapter not loaded, return -1 so we wait for it to load.
            return -1;
        }
        int pOffset = bookPosition - mIxtaraBook.toc[chapterPos].offset;
        return mIxtaraBook.bookContent.getPagePosition(chapterPos, pOffset);
    }

    /**
     * Ids beginning with "#" get the file name of the chapter holding pagePosition prepended before
     * lookup. A missing id, or one mapped to -1, gives -1.
     */
    public int getIdLocation(String id, int pagePosition) {
        if (mIxtaraBook == null) {
            return -1;
        }
        if (id.startsWith("#")) {
            id = getChapterFileName(pagePosition) + id;
        }
        // idLocations maps ids to book offsets, and the found offset is turned into a pager page,
        // which is -1 when its chapter is not loaded.
        Integer bookPosition = mIxtaraBook.idLocations.get(id);
        if (bookPosition != null && bookPosition != -1) {
            return getAdapterPageFromBookPosition(bookPosition);
        }
        return -1;
    }

    /**
     * bookPosition is compared with chapter start offsets. The entry index passed to BookManager
     * is one above the toc index of the chapter found, and past the last start it is toc.length.
     */
    protected String getChapterFileName(int bookPosition) {
        for (int i = 1; i < mIxtaraBook.toc.length; i++) {
            if (bookPosition < mIxtaraBook.toc[i].offset) {
//				Strip the entry name's five-character prefix
                return BookManager.getChapterEntryName(i).substring(5);
            }
        }
//		Strip the entry name's five-character prefix
        return BookManager.getChapterEntryName(mIxtaraBook.toc.length).substring(5);
    }

    /**
     * Only queues the offset; the next filled page covering it shows the highlight.
     */
    public void setHighlightSearch(int position) {
        mHighlightSearch = position;
    }

    /**
     * The live fragment at the page, if built, shows the hit; the offset also stays pending in
     * mHighlightSearch for a fragment created later that covers it.
     */
    public void setHighlightSearch(int page, int position) {
        mHighlightSearch = position;
        PageFragment pageFragment = mFragments.get(page);
        if (pageFragment != null) {
            pageFragment.showSearchHighlight(position);
        }
    }

    public void destroy() {
        mLoaderManager.destroyLoader(CHAPTER_LOADER);
    }


    /**
     * Returns the page's full text, before the leading-whitespace trim that getPageFragment
     * applies.
     */
    public String getPageContent(int position) {
        if (mIxtaraBook == null || mIxtaraBook.bookContent == null) {
            return "";
        }
        int adapterPage = getAdapterPage(position);
        return mIxtaraBook.bookContent.getPageContent(adapterPage).toString();
    }


    /**
     * position is a book offset, searched as in getAdapterPageFromBookPosition; returns an empty
     * string when no book is loaded.
     */
    public String getChapterTitle(int position) {
        if (mIxtaraBook == null) {
            return "";
        }
        IxtaraChapter[] toc = mIxtaraBook.toc;
        int len = toc.length;
        for (int i = 1; i < len; i++) {
            if (toc[i].offset > position) {
                return toc[i - 1].title;
            }
        }
        return toc[toc.length - 1].title;
    }

    /**
     * Same search without the null-book guard, returning the chapter entry itself.
     */
    public IxtaraChapter getChapter(int position) {
        IxtaraChapter[] toc = mIxtaraBook.toc;
        int len = toc.length;
        for (int i = 1; i < len; i++) {
            if (toc[i].offset > position) {
                return toc[i - 1];
            }
        }
        return toc[toc.length - 1];
    }

    /**
     * Returns the toc index of the chapter holding the offset, or the last index when the offset
     * is past every chapter start.
     */
    public int getChapterIndex(int position) {
        IxtaraChapter[] toc = mIxtaraBook.toc;
        int len = toc.length;
        for (int i = 1; i < len; i++) {
            if (toc[i].offset > position) {
                return i - 1;
            }
        }
        return toc.length - 1;
    }

    /**
     * Indices 0 to length - 1 are matched, and anything out of range gives -1.
     */
    public int getChapterOffsetByIndex(int index) {
        IxtaraChapter[] toc = mIxtaraBook.toc;
        int len = toc.length;
        for (int i = 0; i < len; i++) {
            if (i == index) {
                return toc[i].offset;
            }
        }
        return -1;
    }

    /**
     * Only the live fragment at that pager position is touched, so pages not yet built get no
     * audio highlight.
     */
    public void addAudioHighlight(int position, int offset) {
        PageFragment pf = mFragments.get(position);
        if (pf != null) {
            pf.addAudioSyncHighlight(offset);
        }
    }

    public void removeAudioHighlight(int position) {
        PageFragment pf = mFragments.get(position);
        if (pf != null) {
            pf.removeSyncHighlight();
        }
    }

    /**
     * After the superclass update, every live fragment is re-justified in place; this method
     * starts no repagination.
     */
    @Override
    public void setJustification(int position, boolean isJustified) {
        super.setJustification(position, isJustified);
        mIsJustified = isJustified;
        for (int i = 0; i < mFragments.size(); i++) {
            int key = mFragments.keyAt(i);
            PageFragment pageFragment = mFragments.get(key);
            if (pageFragment != null) {
                pageFragment.setJustification(isJustified);
            }
        }
    }

    /**
     * Colors change no layout, so live fragments are recolored without repaginating.
     */
    @Override
    public void setReaderColors(int position, ReaderColors readerColors) {
        super.setReaderColors(position, readerColors);
        for (int i = 0; i < mFragments.size(); i++) {
            int key = mFragments.keyAt(i);
            PageFragment pageFragment = mFragments.get(key);
            pageFragment.setReaderColors(readerColors);
        }
    }

    /**
     * A new instance is created for each loadData or repaginate call; the mode read in
     * onCreateLoader stays fixed while the same loader is restarted for more chapters.
     */
    private class ChapterLoaderListener implements LoaderManager.LoaderCallbacks<IxtaraBook> {

        private int mLoadingMode;

        @NonNull
        @Override
        public Loader<IxtaraBook> onCreateLoader(int id, Bundle args) {
            if (args == null) {
                return null;
            }
            mLoadingMode = args.getInt(EXTRA_LOADING_MODE, -1);

            // Pages are measured with the measuring view's paint at the display width and at a
            // height 100 less than mDisplayTextHeight.
            mPaginationArguments = new Paginator.PaginationArguments(mPaginationTextView.getPaint(),
                    mDisplayTextWidth, mDisplayTextHeight - 100,
                    mFont.getLineSpaceMultiplier()[mLineSpacing]);

            switch (mLoadingMode) {
                // INIT passes no book, so the loader starts from nothing; any other mode passes
                // the current mIxtaraBook.
                case LOADING_MODE_INIT:
                    return new IxtaraBookLoader(mContext, null, mBookPath, mBookPosition, mPaginationArguments
                            , mImageGetter, mKey);
                default:
                    return new IxtaraBookLoader(mContext, mIxtaraBook, mBookPath, mBookPosition, mPaginationArguments
                            , mImageGetter, mKey);
            }
        }

        @Override
        public void onLoadFinished(@NonNull Loader<IxtaraBook> loader, IxtaraBook ixtaraBook) {
            // On a null result mIxtaraBook keeps its previous value.
            if (ixtaraBook == null) {
                mBookReaderAdapterListener.onError();
                return;
            }
            mIxtaraBook = ixtaraBook;
            // The first result ever reports onLoadComplete, and the first result after a
            // repaginate reports onReloadComplete; later chapter results report neither.
            if (!mInitialDataLoaded) {
                mInitialDataLoaded = true;
                mIsDataLoaded = true;
                mBookReaderAdapterListener.onLoadComplete();
            } else if (!mIsDataLoaded) {
                mIsDataLoaded = true;
                mBookReaderAdapterListener.onReloadComplete();
            }
            // startLoading on the same loader fetches more chapters, which arrive through this
            // method again; the chain ends with onBookFullyLoaded.
            if (!mIxtaraBook.bookContent.areAllChaptersLoaded()) {
                Objects.requireNonNull(mLoaderManager.getLoader(CHAPTER_LOADER)).startLoading();
            } else {
                if (mBookReaderAdapterListener != null)
                    mBookReaderAdapterListener.onBookFullyLoaded();
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<IxtaraBook> loader) {

        }
    }

    /**
     * Callbacks from the loader chain: onLoading when a load starts, onLoadComplete or
     * onReloadComplete on its first result, onBookFullyLoaded once every chapter is in, and
     * onError on a null result.
     */
    public interface BookReaderAdapterListener {

        void onLoadComplete();

        void onBookFullyLoaded();

        void onLoading(int loadingMode);

        void onReloadComplete();

        void onError();
    }

    public boolean isBookAvailable() {
        return mIxtaraBook != null;
    }

    public int getItemCount() {
        return MAX_POSITION + 1;
    }
}
