/*
 * Hosts the reading screen for one book and picks the fragment that fills R.id.fragmentContainer.
 * onCreate first reads the book data from the launching Intent. It then may start a dictionary
 * download, puts the window in immersive full-screen mode, and builds the toolbar and the
 * system-UI hider. Last, it adds one fragment: search results or settings when the "type" extra
 * asks for them, and otherwise a player for mp3, a PDF reader for pdf, or an EPUB reader for
 * anything else. The fields set in getData are shared state passed into whichever fragment is
 * built, and the volume keys turn pages in a hosted reader fragment.
 */
package co.ixtara.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.api.ReaderListener;
import co.ixtara.reader.api.ReaderManager;
import co.ixtara.reader.api.ReaderStyle;
import co.ixtara.reader.api.StatsSessionListener;
import co.ixtara.reader.api.IxtaraFileInfo;
import co.ixtara.reader.book.BookManager;
import co.ixtara.reader.database.DictionaryDatabase;
import co.ixtara.reader.database.stats.DatabaseManager;
import co.ixtara.reader.fragments.EpubFragment;
import co.ixtara.reader.fragments.PdfReaderFragment;
import co.ixtara.reader.fragments.ReaderFragment;
import co.ixtara.reader.fragments.ReaderSettingsFragment;
import co.ixtara.reader.fragments.SearchResultsFragment;
import co.ixtara.reader.fragments.YRPlayerFragment;
import co.ixtara.reader.util.DictionaryDownloadService;
import co.ixtara.reader.util.MiniPlayerManager;
import co.ixtara.reader.util.ReaderSettingsManager;
import co.ixtara.reader.util.Util;
import co.ixtara.reader.util.systemhider.SystemUiHider;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.picasso.transformations.BlurTransformation;

public class ReaderActivity extends AppCompatActivity {

    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_BOOK_PASSWORD = "password";
    public static final String EXTRA_QUERY = "query";
    public static final int TYPE_SEARCH = 1;
    public static final int TYPE_SETTINGS = 2;
    private static final String TAG = ReaderActivity.class.getSimpleName();

    private SystemUiHider mHider;

    private View toolbarContainer;
    private Toolbar toolbar;
    private ImageView toolbarBg;
    private ReaderFragment mReaderFragment;
    private YRPlayerFragment yrPlayerFragment;
    private View toolbarColor;
    private String title;
    private String bookPath;
    private String key;
    private String cover;
    private int position;
    private float percentageView;

    private int saveState;
    private List<NotesAndMarks> notesAndMarks;
    private ReaderListener readerListener;
    private StatsSessionListener statsListener;
    private int bookId;
    private int fileId;
    private boolean downloadEnabled;
    private ReaderStyle style;

    /**
     * Copies the per-book extras into fields, falling back to 0, false or null when an extra is
     * absent. bookPath and key are not extras: they are looked up from bookId, so an intent
     * without "bookId" resolves them for id 0. The two listeners are read from getIntent(), which
     * is the same intent onCreate passes in.
     */
    private void getData(Intent intent) {
        if (intent == null) return;

        bookId = intent.getIntExtra("bookId", 0);
        fileId = intent.getIntExtra("fileId", 0);
        this.notesAndMarks = getNotesAndMarksFromIntent(intent);
        saveState = intent.getIntExtra("saveState", 0);
        title = intent.getStringExtra("title");
        cover = intent.getStringExtra("cover");
        style = (ReaderStyle) intent.getSerializableExtra("style");

        position = intent.getIntExtra("position", 0);
        percentageView = intent.getFloatExtra("percentageView", 0);
        readerListener = getIntent().getParcelableExtra("readerListener");
        statsListener = getIntent().getParcelableExtra("statsListener");
        bookPath = Util.getBookPath(this, bookId);
        key = DatabaseManager.getInstance(this).getKeyById(bookId);
        downloadEnabled = intent.getBooleanExtra("downloadEnabled", false);

        Log.i(TAG, "getData: bookPath = " + bookPath);
    }

