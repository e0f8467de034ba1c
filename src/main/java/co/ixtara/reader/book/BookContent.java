package co.ixtara.reader.book;

import android.util.Log;

import co.ixtara.reader.adapters.BookReaderAdapter;
import co.ixtara.reader.data.IxtaraChapter;
import co.ixtara.reader.pagination.PaginatedChapter;

/**
 * Maps adapter page positions to paginated chapter text. The starting chapter is anchored at page
 * 500000, so earlier chapters can be placed below it without moving pages already handed out.
 */
public class BookContent {

    private static final String TAG = BookContent.class.getSimpleName();


    // Contains the chapters content already paginated
    // if the chapter has not been loaded yet its entry is null
    private final PaginatedChapter[] mChapters;

    // mChapterLookup contains the first page of each chapter in the chapters array
    // Unloaded chapters before the starting chapter hold -1, those after it Integer.MAX_VALUE
    private final int[] mChapterLookup;
    private final int mStartingChapter;

    private int mPageCount = 0;

    public BookContent(IxtaraChapter[] tableOfContent, PaginatedChapter startChapter) {
        mChapters = new PaginatedChapter[tableOfContent.length];
        mChapterLookup = new int[tableOfContent.length];

        if (startChapter != null) {
            // chapterNumber is 1-based and array indices are 0-based. With no start chapter, index
            // 0 is used and its entry stays null.
            mStartingChapter = startChapter.chapterNumber - 1;
        } else {
            mStartingChapter = 0;
        }

        mChapters[mStartingChapter] = startChapter;

        mChapterLookup[mStartingChapter] = BookReaderAdapter.BASE_POSITION;
        // pagesOffset holds page boundaries, so pages = length - 1. With 11 offsets, pages
        // 500000..500009 exist and the count is 500010, an exclusive end.
        mPageCount = BookReaderAdapter.BASE_POSITION + (startChapter != null ? startChapter.pagesOffset.length - 1 : 0);

        // The sentinels keep the lookup nondecreasing, which the linear scan in getChapterIndex
        // relies on.
        for (int i = mStartingChapter - 1; i >= 0; i--) {
            mChapterLookup[i] = -1;
        }

        for (int i = mStartingChapter + 1; i < mChapters.length; i++) {
            mChapterLookup[i] = Integer.MAX_VALUE;
        }
    }


    public void addChapter(PaginatedChapter paginatedChapter) {
        mChapters[paginatedChapter.chapterNumber - 1] = paginatedChapter;
        recalculatePages();
    }

    /**
     * Walks outward from the start chapter and stops at the first unloaded one. A chapter loaded
     * past a gap gets no position until the gap is filled.
     */
    private void recalculatePages() {
        for (int i = mStartingChapter - 1; i >= 0; i--) {
            if (mChapters[i] != null) {
                // A chapter ends where its successor starts: successor at 500000 with 6 offsets
                // gives 499995.
                mChapterLookup[i] = mChapterLookup[i + 1] - (mChapters[i].pagesOffset.length - 1);
            } else break;
        }

        // A start chapter added after construction (none was given then) counts like one given.
        mPageCount = BookReaderAdapter.BASE_POSITION + (mChapters[mStartingChapter] != null ? mChapters[mStartingChapter].pagesOffset.length - 1 : 0);

        for (int i = mStartingChapter + 1; i < mChapters.length; i++) {
            if (mChapters[i] != null) {
                mChapterLookup[i] = mChapterLookup[i - 1] + (mChapters[i - 1].pagesOffset.length - 1);

                // Exclusive end of the last contiguously loaded chapter. Loading only earlier
                // chapters leaves it unchanged.
                mPageCount = mChapterLookup[i] + (mChapters[i].pagesOffset.length - 1);
            } else break;
        }
    }

    /**
     * @return The Maximum position of the last loaded chapter
     */
    public int getMaxPageLoaded() {
        return mPageCount;
    }

    /**
     * @return The Minimum position of the first loaded chapter
     */
    public int getMinPageLoaded() {
        for (int i = 0; i < mChapterLookup.length; i++) {
            if (mChapters[i] != null) {
                return mChapterLookup[i];
            }
        }
        return mChapterLookup[mStartingChapter];
    }

    public int getPagesCount() {
        return mPageCount;
    }

    /**
     * Returns the last chapter whose first page is at or below adapterPage. Pages past every known
     * start fall to the last chapter.
     */
    private int getChapterIndex(int adapterPage) {
        for (int i = 1; i < mChapterLookup.length; i++) {
            if (adapterPage < mChapterLookup[i]) {
                return i - 1;
            }
        }
        return mChapters.length - 1;
    }

