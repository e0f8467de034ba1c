package co.ixtara.reader.api;

import android.content.Context;
import android.util.Base64;

import co.ixtara.reader.Drm2;
import co.ixtara.reader.database.stats.DatabaseManager;
import co.ixtara.reader.util.Util;

public class SaveBookManager {

    private SaveBookManager() {
    }

    /**
     * header and token must be non-null. If either is empty, createSampleFile is used instead of
     * createIxtaraFile. The key bytes are stored Base64-encoded for the book, and the database
     * result is returned.
     */
    public static boolean save(Context context, int bookID, String filePath, String header, String token) {
        byte[] headerKey;
        if (header.isEmpty() || token.isEmpty()) {
            headerKey = Drm2.createSampleFile(filePath, Util.getBookPath(context, bookID));
        } else {
            headerKey = Drm2.createIxtaraFile(header, token, filePath, Util.getBookPath(context, bookID));
        }
        // Base64.DEFAULT wraps lines and ends with a newline, and the stored key keeps these.
        String key = Base64.encodeToString(headerKey, android.util.Base64.DEFAULT);
        return DatabaseManager.getInstance(context).addKey(bookID, key);
    }
}