    /**
     * Builds an intent that opens search results, not a book. createFragments reads "book_path",
     * the password and the query back from it. Because this intent sets no "bookId", getData
     * leaves bookId at 0.
     */
    public static Intent getSearchIntent(Context context, String path, String password, String query) {
        Intent i = new Intent(context, ReaderActivity.class);
        i.putExtra(EXTRA_TYPE, TYPE_SEARCH);
        i.putExtra(EXTRA_BOOK_PASSWORD, password);
        i.putExtra("book_path", path);
        i.putExtra(EXTRA_QUERY, query);
        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate runs in a fixed order. getData must run first, because the later steps read
        // bookPath, title and cover.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader);
        Intent intent = getIntent();

        getData(intent);
        downloadDictionary();

        setWindow();

        // setToolbar must run before createFragments, which uses the mHider and toolbar it
        // creates.
        setToolbar();
        createFragments();
        // The back press always finishes the activity, whichever fragment is showing.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Adds the fragment only on a fresh start. After the activity is recreated, the fragment
     * manager already holds the restored fragment, so the method returns early and adds no second
     * copy.
     */
    private void createFragments() {
        //unload the audio book of another book if one is loaded
        closeOtherAudio();
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment activeFragment = fragmentManager.findFragmentById(R.id.fragmentContainer);
        if (activeFragment != null) {
            // A restored search, settings or player fragment is left as it is, and it gets no
            // hider.
            if (!(activeFragment instanceof ReaderFragment)) {
                return;
            }
        }
        // This cast cannot fail, because activeFragment is null or a ReaderFragment by this point.
        // A restored reader gets the new mHider, since the old hider belonged to the destroyed
        // activity.
        mReaderFragment = (ReaderFragment) activeFragment;
        if(mReaderFragment != null){
            mReaderFragment.setSystemHider(mHider);
        }
        // The value is -1 when the extra is absent, so a normal book launch reaches the final else
        // branch.
        int fragmentType = getIntent().getIntExtra(EXTRA_TYPE, -1);
        if (activeFragment != null) {
            return;
        } else if (fragmentType == TYPE_SEARCH) {
            // Search and settings keep the toolbar visible instead of letting it auto-hide.
            mHider.stopAutoHide();
            toolbar.setVisibility(View.VISIBLE);
            String bookPath = getIntent().getStringExtra("book_path");
            String password = getIntent().getStringExtra(EXTRA_BOOK_PASSWORD);
            String query = getIntent().getStringExtra(EXTRA_QUERY);
            Fragment fragment = new SearchResultsFragment().set(bookPath, password, query);
            fragmentManager.beginTransaction().add(R.id.fragmentContainer, fragment, fragment.getTag()).commit();
        } else if (fragmentType == TYPE_SETTINGS) {
            mHider.stopAutoHide();
            toolbar.setVisibility(View.VISIBLE);
            ReaderSettingsFragment fragment = new ReaderSettingsFragment();
            fragmentManager.beginTransaction().add(R.id.fragmentContainer, fragment, fragment.getTag()).commit();
        } else {
            // If no book info is found, bookInfo is null and the book opens in the EPUB reader,
            // the same as an unknown type.
            IxtaraFileInfo bookInfo = BookManager.getBookInfo(bookPath);
            // An mp3 book uses the player fragment, so the reader toolbar is hidden.
            // mReaderFragment stays null, which makes onKeyDown leave the volume keys alone.
            if (bookInfo != null && bookInfo.type.equals("mp3")) {
                        toolbarContainer.setVisibility(View.GONE);
                //open audio book
                openAudioBook(bookPath, key, bookId, title, cover, position, notesAndMarks, percentageView, saveState,downloadEnabled,fileId);
            } else if (bookInfo != null && bookInfo.type.equals("pdf")){
                //pdf
                toolbarContainer.setVisibility(View.VISIBLE);
                if(mReaderFragment == null)
                    setPdfFragment(fragmentManager);
                mReaderFragment.setSystemHider();

            }else {
                        toolbarContainer.setVisibility(View.VISIBLE);
                if(mReaderFragment == null)
                    setReaderFragment(fragmentManager);
                mReaderFragment.setSystemHider();
            }
        }
    }

    /**
     * setToolbar depends on getData having already set title and cover. The views must be found
     * before loadCoverAsBG runs, because it draws into toolbarColor and toolbarBg.
     */
    private void setToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbarBg = findViewById(R.id.tool_bar_cover_bg);
        toolbarColor = findViewById(R.id.toolbar_transeparent);
        toolbarContainer = findViewById(R.id.toolbar_container);
        ((TextView) findViewById(R.id.toolbar_title)).setTextColor(ContextCompat.getColor(this, R.color.fixed_white));
        ((TextView) findViewById(R.id.toolbar_title)).setText(title);
        setSupportActionBar(toolbar);
        loadCoverAsBG();
        // The hider is tied to toolbarContainer, so both show and hide together.
        mHider = SystemUiHider.getInstance(this, toolbarContainer);
        mHider.setup();
    }

    /**
     * Starts the dictionary download only for a book whose info language is "en" and only when no
     * local dictionary database exists yet. A missing book info or any other language skips it.
     */
    private void downloadDictionary() {
        final IxtaraFileInfo bookInfo = BookManager.getBookInfo(bookPath);
        if (bookInfo != null && bookInfo.language.equals("en")) {
            if (!DictionaryDatabase.dbExists(this)) {
                DictionaryDownloadService.startDownload(this);
        }
    }
    }

