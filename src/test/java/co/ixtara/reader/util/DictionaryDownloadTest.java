package co.ixtara.reader.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import co.ixtara.reader.database.DictionaryDatabase;
import co.ixtara.reader.events.DictionaryDownloadDoneEvent;
import co.ixtara.reader.example.HostRunner;
import co.ixtara.reader.example.PhoneApp;
import co.ixtara.reader.stubs.StubServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The dictionary archive downloads from the stand-in server and is installed. */
@RunWith(HostRunner.class)
@Config(application = PhoneApp.class)
public class DictionaryDownloadTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private DictionaryDownloadDoneEvent mDone;

    @Subscribe
    public void onDone(DictionaryDownloadDoneEvent event) {
        mDone = event;
    }

    @Test
    public void downloadsAndInstallsTheDictionary() throws Exception {
        StubServer server = new StubServer();
        server.start();
        EventBus.getDefault().register(this);
        try {
            ReaderSettingsManager.getInstance(context).setDictionaryUrl(server.getBaseUrl() + "dictionary.zip");
            DictionaryDownloadService.startDownload(context);
            long deadline = System.currentTimeMillis() + 10000;
            while (mDone == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertNotNull(mDone);
            assertTrue(mDone.success);
            assertEquals("كتاب", DictionaryDatabase.getInstance(context).getArabicWord("book"));
            assertEquals("بحر", DictionaryDatabase.getInstance(context).getArabicWord("Sea"));
        } finally {
            EventBus.getDefault().unregister(this);
            server.stop();
        }
    }
}
