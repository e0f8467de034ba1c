/*
 * Drives the ambient sound mixer dialog of ReaderActivity against a local StubServer that serves
 * the sound pack. The tests check download progress, presets, volume and mute for each track,
 * audio focus, looping, and the delayed stop after the reader leaves the screen. setUp points the
 * ambient URL at the server, gives every MediaPlayer source a 60 s length, and subscribes the test
 * to EventBus so progress values collect in a list. tearDown reverses the subscription and stops
 * the server. Volumes are read straight from AmbientSoundService as track=volume pairs, so every
 * assertion sees what the UI has pushed into the service.
 */
package co.ixtara.reader.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.reader.R;
import co.ixtara.reader.ReaderActivity;
import co.ixtara.reader.TestBooks;
import co.ixtara.reader.TestHost;
import co.ixtara.reader.api.ReaderManager;
import co.ixtara.reader.events.AmbientDownloadProgressEvent;
import co.ixtara.reader.example.HostRunner;
import co.ixtara.reader.example.PhoneApp;
import co.ixtara.reader.stubs.StubServer;
import co.ixtara.reader.util.ReaderSettingsManager;

import com.skydoves.expandablelayout.ExpandableLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The ambient sound mixer, opened from the reader's more menu. */
@RunWith(HostRunner.class)
@Config(application = PhoneApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AmbientMixerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final StubServer server = new StubServer();
    /**
     * Filled in arrival order by onProgress, and new for each test instance.
     */
    private final List<Integer> progress = new ArrayList<>();
    private ActivityController<ReaderActivity> reader;

    @Subscribe
    public void onProgress(AmbientDownloadProgressEvent e) {
        progress.add(e.progress);
    }

    @Before
    public void setUp() throws Exception {
        server.start();
        ReaderSettingsManager.getInstance(context).setAmbientUrl(server.getBaseUrl() + "ambient.yqta");
        // The phone plays whatever sound file it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Pairs with the unregister in tearDown, and EventBus keeps this subscriber until then.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    /** Opens a book and the more menu's ambient row; returns the mixer dialog's view. */
    private View openMixer() throws Exception {
        reader = TestHost.open(TestBooks.twoChapters("en").write(File.createTempFile("book", ".ixtara")), 1);
        // Clicks the ambient row of the reader fragment's more menu. The dialog fragment is then
        // found by its tag "tag".
        TestHost.fragment(reader).getView().findViewById(R.id.action_ambient_sound).performClick();
        TestHost.run(200);
        return reader.get().getSupportFragmentManager().findFragmentByTag("tag").getView();
    }

    private static View row(View mixer, int track) {
        // findViewHolderForAdapterPosition gives null for rows that are not laid out, so callers
        // expand the list first.
        return ((RecyclerView) mixer.findViewById(R.id.list)).findViewHolderForAdapterPosition(track).itemView;
    }

    private static String volumes() {
        AmbientSoundService service = ReaderManager.getInstance().getAmbientSoundService();
        StringBuilder out = new StringBuilder();
        // Follows the order of getTracks, giving for example "rain=7 wind=0 waves=4 fire=0".
        for (String track : service.getTracks()) out.append(track).append('=').append(service.getVolume(track)).append(' ');
        return out.toString().trim();
    }

    private static void tapMiddle(View view) {
        long now = SystemClock.uptimeMillis();
        // A down at the view's centre and an up 50 ms later make a tap. On a row's bar that gives
        // volume 5.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void downloadsThePackWithProgressAndLoadsIt() throws Exception {
        View mixer = openMixer();
        // Until the pack is downloaded the mixer stays hidden and only the download panel shows.
        assertEquals(View.GONE, mixer.findViewById(R.id.mixer_layout).getVisibility());
        mixer.findViewById(R.id.download_button).performClick();
        TestHost.run(2000);

        // Only the first and last values are checked: progress must start at 0 and end at 100.
        assertEquals(0, (int) progress.get(0));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertEquals(View.GONE, mixer.findViewById(R.id.download_layout).getVisibility());
        assertEquals(View.VISIBLE, mixer.findViewById(R.id.mixer_layout).getVisibility());
        ((ExpandableLayout) mixer.findViewById(R.id.expandable_layout)).parentLayout.performClick();
        TestHost.run(200);
        assertEquals("Wind", ((TextView) row(mixer, 1).findViewById(R.id.label)).getText().toString());
    }

    @Test
    public void switchPresetsVolumeMuteAndStopDriveThePlayers() throws Exception {
        View mixer = switchOn();
        // Switching on applies the default mix. Each preset then replaces the volume of every
        // track.
        assertEquals("rain=7 wind=0 waves=4 fire=0", volumes());
        mixer.findViewById(R.id.focus_radio_button).performClick();
        TestHost.run(300);
        assertEquals("rain=5 wind=0 waves=0 fire=0", volumes());
        mixer.findViewById(R.id.relax).performClick();
        TestHost.run(300);
        assertEquals("rain=0 wind=3 waves=0 fire=6", volumes());

        // The row's bar is inverted; its middle is volume 5 either way.
        tapMiddle(row(mixer, 1).findViewById(R.id.seekbar));
        assertEquals("rain=0 wind=5 waves=0 fire=6", volumes());
        // The row's image toggles mute. The first click drops wind to 0 and the second restores
        // the 5 it had.
        row(mixer, 1).findViewById(R.id.image).performClick();
        assertEquals("rain=0 wind=0 waves=0 fire=6", volumes());
        row(mixer, 1).findViewById(R.id.image).performClick();
        assertEquals("rain=0 wind=5 waves=0 fire=6", volumes());

        // Stop sets every track to 0.
        mixer.findViewById(R.id.stop).performClick();
        assertEquals("rain=0 wind=0 waves=0 fire=0", volumes());
    }

    /** Opens the mixer, downloads the pack and switches the sounds on: rain=7 waves=4. */
    private View switchOn() throws Exception {
        View mixer = openMixer();
        mixer.findViewById(R.id.download_button).performClick();
        TestHost.run(2000);
        ((ExpandableLayout) mixer.findViewById(R.id.expandable_layout)).parentLayout.performClick();
        mixer.findViewById(R.id.sounds_switch).performClick();
        TestHost.run(300);
        return mixer;
    }

    @Test
    public void aTrackMutedBeforeAShortFocusLossStaysSilentAfterIt() throws Exception {
        View mixer = switchOn();
        row(mixer, 0).findViewById(R.id.image).performClick();
        assertEquals("rain=0 wind=0 waves=4 fire=0", volumes());
        AmbientSoundService service = ReaderManager.getInstance().getAmbientSoundService();
        // A transient loss and then a gain bring the volumes back, yet the muted rain track must
        // stay at 0 rather than return to 7.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("rain=0 wind=0 waves=4 fire=0", volumes());
    }

    @Test
    public void aLoopingTrackKeepsItsLoudnessOnEveryRound() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer created, including the ones made for later rounds of each
        // loop.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        switchOn();
        // Each round lasts 60 s: after two the third player of each track plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(125));
        List<Float> playing = new ArrayList<>();
        for (MediaPlayer player : players) {
            if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) playing.add(shadowOf(player).getLeftVolume());
        }
        playing.sort(null);
        // Only waves and rain play. Each left volume is log10 of the track's volume: log10(4) ≈
        // 0.602 and log10(7) ≈ 0.845. Sorting removes the dependence on track order, and a round
        // playing at any other loudness would fail.
        assertEquals(List.of((float) Math.log10(4), (float) Math.log10(7)), playing);
    }

    @Test
    public void aFailedDownloadShowsTheDownloadPanelAgain() throws Exception {
        // The server is down before the click, so the download request cannot succeed.
        server.stop();
        View mixer = openMixer();
        mixer.findViewById(R.id.download_button).performClick();
        TestHost.run(1000);

        assertEquals(context.getString(R.string.download), ((Button) mixer.findViewById(R.id.download_button)).getText().toString());
        assertEquals(View.INVISIBLE, mixer.findViewById(R.id.progress).getVisibility());
        assertEquals(View.VISIBLE, mixer.findViewById(R.id.download_layout).getVisibility());
        assertFalse(ReaderManager.getInstance().getAmbientSoundService().isLoaded());
    }

    @Test
    public void theMixClosesHalfASecondAfterTheReaderStopsUnlessItStartsAgain() throws Exception {
        View mixer = openMixer();
        mixer.findViewById(R.id.download_button).performClick();
        TestHost.run(2000);
        // The list is not expanded here because no row is read.
        mixer.findViewById(R.id.sounds_switch).performClick();
        TestHost.run(300);

        reader.pause().stop();
        // 100 ms is under the half-second delay, so the restart keeps the mix playing.
        TestHost.run(100);
        reader.restart().resume();
        TestHost.run(1000);
        assertEquals("rain=7 wind=0 waves=4 fire=0", volumes());
        reader.pause().stop();
        // 1000 ms passes the delay, so every track falls to 0.
        TestHost.run(1000);
        assertEquals("rain=0 wind=0 waves=0 fire=0", volumes());
    }
}
