/*
 * Drives the reader end to end under Robolectric from the example host. Each test opens a book,
 * dispatches synthetic touches and clicks on the page, the footer buttons, the tab screens and the
 * search screen. It then checks what the host listener received, which activity was started and
 * which spans the page text carries. The helpers chain together: open or TestHost.open yields a
 * controller, page finds the fragment now shown, and touch and select place the finger. tabs,
 * searchScreen and opened build the screen the reader started for a result, and choose hands that
 * screen's result back to the reader. indexed writes a search index into a book so the search
 * screen has hits to list.
 */
package co.ixtara.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import co.ixtara.reader.R;
import co.ixtara.reader.ReaderActivity;
import co.ixtara.reader.TabsActivity;
import co.ixtara.reader.TestBooks;
import co.ixtara.reader.TestHost;
import co.ixtara.reader.adapters.TabsPagerAdapter;
import co.ixtara.reader.api.IxtaraFileInfo;
import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.api.ReaderBuilder;
import co.ixtara.reader.book.BookManager;
import co.ixtara.reader.data.IxtaraChapter;
import co.ixtara.reader.example.ExampleHostActivity;
import co.ixtara.reader.example.HostListener;
import co.ixtara.reader.example.HostRunner;
import co.ixtara.reader.example.PhoneApp;
import co.ixtara.reader.spans.MutableBackgroundColorSpan;
import co.ixtara.reader.util.ArabicSearch;
import co.ixtara.reader.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * From the example host: marks on a page, the table of contents, the notes list, the
 * book search, the web lookup and the image viewer.
 */
