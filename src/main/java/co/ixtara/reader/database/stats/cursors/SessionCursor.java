/*
 * Wraps a cursor over the sessions table and builds a ReadingSession from its current row.
 * DatabaseManager.getSession moves the cursor to the first row, wraps it and calls getSession.
 * Columns are looked up by name, so the column order of the query does not matter.
 */
package co.ixtara.reader.database.stats.cursors;

import android.database.Cursor;
import android.database.CursorWrapper;

import co.ixtara.reader.api.ReadingSession;
import co.ixtara.reader.database.stats.StatsQueries;

import org.json.JSONArray;
import org.json.JSONException;

/*
 * Wrapper class for Cursor that returns a ReadingSession object.
 */

public class SessionCursor extends CursorWrapper {

    public SessionCursor(Cursor cursor) {
        super(cursor);
    }

    //returns a ReadingSession object with extracted information
    public ReadingSession getSession() throws JSONException {
        // Returns null when the cursor is not on a row, for example before moveToFirst or past the
        // end of the results.
        if (isAfterLast() || isBeforeFirst())
            return null;

        ReadingSession session = new ReadingSession();
        session.setBookId(getInt(getColumnIndex(StatsQueries.BOOK_ID)));
        session.setPagesRead(getInt(getColumnIndex(StatsQueries.PAGES_READ)));
        session.setStartOffset(getInt(getColumnIndex(StatsQueries.START_OFFSET)));
        session.setEndOffset(getInt(getColumnIndex(StatsQueries.END_OFFSET)));
        // The covered columns hold JSON array text written by DatabaseManager.addSession; text
        // that does not parse as a JSON array throws a JSONException to the caller.
        session.setCoveredOffset(new JSONArray(getString(getColumnIndex(StatsQueries.COVERED_OFFSET))));
        session.setCoveredLength(new JSONArray(getString(getColumnIndex(StatsQueries.COVERED_LENGTH))));
        session.setStartTime(getInt(getColumnIndex(StatsQueries.START_TIME)));
        session.setEndTime(getInt(getColumnIndex(StatsQueries.END_TIME)));
        session.setAdImpressions(getInt(getColumnIndex(StatsQueries.AD_IMPRESSIONS)));
        session.setUuid(getString(getColumnIndex(StatsQueries.UUID)));
        session.setMd5(getString(getColumnIndex(StatsQueries.MD5)));

        return session;
    }
}
