package co.ixtara.reader.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import co.ixtara.reader.events.AmbientDownloadCompleteEvent;
import co.ixtara.reader.events.AmbientLoadedEvent;
import co.ixtara.reader.example.HostRunner;
import co.ixtara.reader.example.PhoneApp;
import co.ixtara.reader.stubs.StubServer;
import co.ixtara.reader.util.ReaderSettingsManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** The ambient pack downloads from the stand-in server, unpacks and loads. */
@RunWith(HostRunner.class)
@Config(application = PhoneApp.class)
public class AmbientDownloadTest {
    private AmbientDownloadCompleteEvent mComplete;
    private boolean mLoaded;

    @Subscribe
    public void onComplete(AmbientDownloadCompleteEvent event) {
        mComplete = event;
    }

    @Subscribe
    public void onLoaded(AmbientLoadedEvent event) {
        mLoaded = true;
    }

    @Test
    public void downloadsUnpacksAndLoadsThePack() throws Exception {
        StubServer server = new StubServer();
        server.start();
        EventBus.getDefault().register(this);
        try {
            AmbientSoundService service = Robolectric.buildService(AmbientSoundService.class).create().get();
            ReaderSettingsManager.getInstance(service).setAmbientUrl(server.getBaseUrl() + "ambient.yqta");
            service.download();
            long deadline = System.currentTimeMillis() + 10000;
            while (!mLoaded && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertNotNull(mComplete);
            assertTrue(mComplete.result);
            assertTrue(mLoaded);
            assertArrayEquals(new String[]{"rain", "wind", "waves", "fire"}, service.getTracks());
            assertEquals("Waves", service.getLabel("waves"));
            assertNotNull(service.getBitmap("fire", 48, 48));
        } finally {
            EventBus.getDefault().unregister(this);
            server.stop();
        }
    }
}
