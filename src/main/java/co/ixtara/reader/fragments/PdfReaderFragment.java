/*
 * Displays a PDF book through a MuPDFCore inside a ReaderView, keeps the reading position and the
 * book's notes and bookmarks, and reports changes to a ReaderListener. onCreateView calls
 * initCore, whose first TaskRunner lambda has BookManager write the PDF into a temporary cache
 * file and opens a core on it; the second lambda keeps the core, deletes the file and calls
 * createUI, which builds the view and jumps to the saved position. Pages sit in the view in
 * reverse order, so getMuPDFIndex converts both ways between 1-based positions and view indices.
 * Notes and bookmarks share one list, matched to the page by from-offset equal to mBookPosition,
 * and every change sends the whole list to onSyncNotesAndMarks and refreshes the menu.
 * SystemUiHider visibility changes show or hide the progress footer.
 */
package co.ixtara.reader.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import co.ixtara.reader.R;
import co.ixtara.reader.TabsActivity;
import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.api.ReaderListener;
import co.ixtara.reader.book.BookManager;
import co.ixtara.reader.pdf.MuPDFCore;
import co.ixtara.reader.pdf.PageAdapter;
import co.ixtara.reader.pdf.ReaderView;
import co.ixtara.reader.util.TaskRunner;
import co.ixtara.reader.util.Util;
import co.ixtara.reader.util.systemhider.SystemUiHider;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

public class PdfReaderFragment extends ReaderFragment implements SystemUiHider.SystemHiderListener {
    private static final String TAG = PdfReaderFragment.class.getSimpleName();
    /**
     * Runs initCore's loading lambda and then hands its result to the second lambda.
     */
    TaskRunner mTaskRunner = new TaskRunner();
    View rootView;

    private MuPDFCore mCore;
    private String mBookPath;
    /**
     * Cache file holding the PDF bytes written by BookManager.getPdf; deleted once a core is
     * built, on a load error, or when the fragment is no longer added.
     */
    private File mTempFile;
    private SystemUiHider mSystemHider;
    private ReaderView mDocView;
    /**
     * Fraction of the book compared against the percent read; 0.3 makes updatePagesProgress call
     * onSampleEnded from 30% up to 99%.
     */
    private double mPreviewPercentage;

    private List<NotesAndMarks> mNotesAndMarks;
    /**
     * 1-based page position, from 1 at the first page to countPages() at the last; 0 means nothing
     * saved yet.
     */
    private int mBookPosition;
    private int mBookId;
    private ReaderListener mReaderListener;
    private FrameLayout mFrameLayout;

    /**
     * The footer margins are worked out once, on the first showStatusBar call.
     */
    private boolean mMarginsBeenSet = false;
    private LinearLayout mProgressFooter;
    private SeekBar mProgressSeekBar;
    private TextView mProgressText;
    private ScaleAnimation mShowAnimation;
    private ScaleAnimation mHideAnimation;

    private ActivityResultLauncher<Intent> mTableOfContentLauncher;
    /**
     * Stays false until createUI's jump to the saved position, so the first
     * setDisplayedViewIndex(countPages() - 1) is not reported as a page change.
     */
    private boolean mBookPositionLoaded;

    /**
     * The framework recreates the fragment with this constructor; onCreate then restores the book
     * and reading state that onSaveInstanceState kept.
     */
    public PdfReaderFragment() {
    }

    /**
     * The book id and path are set here, and kept across recreation by onSaveInstanceState.
     */
    public PdfReaderFragment(int bookID, String bookPath) {
        mBookId = bookID;
        mBookPath = bookPath;
    }

    public PdfReaderFragment setBookPosition(int position) {
        mBookPosition = position;
        return this;
    }

    public PdfReaderFragment setPreviewPercentage(double previewPercentage) {
        mPreviewPercentage = previewPercentage;
        return this;
    }