@RunWith(HostRunner.class)
@Config(application = PhoneApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarksAndSearchTest {
    /**
     * Header text that chapterShown reports once the second chapter is on screen; the notes tab
     * also lists it as a row.
     */
    private static final String CHAPTER_2 = "الفصل الثاني";

    /** The host's listener, keeping each list it is handed as "type/colour[/note]" items. */
    static class Recorder extends HostListener {
        /**
         * Static, so the Recorder the reader calls and the test read one shared list; open clears
         * it, and each sync appends one string, so the list's order is the order of syncs.
         */
        static final List<String> synced = new ArrayList<>();

        @Override
        public void onSyncNotesAndMarks(List<NotesAndMarks> notesAndMarks) {
            super.onSyncNotesAndMarks(notesAndMarks);
            List<String> items = new ArrayList<>();
            for (NotesAndMarks n : notesAndMarks) {
                // Only the note type gets its display text appended; the assertions below show
                // notes print as type 0, so a note of colour 3 reading n1 is recorded as 0/3/n1
                // and a bookmark as 1/0.
                items.add(n.getType() + "/" + n.getColor() + (n.getType() == NotesAndMarks.TYPE_NOTE ? "/" + n.getDisplayText() : ""));
            }
            // The list's toString gives the bracketed form, e.g. [1/0, 2/0], and a sync of an
            // empty list records [].
            synced.add(items.toString());
        }
    }

    private static File book() throws Exception {
        // Each call writes a fresh temporary zip, so tests never share a book file.
        return TestBooks.twoChapters("ar").write(File.createTempFile("book", ".zip"));
    }

    /** The host saves the book, then opens it through ReaderBuilder with these notes and a Recorder. */
    private static ActivityController<ReaderActivity> open(File book, List<NotesAndMarks> notes) {
        // The id 3 put here is the one ReaderBuilder is given below.
        Intent save = new Intent(RuntimeEnvironment.getApplication(), ExampleHostActivity.class)
                .putExtra(ExampleHostActivity.EXTRA_BOOK_FILE, book.getPath()).putExtra(ExampleHostActivity.EXTRA_BOOK_ID, 3);
        Activity host = Robolectric.buildActivity(ExampleHostActivity.class, save).setup().get();
        // Takes off the queue any activity the host started while being set up, so the next
        // started activity read below is the one build() launches.
        shadowOf(host).getNextStartedActivity();
        // Cleared after the host is set up but before the reader is built, so only syncs from this
        // reader are recorded.
        Recorder.synced.clear();
        new ReaderBuilder(host, 3).setNotesAndMarks(notes).setPercentageView(0.5f).setReaderListener(new Recorder()).build();
        // The reader is built from the very intent the builder started, then taken through setup.
        ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        TestHost.run(3000);
        return reader;
    }

    private static View page(ActivityController<ReaderActivity> reader) {
        // FragmentStateAdapter tags each page fragment "f" plus its item id; this finds the
        // current page only while item ids equal positions, and requireView throws if that page
        // has no view.
        ViewPager2 pager = TestHost.fragment(reader).requireView().findViewById(R.id.reader);
        return reader.get().getSupportFragmentManager().findFragmentByTag("f" + pager.getCurrentItem()).requireView();
    }

    /** Puts a finger on the page where the magnifier, 10dp left of it, sits over the middle of these words. */
    private static void touch(View page, int action, String words) {
        TextView text = page.findViewById(R.id.page_mainTextView);
        // Only the first occurrence of the words is used, so the finger lands on that one.
        int start = text.getText().toString().indexOf(words);
        Layout l = text.getLayout();
        int line = l.getLineForOffset(start);
        // Midpoint of the start and end offsets, which works in either text direction, moved into
        // the page's coordinates by the view's left and then 10dp further; e.g. words from 100 to
        // 140 px, left 16 and density 2 give x = 120 + 16 + 20 = 156.
        float x = (l.getPrimaryHorizontal(start) + l.getPrimaryHorizontal(start + words.length())) / 2
                + text.getLeft() + 10 * page.getResources().getDisplayMetrics().density;
        // Vertical centre of the words' line, shifted by the view's top.
        float y = (l.getLineTop(line) + l.getLineBottom(line)) / 2f + text.getTop();
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same here; how long the finger is held comes from the
        // TestHost.run calls the callers make between down and up.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void writeNote(FragmentActivity reader, String expected, String text) {
        // Lets the note dialog appear before it is looked up by its fragment tag.
        TestHost.run(100);
        View dialog = reader.getSupportFragmentManager().findFragmentByTag("addNote").requireView();
        EditText edit = dialog.findViewById(R.id.edit_text);
        // The dialog must open with the note's current text: empty for a new note, the saved text
        // when reopened.
        assertEquals(expected, edit.getText().toString());
        edit.setText(text);
        dialog.findViewById(R.id.positive_button).performClick();
    }

    /** Shows the screen the reader just opened for a result. */
    private static <T extends Activity> T opened(ActivityController<ReaderActivity> reader, Class<T> type) {
        // peek leaves the request queued, so choose can still take it with
        // getNextStartedActivityForResult and deliver the result.
        T screen = Robolectric.buildActivity(type, shadowOf(reader.get()).peekNextStartedActivityForResult().intent).setup().get();
        TestHost.run(200);
        return screen;
    }

    private static TabsActivity tabs(ActivityController<ReaderActivity> reader, int view) {
        TestHost.fragment(reader).requireView().findViewById(view).performClick();
        return opened(reader, TabsActivity.class);
    }

    private static ListView list(TabsActivity tabs, int id) {
        ViewPager pager = tabs.findViewById(R.id.pager);
        // The tabs' adapter hands back the fragment of the page showing, and the list is looked up
        // in that fragment's view.
        return ((TabsPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).requireView().findViewById(id);
    }

    /** Taps a row; when the screen closes, its result goes back to the reader. */
    private static void choose(ActivityController<ReaderActivity> reader, Activity screen, ListView list, int row) {
        // getChildAt counts only visible rows, so the adapter position is shifted by the first
        // visible one; e.g. row 39 with 30 rows scrolled off is child 9.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
        // A row that doesn't finish the screen, such as a chapter header in the notes list, leaves
        // no result to deliver.
        if (!screen.isFinishing()) return;
        ShadowActivity shadow = shadowOf(reader.get());
        // Pairs the reader's for-result request with the screen's result code and data, as the
        // system would on return.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        TestHost.run(500);
    }

    /** A long press on the word, let go there: the word is highlighted and its menu opens. */
    private static void select(View page, String word) {
        // The 600 run between down and up is what makes the press long; letting go at the same
        // place keeps the selection to that word.
        touch(page, MotionEvent.ACTION_DOWN, word);
        TestHost.run(600);
        touch(page, MotionEvent.ACTION_UP, word);
    }

    /**
     * The book with its search index: each word of its text at its book offset, under its
     * normalised form, in the index file its first letter picks.
     */
    private static File indexed(TestBooks book, int version) throws Exception {
        // The book is written once without an index to read its info, table of contents and
        // chapter text, then rewritten to the same file with the index added.
        File file = book.write(File.createTempFile("book", ".zip"));
        IxtaraFileInfo info = BookManager.getBookInfo(file.getPath());
        IxtaraChapter[] toc = BookManager.getBookTableOfContent(file.getPath());
        JSONObject[] index = {new JSONObject(), new JSONObject()};
        // Chapters are read by number from 1, while toc is indexed from 0.
        for (int c = 0; c < toc.length; c++) {
            // Words are runs of non-space characters, so punctuation stays attached, e.g. a final
            // "morning." is one word before normalising.
            Matcher word = Pattern.compile("\\S+").matcher(BookManager.getChapterByNumberV6(file.getPath(), c + 1));
            while (word.find()) {
                String key = ArabicSearch.normalizeArabicWord(word.group(), version);
                // Words that normalise to nothing are left out of the index.
                if (key.isEmpty()) continue;
                char split = info.isArabic ? ArabicSearch.INDEX_SPLIT : ArabicSearch.ENGLISH_INDEX_SPLIT;
                // Keys whose first character is above the split character go to index1; the rest,
                // including one equal to it, go to index2.
                JSONObject entry = index[key.charAt(0) > split ? 0 : 1];
                // Each key maps to an array of book offsets, the chapter's offset plus the word's
                // start in the chapter text, appended in reading order so a repeated word keeps
                // every position; e.g. a word at 12 in a chapter starting at 500 is stored as 512.
                entry.put(key, (entry.has(key) ? entry.getJSONArray(key) : new JSONArray()).put(toc[c].offset + word.start()));
            }
        }
        // English books always use en_, Arabic books use ar_ from version 6 and no prefix before
        // it, so a version 5 Arabic book gets Index/index1.json.
        String prefix = !info.isArabic ? "en_" : version >= 6 ? "ar_" : "";
        // The version the keys were normalised with is also recorded as formatVersion in the book
        // info.
        return book.info(info.getJsonObject().put("formatVersion", version).toString())
                .plain("Index/" + prefix + "index1.json", index[0].toString())
                .plain("Index/" + prefix + "index2.json", index[1].toString()).write(file);
    }

    /** The search screen the footer's search button opens. */
    private static ReaderActivity searchScreen(ActivityController<ReaderActivity> reader) {
        TestHost.fragment(reader).requireView().findViewById(R.id.search).performClick();
        return opened(reader, ReaderActivity.class);
    }

    /** Types the query in the search screen and submits it; returns the list of hits. */
    private static ListView search(ReaderActivity screen, String query) {
        // The results list is whichever ListFragment sits in fragmentContainer; the cast throws if
        // another fragment is there.
        ListFragment results = (ListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        ((SearchView) results.requireView().findViewById(R.id.search_bar)).setQuery(query, true);
        // Gives the submitted search time to fill the list before it is handed back.
        TestHost.run(1000);
        return results.getListView();
    }

    /** The words shown red in a hit's preview. */
    private static Set<String> red(ListView hits, int row) {
        // Builds a fresh row view from the adapter, so rows not on screen can be checked too.
        TextView preview = hits.getAdapter().getView(row, null, hits).findViewById(R.id.search_result);
        Spanned text = (Spanned) preview.getText();
        // A TreeSet sorts the words and folds repeats, so a word coloured twice counts once.
        Set<String> words = new TreeSet<>();
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            words.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        }
        return words;
    }

    /** The word that blinks on the page shown. */
    private static String blinking(ActivityController<ReaderActivity> reader) {
        Spanned text = (Spanned) ((TextView) page(reader).findViewById(R.id.page_mainTextView)).getText();
        MutableBackgroundColorSpan[] spans = text.getSpans(0, text.length(), MutableBackgroundColorSpan.class);
        // Only the first MutableBackgroundColorSpan is read; null means nothing blinks on that
        // page.
        return spans.length == 0 ? null : text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString();
    }

    /** Selects the word, presses the menu's search button and picks one of its items. */
    private static void lookUp(View page, String word, int item) {
        select(page, word);
        page.findViewById(R.id.context_menu_searchButton).performClick();
        // Items as the tests use them: 0 searches the book, 1 goes to Wikipedia, 2 to the web
        // search.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        TestHost.run(100);
    }

    private static float scale(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        // MSCALE_X of the image matrix is the horizontal zoom; the tests compare it before and
        // after a double tap.
        return values[Matrix.MSCALE_X];
    }

    private static String chapterShown(ActivityController<ReaderActivity> reader) {
        // The footer's toc_text shows the chapter name of the current position.
        return ((TextView) TestHost.fragment(reader).requireView().findViewById(R.id.toc_text)).getText().toString();
    }

    @Test
    public void bookmarkHighlightNoteAndDeletionReachTheHost() throws Exception {
        ActivityController<ReaderActivity> reader = open(book(), null);
        View bookmark = TestHost.fragment(reader).requireView().findViewById(R.id.ab_bookmark);
        // Bookmarks the current page first, which syncs [1/0].
        bookmark.performClick();
        View page = page(reader);
        // A long press on one word and a move to another selects the words between them, which
        // arrives as a highlight of type 2.
        touch(page, MotionEvent.ACTION_DOWN, "يقرؤون");
        TestHost.run(600);
        touch(page, MotionEvent.ACTION_MOVE, "الكتب");
        touch(page, MotionEvent.ACTION_UP, "الكتب");
        assertEquals(View.VISIBLE, page.findViewById(R.id.page_context_menu).getVisibility());
        // Each colour change syncs again: orange records colour 1, then green colour 3.
        page.findViewById(R.id.context_menu_colorOrangeButton).performClick();
        page.findViewById(R.id.context_menu_colorGreenButton).performClick();
        // Adding a note turns the highlight into a note of the same colour, type 0.
        page.findViewById(R.id.context_menu_addNoteButton).performClick();
        writeNote(reader.get(), "", "n1");
        // the note's icon in the margin opens it again
        ViewGroup margin = page.findViewById(R.id.page_noteHolderRelativeLayout);
        margin.getChildAt(0).performClick();
        writeNote(reader.get(), "n1", "n2");
        // Touching the marked words again gives the menu whose delete button removes the note,
        // syncing [1/0].
        touch(page, MotionEvent.ACTION_DOWN, "الكتب");
        touch(page, MotionEvent.ACTION_UP, "الكتب");
        page.findViewById(R.id.context_menu_deleteMarkButton).performClick();
        // Pressing the bookmark button a second time removes the bookmark, leaving an empty sync.
        bookmark.performClick();

        assertEquals(Arrays.asList("[1/0]", "[1/0, 2/0]", "[1/0, 2/1]", "[1/0, 2/3]", "[1/0, 0/3/n1]", "[1/0, 0/3/n2]",
                "[1/0]", "[]"), Recorder.synced);
    }

    @Test
    public void contentsTabListsEachChapterAtItsPageAndJumpsThereAndBackKeepingTheMarks() throws Exception {
        File book = book();
        ActivityController<ReaderActivity> reader = open(book, null);
        // The selection made before leaving must still be a highlight after the round trip.
        select(page(reader), "يقرؤون");
        TabsActivity tabs = tabs(reader, R.id.toc_text);
        // The screen opened from toc_text starts on its second tab, index 1.
        assertEquals(1, ((ViewPager) tabs.findViewById(R.id.pager)).getCurrentItem());
        ListView chapters = list(tabs, android.R.id.list);
        // The location column shows printed page numbers: chapter one on page 1, chapter two on
        // page 5.
        assertEquals("1", ((TextView) chapters.getChildAt(0).findViewById(R.id.table_of_content_chapter_location)).getText());
        assertEquals("5", ((TextView) chapters.getChildAt(1).findViewById(R.id.table_of_content_chapter_location)).getText());
        choose(reader, tabs, chapters, 1);
        assertEquals(CHAPTER_2, chapterShown(reader));
        // The host is told the new position as the second chapter's book offset.
        assertTrue(TestHost.calls().contains("onPositionChanged " + BookManager.getBookTableOfContent(book.getPath())[1].offset));

        tabs = tabs(reader, R.id.toc_text);
        // Row 0 goes back to chapter one before the bookmark is added.
        choose(reader, tabs, list(tabs, android.R.id.list), 0);
        TestHost.fragment(reader).requireView().findViewById(R.id.ab_bookmark).performClick();
        // The latest sync still holds the highlight from the selection, then the new bookmark.
        assertEquals("[2/0, 1/0]", Recorder.synced.get(Recorder.synced.size() - 1));
    }

    @Test
    public void notesGivenToTheReaderShowOnTheirPageAndInTheNotesTab() throws Exception {
        File book = book();
        // Book offset where the second chapter starts, used for its pinned header and bookmark.
        int chapter2 = BookManager.getBookTableOfContent(book.getPath())[1].offset;
        // The note covers offsets 60 to 72 of chapter one and is yellow, which the sync below
        // records as colour 2; the list is mutable so marks can be added to it.
        List<NotesAndMarks> notes = new ArrayList<>(Arrays.asList(
                new NotesAndMarks(0, 0, NotesAndMarks.TYPE_VIEW_PINNED, "الفصل الأول", 0, 0),
                new NotesAndMarks(60, 72, NotesAndMarks.TYPE_NOTE, "n1", NotesAndMarks.HIGHLIGHT_COLOR_YELLOW_INDEX, 0),
                new NotesAndMarks(chapter2, chapter2, NotesAndMarks.TYPE_VIEW_PINNED, CHAPTER_2, 0, 0),
                new NotesAndMarks(chapter2, chapter2, NotesAndMarks.TYPE_BOOKMARK, "b", 0, 0)));
        ActivityController<ReaderActivity> reader = open(book, notes);
        ViewGroup margin = page(reader).findViewById(R.id.page_noteHolderRelativeLayout);
        // Each note icon in the margin carries its NotesAndMarks as its tag.
        assertEquals("n1", ((NotesAndMarks) margin.getChildAt(0).getTag()).getDisplayText());
        // a bookmark on chapter 1's first page leaves its host-given header in place
        TestHost.fragment(reader).requireView().findViewById(R.id.ab_bookmark).performClick();
        // Sync order is the four marks given, then the new bookmark 1/0.
        assertEquals("[3/0, 0/2/n1, 3/0, 1/0, 1/0]", Recorder.synced.get(Recorder.synced.size() - 1));

        TabsActivity tabs = tabs(reader, R.id.action_notes_and_marks);
        ListView list = list(tabs, R.id.notes_list);
        String[] rows = new String[list.getChildCount()];
        for (int i = 0; i < rows.length; i++) {
            View row = list.getChildAt(i);
            TextView header = row.findViewById(R.id.notes_bookmarks_header_text);
            // A row reads as its header and a colon when the header shows, else just its detail.
            rows[i] = (header.getVisibility() == View.VISIBLE ? header.getText() + ": " : "")
                    + ((TextView) row.findViewById(R.id.notes_bookmarks_detail_text)).getText();
        }
        // The first four rows keep the order the marks were given in.
        assertEquals("[الفصل الأول, Note: n1, الفصل الثاني, Bookmark: b]", Arrays.toString(Arrays.copyOf(rows, 4)));
        // The fifth row is the bookmark just added, whose text starts with chapter one's name.
        assertTrue(rows[4], rows[4].startsWith("Bookmark: الفصل الأول"));
        // Row 2 is chapter two's header; choosing it doesn't finish the screen, so no result goes
        // back.
        choose(reader, tabs, list, 2);
        assertFalse(tabs.isFinishing());
        choose(reader, tabs, list, 3);
        assertEquals(CHAPTER_2, chapterShown(reader));
        assertTrue(TestHost.calls().contains("onPositionChanged " + chapter2));
    }

    @Test
    public void footerSearchListsTheHitsOfOneAndTwoWordsAndJumpsToEach() throws Exception {
        ActivityController<ReaderActivity> reader = TestHost.open(indexed(TestBooks.twoChapters("ar"), 6), 5);
        View footerSearch = TestHost.fragment(reader).requireView().findViewById(R.id.search);
        footerSearch.performClick();
        ReaderActivity screen = opened(reader, ReaderActivity.class);
        ListView hits = search(screen, "الكتب");
        // Forty hits for the word across both chapters; the last, row 39, lies in chapter two.
        assertEquals(40, hits.getCount());
        assertEquals(Collections.singleton("الكتب"), red(hits, 39));
        choose(reader, screen, hits, 39);
        assertEquals(CHAPTER_2, chapterShown(reader));
        // a hit blinks
        assertNotNull(blinking(reader));

        footerSearch.performClick();
        screen = opened(reader, ReaderActivity.class);
        // A two-word query still lists 40 rows, and the first row's preview colours both words,
        // one keeping its full stop.
        hits = search(screen, "الكتب الصباح");
        assertEquals(40, hits.getCount());
        assertEquals(new TreeSet<>(Arrays.asList("الصباح.", "الكتب")), red(hits, 0));
        choose(reader, screen, hits, 0);
        // Row 0 of these hits lies in chapter one.
        assertEquals("الفصل الأول", chapterShown(reader));
    }

    @Test
    public void searchScreenRefusesAShortQueryAndKeepsASingleHit() throws Exception {
        ActivityController<ReaderActivity> reader = TestHost.open(indexed(TestBooks.twoChapters("ar"), 6), 5);
        ReaderActivity screen = searchScreen(reader);
        // A two-letter query is refused with a toast and lists nothing.
        ListView hits = search(screen, "في");
        assertEquals(screen.getString(R.string.short_query), ShadowToast.getTextOfLatestToast());
        assertEquals(0, hits.getCount());
        // one word of the two has a single hit, the other none
        hits = search(screen, "الأول غائبة");
        assertEquals(1, hits.getCount());
        assertEquals(Collections.singleton("الأول"), red(hits, 0));
    }

    @Test
    public void selectionLooksAnArabicWordUpInArabicWikipedia() throws Exception {
        ActivityController<ReaderActivity> reader = TestHost.open(book(), 6);
        // Item 1 for an Arabic word opens Arabic Wikipedia with the word URI-encoded.
        lookUp(page(reader), "المدينة", 1);
        Intent browser = shadowOf(reader.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://ar.wikipedia.org/w/index.php?search=" + Uri.encode("المدينة"), browser.getDataString());
        // a one-word selection is dropped once its menu is used
        List<String> calls = TestHost.calls();
        assertEquals("onSyncNotesAndMarks 0", calls.get(calls.size() - 1));
    }

    @Test
    public void englishSelectionGoesToEnglishWikipediaTheWebOrTheBookSearch() throws Exception {
        ActivityController<ReaderActivity> reader = TestHost.open(indexed(TestBooks.twoChapters("en"), 5), 7);
        View page = page(reader);
        // The same selection is looked up three ways, each lookUp selecting the word anew.
        lookUp(page, "evening", 1);
        assertEquals("http://en.wikipedia.org/w/index.php?search=evening", shadowOf(reader.get()).getNextStartedActivity().getDataString());
        lookUp(page, "evening", 2);
        assertEquals("https://www.google.com/search?q=evening", shadowOf(reader.get()).getNextStartedActivity().getDataString());
        lookUp(page, "evening", 0);
        ReaderActivity screen = opened(reader, ReaderActivity.class);
        // Item 0 opens the search screen already searching for the word, so no query is typed.
        TestHost.run(1000);
        ListView hits = ((ListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)).getListView();
        assertEquals(40, hits.getCount());
        // Row 30 is in chapter two, and the hit's word blinks after the jump.
        choose(reader, screen, hits, 30);
        assertEquals("Chapter two", chapterShown(reader));
        assertEquals("evening", blinking(reader));
    }

    @Test
    public void imageOpensFullScreenZoomsAndCloses() throws Exception {
        ActivityController<ReaderActivity> reader = TestHost.open(book(), 8);
        View page = page(reader);
        // U+FFFC is the object replacement character that marks the image's place in the text, so
        // the long press lands on it.
        touch(page, MotionEvent.ACTION_DOWN, "\uFFFC");
        TestHost.run(600);
        touch(page, MotionEvent.ACTION_UP, "\uFFFC");
        TestHost.run(500);
        DialogFragment viewer = (DialogFragment) reader.get().getSupportFragmentManager().findFragmentByTag("image_dialog_tag");
        ImageView image = viewer.requireView().findViewById(R.id.view_image_touchImageView);
        // The viewer shows the bitmap at its full width of 64 px.
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        float fitted = scale(image);
        long t = SystemClock.uptimeMillis();
        float x = image.getWidth() / 2f, y = image.getHeight() / 2f;
        // Two 10 ms taps 100 ms apart at the centre make a double tap.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 110, MotionEvent.ACTION_UP, x, y, 0));
        // A double tap zooms to 2.5 times the fitted scale, e.g. fitted 0.8 gives 2.0.
        assertEquals(2.5f * fitted, scale(image), 0.01f);
        viewer.requireView().findViewById(R.id.view_image_closeButton).performClick();
        TestHost.run(100);
        assertNull(reader.get().getSupportFragmentManager().findFragmentByTag("image_dialog_tag"));
    }

    @Test
    public void aMissingImageShowsTheErrorAndCloses() throws Exception {
        ActivityController<ReaderActivity> reader = TestHost.open(book(), 9);
        // Opens the viewer directly on an image path the book doesn't hold.
        ViewImageFragment.newInstance("Images/missing.png", Util.getBookPath(reader.get(), 9))
                .show(reader.get().getSupportFragmentManager(), "viewer");
        TestHost.run(500);
        assertEquals(reader.get().getString(R.string.error_loading_image), ShadowToast.getTextOfLatestToast());
        // After the error toast the viewer has removed itself.
        assertNull(reader.get().getSupportFragmentManager().findFragmentByTag("viewer"));
    }

    @Test
    public void searchScreenFieldBelowTheToolbarTakesATappedQuery() throws Exception {
        ActivityController<ReaderActivity> reader = TestHost.open(indexed(TestBooks.twoChapters("ar"), 6), 5);
        ReaderActivity screen = searchScreen(reader);
        // The search bar's focused child is its text field; focus is cleared so the tap has to
        // bring it back.
        View field = screen.findViewById(R.id.search_bar).findFocus();
        field.clearFocus();
        int[] at = new int[2];
        field.getLocationInWindow(at);
        // Centre of the field in window coordinates, which is what events sent to the decor view
        // use.
        float x = at[0] + field.getWidth() / 2f, y = at[1] + field.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A 50 ms tap through the whole window, so the touch must reach the field below the
        // toolbar.
        screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(field.hasFocus());
        ((TextView) field).setText("الكتب");
        ((TextView) field).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The keyboard's search action runs the same search as submitting the query.
        TestHost.run(1000);
        assertEquals(40, ((ListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)).getListView().getCount());
    }

    @Test
    public void aShortHitEndingAChapterBlinksWhole() throws Exception {
        TestBooks book = TestBooks.twoChapters("en");
        String c1 = BookManager.getChapterByNumberV6(book.write(File.createTempFile("book", ".zip")).getPath(), 1);
        int last = c1.lastIndexOf("morning.");
        // The last "morning." of chapter one, 8 characters, is swapped for "dim" and 5 spaces,
        // also 8, so every later offset stays put.
        book.encrypted("Text/chapter-001.html", c1.substring(0, last) + "dim     " + c1.substring(last + 8));
        // Indexed after the change, so "dim" gets its own entry.
        ActivityController<ReaderActivity> reader = TestHost.open(indexed(book, 5), 10);
        ReaderActivity screen = searchScreen(reader);
        choose(reader, screen, search(screen, "dim"), 0);
        assertEquals("dim", blinking(reader));
    }

    @Test
    public void aSearchWithNoHitsShowsNoRowsOfTheOneBefore() throws Exception {
        ActivityController<ReaderActivity> reader = TestHost.open(indexed(TestBooks.twoChapters("ar"), 6), 5);
        ReaderActivity screen = searchScreen(reader);
        assertEquals(40, search(screen, "الكتب").getCount());
        assertEquals(0, search(screen, "غائبة").getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_hint).getVisibility());
    }

    @Test
    public void aHitOnThePageShownOrItsNeighbourIsShownAndBlinks() throws Exception {
        ActivityController<ReaderActivity> reader = TestHost.open(indexed(TestBooks.twoChapters("en"), 5), 11);
        ViewPager2 pager = TestHost.fragment(reader).requireView().findViewById(R.id.reader);
        int first = pager.getCurrentItem();
        // hits 6 (604, on the second reader page, 581..1359) and 5 (517, on the first) share the printed page 400..800
        pager.setCurrentItem(first + 1);
        TestHost.run(400);
        // Each pair is a hit row and the pager item it must land on, from the second page and then
        // back to the first.
        for (int[] hit : new int[][]{{6, first + 1}, {5, first}}) {
            ReaderActivity screen = searchScreen(reader);
            choose(reader, screen, search(screen, "evening"), hit[0]);
            assertEquals(hit[1], pager.getCurrentItem());
            assertEquals("evening", blinking(reader));
        }
    }

    @Test
    public void anArabicHitOnAnUnjustifiedPageBlinksOnItsWord() throws Exception {
        ActivityController<ReaderActivity> reader = TestHost.open(indexed(TestBooks.twoChapters("ar"), 6), 12);
        ReaderActivity screen = searchScreen(reader);
        // Row 6 of the hits, checked on a page left unjustified.
        choose(reader, screen, search(screen, "المدينة"), 6);
        assertEquals("المدينة", blinking(reader));
    }

    @Test
    public void aSecondHitOnAJustifiedPageIsTheOneThatBlinksAndIsMarked() throws Exception {
        ActivityController<ReaderActivity> reader = TestHost.open(indexed(TestBooks.twoChapters("en"), 5), 15);
        // Switches the page to justified text through the font settings.
        reader.get().findViewById(R.id.ab_font_settings).performClick();
        reader.get().findViewById(R.id.justified).performClick();
        TestHost.run(500);
        // The second search's word must be the one blinking, and afterwards only one blink span is
        // left on the page.
        for (String word : new String[]{"evening", "morning."}) {
            ReaderActivity screen = searchScreen(reader);
            choose(reader, screen, search(screen, word), 0);
            assertEquals(word, blinking(reader));
        }
        Spanned text = (Spanned) ((TextView) page(reader).findViewById(R.id.page_mainTextView)).getText();
        assertEquals(1, text.getSpans(0, text.length(), MutableBackgroundColorSpan.class).length);
    }

    @Test
    public void aNoteKeepsOneMarkWhenItsPageIsJustifiedAgain() throws Exception {
        ActivityController<ReaderActivity> reader = open(book(), new ArrayList<>(Collections.singletonList(
                new NotesAndMarks(60, 72, NotesAndMarks.TYPE_NOTE, "n1", NotesAndMarks.HIGHLIGHT_COLOR_YELLOW_INDEX, 0))));
        reader.get().findViewById(R.id.ab_font_settings).performClick();
        // Justified, unjustified, then justified again; the note's margin icon must stay single
        // each time.
        for (int id : new int[]{R.id.justified, R.id.unjustified, R.id.justified}) {
            reader.get().findViewById(id).performClick();
            TestHost.run(300);
        }
        assertEquals(1, ((ViewGroup) page(reader).findViewById(R.id.page_noteHolderRelativeLayout)).getChildCount());
    }

    @Test
    public void englishPhrasesAndWordsWithAFullStopGoToEnglishWikipedia() throws Exception {
        ActivityController<ReaderActivity> reader = TestHost.open(TestBooks.twoChapters("en").write(File.createTempFile("book", ".zip")), 13);
        View page = page(reader);
        // A word with its full stop goes to Wikipedia with the stop kept.
        lookUp(page, "morning.", 1);
        assertEquals("http://en.wikipedia.org/w/index.php?search=morning.", shadowOf(reader.get()).getNextStartedActivity().getDataString());
        touch(page, MotionEvent.ACTION_DOWN, "read");
        TestHost.run(600);
        touch(page, MotionEvent.ACTION_MOVE, "books");
        touch(page, MotionEvent.ACTION_UP, "books");
        page.findViewById(R.id.context_menu_searchButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // A two-word selection is searched as one phrase; Uri.encode turns the space into %20.
        assertEquals("http://en.wikipedia.org/w/index.php?search=" + Uri.encode("read books"), shadowOf(reader.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void aLongPressOnAnImagesLowerPartOpensIt() throws Exception {
        ActivityController<ReaderActivity> reader = TestHost.open(book(), 14);
        View page = page(reader);
        TextView text = page.findViewById(R.id.page_mainTextView);
        Layout l = text.getLayout();
        int line = l.getLineForOffset(text.getText().toString().indexOf('\uFFFC'));
        // 90% down the image's line, near its lower edge, at the text's horizontal centre.
        float y = text.getTop() + l.getLineTop(line) + 0.9f * (l.getLineBottom(line) - l.getLineTop(line));
        float x = text.getLeft() + text.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        TestHost.run(600);
        // The up comes 600 ms after the down, at the same place, making the press long.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 600, MotionEvent.ACTION_UP, x, y, 0));
        TestHost.run(500);
        assertNotNull(reader.get().getSupportFragmentManager().findFragmentByTag("image_dialog_tag"));
    }
}
