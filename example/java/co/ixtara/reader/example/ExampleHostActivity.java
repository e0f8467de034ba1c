/*
 * Opens a book in the reader for the host. First it points the ambient pack and dictionary
 * downloads at the server named in the intent. It then saves the given book file under its id and
 * logs and shows the list of local books. Last, it waits on the main looper until ReaderManager
 * has both its audio services before building the reader, with one HostListener for all callbacks.
 * The intent extras drive every step: without a server the stored download settings stay as they
 * were, and without a book file nothing is saved.
 */
package co.ixtara.reader.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import co.ixtara.reader.api.BookStorage;
import co.ixtara.reader.api.ReaderBuilder;
import co.ixtara.reader.api.ReaderManager;
import co.ixtara.reader.api.SaveBookManager;
import co.ixtara.reader.util.ReaderSettingsManager;

import java.util.Arrays;

/**
 * The host's screen: saves the downloaded book it is given (a sample: no header or token), lists
 * the local books and opens the book in the reader.
 */
public class ExampleHostActivity extends Activity {
    public static final String EXTRA_BOOK_FILE = "bookFile";
    public static final String EXTRA_BOOK_ID = "bookId";
    public static final String EXTRA_TITLE = "title";
    /** The base address of the server the ambient pack and the dictionary are downloaded from. */
    public static final String EXTRA_SERVER = "server";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id defaults to 1 when the intent carries none, which is the same default
        // ExampleHostStart uses.
        int bookId = getIntent().getIntExtra(EXTRA_BOOK_ID, 1);
        String bookFile = getIntent().getStringExtra(EXTRA_BOOK_FILE);
        String server = getIntent().getStringExtra(EXTRA_SERVER);
        if (server != null) {
            // Nothing is inserted between the server value and the file name, so the server value
            // must already end with its path separator.
            ReaderSettingsManager.getInstance(this).setAmbientUrl(server + "ambient.yqta");
            ReaderSettingsManager.getInstance(this).setDictionaryUrl(server + "dictionary.zip");
        }
        if (bookFile != null) {
            // The result is only logged, so a failed save still goes on to open the reader below.
            boolean saved = SaveBookManager.save(this, bookId, bookFile, "", "");
            Log.i(HostListener.TAG, "saved book " + bookId + ": " + saved);
        }
        String books = "local books: " + Arrays.toString(BookStorage.getLocalBooks(this));
        Log.i(HostListener.TAG, books);
        TextView text = new TextView(this);
        text.setText(books);
        setContentView(text);
        Log.i(HostListener.TAG, "book " + bookId + " type: " + BookStorage.getBookInfo(this, bookId).getFileType());
        openWhenBound(bookId);
    }

    /** The SDK binds its services asynchronously: the book is opened once both are bound. */
    private void openWhenBound(int bookId) {
        if (ReaderManager.getInstance().getAudioSyncService() == null
                || ReaderManager.getInstance().getAmbientSoundService() == null) {
            // Each retry is posted to the main looper rather than looping in place, so the binding
            // callbacks can run in between; until both services exist, the check keeps re-posting
            // itself.
            new Handler(Looper.getMainLooper()).post(() -> openWhenBound(bookId));
            return;
        }
        // Nothing is paid here: the reader shows the book as a preview the user may download.
        HostListener listener = new HostListener();
        // The same HostListener instance receives both the reader callbacks and the reading-stats
        // callbacks.
        new ReaderBuilder(this, bookId)
                .setTitle(getIntent().getStringExtra(EXTRA_TITLE))
                .setCover("")
                .setPercentageView(0.5f)
                .setDownloadEnabled(true)
                .setReaderListener(listener)
                .setReadingStatsListener(listener)
                .build();
    }
}
