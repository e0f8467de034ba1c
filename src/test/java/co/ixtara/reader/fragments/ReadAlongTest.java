/*
 * Builds a text book whose first chapter carries an audio sync table and an encrypted audio track.
 * The tests then check that playback colours the spoken word, turns pages by itself, and obeys the
 * footer's play toggle and the full player. syncedBook produces the file each test opens, and
 * page, highlighted and highlightedSoon read the coloured span from the fragment the pager
 * currently shows. The tests poll with TestHost.run in bounded loops rather than waiting a fixed
 * time. endProcess stops the player after each test so playback does not run on into the next.
 */
package co.ixtara.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import co.ixtara.reader.R;
import co.ixtara.reader.ReaderActivity;
import co.ixtara.reader.TestBooks;
import co.ixtara.reader.TestHost;
import co.ixtara.reader.adapters.BookReaderAdapter;
import co.ixtara.reader.api.ReaderManager;
import co.ixtara.reader.book.BookManager;
import co.ixtara.reader.example.HostRunner;
import co.ixtara.reader.example.PhoneApp;
import co.ixtara.reader.service.AudioPlayerService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** A text book with .audiosync entries reads along with its audio in EpubFragment. */
@RunWith(HostRunner.class)
// A sandbox of its own, away from the players earlier audiobook tests leave running on their threads.
@Config(application = PhoneApp.class, instrumentedPackages = "co.ixtara.reader.util.StatsMonitor")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadAlongTest {

    /** A 20 s tone, stored as a book's audio entries are: RC4 with the book's key. */
    private static byte[] audio() throws Exception {
        // The resource is read whole and encrypted in one call, so the entire tone is held in
        // memory.
        try (InputStream in = ReadAlongTest.class.getResourceAsStream("/audio/chapter.mp3")) {
            Cipher rc4 = Cipher.getInstance("RC4");
            rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(TestBooks.SAMPLE_KEY, "RC4"));
            return rc4.doFinal(in.readAllBytes());
        }
    }

    /** The two-chapter book, its chapter 1 read aloud: each word synced at its start, 5 ms a character. */
    private static File syncedBook(String language) throws Exception {
        TestBooks book = TestBooks.twoChapters(language);
        File file = book.write(File.createTempFile("synced", ".ixtara"));
        // Every run of non-whitespace in chapter 1's text counts as a word, and its start offset
        // becomes one sync entry.
        Matcher word = Pattern.compile("\\S+").matcher(BookManager.getChapterByNumberV6(file.getPath(), 1));
        StringBuilder sync = new StringBuilder("[");
        while (word.find()) {
            int offset = word.start();
            // Each entry pairs an offset with offset*5 ms. For example, words starting at 0 and 6
            // give [[0,0],[6,30]], so the word at character 6 is due 30 ms into the audio.
            sync.append(offset == 0 ? "" : ",").append('[').append(offset).append(',').append(offset * 5).append(']');
        }
        // The existing info is reused with hasAudioSync set and startChapter 1, and the new
        // entries are written over the same temp file.
        JSONObject info = BookManager.getBookInfo(file.getPath()).getJsonObject().put("hasAudioSync", true).put("startChapter", 1);
        return book.info(info.toString())
                .encrypted("Text/chapter-001.html.audiosync", sync.append(']').toString())
                .stored("Audio/chapter-001.dat", audio())
                .write(file);
    }

    private static View page(ActivityController<ReaderActivity> reader, ViewPager2 pager) {
        // ViewPager2's fragment adapter tags each page fragment "f" plus its item id, here the
        // current position, so this finds the shown page.
        return reader.get().getSupportFragmentManager().findFragmentByTag("f" + pager.getCurrentItem()).requireView();
    }

    /** The word the shown page colours, after the character before it (none at the page's start), or null. */
    private static String highlighted(View page) {
        Spanned text = (Spanned) ((TextView) page.findViewById(R.id.page_mainTextView)).getText();
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            // Only the first span found is read. The character before it is included so callers
            // can check a word boundary, and Math.max keeps a span at index 0 from starting at -1.
            return text.subSequence(Math.max(text.getSpanStart(span) - 1, 0), text.getSpanEnd(span)).toString();
        }
        return null;
    }

    /** The player's ticks come from its own thread: the highlight may take some of the phone's time. */
    private static String highlightedSoon(ActivityController<ReaderActivity> reader, ViewPager2 pager) {
        // Polls up to 30 times at 100 ms, about 3 s, and returns null if no span has appeared by
        // then.
        for (int i = 0; i < 30 && highlighted(page(reader, pager)) == null; i++) TestHost.run(100);
        return highlighted(page(reader, pager));
    }

    private static void tap(View page) {
        long t = SystemClock.uptimeMillis();
        float x = page.getWidth() / 2f;
        float y = page.getHeight() / 2f;
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestHost.run(300);
    }

    @After
    public void endProcess() {
        // Stops the audio the test started, so playback does not go on driving highlights and page
        // turns after the test.
        TestHost.stopPlayer();
    }

    @Test
    public void theAudioHighlightsWordsTurnsPagesAndOpensTheFullPlayer() throws Exception {
        ActivityController<ReaderActivity> reader = TestHost.open(syncedBook("en"), 4);
        View view = TestHost.fragment(reader).requireView();
        ViewPager2 pager = view.findViewById(R.id.reader);
        AudioPlayerService service = ReaderManager.getInstance().getAudioSyncService();
        // Playback has already started when the synced book opens, and the player footer is shown.
        assertEquals(View.VISIBLE, view.findViewById(R.id.player_footer).getVisibility());
        assertTrue(service.getIsPlaying());
        int first = pager.getCurrentItem();
        assertNotNull(highlightedSoon(reader, pager));

        // Waits up to 80 polls, about 8 s, for the audio to turn past the first page.
        for (int i = 0; i < 80 && pager.getCurrentItem() <= first; i++) TestHost.run(100);
        int read = pager.getCurrentItem();
        assertTrue(read > first);
        assertNotNull(highlightedSoon(reader, pager));

        // The toggle pauses and then resumes, with 300 ms each time for the service to change
        // state.
        view.findViewById(R.id.player_play_toggle).performClick();
        TestHost.run(300);
        assertFalse(service.getIsPlaying());
        view.findViewById(R.id.player_play_toggle).performClick();
        TestHost.run(300);
        assertTrue(service.getIsPlaying());

        view.findViewById(R.id.player_footer).performClick();
        TestHost.run(500);
        // After the footer tap, the full player is found among the activity's fragments.
        // Collapsing it hides it without stopping playback.
        YRPlayerFragment player = null;
        for (Fragment f : reader.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof YRPlayerFragment) player = (YRPlayerFragment) f;
        }
        assertTrue(player.isVisible());
        player.requireView().findViewById(R.id.collapse).performClick();
        TestHost.run(300);
        assertFalse(player.isVisible());
        assertTrue(service.getIsPlaying());
    }

    @Test
    public void playAfterPauseInTheFooterGoesOnFromThePause() throws Exception {
        ActivityController<ReaderActivity> reader = TestHost.open(syncedBook("en"), 4);
        View view = TestHost.fragment(reader).requireView();
        ViewPager2 pager = view.findViewById(R.id.reader);
        // The book opens on its first page, BASE_POSITION; the audio turns to the second at about 3 s.
        int second = BookReaderAdapter.BASE_POSITION + 1;
        // Allows up to 10 s for the audio to reach the second page.
        for (int i = 0; i < 100 && pager.getCurrentItem() < second; i++) TestHost.run(100);
        assertEquals(second, pager.getCurrentItem());

        view.findViewById(R.id.player_play_toggle).performClick();
        TestHost.run(1000);
        view.findViewById(R.id.player_play_toggle).performClick();
        // The second page is read in about 4 s: the audio played again from the chapter's start would take 7 s.
        for (int i = 0; i < 50 && pager.getCurrentItem() == second; i++) TestHost.run(100);
        // 50 polls give 5 s: more than the 4 s a resumed read takes, and less than the 7 s a
        // restart would need. Only resuming from the pause reaches the next page in time.
        assertEquals(second + 1, pager.getCurrentItem());
    }

    @Test
    public void anArabicPageColoursTheWordTheAudioReadsUnjustifiedAndJustified() throws Exception {
        ActivityController<ReaderActivity> reader = TestHost.open(syncedBook("ar"), 5);
        ViewPager2 pager = TestHost.fragment(reader).requireView().findViewById(R.id.reader);
        // Takes eight samples 300 ms apart, the fifth onward on a justified page, so both layouts
        // are checked.
        for (int i = 0; i < 8; i++) {
            if (i == 4) {
                reader.get().findViewById(R.id.ab_font_settings).performClick();
                // The font settings panel is opened first so its justified switch can be clicked.
                reader.get().findViewById(R.id.justified).performClick();
            }
            TestHost.run(300);
            // every synced offset starts a word, so the colour starts right after a space or a line's end
            String word = highlightedSoon(reader, pager);
            // The optional leading whitespace is the extra character highlighted prepends.
            assertTrue(word, word.matches("\\s?\\S+"));
        }
    }
}
