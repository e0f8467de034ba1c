/*
 * Looks up Arabic words for English ones in a prebuilt SQLite file. createDatabase unpacks that
 * file from a zip into the app's databases folder, and dbExists checks that it is there.
 * getInstance returns the shared helper only when the file exists and returns null otherwise, and
 * getArabicWord then queries the words table through that helper.
 */
package co.ixtara.reader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DictionaryDatabase extends SQLiteOpenHelper {
    private static final String TAG = DictionaryDatabase.class.getSimpleName();
    private static final String DICTIONARY_DB = "dictionary.db";
    private static final int VERSION = 1;
    public static final String DATABASES_FOLDER_NAME = "databases";

    /**
     * Created once by getInstance with the first context passed, then reused.
     */
    private static DictionaryDatabase sInstance;

    public static DictionaryDatabase getInstance(Context context) {
        if(!dbExists(context))
            return null;
        if (sInstance == null) {
            sInstance = new DictionaryDatabase(context);
        }
        return sInstance;
    }

    private DictionaryDatabase(Context context) {
        super(context, DICTIONARY_DB, null, VERSION);
    }

    /**
     * No tables are created here; the lookup needs the words table to be present already in the
     * copied file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public String getArabicWord(String englishWord) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The word is used as a LIKE pattern, so % and _ in it act as wildcards and SQLite matches
        // ASCII letters case-insensitively; the limit "1" keeps only the first matching row, and
        // an empty string is returned when none match.
        Cursor c = db.query("words", new String[]{"Arabic"}, "English like ?", new String[]{englishWord}, null, null, null, "1");
        String arabicWord = "";
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                arabicWord = c.getString(0);
            }
            c.close();
        }
        return arabicWord;
    }

    public static boolean createDatabase(Context context, File zippedDb) {
        File databases = new File(context.getFilesDir().getParentFile(), DATABASES_FOLDER_NAME);
        if(!databases.exists())
            databases.mkdirs();

        File db = new File(databases, DICTIONARY_DB);
        // An existing file is never overwritten; the call returns false instead.
        if(db.exists())
            return false;

        // The zip file and both streams are closed on every path, a failure included.
        try (ZipFile zipFile = new ZipFile(zippedDb)) {

            // If the entry is absent, getEntry returns null and the next call throws, which ends
            // in the catch below.
            ZipEntry entry = zipFile.getEntry("dictionary.sqlite");
            try (InputStream input = zipFile.getInputStream(entry);
                 OutputStream output = new FileOutputStream(db)) {

                byte[] buff = new byte[4096];
                int len;
                // read returns -1 at end of stream; only len bytes are written because the last
                // read may fill just part of the buffer.
                while(-1 != (len = input.read(buff))) {
                    output.write(buff, 0, len);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "doInBackground: error creating db", ex);
            // A partial file would pass dbExists and block the next try.
            db.delete();
            return false;
        }
        return true;
    }

    public static boolean dbExists(Context context) {
        if(context == null)
            return false;
        File databases = new File(context.getFilesDir().getParentFile(), DATABASES_FOLDER_NAME);
        if(!databases.exists())
            return false;
        File db = new File(databases, DICTIONARY_DB);
        if(!db.exists())
            return false;
        return true;
    }
}
