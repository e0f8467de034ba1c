/*
 * Receives every reader callback and reading-session callback and only logs each one under TAG,
 * together with the values it carries. The class holds no state, so the Parcelable part writes
 * nothing and CREATOR just builds a new instance. That is all it needs to travel to the reader as
 * an Intent extra.
 */
package co.ixtara.reader.example;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.api.ReaderListener;
import co.ixtara.reader.api.ReaderStyle;
import co.ixtara.reader.api.ReadingSession;
import co.ixtara.reader.api.StatsSessionListener;

import java.util.List;

/** The host's listeners: each call the reader makes is logged under TAG. */
public class HostListener implements ReaderListener, StatsSessionListener {
    /**
     * ExampleHostActivity logs under this same tag, so all host output can be filtered together.
     */
    public static final String TAG = "ExampleHost";

    private static void log(String call) {
        Log.i(TAG, call);
    }

    @Override public void onReaderClosed(int position) { log("onReaderClosed " + position); }
    @Override public void onPositionChanged(int position) { log("onPositionChanged " + position); }
    @Override public void onSampleEnded() { log("onSampleEnded"); }
    @Override public void onSaveBookClicked(int position) { log("onSaveBookClicked " + position); }
    @Override public void onShareBook() { log("onShareBook"); }
    @Override public void onBookDetailsCLicked() { log("onBookDetailsCLicked"); }
    @Override public void onDownloadBook() { log("onDownloadBook"); }

    @Override
    public void onStyleChanged(ReaderStyle style) {
        // All the style fields go on one line, so a single log entry shows the complete style
        // after each change.
        log("onStyleChanged size=" + style.getTextSize() + " color=" + style.getReaderColor() + " justified="
                + style.isJustified() + " spacing=" + style.getLineSpacing() + " font=" + style.getFont());
    }

    @Override
    public void onSyncNotesAndMarks(List<NotesAndMarks> notesAndMarks) {
        // Only the count of notes and marks is logged, not what they contain.
        log("onSyncNotesAndMarks " + notesAndMarks.size());
    }

    @Override public void onUpdateLastOpened(long time) { log("onUpdateLastOpened " + time); }

    @Override
    public void onReadingSessionEnd(ReadingSession session) {
        log("onReadingSessionEnd pages=" + session.getPagesRead() + " covered=" + session.getCoveredOffset());
    }

    @Override public int describeContents() { return 0; }
    /**
     * Nothing is written because the class has no fields; the receiving side gets a new instance
     * that behaves the same.
     */
    @Override public void writeToParcel(Parcel dest, int flags) { }

    /**
     * createFromParcel ignores the parcel, which matches the empty writeToParcel.
     */
    public static final Parcelable.Creator<HostListener> CREATOR = new Parcelable.Creator<HostListener>() {
        @Override public HostListener createFromParcel(Parcel in) { return new HostListener(); }
        @Override public HostListener[] newArray(int size) { return new HostListener[size]; }
    };
}
