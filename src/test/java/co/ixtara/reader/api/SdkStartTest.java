/*
 * Robolectric tests of the SDK's start-up and local storage under PhoneApp, run with HostRunner.
 * The book helper writes a minimal book with a given info JSON and one encrypted chapter. Tests
 * save it through the example host or SaveBookManager, then check the file, the stored key and
 * what BookStorage reports.
 */
package co.ixtara.reader.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;

import co.ixtara.reader.TestBooks;
import co.ixtara.reader.database.stats.DatabaseManager;
import co.ixtara.reader.example.ExampleHostActivity;
import co.ixtara.reader.example.HostRunner;
import co.ixtara.reader.example.PhoneApp;
import co.ixtara.reader.style.FontManager;
import co.ixtara.reader.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

/** The SDK's start, saving a book, and the local library, as the example host reaches them. */
@RunWith(HostRunner.class)
@Config(application = PhoneApp.class)
public class SdkStartTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The audio entry is what makes hasAudioFile true for book 7 below.
     */
    private File book(String info, boolean audio) throws Exception {
        TestBooks book = new TestBooks().info(info).encrypted("Text/chapter-001.html", "نص");
        if (audio) book.encrypted("Audio/chapter-001.dat", new byte[]{1, 2, 3});
        // A temp file, so each call gets a fresh name.
        return book.write(File.createTempFile("download", ".zip"));
    }

    @Test
    public void initializeBindsBothServicesLoadsFontsAndCreatesChannels() {
        // Idling the main looper lets pending start-up work, such as service binding callbacks,
        // run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        ReaderManager manager = ReaderManager.getInstance();
        assertNotNull(manager.getAmbientSoundService());
        assertNotNull(manager.getAudioSyncService());
        // A loaded font has its own Typeface, so anything other than DEFAULT shows the font file
        // was read.
        assertNotSame(Typeface.DEFAULT, FontManager.getInstance().getFontByName(Font.TAJAWAL.getName()).getTypeface());
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("CHANNEL_DOWNLOAD_ID"));
        assertNotNull(notifications.getNotificationChannel("CHANNEL_PLAYER_ID"));
    }

    @Test
    public void hostSavesASampleAndItsKey() throws Exception {
        File download = book("{\"type\":\"epub\"}", false);
        Intent intent = new Intent(context, ExampleHostActivity.class)
                .putExtra(ExampleHostActivity.EXTRA_BOOK_FILE, download.getPath())
                .putExtra(ExampleHostActivity.EXTRA_BOOK_ID, 5);
        Robolectric.buildActivity(ExampleHostActivity.class, intent).setup();
        // An equal length shows the download was stored whole at the path getBookPath gives for id
        // 5.
        assertEquals(download.length(), new File(Util.getBookPath(context, 5)).length());
        // The key comes back as Base64 text with a trailing newline.
        assertEquals("AAAAAAAAAAAAAAAAAAAAAA==\n", DatabaseManager.getInstance(context).getKeyById(5));
    }

    @Test
    public void aPurchasedBookIsRefusedAndNoKeyIsStored() throws Exception {
        File download = book("{}", false);
        try {
            // A non-empty header and token mark a purchased book, which save rejects with
            // SecurityException.
            SaveBookManager.save(context, 6, download.getPath(), "header", "token");
            fail("the purchase DRM stand-in must refuse");
        } catch (SecurityException expected) {
        }
        // getKeyById answers an empty string, not null, for an id with no key.
        assertEquals("", DatabaseManager.getInstance(context).getKeyById(6));
    }

    @Test
    public void localLibraryListsDescribesAndDeletes() throws Exception {
        assertTrue(SaveBookManager.save(context, 7, book("{\"type\":\"mp3\"}", true).getPath(), "", ""));
        assertTrue(SaveBookManager.save(context, 42, book("{\"hasAudioSync\":true}", false).getPath(), "", ""));
        // A name that is not a number, which getLocalBooks must leave out.
        new File(Util.getIxtaraFolderPath(context), "notes.ixtara").createNewFile();

        int[] ids = BookStorage.getLocalBooks(context);
        // Sorted because the folder listing's order is not fixed.
        Arrays.sort(ids);
        assertEquals("[7, 42]", Arrays.toString(ids));
        assertTrue(BookStorage.isBookLocal(context, 42));
        assertEquals("mp3", BookStorage.getBookInfo(context, 7).getFileType());
        assertTrue(BookStorage.getBookInfo(context, 42).hasAudioSync());
        // Info without a type reads as epub.
        assertEquals("epub", BookStorage.getBookInfo(context, 42).getFileType());
        assertTrue(BookStorage.hasAudioFile(context, 7));
        assertFalse(BookStorage.hasAudioFile(context, 42));

        BookStorage.deleteBook(context, 7);
        assertFalse(BookStorage.isBookLocal(context, 7));
        assertEquals("", DatabaseManager.getInstance(context).getKeyById(7));
        // Even for a deleted book, getBookInfo returns an object carrying the epub default type.
        assertEquals("epub", BookStorage.getBookInfo(context, 7).getFileType());
    }
}
