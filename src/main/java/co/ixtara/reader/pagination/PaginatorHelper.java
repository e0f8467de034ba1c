package co.ixtara.reader.pagination;

import android.text.StaticLayout;

import java.util.LinkedList;
import java.util.List;

/**
 * This class has all the logic need to compute spanned objects into "pages".
 * <p>
 * {@link StaticLayout} objects must be used for the computation process, but only {@link
 * StaticLayout} objects that have the <u>entire</u> spannable object assigned  (i.e. offset for char 0 to the offset for char n,
 * where n is the index for the last character in a {@link Spanned} objects).
 * </p>
 */
class PaginatorHelper {
	private static final String TAG = PaginatorHelper.class.getSimpleName();

    /**
     * Return an array containing the offsets of the initial character for
     * every page.
     * <b>The intial offet of a page is included in the array!</b> always the
     * first value on the array will be <code>0</code>,
     * and the last value will be equal to <code>content.length()</code></p>
     * <p>
     * Example:
     * </p>
     * <p>
     * If the <code>pagesOffsets[2]</code> contains the value 70, that means
     * that the char indexed at 69 is the last char on the second page.
     * </p>
     * <p>
     * If the <code>pagesOffsets[3]</code> contains the value 1,034, that means
     * that the char indexed at 1,033 is the last char on the third page.
     * </p>
     * <p>
     * If the <code>pagesOffsets[4]</code> contains the value 1,966, that means
     * that the char indexed at 1,965 is the last char on the fourth page.
     * </p>
     * <p>
     * And so on.
     * </p>
     * <p>
     * Note: the following example does not represent real values, it is only
     * for illustrative purposes.
     * </p>
     *
     * @param height the height space for displaying the content
     * @param layout the layout holding the entire content
     * @return array containing the offsets of the start offset of each page
     */
    static int[] paginate(final int height, final StaticLayout layout) {

        final LinkedList<Integer> pagesInit = new LinkedList<Integer>();
        int offset = 0;
        pagesInit.add(offset);
        int tmp;
        // The loop stops once the next offset repeats the last one. That only happens after the
        // last line's end has been added, so the end appears once. Empty text yields {0}.
        while ((tmp = getNextOffset(height, layout, offset)) != pagesInit
                .getLast()) {
            offset = tmp;
            pagesInit.add(offset);
        }

        return toIntArray(pagesInit);
    }

    private static int getNextOffset(int availableHeight,
	                                 StaticLayout layout, int offset) {

        int startLineNumber = layout.getLineForOffset(offset);

        // Return last page's end offset (last offset with text + 1) as way to
        // signal tht there are no more pages left to compute

        if (startLineNumber == layout.getLineCount() - 1) {
            return layout.getLineEnd(startLineNumber);
        }

        int startLineVertical = layout.getLineTop(startLineNumber);
        // The line at startLineVertical + availableHeight is cut off by the page bottom. It starts
        // the next page, so it is excluded from this one.
        int endLineNumber = layout.getLineForVertical(startLineVertical
                + availableHeight);

        // A single line taller than the page would return the start line again and end pagination
        // early. Moving one line on makes it a page of its own.
        if (endLineNumber == startLineNumber) {
            endLineNumber += 1;
        }

        return layout.getLineStart(endLineNumber);
    }

    private static int[] toIntArray(List<Integer> list) {
        int[] ret = new int[list.size()];
        for (int i = 0; i < ret.length; i++)
            ret[i] = list.get(i);

        return ret;
    }

}
