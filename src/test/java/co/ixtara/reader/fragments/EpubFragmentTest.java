/*
 * Robolectric tests that open a generated two-chapter book in ReaderActivity through the example
 * host and check what the reader shows and what the host is told. Each test first calls open or
 * openAt, which set the shared reader controller that every helper reads. The tests drive the
 * reader with page turns, simulated taps and seek bar touches. After each action, TestHost.run
 * lets time pass so animations and posted work settle before the asserts. Host callbacks come back
 * from TestHost.calls as strings, in the order they were heard.
 */
package co.ixtara.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import co.ixtara.reader.R;
import co.ixtara.reader.ReaderActivity;
import co.ixtara.reader.TestBooks;
import co.ixtara.reader.TestHost;
import co.ixtara.reader.api.Font;
import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.api.ReaderBuilder;
import co.ixtara.reader.api.SaveBookManager;
import co.ixtara.reader.book.BookManager;
import co.ixtara.reader.example.HostListener;
import co.ixtara.reader.example.HostRunner;
import co.ixtara.reader.example.PhoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.util.List;

/** Reading a text book opened from the example host, and what the host hears. */
@RunWith(HostRunner.class)
@Config(application = PhoneApp.class)
public class EpubFragmentTest {
    /**
     * Chapter titles of the generated book; the tests compare them with the table-of-contents
     * label and the start of the page text.
     */
    private static final String CHAPTER_1 = "الفصل الأول";
    private static final String CHAPTER_2 = "الفصل الثاني";
    /**
     * Set by open or openAt; every helper reads it, so helpers fail with a NullPointerException if
     * a test uses them before opening.
     */
    private ActivityController<ReaderActivity> reader;

    private void open(String language) throws IOException {
        // Each call writes the book to a fresh temp file, so tests never share a file; the last
        // argument is passed on as it stands.
        reader = TestHost.open(TestBooks.twoChapters(language).write(File.createTempFile("book", ".ixtara")), 3);
    }

    private <T extends View> T view(int id) {
        return reader.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The text view of the page on screen. */
    private TextView page() {
        // ViewPager2's first child holds the page views side by side; the one whose left edge is
        // at 0 is the one on screen, and its neighbours sit a page width away.
        ViewGroup pages = (ViewGroup) ((ViewGroup) view(R.id.reader)).getChildAt(0);
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (pages.getChildAt(i).getLeft() == 0) return pages.getChildAt(i).findViewById(R.id.page_mainTextView);
        }
        // Reached when no page sits at left 0, for instance when a scroll has not finished.
        throw new AssertionError("no page on screen");
    }

    private void turn(int by) {
        ViewPager2 pager = view(R.id.reader);
        // The pager animates to the new item, so run(400) waits for it to finish before page()
        // looks for the page at left 0; a negative value goes back.
        pager.setCurrentItem(pager.getCurrentItem() + by);
        TestHost.run(400);
    }

    /** A finger's tap on the page at the text's own coordinates (inside the page's paddings). */
    private void tapText(float x, float y) {
        // Events go to the page's grandparent, so every view between it and the text sees the
        // touch.
        View root = (View) page().getParent().getParent();
        // Text x is shifted by the page view's left and by its parent's left padding, y only by
        // the top padding; for example, x 10 with left 0 and padding 24 gives 34.
        float px = x + page().getLeft() + ((View) page().getParent()).getPaddingLeft();
        float py = y + ((View) page().getParent()).getPaddingTop();
        long now = SystemClock.uptimeMillis();
        // Down and up at one point, 50 ms apart, make a tap rather than a drag or long press;
        // run(600) gives delayed tap handling and any activity start time to happen.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, px, py, 0));
        TestHost.run(600);
    }

