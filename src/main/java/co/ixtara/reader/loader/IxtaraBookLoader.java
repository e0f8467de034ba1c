/*
 * Loads and paginates a book on a worker thread, either from its file or by repaginating a
 * previously loaded IxtaraBook with new pagination arguments. The first loadInBackground run
 * builds mIxtaraBook around the starting chapter plus enough following chapters to cover a page
 * margin. Later runs on the same loader keep adding chapters to that object until all are loaded
 * or a cancel is seen, and they return a shallow clone. Chapter text comes from BookManager after
 * its key is set and is turned into spans. It then gets image and blank-line spans before
 * Paginator splits it. The cancel callbacks write mCancelled, and the chapter loops check it
 * between chapters.
 */
package co.ixtara.reader.loader;

import android.content.Context;
import android.text.Layout;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.AlignmentSpan;
import android.text.style.ImageSpan;

import androidx.loader.content.AsyncTaskLoader;

import co.ixtara.reader.adapters.BookReaderAdapter;
import co.ixtara.reader.api.IxtaraFileInfo;
import co.ixtara.reader.book.BookContent;
import co.ixtara.reader.book.BookManager;
import co.ixtara.reader.book.IxtaraBook;
import co.ixtara.reader.data.IxtaraChapter;
import co.ixtara.reader.pagination.PaginatedChapter;
import co.ixtara.reader.pagination.Paginator;
import co.ixtara.reader.pagination.PaginatorImageGetter;
import co.ixtara.reader.pagination.convertion.IxtaraSpannedCreator;
import co.ixtara.reader.spans.ReduceLineHeightByHalf;
import co.ixtara.reader.spans.IxtaraHeightSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IxtaraBookLoader extends AsyncTaskLoader<IxtaraBook> {
    /**
     * Two newlines in a row mark an empty line; fixEmptyLines shrinks the second newline of each
     * pair.
     */
    private final static Pattern emptyLinePattern = Pattern.compile("\n\n");

    private static final String TAG = IxtaraBookLoader.class.getSimpleName();
    protected final Context mContext;
    private final String mPassword;
    protected final String mBookPath;
    protected final PaginatorImageGetter mImageGetter;
    protected final int mStartingPosition;
    protected final Paginator.PaginationArguments mPaginationArguments;

    private IxtaraBook mPrevIxtaraBook;
    private IxtaraBook mIxtaraBook;
    /**
     * Volatile because the cancel callbacks set it while loadInBackground reads it on the worker
     * thread.
     */
    private volatile boolean mCancelled = false;

    public IxtaraBookLoader(Context context, IxtaraBook prevIxtaraBook, String path, int startingPosition,
                           Paginator.PaginationArguments paginationArguments, PaginatorImageGetter imageGetter, String password) {
        super(context);
        this.mContext = context;
        this.mPrevIxtaraBook = prevIxtaraBook;
        this.mBookPath = path;
        this.mStartingPosition = startingPosition;
        this.mPaginationArguments = paginationArguments;
        this.mImageGetter = imageGetter;
        this.mPassword = password;
    }

    @Override
    protected void onStartLoading() {
        // Every start request begins a load without first delivering an earlier result; a repeat
        // run continues from mIxtaraBook rather than starting over.
        forceLoad();
    }

    @Override
    public void onCanceled(IxtaraBook data) {
        super.onCanceled(data);
        mCancelled = true;
    }

    @Override
    public void cancelLoadInBackground() {
        // Runs when a cancel is asked while loadInBackground still works, so its loops stop.
        mCancelled = true;
    }

    @Override
    public IxtaraBook loadInBackground() {
        // Reset at the start so that a cancel from an earlier run does not stop this one.
        mCancelled = false;

        try {
            // A null previous book means a load from the file; otherwise the previous book is
            // repaginated. In both cases, an existing mIxtaraBook means only the remaining
            // chapters are added.
            if (mPrevIxtaraBook == null) {
                // we create and load book
                if (mIxtaraBook == null) {
                    return createIxtaraBook(mPassword);
                } else {
                    IxtaraBook ixtaraBook = updateIxtaraBook(Integer.MAX_VALUE);
                    // Returns the result of shallowClone rather than mIxtaraBook itself, which
                    // this loader keeps extending on later runs.
                    return ixtaraBook != null ? ixtaraBook.shallowClone() : null;
                }
            } else {
                // we repaginate book
                if (mIxtaraBook == null) {
                    return repaginateIxtaraBook();
                } else {
                    IxtaraBook book = updateIxtaraBookRepagination(Integer.MAX_VALUE);
                    return book != null ? book.shallowClone() : null;
                }
            }
        } catch (Exception ignore) {
        }
        // Any exception during loading ends here, so the loader delivers null instead of throwing.
        return null;
    }

    private IxtaraBook createIxtaraBook(String password) {
        BookManager.setKey(password);

        IxtaraFileInfo info = BookManager.getBookInfo(mBookPath);

        IxtaraChapter[] toc = BookManager.getBookTableOfContent(mBookPath);
        if (toc == null) {
            return null;
        }

        // A positive starting position is mapped to its chapter. Otherwise the file's start
        // chapter is used, raised to at least 1 because chapters are numbered from 1 while toc is
        // indexed from 0.
        int startingChapter = mStartingPosition > 0 ? getChapter(toc, mStartingPosition) : Math.max(info.startChapter, 1);

        SpannableStringBuilder content = getChapterContent(info, startingChapter);

        IxtaraChapter chapter = toc[startingChapter - 1];
        // The position's offset within its chapter: position 5200 in a chapter at offset 5000
        // gives 200, and position 0 means the chapter start.
        int positionOffset = mStartingPosition == 0 ? 0 : mStartingPosition - chapter.offset;

        PaginatedChapter paginatedChapter = Paginator.paginate(content,
                startingChapter, chapter.offset, positionOffset, mPaginationArguments);

        mIxtaraBook = new IxtaraBook(mBookPath, info, toc, paginatedChapter);

        int pagePosition = mIxtaraBook.bookContent.getPagePosition(startingChapter - 1, positionOffset);

        int pagesLeft = mIxtaraBook.bookContent.getPagesCount() - pagePosition;

        // If the opening page is within PAGINATION_MARGIN pages of the end, more chapters are
        // paginated now. With a margin of 3, 10 pages and position 8, pagesLeft is 2, and chapters
        // are added until the count passes 12.
        if (pagesLeft <= BookReaderAdapter.PAGINATION_MARGIN) {
            updateIxtaraBook(pagePosition + BookReaderAdapter.PAGINATION_MARGIN + 1);
        }

        return mIxtaraBook;
    }

    private IxtaraBook updateIxtaraBook(int desiredPages) {
        IxtaraFileInfo info = mIxtaraBook.info;
        IxtaraChapter[] toc = mIxtaraBook.toc;
        BookContent bookContent = mIxtaraBook.bookContent;


        while (!bookContent.areAllChaptersLoaded()) {
            if (mCancelled) {
                return null;
            }
            // Integer.MAX_VALUE is never passed, so with it the loop ends only when all chapters
            // are loaded, no next chapter is given, or a cancel is seen.
            if (bookContent.getPagesCount() > desiredPages)
                break;

            int chapterToLoad = bookContent.getNextChapterToLoad();

            if (chapterToLoad == -1) {
                break;
            }
            SpannableStringBuilder content = getChapterContent(info, chapterToLoad);
            PaginatedChapter paginatedChapter = Paginator.paginate(content,
                    chapterToLoad, toc[chapterToLoad - 1].offset, 0, mPaginationArguments);

            // A null result from Paginator adds nothing to the book content.
            if (paginatedChapter != null) {
                bookContent.addChapter(paginatedChapter);
            }
        }
        return mIxtaraBook;
    }


    /**
     * Reuses the previous book's info, toc and stored chapter content, repaginating first the
     * chapter that holds mStartingPosition. The new IxtaraBook also takes over the previous pages
     * and idLocations.
     */
    private IxtaraBook repaginateIxtaraBook() {
        IxtaraFileInfo info = mPrevIxtaraBook.info;
        IxtaraChapter[] toc = mPrevIxtaraBook.toc;

        BookContent bookContent = mPrevIxtaraBook.bookContent;

        int startingChapter = getChapter(toc, mStartingPosition);

        PaginatedChapter[] paginatedChapters = bookContent.getPaginatedChapters();
        // The previous book is expected to hold this chapter; its stored content is paginated
        // again instead of being read from the file.
        PaginatedChapter chapterToRepaginate = paginatedChapters[startingChapter - 1];

        int positionOffset = mStartingPosition - paginatedChapters[startingChapter - 1].chapterOffset;

        PaginatedChapter paginatedChapter = Paginator.paginate(chapterToRepaginate.content,
                chapterToRepaginate.chapterNumber, chapterToRepaginate.chapterOffset,
                positionOffset, mPaginationArguments);

        mIxtaraBook = new IxtaraBook(info, toc, paginatedChapter, mPrevIxtaraBook.pages, mPrevIxtaraBook.idLocations);

        int positionPage = mIxtaraBook.bookContent.getPagePosition(startingChapter - 1, positionOffset);

        int pagesLeft = mIxtaraBook.bookContent.getPagesCount() - positionPage;

        if (pagesLeft <= BookReaderAdapter.PAGINATION_MARGIN)
            updateIxtaraBookRepagination(positionPage + BookReaderAdapter.PAGINATION_MARGIN + 1);

        return mIxtaraBook;
    }

    private IxtaraBook updateIxtaraBookRepagination(int desiredPages) {

        BookContent bookContent = mIxtaraBook.bookContent;

        while (!bookContent.areAllChaptersLoaded()) {
            if (mCancelled) {
                return null;
            }
            if (bookContent.getPagesCount() > desiredPages)
                break;

            int chapterToLoad = bookContent.getNextChapterToLoad();

            if (chapterToLoad == -1) {
                break;
            }

            PaginatedChapter[] paginatedChapters = mPrevIxtaraBook.bookContent.getPaginatedChapters();
            PaginatedChapter chapterToRepaginate = paginatedChapters[chapterToLoad - 1];

            PaginatedChapter paginatedChapter;

            // Chapters the previous book never loaded are read from the file, while loaded ones
            // reuse their stored content.
            if (chapterToRepaginate == null) {
                SpannableStringBuilder content = getChapterContent(mIxtaraBook.info, chapterToLoad);

                paginatedChapter = Paginator.paginate(
                        content, chapterToLoad,
                        mIxtaraBook.toc[chapterToLoad - 1].offset, 0,
                        mPaginationArguments);
            } else {

                paginatedChapter = Paginator.paginate(chapterToRepaginate.content,
                        chapterToRepaginate.chapterNumber, chapterToRepaginate.chapterOffset, 0, mPaginationArguments);

            }
            bookContent.addChapter(paginatedChapter);
        }
        return mIxtaraBook;
    }

    private SpannableStringBuilder getChapterContent(IxtaraFileInfo info, int chapterNumber) {
        SpannableStringBuilder content;

        // Both branches read the chapter text with getChapterByNumberV6; only the span reader
        // differs by format version.
        if (info.formatVersion < 10) {
            // The key is set again before each chapter read rather than relying on the call made
            // in createIxtaraBook.
            BookManager.setKey(mPassword);

            String chapterContent = BookManager.getChapterByNumberV6(mBookPath, chapterNumber);
            String chapterSpan = BookManager.getChapterSpansByNumber(mBookPath, chapterNumber);

            // Returns null when either string is missing, and that null is then passed on to
            // Paginator.
            if (chapterContent == null || chapterSpan == null) {
                return null;
            }
            content = IxtaraSpannedCreator.create(chapterContent, chapterSpan, mImageGetter);

        } else {
            BookManager.setKey(mPassword);

            String chapterContent = BookManager.getChapterByNumberV6(mBookPath, chapterNumber);
            String chapterSpan = BookManager.getChapterSpansByNumberV10(mBookPath, chapterNumber);

            if (chapterContent == null || chapterSpan == null) {
                return null;
            }
            content = IxtaraSpannedCreator.create(chapterContent, chapterSpan, mImageGetter);
        }

        fixImages(content);
        fixEmptyLines(content);

        // Makes every chapter end with a newline, adding one to empty content as well.
        if (content.length() == 0 || content.charAt(content.length() - 1) != '\n') {
            content.append('\n');
        }
        return content;
    }

    /**
     * Finds the 1-based chapter that contains the position. The first i with position below
     * toc[i].offset means the position lies in toc[i - 1], which is chapter i. With offsets 0,
     * 1000 and 2500, position 1200 stops at i 2, giving chapter 2. Position 3000 passes every
     * offset and gives the last chapter, 3. Any position of 0 or below returns 1.
     */
    private int getChapter(IxtaraChapter[] toc, int position) {
        int chapter = 1;
        if (position > 0) {
            boolean found = false;

            for (int i = 1; i < toc.length; i++) {
                if (position < toc[i].offset) {
                    chapter = i;
                    found = true;
                    break;
                }
            }
            if (!found) {
                chapter = toc.length;
            }
        }
        return chapter;
    }

    protected void fixEmptyLines(SpannableStringBuilder content) {
        String tempString = content.toString();
        Matcher matcher = emptyLinePattern.matcher(tempString);

        while (matcher.find()) {
            // The span covers only the second newline of each pair. For "a\n\nb" the match starts
            // at 1, so index 2 is reduced. Matching resumes after each pair, so "\n\n\n" marks
            // only index 1.
            int start = matcher.start() + 1;
            int end = start + 1;
            ReduceLineHeightByHalf span = new ReduceLineHeightByHalf();
            content.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    protected void fixImages(SpannableStringBuilder content) {
        ImageSpan[] spans = content.getSpans(0, content.length(), ImageSpan.class);
        if (spans == null) {
            return;
        }
        for (ImageSpan span : spans) {
            int start = content.getSpanStart(span);
            int end = content.getSpanEnd(span);

            // Over the same range as each image, adds a height span built from the line spacing
            // multiplier and a centered alignment span.
            content.setSpan(new IxtaraHeightSpan(mPaginationArguments.lineSpaceMulti), start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            content.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
