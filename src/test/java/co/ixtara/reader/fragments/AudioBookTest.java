/*
 * Robolectric tests of the audiobook player. Books are built with TestBooks, and open goes through
 * the example host to a ReaderActivity whose fragment is YRPlayerFragment. Helpers then press
 * views, drag seek bars, pick rows in TabsActivity and fire notification actions, while
 * TestHost.run lets the clock move. Positions are book-wide whole seconds from AudioPlayerService,
 * checked with assertNear's one-second slack because each step also lets some playing time pass.
 * After each test the player is stopped so it posts nothing into the next one.
 */
package co.ixtara.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import co.ixtara.reader.R;
import co.ixtara.reader.ReaderActivity;
import co.ixtara.reader.TabsActivity;
import co.ixtara.reader.TestBooks;
import co.ixtara.reader.TestHost;
import co.ixtara.reader.api.ReaderBuilder;
import co.ixtara.reader.api.ReaderManager;
import co.ixtara.reader.api.SaveBookManager;
import co.ixtara.reader.example.ExampleHostActivity;
import co.ixtara.reader.example.HostRunner;
import co.ixtara.reader.example.PhoneApp;
import co.ixtara.reader.service.AudioPlayerService;
import co.ixtara.reader.stubs.StubServer;
import co.ixtara.reader.util.ReaderSettingsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * An audiobook opened from the example host plays in YRPlayerFragment through
 * AudioPlayerService; the mini player on the host's screen and the media notification drive it.
 * Robolectric has no MP3 or AAC decoder, so ExoPlayer plays the extracted tracks unrendered and its
 * position follows the phone's clock.
 */
@RunWith(HostRunner.class)
@Config(application = PhoneApp.class)
public class AudioBookTest {
    /**
     * The example host from the last open call; its content view holds the mini player.
     */
    private Activity host;

