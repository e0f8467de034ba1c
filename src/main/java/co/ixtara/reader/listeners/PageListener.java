/*
 * Callbacks from a page to its host for note and mark sync over a text range, bar visibility,
 * links, font size, paging, images and options for a marked word.
 */
package co.ixtara.reader.listeners;

import co.ixtara.reader.api.NotesAndMarks;

import java.util.List;

public interface PageListener {
    void syncNotesAndMarks(int spanStartIndex, int spanEndIndex, List<NotesAndMarks> notesAndMarks);

    void toggleBars();

    void hideBars();

    void showBars();

    void gotoUrlLocation(String url, int pagePosition);

    void setFontSize(int fontSize);

    void goToNextPage();

    void showImage(String src, String textSource);

    void showMoreOptions(CharSequence markedWord);
}
