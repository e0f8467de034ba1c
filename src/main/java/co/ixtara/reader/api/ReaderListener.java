/*
 * Callbacks from the reader to the host. Positions arrive as ints, the last-opened time as a long,
 * and style and notes as SDK objects. HostListener shows an implementation that only logs them.
 */
package co.ixtara.reader.api;

import android.os.Parcelable;

import java.util.List;

/**
 * Implemented by the host. Parcelable so ReaderBuilder can pass it to ReaderActivity as an Intent
 * extra, like StatsSessionListener.
 */
public interface ReaderListener extends Parcelable {
    void onReaderClosed(int position);

    void onPositionChanged(int position);

    void onSampleEnded();

    void onSaveBookClicked(int position);

    void onShareBook();

    void onBookDetailsCLicked();

    void onDownloadBook();

    void onStyleChanged(ReaderStyle style);

    void onSyncNotesAndMarks(List<NotesAndMarks> notesAndMarks);

    void onUpdateLastOpened(long time);
}