    /** Taps the middle of the given words on the page. */
    private void tapWords(String words) {
        Layout layout = page().getLayout();
        // The offset is halfway into the words: 7 characters found at 120 give 123. If the words
        // are absent, indexOf gives -1 and the tap lands near the text's start.
        int at = page().getText().toString().indexOf(words) + words.length() / 2;
        int line = layout.getLineForOffset(at);
        // The y value is the vertical middle of the line that holds that offset.
        tapText(layout.getPrimaryHorizontal(at), (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f);
    }

    @Test
    public void arabicBookShowsItsPagesRightToLeftAcrossTheChapterAndBack() throws Exception {
        open("ar");
        assertEquals(View.LAYOUT_DIRECTION_RTL, view(R.id.reader).getLayoutDirection());
        assertTrue(page().getText().toString().startsWith(CHAPTER_1));
        assertEquals(Font.DEFAULT.getTypeface(), page().getTypeface());
        ImageSpan[] images = ((Spanned) page().getText()).getSpans(0, page().length(), ImageSpan.class);
        assertEquals(TestBooks.IMAGE, images[0].getSource());
        // The first image span must carry the book's image source, decoded to a bitmap 48 pixels
        // high.
        assertEquals(48, ((BitmapDrawable) images[0].getDrawable()).getBitmap().getHeight());
        assertEquals(CHAPTER_1, text(R.id.toc_text));
        assertTrue(text(R.id.page_number_tv), text(R.id.page_number_tv).matches(".*\\d+ of \\d+"));

        // The loop stops after at most ten turns, so a stuck pager fails at the next assert
        // instead of looping forever.
        for (int i = 0; i < 10 && text(R.id.toc_text).equals(CHAPTER_1); i++) turn(1);
        assertEquals(CHAPTER_2, text(R.id.toc_text));
        assertTrue(page().getText().toString().startsWith(CHAPTER_2));
        turn(-1);
        assertEquals(CHAPTER_1, text(R.id.toc_text));
        List<String> calls = TestHost.calls();
        // Opening must report to the host before anything else, and position 0 must be heard at
        // some point.
        assertTrue(calls.toString(), calls.get(0).startsWith("onUpdateLastOpened"));
        assertTrue(calls.toString(), calls.contains("onPositionChanged 0"));
    }

    @Test
    public void englishBookReadsLeftToRightAndItsWebLinkOpensTheBrowser() throws Exception {
        open("en");
        assertEquals(View.LAYOUT_DIRECTION_LTR, view(R.id.reader).getLayoutDirection());
        // Only the horizontal gravity bits are compared, so vertical gravity does not matter.
        assertEquals(Gravity.LEFT, page().getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        tapWords("website");
        // Tapping the link must start a VIEW intent for the web address, which the shadow records.
        Intent web = shadowOf(reader.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.org/", web.getDataString());
    }

    @Test
    public void anInternalLinkJumpsToItsPlaceAndUndoReturns() throws Exception {
        open("ar");
        // This link text in chapter one points into chapter two; after the jump, the undo button
        // must be shown and clicking it must bring chapter one back.
        tapWords("اذهب إلى الفصل الثاني");
        assertEquals(CHAPTER_2, text(R.id.toc_text));
        assertTrue(page().getText().toString().contains(TestBooks.SAMPLE_END));
        assertEquals(View.VISIBLE, view(R.id.undo).getVisibility());
        view(R.id.undo).performClick();
        TestHost.run(600);
        assertEquals(CHAPTER_1, text(R.id.toc_text));
    }

    @Test
    public void theSeekBarJumpsThroughTheBook() throws Exception {
        open("ar");
        View seekBar = view(R.id.page_slider);
        // The bar counts down as the book goes on: a release near its start is near the book's end.
        float x = seekBar.getWidth() * 0.05f;
        float y = seekBar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
        TestHost.run(1500);
        assertEquals(CHAPTER_2, text(R.id.toc_text));
    }

    @Test
    public void aTapOnThePageTogglesTheBars() throws Exception {
        open("ar");
        // The starting visibility is recorded rather than assumed; each tap lands at the
        // horizontal middle, 5 px above the page's bottom.
        int shown = view(R.id.toolbar_container).getVisibility();
        tapText(page().getWidth() / 2f, page().getHeight() - 5);
        assertNotEquals(shown, view(R.id.toolbar_container).getVisibility());
        tapText(page().getWidth() / 2f, page().getHeight() - 5);
        assertEquals(shown, view(R.id.toolbar_container).getVisibility());
    }

    @Test
    public void barsShownAgainLeaveFullScreenAndKeepTheLayoutFlags() throws Exception {
        open("ar");
        // Up to two taps, since the bars may start shown or hidden; the loop stops once they are
        // visible.
        for (int tap = 0; tap < 2; tap++) {
            tapText(page().getWidth() / 2f, page().getHeight() - 5);
            if (view(R.id.toolbar_container).getVisibility() == View.VISIBLE) break;
        }
        assertEquals(View.VISIBLE, view(R.id.toolbar_container).getVisibility());
        int flags = reader.get().getWindow().getAttributes().flags;
        // With the bars shown, FLAG_FULLSCREEN must be cleared while FLAG_LAYOUT_IN_SCREEN stays
        // set.
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, flags & WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
    }

    @Test
    public void theSampleEndsAtItsMarkAndTheMoreMenuAndClosingReachTheHost() throws Exception {
        open("ar");
        // Pages forward until the page holds the sample's end mark; one more turn must leave the
        // current item unchanged.
        for (int i = 0; i < 12 && !page().getText().toString().contains(TestBooks.SAMPLE_END); i++) turn(1);
        int last = ((ViewPager2) view(R.id.reader)).getCurrentItem();
        turn(1);
        assertEquals(last, ((ViewPager2) view(R.id.reader)).getCurrentItem());
        assertTrue(TestHost.calls().contains("onSampleEnded"));

        view(R.id.action_book_details).performClick();
        view(R.id.action_save).performClick();
        view(R.id.action_download_book).performClick();
        view(R.id.action_share).performClick();
        // Destroying the activity is what produces onReaderClosed.
        reader.pause().stop().destroy();
        List<String> calls = TestHost.calls();
        int end = calls.size();
        // Read from the end: details, save, download, share, then one call that is not checked,
        // then closed; the save and close entries must carry a positive number.
        assertEquals(calls.toString(), "onBookDetailsCLicked", calls.get(end - 6));
        assertTrue(calls.toString(), calls.get(end - 5).matches("onSaveBookClicked [1-9]\\d*"));
        assertEquals("onDownloadBook", calls.get(end - 4));
        assertEquals("onShareBook", calls.get(end - 3));
        assertTrue(calls.toString(), calls.get(end - 1).matches("onReaderClosed [1-9]\\d*"));
    }

    /** The host's onPositionChanged calls so far. */
    private List<String> positions() {
        // Filtering a copy leaves the list that TestHost holds unchanged.
        List<String> positions = new java.util.ArrayList<>(TestHost.calls());
        positions.removeIf(call -> !call.startsWith("onPositionChanged"));
        return positions;
    }

    @Test
    public void anEnglishFooterReadsUprightAndItsSeekBarRunsLeftToRight() throws Exception {
        open("en");
        // Walks up the parents from the chapter label to the footer, checking each one's rotation
        // but not the footer's own; the footer must be an ancestor, or the walk runs off the tree.
        for (View v = view(R.id.toc_text); v != view(R.id.progress_footer); v = (View) v.getParent()) {
            assertEquals(0f, v.getRotation(), 0f);
        }
        // A finger 90% along the bar on screen goes 90% into the book.
        Rect bar = new Rect();
        // The bar's on-screen rectangle is used and the touch goes to the decor view, so the
        // finger lands where the bar appears on screen.
        view(R.id.page_slider).getGlobalVisibleRect(bar);
        long now = SystemClock.uptimeMillis();
        View screen = reader.get().getWindow().getDecorView();
        float x = bar.left + bar.width() * 0.9f;
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.centerY(), 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, bar.centerY(), 0));
        TestHost.run(1500);
        assertEquals("Chapter two", text(R.id.toc_text));
    }

    @Test
    public void theFooterGivesThePageNumberOfThePageCorner() throws Exception {
        open("ar");
        turn(1);
        // The number in the on-screen page's own corner must begin the footer's "N of M" text.
        String corner = ((TextView) ((View) page().getParent().getParent()).findViewById(R.id.page_timeTextView)).getText().toString();
        assertTrue(text(R.id.page_number_tv), text(R.id.page_number_tv).startsWith(corner + " of "));
    }

    @Test
    public void theSampleEndHoldsOnEverySwipeAndEachTurnReachesTheHostOnce() throws Exception {
        open("ar");
        for (int i = 0; i < 12 && !page().getText().toString().contains(TestBooks.SAMPLE_END); i++) {
            int heard = positions().size();
            turn(1);
            // Each turn must add exactly one onPositionChanged call.
            assertEquals(heard + 1, positions().size());
        }
        int last = ((ViewPager2) view(R.id.reader)).getCurrentItem();
        List<String> heard = positions();
        turn(1);
        turn(1);
        assertEquals(last, ((ViewPager2) view(R.id.reader)).getCurrentItem());
        // Two swipes past the end must leave the item and the last reported position unchanged,
        // and onSampleEnded must be heard twice in all.
        assertEquals(heard.get(heard.size() - 1), positions().get(positions().size() - 1));
        assertEquals(2, java.util.Collections.frequency(TestHost.calls(), "onSampleEnded"));
    }

    /** The host saves the book and opens it through ReaderBuilder at this position with these notes. */
    private void openAt(File book, int position, List<NotesAndMarks> notes) {
        // The book is saved under the same number, 4, that ReaderBuilder is given, so the reader
        // can find it; build() starts ReaderActivity, and its intent is taken from the host's
        // shadow.
        SaveBookManager.save(RuntimeEnvironment.getApplication(), 4, book.getPath(), "", "");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new ReaderBuilder(host, 4).setPosition(position).setNotesAndMarks(notes).setReaderListener(new HostListener()).build();
        reader = Robolectric.buildActivity(ReaderActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        TestHost.run(3000);
    }

    @Test
    public void aPositionInTheBooksLastWordOpensTheLastPage() throws Exception {
        File book = TestBooks.twoChapters("ar").write(File.createTempFile("book", ".ixtara"));
        // The text ends with the sample's end mark and a newline: no space follows its last word.
        openAt(book, BookManager.getBookInfo(book.getPath()).length - 4, null);
        assertEquals(CHAPTER_2, text(R.id.toc_text));
        assertTrue(page().getText().toString().contains(TestBooks.SAMPLE_END));
    }

    @Test
    public void aHostsUnmodifiableListOfNotesOpensTheReader() throws Exception {
        // List.of gives an unmodifiable list, so the reader must open it without changing it; the
        // test passes if the first page still starts with chapter one.
        openAt(TestBooks.twoChapters("ar").write(File.createTempFile("book", ".ixtara")), 0,
                List.of(new NotesAndMarks(3, 3, NotesAndMarks.TYPE_BOOKMARK, "", 0, 0)));
        assertTrue(page().getText().toString().startsWith(CHAPTER_1));
    }
}
