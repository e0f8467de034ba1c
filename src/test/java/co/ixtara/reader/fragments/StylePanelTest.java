/*
 * Drives the reader's style panel and page gestures on a ReaderActivity under Robolectric. Each
 * test checks that every change shows on the current page's TextView and reaches the host as an
 * onStyleChanged call. Each test opens a new two-chapter test book through TestHost.open and keeps
 * the controller in the shared reader field. The helpers find views by id, click and then let
 * TestHost.run advance time, and build multi-pointer MotionEvents for taps, seek-bar slides and
 * pinches. The brightness test also switches the write-settings app op on the AppOpsManager shadow
 * between denied and allowed. Other tests check that the scroll orientation survives reopening,
 * that a ReaderBuilder style is applied at launch, and that pages are cut with the English face's
 * metrics.
 */
package co.ixtara.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Layout;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import co.ixtara.reader.R;
import co.ixtara.reader.ReaderActivity;
import co.ixtara.reader.TestBooks;
import co.ixtara.reader.TestHost;
import co.ixtara.reader.api.Font;
import co.ixtara.reader.api.ReaderBuilder;
import co.ixtara.reader.api.ReaderColors;
import co.ixtara.reader.api.ReaderStyle;
import co.ixtara.reader.api.SaveBookManager;
import co.ixtara.reader.example.HostListener;
import co.ixtara.reader.example.HostRunner;
import co.ixtara.reader.example.PhoneApp;
import co.ixtara.reader.spans.ScaleXResetSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/** The style panel (toolbar item ab_font_settings) as the reader's user works it. */
@RunWith(HostRunner.class)
@Config(application = PhoneApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StylePanelTest {
    /**
     * Each test sets this to the reader it opened, and every helper reads the activity from it, so
     * helpers can be used only after that assignment.
     */
    private ActivityController<ReaderActivity> reader;

    private File book() throws Exception {
        // Each call writes a new two-chapter Arabic book to a new temp file, so no two calls share
        // a file.
        return TestBooks.twoChapters("ar").write(File.createTempFile("book", ".zip"));
    }

    private View view(int id) {
        return reader.get().findViewById(id);
    }

    /**
     * Clicks, then lets TestHost run for 1500 ms so that any delayed relayout and host calls have
     * finished before the assertions read the page.
     */
    private void press(int id) {
        view(id).performClick();
        TestHost.run(1500);
    }

    /** The shown page's text view. */
    private TextView page() {
        ViewPager2 pager = (ViewPager2) view(R.id.reader);
        // FragmentStateAdapter tags each page fragment "f" plus its item id. The lookup relies on
        // item ids equalling positions, as the adapter's default ids do, so the current item's tag
        // finds the page on screen.
        return reader.get().getSupportFragmentManager().findFragmentByTag("f" + pager.getCurrentItem()).requireView().findViewById(R.id.page_mainTextView);
    }

    /** Whether the user lets the app change system settings. */
    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS op for this app's uid and package. The brightness code then sees
        // the user's answer through AppOpsManager.
        shadowOf(reader.get().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), reader.get().getPackageName(), mode);
    }

    /** A tap on the seek bar at the given fraction of its track. */
    private int slide(SeekBar bar, float fraction) {
        // x is measured from the left padding across the track without its paddings. For example,
        // width 300, paddings 20 and 20 and fraction 0.3 give 20 + 0.3 × 260 = 98.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // A down and an up at the same x make a tap. The progress the bar ends at is returned, so
        // callers check its range rather than an exact value.
        bar.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x));
        bar.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x));
        TestHost.run(200);
        return bar.getProgress();
    }

    /** The last style the host was told of. */
    private String lastStyle() {
        // Scans every recorded host call and keeps the last one that starts with onStyleChanged,
        // or returns null when there is none.
        String last = null;
        for (String call : TestHost.calls()) {
            if (call.startsWith("onStyleChanged")) last = call;
        }
        return last;
    }

    /**
     * Builds one event with a pointer for each x, with ids 0 to n−1 and every pointer at y 200.
     * For POINTER_DOWN and POINTER_UP, the caller must already have put the pointer index into the
     * action bits.
     */
    private static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        long now = SystemClock.uptimeMillis();
        // After the coordinates come metaState 0, buttonState 0, an x and y precision of 1,
        // deviceId 0, edgeFlags 0, source 0 and flags 0.
        return MotionEvent.obtain(now, now, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void eachControlRelaysThePageAndTellsTheHost() throws Exception {
        reader = TestHost.open(book(), 1);
        press(R.id.ab_font_settings);
        assertEquals(View.VISIBLE, view(R.id.settings_dialog).getVisibility());

        press(R.id.increment_size_button);
        // One step up from the opening size lands at 16 px, which the final host call reports as
        // size=16.
        assertEquals(16f, page().getTextSize(), 0);
        press(R.id.settings_mode_dark);
        assertEquals(ReaderColors.DARK.getForegroundColor(), page().getCurrentTextColor());
        press(R.id.large_space);
        // Index 2 of the font's line-spacing array is the large step, reported to the host as
        // spacing=2.
        assertEquals(Font.DEFAULT.getLineSpaceMultiplier()[2], page().getLineSpacingMultiplier(), 0);
        press(R.id.justified);
        Spanned text = (Spanned) page().getText();
        // Justified text is marked with ScaleXResetSpan, so the page must carry at least one of
        // these spans.
        assertNotEquals(0, text.getSpans(0, text.length(), ScaleXResetSpan.class).length);
        Spinner fonts = (Spinner) view(R.id.settings_change_font);
        // A touch on the spinner comes before setSelection, as a user's own pick would.
        fonts.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
        fonts.setSelection(Font.TAJAWAL.ordinal());
        TestHost.run(1500);
        assertSame(Font.TAJAWAL.getTypeface(), page().getTypeface());
        // A single call carries all five settings: size 16, color 2 after the dark mode, justified
        // 1, spacing 2 and the chosen font's ordinal.
        assertEquals("onStyleChanged size=16 color=2 justified=1 spacing=2 font=" + Font.TAJAWAL.ordinal(), lastStyle());
    }

    @Test
    public void pinchingOutOnThePageEnlargesTheText() throws Exception {
        reader = TestHost.open(book(), 1);
        // The text view's grandparent is the view that takes the page's touch stream.
        View page = (View) page().getParent().getParent();
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        // Pointer 1 goes down, with its index shifted into the action. The two pointers then
        // spread from 120 px apart to 200 px and then to 300 px, which is a pinch out.
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 220));
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60, 260));
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 310));
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 310));
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10));
        TestHost.run(1500);
        // The pinch lands at the same 16 px that one press of the size button gives.
        assertEquals(16f, page().getTextSize(), 0);
        assertTrue(lastStyle().startsWith("onStyleChanged size=16 "));
    }

    @Test
    public void brightnessDimsWithTheOverlayUpTo125AndAboveItSetsTheSystemBrightnessOnceAllowed() throws Exception {
        reader = TestHost.open(book(), 1);
        press(R.id.ab_font_settings);
        SeekBar bar = (SeekBar) view(R.id.brightness_seek_bar);
        View overlay = view(R.id.brightness_opacity);

        int dim = slide(bar, 0.3f);
        // At 0.3 of the track the value must stay at or below 125, the range where the overlay
        // does the dimming.
        assertTrue(dim <= 125);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The overlay's alpha is 1 − progress / 125. For example, progress 90 gives 0.28, and
        // progress 125 would leave the overlay fully clear.
        assertEquals(1f - dim / 125f, overlay.getAlpha(), 0.001);

        // With the op denied, going above 125 hides the overlay and sends the user to the system's
        // write-settings screen instead of writing the brightness.
        writeSettings(AppOpsManager.MODE_IGNORED);
        int bright = slide(bar, 0.9f);
        assertTrue(bright > 125);
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(reader.get()).getNextStartedActivity().getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        slide(bar, 0.9f);
        // Once allowed, the system brightness takes progress − 125 and the window takes that over
        // 255. For example, progress 350 gives 225 and about 0.882.
        assertEquals(bright - 125, Settings.System.getInt(reader.get().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals((bright - 125) / 255f, reader.get().getWindow().getAttributes().screenBrightness, 0.001);
    }

    @Test
    public void verticalScrollingIsKeptForTheNextOpening() throws Exception {
        reader = TestHost.open(book(), 1);
        press(R.id.ab_font_settings);
        press(R.id.vertical_scroll);
        ViewPager2 pager = (ViewPager2) view(R.id.reader);
        assertEquals(ViewPager2.ORIENTATION_VERTICAL, pager.getOrientation());
        // The first activity is destroyed, so the vertical orientation of the second opening can
        // only come from stored settings.
        reader.pause().stop().destroy();

        reader = TestHost.open(book(), 1);
        assertEquals(ViewPager2.ORIENTATION_VERTICAL, ((ViewPager2) view(R.id.reader)).getOrientation());
        press(R.id.ab_font_settings);
        // The horizontal toggle is pressed to show that the setting switches back the other way as
        // well.
        press(R.id.horizontal_scroll);
        assertEquals(ViewPager2.ORIENTATION_HORIZONTAL, ((ViewPager2) view(R.id.reader)).getOrientation());
    }

    @Test
    public void aStyleGivenToReaderBuilderIsWhatTheReaderOpensWith() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The book is saved under id 2 before building, so the ReaderBuilder for id 2 finds its
        // path.
        SaveBookManager.save(app, 2, book().getPath(), "", "");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new ReaderBuilder(host, 2).setReaderListener(new HostListener())
                .setReaderStyle(new ReaderStyle(20, ReaderColors.GREEN.ordinal(), 1, 0, Font.TAJAWAL.ordinal())).build();
        // build() only starts an intent from the plain host activity. The test takes that intent
        // from the shadow and launches ReaderActivity with it.
        reader = Robolectric.buildActivity(ReaderActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        TestHost.run(3000);

        assertEquals(20f, page().getTextSize(), 0);
        assertEquals(ReaderColors.GREEN.getForegroundColor(), page().getCurrentTextColor());
        assertEquals(Font.TAJAWAL.getLineSpaceMultiplier()[0], page().getLineSpacingMultiplier(), 0);
        assertSame(Font.TAJAWAL.getTypeface(), page().getTypeface());
        Spanned text = (Spanned) page().getText();
        assertNotEquals(0, text.getSpans(0, text.length(), ScaleXResetSpan.class).length);
    }

    @Test
    public void aLargerTextKeepsThePageBeingReadAtItsTop() throws Exception {
        reader = TestHost.open(book(), 1);
        ViewPager2 pager = (ViewPager2) view(R.id.reader);
        // Moves forward two pages, so the position kept across the resize is not the book's start.
        for (int i = 0; i < 2; i++) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
            TestHost.run(400);
        }
        List<String> calls = TestHost.calls();
        // The last host call after the page turns is taken as the position being read.
        String position = calls.get(calls.size() - 1);
        press(R.id.ab_font_settings);
        press(R.id.increment_size_button);
        calls = TestHost.calls();
        // The reader re-paginates after the size change, so a different position would show up as
        // a different last call.
        assertEquals(position, calls.get(calls.size() - 1));
    }

    @Test
    public void anEnglishBookIsPagedInTheEnglishFaceItIsShownIn() throws Exception {
        reader = TestHost.open(TestBooks.twoChapters("en").write(File.createTempFile("book", ".zip")), 1);
        press(R.id.ab_font_settings);
        Spinner fonts = (Spinner) view(R.id.settings_change_font);
        fonts.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
        fonts.setSelection(Font.MADA.ordinal());
        TestHost.run(1500);
        assertSame(Font.MADA.getEnTypeface(), page().getTypeface());
        // Pages are cut 100 px short of the text's height: the page holds all the lines that fit.
        Layout layout = page().getLayout();
        // The assertion means one more line would pass the cut. The page is therefore full when
        // measured with the English face it was laid out in.
        int height = ((EpubFragment) TestHost.fragment(reader)).getMainTextHeight() - 100;
        assertTrue(layout.getLineBottom(layout.getLineCount() - 1) + page().getLineHeight() > height);
    }
}