    public PdfReaderFragment setReaderListener(ReaderListener readerListener) {
        mReaderListener = readerListener;
        return this;
    }

    public PdfReaderFragment setNotesAndMarks(List<NotesAndMarks> notesAndMarks) {
        mNotesAndMarks = notesAndMarks;
        return this;
    }

    /**
     * Registers this fragment as the hider's listener so onChange gets its visibility changes;
     * systemHider must not be null.
     */
    public PdfReaderFragment setSystemHider(SystemUiHider systemHider) {
        mSystemHider = systemHider;
        mSystemHider.setListener(this);
        return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores what onSaveInstanceState wrote under the same keys; the system hider is not
        // part of the saved state and stays unset until a setter supplies it.
        if (savedInstanceState != null) {
            mBookId = savedInstanceState.getInt("bookId");
            mBookPath = savedInstanceState.getString("bookPath");
            mBookPosition = savedInstanceState.getInt("bookPosition");
            mPreviewPercentage = savedInstanceState.getDouble("previewPercentage");
            mNotesAndMarks = (List<NotesAndMarks>) savedInstanceState.getSerializable("notesAndMarks");
            mReaderListener = savedInstanceState.getParcelable("readerListener");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("bookId", mBookId);
        outState.putString("bookPath", mBookPath);
        outState.putInt("bookPosition", mBookPosition);
        outState.putDouble("previewPercentage", mPreviewPercentage);
        // The list is stored with a cast to Serializable, so its implementation must be
        // serializable.
        outState.putSerializable("notesAndMarks", (Serializable) mNotesAndMarks);
        outState.putParcelable("readerListener", mReaderListener);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_pdf_reader, container, false);
        // Lets onCreateOptionsMenu, onPrepareOptionsMenu and onOptionsItemSelected receive the
        // menu callbacks.
        setHasOptionsMenu(true);
        setRetainInstance(false);
        if (rootView == null) return null;
        // The table-of-contents launcher is registered here, before any menu action can launch it.
        setupActivityResults();
        mFrameLayout = rootView.findViewById(R.id.pdf_frame);
        mProgressFooter = rootView.findViewById(R.id.progress_footer);
        mProgressText = rootView.findViewById(R.id.seekBar_text);
        mProgressSeekBar = rootView.findViewById(R.id.page_slider);
        initCore();

        return rootView;
    }

    private void toggleBar() {
        if (mProgressFooter.getVisibility() == View.VISIBLE)
            hideStatusBar();
        else
            showStatusBar();
    }


