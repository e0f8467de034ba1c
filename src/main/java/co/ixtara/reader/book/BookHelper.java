/*
 * Maps a position to the 1-based number of the chapter whose offset range holds it.
 */
package co.ixtara.reader.book;

import co.ixtara.reader.data.IxtaraChapter;

public class BookHelper {

    public static int getChapterNumberFromPosition(int position, IxtaraChapter[] toc) {
        int chapterNumber = 0;
        for (int i = 0; i < toc.length; i++) {
            // The last entry takes any position not matched earlier; an empty toc gives 0.
            if (i >= toc.length - 1) {
                chapterNumber = i + 1;
                break;
            }

            if (position >= toc[i].offset && position < toc[i + 1].offset) {
                chapterNumber = i + 1;
                break;
            }
        }
        return chapterNumber;
    }
}
