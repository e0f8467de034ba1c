/*
 * Checks that opening an English book fetches the dictionary archive from a local StubServer and
 * installs DictionaryDatabase, reporting progress and a success flag over EventBus. setUp points
 * the dictionary URL at the server and registers the test, and tearDown reverses both. The tests
 * cover a single install, Arabic books never downloading, a failed fetch retried on the next
 * English book, and a damaged archive that leaves no database behind.
 */
package co.ixtara.reader.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import co.ixtara.reader.TestBooks;
import co.ixtara.reader.TestHost;
import co.ixtara.reader.database.DictionaryDatabase;
import co.ixtara.reader.events.DictionaryDownloadDoneEvent;
import co.ixtara.reader.events.DictionaryDownloadProgressEvent;
import co.ixtara.reader.example.HostRunner;
import co.ixtara.reader.example.PhoneApp;
import co.ixtara.reader.stubs.StubServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Opening an English book downloads and installs the English dictionary. */
@RunWith(HostRunner.class)
@Config(application = PhoneApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DictionaryDownloadTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final StubServer server = new StubServer();
    /**
     * Synchronized because EventBus runs subscribers on the thread that posts, which need not be
     * the test's thread.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Subscribe
    public void onProgress(DictionaryDownloadProgressEvent e) {
        events.add("progress " + e.progress);
    }

    @Subscribe
    public void onDone(DictionaryDownloadDoneEvent e) {
        events.add("done " + e.success);
    }

    @Before
    public void setUp() throws Exception {
        server.start();
        ReaderSettingsManager.getInstance(context).setDictionaryUrl(server.getBaseUrl() + "dictionary.zip");
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    private void open(String language, int bookId) throws Exception {
        // Writes a new book and opens it under the given id, and does not keep the reader
        // controller.
        TestHost.open(TestBooks.twoChapters(language).write(File.createTempFile("book", ".ixtara")), bookId);
    }

    @Test
    public void anEnglishBookInstallsTheDictionaryOnce() throws Exception {
        open("en", 1);
        // Exactly one download: progress 0, progress 100, then success.
        assertEquals("[progress 0, progress 100, done true]", events.toString());
        DictionaryDatabase dictionary = DictionaryDatabase.getInstance(context);
        assertEquals("كتاب", dictionary.getArabicWord("book"));
        // A word the archive lacks gives "", not null.
        assertEquals("", dictionary.getArabicWord("zebra"));

        events.clear();
        // A second English book under another id posts nothing, because the dictionary is already
        // installed.
        open("en", 2);
        assertEquals("[]", events.toString());
    }

    @Test
    public void onlyEnglishBooksTryAndAFailedDownloadIsTriedAgain() throws Exception {
        open("ar", 1);
        // An Arabic book starts no download.
        assertEquals("[]", events.toString());

        server.stop();
        open("en", 2);
        // With the server down, only a failed done event arrives, with no progress, and no
        // database is left.
        assertEquals("[done false]", events.toString());
        assertFalse(DictionaryDatabase.dbExists(context));

        server.start();
        // The URL is read from the restarted server again, so the setting matches its current base
        // URL.
        ReaderSettingsManager.getInstance(context).setDictionaryUrl(server.getBaseUrl() + "dictionary.zip");
        events.clear();
        open("en", 3);
        // Only the last event is checked, since progress events come before it.
        assertEquals("done true", events.get(events.size() - 1));
        assertTrue(DictionaryDatabase.dbExists(context));
    }

    @Test
    public void aDamagedArchiveLeavesNoDictionarySoTheNextBookInstallsIt() throws Exception {
        byte[] zip = Files.readAllBytes(new File(StubServer.FILES, "dictionary.zip").toPath());
        // The entry's compressed data starts with a block of a type that does not exist.
        zip[30 + (zip[26] & 0xff) + (zip[28] & 0xff)] = (byte) 0xff;
        File damaged = Files.createTempDirectory("damaged").toFile();
        Files.write(new File(damaged, "dictionary.zip").toPath(), zip);
        StubServer damagedServer = new StubServer(damaged);
        damagedServer.start();
        ReaderSettingsManager.getInstance(context).setDictionaryUrl(damagedServer.getBaseUrl() + "dictionary.zip");
        open("en", 1);
        damagedServer.stop();
        assertEquals("done false", events.get(events.size() - 1));
        // The failed install leaves no database, which is why the next English book downloads
        // again.
        assertFalse(DictionaryDatabase.dbExists(context));

        ReaderSettingsManager.getInstance(context).setDictionaryUrl(server.getBaseUrl() + "dictionary.zip");
        events.clear();
        open("en", 2);
        assertEquals("done true", events.get(events.size() - 1));
        assertEquals("كتاب", DictionaryDatabase.getInstance(context).getArabicWord("book"));
    }
}
