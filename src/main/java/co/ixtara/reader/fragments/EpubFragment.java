/*
 * Runs the EPUB reading screen: a ViewPager2 shows pages built by BookReaderAdapter, and overlays
 * around it handle style settings, brightness, a reversed progress seek bar with undo stops, a
 * more-options menu, and an audio player footer backed by AudioPlayerService. onCreateView binds
 * the views and wires the listeners, then setReader posts setupBookProvider, which builds the
 * adapter, applies the stored style and starts loading. The adapter's load callbacks set
 * mIxtaraInfo and place the pager at mBookPosition. From then on, each page selection updates
 * mBookPosition, the footer, the stats log and the audio sync state. Jumps go through gotoOffset,
 * which can push the old offset onto an undo stack that the seek-bar stops mirror. AudioSyncEvent
 * messages from EventBus, received only between onStart and onStop, keep the shown page and the
 * audio position aligned.
 */
package co.ixtara.reader.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuHost;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.viewpager2.widget.ViewPager2;

import co.ixtara.reader.R;
import co.ixtara.reader.ReaderActivity;
import co.ixtara.reader.SettingsActivity;
import co.ixtara.reader.TabsActivity;
import co.ixtara.reader.adapters.BookReaderAdapter;
import co.ixtara.reader.adapters.FontFragmentAdapter;
import co.ixtara.reader.adapters.FontSpinnerAdapter;
import co.ixtara.reader.adapters.ReaderAdapter;
import co.ixtara.reader.animation.ReaderAnimation;
import co.ixtara.reader.api.Font;
import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.api.ReaderBuilder;
import co.ixtara.reader.api.ReaderColors;
import co.ixtara.reader.api.ReaderListener;
import co.ixtara.reader.api.ReaderManager;
import co.ixtara.reader.api.ReaderStyle;
import co.ixtara.reader.api.ReadingSession;
import co.ixtara.reader.api.StatsSessionListener;
import co.ixtara.reader.api.IxtaraFileInfo;
import co.ixtara.reader.book.BookManager;
import co.ixtara.reader.data.AudioSync;
import co.ixtara.reader.data.PageFragmentDimensions;
import co.ixtara.reader.data.IxtaraChapter;
import co.ixtara.reader.database.stats.DatabaseManager;
import co.ixtara.reader.events.AudioBookClosedEvent;
import co.ixtara.reader.events.AudioBookCollapsedEvent;
import co.ixtara.reader.events.AudioBookUpdateEvent;
import co.ixtara.reader.events.AudioSyncEvent;
import co.ixtara.reader.events.PauseAudioEvent;
import co.ixtara.reader.fragments.dialogs.MixerDialog;
import co.ixtara.reader.listeners.PageListener;
import co.ixtara.reader.service.AmbientSoundService;
import co.ixtara.reader.service.AudioPlayerService;
import co.ixtara.reader.style.FontManager;
import co.ixtara.reader.util.ArabicSearch;
import co.ixtara.reader.util.ReaderSettingsManager;
import co.ixtara.reader.util.StatsMonitor;
import co.ixtara.reader.util.systemhider.SystemUiHider;
import co.ixtara.reader.widgets.FontSpinner;
import co.ixtara.reader.widgets.ProgressSeekbar;
import co.ixtara.reader.widgets.ReaderProgressBar;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

/**
 * The fragment is its adapter's page listener, the click handler for the toolbar and more-menu
 * rows, the swipe switch for the adapter, and the listener for system UI visibility. All of these
 * callbacks work on the same fields. Most of them dereference mBookAdapter, which exists only
 * after setupBookProvider has run, or mIxtaraInfo, which exists only after the first load
 * callback.
 */
@SuppressLint("NotifyDataSetChanged")
public class EpubFragment extends ReaderFragment implements PageListener, View.OnClickListener, ReaderAdapter.OnEnableSwipeHandling, SystemUiHider.SystemHiderListener {

    /**
     * Extra key for the character offset that the search screen returns. It is package-private, so
     * other classes in this package can use the same key.
     */
    static final String EXTRA_SEARCH_RESULT_SELECTED = "search_result_selected";
    private static final String TAG = "EPUBFragment";
    private static final String AR_WIKIPEDIA_SEARCH_URL = "http://ar.wikipedia.org/w/index.php?search=";
    private static final String EN_WIKIPEDIA_SEARCH_URL = "http://en.wikipedia.org/w/index.php?search=";
    private static final String GOOGLE_SEARCH_URL = "https://www.google.com/search?q=";
    private static final String IMAGE_DIALOG_TAG = "image_dialog_tag";
    /**
     * Wait in milliseconds between fetching the audio service in setPlayerService and configuring
     * it in handleServiceSetup. If mService is still null when the wait ends, the setup is
     * skipped.
     */
    private static final long DELAY_MILLIS = 500;
    private final String mFilePath;
    private final String mKey;
    private final int mBookId;
    /**
     * Set when the page callback itself moves the pager back inside the adapter's bounds. The
     * selection that this move causes then skips both the page-flip log and the bounds check, and
     * clears the flag.
     */
    private boolean mPositionForced = false;
    private ViewPager2 mReader;
    private LinearLayout mProgressFooter;
    private ImageView mFooterBG, mPlayerFooterBG;
    private View mSettingsDialog;
    private View mMoreMenu;
    private ProgressSeekbar mProgressSeekBar;
    private BookReaderAdapter mBookAdapter;
    private IxtaraFileInfo mIxtaraInfo;
    private ReaderProgressBar mIxtaraProgressBar;
    /**
     * This fragment's own copy of the notes and marks. setConfig copies the host's list into it,
     * syncNotesAndMarks edits it, and it is passed on to the adapter, to TabsActivity and to the
     * audio book screen.
     */
    private List<NotesAndMarks> mNotesAndMarks = new ArrayList<>();
    private ProgressBar mLoadingProgress;
    /**
     * Raised before a style change or a jump that moves the pager. The next page selection clears
     * it again.
     */
    private boolean mUiPositionChange = false;
    private TranslateAnimation mShowAnimation, mHideAnimation;
    private SystemUiHider mSystemHider;
    private View mGreenIndicator;
    private View mBlackIndicator;
    private View mWhiteIndicator;
    private View mBrownIndicator;
    /**
     * Offsets to return to, newest first: pushUndo pushes the offset that was shown before a jump,
     * and popUndo removes the newest one. The stops list mirrors at most five of these entries as
     * dots on the seek bar.
     */
    private final Deque<Integer> mUndoStack = new ArrayDeque<>();
    /**
     * Maps each color-mode label to its indicator and its ReaderColors value. Any id that is not
     * matched falls through to LIGHT, and that includes the light label itself.
     */
    private final View.OnClickListener mColorChangedListener = v -> {
        int id = v.getId();
        if (id == R.id.settings_mode_dark) {
            changeSelectedColor(mBlackIndicator, ReaderColors.DARK);
        } else if (id == R.id.settings_mode_green) {
            changeSelectedColor(mGreenIndicator, ReaderColors.GREEN);
        } else if (id == R.id.settings_mode_brown) {
            changeSelectedColor(mBrownIndicator, ReaderColors.BROWN);
        } else {
            changeSelectedColor(mWhiteIndicator, ReaderColors.LIGHT);
        }
    };
    private TextView mUndo;
    private MixerDialog mMixerDialog;
    private AmbientSoundService mAmbientSoundService;
    private TextView mChapterTitle;
    private TextView mPages;
    private TextView mRemaining;
    private String mCurrentPageContent;
    private ActivityResultLauncher<Intent> mTOCLauncher;
    private ActivityResultLauncher<Intent> mSearchResultsLauncher;
    private ActivityResultLauncher<Intent> mSettingsLauncher;
    private FontSpinner mFontsSpinner;
    private int mTextSize;
    private int mLineSpacing;
    private boolean mBookJustified;
    private TextView mTextSizeLabel;
    /**
     * Speed indices passed to AudioPlayerService.speedUp by the speed rows that carry the same
     * names.
     */
    private static final int SPEEDUP_75 = 0;
    private static final int SPEEDUP_1 = 1;
    private static final int SPEEDUP_1_25X = 2;
    private static final int SPEEDUP_1_5X = 3;
    private static final int SPEEDUP_2X = 4;
    private View mPlayerFooter;
    private ImageView mPlayerClose;
    private TextView mPlayerSpeedup;
    private ImageView mPlayerPlayToggle;
    private View mVolumeView;
    private SeekBar mVolumeSeekBar;
    private int mVolumeLevel;
    private LinearLayout mSpeedupClicked;
    private AudioPlayerService mService;
    private AudioManager mAudioManager;
    private ImageView mStyleJustified;
    private ImageView mStyleUnjustified;
    private ImageView mStyleLineSpacingSmall;
    private ImageView mStyleLineSpacingMedium;
    private ImageView mStyleLineSpacingLarge;
    private ImageView mStyleScrollHorizontal;
    private ImageView mStyleScrollVertical;
    private SeekBar mBrightnessSeekBar;
    /**
     * Seek-bar progress values that mark undo targets, oldest first, with at most five kept. The
     * bar draws a dot at each one, and a release within five points of a dot snaps to it.
     */
    private final ArrayList<Integer> stops = new ArrayList<>();
    /**
     * Brightness state. brightnessLevel is the system brightness, 0 to 130, set when the bar is
     * above 125. opacity runs from 0 to 1 and drives the dimming overlay when the bar is at or
     * below 125.
     */
    private int brightnessLevel;
    private float opacity;
    private View mBrightnessByOpacity;
    private FontFragmentAdapter mFontAdapter;
    private FrameLayout mSyncButton;
    private ViewPager2.OnPageChangeCallback onPageChangeCallback;
    private boolean isVerticalScroll = false;
    /**
     * Formats the speed from AudioBookUpdateEvent with at most two decimals and a literal X
     * suffix. For example, 1.25 becomes 1.25X and 1.0 becomes 1X.
     */
    final NumberFormat mSpeedFormat = new DecimalFormat("#.##X");
    /**
     * Seek-bar progress just before a touch or a result-driven jump. pushUndo stores it as the
     * stop for the new undo entry. Its value is -1 until the first such moment.
     */
    private int mPrevSeekbarProgress = -1;
    /**
     * Character offsets from the last audio event or play toggle, in field order: the start of the
     * audio chapter, the audio position in the book, the start of the page holding that position,
     * the start of the shown page, and the start of the text chapter at mBookPosition.
     */
    private int audioChapterOffset;
    private int audioTextOffset;
    private int audioPageOffset;
    private int currentPageOffset;
    private int textChapterOffset;
    /**
     * Becomes true on the first touch of the font spinner. Selections the spinner reports before
     * any touch, such as the one that follows setting its adapter, therefore leave the font
     * unchanged.
     */
    private boolean mUserSelectedFont = false;
    /**
     * Whether showStatusBar should bring the sync button back. The sync-event handling sets it,
     * and closing the player clears it.
     */
    private boolean isSyncButtonEnabled = false;
    private ImageView mBookMark;
    private TextView mActionSaveLabel;
    private ImageView mActionSaveIcon;
    private LinearLayout mActionDownloadBook;
    private LinearLayout mActionSaveBook;
    /**
     * Makes onBookFullyLoaded jump to the starting chapter and set up the first audio sync only
     * once in this fragment's life.
     */
    private boolean startChapterCalled = false;
    /**
     * Book metadata, read once in onCreateView. isRtl, startFromStartingChapter and
     * loadBookOrStream use it. A null value counts as not RTL and as having no audio sync.
     */
    private IxtaraFileInfo mBookInfo;
    /**
     * Pager index of the last accepted selection. The sample-end check compares new selections
     * against it, so that forward moves can be blocked.
     */
    private int oldPosition;
    private View bookNavigationBar;
    private View searchButton;
    private ImageView decrementSizeButton;
    private ImageView incrementSizeButton;
    private TextView styleLightTv;
    private TextView styleBrownTv;
    private TextView styleGreenTv;
    private TextView styleDarkTv;
    private ImageView mPlayerVolume;
    /**
     * Only passed on to the audio book screen; nothing else in this class reads it.
     */
    private float mPreviewPercentage = 1.0f;
    private ReaderColors mReaderColor;
    private Font mSelectedFont;
    /**
     * Character offset of the shown page's start, and the central position value. It comes from
     * setStartPosition, from the starting-chapter jump and from each page selection, and it is
     * reported to the listener.
     */
    private int mBookPosition;
    private ReaderListener mReaderListener;
    private StatsSessionListener mStatsListener;
    /**
     * Style values as the host supplied them. setReaderStyle overwrites both; a null style gives a
     * text size of 12 and line spacing 1. When the size is applied, it is raised to at least 14.
     */
    private int mUserTextSize = 14;
    private int mUserLineSpacing = 1;
    /**
     * One of ReaderBuilder's SAVE_STATE values: not saved, saved, or save option hidden.
     */
    private int mSaveState = ReaderBuilder.SAVE_STATE_NOT_SAVED;
    private View mFooterColor;
    private View mPlayerFooterColor;
    private int mFileID;
    /**
     * Offset of the page that saveCurrentPageInfo cached last. It is logged, together with that
     * page's length, on the next page flip.
     */
    private int mCurrentPositionProgress;
    private boolean mDownloadEnabled;

    /**
     * Builder-style setters return this so calls can be chained before the fragment is attached.
     * They only store values, which onCreateView and later callbacks read.
     */
    public EpubFragment setReaderListener(ReaderListener listener) {
        mReaderListener = listener;
        return this;
    }

    public EpubFragment setStatsListener(StatsSessionListener listener) {
        mStatsListener = listener;
        return this;
    }

    /**
     * Path, key and id stay fixed for the fragment's life. The path and key go to the adapter, the
     * search screen and the audio service.
     */
    public EpubFragment(String filePath, String key, int id) {
        this.mFilePath = filePath;
        this.mKey = key;
        this.mBookId = id;
    }

    public EpubFragment setTitle(String title) {
        mTitle = title;
        return this;
    }

    public EpubFragment setFileID(int fileID) {
        mFileID = fileID;
        return this;
    }

    public EpubFragment setBookCover(String url) {
        mBookCoverUrl = url;
        return this;
    }

