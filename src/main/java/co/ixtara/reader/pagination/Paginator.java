/*
 * Breaks a chapter into pages. The text is laid out in a StaticLayout at the argument width and
 * line spacing, PaginatorHelper cuts the layout by page height into page start offsets, and the
 * result is wrapped in a PaginatedChapter. The public overload forces a page to begin near a given
 * offset: it lays out and paginates the text before and after that point separately, then joins
 * the two offset arrays. If building a layout throws IndexOutOfBoundsException, the StyleSpans are
 * stripped and the work is retried.
 */
package co.ixtara.reader.pagination;

import android.graphics.Canvas;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.StyleSpan;
import android.util.Log;

import java.util.Arrays;

public class Paginator {
	private static final String TAG = Paginator.class.getSimpleName();

	private static PaginatedChapter paginate(Spanned content, int chapterNumber, int chapterOffset, PaginationArguments args) {
		if (content == null)
			return null;

		StaticLayout chapterLayout;
		try {
			chapterLayout = new StaticLayout(content, args.textPaint, args.displayTextViewWidth,
					Layout.Alignment.ALIGN_NORMAL, args.lineSpaceMulti, 0, false);
		} catch (IndexOutOfBoundsException e) {
			// The second layout is built outside the try, so if it throws too, the exception
			// reaches the caller. content is replaced so the returned chapter holds the text the
			// offsets were measured on.
			SpannableStringBuilder ss = new SpannableStringBuilder(content);
			StyleSpan[] styleSpans = content.getSpans(0, content.length(), StyleSpan.class);
			for (StyleSpan styleSpan : styleSpans) {
				ss.removeSpan(styleSpan);
			}
			content = ss; // fallback
			chapterLayout = new StaticLayout(content, args.textPaint, args.displayTextViewWidth,
					Layout.Alignment.ALIGN_NORMAL, args.lineSpaceMulti, 0, false);
		}

		Canvas canvas = new Canvas();
		chapterLayout.draw(canvas);

		int[] pagesOffset =
				PaginatorHelper.paginate(args.displayTextViewHeight, chapterLayout);
		// Empty content lays out as one line ending at 0, so the helper returns {0}; this turns
		// that into the single page {0, 0}.
		if (pagesOffset.length < 2) {
			pagesOffset = new int[]{0, content.length()};
		}

		return new PaginatedChapter(chapterNumber, pagesOffset, content, chapterOffset);
	}

