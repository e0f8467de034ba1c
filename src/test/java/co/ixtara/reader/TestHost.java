/*
 * Static helpers shared by the Robolectric tests. open goes through the example host to a loaded
 * ReaderActivity, and run advances both the main looper's clock and real time. calls reads what
 * the host listener logged, fragment finds the fragment the reader shows, and stopPlayer quiets
 * the audio service between tests.
 */
package co.ixtara.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import co.ixtara.reader.api.ReaderManager;
import co.ixtara.reader.example.ExampleHostActivity;
import co.ixtara.reader.example.HostListener;
import co.ixtara.reader.service.AudioPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Drives the example host as its user would: save a book, open it, let the phone run. */
public final class TestHost {
    private TestHost() {
    }

    /** Saves the book as the host does and opens it; returns the reader's controller, loaded. */
    public static ActivityController<ReaderActivity> open(File book, int bookId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleHostActivity.class)
                .putExtra(ExampleHostActivity.EXTRA_BOOK_FILE, book.getPath())
                .putExtra(ExampleHostActivity.EXTRA_BOOK_ID, bookId)
                .putExtra(ExampleHostActivity.EXTRA_TITLE, "Book " + bookId);
        Activity host = Robolectric.buildActivity(ExampleHostActivity.class, intent).setup().get();
        // The host opens the book once the SDK's services are bound.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records the reader launch instead of starting it, so the intent is taken
        // here and the activity is built by hand.
        Intent reader = shadowOf(host).getNextStartedActivity();
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, reader).setup();
        // Three seconds for the book to load and, for an audiobook, to start playing.
        run(3000);
        return controller;
    }

    /** What the host's listeners received so far, one line a call (see HostListener). */
    public static List<String> calls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(HostListener.TAG)) {
            // Only lines starting with "on" are callback records; other lines logged under the tag
            // are left out.
            if (item.msg.startsWith("on")) calls.add(item.msg);
        }
        return calls;
    }

    /** The fragment the reader shows. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T fragment(ActivityController<ReaderActivity> reader) {
        // Unchecked cast: a wrong type argument fails with ClassCastException where the caller
        // uses the result.
        return (T) reader.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** The test's process ends: its player stops ticking into the next test's phone. */
    public static void stopPlayer() {
        AudioPlayerService service = ReaderManager.getInstance().getAudioSyncService();
        // Null means no service was ever bound, so there is nothing to stop.
        if (service != null) {
            service.stopUiUpdates();
            service.unLoadBook();
        }
    }

    /** Lets background work and the main looper run for about the given time. */
    public static void run(long millis) {
        // Each 50 ms step advances the main looper's clock and also sleeps for real, so threads
        // outside the looper progress too; run(120) takes three steps, 150 ms in all.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Runs whatever background threads posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
