/*
 * Maps numeric book ids to files in the app's books folder and answers questions about them.
 * getLocalBooks and isBookLocal rescan the folder on every call through getStorageFilesIds, which
 * lists the folder and passes each file through processFile, isValidFile and addFileId. Metadata
 * and audio checks go to BookManager, using the path built by Util.getBookPath. deleteBook also
 * removes the id's key from the database.
 */
package co.ixtara.reader.api;

import android.content.Context;

import co.ixtara.reader.book.BookManager;
import co.ixtara.reader.database.stats.DatabaseManager;
import co.ixtara.reader.util.Util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * Static helpers over the books folder. Local book ids are read back from file names ending in
 * .ixtara.
 */
public class BookStorage {

    private static final String TAG = BookStorage.class.getSimpleName();

    BookStorage() {
    }

    /**
     * BookManager may return null, for example for an id with no stored file. In that case an
     * empty BookInfo is returned, so callers never receive null.
     */
    public static BookInfo getBookInfo(Context context, int id) {
        IxtaraFileInfo bookInfo = BookManager.getBookInfo(Util.getBookPath(context, id));
        if (bookInfo == null)
            return new BookInfo();
        else
            return new BookInfo(bookInfo);
    }

    /**
     * Ids come out in listFiles order, which is not sorted. Two files with the same numeric prefix
     * give the same id twice.
     */
    public static int[] getLocalBooks(Context context) {
        return getStorageFilesIds(context).stream().mapToInt(i -> i).toArray();
    }

    public static boolean isBookLocal(Context context, int id) {
        // Each call lists the whole folder again, so the answer reflects files added or removed
        // since the last call.
        return getStorageFilesIds(context).contains(id);
    }

    /**
     * The database key is removed first, and it stays removed even when the file delete below
     * fails.
     */
    public static void deleteBook(Context context, int id) {
        DatabaseManager.getInstance(context).deleteKeyById(id);
        String bookPath = Util.getBookPath(context, id);
        Path path = Paths.get(bookPath);
        try {
            Files.delete(path);
        } catch (IOException e) {
            // a missing or undeletable file is ignored
        }
    }

    public static boolean hasAudioFile(Context context, int id) {
        return BookManager.hasAudioFile(Util.getBookPath(context, id));
    }

    private static ArrayList<Integer> getStorageFilesIds(Context context) {
        ArrayList<Integer> ids = new ArrayList<>();
        File[] files = getFilesInDirectory(context);
        // File.listFiles returns null when the folder does not exist, is not a directory, or
        // cannot be read. In that case the list comes back empty instead of throwing.
        if (files == null) {
            logError();
            return ids;
        }

        for (File file : files) {
            processFile(file, ids);
        }

        return ids;
    }

    private static File[] getFilesInDirectory(Context context) {
        return new File(Util.getIxtaraFolderPath(context)).listFiles();
    }

    private static void processFile(File file, ArrayList<Integer> ids) {
        if (isValidFile(file)) {
            addFileId(file, ids);
        }
    }

    private static boolean isValidFile(File file) {
        // The check is case-sensitive and looks only at the name, so "7.IXTARA" is skipped.
        return file.getName().endsWith(".ixtara");
    }

    private static void addFileId(File file, ArrayList<Integer> ids) {
        try {
            // Only the text before the first dot is parsed, so "42.ixtara" and "42.v2.ixtara" both
            // give 42. A non-numeric or out-of-int-range prefix is skipped.
            int id = Integer.parseInt(file.getName().split("\\.")[0]);
            ids.add(id);
        } catch (NumberFormatException e) {
            logError("Invalid file name format: " + file.getName(), e);
        }
    }

    private static void logError() {

    }

    private static void logError(String message, Exception e) {

    }
}
