/*
 * Exercises the reader's settings screen and what it stores: its switches, the page-number,
 * skip-time and animation dialogs, and their effect on a reader opened or resumed afterwards.
 * openReader fills reader; openSettings needs it and fills settings and request; back needs all
 * three, so within a test the helpers run in that order. Robolectric does not deliver activity
 * results, so back hands the settings screen's result to the reader itself. Choices persist
 * through ReaderSettingsManager, and forgetSettingsInMemory clears its in-memory instance so a
 * reopened reader reads them from storage.
 */
package co.ixtara.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import co.ixtara.reader.R;
import co.ixtara.reader.ReaderActivity;
import co.ixtara.reader.SettingsActivity;
import co.ixtara.reader.TestBooks;
import co.ixtara.reader.TestHost;
import co.ixtara.reader.animation.ReaderAnimation;
import co.ixtara.reader.example.HostRunner;
import co.ixtara.reader.example.PhoneApp;
import co.ixtara.reader.widgets.ReaderProgressBar;
import co.ixtara.reader.util.ReaderSettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;

/** The settings screen opened from the reader's more menu, and the page-turn animations chosen there. */
@RunWith(HostRunner.class)
@Config(application = PhoneApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreenTest {
    private ActivityController<ReaderActivity> reader;
    private ActivityController<SettingsActivity> settings;
    /**
     * The request that started the settings screen, kept so back can answer it.
     */
    private ShadowActivity.IntentForResult request;

    private void openReader() throws Exception {
        reader = TestHost.open(TestBooks.twoChapters("ar").write(File.createTempFile("book", ".zip")), 1);
    }

    /** The more menu's settings row. */
    private void openSettings() {
        // imageView opens the more menu, whose action_settings row starts SettingsActivity for a
        // result. The activity is then built from that intent.
        reader.get().findViewById(R.id.imageView).performClick();
        reader.get().findViewById(R.id.action_settings).performClick();
        request = shadowOf(reader.get()).getNextStartedActivityForResult();
        settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup();
    }

    private void press(int id) {
        settings.get().findViewById(id).performClick();
        TestHost.run(200);
    }

    private View dialog(int id) {
        // The open dialog is the fragment tagged "tag"; a lookup with no dialog shown gives null,
        // and requireView then throws.
        return settings.get().getSupportFragmentManager().findFragmentByTag("tag").requireView().findViewById(id);
    }

    /** Back on the settings screen, its result handed to the reader. */
    private void back() {
        // Back must finish the screen. Its result code and intent are then passed to the reader as
        // the reply to request, and 3000 ms lets the reader apply them.
        settings.get().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(settings.get().isFinishing());
        shadowOf(reader.get()).receiveResult(request.intent, shadowOf(settings.get()).getResultCode(), shadowOf(settings.get()).getResultIntent());
        TestHost.run(3000);
    }

    /** As a new process would: the settings are read again from where they were stored. */
    private static void forgetSettingsInMemory() throws Exception {
        // Clearing the static singleton field by reflection makes the next getInstance build a new
        // instance. The field name must match the one in ReaderSettingsManager.
        Field instance = ReaderSettingsManager.class.getDeclaredField("mReaderSettingsManager");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The page after the shown one, as the pager holds it. */
    private View nextPage() {
        ViewPager2 pager = reader.get().findViewById(R.id.reader);
        // Finds the next position's fragment by its "f" tag. Its parent view carries the transform
        // the chosen animation sets, so its rotation reveals the animation.
        return (View) reader.get().getSupportFragmentManager().findFragmentByTag("f" + (pager.getCurrentItem() + 1)).requireView().getParent();
    }

    @Test
    public void switchesAreStoredAndReadBackWhenTheReaderOpensAgain() throws Exception {
        openReader();
        openSettings();
        // Each press flips a switch. Keep-awake and volume keys end up off and progress on, so
        // they started the other way.
        press(R.id.isKeepAwakeUsed);
        press(R.id.volumeUsed);
        press(R.id.isProgressEnabled);
        assertFalse(((Checkable) settings.get().findViewById(R.id.isKeepAwakeUsed)).isChecked());
        assertFalse(((Checkable) settings.get().findViewById(R.id.isVolumeUsed)).isChecked());
        assertTrue(((Checkable) settings.get().findViewById(R.id.isProgressEnabled)).isChecked());
        back();
        // The reader is torn down fully before the settings are forgotten, so the next reader
        // starts afresh.
        reader.pause().stop().destroy();

        forgetSettingsInMemory();
        openReader();
        // Now the window has no keep-screen-on flag, a volume key is not consumed by onKeyDown,
        // and the progress bar shows progress.
        assertEquals(0, reader.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertFalse(reader.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(((ReaderProgressBar) reader.get().findViewById(R.id.fragment_reader_ixtaraProgressBar)).isShowProgress());
    }

    @Test
    public void aChosenAnimationTurnsTheReadersPages() throws Exception {
        openReader();
        // With no animation chosen, the next page is not rotated.
        assertEquals(0f, nextPage().getRotation(), 0);
        openSettings();
        press(R.id.reader_animation);
        dialog(R.id.animation_rotate_down).performClick();
        back();
        // The rotate-down choice leaves the waiting next page at -18 degrees.
        assertEquals(-18f, nextPage().getRotation(), 0.01);

        openSettings();
        press(R.id.reader_animation);
        dialog(R.id.animation_none).performClick();
        back();
        assertEquals(0f, nextPage().getRotation(), 0);
    }

    @Test
    public void eachDialogShowsTheStoredChoiceAndStoresAConfirmedOne() {
        // Built without a reader; the stored values are read straight from the settings manager.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        ReaderSettingsManager stored = ReaderSettingsManager.getInstance(settings.get());

        press(R.id.page_number);
        // The stored defaults show as pages, a 10 s skip and no animation.
        assertTrue(((Checkable) dialog(R.id.pages)).isChecked());
        dialog(R.id.percentage).performClick();
        dialog(R.id.confirm).performClick();
        assertEquals(ReaderSettingsManager.PERCENTAGE, stored.getPagesOptions());
        press(R.id.page_number);
        assertTrue(((Checkable) dialog(R.id.percentage)).isChecked());
        dialog(R.id.pages).performClick();
        // Cancel leaves the stored choice unchanged, even though another option was clicked.
        dialog(R.id.cancel).performClick();
        assertEquals(ReaderSettingsManager.PERCENTAGE, stored.getPagesOptions());
        TestHost.run(200);

        press(R.id.player_skip_time);
        assertTrue(((Checkable) dialog(R.id.sec_10)).isChecked());
        dialog(R.id.sec_30).performClick();
        dialog(R.id.confirm).performClick();
        // The skip time is stored in milliseconds: 30 s is 30_000.
        assertEquals(30_000, stored.getSkipTime());
        TestHost.run(200);
        press(R.id.player_skip_time);
        assertTrue(((Checkable) dialog(R.id.sec_30)).isChecked());
        dialog(R.id.confirm).performClick();
        TestHost.run(200);

        press(R.id.reader_animation);
        assertTrue(dialog(R.id.animation_none).isSelected());
        // Animation choices are stored on the click itself, with no confirm, and are marked as
        // selected rather than checked.
        dialog(R.id.animation_cube_out).performClick();
        assertEquals(ReaderAnimation.ANIMATION_CUBE_OUT, stored.getAnimation());
        TestHost.run(200);
        press(R.id.reader_animation);
        assertTrue(dialog(R.id.animation_cube_out).isSelected());
        assertFalse(dialog(R.id.animation_none).isSelected());
    }

    @Test
    public void theVolumeKeysTurnToTheNextPageAndBack() throws Exception {
        openReader();
        ViewPager2 pager = reader.get().findViewById(R.id.reader);
        int first = pager.getCurrentItem();
        // onKeyDown returns true when the key turned a page; the pager moves by one item in each
        // direction.
        assertTrue(reader.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        TestHost.run(400);
        assertEquals(first + 1, pager.getCurrentItem());
        assertEquals("onPositionChanged 600", TestHost.calls().get(TestHost.calls().size() - 1));
        assertTrue(reader.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        TestHost.run(400);
        assertEquals(first, pager.getCurrentItem());
    }

    @Test
    public void aPercentageChosenForPageNumbersShowsInTheFooter() throws Exception {
        openReader();
        openSettings();
        press(R.id.page_number);
        dialog(R.id.percentage).performClick();
        dialog(R.id.confirm).performClick();
        back();
        TextView footer = reader.get().findViewById(R.id.page_number_tv);
        // On this book's first page, the percentage option shows 0% and the pages option shows
        // Page 1 of 8.
        assertEquals("0%", footer.getText().toString());

        openSettings();
        press(R.id.page_number);
        dialog(R.id.pages).performClick();
        dialog(R.id.confirm).performClick();
        back();
        assertEquals("Page 1 of 8", footer.getText().toString());
    }

    @Test
    public void aRecreatedSettingsScreenHoldsOneSettingsList() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings.recreate();
        settings.recreate();
        // Recreating twice still leaves a single fragment, so the screen does not add another
        // settings list when restored.
        assertEquals(1, settings.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void upAfterAChangeTellsTheCallerSettingsChanged() throws Exception {
        openReader();
        // ReaderActivity opened with TYPE_SETTINGS shows the settings itself; the copied intent
        // keeps the reader's other extras.
        Intent intent = new Intent(reader.get().getIntent()).putExtra(ReaderActivity.EXTRA_TYPE, ReaderActivity.TYPE_SETTINGS);
        ReaderActivity screen = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        screen.findViewById(R.id.keepAwake).performClick();
        // The home item is the up action. After a change, it finishes the screen with RESULT_OK.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
