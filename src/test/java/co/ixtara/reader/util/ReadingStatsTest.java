/*
 * Reads pages of an Arabic test book under Robolectric's clock and checks the reading sessions the
 * host receives and what stays in the stats database. stay advances the main looper and adds the
 * current page's book offset and word count to the expected session. turn moves the pager, and
 * close destroys the activity, which ends the session. expected turns the collected words into
 * pages at 180 words a page and the offsets into a sorted set, then resets both, so each call
 * describes one session. sessions parses each onReadingSessionEnd call into the same form for
 * comparison.
 */
package co.ixtara.reader.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.os.Looper;

import androidx.viewpager2.widget.ViewPager2;

import co.ixtara.reader.R;
import co.ixtara.reader.ReaderActivity;
import co.ixtara.reader.TestBooks;
import co.ixtara.reader.TestHost;
import co.ixtara.reader.adapters.BookReaderAdapter;
import co.ixtara.reader.api.ReadingSession;
import co.ixtara.reader.database.stats.DatabaseManager;
import co.ixtara.reader.database.stats.StatsQueries;
import co.ixtara.reader.example.HostRunner;
import co.ixtara.reader.example.PhoneApp;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The pages read in a session reach the host's StatsSessionListener, then leave the
 * database. StatsMonitor reads System.currentTimeMillis, which Robolectric's clock drives only in
 * instrumented classes: hence instrumentedPackages.
 */
@RunWith(HostRunner.class)
@Config(application = PhoneApp.class, instrumentedPackages = "co.ixtara.reader.util.StatsMonitor")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadingStatsTest {
    /**
     * Written once per test and reused by later opens, so a reopened reader sees the same book
     * under id 5.
     */
    private File book;
    private ActivityController<ReaderActivity> reader;
    private final TreeSet<Integer> expectedOffsets = new TreeSet<>();
    private int expectedWords;

    private ViewPager2 pager() {
        return TestHost.fragment(reader).getView().findViewById(R.id.reader);
    }

    private void open() throws Exception {
        if (book == null) book = TestBooks.twoChapters("ar").write(File.createTempFile("book", ".ixtara"));
        reader = TestHost.open(book, 5);
    }

    /** Stays on the page for the given time, as a reader does; the page is then expected in the session. */
    private void stay(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        BookReaderAdapter adapter = (BookReaderAdapter) pager().getAdapter();
        expectedOffsets.add(adapter.getBookPosition(pager().getCurrentItem()));
        // Words are counted by splitting the trimmed page text on runs of whitespace.
        expectedWords += adapter.getPageContent(pager().getCurrentItem()).trim().split("\\s+").length;
    }

    /** Swipes to the next page. */
    private void turn() {
        pager().setCurrentItem(pager().getCurrentItem() + 1);
        TestHost.run(300);
    }

    /** The session stored last, as the reader hands it to the host. */
    private static ReadingSession stored() throws Exception {
        return DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getSession();
    }

    private void close() {
        reader.pause().stop().destroy();
        TestHost.run(500);
    }

    /** The sessions the host received: pages read and the covered offsets, sorted. */
    private static List<String> sessions() throws Exception {
        List<String> sessions = new ArrayList<>();
        for (String call : TestHost.calls()) {
            if (!call.startsWith("onReadingSessionEnd ")) continue;
            // "covered=" is 8 characters, so the rest of the call must be exactly the JSON array
            // of offsets.
            JSONArray covered = new JSONArray(call.substring(call.indexOf("covered=") + 8));
            TreeSet<Integer> offsets = new TreeSet<>();
            for (int i = 0; i < covered.length(); i++) offsets.add(covered.getInt(i));
            // Keeps the text before " covered=" and appends the offsets sorted, so their order in
            // the array does not matter.
            sessions.add(call.substring(0, call.indexOf(" covered=")) + " " + offsets);
        }
        return sessions;
    }

    private String expected() {
        // For example, 480 words give 480 / 180 ≈ 2.67, which rounds to pages=3.
        String session = "onReadingSessionEnd pages=" + Math.round(expectedWords / 180f) + " " + expectedOffsets;
        expectedOffsets.clear();
        expectedWords = 0;
        return session;
    }

    private static long storedSessions() {
        return DatabaseUtils.queryNumEntries(DatabaseManager.getInstance(RuntimeEnvironment.getApplication())
                .getReadableDatabase(), StatsQueries.READING_SESSIONS_TABLE);
    }

    @Test
    public void pagesReadAtAReadingPaceReachTheHostAsOneSessionThenLeaveTheDatabase() throws Exception {
        open();
        for (int page = 0; page < 3; page++) {
            stay(30);
            turn();
        }
        stay(30);
        close();
        String first = expected();
        assertEquals(List.of(first), sessions());
        // Once the host has the session, no row is left in the database.
        assertEquals(0, storedSessions());

        open();
        stay(30);
        turn();
        stay(30);
        close();
        assertEquals(List.of(first, expected()), sessions());
        assertEquals(0, storedSessions());
    }

    @Test
    public void pagesLeftFasterThanTheyCanBeReadAreNotCountedAndNoReadingIsNoSession() throws Exception {
        open();
        // The first page is left without a stay and the last is closed without one, so only the
        // middle page counts.
        turn();
        stay(30);
        turn();
        close();
        assertEquals(List.of(expected()), sessions());

        open();
        close();
        // Opening and closing with no time on any page sends no further session.
        assertEquals(1, sessions().size());
    }

    @Test
    public void aLongPauseSplitsTheSessionAndTheEarlierPartComesAtTheNextOpening() throws Exception {
        open();
        stay(30);
        turn();
        stay(3600);
        turn();
        // Captures the part before the split, including the page stayed on for an hour, and resets
        // the expectation for the part after it.
        String before = expected();
        stay(30);
        close();
        assertEquals(List.of(expected()), sessions());

        open();
        // The earlier part reaches the host only at the next opening, as the second session.
        assertEquals(before, sessions().get(1));
        close();
        assertEquals(0, storedSessions());
    }

    @Test
    public void theSessionSplitByALongPauseKeepsThePauseOutOfItsReadingTime() throws Exception {
        open();
        stay(30);
        turn();
        stay(3600);
        turn();
        ReadingSession split = stored();
        // The message shows the length. Staying far below the 3600 s pause shows the pause is left
        // out.
        assertTrue(split.getEndTime() - split.getStartTime() + "s", split.getEndTime() - split.getStartTime() < 600);
        close();
    }

    @Test
    public void pagesReadInOrderEndTheSessionAtTheLastAndHighestOffset() throws Exception {
        open();
        for (int page = 0; page < 4; page++) {
            stay(30);
            turn();
        }
        // Before close, the stored session ends at the highest offset stayed on, which is also the
        // last one read.
        assertEquals(expectedOffsets.last().intValue(), stored().getEndOffset());
        close();
    }
}