    /** A 20 s tone, stored as a book's audio entries are: RC4 with the book's key. */
    private static byte[] audio() throws Exception {
        // A missing resource gives null here and the test fails with a NullPointerException; the
        // bytes are read whole into memory.
        try (InputStream in = AudioBookTest.class.getResourceAsStream("/audio/chapter.mp3")) {
            Cipher rc4 = Cipher.getInstance("RC4");
            // The same key TestBooks writes samples with, so the reader decrypts audio and text
            // alike.
            rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(TestBooks.SAMPLE_KEY, "RC4"));
            return rc4.doFinal(in.readAllBytes());
        }
    }

    /**
     * Chapters One and Two of 20 s each, then Three whose audio is not out yet; the book's audio
     * lasts the given seconds. Offline unless a baseUrl is given, then streamed from it.
     */
    private static File mp3Book(String baseUrl, int seconds) throws Exception {
        // Offsets and lengths are in seconds: One covers 0 to 20, Two 20 to 40 and Three 40 to
        // 100; the info's length and audioDuration are in seconds too.
        TestBooks book = new TestBooks()
                .info("{\"type\":\"mp3\",\"chapters\":3,\"length\":" + seconds + ",\"audioDuration\":" + seconds + ",\"baseUrl\":\"" + baseUrl + "\"}")
                .plain("Index/toc.json", "[{\"title\":\"One\",\"offset\":0,\"length\":20,\"audioLength\":20,\"audioUrl\":\"chapter-1/index.m3u8\"},"
                        + "{\"title\":\"Two\",\"offset\":20,\"length\":20,\"audioOffset\":20,\"audioLength\":20,\"audioUrl\":\"chapter-2/index.m3u8\"},"
                        + "{\"title\":\"Three\",\"offset\":40,\"length\":60,\"audioOffset\":40,\"audioLength\":60,\"audioUrl\":\"\"}]");
        // Only an offline book gets audio entries; Three has none either way and an empty
        // audioUrl, which the next-chapter tests rely on.
        if (baseUrl.isEmpty()) book.stored("Audio/chapter-001.dat", audio()).stored("Audio/chapter-002.dat", audio());
        return book.write(File.createTempFile("audiobook", ".ixtara"));
    }

    /** Chapters One, Two and Three of 20 s each, offline; the book lasts 120 s, so all three are within the preview. */
    private static File threeChapters() throws Exception {
        return new TestBooks()
                .info("{\"type\":\"mp3\",\"chapters\":3,\"length\":120,\"audioDuration\":120,\"baseUrl\":\"\"}")
                .plain("Index/toc.json", "[{\"title\":\"One\",\"offset\":0,\"length\":20,\"audioLength\":20,\"audioUrl\":\"1\"},"
                        + "{\"title\":\"Two\",\"offset\":20,\"length\":20,\"audioOffset\":20,\"audioLength\":20,\"audioUrl\":\"2\"},"
                        + "{\"title\":\"Three\",\"offset\":40,\"length\":20,\"audioOffset\":40,\"audioLength\":20,\"audioUrl\":\"3\"}]")
                .stored("Audio/chapter-001.dat", audio()).stored("Audio/chapter-002.dat", audio()).stored("Audio/chapter-003.dat", audio())
                .write(File.createTempFile("audiobook", ".ixtara"));
    }

    /** The user opens the book from the host as the app starts; the host stays below the reader. */
    private ActivityController<ReaderActivity> open(File book) {
        // Same id and title as TestHost.open, but the host is kept because the mini-player tests
        // need it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleHostActivity.class)
                .putExtra(ExampleHostActivity.EXTRA_BOOK_FILE, book.getPath())
                .putExtra(ExampleHostActivity.EXTRA_BOOK_ID, 3)
                .putExtra(ExampleHostActivity.EXTRA_TITLE, "Book 3");
        host = Robolectric.buildActivity(ExampleHostActivity.class, intent).setup().get();
        // Lets the host's pending work run so the reader launch gets recorded.
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        TestHost.run(3000);
        return reader;
    }

    private static View player(ActivityController<ReaderActivity> reader) {
        // requireView throws if the shown fragment has no view, and the cast fails if the reader
        // shows a different fragment.
        return TestHost.<YRPlayerFragment>fragment(reader).requireView();
    }

    private static AudioPlayerService service() {
        return ReaderManager.getInstance().getAudioSyncService();
    }

    private static void click(View root, int id) {
        // performClick is false when the view has no click listener, which fails the test at once;
        // the 300 ms that follow let the action take effect.
        assertTrue(root.findViewById(id).performClick());
        TestHost.run(300);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Drags the bar's thumb from its start to the given share of its width, as a finger does. */
    private static void drag(SeekBar bar, float share) {
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // x is the given share of the track inside the padding, so with 0.5 the finger lifts over
        // the track's middle.
        float x = bar.getPaddingLeft() + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // Down at the track's start, then move and up at x, so the bar sees a drag and reports the
        // change as coming from the user.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        TestHost.run(300);
    }

    /** Picks a row in the TabsActivity the player launched and hands its result back to the player. */
    private static void choose(ActivityController<ReaderActivity> reader, int list, int row) {
        // The player starts TabsActivity for a result; Robolectric only records that, so the test
        // builds the activity itself and replays its result.
        Intent launched = shadowOf(reader.get()).getNextStartedActivityForResult().intent;
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, launched).setup().get();
        ListView rows = tabs.findViewById(list);
        // Passes the row's view, its position and an id equal to the position.
        rows.performItemClick(rows.getChildAt(row), row, row);
        // Delivers TabsActivity's result code and intent to the reader, as onActivityResult would
        // receive them.
        shadowOf(reader.get()).receiveResult(launched, shadowOf(tabs).getResultCode(), shadowOf(tabs).getResultIntent());
        TestHost.run(1000);
    }

    /** Picks a choice of the player's sleep timer. */
    private static void sleepTimer(ActivityController<ReaderActivity> reader, View view, int choice) {
        click(view, R.id.timer_icon);
        // The dialog is found by the tag the player shows it under.
        DialogFragment timer = (DialogFragment) reader.get().getSupportFragmentManager().findFragmentByTag("timer-dialog");
        // The choice's view lives in the dialog's window, not in the fragment's view.
        click(timer.requireDialog().findViewById(choice), choice);
    }

    /** The drawable the button shows. */
    private static int icon(View root, int id) {
        // ShadowDrawable gives the resource id the drawable was loaded from, so icons can be
        // compared by id.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void assertNear(int expected, int actual) {
        // One second either way, so an expected 21 accepts anything from 20 to 22.
        assertTrue("expected about " + expected + " but was " + actual, Math.abs(expected - actual) <= 1);
    }

    @After
    public void endProcess() {
        // Runs even when a test fails, so the player never keeps ticking into the next test.
        TestHost.stopPlayer();
    }

    @Test
    public void offlineAudiobookPlaysAndEachControlActs() throws Exception {
        ActivityController<ReaderActivity> reader = open(mp3Book("", 100));
        View view = player(reader);
        AudioPlayerService service = service();
        // The reader starts playback on opening, without any press of play.
        assertTrue(service.getIsPlaying());
        int at = service.getBookPosition();
        TestHost.run(2000);
        assertTrue(service.getBookPosition() > at);
        // The host heard the very position the service now reports, so updates reach it while the
        // book plays.
        assertTrue(TestHost.calls().contains("onPositionChanged " + service.getBookPosition()));
        assertEquals("One", text(view, R.id.chapter_name));

        click(view, R.id.play_button);
        assertFalse(service.getIsPlaying());
        click(view, R.id.play_button);
        assertTrue(service.getIsPlaying());

        at = service.getBookPosition();
        click(view, R.id.fwd_seconds_button);
        // The default skip is 10 s each way.
        assertNear(at + 10, service.getBookPosition());
        at = service.getBookPosition();
        click(view, R.id.bwd_seconds_button);
        assertNear(at - 10, service.getBookPosition());

        click(view, R.id.next_button);
        TestHost.run(1000);
        assertEquals("Two", text(view, R.id.chapter_name));
        // Two starts at second 20 and plays on through the 1.3 s of waiting, so it is near 22 give
        // or take one.
        assertNear(22, service.getBookPosition());
        click(view, R.id.previous_button);
        TestHost.run(1000);
        assertEquals("One", text(view, R.id.chapter_name));
        // Previous from just inside Two goes back to One's start, plus the time spent waiting.
        assertNear(1, service.getBookPosition());

        drag(view.findViewById(R.id.seek_bar), 0.5f);
        // The seek bar spans the current chapter, so half of One's 20 s is second 10.
        assertNear(10, service.getBookPosition());
        assertTrue(service.getIsPlaying());

        click(view, R.id.speedup);
        click(view, R.id.speedup_1_5x);
        assertEquals("1.5X", text(view, R.id.speedup_icon));
        at = service.getBookPosition();
        TestHost.run(4000);
        // At 1.5X, 4 s of waiting plays 6 s of audio.
        assertNear(at + 6, service.getBookPosition());

        click(view, R.id.timer_icon);
        DialogFragment timer = (DialogFragment) reader.get().getSupportFragmentManager().findFragmentByTag("timer-dialog");
        click(timer.requireDialog().findViewById(R.id.eight_mins), R.id.eight_mins);
        assertEquals(View.VISIBLE, view.findViewById(R.id.timer_view).getVisibility());
        // A few seconds have passed since the eight-minute timer was set, so it reads 07:5x.
        assertTrue(text(view, R.id.timer_text), text(view, R.id.timer_text).startsWith("07:5"));
        click(view, R.id.timer_icon);
        timer = (DialogFragment) reader.get().getSupportFragmentManager().findFragmentByTag("timer-dialog");
        click(timer.requireDialog().findViewById(R.id.close_timer), R.id.close_timer);
        assertEquals(View.GONE, view.findViewById(R.id.timer_view).getVisibility());

        click(view, R.id.volume_icon);
        assertEquals(View.VISIBLE, view.findViewById(R.id.volume_view).getVisibility());
        drag(view.findViewById(R.id.volume_seek_bar), 1f);
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // The volume bar drives the music stream directly, and dragged to its end it sets the
        // maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The volume panel closes itself once the drag ends.
        assertEquals(View.GONE, view.findViewById(R.id.volume_view).getVisibility());
    }

    @Test
    public void theSkipTimeStoredInTheSettingsIsThePlayersFromItsStart() throws Exception {
        // Milliseconds, set before opening so the player reads the value when it starts.
        ReaderSettingsManager.getInstance(RuntimeEnvironment.getApplication()).setSkipTime(15_000);
        ActivityController<ReaderActivity> reader = open(mp3Book("", 100));
        View view = player(reader);
        // The label shows whole seconds.
        assertEquals("15", text(view, R.id.fwd_time_text));
        int at = service().getBookPosition();
        click(view, R.id.fwd_seconds_button);
        assertNear(at + 15, service().getBookPosition());
    }

    @Test
    public void previousRestartsAChapterPastItsFirstSecondsAndNextSkipsNoChapterWithoutAudio() throws Exception {
        ActivityController<ReaderActivity> reader = open(mp3Book("", 100));
        View view = player(reader);
        AudioPlayerService service = service();
        drag(view.findViewById(R.id.seek_bar), 0.5f);
        // From second 10, well into One, previous restarts One rather than going back a chapter.
        click(view, R.id.previous_button);
        assertEquals("One", text(view, R.id.chapter_name));
        assertNear(0, service.getBookPosition());

        click(view, R.id.next_button);
        TestHost.run(1000);
        // This second next would reach Three, whose audioUrl is empty, so the player stays on Two
        // and keeps playing.
        click(view, R.id.next_button);
        TestHost.run(1000);
        assertEquals("Two", text(view, R.id.chapter_name));
        assertTrue(service.getIsPlaying());
    }

    @Test
    public void aChapterPlayedOrSkippedToItsEndGoesOnToTheNextOne() throws Exception {
        ActivityController<ReaderActivity> reader = open(threeChapters());
        View view = player(reader);
        AudioPlayerService service = service();
        // 0.9 of One's 20 s is second 18, so One ends within about 2 s.
        drag(view.findViewById(R.id.seek_bar), 0.9f);
        // Waits up to 6 s for the position to pass One's end at 20.
        for (int i = 0; i < 60 && service.getBookPosition() < 20; i++) TestHost.run(100);
        TestHost.run(1000);
        assertEquals("Two", text(view, R.id.chapter_name));
        assertTrue(service.getIsPlaying());
        assertTrue(service.getBookPosition() < 40);

        drag(view.findViewById(R.id.seek_bar), 0.7f);
        // 0.7 of Two is second 34; skipping 10 s lands past Two's end at 40, which moves on to
        // Three.
        click(view, R.id.fwd_seconds_button);
        TestHost.run(1000);
        assertEquals("Three", text(view, R.id.chapter_name));
        assertTrue(service.getIsPlaying());
    }

    @Test
    public void theEndOfChapterTimerStopsAtTheChapterEnd() throws Exception {
        ActivityController<ReaderActivity> reader = open(mp3Book("", 100));
        View view = player(reader);
        click(view, R.id.timer_icon);
        DialogFragment timer = (DialogFragment) reader.get().getSupportFragmentManager().findFragmentByTag("timer-dialog");
        click(timer.requireDialog().findViewById(R.id.end_of_chapter), R.id.end_of_chapter);
        // The timer text names the chapter end instead of showing a countdown.
        assertEquals(reader.get().getString(R.string.end_of_chapter), text(view, R.id.timer_text));

        // Second 18 of One, so the chapter ends within the 4 s wait.
        drag(view.findViewById(R.id.seek_bar), 0.9f);
        TestHost.run(4000);
        // Chapter One's last second is the book's second 19; moving on would be playing Two by now.
        assertFalse(service().getIsPlaying());
        assertNear(19, service().getBookPosition());
        assertEquals(reader.get().getString(R.string.timer_finished), text(view, R.id.timer_text));
    }

    @Test
    public void aSleepTimerLastsThroughChapterChangesAndPausesAndTheLastChoiceWins() throws Exception {
        ActivityController<ReaderActivity> reader = open(threeChapters());
        View view = player(reader);
        AudioPlayerService service = service();
        sleepTimer(reader, view, R.id.eight_mins);
        // Choosing end of chapter after eight minutes replaces the earlier choice, so playback
        // stops at One's end.
        sleepTimer(reader, view, R.id.end_of_chapter);
        drag(view.findViewById(R.id.seek_bar), 0.9f);
        // Waits up to 6 s for the stop; the extra second shows that playback stays stopped.
        for (int i = 0; i < 60 && service.getIsPlaying(); i++) TestHost.run(100);
        TestHost.run(1000);
        assertFalse(service.getIsPlaying());
        assertEquals("One", text(view, R.id.chapter_name));

        click(view, R.id.next_button);
        TestHost.run(1000);
        // A fresh eight-minute timer is set once the player is on Two.
        sleepTimer(reader, view, R.id.eight_mins);
        drag(view.findViewById(R.id.seek_bar), 0.9f);
        // From 0.9 of Two, which is second 38, the change to Three at 40 comes within about 2 s.
        for (int i = 0; i < 60 && service.getBookPosition() < 40; i++) TestHost.run(100);
        TestHost.run(1000);
        assertEquals("Three", text(view, R.id.chapter_name));
        // The countdown carried on through the change to Three.
        assertTrue(text(view, R.id.timer_text), text(view, R.id.timer_text).startsWith("07:"));

        // Paused for most of the eight minutes, then played: the timer stops the audio mid-chapter.
        click(view, R.id.play_button);
        // The looper clock jumps 470 s with no real time passing; the timer counts through the
        // pause, leaving only seconds of its eight minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(470));
        click(view, R.id.play_button);
        // Up to 15 s, enough for the rest of the timer to run out.
        for (int i = 0; i < 150 && service.getIsPlaying(); i++) TestHost.run(100);
        assertFalse(service.getIsPlaying());
        // Still within Three, which ends at 60.
        assertTrue(service.getBookPosition() < 55);
        assertEquals(reader.get().getString(R.string.timer_finished), text(view, R.id.timer_text));
        // Once the timer has stopped playback, the button shows play again.
        assertEquals(R.drawable.ic_play, icon(view, R.id.play_button));
    }

    @Test
    public void aBookmarkNoteReachesTheHostAndTheContentsAndNotesListMoveThePlayer() throws Exception {
        ActivityController<ReaderActivity> reader = open(mp3Book("", 100));
        View view = player(reader);
        AudioPlayerService service = service();
        // Noted before the bookmark is made; the later jump from the notes list returns to it.
        int noted = service.getBookPosition();
        click(view, R.id.book_mark_icon);
        AlertDialog note = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(note).getView()).setText("here");
        // The note text is typed into the dialog's EditText and saved with the positive button.
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.run(300);
        // The host's listener logs the sync call once the note is saved.
        assertTrue(TestHost.calls().contains("onSyncNotesAndMarks 1"));

        click(view, R.id.toc);
        // Row 1 of the contents is Two, which starts at second 20; the waiting that follows puts
        // it near 21.
        choose(reader, android.R.id.list, 1);
        assertEquals("Two", text(view, R.id.chapter_name));
        assertNear(21, service.getBookPosition());

        click(view, R.id.more);
        click(view, R.id.action_notes_and_marks);
        // Row 0 of the notes list is the single note, which returns the player to One at the noted
        // second.
        choose(reader, R.id.notes_list, 0);
        assertEquals("One", text(view, R.id.chapter_name));
        assertNear(noted + 1, service.getBookPosition());
    }

    @Test
    public void aBookWithoutAudioEntriesPlaysItsHlsPlaylistFromTheServer() throws Exception {
        StubServer server = new StubServer();
        server.start();
        try {
            // With a base URL the book has no Audio entries, so the audio must come from the
            // server.
            open(mp3Book(server.getBaseUrl() + "audiobook/", 100));
            // The playlist's three segments last 5.9 s.
            assertEquals(5, service().getDuration());
            assertTrue(service().getIsPlaying());
            assertTrue(service().getBookPosition() > 0);
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop();
        }
    }

    @Test
    public void aHostWithoutTheMiniPlayerStillPlaysAStreamedBook() throws Exception {
        StubServer server = new StubServer();
        server.start();
        try {
            // Idling first lets the services bind before the book is saved and opened.
            shadowOf(Looper.getMainLooper()).idle();
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            SaveBookManager.save(host, 3, mp3Book(server.getBaseUrl() + "audiobook/", 100).getPath(), "", "");
            // ReaderBuilder launches the reader straight from a plain Activity, and
            // disableMiniPlayer keeps the mini player off it.
            new ReaderBuilder(host, 3).setCover("").setPercentageView(1f).disableMiniPlayer().build();
            Robolectric.buildActivity(ReaderActivity.class, shadowOf(host).getNextStartedActivity()).setup();
            TestHost.run(2000);
            assertEquals(5, service().getDuration());
            assertTrue(service().getIsPlaying());
            // No skip button in the host means no mini player was added.
            assertNull(host.findViewById(R.id.fwd_seconds_button));
        } finally {
            server.stop();
        }
    }

    @Test
    public void thePreviewPausesAtItsShareOfTheAudioAndTellsTheHost() throws Exception {
        // The host previews half of a 40 s book: chapter Two starts past the preview.
        ActivityController<ReaderActivity> reader = open(mp3Book("", 40));
        click(player(reader), R.id.next_button);
        // Six seconds leave time for the pause and for the call to the host.
        TestHost.run(6000);
        assertFalse(service().getIsPlaying());
        assertTrue(TestHost.calls().contains("onSampleEnded"));
    }

    @Test
    public void theMiniPlayerOnTheHostDrivesTheServiceReopensTheReaderAndCloses() throws Exception {
        open(mp3Book("", 100));
        AudioPlayerService service = service();
        ViewGroup content = host.findViewById(android.R.id.content);
        // The mini player is added as the last child of the host's content view.
        View mini = content.getChildAt(content.getChildCount() - 1);
        // Checks that the close button exists in the mini player's layout.
        assertNotEquals(View.NO_ID, mini.findViewById(R.id.close).getId());

        click(mini, R.id.play_button);
        assertFalse(service.getIsPlaying());
        click(mini, R.id.play_button);
        assertTrue(service.getIsPlaying());
        int at = service.getBookPosition();
        click(mini, R.id.fwd_seconds_button);
        assertNear(at + 10, service.getBookPosition());
        at = service.getBookPosition();
        click(mini, R.id.bwd_seconds_button);
        assertNear(at - 10, service.getBookPosition());

        // Tapping the mini player itself reopens the reader.
        assertTrue(mini.performClick());
        Intent again = shadowOf(host).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(3, again.getIntExtra("bookId", 0));
        // The relaunch carries the host's preview share of 0.5.
        assertEquals(0.5f, again.getFloatExtra("percentageView", 0), 0);

        at = service.getBookPosition();
        // Closing reports the position to the host, stops playback and removes the mini player
        // from the screen.
        click(mini, R.id.close);
        assertTrue(at > 0);
        assertTrue(TestHost.calls().contains("onReaderClosed " + at));
        assertFalse(service.getIsPlaying());
        assertNull(mini.getParent());
    }

    @Test
    public void theStartCommandsAudiobookOpensOnceTheServicesAreBoundAndBothPlayersAct() throws Exception {
        // The book file that ships with the example, read through a path relative to the test's
        // working directory.
        ActivityController<ReaderActivity> reader = open(new File("example/books/audiobook.ixtara"));
        click(player(reader), R.id.play_button);
        // A pause from the reader's player shows in the service, and the mini player's play button
        // then resumes it.
        assertFalse(service().getIsPlaying());
        ViewGroup content = host.findViewById(android.R.id.content);
        View mini = content.getChildAt(content.getChildCount() - 1);
        click(mini, R.id.play_button);
        assertTrue(service().getIsPlaying());
        int at = service().getBookPosition();
        click(mini, R.id.close);
        assertTrue(TestHost.calls().contains("onReaderClosed " + at));
    }

    @Test
    public void theMiniPlayerShowsTheBookPlayingAndTheSkipSeconds() throws Exception {
        ActivityController<ReaderActivity> reader = open(mp3Book("", 100));
        ViewGroup content = host.findViewById(android.R.id.content);
        View mini = content.getChildAt(content.getChildCount() - 1);
        assertTrue(service().getIsPlaying());
        assertEquals(R.drawable.icon_pause, icon(mini, R.id.play_button));
        // Both players show the same skip labels, and the labels are not empty.
        assertEquals(text(player(reader), R.id.fwd_time_text), text(mini, R.id.fwd_time_text));
        assertEquals(text(player(reader), R.id.bwd_time_text), text(mini, R.id.bwd_time_text));
        assertFalse(text(mini, R.id.fwd_time_text).isEmpty());
    }

    @Test
    public void notificationActionsReachTheServiceAndAct() throws Exception {
        // Granted first so the service may post its media notification.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<ReaderActivity> reader = open(mp3Book("", 100));
        AudioPlayerService service = service();
        click(player(reader), R.id.play_button);
        Notification shown = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(564);

        // From a pause, action 1 turns playback back on.
        act(service, shown.actions[1]);
        assertTrue(service.getIsPlaying());
        // Action 2 moves to Two, near second 21.
        act(service, shown.actions[2]);
        assertNear(21, service.getBookPosition());
        // Action 0 from Two's first second goes back to One's start.
        act(service, shown.actions[0]);
        assertNear(0, service.getBookPosition());
        // Action 1 pauses again.
        act(service, shown.actions[1]);
        assertFalse(service.getIsPlaying());
    }

    @Test
    public void theNotificationShowsTheBookPlayingFromTheStartAndAfterNextAndPrevious() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        open(mp3Book("", 100));
        AudioPlayerService service = service();
        assertPlayingBook3(notification());
        act(service, notification().actions[2]);
        // Waits up to 3 s for playback to resume after the chapter change.
        for (int i = 0; i < 30 && !service.getIsPlaying(); i++) TestHost.run(100);
        assertNear(21, service.getBookPosition());
        assertPlayingBook3(notification());
        act(service, notification().actions[0]);
        for (int i = 0; i < 30 && !service.getIsPlaying(); i++) TestHost.run(100);
        assertNear(0, service.getBookPosition());
        assertPlayingBook3(notification());
    }

    @Test
    public void aPlayerOpenedBeforeTheServiceIsBoundIgnoresTheCoverAndTheTimer() throws Exception {
        // create only, with no looper idle, so the services are not yet bound when the reader
        // opens.
        Activity host = Robolectric.buildActivity(Activity.class).create().get();
        SaveBookManager.save(host, 3, mp3Book("", 100).getPath(), "", "");
        new ReaderBuilder(host, 3).setCover("").setPercentageView(1f).disableMiniPlayer().build();
        ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        View view = player(reader);
        click(view, R.id.card_view_book_cover);
        sleepTimer(reader, view, R.id.eight_mins);
        // Neither the cover tap nor the timer choice had any effect, so the cover is still shown.
        assertEquals(View.VISIBLE, view.findViewById(R.id.card_view_book_cover).getVisibility());
    }

    @Test
    public void aContentsJumpWithinThePlayingChapterLandsWhereChosen() throws Exception {
        ActivityController<ReaderActivity> reader = open(mp3Book("", 100));
        View view = player(reader);
        // Six seconds of play in all, so the position is at least 4.
        TestHost.run(3000);
        assertTrue(service().getBookPosition() >= 4);
        click(view, R.id.toc);
        choose(reader, android.R.id.list, 0);
        assertEquals("One", text(view, R.id.chapter_name));
        // Choosing One's row lands near its start even though One is already playing, give or take
        // the second of waiting.
        assertNear(1, service().getBookPosition());
    }

    @Test
    public void theNotificationKeepsOneMediaSessionShowsALocalCoverAndItsTapReachesTheService() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A one-chapter book whose info cover is an absolute path to a local file.
        ActivityController<ReaderActivity> reader = open(new TestBooks()
                .info("{\"type\":\"mp3\",\"chapters\":1,\"length\":20,\"audioDuration\":20,\"baseUrl\":\"\",\"cover\":\""
                        + new File("stubs/server/files/cover.png").getAbsolutePath() + "\"}")
                .plain("Index/toc.json", "[{\"title\":\"One\",\"offset\":0,\"length\":20,\"audioLength\":20,\"audioUrl\":\"1\"}]")
                .stored("Audio/chapter-001.dat", audio()).write(File.createTempFile("audiobook", ".ixtara")));
        Notification first = notification();
        // The local cover is loaded as the notification's large icon.
        assertNotNull(first.getLargeIcon());
        click(player(reader), R.id.play_button);
        assertEquals(R.drawable.ic_play, notification().actions[1].getIcon().getResId());
        // Pausing posts a new notification that keeps the same media session token.
        assertEquals(session(first), session(notification()));

        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // The content intent starts the service, and Robolectric records that start like the
        // others.
        notification().contentIntent.send();
        assertEquals(AudioPlayerService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    private static MediaSession.Token session(Notification shown) {
        // The class-typed getParcelable needs API 33 or later.
        return shown.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION, MediaSession.Token.class);
    }

    @Test
    public void theServiceEndedWithItsTaskStopsReportingPositions() throws Exception {
        open(mp3Book("", 100));
        // Called directly, as the system does when the app's task is removed.
        service().onTaskRemoved(new Intent());
        int calls = TestHost.calls().size();
        TestHost.run(1000);
        // No new host calls within a second means position reports have stopped.
        assertEquals(calls, TestHost.calls().size());
    }

    private static Notification notification() {
        // Always the latest notification posted under id 564, so each call sees the current state.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(564);
    }

    private static void assertPlayingBook3(Notification shown) {
        assertEquals("Book 3", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Action 1 shows pause while the book plays.
        assertEquals(R.drawable.icon_pause, shown.actions[1].getIcon().getResId());
    }

    /** Sends the action's intent, and the system starts the service with it. */
    private static void act(AudioPlayerService service, Notification.Action action) throws Exception {
        // Clearing first makes the next started service the one this action caused.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        action.actionIntent.send();
        // Robolectric only records the start, so the intent is handed to the running service by
        // hand with flags 0 and start id 1.
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
        TestHost.run(500);
    }
}
