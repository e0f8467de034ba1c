/*
 * Supplies the tabs of a book's contents screen. PDF books get only a notes-and-marks tab, and
 * other books also get a table-of-contents tab. Fragments and titles are built once in the
 * constructor as parallel arrays, so tab index i pairs mTitles[i] with mFragments[i].
 */
package co.ixtara.reader.adapters;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import co.ixtara.reader.R;
import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.book.BookManager;
import co.ixtara.reader.fragments.NotesAndBookmarksFragment;
import co.ixtara.reader.fragments.TableOfContentFragment;

import java.util.List;

public class TabsPagerAdapter extends FragmentPagerAdapter {
    final CharSequence[] mTitles;
    final Fragment[] mFragments;

    public TabsPagerAdapter(FragmentManager fm, Context context, String book, boolean isPlayer, List<NotesAndMarks> notesAndMarks) {
        super(fm);
        if (BookManager.getBookInfo(book).type.equals("pdf")) {
            mTitles = new String[]{ context.getResources().getString(R.string.notes_and_marks) };
            mFragments = new Fragment[]{ NotesAndBookmarksFragment.newInstance(book, notesAndMarks) };
        } else {
            mTitles = new String[]{
                    context.getResources().getString(R.string.notes_and_marks),
                    context.getResources().getString(R.string.table_of_content)
            };
            mFragments = new Fragment[]{
                    NotesAndBookmarksFragment.newInstance(book, notesAndMarks),
                    new TableOfContentFragment().setBook(book, isPlayer)
            };
        }
    }

    @NonNull
    @Override
    public Fragment getItem(int index) {
        // Returns the same prebuilt instance on each call instead of creating a new fragment.
        return mFragments[index];
    }

    @Override
    public int getCount() {
        // The count comes from mTitles, which has the same length as mFragments in both
        // constructor branches.
        return mTitles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles[position];
    }
}