    /**
     * Copies the list, so that edits made later by syncNotesAndMarks change only this fragment's
     * list; a null list becomes an empty one. setReaderStyle unpacks the style.
     */
    public EpubFragment setConfig(List<NotesAndMarks> notesAndMarks, int saveState, boolean downloadEnabled, ReaderStyle style) {
        mNotesAndMarks = notesAndMarks == null ? new ArrayList<>() : new ArrayList<>(notesAndMarks);
        mSaveState = saveState;
        mDownloadEnabled = downloadEnabled;
        setReaderStyle(style);
        return this;
    }

    public EpubFragment setStartPosition(int position) {
        mBookPosition = position;
        return this;
    }

    public EpubFragment setPreviewPercentage(float previewPercentage) {
        mPreviewPercentage = previewPercentage;
        return this;
    }

    private String mTitle;
    private String mBookCoverUrl;

    /**
     * Turns stored ordinals back into enums and falls back to Font.DEFAULT or LIGHT when an index
     * is out of range. With N fonts, a font value of N or -1 gives DEFAULT. A null style resets
     * every style field, with text size 12.
     */
    public void setReaderStyle(ReaderStyle style) {
        if (style == null) {
            mUserTextSize = 12;
            mReaderColor = ReaderColors.LIGHT;
            mBookJustified = false;
            mUserLineSpacing = 1;
            mSelectedFont = Font.DEFAULT;
            return;
        }
        Font font;
        if (style.getFont() >= 0 && style.getFont() < Font.values().length) {
            font = Font.values()[style.getFont()];
        } else {
            font = Font.DEFAULT;
        }
        ReaderColors readerColors;
        if (style.getReaderColor() >= 0 && style.getReaderColor() < ReaderColors.values().length) {
            readerColors = ReaderColors.values()[style.getReaderColor()];
        } else {
            readerColors = ReaderColors.LIGHT;
        }

        mUserTextSize = style.getTextSize();
        mReaderColor = readerColors;
        // Justification is stored as an int, and only the value 1 means justified.
        mBookJustified = style.isJustified() == 1;
        mUserLineSpacing = style.getLineSpacing();
        mSelectedFont = font;

    }