    @SuppressLint("StaticFieldLeak")
    private void initCore() {
        // Without an activity there is no cache directory or action bar, so loading never starts.
        if (getActivity() == null) return;
        AppCompatActivity activity = ((AppCompatActivity) getActivity());
        ActionBar actionBar = activity.getSupportActionBar();
        // The title is shown only in landscape; the up arrow is always enabled and uses the
        // forward-arrow drawable.
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(isLandscape);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_forward);
        }

        mTaskRunner.executeAsync(() -> {
                    try {
                        mTempFile = File.createTempFile("cached", ".data", getActivity().getCacheDir());
                        long start = System.currentTimeMillis();
                        // Time taken by BookManager to fill the temp file is logged before the
                        // core is opened.
                        BookManager.getPdf(mBookPath, mTempFile);
                        long end = System.currentTimeMillis();
                        Log.i(TAG, "decrypting and unziping took millis: " + (end - start));
                        MuPDFCore muPDFCore = new MuPDFCore(mTempFile.getPath());
                        Log.i(TAG, "Loaded PDF with pages = " + muPDFCore.countPages());
                        return muPDFCore;
                    } catch (Exception e) {
                        Log.e(TAG, "Error opening file", e);
                        if (mTempFile != null)
                            mTempFile.delete();
                        return null;
                    }
                }, muPDFCore -> {
                    // If the fragment was removed while loading, the file is deleted and the
                    // result is dropped.
                    if (!this.isAdded()) {
                        if (mTempFile != null)
                            mTempFile.delete();
                        return;
                    }

                    if (muPDFCore == null)
                        return;

                    mCore = muPDFCore;
                    // The temp file is deleted once a core was built from it, or on a failure
                    // above.
                    mTempFile.delete();

                    // A document with no pages shows the error toast and closes the activity
                    // instead of building the view.
                    if (muPDFCore.getPageCount() > 0) {
                        createUI();
                    } else {
                        Util.showToast(getContext(), getResources().getString(R.string.error));
                        getActivity().finish();
                    }
                }
        );
    }

    private void setupActivityResults() {
        mTableOfContentLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        if (result.getData() == null) return;
                        // The extra arrives as a long and is narrowed to int; the default -1 means
                        // no position was sent, and nothing moves.
                        int position = (int) result.getData().getLongExtra("gotoPosition", -1);
                        if (position != -1) {
                            gotoPosition(position);
                        }
                    }
                });
    }

    private void createUI() {
        // Guards against a call before a core was loaded; the activity is closed rather than left
        // without a document.
        if (mCore == null) {
            Log.e(TAG, "Error initialzing");
            if (getActivity() != null) {
                getActivity().finish();
            }
            return;
        }

        // onMoveToChild converts the child index back into a position and reports it only after
        // mBookPositionLoaded is set; a tap on the page toggles the system hider.
        mDocView = new ReaderView(getActivity()) {
            @Override
            protected void onMoveToChild(int i) {
                if (mCore == null) return;
                Log.i(TAG, String.format("%d / %d", i + 1, mCore.countPages()));
                // With 10 pages, child 9 reports position 1 and child 0 reports position 10.
                if (mBookPositionLoaded)
                    pageChanged(getMuPDFIndex(i));
                super.onMoveToChild(i);
            }

            @Override
            protected void onTapMainDocArea() {
                Log.i(TAG, "MuPDFReaderView onTapMainDocArea");
                toggleMenu();
            }

            @Override
            protected void onDocMotion() {
                Log.i(TAG, "MuPDFReaderView onDocMotion");
            }
        };
        mDocView.setAdapter(new PageAdapter(getActivity(), mCore, 1));
        // reverese the index as the PDF is loaded bottom to top
        mDocView.setDisplayedViewIndex(mCore.countPages() - 1);
        // Clears whatever the frame held before adding the new document view.
        mFrameLayout.removeAllViews();
        mFrameLayout.addView(mDocView);

        // The last-opened time is sent in whole seconds since the epoch.
        if (mReaderListener != null)
            mReaderListener.onUpdateLastOpened(System.currentTimeMillis() / 1000);

        // The flag is set before the jump so this move is reported. For example, with 10 pages,
        // position 3 loads index 7; no saved position (0) opens the first page, position 1.
        int position = Math.max(mBookPosition, 1);
        int positionToLoad = getMuPDFIndex(position);
        Log.i(TAG, "positionToLoad: " + positionToLoad);
        mBookPositionLoaded = true;
        mDocView.setDisplayedViewIndex(positionToLoad);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Adds the PDF reader menu items on top of what the superclass adds.
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.pdf_reader_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The icon is filled when any entry, note or bookmark, starts at the current position;
        // onPrepareOptionsMenu runs again after each invalidateOptionsMenu call.
        MenuItem bookmarkMenuItem = menu.findItem(R.id.action_toggle_bookmarks);
        bookmarkMenuItem.setIcon(isPositionBookmark() ? R.drawable.ic_filled_bookmark : R.drawable.ab_bookmark);
        MenuItem editMenuItem = menu.findItem(R.id.action_toggle_note);
        editMenuItem.setIcon(R.drawable.ab_notes);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) { // back button
            // Records the time, sets RESULT_OK without data, and closes the activity.
            updateLastOpened();
            if (getActivity() != null) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
            return true;

        } else if (itemId == R.id.action_toggle_bookmarks) {
            toggleBookmark();
            return true;

        } else if (itemId == R.id.action_toggle_note) {
            showEditNote();
            return true;

        } else if (itemId == R.id.action_toc) {
            // TabsActivity receives the path and list through its static setters and the book id
            // as the "book" extra; its result comes back through mTableOfContentLauncher.
            TabsActivity.setBookPath(mBookPath);
            TabsActivity.setNotesAndMarks(mNotesAndMarks);
            Intent intent = new Intent(getActivity(), TabsActivity.class);
            intent.putExtra("book", mBookId);
            mTableOfContentLauncher.launch(intent);
            return true;
        }

        // Only items not handled above reach here; stopping and then resuming restarts the hider's
        // auto-hide.
        if (mSystemHider != null) {
            mSystemHider.stopAutoHide();
            mSystemHider.resumeAutoHide();
        }


        return super.onOptionsItemSelected(item);
    }

    private void showEditNote() {
        // The dialog is prefilled with the text of the entry at the current position, or empty
        // when there is none.
        String noteText = getNoteText();

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getString(R.string.add_note));

        final EditText input = new EditText(getActivity());
        input.setMinLines(5);
        input.setText(noteText);
        alert.setView(input);
        alert.setPositiveButton(getString(R.string.ok), (dialog, whichButton) -> {
            // OK passes the text to editNote; Cancel closes the dialog and changes nothing.
            if (input.getText() == null) return;
            editNote(input.getText().toString());
        });
        alert.setNegativeButton(getString(R.string.cancel), null);
        alert.create().show();
    }

    private void updateLastOpened() {
        if (mReaderListener != null)
            mReaderListener.onUpdateLastOpened(System.currentTimeMillis() / 1000);
    }

    // the reader counts pages downward, so the position is reversed
    private int getMuPDFIndex(int position) {
        // Maps positions 1..n to view indices n-1..0; the mapping is its own inverse, so the same
        // call also turns a view index into a position. With 10 pages, position 3 gives index 7
        // and index 7 gives position 3.
        return mCore.countPages() - position;
    }

    private void pageChanged(int page) {
        Log.i(TAG, "at page# " + page);
        // Stores the new position, tells the listener, updates the footer and refreshes the menu
        // so the bookmark icon matches the new page.
        mBookPosition = page;

        if (mReaderListener != null) {
            mReaderListener.onPositionChanged(page);
        }

        updatePagesProgress();
        getActivity().invalidateOptionsMenu();
    }

    private void updatePagesProgress() {
        if (mProgressSeekBar == null) return;

        // With 200 pages at position 50 the percent is 25 and the seek bar is set to its max minus
        // 25; the label subtracts the progress from the max again, so it reads 25%.
        int percent = Math.round(((float) mBookPosition / mCore.countPages()) * 100);
        mProgressSeekBar.setProgress(mProgressSeekBar.getMax() - percent);
        mProgressText.setText(String.format(Locale.getDefault(), "%s %d%%", getString(R.string.position),
                mProgressSeekBar.getMax() - mProgressSeekBar.getProgress()));

        // The first branch fires from the preview threshold up to 99%, never at 100; the second
        // fires at a rounded 1% for books BookManager marks as samples, for example position 2 of
        // 150.
        if (percent >= mPreviewPercentage * 100 && percent != 100) {
            showEndSampleContainer();
        } else if (percent == 1 && BookManager.getBookInfo(mBookPath).isSample) {
            showEndSampleContainer();
        }
    }

    /**
     * Only notifies the listener; nothing in this fragment changes.
     */
    private void showEndSampleContainer() {
        if (mReaderListener != null)
            mReaderListener.onSampleEnded();
    }

    @Override
    public void setSystemHider() {
        // Re-registers this fragment on the hider already set, so a hider must have been supplied
        // before this call.
        mSystemHider.setListener(this);
    }

    @Override
    public void nextPage() {
        if (mDocView == null)
            return;
        // The next page lies at the lower view index because pages are stored in reverse;
        // previousPage moves the other way.
        mDocView.setDisplayedViewIndex(mDocView.getDisplayedViewIndex() - 1);
    }

    @Override
    public void previousPage() {
        if (mDocView == null)
            return;
        mDocView.setDisplayedViewIndex(mDocView.getDisplayedViewIndex() + 1);
    }

    @Override
    public void toggleMenu() {
        // Does nothing until a system hider has been set.
        if (mSystemHider != null)
            mSystemHider.toggle();
    }

    @Override
    public boolean backPressed() {
        // Records the last-opened time and always returns false.
        updateLastOpened();
        return false;
    }

    @Override
    public void onChange(boolean isVisible) {
        // Footer visibility follows the system hider: visible when the hider reports visible,
        // hidden otherwise.
        if (isVisible)
            showStatusBar();
        else
            hideStatusBar();
    }

    private void hideStatusBar() {
        // The hide animation runs only when the footer is visible and an animation exists;
        // INVISIBLE keeps the footer's space in the layout.
        if (mProgressFooter == null) return;
        if (mProgressFooter.getVisibility() == View.VISIBLE && mHideAnimation != null) {
            mProgressFooter.startAnimation(mHideAnimation);
        }
        mProgressFooter.setVisibility(View.INVISIBLE);
    }

    private void showStatusBar() {
        // The margins come from the visible window frame compared with the display size, less a
        // further 50 pixels at the bottom; a visible bottom of 1800 on a 1920-pixel-high display
        // gives -120, then -170. The bottom margin is replaced, while the right margin is added
        // to. The footer's layout params must be MarginLayoutParams for the cast.
        if (!mMarginsBeenSet) {
            Rect visibleFrame = new Rect();
            if (getActivity() != null)
                getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);

            DisplayMetrics dm = getResources().getDisplayMetrics();
            int marginRight = visibleFrame.right - dm.widthPixels;
            int marginBottom = visibleFrame.bottom - dm.heightPixels;
            marginBottom -= 50;

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mProgressFooter.getLayoutParams();
            lp.bottomMargin = marginBottom;
            lp.rightMargin += marginRight;
            mProgressFooter.setLayoutParams(lp);

            mMarginsBeenSet = true;
        }
        {
            // The show animation runs only when the footer goes from INVISIBLE to VISIBLE.
            if (mProgressFooter.getVisibility() == View.INVISIBLE && mShowAnimation != null) {
                mProgressFooter.startAnimation(mShowAnimation);
            }
            mProgressFooter.setVisibility(View.VISIBLE);
        }
    }

    private void gotoPosition(int position) {

        // The listener is told before the field changes, so it gets the new position together with
        // a fresh last-opened time.
        if (mReaderListener != null) {
            mReaderListener.onUpdateLastOpened(System.currentTimeMillis() / 1000);
            mReaderListener.onPositionChanged(position);
        }

        mBookPosition = position;
        // This progress uses the length BookManager reports, not the page count; with length 200
        // and position 50 the seek bar is set to its max minus 25, and it is left alone when the
        // length is not positive.
        int documentLength = BookManager.getBookInfo(mBookPath) == null ? 0 : BookManager.getBookInfo(mBookPath).length;
        if (documentLength > 0)
            mProgressSeekBar.setProgress(mProgressSeekBar.getMax() - Math.round(((float) position / documentLength) * 100));

        int positionToLoad = getMuPDFIndex(position);
        Log.i(TAG, "positionToLoad: " + position);
        // The flag is set before the jump so that the move is reported through onMoveToChild.
        mBookPositionLoaded = true;
        mDocView.setDisplayedViewIndex(positionToLoad);
    }

    /**
     * Matches by from-offset only, so a note and a bookmark both count as being at the position.
     */
    private boolean isPositionBookmark() {
        for (NotesAndMarks notesAndMarks : mNotesAndMarks) {
            if (notesAndMarks.getFromOffset() == mBookPosition)
                return true;
        }
        return false;
    }

    private void editNote(String note) {
        // A blank note with no entry at the position adds nothing; otherwise the text replaces
        // that of the first entry at the position, even when the new text is blank.
        boolean hasNote = isPositionBookmark();
        if (!hasNote && note.trim().isEmpty())
            return;

        if (hasNote) {
            for (NotesAndMarks notesAndMarks : mNotesAndMarks) {
                if (notesAndMarks.getFromOffset() == mBookPosition) {
                    notesAndMarks.setDisplayText(note);
                    break;
                }
            }
        } else {
            // A new entry is a TYPE_BOOKMARK whose from and to offsets are both the current
            // position, carrying the note text.
            mNotesAndMarks.add(new NotesAndMarks(mBookPosition, mBookPosition, NotesAndMarks.TYPE_BOOKMARK, note, 0, 0));
        }

        if (mReaderListener != null)
            mReaderListener.onSyncNotesAndMarks(mNotesAndMarks);

        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();

    }

    /**
     * Returns the text of the first entry at the current position, or an empty string when none
     * matches.
     */
    private String getNoteText() {
        for (NotesAndMarks notesAndMarks : mNotesAndMarks) {
            if (notesAndMarks.getFromOffset() == mBookPosition)
                return notesAndMarks.getDisplayText();
        }
        return "";
    }

    private void toggleBookmark() {
        // Only the first TYPE_BOOKMARK at the position is handled: with blank text it is removed
        // at once; with text, deleting waits for the confirmation dialog. If only a non-bookmark
        // entry sits at the position, nothing is removed, but the list is still synced.
        boolean confirmThenDeleteMode = false;
        NotesAndMarks removedMark = null;
        if (isPositionBookmark()) {
            for (ListIterator<NotesAndMarks> iterator = mNotesAndMarks.listIterator(); iterator.hasNext();) {
                NotesAndMarks notesAndMarks = iterator.next();
                if (notesAndMarks.getFromOffset() != mBookPosition || notesAndMarks.getType() != NotesAndMarks.TYPE_BOOKMARK)
                    continue;

                if (notesAndMarks.getDisplayText().trim().isEmpty()) {
                    iterator.remove();
                } else {
                    confirmThenDeleteMode = true;
                    removedMark = notesAndMarks;
                }
                break;
            }

            if (confirmThenDeleteMode) {
                confirmDeletingMark(removedMark);
            }
        } else {
            // A plain bookmark has empty text, so a later toggle removes it without asking.
            mNotesAndMarks.add(new NotesAndMarks(mBookPosition, mBookPosition, NotesAndMarks.TYPE_BOOKMARK, "", 0, 0));
        }

        // In confirm mode the sync and menu refresh are left to the dialog's OK button, so nothing
        // is reported before the user decides.
        if (!confirmThenDeleteMode) {
            if (mReaderListener != null)
                mReaderListener.onSyncNotesAndMarks(mNotesAndMarks);

            if (getActivity() != null)
                getActivity().invalidateOptionsMenu();
        }
    }

    private void confirmDeletingMark(NotesAndMarks removedMark) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.delete_note_or_mark);
        alert.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
            // On OK the entry is removed from the shared list, the list is synced, a toast
            // confirms it and the menu is refreshed; Cancel leaves the list unchanged.
            mNotesAndMarks.remove(removedMark);
            if (mReaderListener != null)
                mReaderListener.onSyncNotesAndMarks(mNotesAndMarks);

            Util.showToast(getActivity(), getString(R.string.toast_note_deleted_successfully));

            if (getActivity() != null)
                getActivity().invalidateOptionsMenu();

        });
        alert.setNegativeButton(R.string.cancel, null);
        alert.create().show();
    }
}