	// Splits the content at the first space at or after pageStartOffset and
	// paginates both parts separately, so that a page begins at that point.
    public static PaginatedChapter paginate(Spanned content, int chapterNumber,
                                            int chapterOffset,
                                            int pageStartOffset,
                                            PaginationArguments args) {
		if (content == null)
			return null;
		if (pageStartOffset >= content.length() || pageStartOffset == 0)
			return paginate(content, chapterNumber, chapterOffset, args); // fallback

        // Moves pageStartOffset just past the next space. With 'a' at 9, 'b' at 10 and ' ' at 11
        // and a start of 10, the loop reads 9, 10 and 11, leaves x at 3, and the start becomes 12,
        // so the character before it is the space.
        if (pageStartOffset != 0) {
            char c = content.charAt(pageStartOffset - 1);
            int x = 0;
            // The scan stops at the end of content. With no space at or after pageStartOffset - 1,
            // the whole chapter is laid out at once.
            while (c != ' ' && pageStartOffset - 1 + x < content.length())
                c = content.charAt(pageStartOffset - 1 + x++);
            if (c != ' ')
                return paginate(content, chapterNumber, chapterOffset, args); // fallback
            pageStartOffset += Math.max(x - 1, 0);
            Log.i(TAG, "paginate: after " + "chapterNumber" + " is '" + chapterNumber + "'");
            Log.i(TAG, "paginate: after " + "char" + " is '" + c + "'");
            Log.i(TAG, "paginate: after " + "pageStartOffset" + " is '" + pageStartOffset + "'");
        }

		// The space before pageStartOffset is dropped and a newline is put in its place, so
		// firstContent.length() equals pageStartOffset. The shift applied to p2 below depends on
		// that.
		Spanned firstContent = new SpannableStringBuilder(content.subSequence(0, (pageStartOffset - 1))).append('\n');
		// The cast requires the subSequence of content to return a Spanned.
		Spanned secondContent = (Spanned) content.subSequence(pageStartOffset, content.length());

		StaticLayout firstLayout;
        StaticLayout secondLayout;
		try {
			firstLayout = new StaticLayout(firstContent, args.textPaint,
                    args.displayTextViewWidth, Layout.Alignment.ALIGN_NORMAL,
					args.lineSpaceMulti, 0, false);
			secondLayout = new StaticLayout(secondContent, args.textPaint,
					args.displayTextViewWidth, Layout.Alignment.ALIGN_NORMAL,
					args.lineSpaceMulti, 0, false);
		} catch (IndexOutOfBoundsException e) {
			Log.e(TAG, "paginate: error while creating layouts", e);

			// The retry recurses with the same pageStartOffset. When there are no StyleSpans to
			// remove, null is returned instead, so the recursion stops after at most one retry.
			SpannableStringBuilder ss = new SpannableStringBuilder(content);
			StyleSpan[] styleSpans = content.getSpans(0, content.length(), StyleSpan.class);

			if (styleSpans == null || styleSpans.length == 0) {
				Log.e(TAG, "paginate: error while creating trying work around",
						e);
				return null;
			}
			for (StyleSpan styleSpan : styleSpans) {
				ss.removeSpan(styleSpan);
			}

			// retry without the style spans
			return paginate(ss, chapterNumber, chapterOffset, pageStartOffset,
                    args);
		}

		Canvas canvas = new Canvas();
		firstLayout.draw(canvas);
        secondLayout.draw(canvas);

		int[] p1 =
				PaginatorHelper.paginate(args.displayTextViewHeight, firstLayout);
		Log.i(TAG, "paginate: p1 = " + Arrays.toString(p1));
		int[] p2 =
				PaginatorHelper.paginate(args.displayTextViewHeight, secondLayout);

		// shift the second part's offsets to offsets in the whole content
		for (int i = 1; i < p2.length; i++)
			p2[i] += firstContent.length();

		Log.i(TAG, "paginate: p2 = " + Arrays.toString(p2));

		// p2[0] is 0, and p1's last entry already marks that same boundary, so p2[0] is skipped.
		// With p1 = {0, 400, 700} and p2 shifted to {0, 1050, 1300}, the result is {0, 400, 700,
		// 1050, 1300}.
		int[] pagesOffset = new int[p2.length + p1.length - 1];
		System.arraycopy(p1, 0, pagesOffset, 0, p1.length);
		System
				.arraycopy(p2, 1, pagesOffset, p1.length, p2.length - 1);

		if (pagesOffset.length < 2) {
			pagesOffset = new int[] { 0, content.length() };
		}

		Log.i(TAG, "paginate: pagesOffset = " + Arrays.toString(pagesOffset));
		return new PaginatedChapter(chapterNumber, pagesOffset, content, chapterOffset);
	}

	/**
	 * Holds the layout inputs: the paint, the wrapping width in pixels, the page height in pixels
	 * and the line spacing multiplier.
	 */
	public static class PaginationArguments {
		public final TextPaint textPaint;
		public final int displayTextViewWidth;
		public final int displayTextViewHeight;
		public final float lineSpaceMulti;

		public PaginationArguments(TextPaint textPaint,
				int displayTextViewWidth, int displayTextViewHeight,
				float lineSpaceMulti) {
			this.textPaint = textPaint;
			this.displayTextViewWidth = displayTextViewWidth;
			this.displayTextViewHeight = displayTextViewHeight;
			this.lineSpaceMulti = lineSpaceMulti;
		}
	}
}
