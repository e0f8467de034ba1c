/*
 * Parcelable callback that can travel in an Intent and receives each finished reading session.
 */
package co.ixtara.reader.api;

import android.os.Parcelable;

public interface StatsSessionListener extends Parcelable {
    void onReadingSessionEnd(ReadingSession session);
}
