/*
 * Holds the table and column names used by DatabaseManager and SessionCursor, plus the CREATE
 * TABLE statements that DatabaseManager.onCreate runs. SQLiteOpenHelper runs onCreate only for a
 * new database, so editing these strings changes only databases created afterwards.
 */
package co.ixtara.reader.database.stats;

public class StatsQueries {

    public static final String READING_SESSIONS_TABLE = "reading_sessions";
    public static final String KEYS_TABLE = "book_key";
    public static final String ID = "_id";
    public static final String BOOK_ID = "book_id";
    public static final String KEY = "key";
    public static final String PAGES_READ = "pages_read";
    public static final String START_OFFSET = "start_offset";
    public static final String END_OFFSET = "end_offset";
    public static final String COVERED_OFFSET = "covered_offset";
    public static final String COVERED_LENGTH = "covered_length";
    public static final String START_TIME = "start_time";
    public static final String END_TIME = "end_time";
    public static final String AD_IMPRESSIONS = "ad_impressions";
    public static final String TOTAL_DURATION = "total_duration";
    public static final String TOTAL_PAGES = "total_pages";
    public static final String SESSIONS_COUNT = "sessions_count";
    public static final String STAT_DAY = "stat_day";
    public static final String UUID ="uuid";
    public static final String MD5 ="checksum";


    /**
     * Sessions table: _id is an autoincrement key, the covered offset and length columns are TEXT
     * holding JSON array text, and uuid has no unique constraint, which is why
     * DatabaseManager.addSession deletes by uuid before it inserts.
     */
    public static final String CREATE_SESSIONS_TABLE = "CREATE TABLE `" + READING_SESSIONS_TABLE + "` (`" + ID + "` INTEGER PRIMARY KEY AUTOINCREMENT, `" + BOOK_ID + "` INTEGER,`" + PAGES_READ + "` INTEGER, `" + START_OFFSET + "` INTEGER, `" + END_OFFSET + "` INTEGER, `" + COVERED_OFFSET +
            "` TEXT, `" + COVERED_LENGTH + "` TEXT, `" + START_TIME + "` INTEGER, `" + END_TIME + "` INTEGER, `" + AD_IMPRESSIONS + "` INTEGER, `" + UUID + "` TEXT" +
            ","+ " `" + MD5 + "` TEXT" + ") ";

    /**
     * Keys table: book_id is the INTEGER PRIMARY KEY, so it doubles as the rowid and each book
     * holds at most one key.
     */
    public static final String CREATE_KEYS_TABLE = "CREATE TABLE `"+ KEYS_TABLE +"` (`" + BOOK_ID + "` INTEGER PRIMARY KEY, `"+ KEY+"` TEXT" +
             ") ";

}