    public CharSequence getPageContent(int adapterPage) {
        int i = getChapterIndex(adapterPage);
        PaginatedChapter paginatedChapter = mChapters[i];

        if (paginatedChapter == null) {
            Log.e(TAG, "Position requested for chapter which have not been loaded yet");
            return "";
        }

        int pageIndex = adapterPage - mChapterLookup[i];

        // Reading pagesOffset[pageIndex + 1] would run past the last chapter's final boundary.
        if (i == mChapterLookup.length - 1 && pageIndex >= paginatedChapter.pagesOffset.length - 1) {
            Log.e(TAG, "Position requested is beyond the book pageIndex: " + pageIndex + " adapterPage:" + adapterPage);
            return "";
        }


        try {
            return paginatedChapter.content.subSequence(paginatedChapter.pagesOffset[pageIndex],
                    paginatedChapter.pagesOffset[pageIndex + 1]);
        } catch (Exception e) {
            Log.e(TAG, "Position requested is beyond the book pageIndex: " + pageIndex + " adapterPage:" + adapterPage, e);
        }
        return "";
    }

    /**
     * Return the position in book at the start of this page
     *
     * @param pos index of the page
     * @return position in book at the start of this page
     */
    public int getPositionByAdapterPage(int pos) {
        int i = getChapterIndex(pos);

        PaginatedChapter paginatedChapter = mChapters[i];

        if (paginatedChapter == null) {
            return 0;
        }
        int pageIndex = pos - mChapterLookup[i];

        // Past the end, the character offset at the end of the book is returned.
        if (i == mChapterLookup.length - 1 && pageIndex >= paginatedChapter.pagesOffset.length) {
            Log.e(TAG, "Position requested is beyond the book pageIndex: " + pageIndex + " pos:" + pos);
            // select the last one = length of content of last chapter
            return paginatedChapter.chapterOffset + paginatedChapter.pagesOffset[paginatedChapter.pagesOffset.length - 1];
        }

        if (pageIndex < 0 || pageIndex >= paginatedChapter.pagesOffset.length) {
            //NOTE If you reach here , then you are moving to a page which is in another chapter which haven't been loaded yet
            //      most likely you are requesting next chapter or previous chapter which you haven't paged
            return paginatedChapter.chapterOffset;
        }

        return paginatedChapter.chapterOffset + paginatedChapter.pagesOffset[pageIndex];
    }

    /**
     * chapter is a 0-based index and pOffset a character offset within that chapter. Offsets at or
     * beyond the last boundary map to the chapter's last page.
     */
    public int getPagePosition(int chapter, int pOffset) {
        PaginatedChapter paginatedChapter = mChapters[chapter];

        if (paginatedChapter == null) {
            // chapter not loaded yet, return a negative position
            return -1;
        }


        for (int i = 1; i < paginatedChapter.pagesOffset.length; i++) {
            if (pOffset < paginatedChapter.pagesOffset[i]) {
                return mChapterLookup[chapter] + i - 1;
            }
        }

        return mChapterLookup[chapter] + paginatedChapter.pagesOffset.length - 2;
    }

    public boolean isNotChapterLoaded(int chapterIndex) {
        return mChapters[chapterIndex] == null;
    }

    public boolean isBookLast(int pos) {

        PaginatedChapter paginatedChapter = mChapters[mChapters.length - 1];

        if (paginatedChapter == null) {
            return false;
        }

        int pageIndex = pos - mChapterLookup[mChapterLookup.length - 1];

        // The last page of a chapter has index length - 2.
        return pageIndex == paginatedChapter.pagesOffset.length - 2;
    }

    public boolean areAllChaptersLoaded() {
        for (PaginatedChapter chapter : mChapters) {
            if (chapter == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a 1-based chapter number, or -1 when all chapters are loaded. Gaps at or before the
     * start are reported first, nearest first, then later chapters.
     */
    public int getNextChapterToLoad() {
        for (int i = mStartingChapter; i >= 0; i--) {
            if (mChapters[i] == null) {
                return i + 1;
            }
        }

        for (int i = mStartingChapter + 1; i < mChapters.length; i++) {
            if (mChapters[i] == null) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Returns the internal array itself, so writes to it change this object.
     */
    public PaginatedChapter[] getPaginatedChapters() {
        return mChapters;

    }
}