    /**
     * Registers this fragment for visibility changes, which arrive in onChange. The hider must not
     * be null.
     */
    public EpubFragment setSystemHider(SystemUiHider systemHider) {
        mSystemHider = systemHider;
        systemHider.setListener(this);
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // All views are bound before the setup calls below, because those calls read them.
        // setReader only posts the book loading, so the adapter does not yet exist when this
        // method returns.
        View rootView = inflater.inflate(R.layout.fragment_reader, container, false);

        setAmbientSoundsService();
        setupActivityResults();

        // Read once here; isRtl, startFromStartingChapter and loadBookOrStream all use this copy.
        mBookInfo = BookManager.getBookInfo(mFilePath);

        mIxtaraProgressBar = rootView.findViewById(R.id.fragment_reader_ixtaraProgressBar);
        bookNavigationBar = rootView.findViewById(R.id.book_navigation_bar);
        searchButton = rootView.findViewById(R.id.search);
        mProgressFooter = rootView.findViewById(R.id.progress_footer);
        mChapterTitle = rootView.findViewById(R.id.toc_text);
        mPages = rootView.findViewById(R.id.page_number_tv);
        mRemaining = rootView.findViewById(R.id.remaining_pages_tv);
        mBookMark = rootView.findViewById(R.id.ab_bookmark);
        mProgressSeekBar = rootView.findViewById(R.id.page_slider);
        mSettingsDialog = rootView.findViewById(R.id.settings_dialog);
        mMoreMenu = rootView.findViewById(R.id.more_menu);
        mReader = rootView.findViewById(R.id.reader);
        mLoadingProgress = rootView.findViewById(R.id.loading_progress);
        mUndo = rootView.findViewById(R.id.undo);
        mFooterBG = rootView.findViewById(R.id.cover_bg);
        mPlayerFooterBG = rootView.findViewById(R.id.cover_bg_2);
        mFooterColor = rootView.findViewById(R.id.footer_color);
        mPlayerFooterColor = rootView.findViewById(R.id.player_footer_color);

        mGreenIndicator = rootView.findViewById(R.id.settings_mode_green_selected);
        mBlackIndicator = rootView.findViewById(R.id.settings_mode_black_selected);
        mWhiteIndicator = rootView.findViewById(R.id.settings_mode_white_selected);
        mBrownIndicator = rootView.findViewById(R.id.settings_mode_brown_selected);

        styleLightTv = rootView.findViewById(R.id.settings_mode_light);
        styleBrownTv = rootView.findViewById(R.id.settings_mode_brown);
        styleGreenTv = rootView.findViewById(R.id.settings_mode_green);
        styleDarkTv = rootView.findViewById(R.id.settings_mode_dark);

        mActionSaveLabel = rootView.findViewById(R.id.action_save_label);
        mActionSaveIcon = rootView.findViewById(R.id.action_save_icon);
        mActionSaveBook = rootView.findViewById(R.id.action_save);
        mActionDownloadBook = rootView.findViewById(R.id.action_download_book);

        mStyleJustified = rootView.findViewById(R.id.justified);
        mStyleUnjustified = rootView.findViewById(R.id.unjustified);
        mStyleLineSpacingSmall = rootView.findViewById(R.id.small_space);
        mStyleLineSpacingMedium = rootView.findViewById(R.id.medium_space);
        mStyleLineSpacingLarge = rootView.findViewById(R.id.large_space);
        mStyleScrollHorizontal = rootView.findViewById(R.id.horizontal_scroll);
        mStyleScrollVertical = rootView.findViewById(R.id.vertical_scroll);
        mBrightnessSeekBar = rootView.findViewById(R.id.brightness_seek_bar);
        mBrightnessByOpacity = rootView.findViewById(R.id.brightness_opacity);
        mFontsSpinner = rootView.findViewById(R.id.settings_change_font);
        decrementSizeButton = rootView.findViewById(R.id.decrement_size_button);
        incrementSizeButton = rootView.findViewById(R.id.increment_size_button);
        mTextSizeLabel = rootView.findViewById(R.id.font_size_label);

        mSyncButton = rootView.findViewById(R.id.syn_audio);
        // The sync button starts hidden. It appears only after an audio event places the audio
        // position off the shown page.
        mSyncButton.setVisibility(View.GONE);

        mPlayerFooter = rootView.findViewById(R.id.player_footer);
        mPlayerClose = rootView.findViewById(R.id.player_close);
        mPlayerVolume = rootView.findViewById(R.id.player_volume);
        mPlayerSpeedup = rootView.findViewById(R.id.player_speedup);
        mPlayerPlayToggle = rootView.findViewById(R.id.player_play_toggle);
        mVolumeView = rootView.findViewById(R.id.volume_view);
        mVolumeSeekBar = rootView.findViewById(R.id.volume_seek_bar);
        mSpeedupClicked = rootView.findViewById(R.id.speed_clicked);
        // Scroll direction is a device-wide setting. It is read here, before setReader and
        // setupReaderOrientation lay out the pager.
        isVerticalScroll = ReaderSettingsManager.getInstance(getContext()).isVerticalScroll();
        setupAudioUI(rootView);

        setFooterAnimation();

        // The page callback must exist before setReader registers it with the pager.
        setPageChangeCallBack();
        // Hands any stored reading session to the stats listener when the reader opens, as
        // onDestroy does again when it closes.
        sendSessionToApp();
        setReader();

        loadCoverAsBG();
        setActionBar();
        setSeekbarChangeListener();

        setupMoreMenu();

        if (mReaderListener != null) {
            // The open time is reported in Unix seconds.
            mReaderListener.onUpdateLastOpened(System.currentTimeMillis() / 1000L);
        }

        setStyleSettings();

        // The toolbar items come from a MenuProvider on the host activity. Inflating the menu
        // wires the more button, and item selections go to handleToolbarMenuClicks.
        MenuHost menuHost = requireActivity();

        // Add menu items without overriding methods in the Activity
        menuHost.addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu textMenu, @NonNull MenuInflater menuInflater) {
                // Add menu items here
                menuInflater.inflate(R.menu.epub_reader_menu_2, textMenu);
                setToolbarMenu(textMenu);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem textMenuItem) {
                // Handle the menu selection
                return handleToolbarMenuClicks(textMenuItem);
            }
        });

        setClickListeners(rootView);

        setupFonts();

        return rootView;
    }

    /**
     * The four color labels share one listener. The toolbar and more-menu rows are routed through
     * onClick by view id.
     */
    private void setClickListeners(View rootView) {
        styleGreenTv.setOnClickListener(mColorChangedListener);
        styleBrownTv.setOnClickListener(mColorChangedListener);
        styleDarkTv.setOnClickListener(mColorChangedListener);
        styleLightTv.setOnClickListener(mColorChangedListener);

        // An empty query skips the length check in searchBook and opens the search screen with no
        // query.
        searchButton.setOnClickListener(view -> searchBook(""));

        rootView.findViewById(R.id.ab_bookmark).setOnClickListener(this);
        rootView.findViewById(R.id.ab_settings).setOnClickListener(this);
        rootView.findViewById(R.id.toc_text).setOnClickListener(this);

        rootView.findViewById(R.id.action_book_details).setOnClickListener(this);
        rootView.findViewById(R.id.action_save).setOnClickListener(this);
        rootView.findViewById(R.id.action_notes_and_marks).setOnClickListener(this);
        rootView.findViewById(R.id.action_download_book).setOnClickListener(this);
        rootView.findViewById(R.id.action_settings).setOnClickListener(this);
        rootView.findViewById(R.id.action_ambient_sound).setOnClickListener(this);
        rootView.findViewById(R.id.action_share).setOnClickListener(this);

        mPlayerClose.setOnClickListener(view -> closePlayer());
        // Opens the full audio book screen after hiding the bars. It passes the fragment's whole
        // configuration, including the current mBookPosition. The host activity must be a
        // ReaderActivity.
        mPlayerFooter.setOnClickListener(view -> {
            if (getActivity() == null)
                return;
            hideBars();
            ((ReaderActivity) getActivity()).openAudioBook(mFilePath
                    , mKey
                    , mBookId
                    , mTitle
                    , mBookCoverUrl
                    , mBookPosition
                    , mNotesAndMarks
                    , mPreviewPercentage
                    , mSaveState
                    , mDownloadEnabled, mFileID);
        });

        // Vertical paging is laid out left to right whatever the book's language. The choice is
        // saved for later books.
        mStyleScrollVertical.setOnClickListener(view -> {
            isVerticalScroll = true;
            mReader.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            mReader.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
            setStyleSettings();
            ReaderSettingsManager.getInstance(getContext()).setVerticalScroll(true);
        });
        // Horizontal paging goes back to the book's own direction, RTL only for Arabic books, and
        // this choice is saved too.
        mStyleScrollHorizontal.setOnClickListener(view -> {
            isVerticalScroll = false;
            mReader.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
            mReader.setLayoutDirection(isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
            setStyleSettings();
            ReaderSettingsManager.getInstance(getContext()).setVerticalScroll(false);
        });
        // The change is applied at the current pager index and then every page is rebound. The new
        // style is reported through updateConfiguration.
        mStyleJustified.setOnClickListener(view -> {
            mUiPositionChange = true;
            mBookJustified = true;
            mBookAdapter.setJustification(mReader.getCurrentItem(), true);
            mBookAdapter.notifyDataSetChanged();
            setStyleSettings();
            updateConfiguration();
        });

        mStyleUnjustified.setOnClickListener(view -> {
            mUiPositionChange = true;
            mBookJustified = false;
            mBookAdapter.setJustification(mReader.getCurrentItem(), false);
            mBookAdapter.notifyDataSetChanged();
            setStyleSettings();
            updateConfiguration();
        });

        // Line spacing uses 0, 1 and 2 for small, medium and large. Both the applied value and the
        // user value change, so setStyleSettings, which copies the user value into the applied
        // one, keeps the choice.
        mStyleLineSpacingMedium.setOnClickListener(v -> {
            mUiPositionChange = true;
            mLineSpacing = 1;
            mUserLineSpacing = 1;
            mBookAdapter.setLineSpacing(mBookPosition, mLineSpacing);
            setStyleSettings();
            updateConfiguration();
        });

        mStyleLineSpacingSmall.setOnClickListener(v -> {
            mUiPositionChange = true;
            mLineSpacing = 0;
            mUserLineSpacing = 0;
            mBookAdapter.setLineSpacing(mBookPosition, mLineSpacing);
            setStyleSettings();
            updateConfiguration();
        });

        mStyleLineSpacingLarge.setOnClickListener(v -> {
            mUiPositionChange = true;
            mLineSpacing = 2;
            mUserLineSpacing = 2;
            mBookAdapter.setLineSpacing(mBookPosition, mLineSpacing);
            setStyleSettings();
            updateConfiguration();
        });
    }

    /**
     * Reports the style as a ReaderStyle of ints: the enums as ordinals and justification as 1 or
     * 0, in the same form setReaderStyle reads back. The applied mTextSize is sent, which is
     * always at least 10.
     */
    private void updateConfiguration() {
        if (mReaderListener != null) {
            mReaderListener.onStyleChanged(new ReaderStyle(mTextSize, mReaderColor.ordinal(), mBookJustified ? 1 : 0, mLineSpacing, mSelectedFont.ordinal()));
        }
    }

    /**
     * Unloads the book from the service and sends a stop intent to it. The sync button is then
     * hidden and stays hidden when the bars return.
     */
    private void closePlayer() {
        if (mService != null) {
            mService.unLoadBook();
            Intent intent = new Intent(getActivity(), AudioPlayerService.class);
            intent.setAction(AudioPlayerService.STOP_SERVICE);
            if (getContext() != null) {
                getContext().startService(intent);
            }
        }
        mSyncButton.setVisibility(View.GONE);
        isSyncButtonEnabled = false;
    }

    /**
     * A non-empty query must keep at least two characters after Arabic normalization, otherwise a
     * toast refuses it. The reading progress bar is hidden before the search screen opens.
     */
    private void searchBook(String query) {
        if (!query.isEmpty() && ArabicSearch.normalizeArabicWord(query).length() < 2) {
            Toast.makeText(getActivity(), getString(R.string.short_query), Toast.LENGTH_SHORT).show();
            return;
        }
        mIxtaraProgressBar.setVisibility(View.GONE);
        Intent i = ReaderActivity.getSearchIntent(getContext(), mFilePath, mKey, query);
        mSearchResultsLauncher.launch(i);
    }

    /**
     * Refreshes every control in the settings panel from the fields, and returns early when the
     * fragment is detached. The line-spacing copy must come before setLineSpacingStyle, which
     * reads mLineSpacing.
     */
    private void setStyleSettings() {
        if (getContext() == null) {
            return;
        }
        setupTextSize();
        mLineSpacing = mUserLineSpacing;
        setBackgroundIndicator();
        setScrollStyle();
        setJustificationStyle();
        setLineSpacingStyle();
        setBrightnessSeekBar();
    }

    /**
     * The active choice is tinted with the brand color and the other one white. Each style group
     * below follows the same scheme.
     */
    private void setScrollStyle() {
        if (getContext() == null) {
            return;
        }

        int verticalScrollColor = isVerticalScroll ? R.color.fixed_light_brand : R.color.fixed_white;
        int horizontalScrollColor = isVerticalScroll ? R.color.fixed_white : R.color.fixed_light_brand;

        mStyleScrollVertical.setColorFilter(ContextCompat.getColor(getContext(), verticalScrollColor));
        mStyleScrollHorizontal.setColorFilter(ContextCompat.getColor(getContext(), horizontalScrollColor));
    }

    private void setJustificationStyle() {
        if (getContext() == null) {
            return;
        }

        int justifiedColor = mBookJustified ? R.color.fixed_light_brand : R.color.fixed_white;
        int unjustifiedColor = mBookJustified ? R.color.fixed_white : R.color.fixed_light_brand;

        mStyleJustified.setColorFilter(ContextCompat.getColor(getContext(), justifiedColor));
        mStyleUnjustified.setColorFilter(ContextCompat.getColor(getContext(), unjustifiedColor));
    }

    private void setLineSpacingStyle() {
        if (getContext() == null) {
            return;
        }

        int smallColor = (mLineSpacing == 0) ? R.color.fixed_light_brand : R.color.fixed_white;
        int mediumColor = (mLineSpacing == 1) ? R.color.fixed_light_brand : R.color.fixed_white;
        int largeColor = (mLineSpacing == 2) ? R.color.fixed_light_brand : R.color.fixed_white;

        mStyleLineSpacingSmall.setColorFilter(ContextCompat.getColor(getContext(), smallColor));
        mStyleLineSpacingMedium.setColorFilter(ContextCompat.getColor(getContext(), mediumColor));
        mStyleLineSpacingLarge.setColorFilter(ContextCompat.getColor(getContext(), largeColor));
    }

    /**
     * Runs each time the settings panel opens. setOnSeekBarChangeListener replaces the previous
     * listener rather than adding another.
     */
    private void setBrightnessSeekBar() {
        int maxBrightness = 255;
        int initialBrightness = getInitialBrightness();
        mBrightnessSeekBar.setMax(maxBrightness);
        // The bar starts where its own mapping (brightness = progress minus 125) puts the current
        // system brightness, at most 255, or at 125 when the setting cannot be read.
        mBrightnessSeekBar.setProgress(Math.min(initialBrightness + 125, maxBrightness));
        mBrightnessSeekBar.setOnSeekBarChangeListener(createSeekBarChangeListener());
    }

    /**
     * Reads the system brightness, usually 0 to 255. It returns 0 when the fragment is detached or
     * the setting is missing, which places the bar at 125.
     */
    private int getInitialBrightness() {
        if (getContext() == null) {
            return 0;
        }

        try {
            return Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Live changes are applied only when they come from the user. Programmatic calls to
     * setProgress, such as the one in setBrightnessSeekBar, change nothing.
     */
    private SeekBar.OnSeekBarChangeListener createSeekBarChangeListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Without write-settings permission the upper half waits for the release, which
                // asks for it once.
                if (fromUser && (progress <= 125 || Settings.System.canWrite(getContext()))) {
                    handleBrightnessSeekBarChange(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Nothing to implement
            }

            // The release always applies the final value. Above 125 without permission, that means
            // opening the permission screen.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                handleBrightnessSeekBarStopTracking(seekBar.getProgress());
            }
        };
    }

    /**
     * Splits the bar at 125. Above it, the overlay is hidden and the system brightness becomes
     * progress minus 125, so 200 sets 75. At or below it, the overlay dims the page instead and
     * the system brightness stays as it is.
     */
    private void handleBrightnessSeekBarChange(int progress) {
        if (progress > 125) {
            handleBrightnessSeekBarOver125(progress);
        } else {
            handleBrightnessSeekBarUnder125(progress);
        }
    }

    private void handleBrightnessSeekBarOver125(int progress) {
        mBrightnessByOpacity.setVisibility(View.INVISIBLE);
        brightnessLevel = progress - 125;
        handleBrightnessSetting();
    }

    private void handleBrightnessSeekBarUnder125(int progress) {
        mBrightnessByOpacity.setVisibility(View.VISIBLE);
        // Opacity is progress divided by 125, so 125 gives 1.0 and 50 gives 0.4.
        opacity = progress / 125.0f;
        updateBrightnessByOpacity();
    }

    private void handleBrightnessSeekBarStopTracking(int progress) {
        if (progress > 125) {
            handleBrightnessSeekBarOver125(progress);
        } else {
            handleBrightnessSeekBarUnder125(progress);
        }
    }

    /**
     * Without write permission nothing is written; the system screen for granting it is opened
     * instead.
     */
    private void handleBrightnessSetting() {
        if (!Settings.System.canWrite(getContext())) {
            requestWriteSettingsPermission();
        } else {
            updateBrightness();
        }
    }

    private void requestWriteSettingsPermission() {
        if (getContext() == null) {
            return;
        }

        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + getContext().getPackageName()));
        startActivity(intent);
    }

    /**
     * Writes both the system setting and this window's brightness; the window takes a fraction
     * from 0 to 1. A level of 75 gives about 0.29.
     */
    private void updateBrightness() {
        if (getActivity() == null || getContext() == null) {
            return;
        }
        Settings.System.putInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightnessLevel);
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        layoutParams.screenBrightness = brightnessLevel / 255.0f;
        getActivity().getWindow().setAttributes(layoutParams);
    }

    /**
     * Above 0.35, the overlay alpha is 1 minus opacity, so opacity 0.4 gives 0.6 and opacity 1.0
     * gives 0, no dimming. At or below 0.35 the alpha stays at 0.85, the darkest value.
     */
    private void updateBrightnessByOpacity() {
        if (opacity > 0.35) {
            mBrightnessByOpacity.setAlpha(1.0f - opacity);
            Log.i(TAG, "onStopTrackingTouch: opacity = " + opacity);
        } else {
            mBrightnessByOpacity.setAlpha(0.85f);
        }
    }

    /**
     * Chooses the indicator by ReaderColors ordinal: 0 white, 1 brown, 2 black, anything else
     * green. It only shows that one indicator; changeSelectedColor is what hides the others.
     */
    private void setBackgroundIndicator() {
        switch (mReaderColor.ordinal()) {
            case 0:
                mWhiteIndicator.setVisibility(View.VISIBLE);
                break;
            case 1:
                mBrownIndicator.setVisibility(View.VISIBLE);
                break;
            case 2:
                mBlackIndicator.setVisibility(View.VISIBLE);
                break;
            default:
                mGreenIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The shown and applied size is at least 14 even when the stored size is smaller; a stored 12
     * shows and applies 14.
     */
    private void setupTextSize() {
        mTextSize = Math.max(mUserTextSize, 14);

        setupDecrementButton();
        setupIncrementButton();

        mTextSizeLabel.setText(String.valueOf(mTextSize));

        updateButtonColors();
    }

    /**
     * Lowers the size in steps of 2, and does nothing once the size is 10 or less.
     */
    private void setupDecrementButton() {
        decrementSizeButton.setOnClickListener(v -> {
            if (mTextSize <= 10)
                return;
            mTextSize -= 2;
            updateButtonColors();
            mUiPositionChange = true;
            updateTextSize();
        });
    }

    private void setupIncrementButton() {
        incrementSizeButton.setOnClickListener(v -> {
            if (mTextSize >= 34)
                return;
            mTextSize += 2;
            updateButtonColors();
            mUiPositionChange = true;
            updateTextSize();
        });
    }

    /**
     * The minus button is greyed at exactly 10 and the plus button at exactly 34. Any other size
     * clears both tints.
     */
    private void updateButtonColors() {
        if (mTextSize == 10) {
            decrementSizeButton.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.fixed_med_grey, null));
        } else {
            decrementSizeButton.clearColorFilter();
        }
        if (mTextSize == 34) {
            incrementSizeButton.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.fixed_med_grey, null));
        } else {
            incrementSizeButton.clearColorFilter();
        }
    }

    /**
     * Makes the applied size the user value too, so a later setStyleSettings keeps it, and then
     * reports the style.
     */
    private void updateTextSize() {
        mUserTextSize = mTextSize;
        mBookAdapter.setTextSize(mBookPosition, mTextSize);
        mTextSizeLabel.setText(String.valueOf(mTextSize));
        updateConfiguration();
    }

    /**
     * Spinner positions match FontManager's name array, so a selected position is turned back into
     * a Font through its name.
     */
    private void setupFonts() {
        FontManager.init(getContext());
        final FontManager fontManager = FontManager.getInstance();
        String[] fontsNames = fontManager.getFontsNames();
        List<String> fonts = new ArrayList<>(Arrays.asList(fontsNames));

        mFontAdapter = new FontFragmentAdapter(getContext(), android.R.layout.simple_spinner_item, fonts);
        mFontAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        FontSpinnerAdapter spinnerAdapter = new FontSpinnerAdapter(getContext(), fonts);
        mFontsSpinner.setAdapter(spinnerAdapter);

        mFontsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Ignores selections made before any touch; see mUserSelectedFont.
                if (!mUserSelectedFont)
                    return;
                Font font = fontManager.getFontByName(fontManager.getFontsNames()[position]);
                mUiPositionChange = true;
                mBookAdapter.setTypeface(mBookPosition, font);
                mSelectedFont = font;
                updateConfiguration();
                mFontAdapter.setSelectedFont(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Returning false lets the spinner handle the touch normally, and the flag marks every
        // later selection as the user's.
        mFontsSpinner.setOnTouchListener((v, event) -> {
            mFontsSpinner.performClick();
            mUserSelectedFont = true;
            return false;
        });
    }

    /**
     * The menu background follows how many of the two optional rows stay visible: none gives the
     * small drawable, both the large one, one the medium one. Both setup calls must run first.
     */
    private void setupMoreMenu() {
        setupSaveOption();
        setupMakeAvailableOffline();

        if (mActionDownloadBook.getVisibility() == View.GONE && mActionSaveBook.getVisibility() == View.GONE) {
            mMoreMenu.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.more_menu_bg_small, null));
        } else if (mActionDownloadBook.getVisibility() != View.GONE && mActionSaveBook.getVisibility() != View.GONE) {
            mMoreMenu.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.more_menu_bg_large, null));
        } else {
            mMoreMenu.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.more_menu_bg_medium, null));
        }
    }

    /**
     * The download row is shown only when downloads are allowed and the book has info and audio
     * sync, is not a sample, and has no local audio file yet.
     */
    private void setupMakeAvailableOffline() {
        if (!mDownloadEnabled) {
            mActionDownloadBook.setVisibility(View.GONE);
            return;
        }
        IxtaraFileInfo info = BookManager.getBookInfo(mFilePath);

        if (info == null) {
            mActionDownloadBook.setVisibility(View.GONE);
            return;
        }

        if (!info.hasAudioSync) {
            mActionDownloadBook.setVisibility(View.GONE);
            return;
        }

        if (info.isSample) {
            mActionDownloadBook.setVisibility(View.GONE);
            return;
        }

        if (BookManager.hasAudioFile(mFilePath)) {
            mActionDownloadBook.setVisibility(View.GONE);
            return;
        }

        mActionDownloadBook.setVisibility(View.VISIBLE);
    }

    private void setupSaveOption() {
        // SAVE_STATE_DISABLED hides the row, and handleSaveClick never changes it; the click only
        // toggles between not saved and saved.
        switch (mSaveState) {
            case ReaderBuilder.SAVE_STATE_NOT_SAVED:
                mActionSaveBook.setVisibility(View.VISIBLE);
                mActionSaveLabel.setText(getResources().getString(R.string.save_on_shelf));
                mActionSaveIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_save, null));
                break;
            case ReaderBuilder.SAVE_STATE_SAVED:
                mActionSaveLabel.setText(getResources().getString(R.string.saved_on_shelf));
                mActionSaveIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_saved, null));
                break;
            case ReaderBuilder.SAVE_STATE_DISABLED:
                mActionSaveBook.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The bar is reversed: progress 100 is the start of the book and 0 the end, matching the
     * rotation applied for non-Arabic books.
     */
    private void setSeekbarChangeListener() {
        mProgressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                handleOnStopTrackingTouch();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mSystemHider != null) {
                    mSystemHider.stopAutoHide();
                }

                mPrevSeekbarProgress = seekBar.getProgress();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Until the first load completes there is no length to scale against, so the
                // preview text is left as it is.
                if (mIxtaraInfo == null) {
                    return;
                }
                // Correct the progress value if it's at the edges
                if (progress == 100) {
                    progress = 0;
                } else if (progress == 0) {
                    progress = 99;
                } else {
                    progress = (100 - progress) - 1;
                }

                // The mirrored percentage scales the book length. With length 10000, progress 30
                // becomes 69 and offset 6900; progress 100 maps to 0 and progress 0 to 99.
                int offset = Math.round((progress / 100.0f) * mIxtaraInfo.length);
                setPageOffsetText(offset);
            }
        });

    }

    /**
     * Turns the release point into an offset as (max - progress) percent of the length; with
     * length 10000, progress 30 gives 7000. The jump pushes an undo entry, and it does nothing
     * before the first load.
     */
    private void handleOnStopTrackingTouch() {

        if (mBookAdapter == null || mIxtaraInfo == null || mReader == null) {
            return;
        }
        int offset = Math.round(((mProgressSeekBar.getMax() - mProgressSeekBar.getProgress()) / 100.f) * mIxtaraInfo.length);
        for (int i = 0; i < stops.size(); i++) {
            // A release within 5 points of an undo stop snaps to the first such stop and consumes
            // it, so each stop can be snapped to only once.
            if (Math.abs(stops.get(i) - mProgressSeekBar.getProgress()) < 5) {
                offset = Math.round(((mProgressSeekBar.getMax() - stops.get(i)) / 100.f) * mIxtaraInfo.length);
                mProgressSeekBar.setProgress(stops.get(i));
                stops.remove(stops.get(i));
                break;
            }
        }

        gotoOffset(offset, true);
    }

    /**
     * Shows the title and a home arrow. The home click finishes the activity in
     * handleToolbarMenuClicks.
     */
    private void setActionBar() {
        if (getActivity() == null) {
            return;
        }

        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        ActionBar actionBar = appCompatActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_forward);
        }
    }

    /**
     * Without a cover, both footers get a flat dark grey. A path that does not start with http is
     * read as a local file and ignored if the file is missing; otherwise Picasso fetches the URL.
     * Each image is blurred with radius 100 into both footer backgrounds.
     */
    private void loadCoverAsBG() {
        if (getContext() == null) {
            return;
        }

        if (mBookCoverUrl == null || mBookCoverUrl.isEmpty()) {
            mFooterColor.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.dark_grey, null));
            mPlayerFooterColor.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.dark_grey, null));
            return;
        }

        if (!mBookCoverUrl.startsWith("http")) {
            File file = new File(mBookCoverUrl);
            if (file.exists()) {
                Picasso.get()
                        .load(file)
                        .transform(new BlurTransformation(getContext(), 100))
                        .into(mFooterBG);

                Picasso.get()
                        .load(file)
                        .transform(new BlurTransformation(getContext(), 100))
                        .into(mPlayerFooterBG);
            }
        } else {
            if (getContext() == null) {
                return;
            }

            Picasso.get()
                    .load(mBookCoverUrl)
                    .transform(new BlurTransformation(getContext(), 100))
                    .into(mFooterBG);

            Picasso.get()
                    .load(mBookCoverUrl)
                    .transform(new BlurTransformation(getContext(), 100))
                    .into(mPlayerFooterBG);
        }
    }

    /**
     * For a non-Arabic book, the progress bar and navigation bar are turned 180 degrees and the
     * search button -180. Here the saved page animation is used only for RTL books, and
     * setupBookProvider later applies it to all books. The adapter is built in a posted task,
     * after the pager has had a chance to be measured, because getMainTextWidth and
     * getMainTextHeight read its measured size.
     */
    private void setReader() {

        if (!isRtl()) {
            rotate();
        }

        int animationPreference = ReaderSettingsManager.getInstance(getContext()).getAnimation();

        // Keeps one page on each side of the current one built.
        mReader.setOffscreenPageLimit(1);
        mReader.setBackgroundColor(mReaderColor.getBackgroundColor());
        mReader.registerOnPageChangeCallback(onPageChangeCallback);
        if (isRtl()) {
            ReaderAnimation.setPageTransformer(animationPreference, mReader);
        } else {
            ReaderAnimation.setPageTransformer(ReaderAnimation.ANIMATION_NONE, mReader);
        }
        mReader.draw(new Canvas()); // forces an initial draw of the pager

        // The fragment may have been removed before the posted task runs; in that case nothing is
        // built.
        mReader.post(() -> {

            if (!isAdded()) {
                return;
            }
            setupBookProvider();
        });

    }

    /**
     * Order matters here. The adapter reads the orientation and the measured size, the style must
     * be applied before loading, and the load listener is set before loadData starts.
     */
    private void setupBookProvider() {
        int animationPreference = ReaderSettingsManager.getInstance(getContext()).getAnimation();
        ReaderAnimation.setPageTransformer(animationPreference, mReader);
        setupReaderOrientation();
        setupBookAdapter(animationPreference);
        applyReaderSettings();
        setSystemHider();
        setOnLoadCompleteListener();
        mBookAdapter.loadData();
    }

    /**
     * The load callbacks below are the only places where the pager gets its adapter and is enabled
     * again after loading.
     */
    private void setOnLoadCompleteListener() {
        mBookAdapter.setOnLoadComplete(new BookReaderAdapter.BookReaderAdapterListener() {
            @Override
            public void onLoadComplete() {

                handleLoadComplete();
            }

            // Re-enables the seek bar. The rest runs once per fragment: the starting-chapter jump,
            // a refresh of both progress bars, and the first check for audio sync on the current
            // chapter.
            @Override
            public void onBookFullyLoaded() {
                mProgressSeekBar.setEnabled(true);
                mIxtaraProgressBar.setLoading(false);
                if (startChapterCalled) {
                    return;
                }
                startChapterCalled = true;
                startFromStartingChapter();
                setIxtaraProgressBar();
                setAudioSync();

            }

            // Type 0 also shows the full-screen spinner. Any type disables the pager and the seek
            // bar until a completion callback turns them back on.
            @Override
            public void onLoading(int type) {
                if (type == 0) {
                    mLoadingProgress.setVisibility(View.VISIBLE);
                }

                mProgressSeekBar.setEnabled(false);
                mIxtaraProgressBar.setLoading(true);
                mReader.setEnabled(false);
            }

            // After a reload, the pager is reattached at the page holding mBookPosition and a new
            // stats session starts for that position.
            @Override
            public void onReloadComplete() {
                mReader.setEnabled(true);
                mReader.setAdapter(mBookAdapter);
                int viewPagerPage = mBookAdapter.getViewPagerPage(mBookPosition);
                mReader.setCurrentItem(viewPagerPage, false);
                StatsMonitor.getInstance(getContext())
                        .startSession(mBookId, mFileID, mBookPosition, mIxtaraInfo.wordPerPage, mIxtaraInfo.wordsPerMinute);
                saveCurrentPageInfo();
            }

            // A book that cannot be loaded ends the screen after a toast.
            @Override
            public void onError() {
                Toast.makeText(getActivity(), getString(R.string.unable_to_load_book), Toast.LENGTH_SHORT).show();
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
    }

    /**
     * mIxtaraInfo is first set here, and the seek bar and footer math that divides by its length
     * depends on it.
     */
    private void handleLoadComplete() {
        mReader.setEnabled(true);
        mLoadingProgress.setVisibility(View.GONE);

        mIxtaraInfo = mBookAdapter.getIxtaraInfo();
        setPagesProgress();

        mReader.setAdapter(mBookAdapter);
        int viewPagerPage = mBookAdapter.getViewPagerPage(mBookPosition);
        mReader.setCurrentItem(viewPagerPage, false);

        mIxtaraProgressBar.setToc(mBookAdapter.getTableOfContent());
        mIxtaraProgressBar.setLength(mBookAdapter.getIxtaraInfo().length);
        mIxtaraProgressBar.setProgress(mBookPosition);
        mIxtaraProgressBar.setReaderTheme(mReaderColor);
        mIxtaraProgressBar.setShowProgress(ReaderSettingsManager.getInstance(getContext()).getProgressBarEnabled());
        mIxtaraProgressBar.invalidate();

        // Fills the reversed bar: position 2500 of 10000 rounds to 25, so the progress is 75.
        mProgressSeekBar.setProgress(mProgressSeekBar.getMax() - Math.round((float) mBookPosition / mIxtaraInfo.length * 100.f));
        mProgressSeekBar.invalidate();

        mChapterTitle.setText(mBookAdapter.getChapterTitle(mBookPosition));
        // The bookmark icon is filled when the current pager page has a bookmark.
        if (mBookAdapter.hasBookMark(mReader.getCurrentItem())) {
            mBookMark.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_filled_bookmark, null));
        } else {
            mBookMark.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ab_bookmark, null));
        }

        StatsMonitor.getInstance(getContext())
                .startSession(mBookId, mFileID, mBookPosition, mIxtaraInfo.wordPerPage, mIxtaraInfo.wordsPerMinute);

        saveCurrentPageInfo();
    }

    private void startFromStartingChapter() {
        if (getActivity() == null) {
            return;
        }

        // Only a book with no saved position above 0 jumps to the starting chapter. startChapter
        // is 1-based: a value of 3 opens chapter index 2. As in the loader, it is at least 1.
        if (mBookPosition > 0) {
            return;
        }

        int startChapter = 0;
        if (mBookInfo != null) {
            startChapter = Math.max(mBookInfo.startChapter, 1);
        }
        // The chapter index asked for is startChapter minus 1. The pager then moves there without
        // animation, and the page callback updates the rest.
        int chapterOffsetByIndex = mBookAdapter.getChapterOffsetByIndex(startChapter - 1);
        mBookPosition = chapterOffsetByIndex;
        mReader.setCurrentItem(mBookAdapter.getViewPagerPage(chapterOffsetByIndex), false);
    }

    /**
     * Refreshes the chapter-aware progress bar and the seek bar from the adapter and
     * mBookPosition, with the same math as handleLoadComplete.
     */
    private void setIxtaraProgressBar() {
        Boolean progressBarEnabled = ReaderSettingsManager.getInstance(getContext()).getProgressBarEnabled();
        mIxtaraProgressBar.setToc(mBookAdapter.getTableOfContent());
        mIxtaraProgressBar.setLength(mBookAdapter.getIxtaraInfo().length);
        mIxtaraProgressBar.setProgress(mBookPosition);
        mIxtaraProgressBar.setReaderTheme(mReaderColor);
        mIxtaraProgressBar.setShowProgress(progressBarEnabled);
        mIxtaraProgressBar.invalidate();

        mProgressSeekBar.setProgress(mProgressSeekBar.getMax() - Math.round((float) mBookPosition / mIxtaraInfo.length * 100.f));
        mProgressSeekBar.invalidate();
    }

    /**
     * Fixes the bar's scale at 100 points before any progress is written to it.
     */
    private void setPagesProgress() {
        mProgressSeekBar.setMax(100);
        updatePagesProgress();
    }

    /**
     * Pushes all five stored style values into the new adapter. The text size is raised to at
     * least 14, as in setupTextSize.
     */
    private void applyReaderSettings() {
        mBookAdapter.setReaderColors(mReader.getCurrentItem(), mReaderColor);
        mTextSize = Math.max(mUserTextSize, 14);
        mBookAdapter.setTextSize(mBookPosition, mTextSize);
        mLineSpacing = mUserLineSpacing;
        mBookAdapter.setLineSpacing(mBookPosition, mLineSpacing);
        mBookAdapter.setJustification(mReader.getCurrentItem(), mBookJustified);
        mBookAdapter.setTypeface(mBookPosition, mSelectedFont);
    }


    /**
     * Vertical paging is always laid out left to right; horizontal paging follows isRtl.
     */
    private void setupReaderOrientation() {
        if (isVerticalScroll) {
            mReader.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
            mReader.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        } else {
            mReader.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
            if (isRtl()) {
                mReader.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            } else {
                mReader.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
        }
    }

    /**
     * A book with no info is laid out RTL; otherwise isArabic decides. Pages are animated whenever
     * any saved animation other than none is set. The text area is the pager's size minus the page
     * padding.
     */
    private void setupBookAdapter(int animationPreference) {
        boolean isRTL;
        if (BookManager.getBookInfo(mFilePath) == null) {
            isRTL = true;
        } else {
            isRTL = BookManager.getBookInfo(mFilePath).isArabic;
        }

        mBookAdapter = new BookReaderAdapter(mFilePath
                , mBookPosition
                , mNotesAndMarks
                , getMainTextWidth()
                , getMainTextHeight()
                , getActivity()
                , LoaderManager.getInstance(this)
                , animationPreference != ReaderAnimation.ANIMATION_NONE
                , mTitle
                , isRTL);
        mBookAdapter.setKey(mKey);
        mBookAdapter.setBookAdapterListener(this);
        mBookAdapter.setOnEnableSwipeHandling(this);
    }

    /**
     * Takes the pager's measured width, or 95% of the window width when it has not been measured
     * yet, and subtracts the left and right page padding. A 1080-pixel pager with 40 pixels of
     * padding on each side gives 1000. The window size comes from WindowMetrics on API 30 and
     * later, and from Display.getSize on older versions.
     */
    public int getMainTextWidth() {
        Point screenDimensions = new Point();
        PageFragmentDimensions pageDimensions = PageFragmentDimensions.getInstance(getResources()
                .getDisplayMetrics());
        if (getContext() == null) {
            return (int) (screenDimensions.x * 0.95f);
        }
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
            final Rect bounds = metrics.getBounds();
            screenDimensions.set(bounds.width(), bounds.height());
        } else {
            display.getSize(screenDimensions);
        }

        int width = mReader.getMeasuredWidth();
        if (width == 0) {
            width = (int) (screenDimensions.x * 0.95f);
        }

        return measureMainTextWidth(width, pageDimensions);
    }

    /**
     * Works like the width, except that an unmeasured pager falls back to the full window height.
     * The footer text height, its bottom padding and the top padding are subtracted.
     */
    public int getMainTextHeight() {
        Point screenDimensions = new Point();
        PageFragmentDimensions pageDimensions = PageFragmentDimensions.getInstance(getResources()
                .getDisplayMetrics());
        if (getContext() == null) {
            return (int) (screenDimensions.x * 0.95f);
        }
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
            final Rect bounds = metrics.getBounds();
            screenDimensions.set(bounds.width(), bounds.height());
        } else {
            display.getSize(screenDimensions);
        }

        int height = mReader.getMeasuredHeight();
        if (height == 0) {
            height = screenDimensions.y;
        }

        return measureMainTextHeight(height, pageDimensions);
    }

    /**
     * Static and free of view state, so any width and dimension set can be measured with it.
     */
    public static int measureMainTextWidth(int screenWidth, PageFragmentDimensions d) {
        return screenWidth
                - (d.getPaddingLeft() + d.getPaddingRight());
    }

    public static int measureMainTextHeight(int screenHeight, PageFragmentDimensions d) {
        return screenHeight
                - (d.getInfoTextHeight()
                + d.getInfoTextPaddingBottom()
                + d.getPaddingTop());
    }

    /**
     * Turns the progress bar and navigation bar around for LTR books; the search button is turned
     * the other way, which keeps it upright inside the flipped bar.
     */
    private void rotate() {
        mIxtaraProgressBar.setRotation(180);
        bookNavigationBar.setRotation(180);
        searchButton.setRotation(-180);
    }

    /**
     * Order matters inside the callback. The sample check runs before oldPosition changes, and the
     * page-flip log reads the cached content of the page being left, before saveCurrentPageInfo at
     * the end replaces it.
     */
    private void setPageChangeCallBack() {
        oldPosition = mReader.getCurrentItem();
        onPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int newPosition) {
                if (handleEndSamplePage(newPosition)) {
                    return;
                }
                super.onPageSelected(newPosition);
                oldPosition = newPosition;
                handleUiPositionChange();
                if (!mPositionForced) {
                    logPageFlip();
                }
                handleBoundsCheck(newPosition);
                handleBookPositionUpdate(newPosition);
                updateProgressAndSyncButton();
            }
        };
    }

    /**
     * While the cached page contains the end-of-sample marker text, a forward selection is sent
     * back to the old index and the host is told. Backward moves pass, including the one this
     * correction causes.
     */
    private boolean handleEndSamplePage(int newPosition) {
        if (isEndSamplePage() && newPosition > oldPosition) {
            mReader.setCurrentItem(oldPosition);
            if (mReaderListener != null) {
                mReaderListener.onSampleEnded();
            }
            return true;
        }
        return false;
    }

    private void handleUiPositionChange() {
        if (mUiPositionChange) {
            mUiPositionChange = false;
        }
    }

    /**
     * Adapter bounds limit which pages can be reached in the current scroll direction. A selection
     * past a bound sets mPositionForced and moves back without animation; the selection that move
     * causes skips this check and clears the flag. With rightBound 40, for example, selecting 41
     * jumps back to 40.
     */
    private void handleBoundsCheck(int newPosition) {
        if (!mPositionForced) {
            int rightBound = mBookAdapter.getRightBound(isVerticalScroll);
            int leftBound = mBookAdapter.getLeftBound(isVerticalScroll);
            if (newPosition > rightBound) {
                mPositionForced = true;
                mReader.setCurrentItem(rightBound, false);
                return;
            } else if (newPosition < leftBound) {
                mPositionForced = true;
                mReader.setCurrentItem(leftBound, false);
                return;
            }
        }
        mPositionForced = false;
    }

    /**
     * Counts words by splitting on runs of whitespace: "  a  b " trims to "a  b" and gives 2, and
     * blank content gives 0. The count is logged with the cached page's offset and character
     * length.
     */
    private void logPageFlip() {
        if (mCurrentPageContent == null) {
            return;
        }
        String trim = mCurrentPageContent.trim();
        int pageWords = 0;
        if (!trim.isEmpty()) {
            pageWords = trim.split("\\s+").length;
        }
        StatsMonitor
                .getInstance(getActivity())
                .logPage(mCurrentPositionProgress, mCurrentPageContent.length(), pageWords);
    }

    /**
     * Converts the pager index to a character offset, reports it to the host and moves the chapter
     * progress bar.
     */
    private void handleBookPositionUpdate(int newPosition) {
        int bookOffset = mBookAdapter.getBookPosition(newPosition);
        if (mReaderListener != null) {
            mReaderListener.onPositionChanged(bookOffset);
        }
        mBookPosition = bookOffset;

        mIxtaraProgressBar.setProgress(bookOffset);
        mIxtaraProgressBar.invalidate();
    }

    /**
     * Skipped until the adapter has a book. Otherwise it refreshes the footer, caches the new page
     * and checks whether its chapter has audio.
     */
    private void updateProgressAndSyncButton() {
        if (mBookAdapter == null || !mBookAdapter.isBookAvailable()) {
            return;
        }
        updatePagesProgress();

        saveCurrentPageInfo();

        setAudioSync();
    }

    /**
     * Looks up audio sync for the chapter at mBookPosition by its 1-based number. Only a chapter
     * with offsets shows the player footer and fetches the service, and that happens only while
     * mService is null.
     */
    private void setAudioSync() {
        AudioSync audioSync = BookManager.getAudioSyncFileByNumber(mFilePath, mBookAdapter.getChapterIndex(mBookPosition) + 1);
        if (audioSync == null) {
            return;
        }

        if (audioSync.getAudioOffsets().isEmpty()) {
            return;
        }

        if (mService == null) {
            showPlayerFooter();
            setPlayerService();
        }
    }

    /**
     * Keeps the reversed bar and the page text in step with mBookPosition.
     */
    private void updatePagesProgress() {
        int progress = mProgressSeekBar.getMax() - Math.round((float) mBookPosition / mIxtaraInfo.length * 100.f);
        mProgressSeekBar.setProgress(progress);
        setPageOffsetText(mBookPosition);
    }

    /**
     * A sample's end is found by a fixed marker text in the cached page content; null content
     * never counts as the end.
     */
    private boolean isEndSamplePage() {
        return mCurrentPageContent != null && mCurrentPageContent.contains("نهاية عينة الكتاب");
    }

    /**
     * The animations are built after layout, when the footer's height is known, and slide the
     * footer by its own height over 200 ms. Until then both are null, which the show and hide code
     * checks for.
     */
    private void setFooterAnimation() {
        mProgressFooter.post(() -> {
            mShowAnimation = new TranslateAnimation(0, 0, mProgressFooter.getHeight(), 0);
            mShowAnimation.setDuration(200);
            mHideAnimation = new TranslateAnimation(0, 0, 0, mProgressFooter.getHeight());
            mHideAnimation.setDuration(200);
        });

    }

    /**
     * Needs the host activity for the audio manager. Each speed row does nothing until the audio
     * service exists and closes the speed list after use.
     */
    private void setupAudioUI(View rootView) {
        initVolume();
        mVolumeView.setOnClickListener(view -> {
            mVolumeView.setVisibility(View.GONE);
            if (mSystemHider != null) {
                mSystemHider.stopAutoHide();
            }
        });

        mPlayerPlayToggle.setOnClickListener(view -> togglePlay());

        mPlayerVolume.setOnClickListener(view -> handlePlayerVolumeClick());

        mPlayerSpeedup.setOnClickListener(view -> handlePlayerSpeedupClick());

        rootView.findViewById(R.id.speedup_75x).setOnClickListener(view -> {
            if (mService == null) {
                return;
            }
            mService.speedUp(SPEEDUP_75);
            mSpeedupClicked.setVisibility(View.GONE);
        });

        rootView.findViewById(R.id.speedup_1x).setOnClickListener(view -> {
            if (mService == null) {
                return;
            }
            mService.speedUp(SPEEDUP_1);
            mSpeedupClicked.setVisibility(View.GONE);
            mPlayerSpeedup.setText(R.string.speed1);
        });

        rootView.findViewById(R.id.speedup_1_25x).setOnClickListener(view -> {
            if (mService == null) {
                return;
            }
            mService.speedUp(SPEEDUP_1_25X);
            mPlayerSpeedup.setText(R.string.speed1_25);
            mSpeedupClicked.setVisibility(View.GONE);
        });

        rootView.findViewById(R.id.speedup_1_5x).setOnClickListener(view -> {
            if (mService == null) {
                return;
            }
            mService.speedUp(SPEEDUP_1_5X);
            mPlayerSpeedup.setText(R.string.speed1_5);
            mSpeedupClicked.setVisibility(View.GONE);
        });

        rootView.findViewById(R.id.speedup_2x).setOnClickListener(view -> {
            if (mService == null) {
                return;
            }
            mService.speedUp(SPEEDUP_2X);
            mPlayerSpeedup.setText(R.string.speed2x);
            mSpeedupClicked.setVisibility(View.GONE);
        });

    }

    /**
     * Toggles the speed list and closes the volume, settings and more-menu overlays, so only one
     * of them is open at a time.
     */
    private void handlePlayerSpeedupClick() {
        mSpeedupClicked.setVisibility(mSpeedupClicked.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        if (mSystemHider != null) {
            mSystemHider.stopAutoHide();
        }
        mVolumeView.setVisibility(View.INVISIBLE);
        mSettingsDialog.setVisibility(View.INVISIBLE);
        mMoreMenu.setVisibility(View.INVISIBLE);
    }

    /**
     * Reads the live music volume each time, so changes made with the hardware keys show in the
     * bar.
     */
    private void handlePlayerVolumeClick() {
        mVolumeSeekBar.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        mVolumeView.setVisibility(mVolumeView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        mSpeedupClicked.setVisibility(View.GONE);
        mSettingsDialog.setVisibility(View.INVISIBLE);
        mMoreMenu.setVisibility(View.INVISIBLE);
    }

    /**
     * Slides and fades the footer in together; it stays visible until the view is rebuilt.
     */
    private void showPlayerFooter() {
        Animation slideFooterIn = AnimationUtils.loadAnimation(getContext(), R.anim.move_in_right);
        slideFooterIn.reset();

        Animation fadeFooterIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        fadeFooterIn.reset();

        AnimationSet footerAnimation = new AnimationSet(false);
        footerAnimation.addAnimation(slideFooterIn);
        footerAnimation.addAnimation(fadeFooterIn);

        mPlayerFooter.startAnimation(footerAnimation);
        mPlayerFooter.setVisibility(View.VISIBLE);
    }

    /**
     * A playing service is simply toggled. Before playback starts, the reader's position is
     * compared with the last audio event. In another chapter that has audio sync, the service is
     * stopped and set up again for this chapter; in a chapter without audio, the service moves on
     * to the next chapter that has it. On the same chapter but a different page, the audio seeks
     * to the page before playing.
     */
    private void togglePlay() {
        if (mService == null || getContext() == null) {
            return;
        }
        if (mService.getIsPlaying()) {
            mService.togglePlayReader();
            return;
        }

        // setCurrentPageAndChapterOffsets
        int currentChapterIndex = mBookAdapter.getChapterIndex(mBookPosition);
        IxtaraChapter currentChapter = mBookAdapter.getChapter(mBookPosition);
        textChapterOffset = currentChapter.offset;
        currentPageOffset = mBookAdapter.getBookPosition(mReader.getCurrentItem());

        if (textChapterOffset != audioChapterOffset) {
            if (!currentChapter.hasAudioSync) {
                mService.goToNextAvailableChapter(currentChapterIndex);
                return;
            }

            mService.unLoadBook();
            Intent intent = new Intent(getActivity(), AudioPlayerService.class);
            intent.setAction(AudioPlayerService.STOP_SERVICE);
            getContext().startService(intent);
            setPlayerService();
            return;
        }

        if (currentPageOffset != audioPageOffset) {
            // The seek is relative to the chapter: a page at 5300 in a chapter starting at 5000
            // seeks to 300.
            mService.syncAudioWithReader(currentPageOffset - textChapterOffset);
        }

        mService.togglePlayReader();
    }

    /**
     * Fetches the shared audio service and configures it after DELAY_MILLIS. It does nothing when
     * the fragment is detached.
     */
    private void setPlayerService() {
        if (getContext() == null || getActivity() == null) {
            return;
        }
        initializeAudioSyncService();
        postDelayedSetup();
    }

    /**
     * Tells the service where the reader is inside the chapter: -1 when the page starts the
     * chapter, otherwise the distance from the chapter start. A page at 5300 in a chapter at 5000
     * gives 300.
     */
    private void handleServiceSetup() {
        int currentPageOffset = mBookAdapter.getBookPosition(mReader.getCurrentItem());
        int chapterStartIndex = mBookAdapter.getChapter(currentPageOffset).offset;
        if (currentPageOffset == chapterStartIndex) {
            mService.setReaderLocation(-1);
        } else {
            mService.setReaderLocation(currentPageOffset - chapterStartIndex);
        }
        handleCroppingEvent(currentPageOffset);
        mService.setTextChapter(mBookAdapter.getChapterIndex(mBookPosition));
        loadBookOrStream();
    }

    /**
     * A book with no info or no audio sync is opened offline. A synced book opens its local audio
     * file when there is one and streams otherwise.
     */
    private void loadBookOrStream() {
        if (mBookInfo == null || !mBookInfo.hasAudioSync) {
            mService.openBookOffline(mFilePath, mKey, mBookPosition, mBookId, mTitle);
            return;
        }

        handleAudioSyncBookLoad();
    }

    private void handleAudioSyncBookLoad() {
        if (BookManager.hasAudioFile(mFilePath)) {
            mService.openBookOffline(mFilePath, mKey, mBookPosition, mBookId, mTitle);
        } else {
            mService.openStream(mFilePath, mKey, mBookPosition, mBookId, mTitle);
        }
    }

    /**
     * Any chapter cropping other than none collapses the audio book view.
     */
    private void handleCroppingEvent(int currentPageOffset) {
        if (!mBookAdapter.getChapter(currentPageOffset).cropping.equals(IxtaraChapter.CROPPING_NONE)) {
            EventBus.getDefault().post(new AudioBookCollapsedEvent());
        }
    }

    /**
     * The delayed task runs on the thread that calls this method, which is the UI thread for the
     * callers shown, and does nothing if mService is still null by then.
     */
    private void postDelayedSetup() {
        new Handler().postDelayed(() -> {
            if (mService != null) {
                handleServiceSetup();
            }
        }, DELAY_MILLIS);
    }

    private void initializeAudioSyncService() {
        mService = ReaderManager.getInstance().getAudioSyncService();
    }

    /**
     * The volume bar spans the music stream's range and writes each change straight to the stream.
     * Flag 0 means no system volume panel is shown.
     */
    private void initVolume() {
        mAudioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
        mVolumeSeekBar.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        mVolumeLevel = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mVolumeSeekBar.setProgress(mVolumeLevel);
        mVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mVolumeLevel = seekBar.getProgress();

            }
        });
    }

    /**
     * Cancels any pending close of the ambient sound when the reader opens. onStop calls close and
     * onStart calls cancelClose again.
     */
    private void setAmbientSoundsService() {
        if (getActivity() != null) {
            mAmbientSoundService = ReaderManager.getInstance().getAmbientSoundService();
        }

        if (mAmbientSoundService != null)
            mAmbientSoundService.cancelClose();
    }

    /**
     * The launchers must exist before the TOC, notes, search and settings actions run. Each result
     * returns to a handler below.
     */
    private void setupActivityResults() {

        mTOCLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> handleTableOfContentResult(result));

        mSearchResultsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> handleSearchResult(result));

        mSettingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> handleSettingsResult(result));

    }

    private void handleTableOfContentResult(ActivityResult result) {
        if (getContext() == null) {
            return;
        }

        if (result.getResultCode() == Activity.RESULT_OK) {
            handleActivityResult(result, TabsActivity.EXTRA_GO_TO_POSITION);
        }
    }

    private void handleSearchResult(ActivityResult result) {
        if (getContext() == null) {
            return;
        }

        if (result.getResultCode() == Activity.RESULT_OK) {
            handleActivityResult(result, EXTRA_SEARCH_RESULT_SELECTED);
        }
    }

    /**
     * When settings return, the book is rebuilt: a new adapter is created and loaded with the
     * current settings, in a posted task as in setReader.
     */
    private void handleSettingsResult(ActivityResult result) {
        if (getContext() == null) {
            return;
        }
        mIxtaraProgressBar.setShowProgress(ReaderSettingsManager.getInstance(getContext()).getProgressBarEnabled());

        mReader.draw(new Canvas()); // forces a draw of the pager before the reload
        mReader.post(() -> {

            if (!isAdded()) {
                return;
            }

            setupBookProvider();

        });
    }

    /**
     * Both kinds of result are first read for the TOC position extra as a long, with 0 when it is
     * absent, and -1 stops here. Search results then read their own int extra. The seek-bar value
     * is saved first, so the undo stop marks where the reader came from.
     */
    private void handleActivityResult(ActivityResult result, String key) {
        if (result == null || result.getData() == null)
            return;

        int position = (int) result.getData().getLongExtra(TabsActivity.EXTRA_GO_TO_POSITION, 0);
        if (position == -1 || mBookAdapter == null || mReader == null) {
            return;
        }

        mPrevSeekbarProgress = mProgressSeekBar.getProgress();

        if (key.equals(TabsActivity.EXTRA_GO_TO_POSITION)) {
            handleTableOfContentResultPosition(position);
        } else if (key.equals(EXTRA_SEARCH_RESULT_SELECTED)) {
            // Handle search result
            position = result.getData() == null ? -1 : result.getData().getIntExtra(EXTRA_SEARCH_RESULT_SELECTED, -1);
            handleSearchResultPosition(position);
        }
    }

    private void handleTableOfContentResultPosition(int position) {
        if (position == -1 || mBookAdapter == null || mReader == null) {
            return;
        }
        gotoOffset(position, true);
    }

    private void handleSearchResultPosition(int position) {
        if (mBookAdapter == null) {
            return;
        }
        // Called first with only the offset, or -1, before any jump happens.
        mBookAdapter.setHighlightSearch(position);
        if (position == -1 || mReader == null) {
            return;
        }

        int viewPagerPage = mBookAdapter.getViewPagerPage(position);

        // A hit on the page already shown is highlighted in place, without a jump or an undo
        // entry; a hit on a page already built blinks there once the jump lands.
        if (viewPagerPage != mReader.getCurrentItem()) {
            gotoOffset(position, true);
        }
        mBookAdapter.setHighlightSearch(viewPagerPage, position);
    }

    /**
     * Maps a character offset to a displayed page number. The page table is read as ascending end
     * offsets, and the first entry not below the offset gives index + 1. With pages [100, 200,
     * 300], offset 50 gives 1, 150 gives 2, and 350 (past the last entry) gives the table length,
     * 3. A missing or empty table gives 0.
     */
    private int getPageNumber(int bookPosition) {
        int[] ixtaraBookPages = BookManager.getBookPages(mFilePath);
        if (ixtaraBookPages == null || ixtaraBookPages.length == 0) {
            return 0;
        }

        // check if bookPosition is out of range
        if (bookPosition > ixtaraBookPages[ixtaraBookPages.length - 1]) {
            return ixtaraBookPages.length;
        }

        for (int i = 0; i < ixtaraBookPages.length; i++) {
            if (bookPosition <= ixtaraBookPages[i]) {
                return i + 1;
            }
        }

        return -1;
    }

    /**
     * Jumps to a character offset. With pushUndo, the current offset is saved for the undo chip
     * first. The old audio highlight is cleared on the page being left.
     */
    private void gotoOffset(int offset, boolean pushUndo) {
        if (pushUndo)
            pushUndo(offset);

        // remove previous audio highlight
        mBookAdapter.removeAudioHighlight(mReader.getCurrentItem());

        final int position = mBookAdapter.getViewPagerPage(offset);
        mUiPositionChange = true;
        // The pager move is posted, so the code after this block runs before the page changes.
        // saveCurrentPageInfo below still sees the old page, and the page callback caches the new
        // one when the move lands. With the audio service present, the audio pauses at a sample
        // end, or resyncs in a chapter that has audio sync.
        new Handler(Looper.getMainLooper()).post(() -> {
            mReader.setCurrentItem(position, false);
            if (mService != null) {

                if (mBookAdapter.getPageContent(mReader.getCurrentItem()).contains("نهاية عينة الكتاب")) {
                    mService.pause();
                    EventBus.getDefault().post(new AudioBookCollapsedEvent());
                    return;
                }

                IxtaraChapter chapter = mBookAdapter.getChapter(mBookPosition);
                if (chapter.hasAudioSync) {
                    mService.syncAudioWithReader(true);
                }

            }
        });
        if (mSystemHider != null) {
            new Handler().postDelayed(() -> mSystemHider.hide(), 1000);
        }

        saveCurrentPageInfo();

        setPageOffsetText(offset);

    }

    /**
     * Shows either a percentage, offset over length truncated, so 2599 of 10000 gives 25%, or
     * "page N from M". The remaining count is the page number at the end of the chapter minus the
     * current page. From 3 to 10 it uses the plural unit and above 10 the singular unit. Below 3,
     * a value of 1 uses the one-page phrase and any other value the two-page phrase.
     */
    private void setPageOffsetText(int offset) {

        if (getContext() == null) {
            return;
        }
        int page = getPageNumber(offset);
        if (ReaderSettingsManager.getInstance(getContext()).getPagesOptions() == ReaderSettingsManager.PERCENTAGE) {
            mPages.setText(((int) (((float) offset / mIxtaraInfo.length) * 100f)) + "%");
        } else {
            mPages.setText(MessageFormat.format("{0} {1}", getString(R.string.page), page == -1 ? "" : page));
            mPages.append(" " + getString(R.string.from) + " " + getNumberOfPages());
        }
        mChapterTitle.setText(mBookAdapter.getChapterTitle(offset));
        setBookMarkIcon();
        IxtaraChapter chapter = mBookAdapter.getChapter(mBookPosition);
        int nextChapterPage = getPageNumber(chapter.length + chapter.offset);
        // The chapter is taken from mBookPosition, and its end is offset plus length, mapped to a
        // page number with getPageNumber.
        int remainigPages = nextChapterPage - page;
        if (remainigPages >= 3) {
            String pageUnit = (remainigPages <= 10) ? getResources().getString(R.string.pages) : getResources().getString(R.string.page);
            mRemaining.setText(String.format(Locale.getDefault(), "%s %d %s %s", getResources().getString(R.string.remaining), remainigPages, pageUnit, getString(R.string.for_end_of_chapter)));
        } else {
            String pageUnit = (remainigPages == 1) ? getResources().getString(R.string.one_page) : getResources().getString(R.string.two_pages);
            mRemaining.setText(String.format(Locale.getDefault(), "%s %s %s", getResources().getString(R.string.remaining), pageUnit, getString(R.string.for_end_of_chapter)));
        }

    }

    private void setBookMarkIcon() {
        if (mBookAdapter.hasBookMark(mReader.getCurrentItem())) {
            mBookMark.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_filled_bookmark, null));
        } else {
            mBookMark.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ab_bookmark, null));
        }
    }

    /**
     * Returns -1 when the book has no page table.
     */
    private int getNumberOfPages() {
        int[] bookPages = BookManager.getBookPages(mFilePath);
        return (bookPages == null) ? -1 : bookPages.length;
    }

    /**
     * Caches the shown page's text and start offset. The flip log, the sample-end check, the
     * sync-button logic and getEndOffset all read this cache.
     */
    private void saveCurrentPageInfo() {
        int currentPosition = mReader.getCurrentItem();
        mCurrentPageContent = mBookAdapter.getPageContent(currentPosition);
        mCurrentPositionProgress = mBookAdapter.getBookPosition(currentPosition);
    }

    private void pushUndo(int offset) {
        // nothing to undo when the target is the current page
        int currentOffset = mBookAdapter.getBookPosition(mReader.getCurrentItem());
        if (offset == currentOffset)
            return;

        // The undo chip is rebound on every push. Each tap pops one entry and jumps there without
        // pushing, so undoing never grows the stack.
        mUndoStack.push(currentOffset);
        mUndo.setOnClickListener(v -> {
            int undoOffset = popUndo();
            if (undoOffset == -1)
                return;
            if (mSystemHider != null)
                mSystemHider.stopAutoHide();
            gotoOffset(undoOffset, false);
        });
        mUndo.setClickable(true);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        Log.i(TAG, "offset " + offset + "\t currentOffset = " + currentOffset);
        // The chip goes on the side that points back to the previous place in reading order. In an
        // RTL book a forward jump puts it on the right; in an LTR book a forward jump puts it on
        // the left.
        if (isRtl()) {
            if (currentOffset < offset) {
                showUndoToRight(layoutParams);
            } else {
                showUndoToLeft(layoutParams);
            }
        } else if (currentOffset < offset) {
            showUndoToLeft(layoutParams);
        } else {
            showUndoToRight(layoutParams);
        }
        mUndo.setLayoutParams(layoutParams);

        mUndo.setText(String.format(Locale.getDefault(), "%s %d", getString(R.string.page), getPageNumber(currentOffset)));
        // Keeps the five newest stop values; a sixth push drops the oldest, at index 0.
        if (stops.size() < 5) {

            stops.add(mPrevSeekbarProgress);
        } else {
            stops.remove(0);
            stops.add(mPrevSeekbarProgress);
        }
        mProgressSeekBar.setStops(stops);
        mProgressSeekBar.setDotsDrawable(R.drawable.ic_stop_point);
    }

    /**
     * Only a language of exactly "ar" counts as RTL. Missing info or an empty language means LTR.
     */
    private boolean isRtl() {
        if (mBookInfo == null) {
            return false;
        }

        if (mBookInfo.language.isEmpty()) {
            return false;
        }

        return mBookInfo.language.equals("ar");
    }

    /**
     * Index 0 is the newest entry, because ArrayDeque iterates from the head, where push adds.
     */
    public int getUndoOffset(int i) {
        return new ArrayList<>(mUndoStack).get(i);
    }

    /**
     * After the pop, if entries remain, the chip is moved and relabelled by pop. The newest stop
     * is dropped. When five or more entries remain, a stop is added at the front for the entry at
     * index size minus 5, as 100 minus its percentage to match the reversed bar: offset 2000 of
     * 10000 gives 80. The chip is cleared once the stack is empty.
     */
    private int popUndo() {
        if (mUndoStack.isEmpty()) {
            return -1;
        }
        // remove the most recent element
        int offset = mUndoStack.pop();

        if (!mUndoStack.isEmpty()) {
            pop(offset);
        }
        if (mUndoStack.size() < 5 && !stops.isEmpty()) {
            stops.remove(stops.get(stops.size() - 1));

        } else {
            if (!stops.isEmpty())
                stops.remove(stops.get(stops.size() - 1));
            if (mUndoStack.size() >= 5) {
                int index = mUndoStack.size() - 5;
                int offsetValue = getUndoOffset(index);
                int progress = 100 - getSeekbarProgress(offsetValue);
                stops.add(0, progress);
            }

        }
        mProgressSeekBar.setStops(stops);
        mProgressSeekBar.setDotsDrawable(R.drawable.ic_stop_point);

        // reset on click listener
        if (mUndoStack.isEmpty()) {
            mUndo.setOnClickListener(null);
            mUndo.setClickable(false);
            mUndo.setVisibility(View.GONE);
        }
        return offset;
    }

    /**
     * Places the chip using peekLast, which is the oldest entry. A previous offset below the
     * popped one puts the chip on the right. The chip comes back 400 ms later with a slide-in.
     */
    @SuppressLint("RtlHardcoded")
    private void pop(int offset) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        Integer previousOffset = mUndoStack.peekLast();
        mUndo.setVisibility(View.GONE);
        if (previousOffset != null && previousOffset < offset) {
            layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            setUndoIcon();
            new Handler().postDelayed(this::showUndoRight, 400);
        } else {
            layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            setUndoIconLeft();
            new Handler().postDelayed(this::showUndoLeft, 400);
        }
        mUndo.setLayoutParams(layoutParams);

        mUndo.setText(String.format(Locale.getDefault(), "%s %d", getString(R.string.page), previousOffset == null ? 0 : getPageNumber(previousOffset)));
    }

    /**
     * Hides the chip and sets gravity on the given params, which the caller then applies. The chip
     * returns 200 ms later with a slide-in.
     */
    @SuppressLint("RtlHardcoded")
    private void showUndoToRight(FrameLayout.LayoutParams layoutParams) {
        mUndo.setVisibility(View.GONE);
        layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        setUndoIcon();
        new Handler().postDelayed(this::showUndoRight, 200);
    }

    @SuppressLint("RtlHardcoded")
    private void showUndoToLeft(FrameLayout.LayoutParams layoutParams) {
        mUndo.setVisibility(View.GONE);
        layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        setUndoIconLeft();
        new Handler().postDelayed(this::showUndoLeft, 200);
    }

    private void showUndoRight() {
        Animation animationMove = AnimationUtils.loadAnimation(getContext(), R.anim.move_in_right);
        mUndo.setVisibility(View.VISIBLE);
        mUndo.startAnimation(animationMove);
    }

    private void showUndoLeft() {
        Animation animationMove = AnimationUtils.loadAnimation(getContext(), R.anim.move_in_left);
        mUndo.setVisibility(View.VISIBLE);
        mUndo.startAnimation(animationMove);
    }

    /**
     * Percentage of the book, truncated: offset 2599 of 10000 gives 25.
     */
    private int getSeekbarProgress(int offsetToAdd) {
        return (int) (100.0f * offsetToAdd / mIxtaraInfo.length);
    }

    /**
     * Applies a color mode everywhere: indicators, adapter pages, progress bar, pager and root
     * background. The undo chip and the sync button take new drawables too, and an x position of 0
     * is treated as the left edge when choosing which side's drawable to use.
     */
    private void changeSelectedColor(View indicator, ReaderColors color) {
        mGreenIndicator.setVisibility(View.INVISIBLE);
        mBlackIndicator.setVisibility(View.INVISIBLE);
        mWhiteIndicator.setVisibility(View.INVISIBLE);
        mBrownIndicator.setVisibility(View.INVISIBLE);

        indicator.setVisibility(View.VISIBLE);
        mBookAdapter.setReaderColors(mReader.getCurrentItem(), color);
        mBookAdapter.notifyDataSetChanged();
        mReaderColor = color;
        updateConfiguration();

        mIxtaraProgressBar.setReaderTheme(mReaderColor);
        mIxtaraProgressBar.invalidate();

        mReader.setBackgroundColor(mReaderColor.getBackgroundColor());
        View view = this.getView();
        if (view != null) {
            view.setBackgroundColor(color.getBackgroundColor());
        }

        if (mUndo.getVisibility() == View.VISIBLE) {
            float x = mUndo.getX();
            if (x == 0) {
                setUndoIconLeft();
            } else {
                setUndoIcon();
            }
        }
        if (mSyncButton.getVisibility() == View.VISIBLE) {
            float x = mSyncButton.getX();
            if (x == 0) {
                setSyncButtonLeft();
            } else {
                setSyncButtonRight();
            }
        }

        updateConfiguration();
    }

    /**
     * Drawables for the chip on the right side, one per theme; LIGHT pairs the brand drawable with
     * white text.
     */
    private void setUndoIcon() {
        if (getContext() == null) {
            return;
        }

        switch (mReaderColor) {
            case LIGHT:
                mUndo.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_undo_brand, null));
                mUndo.setTextColor(ResourcesCompat.getColor(getResources(), R.color.fixed_white, null));
                break;
            case DARK: {
                mUndo.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_undo_light_brand, null));
                mUndo.setTextColor(ResourcesCompat.getColor(getResources(), R.color.fixed_accent_light_brand, null));
                break;
            }
            case BROWN: {
                mUndo.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_undo_brown, null));
                mUndo.setTextColor(ResourcesCompat.getColor(getResources(), R.color.fixed_accent_brown, null));
                break;
            }
            case GREEN: {
                mUndo.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_undo_green, null));
                mUndo.setTextColor(ResourcesCompat.getColor(getResources(), R.color.fixed_accent_green, null));
                break;
            }
        }

    }

    /**
     * Same theme table for the chip on the left side.
     */
    private void setUndoIconLeft() {
        if (getContext() == null) {
            return;
        }

        switch (mReaderColor) {
            case LIGHT:
                mUndo.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_undo_brand_left, null));
                mUndo.setTextColor(ResourcesCompat.getColor(getResources(), R.color.fixed_white, null));
                break;
            case DARK: {
                mUndo.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_undo_light_brand_left, null));
                mUndo.setTextColor(ResourcesCompat.getColor(getResources(), R.color.fixed_accent_light_brand, null));
                break;
            }
            case BROWN: {
                mUndo.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_undo_brown_left, null));
                mUndo.setTextColor(ResourcesCompat.getColor(getResources(), R.color.fixed_accent_brown, null));
                break;
            }
            case GREEN: {
                mUndo.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_undo_green_left, null));
                mUndo.setTextColor(ResourcesCompat.getColor(getResources(), R.color.fixed_accent_green, null));
                break;
            }
        }

    }

    /**
     * Sync button drawables for each theme; the Left method below mirrors this one.
     */
    private void setSyncButtonRight() {
        switch (mReaderColor) {
            case LIGHT:
                mSyncButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sync_brand_right, null));
                break;
            case DARK: {
                mSyncButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sync_light_brand_right, null));
                break;
            }
            case BROWN: {
                mSyncButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sync_brown_right, null));
                break;
            }
            case GREEN: {
                mSyncButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sync_green_right, null));
                break;
            }
        }
    }

    private void setSyncButtonLeft() {
        switch (mReaderColor) {
            case LIGHT:
                mSyncButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sync_brand_left, null));
                break;
            case DARK: {
                mSyncButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sync_light_brand_left, null));
                break;
            }
            case BROWN: {
                mSyncButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sync_brown_left, null));
                break;
            }
            case GREEN: {
                mSyncButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sync_green_left, null));
                break;
            }

        }
    }

    /**
     * Toggles the bookmark on the current pager page, then shows the resulting state and hides the
     * bars.
     */
    private void handleBookmarkClick() {
        int currentPosition = mReader.getCurrentItem();
        mBookAdapter.toggleBookmark(currentPosition);
        if (mBookAdapter.hasBookMark(currentPosition)) {
            mBookMark.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_filled_bookmark, null));
        } else {
            mBookMark.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ab_bookmark, null));
        }
        hideBars();
    }

    /**
     * Passes the path and the marks through TabsActivity's static setters, not through the intent.
     * The chosen position comes back through mTOCLauncher.
     */
    private void handleTocTextClick() {
        TabsActivity.setBookPath(mFilePath);
        TabsActivity.setNotesAndMarks(mNotesAndMarks);
        Intent i = new Intent(getActivity(), TabsActivity.class);
        mTOCLauncher.launch(i);
    }

    private void handleBookDetailsClick() {
        if (mReaderListener != null) {
            mReaderListener.onBookDetailsCLicked();
        }
        dismissMoreMenu();

    }

    /**
     * Toggles only between saved and not saved, redraws the row, and reports the click with the
     * current position in either direction.
     */
    private void handleSaveClick() {
        if (mSaveState == ReaderBuilder.SAVE_STATE_SAVED) {
            mSaveState = ReaderBuilder.SAVE_STATE_NOT_SAVED;
        } else if (mSaveState == ReaderBuilder.SAVE_STATE_NOT_SAVED) {
            mSaveState = ReaderBuilder.SAVE_STATE_SAVED;
        }
        setupSaveOption();

        if (mReaderListener != null) {
            mReaderListener.onSaveBookClicked(mBookPosition);
        }
        dismissMoreMenu();

    }

    /**
     * Opens the same screen as the table of contents, with type extra 222. Its result comes back
     * through the same launcher and is handled as a TOC position.
     */
    private void handleNotesAndMarksClick() {
        TabsActivity.setBookPath(mFilePath);
        TabsActivity.setNotesAndMarks(mNotesAndMarks);
        Intent notesIntent = new Intent(getActivity(), TabsActivity.class);
        notesIntent.putExtra(TabsActivity.EXTRA_TYPE, 222);
        mTOCLauncher.launch(notesIntent);
        dismissMoreMenu();
    }

    private void handleDownloadBookClick() {
        if (mReaderListener != null) {
            mReaderListener.onDownloadBook();
        }
        dismissMoreMenu();
    }

    private void openSettings() {
        Intent i = new Intent(getActivity(), SettingsActivity.class);
        mSettingsLauncher.launch(i);
        dismissMoreMenu();
    }

    /**
     * Creates a new mixer dialog each time; onPause dismisses it if it is visible.
     */
    private void handleAmbientSoundClick() {
        mMixerDialog = new MixerDialog();
        mMixerDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        if (getActivity() != null) {
            mMixerDialog.show(getActivity().getSupportFragmentManager(), "tag");
        }
        dismissMoreMenu();
    }

    private void handleShareClick() {
        if (mReaderListener != null) {
            mReaderListener.onShareBook();
        }
        dismissMoreMenu();
    }

    private void dismissMoreMenu() {
        mMoreMenu.setVisibility(View.GONE);
    }

    /**
     * Lets the system choose an app for the URL.
     */
    private void openBrowser(String location) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(location));
        startActivity(browserIntent);
    }

    /**
     * Ids not listed here do nothing. ab_settings is wired to this handler but has no branch.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ab_bookmark) {
            handleBookmarkClick();
        } else if (id == R.id.toc_text) {
            handleTocTextClick();
        } else if (id == R.id.action_book_details) {
            handleBookDetailsClick();
        } else if (id == R.id.action_save) {
            handleSaveClick();
        } else if (id == R.id.action_notes_and_marks) {
            handleNotesAndMarksClick();
        } else if (id == R.id.action_download_book) {
            handleDownloadBookClick();
        } else if (id == R.id.action_settings) {
            openSettings();
        } else if (id == R.id.action_ambient_sound) {
            handleAmbientSoundClick();
        } else if (id == R.id.action_share) {
            handleShareClick();
        }
    }

    @Override
    public void showMoreOptions(CharSequence text) {
        CharSequence[] searchOptions = {getString(R.string.book_search), getString(R.string.wikipedia_search), getString(R.string.internet_search)};
        String query = text.toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        builder.setTitle(getString(R.string.search));
        // Item order matters. 0 searches the book. 1 opens English Wikipedia when its letters are
        // English and Arabic otherwise. Anything else opens a web search. The selected text is
        // URI-encoded before it is appended.
        builder.setItems(searchOptions, (dialog, which) -> {
            switch (which) {
                case 0:
                    searchBook(query);
                    break;
                case 1:
                    // Non-letters are stripped before the language check, so "word 42!" is tested
                    // as "word".
                    if (ArabicSearch.isEnglish(query.replaceAll("\\P{L}", ""))) {
                        openBrowser(EN_WIKIPEDIA_SEARCH_URL + Uri.encode(query));
                    } else {
                        openBrowser(AR_WIKIPEDIA_SEARCH_URL + Uri.encode(query));
                    }
                    break;
                default:
                    openBrowser(GOOGLE_SEARCH_URL + Uri.encode(query));
            }
        });
        builder.show();
    }

    /**
     * Shows the image and its description in a dialog fragment with a fixed tag.
     */
    @Override
    public void showImage(String url, String description) {
        if (getActivity() != null) {
            ViewImageFragment.newInstance(url, description).show(getActivity().getSupportFragmentManager(), IMAGE_DIALOG_TAG);
        }

    }

    /**
     * Accepts only sizes from 10 to 34, the same range as the buttons. An out-of-range size is
     * ignored silently.
     */
    @Override
    public void setFontSize(int textSize) {
        if (textSize < 10 || textSize > 34) {
            return;
        }

        mTextSize = textSize;
        mUiPositionChange = true;
        mBookAdapter.setTextSize(mBookPosition, textSize);
        mTextSizeLabel.setText(String.valueOf(textSize));
        mUserTextSize = textSize;
        updateTextSize();

    }

    /**
     * The more button is a custom action view whose own click toggles the more menu after closing
     * the other overlays. The font item gets a fixed content description.
     */
    private void setToolbarMenu(@NonNull Menu menu) {
        View actionView = menu.findItem(R.id.action_more).getActionView();

        if (actionView == null) {
            return;
        }

        ImageView moreIcon = actionView.findViewById(R.id.imageView);
        moreIcon.setContentDescription(getResources().getString(R.string.more));

        moreIcon.setOnClickListener(v -> {
            mSettingsDialog.setVisibility(View.INVISIBLE);
            mVolumeView.setVisibility(View.INVISIBLE);
            mSpeedupClicked.setVisibility(View.INVISIBLE);

            if (mMoreMenu.getVisibility() == View.VISIBLE) {
                mMoreMenu.setVisibility(View.GONE);
            } else {
                if (mSystemHider != null) {
                    mSystemHider.stopAutoHide();
                }
                mMoreMenu.setVisibility(View.VISIBLE);
            }
        });

        menu.findItem(R.id.ab_font_settings).setContentDescription("اعدادات الخط");
    }

    /**
     * Home records the time and finishes with RESULT_OK. The font item toggles the settings panel
     * and closes the other overlays. Only home returns true.
     */
    private boolean handleToolbarMenuClicks(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            if (mReaderListener != null) {
                mReaderListener.onUpdateLastOpened(System.currentTimeMillis() / 1000L);
            }
            if (getActivity() != null) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
            return true;
        } else if (item.getItemId() == R.id.ab_font_settings) {
            if (mSettingsDialog.getVisibility() == View.VISIBLE) {
                mSettingsDialog.setVisibility(View.INVISIBLE);
            } else {
                mSettingsDialog.setVisibility(View.VISIBLE);
                setStyleSettings();
                if (mSystemHider != null) {
                    mSystemHider.stopAutoHide();
                }

            }
            mVolumeView.setVisibility(View.INVISIBLE);
            mSpeedupClicked.setVisibility(View.INVISIBLE);
            mMoreMenu.setVisibility(View.INVISIBLE);
        }

        return false;
    }

    @Override
    public void syncNotesAndMarks(int spanStartIndex, int spanEndIndex, List<NotesAndMarks> notesAndMarks) {
        if (notesAndMarks == null)
            return;
        if (mNotesAndMarks == null)
            mNotesAndMarks = new ArrayList<>();
        // The page's list replaces the entries that start on it, so a deleted mark leaves too;
        // the host's section headers stay.
        mNotesAndMarks.removeIf(n -> n.getFromOffset() >= spanStartIndex && n.getFromOffset() < spanEndIndex
                && n.getType() != NotesAndMarks.TYPE_VIEW_PINNED && !notesAndMarks.contains(n));
        // Adds the page's entries that are not yet present, compared with equals, so no entry is
        // duplicated. The whole list is then sent to the host.
        for (int j = 0; j < notesAndMarks.size(); j++) {
            if (!mNotesAndMarks.contains(notesAndMarks.get(j)))
                mNotesAndMarks.add(notesAndMarks.get(j));
        }
        if (mReaderListener != null) {
            mReaderListener.onSyncNotesAndMarks(mNotesAndMarks);
        }
    }

    /**
     * These three pass straight to the hider, and do nothing without one.
     */
    @Override
    public void toggleBars() {
        if (mSystemHider != null) {
            mSystemHider.toggle();
        }
    }

    @Override
    public void hideBars() {
        if (mSystemHider != null) {
            mSystemHider.hide();
        }

    }

    @Override
    public void showBars() {
        if (mSystemHider != null) {
            mSystemHider.show();
        }
    }

    /**
     * Follows an in-book link: the anchor resolves to a pager index, then to that page's offset,
     * and -1 means it was not found. The jump pushes an undo entry.
     */
    @Override
    public void gotoUrlLocation(String location, int pageIndex) {
        int idLocation = mBookAdapter.getIdLocation(location, pageIndex);
        if (idLocation == -1)
            return;
        mUiPositionChange = true;
        gotoOffset(mBookAdapter.getBookPosition(idLocation), true);
    }

    /**
     * Moves to the lower pager index, the same step as previousPage, and stops at the left bound.
     */
    @Override
    public void goToNextPage() {
        if (mBookAdapter == null) return;
        int currentPage = mReader.getCurrentItem();
        if (currentPage > mBookAdapter.getLeftBound(isVerticalScroll)) {
            mReader.setCurrentItem(currentPage - 1);
        }
    }

    /**
     * Disabling takes effect at once, while re-enabling waits 500 ms.
     */
    @Override
    public void onSetSwipeEnabled(boolean enabled) {
        if (enabled) {
            new Handler().postDelayed(() -> mReader.setUserInputEnabled(true), 500);
        } else {
            mReader.setUserInputEnabled(false);
        }
    }

    /**
     * setupBookProvider calls this no-argument form, which does nothing; the hider is set through
     * the builder method of the same name.
     */
    @Override
    public void setSystemHider() {
    }

    @Override
    public void nextPage() {
        if (mBookAdapter == null) return;
        int currentPage = mReader.getCurrentItem();
        // Moving forward raises the pager index, as a swipe to the next page does, and
        // previousPage lowers it. Each stops at the adapter's bound for the current scroll
        // direction.
        if (currentPage < mBookAdapter.getRightBound(isVerticalScroll)) {
            mReader.setCurrentItem(currentPage + 1);
        }
    }

    @Override
    public void previousPage() {
        if (mBookAdapter == null) return;
        int currentPage = mReader.getCurrentItem();
        if (currentPage > mBookAdapter.getLeftBound(isVerticalScroll)) {
            mReader.setCurrentItem(currentPage - 1);
        }
    }

    @Override
    public void toggleMenu() {

    }

    @Override
    public boolean backPressed() {
        return false;
    }

    /**
     * Dismisses a visible mixer dialog when the fragment pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mMixerDialog != null && mMixerDialog.isVisible())
            mMixerDialog.dismiss();
    }

    /**
     * Unregisters from EventBus, so audio events are not handled while stopped; this pairs with
     * the register in onStart. The ambient sound is closed.
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);

        if (mAmbientSoundService != null)
            mAmbientSoundService.close();
    }

    /**
     * Registers for audio events and cancels the ambient close that onStop started.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);

        if (mAmbientSoundService != null)
            mAmbientSoundService.cancelClose();
    }

    /**
     * Follows the system hider: the footer and its overlays show and hide with the bars.
     */
    @Override
    public void onChange(boolean visible) {
        if (visible) {
            showStatusBar();
        } else
            hideStatusBar();
    }

    /**
     * Hides every overlay along with the bars. The footer slides out only if it was visible and
     * the animation exists. The keyboard is hidden and auto-hide is stopped.
     */
    private void hideStatusBar() {
        mSettingsDialog.setVisibility(View.INVISIBLE);
        mMoreMenu.setVisibility(View.INVISIBLE);
        mVolumeView.setVisibility(View.INVISIBLE);
        mSpeedupClicked.setVisibility(View.INVISIBLE);
        if (mProgressFooter.getVisibility() == View.VISIBLE && mHideAnimation != null)
            mProgressFooter.startAnimation(mHideAnimation);
        mProgressFooter.setVisibility(View.GONE);
        mUndo.setVisibility(View.GONE);
        mSyncButton.setVisibility(View.GONE);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(mReader.getWindowToken(), 0);
        }

        if (mSystemHider != null) {
            mSystemHider.stopAutoHide();
        }

    }

    /**
     * Restores the undo chip only while the stack has entries, and the sync button only while
     * isSyncButtonEnabled is set.
     */
    private void showStatusBar() {
        if (mProgressFooter.getVisibility() == View.GONE && mShowAnimation != null)
            mProgressFooter.startAnimation(mShowAnimation);
        mProgressFooter.setVisibility(View.VISIBLE);
        if (!mUndoStack.isEmpty())
            mUndo.setVisibility(View.VISIBLE);
        if (isSyncButtonEnabled)
            mSyncButton.setVisibility(View.VISIBLE);
    }

    /**
     * Handled on the main thread. The offsets are computed first for every branch. A sync-audio
     * request moves the audio to the reader and stops there. A sync-reader request moves the page
     * to the audio, and normal handling then continues: update the button, follow the audio page
     * and bind the button to this event. Sticky events are cleared at the end.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AudioSyncEvent e) {

        calculateOffsets(e);

        if (e.isSyncAudio()) {
            handleSyncAudio(e);
            return;
        } else if (e.isSyncReader()) {
            syncReaderWithAudio(e);
            mService.stopSyncReaderWithAudio();
        }

        handleSyncButtonVisibility(e);
        handlePageOffsets(e);

        mSyncButton.setOnClickListener(view -> syncReaderWithAudio(e));

        EventBus.getDefault().removeAllStickyEvents();
    }

    /**
     * Example: a chapter starting at 5000 and a start offset of 320 give an audioTextOffset of
     * 5320; audioPageOffset is then the start of the page holding 5320.
     */
    private void calculateOffsets(AudioSyncEvent e) {
        audioChapterOffset = mBookAdapter.getChapterOffsetByIndex(e.getChapterIndex());
        audioTextOffset = e.getStartOffset() + audioChapterOffset;
        audioPageOffset = mBookAdapter.getBookPosition(mBookAdapter.getViewPagerPage(audioTextOffset));
        currentPageOffset = mBookAdapter.getBookPosition(mReader.getCurrentItem());
        textChapterOffset = mBookAdapter.getChapter(mBookPosition).offset;
    }

    /**
     * If the reader is in another chapter, the service is unloaded, stopped and set up again for
     * the reader's chapter. Otherwise the audio seeks to the page when needed and is marked as
     * synced.
     */
    private void handleSyncAudio(AudioSyncEvent e) {
        if (textChapterOffset != audioChapterOffset) {
            mService.unLoadBook();
            mService.stopSelf();
            setPlayerService();
            return;
        }

        if (currentPageOffset != audioPageOffset) {
            mService.syncAudioWithReader(currentPageOffset - textChapterOffset);
        }

        mService.syncAudioWithReader(false);
    }

    /**
     * When the audio position lies inside the shown page, from its start to start plus content
     * length, and in the same chapter, the word is highlighted and the button hidden. Anywhere
     * else the button offers a jump. A page at 5300 with 1200 characters covers 5300 to 6499.
     */
    private void handleSyncButtonVisibility(AudioSyncEvent e) {
        int nextPageOffset = mBookAdapter.getBookPosition(mReader.getCurrentItem()) + mCurrentPageContent.length();
        if (audioTextOffset >= currentPageOffset && audioTextOffset < nextPageOffset && audioChapterOffset == textChapterOffset) {
            mSyncButton.setVisibility(View.GONE);
            mBookAdapter.addAudioHighlight(mReader.getCurrentItem(), e.getStartOffset() + textChapterOffset);
            isSyncButtonEnabled = false;
        } else {
            showSyncButton(audioTextOffset, currentPageOffset);
            isSyncButtonEnabled = true;
        }
    }

    /**
     * The end offset is the first whitespace after the event's position in the cached page text.
     * When that end reaches the page length in the same chapter, the reader turns to the audio
     * position and tells the service there is no in-page correction.
     */
    private void handlePageOffsets(AudioSyncEvent e) {
        int nextPageOffset = mBookAdapter.getBookPosition(mReader.getCurrentItem()) + mCurrentPageContent.length();
        int endOffset = getEndOffset((e.getStartOffset() - e.getBaseOffset() + e.getGap()));

        if (audioTextOffset >= currentPageOffset && endOffset >= mCurrentPageContent.length() && textChapterOffset == audioChapterOffset) {
            mSyncButton.setVisibility(View.GONE);
            gotoOffset(audioTextOffset, false);
            mService.epubPageChanged(0); // no offset correction
        }

        // On the sample's last page, audio past the page end moves the reader and passes the
        // audio's distance from its page start to the service.
        if (isEndSamplePage() && textChapterOffset == audioChapterOffset && audioTextOffset >= currentPageOffset && audioTextOffset > nextPageOffset) {
            mSyncButton.setVisibility(View.GONE);
            int gap = audioTextOffset - audioPageOffset; // offset correction within the page
            gotoOffset(audioTextOffset, false);
            mService.epubPageChanged(gap);
        }

        // Reaching the sample end always pauses the audio and collapses the audio book view.
        if (isEndSamplePage()) {
            mService.pause();

            EventBus.getDefault().post(new AudioBookCollapsedEvent());
        }

    }

    /**
     * Audio ahead of the reader puts the button at the bottom left, and audio behind it at the
     * bottom right, with a 650-pixel bottom margin. The button is shown only while the footer is
     * visible.
     */
    @SuppressLint("RtlHardcoded")
    private void showSyncButton(int audioOffset, int currentOffset) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        if (audioOffset > currentOffset) {
            layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
            setSyncButtonLeft();
        } else {
            layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            setSyncButtonRight();
        }

        layoutParams.setMargins(0, 0, 0, 650);
        mSyncButton.setLayoutParams(layoutParams);

        if (mProgressFooter.getVisibility() == View.VISIBLE) {
            mSyncButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * If the reader is in another chapter, it jumps to the audio chapter's start plus the event
     * offset; otherwise it jumps to audioTextOffset. Neither jump adds an undo entry. The audio's
     * distance from its page start goes to epubPageChanged.
     */
    private void syncReaderWithAudio(AudioSyncEvent e) {
        if (mBookAdapter.getChapter(mBookPosition).offset != audioChapterOffset) {
            gotoOffset(audioChapterOffset + e.getStartOffset(), false);
        } else {
            gotoOffset(audioTextOffset, false);
        }

        if (mService != null) {
            mService.epubPageChanged(audioTextOffset - audioPageOffset);
        }

        mSyncButton.setVisibility(View.GONE);
    }

    /**
     * Scans from startOffset + 1 for the first space, newline or tab, stopping before startOffset
     * + 100 or the end of the text. It returns that index, or startOffset + 1 when none is found.
     * For "one two" with start 0 it returns 3.
     */
    private int getEndOffset(int startOffset) {

        SpannableStringBuilder sb = new SpannableStringBuilder(mCurrentPageContent);

        int endOffset = startOffset + 1;
        for (int i = (startOffset + 1); i < (startOffset + 100); i++) {
            if (i >= sb.length()) {
                break;
            }

            if ((sb.charAt(i) == ' ') || (sb.charAt(i) == '\n') || (sb.charAt(i) == '\t')) {
                endOffset = i;
                break;
            }
        }

        return endOffset;
    }

    /**
     * Mirrors the player's state: a pause icon while playing, a play icon otherwise, and the speed
     * label formatted by mSpeedFormat.
     */
    @Subscribe
    public void onEvent(AudioBookUpdateEvent event) {
        mPlayerPlayToggle.setImageResource(event.isPlaying ? R.drawable.icon_pause : R.drawable.ic_play);
        mPlayerSpeedup.setText(mSpeedFormat.format(event.speed));
        if (getContext() != null) {
            mPlayerPlayToggle.setColorFilter(ContextCompat.getColor(getContext(), R.color.fixed_white));
        }
    }

    /**
     * Unloads the book from the service when the audio book screen reports that it has closed.
     */
    @Subscribe
    public void onEvent(AudioBookClosedEvent e) {
        if (mService != null)
            mService.unLoadBook();
        Log.i(TAG, "onEvent: " + e.toString());
    }

    /**
     * Pauses the service and shows the play icon.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PauseAudioEvent e) {
        if (mService != null)
            mService.pause();
        Log.i(TAG, "onEvent: " + e.toString());
        mPlayerPlayToggle.setImageResource(R.drawable.ic_play);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Log.i(TAG, "onSaveInstanceState reader");
        super.onSaveInstanceState(outState);
    }

    /**
     * Destroys the adapter, then logs the last page unless a bounds correction was in progress,
     * ends the stats session, hands it to the app and reports the final position. onReaderClosed
     * is sent only for books that have info, are not mp3 and have no audio sync.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBookAdapter != null)
            mBookAdapter.destroy();
        if (!mPositionForced) {
            logPageFlip();
        }
        StatsMonitor.getInstance(getActivity()).endSession(true);
        sendSessionToApp();

        if (mReaderListener != null) {
            mReaderListener.onPositionChanged(mBookPosition);
            if (BookManager.getBookInfo(mFilePath) != null && !BookManager.getBookInfo(mFilePath).type.equals("mp3")
                    && !BookManager.getBookInfo(mFilePath).hasAudioSync) {
                mReaderListener.onReaderClosed(mBookPosition);
            }
        }
    }

    /**
     * The stored session is deleted only after a stats listener has received it; without a
     * listener it stays for a later call. JSON errors are logged, not rethrown.
     */
    private void sendSessionToApp() {
        try {
            ReadingSession session = DatabaseManager.getInstance(getContext()).getSession();
            if (session == null)
                return;
            if (mStatsListener != null) {
                mStatsListener.onReadingSessionEnd(session);
                DatabaseManager.getInstance(getContext()).deleteSessionByUuid(session.getUuid());
            }
        } catch (JSONException e) {
            Log.e(TAG, "sendSessionToApp: ", e);
        }
    }
}