    private void setWindow() {
        // Hides the status and navigation bars and lays content out behind them, in sticky
        // immersive mode.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(flags);
        final View decorView = getWindow().getDecorView();
        // Whenever the bars come back, the FULLSCREEN bit in visibility is 0, so the full flag set
        // is applied again. For example, a visibility of 0 after the bars reappear re-hides them,
        // while a value that still has FULLSCREEN set is ignored.
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                decorView.setSystemUiVisibility(flags);
            }
        });

        // Keeps the screen on only when the user setting asks for it.
        if (ReaderSettingsManager.getInstance(this).getKeepAwake()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @SuppressWarnings("unchecked")
    @NonNull
    private List<NotesAndMarks> getNotesAndMarksFromIntent(@NonNull Intent intent) {
        // Returns the list only when the extra is a non-empty List whose first element is a
        // NotesAndMarks. The other elements are not checked. In every other case, an empty input
        // included, it returns a new empty ArrayList, so callers never get null.
        Serializable arg = intent.getSerializableExtra("notesAndMarks");
        if (arg instanceof List<?>) {
            List<?> list = (List<?>) arg;
            if (!list.isEmpty()) {
                if (list.get(0) instanceof NotesAndMarks) {
                    return (List<NotesAndMarks>) list;
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * The EPUB reader gets the full book state from getData and is kept in mMyReaderFragment so
     * that onKeyDown can turn its pages.
     */
    private void setReaderFragment(FragmentManager fm) {
           mReaderFragment = new EpubFragment(bookPath, key, bookId).setConfig(notesAndMarks, saveState, downloadEnabled, style).setFileID(fileId)
                   .setTitle(title).setBookCover(cover).setStartPosition(position).setPreviewPercentage(percentageView)
                   .setReaderListener(readerListener).setStatsListener(statsListener).setSystemHider(mHider);
        fm.beginTransaction().add(R.id.fragmentContainer, mReaderFragment).commit();
    }

    private void setPdfFragment(FragmentManager fm) {
        // PdfReaderFragment decrypts Text/DATA.DATA with the key BookManager holds.
        BookManager.setKey(key);
        // Compared with the EPUB reader, the PDF reader receives no key, title, cover, style or
        // stats listener. The only key it uses is the one set into BookManager just above.
        mReaderFragment = new PdfReaderFragment(bookId,bookPath).setBookPosition(position).setPreviewPercentage(percentageView)
                .setNotesAndMarks(notesAndMarks).setReaderListener(readerListener).setSystemHider(mHider);
        fm.beginTransaction().add(R.id.fragmentContainer, mReaderFragment).commit();
    }


    /**
     * Unloads the audio book of another book before this one opens. A book id of 0 from the
     * service means nothing is loaded. For example, if the service holds book 7 and book 12 is
     * opening, the mini player is hidden and book 7 is unloaded. If book 7 itself is opening,
     * playback is kept.
     */
    private void closeOtherAudio() {
        if (ReaderManager.getInstance().getAudioSyncService() == null) {
            return;
        }
        int currentBookId = ReaderManager.getInstance().getAudioSyncService().getBookId();
        if (currentBookId != 0) {
            if (currentBookId != bookId) {
                MiniPlayerManager.getInstance().hideMiniPlayer();
                ReaderManager.getInstance().getAudioSyncService().unLoadBook();
            }
        }
    }

    private void loadCoverAsBG() {
        // A null or empty cover gives a plain dark grey toolbar.
        if (cover == null || cover.isEmpty()) {
            toolbarColor.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.dark_grey, null));
            return;
        }
        // Any value that starts with "http", https included, is loaded as a URL. Anything else is
        // a file path, and a path whose file does not exist leaves the background untouched. Both
        // sources are blurred with radius 100.
        if (!cover.startsWith("http")) {
            File coverFile = new File(cover);
            if (coverFile.exists()) {
                Picasso.get().load(coverFile).transform(new BlurTransformation(this, 100)).into(toolbarBg);
            }
        } else {
            Picasso.get().load(cover).transform(new BlurTransformation(this, 100)).into(toolbarBg);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy: ReaderActivity destroyed");
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        Log.i(TAG, "onSaveInstanceState: need to override ");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds the player fragment and then shows it, using two separate transactions. If a commit
     * throws IllegalStateException, as FragmentTransaction.commit does once the activity's state
     * is saved, the exception is caught and the player is not shown. The float percentageView
     * passed here is widened to a double.
     */
    public void openAudioBook(String path, String key, int bookID, String title, String cover,
                              int position, List<NotesAndMarks> notesAndMarks,
                              double percentage, int saveState, boolean downloadEnabled, int fileID) {
        yrPlayerFragment = new YRPlayerFragment()
                .setBook(path, key, bookID, title, cover, position, percentage, saveState, downloadEnabled, fileID);

        yrPlayerFragment.setListener(readerListener);
        yrPlayerFragment.setStatsListener(statsListener);
        yrPlayerFragment.setNotesAndMarks(notesAndMarks);
        try {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, yrPlayerFragment).commit();
            getSupportFragmentManager().beginTransaction()
                    .show(yrPlayerFragment).commit();

        } catch (IllegalStateException e) {
        }
    }

    /**
     * Expects openAudioBook to have created yrPlayerFragment first.
     */
    public void hideAudioBook() {
        getSupportFragmentManager().beginTransaction()
                .hide(yrPlayerFragment).commit();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mReaderFragment == null) return super.onKeyDown(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                //turn pages with the volume keys when the setting is on: down to the next page, up to the previous
                if (ReaderSettingsManager.getInstance(this).getVolumeUpDown()) {
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) mReaderFragment.nextPage();
                    else mReaderFragment.previousPage();
                    return true;
                }
                break;
            // The menu key is always consumed, so it has no effect in this screen.
            case KeyEvent.KEYCODE_MENU:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
