/*
 * Searches one book for a typed query and lists matching passages with the matched words coloured.
 * On submit, a background task loads the table of contents and book info and normalises the query
 * words. It looks each word up in the book index and turns every position into a single-word
 * result. When the query has several words, it merges nearby hits into multi-word results and
 * ranks them. A second background task loads each result's chapter, cuts a preview window around
 * the hit and hands each finished result to the UI thread, where it joins the list the adapter
 * shows. Choosing a result returns its book position to the host activity and closes it.
 */
package co.ixtara.reader.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import co.ixtara.reader.R;
import co.ixtara.reader.api.Font;
import co.ixtara.reader.api.IxtaraFileInfo;
import co.ixtara.reader.book.BookHelper;
import co.ixtara.reader.book.BookManager;
import co.ixtara.reader.data.IxtaraChapter;
import co.ixtara.reader.util.ArabicSearch;
import co.ixtara.reader.util.systemhider.SystemUiHider;

import java.text.BreakIterator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class SearchResultsFragment extends ListFragment {
    private static final String TAG = SearchResultsFragment.class.getSimpleName();
    public static final String EXTRA_PASSWORD = "password";
    public static final String EXTRA_QUERY = "query";
    public static final String EXTRA_BOOK_PATH = "book_path";
    /**
     * Target size in characters of a preview window; whatever the match leaves over is split
     * evenly before and after it.
     */
    public static final int MAX_LENGTH = 160;
    // result preview text selection color
    private static final int TEXT_SELECTION_COLOR = Color.RED;
    // max distance between words in a merge operation
    private static final int MAX_DISTANCE = 160;
    // number of results, anything above this, we ignore, to avoid Out-Of-Memory exceptions
    private static final int MAX_NO_SEARCH_RESULT = 5000;
    // number of words in search query, anything above this, we ignore, to avoid Out-Of-Memory exceptions
    private static final int MAX_NO_LOOKUP_WORDS = 10;
    // The re-ordered and merged search results
    private final List<ResultHolder> mFinalResults = new LinkedList<>();
    /**
     * Query words after normalisation, minus any of two characters or fewer; these drive index
     * lookup and highlighting, are written by the search task and read later by the preview task.
     */
    private final List<String> mNormalizedWords = new ArrayList<>();
    /**
     * Raw query words as typed, kept so a preview word can still be highlighted by exact match
     * when its normalised form was dropped.
     */
    private final List<String> mWords = new ArrayList<>();
    /**
     * Chapter table indexed by chapter number minus one; its offsets turn book positions into
     * chapter-relative ones.
     */
    private IxtaraChapter[] mBookTOC;
    private IxtaraFileInfo mBookInfo;
    private String mBookPath;
    private String mBookPassword;
    private SearchResultsAdapter mAdapter;
    private ProgressBar mProgress;
    private TextView mEmptyListHint;
    /**
     * Task that fills previews, kept so onStop can cancel it.
     */
    private AsyncTask<Void, ResultHolder, List<ResultHolder>> mResultResolver;
    /**
     * Set through set() or on submit; a non-empty value makes onCreateView start searching
     * straight away.
     */
    private String mQuery;
    private SearchView mSearchView;
    private SystemUiHider mHider;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_results, container, false);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // The options menu is enabled only when there is an action bar, so the home arrow
            // click reaches onOptionsItemSelected.
            setHasOptionsMenu(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_forward);
        }
        mSearchView = view.findViewById(R.id.search_bar);
        mSearchView.requestFocus();
        mSearchView.setIconified(false);

        // The adapter holds the same list object as mFinalResults, so adding to that list and
        // calling notifyDataSetChanged is enough to show new rows.
        mAdapter = new SearchResultsAdapter(activity, mFinalResults);
        setListAdapter(mAdapter);

        mEmptyListHint = view.findViewById(R.id.empty_hint);
        mProgress = view.findViewById(R.id.searchProgress);
        mProgress.setVisibility(View.GONE);

        // When a hider is set, the system bars stay shown on the search screen.
        if (mHider != null) {
            mHider.show();
            mHider.stopAutoHide();
        }
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Rejects queries whose normalised form is under three characters: it shows a
                // toast, empties the box and returns false so the SearchView's default handling
                // runs.
                String queryNormalized = ArabicSearch.normalizeArabicWord(query);
                if (queryNormalized.length() < 3) {
                    Toast.makeText(getContext(), getString(R.string.short_query), Toast.LENGTH_SHORT).show();
                    mSearchView.setQuery("", false);
                    return false;
                }
                mQuery = query;
                search();
                mSearchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        // Starts a query that was supplied before the view existed, for example through set().
        if (mQuery != null && !mQuery.isEmpty()) {
            search();
        }
        return view;
    }

    /**
     * Clears the shown results and shows an indeterminate spinner, then runs the lookup off the
     * main thread; its onPostExecute starts preview loading, so previews never begin before the
     * word lists and table of contents are filled.
     */
    private void search() {
        mFinalResults.clear();
        mAdapter.notifyDataSetChanged();
        mProgress.setProgress(0);
        mProgress.setIndeterminate(true);
        mProgress.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, List<ResultHolder>>() {
            @Override
            protected List<ResultHolder> doInBackground(Void... params) {
                Log.d(TAG, "doInBackground: called");
                // load data
                mBookTOC = BookManager.getBookTableOfContent(mBookPath);
                mBookInfo = BookManager.getBookInfo(mBookPath);
                // Null tells onPostExecute to show the empty hint, the same as having no matches.
                if (mBookInfo == null || mBookTOC == null) {
                    return null;
                }
                // drop the words of any previous query
                mWords.clear();
                mNormalizedWords.clear();
                // The split runs after trim, so leading spaces do not yield an empty first word.
                String[] queryWords = mQuery.trim().split("\\s+");
                for (String queryWord : queryWords) {
                    mWords.add(queryWord);
                    String normalizedWord = ArabicSearch.normalizeArabicWord(queryWord, mBookInfo.formatVersion);
                    // Words that normalise to two characters or fewer stay in mWords for
                    // highlighting but are never looked up.
                    if (normalizedWord.length() > 2)
                        mNormalizedWords.add(normalizedWord);
                }
                if (mNormalizedWords.size() > MAX_NO_LOOKUP_WORDS) {
                    // trim up to MAX_NO_LOOKUP_WORDS to avoid out-of-memory exceptions
                    mNormalizedWords.subList(MAX_NO_LOOKUP_WORDS, mNormalizedWords.size()).clear();
                }
                List<ResultHolder> searchResults = new LinkedList<>();
                boolean isArabic = mBookInfo.language.equals("ar");
                for (String word : mNormalizedWords) {
                    // One index lookup per normalised word; a missing index or a missing entry
                    // skips that word instead of failing the whole search.
                    HashMap<String, Integer[]> index = BookManager.getBookIndex(word, mBookPath, mBookInfo.formatVersion, isArabic);
                    if (index == null) continue;
                    Integer[] result = index.get(word);
                    if (result == null) continue;
                    // Keeps only the first MAX_NO_SEARCH_RESULT positions of each word before
                    // building holders.
                    if (result.length > MAX_NO_SEARCH_RESULT) {
                        result = Arrays.copyOf(result, MAX_NO_SEARCH_RESULT);
                    }
                    for (Integer position : result) {
                        // Maps a book position to its chapter number through the table of
                        // contents; fillMultiPart later uses that number as a one-based index into
                        // mBookTOC.
                        int chapterNumber = BookHelper.getChapterNumberFromPosition(position, mBookTOC);
                        searchResults.add(new ResultHolder(word, position, chapterNumber));
                    }
                }
                // All holders have one word at this point, so compareTo orders them by start alone
                // and this sort puts them in text order, which merge needs so that neighbours are
                // close in the text.
                Collections.sort(searchResults);
                if (mNormalizedWords.size() > 1) {
                    searchResults = merge(searchResults);
                    // Sorted again because merging creates multi-word holders, which compareTo
                    // ranks ahead of single-word ones, with shorter spans first.
                    Collections.sort(searchResults);
                }
                // subList returns a view, so the removals in filterDuplicate edit this sorted list
                // through it.
                if (searchResults.size() > MAX_NO_SEARCH_RESULT) {
                    searchResults = searchResults.subList(0, MAX_NO_SEARCH_RESULT);
                }
                // Removal only compares neighbours, so it depends on the sort above to bring equal
                // holders next to each other.
                filterDuplicate(searchResults);
                return searchResults;
            }

            @Override
            protected void onPostExecute(List<ResultHolder> results) {
                // Either loading failed or nothing matched; both cases show the empty hint.
                if (results == null || results.size() == 0) {
                    mEmptyListHint.setVisibility(View.VISIBLE);
                    mEmptyListHint.setTypeface(Font.DEFAULT.getTypeface());
                    mProgress.setVisibility(View.GONE);
                } else {
                    mEmptyListHint.setVisibility(View.GONE);
                    // Switches to a determinate bar whose maximum is the result count;
                    // onProgressUpdate advances it by one for each finished preview.
                    mProgress.setIndeterminate(false);
                    mProgress.setMax(results.size());
                    startShowingResults(results);
                }
            }
        }.execute();
    }

    /**
     * Walks the list, remembering the last distinct holder and removing in place any following
     * holder equal to it (same words and positions); for example A, A, B, A becomes A, B, A.
     */
    private void filterDuplicate(List<ResultHolder> searchResults) {
        ListIterator<ResultHolder> iterator = searchResults.listIterator();
        if (!iterator.hasNext()) return;
        ResultHolder holder = iterator.next();
        while (iterator.hasNext()) {
            ResultHolder next = iterator.next();
            if (holder.equals(next)) {
                iterator.remove();
            } else {
                holder = next;
            }
        }
    }

    /**
     * Empties the shown list, then fills previews in the background; each finished holder is
     * published and appended on the main thread, so mFinalResults and the adapter change only
     * there. Results whose chapter cannot be read are skipped, so fewer rows may appear than the
     * bar's maximum.
     */
    @SuppressLint("StaticFieldLeak")
    private void startShowingResults(final List<ResultHolder> results) {
        // prepare final list and setup an async load of partial results as they become available
        mFinalResults.clear();
        mResultResolver = new AsyncTask<Void, ResultHolder, List<ResultHolder>>() {
            @Override
            protected List<ResultHolder> doInBackground(Void... params) {
                for (ResultHolder r : results) {
                    ResultHolder filled = fillMultiPart(r);
                    if (filled == null) continue;
                    publishProgress(filled);
                }
                return mFinalResults;
            }

            @Override
            protected void onProgressUpdate(ResultHolder... values) {
                Collections.addAll(mFinalResults, values);
                mAdapter.notifyDataSetChanged();
                mProgress.incrementProgressBy(values.length);
            }

            @Override
            protected void onPostExecute(List<ResultHolder> results) {
                mProgress.setVisibility(View.GONE);
            }
        }.execute();
    }

    /**
     * Builds a result's preview. It loads the chapter, cuts a window of about MAX_LENGTH
     * characters around the match, trims it to whole words, colours the query words and sets a
     * chapter and page label. It returns null when the chapter cannot be loaded.
     */
    private ResultHolder fillMultiPart(ResultHolder holder) {
        if (holder == null)
            return null;

        // set password
        BookManager.setKey(mBookPassword);

        // get chapter content, then fill previewText & previewLocation to display
        String content = BookManager.getChapterByNumberV6(mBookPath, holder.chapterNumber);
        // A chapter that cannot be read drops this result instead of showing an empty preview.
        if (content == null) {
            return null;
        }
        Log.i(TAG, "fillMultiPart: content length = " + content.length());

        // start building up the preview text
        int chapterOffset = mBookTOC[holder.chapterNumber - 1].offset;

        // next calc num of extra characters needed around holder.start
        int fanOut = (MAX_LENGTH - holder.length) / 2;

        // if this fan starts before the beginning of the book, take that into account
        int windowStart = holder.start - chapterOffset - fanOut;
        // Converts book positions to chapter-relative ones. Example: length 20 gives fanOut 70;
        // with start 1000 and chapter offset 900, windowStart = 30 and windowEnd = 190.
        int windowEnd = holder.start + holder.length - chapterOffset + fanOut;

        // Clamping keeps substring in range; a match near either chapter edge just gets a shorter
        // window on that side.
        if (windowStart < 0)
            windowStart = 0;

        if (windowEnd > content.length())
            windowEnd = content.length();
        // Recorded before cutting: a window that reaches the chapter end already ends on a whole
        // word, so the tail trim below is skipped for it.
        boolean toChapterEnd = windowEnd == content.length();

        // fix spaces then limit content to characters [start - fanout, start + len + fanout]
        content = content.substring(windowStart, windowEnd);
        // Whitespace runs collapse to single spaces here, which the highlight loop relies on when
        // it steps loc by word length plus one.
        content = content.replaceAll("\\s+", " ");

        // make sure we cut exactly at word boundaries
        final BreakIterator bi = BreakIterator.getWordInstance();
        bi.setText(content);
        // Unless the window starts at the chapter start, text before the first word boundary is
        // dropped because the cut may have split a word; the tail after the last boundary is
        // dropped in the same way unless the window reaches the chapter end.
        int first = windowStart == 0 ? 0 : bi.following(0);
        int last = toChapterEnd ? content.length() : bi.preceding(content.length());
        content = content.subSequence(first, last).toString();
        content = content.trim();

        // create display object
        Spannable spannable = new SpannableString(content);

        // set color
        String[] resultWords = content.split("\\s+");
        // loc tracks where the current word should begin, so indexOf finds this occurrence and not
        // an earlier copy of the same word; in "ab cd ab" the second "ab" is searched from index
        // 6.
        int loc = 0;
        for (String w : resultWords) {
            String normalized = ArabicSearch.normalizeArabicWord(w, mBookInfo.formatVersion);
            // A word is coloured when its normalised form is a looked-up word or its raw text
            // equals a typed word, so spelling variants that normalise alike are coloured too.
            if (mNormalizedWords.contains(normalized) || mWords.contains(w)) {
                int i1 = content.indexOf(w, loc);
                spannable.setSpan(new ForegroundColorSpan(TEXT_SELECTION_COLOR), i1, i1 + w.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            loc += w.length() + 1;
        }

        // The label joins the chapter number and the page number with fixed label text;
        // MessageFormat formats the page as a locale number, and the page is -1 when getPageNumber
        // finds none.
        String location = "فصل:" + holder.chapterNumber + " - صفحة:" + MessageFormat.format("{0}", getPageNumber(holder.start));
        holder.setPreviewLocation(location);
        holder.setPreviewText(spannable);
        return holder;
    }

    /**
     * Returns the one-based page whose end position is the first at or after position, found by a
     * linear scan. For example, page ends {500, 1000} put 700 on page 2 and 500 on page 1, while
     * 1200, or a missing page table, gives -1.
     */
    private int getPageNumber(int position) {
        // pageEnds each element holds the position value of the latest page
        int[] pageEnds = BookManager.getBookPages(mBookPath);
        if (pageEnds == null)
            return -1;

        for (int i = 0; i < pageEnds.length; i++) {
            if (position <= pageEnds[i]) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Chains neighbouring results in the same chapter while the next hit is a word not yet in the
     * chain and the combined span stays within MAX_DISTANCE. For example, "abc" at 100 and "defg"
     * at 120 give a holder starting at 100 with length 120 - 100 + 4 = 24. A chain is added each
     * time it grows and again when it ends, so shorter prefixes and repeats stay in the list for
     * filterDuplicate and the ranking to deal with.
     */
    private static List<ResultHolder> merge(List<ResultHolder> searchResults) {
        ResultHolder current = null;
        // the returned list, we make a copy of the input list, to avoid mutating the input.
        List<ResultHolder> merged = new LinkedList<>();
        // the main loop where merging is done
        for (int i = 0; i < searchResults.size() - 1; i++) {
            if (current == null) current = searchResults.get(i);
            ResultHolder next = searchResults.get(i + 1);
            // sanity check: check chapter number first
            if (current.chapterNumber == next.chapterNumber) {
                // Merging stops when the next hit repeats a word already in the chain, so one
                // result holds each query word at most once.
                boolean hasWord = false;
                for (String wCurrent : current.words) {
                    if (next.words[0].equals(wCurrent)) {
                        hasWord = true;
                        break;
                    }
                }
                ResultHolder merger = new ResultHolder(current, next);
                if (!hasWord && merger.length <= MAX_DISTANCE) {
                    merged.add(merger);
                    current = merger;
                } else {
                    merged.add(current);
                    current = null;
                }
            } else {
                merged.add(current);
                current = null;
            }
        }
        // If the loop ended without an open chain, the last input result was never added, which
        // also covers a one-element list; an open chain was already added when it last grew.
        if (current == null && !searchResults.isEmpty()) merged.add(searchResults.get(searchResults.size() - 1));
        return merged;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling stops further previews from being published once the screen is no longer
        // visible.
        if (mResultResolver != null) {
            mResultResolver.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            getActivity().finish();
            return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ResultHolder resultHolder = mFinalResults.get(position);
        // A start of -1 is treated as no position, so the click is ignored.
        if (resultHolder == null || resultHolder.start == -1)
            return;
        Intent i = new Intent();
        // Hands the book position of the result's first word back to the caller under the
        // "search_result_selected" extra.
        i.putExtra("search_result_selected", resultHolder.start);
        getActivity().setResult(Activity.RESULT_OK, i);
        getActivity().finish();
    }

    /**
     * A search hit made of one or more query words in one chapter, with the book position of each
     * word; equality looks only at the words and their positions.
     */
    private static class ResultHolder implements Comparable<ResultHolder> {
        /**
         * starting position of word
         */
        public final int start;

        /**
         * length of the matched text
         */
        public final int length;

        /**
         * chapter number
         */
        public final int chapterNumber;

        /**
         * arrays of words contained in result
         */
        public final String[] words;
        /**
         * Book position of each entry in words, with the same order and count; positions[0] equals
         * start.
         */
        public final int[] positions;
        // these are set once the chapter is loaded
        private Spannable previewText;
        private String previewLocation;
        private static final int BEFORE = -1;
        private static final int EQUAL = 0;
        private static final int AFTER = 1;

        /**
         * Single word result
         *
         * @param word          the word found.
         * @param start         the start position of the word in the text.
         * @param chapterNumber the chapter number that contains this word.
         */
        public ResultHolder(String word, int start, int chapterNumber) {
            this.start = start;
            this.chapterNumber = chapterNumber;
            // A single-word span is just the word's own length.
            this.length = word.length();
            this.words = new String[]{word};
            this.positions = new int[]{start};
        }

        /**
         * An extended result created by merging two results
         *
         * @param current the first result.
         * @param next    the second result.
         */
        public ResultHolder(ResultHolder current, ResultHolder next) {
            // Both holders are taken to be in the same chapter, as merge checks. The length runs
            // from the chain's first position to the end of next's word, so it grows with the gap
            // between hits.
            this.chapterNumber = next.chapterNumber;
            this.start = current.start;
            String word = next.words[0];
            this.length = next.start - current.positions[0] + word.length();
            this.words = Arrays.copyOf(current.words, current.words.length + 1);
            this.words[this.words.length - 1] = word;
            this.positions = Arrays.copyOf(current.positions, current.positions.length + 1);
            this.positions[this.positions.length - 1] = next.start;
        }

        /**
         * We need to override the comparison operator to do the following:
         * - largest number of query words should come first, then smallest distance,
         * then everything else is  an arbitrary order based on location in text.
         *
         * @param another the holder to compare to
         * @return 0, 1, -1 based on required sorting ordered.
         */
        @Override
        public int compareTo(@NonNull ResultHolder another) {
            if (this == another) return EQUAL;

            // otherwise, we sort by number of search results
            if (this.words.length < another.words.length) return AFTER;
            if (this.words.length > another.words.length) return BEFORE;

            if (this.words.length != 1) {
                // by same count, sort by smaller distance between words
                if (this.length < another.length) return BEFORE;
                if (this.length > another.length) return AFTER;
            }

            // same count and same distance, sort by text location
            if (this.start < another.start) return BEFORE;
            if (this.start > another.start) return AFTER;

            return EQUAL;
        }

        public Spannable getPreviewText() {
            return previewText;
        }

        public void setPreviewText(Spannable previewText) {
            this.previewText = previewText;
        }

        public String getPreviewLocation() {
            return previewLocation;
        }

        public void setPreviewLocation(String previewLocation) {
            this.previewLocation = previewLocation;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ResultHolder that = (ResultHolder) o;

            // Preview fields and length are ignored; two holders are equal when they hold the same
            // words at the same positions.
            return Arrays.equals(words, that.words) && Arrays.equals(positions, that.positions);

        }

        @Override
        public int hashCode() {
            int result = Arrays.hashCode(words);
            result = 31 * result + Arrays.hashCode(positions);
            return result;
        }

        @Override
        public String toString() {
            return "start=" + start + ", length=" + length + ", chapterNumber=" + chapterNumber + ", words=" + Arrays.toString(words);
        }
    }

    /**
     * Stores the book path, password and query and returns this for chaining; call it before the
     * view is created so onCreateView can start the search.
     */
    public SearchResultsFragment set(String bookPath, String password, String query) {
        mBookPath = bookPath;
        mBookPassword = password;
        mQuery = query;
        return this;
    }

    /**
     * Shows the shared result list without copying it, so its changes appear after
     * notifyDataSetChanged.
     */
    private static class SearchResultsAdapter extends BaseAdapter {

        private final List<ResultHolder> mResults;
        private final Context mContext;

        public SearchResultsAdapter(Context context, List<ResultHolder> results) {
            mContext = context;
            mResults = results;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ResultHolder item = getItem(position);
            ViewHolder holder;
            // Inflates a row only when no recycled view is offered and caches its two text views
            // in the tag, so recycled rows skip findViewById.
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.search_result_row_list, parent, false);
                holder = new ViewHolder();
                holder.searchResult = convertView.findViewById(R.id.search_result);
                holder.searchLocation = convertView.findViewById(R.id.search_location);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.searchResult.setText(item.getPreviewText());
            holder.searchResult.setTypeface(Font.DEFAULT.getTypeface());
            // Below Ice Cream Sandwich, ellipsizing of the preview text is turned off.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                holder.searchResult.setEllipsize(null);
            }
            holder.searchLocation.setText(item.getPreviewLocation());
            holder.searchLocation.setTypeface(Font.DEFAULT.getTypeface());
            return convertView;
        }

        @Override
        public int getCount() {
            return mResults.size();
        }

        @Override
        public ResultHolder getItem(int position) {
            return mResults.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        static class ViewHolder {
            TextView searchResult;
            TextView searchLocation;
        }
    }
}
