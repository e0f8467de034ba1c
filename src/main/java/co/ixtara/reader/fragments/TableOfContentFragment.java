/*
 * Lists a book's chapters and returns the chosen chapter's book offset to the host activity, which
 * is then finished. The table of contents and book info are loaded when the view is created. In
 * player mode only chapters with an audio URL are listed, and each keeps its index in the full
 * table so a click can be mapped back. setBook must be called before the view is created.
 */
package co.ixtara.reader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import co.ixtara.reader.R;
import co.ixtara.reader.adapters.TableOfContentAdapter;
import co.ixtara.reader.api.Font;
import co.ixtara.reader.api.IxtaraFileInfo;
import co.ixtara.reader.book.BookManager;
import co.ixtara.reader.data.IxtaraChapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TableOfContentFragment extends ListFragment {
    private IxtaraChapter[] mTableOfContent;
    private String mBookPath;
    private IxtaraFileInfo mBookInfo;
    private boolean isPlayer;
    private List<IxtaraChapter> filteredChapters;

    public TableOfContentFragment setBook(String bookPath, boolean isPlayer) {
        mBookPath = bookPath;
        this.isPlayer = isPlayer;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_table_of_content, container, false);
        mTableOfContent = BookManager.getBookTableOfContent(mBookPath);
        mBookInfo = BookManager.getBookInfo(mBookPath);
        setAdapter();
        return view;
    }

    private void setAdapter() {
        // With no chapters there is nothing to show, so the host activity is closed.
        if (mTableOfContent == null || mTableOfContent.length == 0) {
            requireActivity().finish();
            return;
        }

        ArrayList<IxtaraChapter> ixtaraChapters = new ArrayList<>();
        Collections.addAll(ixtaraChapters, mTableOfContent);
        // Produces a new array from the list copy; the chapter objects in it are still the same
        // ones.
        mTableOfContent = ixtaraChapters.toArray(new IxtaraChapter[ixtaraChapters.size()]);

        TableOfContentAdapter adapter;

        if (isPlayer) {
            adapter = new TableOfContentAdapter(getActivity(), filterChapters(), Font.DEFAULT.getTypeface().getStyle(), mBookInfo, mBookPath, isPlayer);
        } else {
            adapter = new TableOfContentAdapter(getActivity(), mTableOfContent, Font.DEFAULT.getTypeface().getStyle(), mBookInfo, mBookPath, isPlayer);
        }

        setListAdapter(adapter);
    }

    /**
     * Collects chapters with a non-empty audio URL and stamps each one with its index in
     * mTableOfContent, setting that index on the chapter object itself; filteredChapters is filled
     * only here, so it exists only in player mode.
     */
    private IxtaraChapter[] filterChapters() {
        filteredChapters = new ArrayList<>();
        for (int i = 0; i < mTableOfContent.length; i++) {
            IxtaraChapter chapter = mTableOfContent[i];
            if (mTableOfContent[i].audioUrl != null && !mTableOfContent[i].audioUrl.isEmpty()) {
                chapter.setOriginalIndex(i);
                filteredChapters.add(chapter);
            }
        }
        return filteredChapters.toArray(new IxtaraChapter[0]);
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        Intent i = new Intent();
        if (mTableOfContent == null) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        // In player mode the row position indexes filteredChapters, so originalIndex maps it back
        // to the full table; if only chapters 0 and 3 have audio, row 1 returns chapter 3's
        // offset.
        long offset = isPlayer ? mTableOfContent[filteredChapters.get(position).originalIndex].offset : mTableOfContent[position].offset;
        i.putExtra("gotoPosition", offset);
        requireActivity().setResult(Activity.RESULT_OK, i);
        requireActivity().finish();
    }
}
