/*
 * Holds one chapter's text and the character offsets where each of its pages starts, together with
 * the chapter's number and offset.
 */
package co.ixtara.reader.pagination;

import android.text.Spanned;

public class PaginatedChapter {
	public final int chapterNumber;
	/**
	 * Entry i is the first character of page i and entry i + 1 is the end of that page, as
	 * Paginator builds it.
	 */
	public final int[] pagesOffset;
	public final Spanned content;
	public final int chapterOffset;

	public PaginatedChapter(int chapterNumber, int[] pagesOffset,
			Spanned content, int chapterOffset) {
		this.chapterNumber = chapterNumber;
		this.pagesOffset = pagesOffset;
		this.content = content;
		this.chapterOffset = chapterOffset;
	}

	@Override
	public String toString() {
		return "ch: " + chapterNumber + " offset: " + chapterOffset;
	}
}
