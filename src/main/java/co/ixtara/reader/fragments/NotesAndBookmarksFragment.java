/*
 * Shows a book's notes and bookmarks in a PinnedSectionListView and, when a row that is not of the
 * pinned type is tapped, hands that entry's start offset back to the host activity as the long
 * extra "gotoPosition" with RESULT_OK and finishes the activity. The book path and list come from
 * the arguments set by newInstance and are read in onCreate, or the path comes from setBook when
 * there are no arguments. onCreateView builds the adapter from that list, the path and the book
 * length that BookManager reports. PdfReaderFragment's table-of-contents launcher reads the same
 * "gotoPosition" key.
 */
package co.ixtara.reader.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import co.ixtara.reader.R;
import co.ixtara.reader.adapters.NotesAndBookmarksAdapter;
import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.book.BookManager;
import co.ixtara.reader.widgets.PinnedSectionListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NotesAndBookmarksFragment extends Fragment {
    /**
     * Bundle keys; newInstance writes them and onCreate reads them back, so the two must stay in
     * step.
     */
    private static final String ARG_BOOK_PATH = "path";
    private static final String ARG_NOTES_AND_MARKS = "notes";

    /**
     * Id of the loader that onDestroyView destroys through this fragment's LoaderManager.
     */
    public static final int LOADER_ID = 1;

    private String mBookPath;
    private List<NotesAndMarks> mNotesAndBookmarks;

    /**
     * Sets only the path; if arguments are present, onCreate overwrites it with the argument
     * value.
     */
    public NotesAndBookmarksFragment setBook(String bookPath) {
        mBookPath = bookPath;
        return this;
    }

    public static NotesAndBookmarksFragment newInstance(String bookPath,
                                                        List<NotesAndMarks> notesAndMarks) {
        NotesAndBookmarksFragment fragment = new NotesAndBookmarksFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BOOK_PATH, bookPath);
        // The list is cast to Serializable, so the List implementation passed in must be
        // serializable or this cast throws ClassCastException.
        args.putSerializable(ARG_NOTES_AND_MARKS, (Serializable) notesAndMarks);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields keep their current values, so a list of null becomes an
        // empty list in onCreateView.
        if (getArguments() != null) {
            mBookPath = getArguments().getString(ARG_BOOK_PATH);
            mNotesAndBookmarks =
                    (List<NotesAndMarks>) getArguments().getSerializable(ARG_NOTES_AND_MARKS);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_note_bookmarks, container, false);

        TextView emptyListHint = view.findViewById(R.id.empty_hint);

        // A null or empty list shows the empty hint.
        if (mNotesAndBookmarks == null) {
            mNotesAndBookmarks = new ArrayList<>();
        }
        emptyListHint.setVisibility(mNotesAndBookmarks.isEmpty() ? View.VISIBLE : View.GONE);

        // The adapter gets the list instance itself, so the empty check above and the click
        // handler both see the same entries it displays.
        final NotesAndBookmarksAdapter adapter = new NotesAndBookmarksAdapter(
                getActivity(), mNotesAndBookmarks, BookManager.getBookInfo(mBookPath).length, mBookPath);
        PinnedSectionListView listView = view.findViewById(R.id.notes_list);
        listView.setAdapter(adapter);
        listView.setShadowVisible(true);

        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            // Rows of TYPE_VIEW_PINNED do nothing when tapped.
            if (adapter.getItem(position).getType() == NotesAndMarks.TYPE_VIEW_PINNED) return;

            Intent intent = new Intent();
            if (getActivity() == null)
                return;
            // The offset goes back as a long; PdfReaderFragment casts it to int and treats -1 as
            // missing.
            long offset = mNotesAndBookmarks.get(position).getFromOffset();
            intent.putExtra("gotoPosition", offset);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Destroys loader LOADER_ID whenever the view is torn down, so a new view starts without
        // it.
        LoaderManager.getInstance(NotesAndBookmarksFragment.this).destroyLoader(LOADER_ID);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up button closes the host activity without setting a result.
        if (itemId == android.R.id.home) { // back button
            getActivity().finish();
            return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }
}
