package co.ixtara.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import co.ixtara.reader.R;
import co.ixtara.reader.ReaderActivity;
import co.ixtara.reader.TestBooks;
import co.ixtara.reader.TestHost;
import co.ixtara.reader.example.HostRunner;
import co.ixtara.reader.example.PhoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;

/** JOBS.md 4 and 5: reading a text book opened from the example host, and what the host hears. */
@RunWith(HostRunner.class)
@Config(application = PhoneApp.class)
public class EpubFragmentTest {
    private ActivityController<ReaderActivity> reader;

    private void open(String language) throws IOException {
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
        ViewGroup pages = (ViewGroup) ((ViewGroup) view(R.id.reader)).getChildAt(0);
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (pages.getChildAt(i).getLeft() == 0) return pages.getChildAt(i).findViewById(R.id.page_mainTextView);
        }
        throw new AssertionError("no page on screen");
    }

    private void turn(int by) {
        ViewPager2 pager = view(R.id.reader);
        pager.setCurrentItem(pager.getCurrentItem() + by);
        TestHost.run(500);
    }

    @Test
    public void arabicBookPagesRightToLeftAcrossTheChapterAndBack() throws Exception {
        open("ar");
        assertEquals(View.LAYOUT_DIRECTION_RTL, view(R.id.reader).getLayoutDirection());
        assertTrue(page().getText().toString().startsWith("الفصل الأول"));
        assertEquals("الفصل الأول", text(R.id.toc_text));
        for (int i = 0; i < 10 && text(R.id.toc_text).equals("الفصل الأول"); i++) {
            turn(1);
        }
        assertEquals("الفصل الثاني", text(R.id.toc_text));
        assertTrue(page().getText().toString().startsWith("الفصل الثاني"));
        turn(-1);
        assertEquals("الفصل الأول", text(R.id.toc_text));
        assertTrue(TestHost.calls().toString(), TestHost.calls().contains("onPositionChanged 0"));
    }
}
