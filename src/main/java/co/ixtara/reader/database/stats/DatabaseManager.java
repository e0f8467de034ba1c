/*
 * Stores reading sessions and per-book keys in a local SQLite database, usually through one shared
 * helper instance. onCreate builds both tables from the SQL in StatsQueries. addSession writes a
 * session row keyed by its uuid, and getSession reads back the session that ended last through
 * SessionCursor. The key methods insert, read and delete one text key per book id. The read and
 * write methods each open the database themselves and return 0, false or null when no database is
 * handed back.
 */
package co.ixtara.reader.database.stats;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import co.ixtara.reader.api.ReadingSession;
import co.ixtara.reader.database.stats.cursors.SessionCursor;

import org.json.JSONException;

public class DatabaseManager extends SQLiteOpenHelper {
    private static final String TAG = DatabaseManager.class.getSimpleName();
    private static final String DATABASE_NAME = "reader.db";
    private static final int DATABASE_VERSION = 1;
    private static DatabaseManager mInstance = null;


    public DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creates the shared helper lazily on the first call; later calls get that same helper even
     * when they pass a different Context.
     */
    public static DatabaseManager getInstance(final Context context) {
        if (mInstance == null) {
            mInstance = new DatabaseManager(context);
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both tables are created in one transaction: if either statement throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back, leaving neither table
        // rather than just one.
        db.beginTransaction();
        try {
            db.execSQL(StatsQueries.CREATE_SESSIONS_TABLE);
            db.execSQL(StatsQueries.CREATE_KEYS_TABLE);
            db.setTransactionSuccessful();
        } catch (Exception e) {

        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Runs addSession on an AsyncTask background thread so the caller is not blocked by disk work;
     * the returned row id is dropped, so the caller learns nothing about whether the write
     * succeeded.
     */
    public void addSessionAsync(final ReadingSession session) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                addSession(session);
                return null;
            }
        }.execute();
    }

    /**
     * Returns the row id from insertWithOnConflict, which Android reports as -1 when the insert
     * fails, or 0 when no writable database is available.
     */
    public long addSession(ReadingSession session) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (db == null) {
            return 0;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put(StatsQueries.BOOK_ID, session.getBookId());
        contentValues.put(StatsQueries.PAGES_READ, session.getPagesRead());
        contentValues.put(StatsQueries.START_OFFSET, session.getStartOffset());
        contentValues.put(StatsQueries.END_OFFSET, session.getEndOffset());
        // Covered offsets and lengths are stored as their toString text, which SessionCursor
        // parses back with new JSONArray, so this text has to stay in JSON array form.
        contentValues.put(StatsQueries.COVERED_OFFSET, session.getCoveredOffset().toString());
        contentValues.put(StatsQueries.COVERED_LENGTH, session.getCoveredLength().toString());
        contentValues.put(StatsQueries.START_TIME, session.getStartTime());
        contentValues.put(StatsQueries.END_TIME, session.getEndTime());
        contentValues.put(StatsQueries.AD_IMPRESSIONS, session.getAdImpressions());
        contentValues.put(StatsQueries.UUID, session.getUuid());
        contentValues.put(StatsQueries.MD5, session.getMd5());
        // An open session is written again under its uuid after each page: its earlier row goes.
        db.delete(StatsQueries.READING_SESSIONS_TABLE, StatsQueries.UUID + " = ?", new String[]{session.getUuid()});
        // The insert leaves _id to autoincrement, and uuid has no unique constraint, so the
        // replace rule finds nothing to replace; the delete above is what keeps one row per uuid.
        return db.insertWithOnConflict(StatsQueries.READING_SESSIONS_TABLE, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns the stored session that ended last, or null for zero rows or no database.
     */
    public ReadingSession getSession() throws JSONException {
        ReadingSession session;

        SQLiteDatabase db = this.getReadableDatabase();
        if (db == null) {
            Log.e(TAG, "getSession: Database not available");
            return null;
        }

        // Sorted by end_time descending with no limit, so the first row is the session with the
        // largest end time; rows with equal end times come in no fixed order.
        Cursor c = db.query(StatsQueries.READING_SESSIONS_TABLE, null, null, null, null, null, StatsQueries.END_TIME + " DESC", null);

        if (c.getCount() >= 1) {
            // SessionCursor.getSession returns null unless the cursor is on a row, so moving to
            // the first row has to happen before wrapping.
            c.moveToFirst();
            SessionCursor sc = new SessionCursor(c);
            session = sc.getSession();
            // Closing the CursorWrapper also closes the wrapped cursor c.
            sc.close();
        } else {
            Log.e(TAG, "getSession: No sessions found");
            c.close();
            return null;
        }

        c.close();

        return session;
    }

    /**
     * Removes every session row with this uuid and returns how many were deleted; it returns 0
     * when none matched or there is no database.
     */
    public int deleteSessionByUuid(String uuid) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (db == null) {
            return 0;
        }
        return db.delete(StatsQueries.READING_SESSIONS_TABLE, StatsQueries.UUID + " = ?", new String[]{uuid});
    }

    /**
     * Conflict algorithm 5 is SQLiteDatabase.CONFLICT_REPLACE, and book_id is the table's primary
     * key, so adding a key for a book that already has one replaces the old row. Because book_id
     * is an INTEGER PRIMARY KEY, the row id checked against 0 is the book id itself.
     */
    public boolean addKey(int bookId, String key) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (db == null) {
            return false;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put(StatsQueries.BOOK_ID, bookId);
        contentValues.put(StatsQueries.KEY, key);
        long result = db.insertWithOnConflict(StatsQueries.KEYS_TABLE, null, contentValues, 5);
        return result > 0;
    }

    /**
     * The _id argument is matched against the book_id column. The method returns the stored key,
     * an empty string when no row matches or the query throws, and null only when there is no
     * database.
     */
    public String getKeyById(int _id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        String value = "";
        if (db == null) {
            return null;
        }

        try {
            String[] columns = {StatsQueries.KEY};
            String selection = StatsQueries.BOOK_ID + " = ?";
            String[] selectionArgs = new String[]{String.valueOf(_id)};
            cursor = db.query(StatsQueries.KEYS_TABLE, columns, selection, selectionArgs, null, null, null);
            // Check if cursor is not null and move to the first row before accessing data
            if (cursor != null && cursor.moveToFirst()) {
                value = cursor.getString(cursor.getColumnIndexOrThrow(StatsQueries.KEY));
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return value;
    }


    /**
     * Deletes the key row whose book_id equals _id. Since book_id is the primary key, the count is
     * 0 or 1; it is also 0 when there is no database or the delete throws.
     */
    public int deleteKeyById(int _id) {
        SQLiteDatabase db = this.getWritableDatabase();
        int rows = 0;
        if (db == null) {
            return rows;
        }

        try {
            String whereClause = StatsQueries.BOOK_ID + " = ?";
            String[] whereArgs = {String.valueOf(_id)};
            rows = db.delete(StatsQueries.KEYS_TABLE, whereClause, whereArgs);
        } catch (Exception e) {

        }
        return rows;
    }


}
