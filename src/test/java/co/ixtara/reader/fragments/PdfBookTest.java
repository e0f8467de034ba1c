/*
 * Drives a reader opened through the example host on a generated three-page PDF, checking which
 * page is shown, the position text, the host callbacks and the notes list. book() builds the
 * encrypted file that every test hands to TestHost.open. The helpers pages, shownPage, swipe,
 * tapMiddle and menu act on the view the PDF fragment places in R.id.pdf_frame. Each gesture or
 * menu press is followed by TestHost.run, so the reader's posted work settles before the next
 * assertion. TestHost.calls() is the ordered log of host callbacks; the tests take its first entry
 * to be an onUpdateLastOpened and compare from index 1.
 */
package co.ixtara.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.ixtara.reader.R;
import co.ixtara.reader.ReaderActivity;
import co.ixtara.reader.TabsActivity;
import co.ixtara.reader.TestBooks;
import co.ixtara.reader.TestHost;
import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.api.ReaderBuilder;
import co.ixtara.reader.example.HostListener;
import co.ixtara.reader.example.HostRunner;
import co.ixtara.reader.example.PhoneApp;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** A PDF book opened from the example host, paged, bookmarked and noted. */
@RunWith(HostRunner.class)
@Config(application = PhoneApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfBookTest {

    /**
     * A three-page PDF book, page n with a black square at its own place. BookManager.getPdf only
     * decrypts Text/DATA.DATA (no inflating, unlike chapters), so the PDF is stored as RC4(pdf).
     */
    private static File book() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Try-with-resources closes the PDDocument after it is saved into the byte buffer.
        try (PDDocument pdf = new PDDocument()) {
            for (int i = 0; i < 3; i++) {
                PDPage page = new PDPage();
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    // For page i from 0 to 2, a filled 150 by 200 rectangle has its left edge at
                    // 50 + 180i. The squares cover x 50-200, 230-380 and 410-560, so they never
                    // overlap, and their centres are 125, 305 and 485.
                    content.addRect(50 + 180 * i, 300, 150, 200);
                    content.fill();
                }
            }
            pdf.save(bytes);
        }
        // The whole saved PDF is encrypted in one doFinal call with the shared sample key.
        Cipher rc4 = Cipher.getInstance("RC4");
        rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(TestBooks.SAMPLE_KEY, "RC4"));
        // The info JSON declares a three-page Arabic sample of type pdf, and the ciphertext is
        // written as a stored entry beside it.
        return new TestBooks().info("{\"type\":\"pdf\",\"language\":\"ar\",\"length\":3,\"isSample\":true}")
                .stored("Text/DATA.DATA", rc4.doFinal(bytes.toByteArray()))
                .write(File.createTempFile("pdf", ".ixtara"));
    }

    private static View pages(ActivityController<ReaderActivity> reader) {
        // Takes the first child of the fragment's pdf_frame, which receives the touch events.
        // shownPage relies on it being a ViewGroup whose first child is the current page's
        // ImageView.
        return ((ViewGroup) TestHost.fragment(reader).getView().findViewById(R.id.pdf_frame)).getChildAt(0);
    }

    /** The page the reader shows, told by where its square is drawn. */
    private static int shownPage(ActivityController<ReaderActivity> reader) {
        ImageView view = (ImageView) ((ViewGroup) pages(reader)).getChildAt(0);
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        for (int page = 1; page <= 3; page++) {
            // Probes the bitmap at each square's centre, scaled from 612 (the width in points of
            // PDFBox's default page), and at half the height. For example, a 1224-pixel-wide
            // bitmap is probed at x 250 for page 1 and x 610 for page 2. Half the height falls
            // inside every square, because each spans 300 to 500 of the 792-point page. Only an
            // exact Color.BLACK counts.
            if (bitmap.getPixel(bitmap.getWidth() * (125 + 180 * (page - 1)) / 612, bitmap.getHeight() / 2) == Color.BLACK)
                return page;
        }
        // 0 means none of the three probes found a square, so a page assertion fails on the number
        // instead of throwing.
        return 0;
    }

    /** A finger dragged across the page by dx pixels, then lifted. */
    private static void swipe(ActivityController<ReaderActivity> reader, int dx) {
        View view = pages(reader);
        // The start is shifted by half of dx so the drag is centred on the view. For dx 200 on a
        // 1000-pixel-wide view it runs from x 400 to 600, and a positive dx drags to the right.
        float x = view.getWidth() / 2f - dx / 2f;
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves of dx/4 at 100 ms intervals make the drag last 400 ms before the lift at 500
        // ms.
        for (int step = 1; step <= 4; step++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * step, MotionEvent.ACTION_MOVE, x + dx * step / 4f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x + dx, y, 0));
        TestHost.run(100);
    }

    private static void tapMiddle(ActivityController<ReaderActivity> reader) {
        View view = pages(reader);
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at one point, with no move between them, form a tap rather
        // than a drag. The 400 ms run afterwards lets the reaction settle before visibility is
        // read.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        TestHost.run(400);
    }

    /** Taps the toolbar's menu item. */
    private static void menu(ActivityController<ReaderActivity> reader, int id) {
        // Robolectric's clickMenuItem delivers the item as if chosen from the options menu, so the
        // activity's menu handling runs without touching a toolbar view.
        shadowOf(reader.get()).clickMenuItem(id);
        TestHost.run(100);
    }

    @Test
    public void opensOnTheFirstPagePagesBothWaysAndReportsPositions() throws Exception {
        ActivityController<ReaderActivity> reader = TestHost.open(book(), 7);
        assertEquals(1, shownPage(reader));

        // A right-to-left book: a swipe to the right turns to the next page.
        swipe(reader, 200);
        assertEquals(2, shownPage(reader));
        swipe(reader, 200);
        assertEquals(3, shownPage(reader));
        swipe(reader, -200);
        assertEquals(2, shownPage(reader));
        TextView position = TestHost.fragment(reader).getView().findViewById(R.id.seekBar_text);
        // Page 2 of 3 is 2/3, shown rounded as 67%. The assertion message carries the full text if
        // the suffix check fails.
        assertTrue(position.getText().toString(), position.getText().toString().endsWith(" 67%"));
        // After the first entry the log must hold exactly these: one onPositionChanged per page
        // reached, and an onSampleEnded after each arrival at page 2 of this sample book, with
        // none after page 3.
        assertEquals(Arrays.asList("onPositionChanged 1", "onPositionChanged 2", "onSampleEnded", "onPositionChanged 3", "onPositionChanged 2", "onSampleEnded"),
                TestHost.calls().subList(1, TestHost.calls().size()));
        assertTrue(TestHost.calls().get(0).startsWith("onUpdateLastOpened "));

        View footer = TestHost.fragment(reader).getView().findViewById(R.id.progress_footer);
        tapMiddle(reader);
        // The first centre tap hides the footer and the second shows it again, so the footer
        // starts out visible.
        assertEquals(View.INVISIBLE, footer.getVisibility());
        tapMiddle(reader);
        assertEquals(View.VISIBLE, footer.getVisibility());
        // the volume keys turn pages too: down to the next, up to the previous
        reader.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        TestHost.run(100);
        // From page 2, volume down goes to page 3, the same direction as a right swipe.
        assertEquals(3, shownPage(reader));
        reader.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        TestHost.run(100);
        assertEquals(2, shownPage(reader));
    }

    @Test
    public void bookmarksAndNotesPagesThenJumpsBackFromTheList() throws Exception {
        ActivityController<ReaderActivity> reader = TestHost.open(book(), 7);
        // The bookmark goes on page 2 and the note on page 3, so the list later holds two entries
        // on different pages.
        swipe(reader, 200);
        menu(reader, R.id.action_toggle_bookmarks);
        swipe(reader, 200);
        menu(reader, R.id.action_toggle_note);
        // The note dialog's view is its EditText, and its positive button saves the typed text.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("a note");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.run(100);
        // The number after onSyncNotesAndMarks rises by one with each mark: 1 after the bookmark,
        // 2 after the note.
        assertTrue(TestHost.calls().containsAll(Arrays.asList("onSyncNotesAndMarks 1", "onSyncNotesAndMarks 2")));
        swipe(reader, -200);
        swipe(reader, -200);
        // Back on page 1, so the later jump to page 3 is visible as a change.
        assertEquals(1, shownPage(reader));

        // The list, opened from the menu, shows both; a tap on the note returns to its page.
        menu(reader, R.id.action_toc);
        // The list is started for a result. Robolectric does not run it, so the test builds
        // TabsActivity from the same intent and later hands its result back with receiveResult.
        ShadowActivity.IntentForResult request = shadowOf(reader.get()).getNextStartedActivityForResult();
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, request.intent).setup().get();
        TestHost.run(100);
        ListView list = tabs.findViewById(R.id.notes_list);
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is the second row, the note on page 3.
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(reader.get()).receiveResult(request.intent, shadowOf(tabs).getResultCode(), shadowOf(tabs).getResultIntent());
        TestHost.run(100);
        assertEquals(3, shownPage(reader));
        // The jump is reported to the host as a position change, with nothing logged after it.
        assertEquals("onPositionChanged 3", TestHost.calls().get(TestHost.calls().size() - 1));
    }

    @Test
    public void keepsAndListsTheNotesTheHostGives() throws Exception {
        // The example host saves the book; a host that keeps its reader's notes hands them back.
        TestHost.open(book(), 7).destroy();
        // The host hands in a single bookmark, so this reader starts with one mark it did not
        // create.
        ArrayList<NotesAndMarks> notes = new ArrayList<>(Collections.singletonList(new NotesAndMarks(3, 3, NotesAndMarks.TYPE_BOOKMARK, "", 0, 0)));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // ReaderBuilder starts the reader from a plain host activity. The started intent is taken
        // from the host's shadow and built into a ReaderActivity.
        new ReaderBuilder(host, 7).setNotesAndMarks(notes).setReaderListener(new HostListener()).build();
        ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        // 3000 ms lets the reader open the book before the menu is pressed.
        TestHost.run(3000);
        menu(reader, R.id.action_toggle_bookmarks);
        // Bookmarking the opening page adds to the host's mark, so the synced count is 2, not 1.
        assertEquals("onSyncNotesAndMarks 2", TestHost.calls().get(TestHost.calls().size() - 1));
        menu(reader, R.id.action_toc);
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class,
                shadowOf(reader.get()).getNextStartedActivityForResult().intent).setup().get();
        // Both the handed-in mark and the new one are listed.
        assertEquals(2, ((ListView) tabs.findViewById(R.id.notes_list)).getAdapter().getCount());
    }

    @Test
    public void aSecondBookmarkPressRemovesItAndANoteGoesOnlyOnceConfirmed() throws Exception {
        ActivityController<ReaderActivity> reader = TestHost.open(book(), 7);
        // A second press on the same page removes the bookmark at once, logging counts 1 then 0.
        menu(reader, R.id.action_toggle_bookmarks);
        menu(reader, R.id.action_toggle_bookmarks);
        menu(reader, R.id.action_toggle_note);
        AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(note).getView()).setText("a note");
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.run(100);
        // On a page holding a note, the bookmark press asks for confirmation instead of syncing;
        // the log checked next has nothing new from it.
        menu(reader, R.id.action_toggle_bookmarks);
        assertEquals(Arrays.asList("onPositionChanged 1", "onSyncNotesAndMarks 1", "onSyncNotesAndMarks 0", "onSyncNotesAndMarks 1"),
                TestHost.calls().subList(1, TestHost.calls().size()));
        // Confirming removes the note and syncs a count of 0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.run(100);
        assertEquals("onSyncNotesAndMarks 0", TestHost.calls().get(TestHost.calls().size() - 1));
    }

    @Test
    public void aFreshBookIsOnPageOneAndABookmarkThereIsListedAndJumpsBack() throws Exception {
        ActivityController<ReaderActivity> reader = TestHost.open(book(), 7);
        // Index 1 follows the onUpdateLastOpened entry.
        assertEquals("onPositionChanged 1", TestHost.calls().get(1));
        TextView position = TestHost.fragment(reader).getView().findViewById(R.id.seekBar_text);
        // Page 1 of 3 is 1/3, shown as 33%.
        assertTrue(position.getText().toString(), position.getText().toString().endsWith(" 33%"));
        menu(reader, R.id.action_toggle_bookmarks);
        swipe(reader, 200);
        menu(reader, R.id.action_toc);
        ShadowActivity.IntentForResult request = shadowOf(reader.get()).getNextStartedActivityForResult();
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, request.intent).setup().get();
        TestHost.run(100);
        ListView list = tabs.findViewById(R.id.notes_list);
        // The bookmark row shows the same percentage as the position text had for page 1.
        TextView location = list.getChildAt(0).findViewById(R.id.notes_bookmarks_location);
        assertTrue(location.getText().toString(), location.getText().toString().endsWith(" 33%"));
        // Tapping the only row returns the reader from page 2 to page 1.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(reader.get()).receiveResult(request.intent, shadowOf(tabs).getResultCode(), shadowOf(tabs).getResultIntent());
        TestHost.run(100);
        assertEquals(1, shownPage(reader));
        assertEquals("onPositionChanged 1", TestHost.calls().get(TestHost.calls().size() - 1));
    }

    @Test
    public void aRecreatedReaderShowsItsPageAndKeepsItsMarksAndBars() throws Exception {
        ActivityController<ReaderActivity> reader = TestHost.open(book(), 7);
        swipe(reader, 200);
        menu(reader, R.id.action_toggle_bookmarks);
        // recreate takes the activity through destruction and creation with saved state; the 1000
        // ms run lets the PDF render again.
        reader.recreate();
        TestHost.run(1000);
        assertEquals(2, shownPage(reader));
        // The mark survived the recreation: toggling it now removes it and syncs 0.
        menu(reader, R.id.action_toggle_bookmarks);
        assertEquals("onSyncNotesAndMarks 0", TestHost.calls().get(TestHost.calls().size() - 1));
        View footer = TestHost.fragment(reader).getView().findViewById(R.id.progress_footer);
        int shown = footer.getVisibility();
        tapMiddle(reader);
        // Only a change of visibility is checked, since the test does not fix the footer's state
        // after recreation.
        assertTrue(shown != footer.getVisibility());
    }
}
