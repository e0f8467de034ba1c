/*
 * Shows one page of a book in a ReaderTextView and handles the reading gestures on it. The page
 * content and styling come in through set (or from saved state), and setUi justifies the text,
 * adds note, search and image spans to it, and posts the result to the text view. A long press
 * drives PageTouchListener: it draws a magnifier from the text view's drawing cache, selects words
 * using the justifier's per-line space table, and on release turns the selection into a NoteSpan.
 * The NoteSpans in the text view are where notes and highlights live, and syncNotesAndMarks
 * rebuilds mNotesAndBookmarks from them and reports them to the PageListener. Stored offsets are
 * absolute book offsets, and mPosition plus the JustifiedText offset maps convert them to and from
 * positions in the shown text.
 */
package co.ixtara.reader.fragments;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Property;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import co.ixtara.reader.R;
import co.ixtara.reader.adapters.ReaderAdapter;
import co.ixtara.reader.animation.FlipAnimation;
import co.ixtara.reader.api.Font;
import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.api.ReaderColors;
import co.ixtara.reader.api.IxtaraFileInfo;
import co.ixtara.reader.book.BookManager;
import co.ixtara.reader.data.PageFragmentDimensions;
import co.ixtara.reader.fragments.dialogs.AddNoteDialog;
import co.ixtara.reader.justify.ArabicJustification;
import co.ixtara.reader.justify.JustifiedText;
import co.ixtara.reader.justify.LatinJustification;
import co.ixtara.reader.listeners.OnPageTouchListener;
import co.ixtara.reader.listeners.PageListener;
import co.ixtara.reader.spans.MutableBackgroundColorSpan;
import co.ixtara.reader.style.FontManager;
import co.ixtara.reader.util.TextResourcesSolver;
import co.ixtara.reader.util.Util;
import co.ixtara.reader.widgets.ReaderTextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

/**
 * The suppression covers the deprecated platform calls used below, such as the drawing cache,
 * Vibrator.vibrate(long), getDefaultDisplay and getMetrics.
 */
@SuppressWarnings("deprecation")
public class PageFragment extends Fragment {

	private static final String TAG = PageFragment.class.getSimpleName();
	/**
	 * Bundle keys shared by onSaveInstanceState and onCreateView. EXTRA_OFFSET stores mPosition,
	 * EXTRA_POSITION stores mAdapterPage, and EXTRA_TIME_TEXT stores the page number, so a key
	 * must be read back into the same field it was written from.
	 */
	private static final String EXTRA_MAIN_TEXT = "extra_main_text";
	private static final String EXTRA_OFFSET = "extra_offset";
	private static final String EXTRA_POSITION = "extra_position";
	private static final String EXTRA_LAST_PAGE = "extra_last_page";
	private static final String EXTRA_PROGRESS_TEXT = "extra_progress_text";
	private static final String EXTRA_TIME_TEXT = "extra_time_text";
	private static final String EXTRA_FONT_NAME = "extra_font_name";
	private static final String EXTRA_TEXT_SIZE = "extra_text_size";
	private static final String EXTRA_LINE_SPACING = "extra_line_spacing";
	private static final String EXTRA_JUSTIFICATION = "extra_justification";
	private static final String EXTRA_READER_COLORS = "extra_reader_colors";
	private static final String EXTRA_TEXT_SOURCE = "extra_text_source";
	private static final String EXTRA_HIGHLIGHTS_ARRAY = "extra_highlights_array";
	private static final String EXTRA_MAIN_TEXT_WIDTH = "extra_main_text_width";
	private static final String EXTRA_IS_ARABIC = "extra_is_arabic";
	private static final String EXTRA_BOOK_ID = "extra_book_id";
	private static final String EXTRA_BOOK_TITLE = "extra_book_title";
	private static final String EXTRA_SHOW_BOARDER = "extra_show_boarder";

	/**
	 * Value in dp, converted to pixels and subtracted from the touch x before the magnifier
	 * position and the word selection are computed.
	 */
	private static final int MAGNIFIER_MARGIN = 10;
	/**
	 * These indices are what NotesAndMarks stores as its colour, and each must match its slot in
	 * HIGHLIGHT_COLORS below.
	 */
	public static final int HIGHLIGHT_COLOR_YELLOW_INDEX = 2;
	public static final int HIGHLIGHT_COLOR_GREEN_INDEX = 3;
	public static final int HIGHLIGHT_COLOR_ORANGE_INDEX = 1;
	public static final int HIGHLIGHT_COLOR_BLUE_INDEX = 0;
	public static final int HIGHLIGHT_COLOR_YELLOW_VALUE = 0x80FDF050;
	public static final int HIGHLIGHT_COLOR_GREEN_VALUE = 0x805AFD4F;
	public static final int HIGHLIGHT_COLOR_ORANGE_VALUE = 0x80FFB665;
	public static final int HIGHLIGHT_COLOR_BLUE_VALUE = 0x804F8BFD;
	/**
	 * Indexed by a colour index through getColorValue, so the order of this array is part of the
	 * saved data.
	 */
	public static final int[] HIGHLIGHT_COLORS = new int[] {
			HIGHLIGHT_COLOR_BLUE_VALUE,
			HIGHLIGHT_COLOR_ORANGE_VALUE,
			HIGHLIGHT_COLOR_YELLOW_VALUE,
			HIGHLIGHT_COLOR_GREEN_VALUE
	};
	/**
	 * The blink animation for a search hit runs between these two colours.
	 */
	public static final int HIGHLIGHT_COLOR_IXTARA_START = 0xC0FF0042;
	public static final int HIGHLIGHT_COLOR_IXTARA_END = 0x30FF0042;
	/**
	 * The search button rejects any selection longer than this many characters with a toast.
	 */
	public static final int MAXIMUM_SEARCH_LENGTH = 80;
	/**
	 * Fill paint set to the page background colour, and used by drawMagnifier to paint under the
	 * magnified capture.
	 */
	private final Paint mPaint = new Paint();
	private ReaderTextView mMainTextView;

	private FrameLayout mReaderText;
	private LinearLayout mReaderContextMenuFront;
	private LinearLayout mReaderContextMenuBack;
	private FrameLayout mReaderContextMenu;
	private RelativeLayout mNoteHolder;
	private View mPointerFront;
	private View mPointerBack;
	/**
	 * Page text before justification. An index into it plus mPosition gives a book offset.
	 */
	private CharSequence mMainText;
	/**
	 * Absolute book offset of the page's first character. It is subtracted from stored offsets
	 * when spans are placed and added back when spans are saved.
	 */
	private int mPosition;
	/**
	 * Index of this page in the adapter. toggleBookmark and hasBookMark act only when their
	 * argument equals it.
	 */
	private int mAdapterPage;
	private boolean mIsLastPage;
	private String mProgressText;
	private CharSequence mPageNumber;
	private Font mFont;
	private int mTextSize;
	private int mLineSpacing;
	private boolean mIsJustified;
	private ReaderColors mReaderColors;
	private ReaderAdapter.OnEnableSwipeHandling mOnEnableSwipeListener;
	private int mMainTextWidth;
	/**
	 * Result of the Arabic or Latin justifier. When justification is on, its mText builder is the
	 * displayed text itself. Its offset maps and mLinesSpaces are also needed for selection and
	 * saving, so it is computed even when justification is off.
	 */
	private JustifiedText mJustifiedText;
	private boolean mIsArabic;
	/**
	 * Holds the running search blink so that a long press can end it.
	 */
	private ObjectAnimator mSearchResultAnimator;
	private TextView mProgressTextView;
	private TextView mPageNumberTextView;
	private FrameLayout mRootView;
	/**
	 * Magnifier frame bitmap. It is static, so it is decoded on the first long press and then
	 * shared by every page instance.
	 */
	private static Bitmap sBoarder;
	/**
	 * Magnifier point in root-view pixels, already shifted left by MAGNIFIER_MARGIN.
	 */
	private int mMagnifierX;
	private int mMagnifierY;
	private boolean mMagnifierVisible;

	/**
	 * Last magnified capture, recycled before the next one is made.
	 */
	private Bitmap mPreviousScreenCapture;

	private View mMagnifierView;

	private String mTextSource;
	private PageListener mPageListener;
	private PageFragmentDimensions mPageDimensions;

	/**
	 * This page's notes, highlights and bookmark. syncNotesAndMarks replaces its contents, but the
	 * list object stays the same.
	 */
	private List<NotesAndMarks> mNotesAndBookmarks;
	/**
	 * Current selection bounds in shown-text offsets. Begin may be greater than End.
	 */
	private int mTextSelectionBegin;
	private int mTextSelectionEnd;
	/**
	 * The Base pair is the word fixed at the start of a long press. A drag only grows the
	 * selection outward from it.
	 */
	private int mTextSelectionBaseEnd;
	private int mTextSelectionBaseBegin;
	/**
	 * Absolute book offset of the search hit to blink, or -1 for none.
	 */
	private int mHighlightSearch = -1;
	private String mBookTitle;
	private boolean mShowBoarder;

	public void setPageListener(PageListener pageListener) {
		this.mPageListener = pageListener;
	}

	/**
	 * Must run before the view is created, or else setUi keeps polling every 200 ms until
	 * mMainText is set. The references are stored as given, so the notes list is the same one the
	 * caller holds.
	 */
	public void set(CharSequence mainText, String progressText,
                    CharSequence pageNumber, List<NotesAndMarks> notesAndBookmarks,
                    int mainTextWidth, int position, int adapterPage, boolean isLastPage, Font font,
                    int textSize, int lineSpacing, boolean isJustified,
                    ReaderColors readerColors, PageFragmentDimensions pageDimensions,
                    boolean showBoarder, String path, String bookTitle, boolean isRTL) {
		this.mMainText = mainText;
		this.mPosition = position;
		this.mAdapterPage = adapterPage;
		this.mIsLastPage = isLastPage;
		this.mProgressText = progressText;
		this.mPageNumber = pageNumber;
		this.mFont = font;
		this.mTextSize = textSize;
		this.mLineSpacing = lineSpacing;
		this.mIsJustified = isJustified;
		this.mReaderColors = readerColors;
		this.mPageDimensions = pageDimensions;
		this.mTextSource = path;
		this.mMainTextWidth = mainTextWidth;
		this.mIsArabic = isRTL;
		this.mNotesAndBookmarks = notesAndBookmarks;
		this.mBookTitle = bookTitle;
		this.mShowBoarder = showBoarder;
		mPaint.setColor(readerColors.getBackgroundColor());
		mPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// State is restored only when set was not called on this instance, because mMainText is
		// still null. The font is restored by name, and the page dimensions are rebuilt from the
		// display metrics because they are not saved.
		if (savedInstanceState != null) {
			if (mMainText == null) {
				mMainText = savedInstanceState
						.getCharSequence(EXTRA_MAIN_TEXT);
				mPosition = savedInstanceState.getInt(EXTRA_OFFSET);
				mAdapterPage = savedInstanceState.getInt(EXTRA_POSITION);
				mIsLastPage = savedInstanceState.getBoolean(EXTRA_LAST_PAGE);
				mProgressText = savedInstanceState
						.getString(EXTRA_PROGRESS_TEXT);
				mPageNumber = savedInstanceState
						.getCharSequence(EXTRA_TIME_TEXT);
				mFont = FontManager.getInstance(getActivity()).getFontByName(savedInstanceState.getString(EXTRA_FONT_NAME));
				mTextSize = savedInstanceState
						.getInt(EXTRA_TEXT_SIZE);
				mLineSpacing = savedInstanceState
						.getInt(EXTRA_LINE_SPACING);
				mIsJustified = savedInstanceState
						.getBoolean(EXTRA_JUSTIFICATION);
				mReaderColors = (ReaderColors) savedInstanceState
						.getSerializable(EXTRA_READER_COLORS);
				mPageDimensions = PageFragmentDimensions
						.getInstance(getResources().getDisplayMetrics());
				mTextSource = savedInstanceState
						.getString(EXTRA_TEXT_SOURCE);
				mMainTextWidth = savedInstanceState
						.getInt(EXTRA_MAIN_TEXT_WIDTH);
				mIsArabic = savedInstanceState
						.getBoolean(EXTRA_IS_ARABIC);
				mBookTitle = savedInstanceState
						.getString(EXTRA_BOOK_TITLE);
				mShowBoarder = savedInstanceState
						.getBoolean(EXTRA_SHOW_BOARDER);
				if (mReaderColors == null) {
					mReaderColors = ReaderColors.LIGHT;
				}
				mPaint.setColor(mReaderColors.getBackgroundColor());
				mPaint.setStyle(Paint.Style.FILL);

				// Highlights ...
				Serializable serializableHighlights =
						savedInstanceState.getSerializable(EXTRA_HIGHLIGHTS_ARRAY);
				// The highlights were saved as an array, and each element is cast back into a new
				// mutable list, which toggleBookmark later removes from through an iterator.
				mNotesAndBookmarks = new LinkedList<>();
				if (serializableHighlights != null) {
					for (Object obj : (Object[]) serializableHighlights) {
						mNotesAndBookmarks.add((NotesAndMarks) obj);
					}
				}
			}

		}

		mRootView = (FrameLayout) inflater
				.inflate(R.layout.reader_page, container, false);
		if (mRootView == null) {
			return null;
		} else {
			// setUi binds the views and starts rendering only while mMainTextView is still unset.
			if (mMainTextView == null) {
				setUi();
			}
			return mRootView;
		}
	}

	/**
	 * Binds views, styles the text view, then builds the spannable page. While the text or the
	 * activity is missing it reposts itself 200 ms later instead of failing.
	 */
	private void setUi() {
		if ((mMainText == null) || (getActivity() == null)) {
			mRootView.postDelayed(this::setUi, 200);
			return;
		}

		mReaderContextMenu = mRootView.findViewById(R.id.page_context_menu);
		mReaderText = mRootView.findViewById(R.id.reader_text);
		mReaderContextMenuFront = mRootView
				.findViewById(R.id.page_context_menu_front);
		mReaderContextMenuBack = mRootView.findViewById(R.id.page_context_menu_back);
		mPointerFront = mRootView.findViewById(R.id.page_context_menu_pointerFront);
		mPointerBack = mRootView.findViewById(R.id.page_context_menu_pointerBack);
		mNoteHolder = mRootView.findViewById(R.id.page_noteHolderRelativeLayout);
		mProgressTextView = mRootView
				.findViewById(R.id.page_progressTextView);
		mPageNumberTextView = mRootView
				.findViewById(R.id.page_timeTextView);
		mMainTextView = mRootView
				.findViewById(R.id.page_mainTextView);

		// An empty page returns after the views are found, so later calls such as setJustification
		// still have a text view, but the page gets no magnifier, touch listener or menu handlers.
		if (mMainText.equals("")) {
			return;
		}

		if (mMainTextView == null) {
			return;
		}
		if (mFont == null){
			// Get default Font
			mFont = Font.DEFAULT;
		}
		// Arabic pages use the font's main typeface aligned right, and other pages use its English
		// typeface aligned left.
		if (mIsArabic) {
			mMainTextView.setTypeface(mFont.getTypeface());
			mMainTextView.setGravity(Gravity.RIGHT);
		} else {
			mMainTextView.setTypeface(mFont.getEnTypeface());
			mMainTextView.setGravity(Gravity.LEFT);
		}
		// mLineSpacing is an index into the font's table of line spacing multipliers, not a pixel
		// value.
		mMainTextView.setLineSpacing(0, mFont.getLineSpaceMultiplier()[mLineSpacing]);
		mMainTextView.setTextDirection(mIsArabic ? View.TEXT_DIRECTION_ANY_RTL : View.TEXT_DIRECTION_LTR);
		mMainTextView.setTextSize(mTextSize);
		mMainTextView.getPaint().setAntiAlias(true);
		mMainTextView.getPaint().setLinearText(true);
		mMainTextView.getPaint().setSubpixelText(true);
		mMainTextView.setTextColor(mReaderColors.getForegroundColor());
		// The background drawable differs depending on whether the page border is shown.
		mRootView.setBackgroundResource(mReaderColors.getBackgroundDrawable(mShowBoarder));

		IxtaraFileInfo bookInfo = BookManager.getBookInfo(mTextSource);
		// Sample books hide the progress text.
		if (bookInfo != null && bookInfo.isSample) {
			mProgressTextView.setVisibility(View.INVISIBLE);
		}

		mPageNumberTextView.setText(mPageNumber);
		mProgressTextView.setText(mProgressText);
		mPageNumberTextView.setTextColor(mReaderColors
				.getForegroundLightColor());
		mProgressTextView.setTextColor(mReaderColors
				.getForegroundLightColor());
		// For left-to-right pages the note and bookmark icons move to the right edge, and Arabic
		// pages keep the layout's gravity.
		if (!mIsArabic) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mNoteHolder
					.getLayoutParams();
			lp.gravity = Gravity.RIGHT;
		}

		// A full-size overlay added last, so it draws above the text. It paints only while
		// mMagnifierVisible is true.
		mMagnifierView = new View(getActivity())
		{
			@Override
			protected void onDraw(Canvas canvas)
			{
				if (mMagnifierVisible){
					drawMagnifier(canvas);
				}
			}
		};
		mMagnifierView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		mRootView.addView(mMagnifierView);
		mRootView.setOnTouchListener(new PageTouchListener(getActivity()));
		setContextMenuEvents();

		Thread thread = new Thread(() -> {

			// Arabic text is justified by the Arabic justifier unless the font is AREF_RUQAA, and
			// every other case goes through the Latin one. Both get the full width and a narrower
			// target width reduced by the justification margin.
			if (mIsArabic && !mFont.equals(Font.AREF_RUQAA)){
				mJustifiedText = ArabicJustification.justify(mMainText,
						mMainTextWidth,
						mMainTextWidth
								- mPageDimensions
								.getJustificationMargin(),
						mMainTextView.getPaint(), !mIsLastPage);
			}else {
				mJustifiedText = LatinJustification
						.justify(mMainText, mMainTextWidth, mMainTextWidth
										- mPageDimensions
										.getJustificationMargin(),
								mMainTextView.getPaint(), !mIsLastPage, false);
			}

			final SpannableStringBuilder sb;
			// In the justified case sb is the justifier's own builder, not a copy, so every span
			// added below stays on mJustifiedText.mText for later renders.
			if (mIsJustified) {
				sb = mJustifiedText.mText;
			} else {
				sb = new SpannableStringBuilder(mMainText);
			}
			// Trim trailing whitespace
			while (sb.length() != 0
					&& Character.isWhitespace(sb.charAt(sb.length() - 1))) {
				sb.replace(sb.length() - 1, sb.length(), "");
			}
			if (mNotesAndBookmarks != null
					&& mNotesAndBookmarks.size() > 0) {
				addHighlights(sb);
			}
			// add highlight search
			if (mHighlightSearch != -1){
				addSearchHighlight(sb);
			}
			// create images
			createActualImages(sb);
			// The post queues setMainText for a later pass of the main loop, so the text is set
			// only after onCreateView has returned the root view.
			new Handler(Looper.getMainLooper()).post(() -> setMainText(sb));
		});

		// Executed on the calling thread
		thread.run();

	}

	/**
	 * Sets the built text, then places the note icons and starts the search blink. showNotes needs
	 * a layout and quietly does nothing if the text view has none yet. Only the first
	 * MutableBackgroundColorSpan found is animated, and any exception here is swallowed.
	 */
	private void setMainText(SpannableStringBuilder sb) {
		mMainTextView.setText(sb);
		try {
			if (mNotesAndBookmarks != null && mNotesAndBookmarks.size() > 0) {
				showNotes();
			}
			MutableBackgroundColorSpan[] mutableBackgroundColorSpan =
					sb.getSpans(0, sb.length(), MutableBackgroundColorSpan.class);
			if (mutableBackgroundColorSpan.length != 0) {
				// start animation
				startBlinkAnimation(sb, mutableBackgroundColorSpan[0]);
			}

		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * With REVERSE and repeatCount 3, the colour runs start→end→start→end→start over 4 × 700 =
	 * 2800 ms and finishes back at HIGHLIGHT_COLOR_IXTARA_START.
	 */
	private void startBlinkAnimation(SpannableStringBuilder sb,
									 MutableBackgroundColorSpan mutableBackgroundColorSpan) {
		// The Property wrapper lets ObjectAnimator read and write the span's colour, and
		// ArgbEvaluator blends each colour channel separately.
		mSearchResultAnimator = ObjectAnimator.ofInt(mutableBackgroundColorSpan,
				new Property<MutableBackgroundColorSpan, Integer>(Integer.class,
						"MUTABLE_BACKGROUND_COLOR_SPAN_FC_PROPERTY") {

					@Override
					public void set(
							MutableBackgroundColorSpan mutableBackgroundColorSpan,
							Integer color) {
						mutableBackgroundColorSpan.setBackgroundColor(color);
					}

					@Override
					public Integer get(
							MutableBackgroundColorSpan mutableBackgroundColorSpan) {
						return mutableBackgroundColorSpan.getBackgroundColor();
					}
				}, HIGHLIGHT_COLOR_IXTARA_START, HIGHLIGHT_COLOR_IXTARA_END);
		mSearchResultAnimator.setEvaluator(new ArgbEvaluator());
		// Setting the same builder again on every frame makes the text view redraw with the span's
		// new colour.
		mSearchResultAnimator.addUpdateListener(animation -> mMainTextView.setText(sb));
		mSearchResultAnimator.setDuration(700);
		mSearchResultAnimator.setRepeatCount(3);
		mSearchResultAnimator.setRepeatMode(ValueAnimator.REVERSE);
		mSearchResultAnimator.start();
	}

	/**
	 * Replaces each ImageSpan with one whose drawable is loaded at its final pixel size. Spans
	 * without a drawable are dropped. If loading fails, the span is removed and not replaced.
	 */
	private void createActualImages(SpannableStringBuilder sb) {
		ImageSpan[] spans = sb.getSpans(0, sb.length(), ImageSpan.class);
		// page contains only image
		boolean coverPage = sb.toString().trim().length() == 1 && spans.length == 1;
		if (spans == null) {
			return;
		}
		for (ImageSpan s : spans) {
			Drawable img = s.getDrawable();
			if (img == null) {
				sb.removeSpan(s);
				continue;
			}
			Rect bounds = img.getBounds();
			int spanStart = sb.getSpanStart(s);
			int spanEnd = sb.getSpanEnd(s);
			int width = bounds.width();
			int height = bounds.height();
			// A cover is scaled to the full text width and keeps its aspect ratio: a 400×600 image
			// with mMainTextWidth 1000 becomes 1000×1500.
			if (coverPage) {
				// scale the image to the full text width and center it
				height = (int) ((float) height / width * mMainTextWidth);
				width = mMainTextWidth;
				mMainTextView.setGravity(Gravity.CENTER);
			}
			int maxHeight = getMaxHeight();
			// Then any image taller than the limit is scaled down in proportion: with maxHeight
			// 1200, 1000×1500 gets ratio 0.8 and becomes 800×1200.
			if (height > maxHeight) {
				float ratio = getScaleRatio(height, maxHeight);
				height = (int) Math.floor(ratio * height);
				width = (int) Math.floor(ratio * width);
			}
			// Both sides are clamped to at least 1 pixel, because the bitmap calls below need
			// positive sizes.
			if (height < 1) {
				height = 1;
			}
			if (width < 1) {
				width = 1;
			}

			Drawable actualImage = getActualImage(s.getSource(), width, height);

			sb.removeSpan(s);
			if (actualImage != null) {
				ImageSpan newImageSpan = new ImageSpan(actualImage,
						Objects.requireNonNull(s.getSource()));
				sb.setSpan(newImageSpan, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	/**
	 * Display height minus the info text height, its bottom padding, the top padding and 40 dp.
	 * For example, 2000 px at density 2.5 with 60, 20 and 80 px of chrome gives 2000 − 260 = 1740.
	 */
	private int getMaxHeight() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		if (isAdded())
			requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int height = displayMetrics.heightPixels;
		int sub = mPageDimensions.getInfoTextHeight() + mPageDimensions.getInfoTextPaddingBottom() + mPageDimensions.getPaddingTop() + (int) (40 * displayMetrics.density);
		return height - sub;
	}

	/**
	 * Returns maxHeight/height, which is below 1 for the taller images it is called with.
	 */
	private float getScaleRatio(int height, int maxHeight) {
		return ((float) maxHeight) / height;
	}

	/**
	 * Loads the image from the book at the requested size, rescales it to exactly width×height and
	 * recycles the intermediate bitmap. It then draws the result over a white bitmap so
	 * transparent pixels show white and not the page colour, and recycles the scaled copy. It
	 * returns null without an activity or when decoding fails.
	 */
	private Drawable getActualImage(String source, int width, int height) {
		if (getActivity() != null) {
			if (getActivity().getResources() != null) {
				Bitmap bitmap = TextResourcesSolver.getImage(mTextSource, source, width, height);
				if (bitmap == null) {
					return null;
				}
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
				if (scaled != bitmap) {
					bitmap.recycle();
				}
				if (scaled == null) {
					return null;
				}

				// Create another image the same size
				Bitmap imageWithBG;
				// A bitmap with no known config gets RGB_565 for the white-backed copy.
				if (scaled.getConfig() == null) {
					imageWithBG = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
				} else {
					imageWithBG = Bitmap.createBitmap(width, height, scaled.getConfig());
				}
				imageWithBG.eraseColor(Color.WHITE); // set its background to white
				Canvas canvas = new Canvas(imageWithBG); // create a canvas to draw on the new image
				canvas.drawBitmap(scaled, 0f, 0f, null); // draw old image on the background
				if (scaled != imageWithBG) {
					scaled.recycle();
				}

				BitmapDrawable bitmapDrawable = new BitmapDrawable(getActivity()
						.getResources(), imageWithBG);

				// Bounds are set to the drawable's intrinsic size, which BitmapDrawable derives
				// from the bitmap and the resources' density. ImageSpan lays out with these
				// bounds.
				bitmapDrawable.setBounds(0, 0,
						bitmapDrawable.getIntrinsicWidth(),
						bitmapDrawable.getIntrinsicHeight());

				return bitmapDrawable;
			}
		}

		return null;
	}

	/**
	 * Wires the context menu buttons. Each one reads the selection from the text view and changes
	 * its NoteSpans, and every change that must persist ends in syncNotesAndMarks.
	 */
	private void setContextMenuEvents() {
		mRootView.findViewById(R.id.context_menu_deleteMarkButton)
				.setOnClickListener(v -> {
					mReaderContextMenu.setVisibility(View.INVISIBLE);
					deleteSelectedNote();
				});
		// The add-note button opens the dialog for a record under the selection. The last
		// TYPE_NOTE span wins, and if there is no note the first span's record is used. Without
		// any NoteSpan in the selection it does nothing, so a note can only be attached to an
		// existing highlight.
		mRootView.findViewById(R.id.context_menu_addNoteButton)
				.setOnClickListener(v -> {
					mReaderContextMenu
							.setVisibility(View.INVISIBLE);

					if (mMainTextView == null) {
						return;
					}

					if (mMainTextView.getText() == null) {
						return;
					}

					int start = mMainTextView.getTextSelectionBegin();
					int end = mMainTextView.getTextSelectionEnd();

					if (start == end) {
						return;
					}

					Spannable raw = new SpannableString(
							mMainTextView.getText());
					NoteSpan[] spans = raw.getSpans(start,
							end, NoteSpan.class);

					if (spans == null || spans.length <= 0) {
						return;
					}

					NotesAndMarks n = spans[0]
							.getNotesAndMarks();
					for (NoteSpan span : spans) {
						// type 0: note
						if (span.getNotesAndMarks().getType() == NotesAndMarks.TYPE_NOTE) {
							n = span.getNotesAndMarks();
						}
					}
					showNoteDialog(n);
				});

		// The search button passes the selected text to the listener. A selection with no space is
		// treated as a single word, and its NoteSpans are deleted so that a lookup leaves no
		// highlight behind.
		mRootView.findViewById(R.id.context_menu_searchButton)
				.setOnClickListener(v -> {
					mReaderContextMenu
							.setVisibility(View.INVISIBLE);
					CharSequence text = mMainTextView
							.getSelectedText();

					if (text.length() > MAXIMUM_SEARCH_LENGTH) {
						Toast.makeText(getActivity(),
								getString(R.string.can_not_do_search_toast),
								Toast.LENGTH_SHORT).show();
						return;
					}

					if (mPageListener != null) {
						mPageListener.showMoreOptions(text);
					}
					if (!text.toString().contains(" ")) {
						deleteSelectedNote();
					}
				});

		mRootView.findViewById(R.id.context_menu_changeColorButton)
				.setOnClickListener(v -> showContextMenuBack());

		mRootView.findViewById(R.id.context_menu_closeColorButton)
				.setOnClickListener(v -> showContextMenuFront());

		// Sharing is not implemented yet
		mRootView.findViewById(R.id.context_menu_shareButton)
				.setOnClickListener(v -> {
				});

		// Shared by the four colour buttons. It picks the colour index from the button id, with
		// the yellow button falling through to the default. It replaces every NoteSpan in the
		// selection with one span whose record is kept, a note taking priority over a highlight,
		// then saves.
		View.OnClickListener changeColorClickListener = v -> {
			if (mMainTextView == null) {
				return;
			}

			if (mMainTextView.getText() == null) {
				return;
			}

			int colorIndex = HIGHLIGHT_COLOR_YELLOW_INDEX;
			int id = v.getId();
			if (id == R.id.context_menu_colorBlueButton) {
				colorIndex = HIGHLIGHT_COLOR_BLUE_INDEX;
			} else if (id == R.id.context_menu_colorGreenButton) {
				colorIndex = HIGHLIGHT_COLOR_GREEN_INDEX;
			} else if (id == R.id.context_menu_colorOrangeButton) {
				colorIndex = HIGHLIGHT_COLOR_ORANGE_INDEX;
			}

			int start = mMainTextView.getTextSelectionBegin();
			int end = mMainTextView.getTextSelectionEnd();

			if (start == end) {
				return;
			}

			Spannable raw = new SpannableString(mMainTextView
					.getText());
			NoteSpan[] spans = raw.getSpans(start, end,
					NoteSpan.class);
			NotesAndMarks n = null;
			if (spans != null) {
				for (NoteSpan s : spans) {
					if (n == null
							|| n.getType() != NotesAndMarks.TYPE_NOTE) {
						n = s.getNotesAndMarks();
					}
					raw.removeSpan(s);
				}
			}

			// Shown offsets are mapped back to original page offsets and then to book offsets:
			// with mPosition 5000 and start 12 mapping to 10, fromOffset is 5010.
			int fromOffset = mPosition
					+ mJustifiedText.getOriginalOffset(start);
			int toOffset = mPosition
					+ mJustifiedText.getOriginalOffset(end);
			n.setFromOffset(fromOffset);
			n.setToOffset(toOffset);
			n.setColor(colorIndex);
			// type 2: mark
			if (n.getType() == NotesAndMarks.TYPE_HIGHLIGHT) {
				n.setDisplayText(getHighLightText(start, end));
			}

			raw.setSpan(new NoteSpan(
							getColorValue(colorIndex), n), start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			mMainTextView.setText(raw);
			syncNotesAndMarks();
		};
		mRootView.findViewById(R.id.context_menu_colorBlueButton)
				.setOnClickListener(changeColorClickListener);
		mRootView.findViewById(R.id.context_menu_colorGreenButton)
				.setOnClickListener(changeColorClickListener);
		mRootView.findViewById(R.id.context_menu_colorOrangeButton)
				.setOnClickListener(changeColorClickListener);
		mRootView.findViewById(R.id.context_menu_colorYellowButton)
				.setOnClickListener(changeColorClickListener);
	}

	/**
	 * Removes every NoteSpan that overlaps the selection, recomputes mJustifiedText with the same
	 * justifier choice as setUi, and saves. It does nothing when the selection is empty.
	 */
	private void deleteSelectedNote() {
		if (mMainTextView == null) {
			return;
		}

		if (mMainTextView.getText() == null) {
			return;
		}

		int start = mMainTextView.getTextSelectionBegin();
		int end = mMainTextView.getTextSelectionEnd();

		if (start == end) {
			return;
		}

		Spannable raw = new SpannableString(mMainTextView
				.getText());
		NoteSpan[] spans = raw.getSpans(start, end, NoteSpan.class);

		if (spans != null) {
			for (NoteSpan s : spans) {
				raw.removeSpan(s);
			}
		}

		mMainTextView.setText(raw);

		if (mIsArabic && !mFont.equals(Font.AREF_RUQAA)) {
			mJustifiedText = ArabicJustification.justify(mMainText,
					mMainTextWidth,
					mMainTextWidth - mPageDimensions.getJustificationMargin(),
					mMainTextView.getPaint(), !mIsLastPage);
		} else {
			mJustifiedText = LatinJustification.justify(mMainText,
					mMainTextWidth,
					mMainTextWidth - mPageDimensions.getJustificationMargin(),
					mMainTextView.getPaint(), !mIsLastPage, false);
		}

		syncNotesAndMarks();
	}

	/**
	 * Returns "" for a missing text or an invalid range. Newlines become spaces and the Arabic
	 * tatweel character U+0640 is removed before the length check.
	 */
	private String getHighLightText(int start, int end) {
		if (mMainTextView == null) {
			return "";
		}

		if (mMainTextView.getText() == null) {
			return "";
		}

		if (start >= end || start < 0 || end > mMainTextView.getText().length()) {
			return "";
		}

		String highLightedText = mMainTextView.getText()
				.subSequence(start, end).toString().replace("\n", " ")
				.replace("\u0640", "");

		// Text longer than 250 characters is cut at the first space at or after index 230, or at
		// 240 if there is none, and " ..." is appended. For example, 300 characters with a space
		// at 236 keep the first 236.
		if (highLightedText.length() > 250) {
			int index = highLightedText.indexOf(" ", 230);
			if (index == -1) {
				index = 240;
			}
			highLightedText = highLightedText.substring(0, index) + " ...";
		}

		return highLightedText;
	}

	/**
	 * Writes the same keys onCreateView reads. The font is saved by its FontManager name, and the
	 * notes list as an array of NotesAndMarks.
	 */
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putCharSequence(EXTRA_MAIN_TEXT, mMainText);
		outState.putInt(EXTRA_OFFSET, mPosition);
		outState.putInt(EXTRA_POSITION, mAdapterPage);
		outState.putBoolean(EXTRA_LAST_PAGE, mIsLastPage);
		outState.putString(EXTRA_PROGRESS_TEXT, mProgressText);
		outState.putCharSequence(EXTRA_TIME_TEXT, mPageNumber);
		outState.putInt(EXTRA_TEXT_SIZE, mTextSize);
		outState.putInt(EXTRA_LINE_SPACING, mLineSpacing);
		outState.putBoolean(EXTRA_JUSTIFICATION, mIsJustified);
		outState.putSerializable(EXTRA_READER_COLORS, mReaderColors);
		outState.putString(EXTRA_TEXT_SOURCE, mTextSource);
		outState.putString(EXTRA_FONT_NAME, FontManager.getInstance(getActivity()).getFontName(mFont));
		outState.putInt(EXTRA_MAIN_TEXT_WIDTH, mMainTextWidth);
		outState.putBoolean(EXTRA_IS_ARABIC, mIsArabic);
		outState.putString(EXTRA_BOOK_TITLE, mBookTitle);
		outState.putBoolean(EXTRA_SHOW_BOARDER, mShowBoarder);
		if (mNotesAndBookmarks != null)
			outState.putSerializable(EXTRA_HIGHLIGHTS_ARRAY, mNotesAndBookmarks.toArray(new NotesAndMarks[mNotesAndBookmarks.size()]));
	}

	/**
	 * Places a NoteSpan for each record by subtracting mPosition from its book offsets and mapping
	 * the result into sb. For example, with mPosition 1000, a record from 1010 to 1020 becomes
	 * shown range 10..20 before the justifier's mapping.
	 */
	private void addHighlights(SpannableStringBuilder sb) {
		// sb may be the shared justified text, so the spans an earlier call added leave first.
		for (NoteSpan old : sb.getSpans(0, sb.length(), NoteSpan.class)) {
			sb.removeSpan(old);
		}
		for (NotesAndMarks nm : mNotesAndBookmarks) {
			int start;
			int end;
			if (mIsJustified && mJustifiedText != null) {
				start = mJustifiedText.getJustifiedOffset(nm.getFromOffset()
						- mPosition);
				end = mJustifiedText.getJustifiedOffset(nm.getToOffset()
						- mPosition);
			} else {
				start = mJustifiedText != null ?
						mJustifiedText.getOriginalOffset(nm.getFromOffset() - mPosition) : 0;
				end = mJustifiedText != null ?
						mJustifiedText.getOriginalOffset(nm.getToOffset() - mPosition) : 0;
			}

			// A span is set only when the mapped range is non-empty and ends before the end of the
			// text. This skips bookmarks, whose from and to offsets are equal, and records that
			// reach the page end or lie beyond it.
			if (end > start && end < sb.length()) {
				sb.setSpan(
						new NoteSpan(getColorValue(nm.getColor()),
								nm), start, end,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			Log.i(TAG, "addHighlights: " +
					"\nnm.getFromOffset()= " + nm.getFromOffset() +
					"\nnm.getToOffset()= " + nm.getToOffset() +
					"\nstart= " + start +
					"\nend= " + end +
					"\nsb.length()= " + sb.length());
		}
	}

	/**
	 * An index outside the table falls back to yellow, so index 7 or −1 both give
	 * HIGHLIGHT_COLOR_YELLOW_VALUE.
	 */
	public static int getColorValue(int colorIndex) {
		if (colorIndex >= 0 && colorIndex < HIGHLIGHT_COLORS.length) {
			return HIGHLIGHT_COLORS[colorIndex];
		}
		return HIGHLIGHT_COLOR_YELLOW_VALUE;
	}

	/**
	 * A background colour span that carries the NotesAndMarks record it draws, so code that finds
	 * the span also finds the record.
	 */
	private static abstract class HighLightSpan extends
			BackgroundColorSpan {
		private final NotesAndMarks mNotesAndMarks;

		public HighLightSpan(int color, NotesAndMarks notesAndMarks) {
			super(color);
			mNotesAndMarks = notesAndMarks;
		}

		public NotesAndMarks getNotesAndMarks() {
			return mNotesAndMarks;
		}
	}

	/**
	 * The lasting kind: syncNotesAndMarks saves only records found on NoteSpans.
	 */
	private static class NoteSpan extends HighLightSpan {
		public NoteSpan(int color, NotesAndMarks notesAndMarks) {
			super(color, notesAndMarks);
		}
	}

	/**
	 * The temporary kind: shading for a selection in progress, which mergeHighlights turns into a
	 * NoteSpan on release.
	 */
	private static class MarkSpan extends HighLightSpan {
		public MarkSpan(int color, NotesAndMarks notesAndMarks) {
			super(color, notesAndMarks);
		}
	}

	/**
	 * Highlights from the search offset to the next space or newline. Example: in "hello world"
	 * starting at 0, the span covers 0–5. If no delimiter is found, the span runs to the end of
	 * the text.
	 */
	private void addSearchHighlight(SpannableStringBuilder sb) {
		if (mHighlightSearch == -1) {
			return;
		}

		int start;
		// In justified mode the hit is mapped through the justifier. Otherwise its page-relative
		// offset is used directly.
		if (mIsJustified) {
			start = mJustifiedText
					.getJustifiedOffset(mHighlightSearch - mPosition);
		} else {
			start = mHighlightSearch - mPosition;
		}
		int end = sb.length();
		// The scan starts one character after the hit, so the character at start is never taken as
		// the end.
		for (int i = start + 1; i < sb.length(); i++) {
			if (sb.charAt(i) == ' ' || sb.charAt(i) == '\n') {
				end = i;
				break;
			}
		}

		// Blink spans from earlier calls are removed first, because sb may be the shared justified
		// builder.
		for (MutableBackgroundColorSpan old : sb.getSpans(0, sb.length(), MutableBackgroundColorSpan.class)) {
			sb.removeSpan(old);
		}
		sb.setSpan(new MutableBackgroundColorSpan(
						HIGHLIGHT_COLOR_IXTARA_START), start, end,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * Also serves as the general re-render for showSearchHighlight and removeSyncHighlight. It
	 * rebuilds the page from the justified builder or from a copy of mMainText, adds the spans
	 * again and shows it at once on the calling thread. Unlike setUi it does not trim trailing
	 * whitespace. With mJustifiedText still null, it falls back to the plain text.
	 */
	public void setJustification(boolean justified) {
		mIsJustified = justified;

		if (mMainTextView == null) {
			return;
		}

		final SpannableStringBuilder sb;
		if (mIsJustified && mJustifiedText != null) {
			sb = mJustifiedText.mText;
		} else {
			sb = new SpannableStringBuilder(mMainText);
		}
		if (mNotesAndBookmarks != null
				&& mNotesAndBookmarks.size() > 0) {
			addHighlights(sb);
		}
		// add highlight search
		if (mHighlightSearch != -1){
			addSearchHighlight(sb);
		}
		createActualImages(sb);
		setMainText(sb);

	}

	/**
	 * Applies the new colours to the existing views. Before the view exists it only stores them
	 * for setUi.
	 */
	public void setReaderColors(ReaderColors readerColors) {
		this.mReaderColors = readerColors;

		if (mMainTextView == null) {
			return;
		}

		mMainTextView.setTextColor(mReaderColors.getForegroundColor());
		mRootView.setBackgroundResource(mReaderColors
				.getBackgroundDrawable(mShowBoarder));
		mPageNumberTextView.setTextColor(mReaderColors
				.getForegroundLightColor());
		mProgressTextView.setTextColor(mReaderColors
				.getForegroundLightColor());
	}

	/**
	 * Removes the audio-sync colour spans and shows the page again with its marks. The range is
	 * taken from the text view's current length.
	 */
	public void removeSyncHighlight() {
		final SpannableStringBuilder sb;
		if (mIsJustified && mJustifiedText != null) {
			sb = mJustifiedText.mText;
		} else {
			sb = new SpannableStringBuilder(mMainText);
		}
		// In the justified case sb is the shared builder, so removing the spans here carries into
		// the rebuild below.
		ForegroundColorSpan[] foregroundColorSpans = sb.getSpans(0, mMainTextView.getText().length(), ForegroundColorSpan.class);
		for (ForegroundColorSpan foregroundColorSpan : foregroundColorSpans) {
			sb.removeSpan(foregroundColorSpan);
		}
		setJustification(mIsJustified);
	}

	/**
	 * Colours the word that starts at the given book offset with the accent colour. The page is
	 * rebuilt the same way setJustification does it, with trailing whitespace trimmed first.
	 */
	public void addAudioSyncHighlight(int offset) {
		final SpannableStringBuilder sb;
		if (mIsJustified && mJustifiedText != null) {
			sb = mJustifiedText.mText;
		} else {
			sb = new SpannableStringBuilder(mMainText);
		}

		while (sb.length() != 0
				&& Character.isWhitespace(sb.charAt(sb.length() - 1))) {
			sb.replace(sb.length() - 1, sb.length(), "");
		}

		int start;
		if (mIsJustified) {
			start = mJustifiedText != null ? mJustifiedText
					.getJustifiedOffset(offset - mPosition) : 0;
		} else {
			start = offset - mPosition;
		}

		int end = start;
		// The word ends at the first space or newline within the next 99 characters. If there is
		// none, end stays equal to start and the page is shown without colour.
		for (int i = start + 1; i < start + 100 && i < sb.length(); i++) {
			if (sb.charAt(i) == ' ' || sb.charAt(i) == '\n') {
				end = i;
				break;
			}
		}

		if (mNotesAndBookmarks != null
				&& mNotesAndBookmarks.size() > 0) {
			addHighlights(sb);
		}
		// add highlight search
		if (mHighlightSearch != -1){
			addSearchHighlight(sb);
		}
		createActualImages(sb);

		final ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
				mReaderColors.getAccentColor());
		if (end > start && end < sb.length()) {
			sb.setSpan(foregroundColorSpan, start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		setMainText(sb);
		// The span is removed from the builder after display, so the shared justified builder does
		// not carry it into later renders.
		sb.removeSpan(foregroundColorSpan);
	}

	/**
	 * Maps a touch point to the bounds of a word, using the justifier's space positions for each
	 * line, which are relative to the line start. For example, with a line starting at 100 with
	 * spaces at 3 and 9, position 5 gives 104..109. A position past the last space gives the last
	 * word up to the line end minus one.
	 */
	private int[] selectWord(int x, int y) {

		final Layout layout = mMainTextView.getLayout();
		final CharSequence text = mMainTextView.getText();

		if (layout == null || text == null
				|| mJustifiedText.mLinesSpaces == null) {
			return null;
		}

		// Despite their names, these two hold the touch point relative to the text's top-left
		// padding edge.
		int paddingTop = y - mPageDimensions.getPaddingTop();
		int paddingLeft = x - mPageDimensions.getPaddingLeft();
		int lineNumber = layout.getLineForVertical(paddingTop);

		boolean selectFullLine = false;
		do {
			if (lineNumber < mJustifiedText.mLinesSpaces.length
					&& mJustifiedText.mLinesSpaces[lineNumber].length != 0) {
				int[] lineSpaces = mJustifiedText.mLinesSpaces[lineNumber];
				int lineStart = layout.getLineStart(lineNumber);
				if (selectFullLine) {
					return new int[] {
							lineStart + lineSpaces[lineSpaces.length - 1] + 1,
							layout.getLineEnd(lineNumber) - 1 };
				}
				int position = layout.getOffsetForHorizontal(lineNumber,
						paddingLeft)
						- lineStart;
				for (int i = 0; i < lineSpaces.length; i++) {
					if (position < lineSpaces[i]) {
						if (i == 0) {
							return new int[] { lineStart,
									lineStart + lineSpaces[i] };
						} else {
							return new int[] {
									lineStart + lineSpaces[i - 1] + 1,
									lineStart + lineSpaces[i] };
						}
					}
				}
				return new int[] {
						lineStart + lineSpaces[lineSpaces.length - 1] + 1,
						layout.getLineEnd(lineNumber) - 1 };
			} else if (lineNumber < mJustifiedText.mLinesSpaces.length
					&& mJustifiedText.mLinesSpaces[lineNumber].length == 0) {
				int lineStart = layout.getLineStart(lineNumber);
				int lineEnd = layout.getLineEnd(lineNumber) - 1;
				if (lineStart != lineEnd) {
					return new int[] { lineStart, lineEnd };
				}
			}
			selectFullLine = true;
		} while (--lineNumber >= 0);

		return null;
	}

	/**
	 * Keeps the union of the base word and the word under the finger, so a drag grows the
	 * selection in either direction but never shrinks it below the word that was long-pressed.
	 */
	private void updateSelectText(int x, int y) {
		int[] newSelection = selectWord(x, y);

		if (newSelection == null) {
			return;
		}

		mTextSelectionBegin = Math.min(mTextSelectionBaseBegin,
				newSelection[0]);
		mTextSelectionEnd = Math.max(mTextSelectionBaseEnd, newSelection[1]);
		highlightSelection(null);
	}

	/**
	 * Starts a selection on the word under the long press. If the word falls inside exactly one
	 * NoteSpan and sits at either end of it, the selection becomes the whole existing highlight
	 * and the span is removed. The record is passed on so the merge on release keeps it.
	 */
	private void startSelectText(int x, int y) {
		int[] actualSelection = selectWord(x, y);

		clearTextSelection();

		if (actualSelection == null) {
			return;
		}

		if (mMainTextView.getText() == null) {
			return;
		}

		mTextSelectionBaseBegin = mTextSelectionBegin = actualSelection[0];
		mTextSelectionBaseEnd = mTextSelectionEnd = actualSelection[1];
		int start, end;
		if (mTextSelectionBegin < mTextSelectionEnd) {
			start = mTextSelectionBegin;
			end = mTextSelectionEnd;
		} else {
			start = mTextSelectionEnd;
			end = mTextSelectionBegin;
		}

		NotesAndMarks mark = null;
		Spannable raw = new SpannableString(mMainTextView.getText());
		NoteSpan[] notesAndMarks = raw.getSpans(start, end, NoteSpan.class);

		if (notesAndMarks != null && notesAndMarks.length == 1) {
			mark = notesAndMarks[0].getNotesAndMarks();
			int noteSpanStart = raw.getSpanStart(notesAndMarks[0]);
			int noteSpanEnd = raw.getSpanEnd(notesAndMarks[0]);
			String markSelected = raw.toString().substring(noteSpanStart,
					noteSpanEnd);

			// When the word is the highlight's first word, the base becomes its last word, so
			// dragging extends the highlight from its far end.
			if (noteSpanStart == start) { // expand the mark by one word from
											// the end

				int length = markSelected.length()
						- markSelected.lastIndexOf(" ") - 1;
				mTextSelectionBaseBegin = noteSpanEnd - length;
				mTextSelectionBaseEnd = noteSpanEnd;
				mTextSelectionBegin = noteSpanStart;
				mTextSelectionEnd = noteSpanEnd;
				raw.removeSpan(notesAndMarks[0]);
			} else if (noteSpanEnd == end) { // expand the end by one word
												// directly
				int length = markSelected.indexOf(" ");
				mTextSelectionBaseBegin = noteSpanStart;
				mTextSelectionBaseEnd = noteSpanStart + length;
				mTextSelectionBegin = noteSpanStart;
				mTextSelectionEnd = noteSpanEnd;
				raw.removeSpan(notesAndMarks[0]);
			}
		}

		// If setting the text throws, the selection is cleared and nothing is shaded.
		try {
			mMainTextView.setText(raw);
		} catch (Exception ex) {
			clearTextSelection();
			return;
		}

		highlightSelection(mark);
	}

	private void clearTextSelection() {
		mTextSelectionBegin = 0;
		mTextSelectionEnd = 0;
		mTextSelectionBaseEnd = 0;
		mTextSelectionBaseBegin = 0;
		mMainTextView.setTextSelection(0, 0);
	}

	/**
	 * Shades the current selection with a single blue MarkSpan. Existing MarkSpans in the range
	 * are replaced, and the first one's record is kept when no record is passed in. The view gets
	 * the unordered bounds, while the span uses them in order.
	 */
	private void highlightSelection(NotesAndMarks mark) {
		int start, end;
		if (mTextSelectionBegin < mTextSelectionEnd) {
			start = mTextSelectionBegin;
			end = mTextSelectionEnd;
		} else {
			start = mTextSelectionEnd;
			end = mTextSelectionBegin;
		}

		mMainTextView
				.setTextSelection(mTextSelectionBegin, mTextSelectionEnd);
		if (start == -1) {
			return;
		}
		if (start >= end) {
			return;
		}
		if (mMainTextView.getText() == null) {
			return;
		}

		Spannable raw = new SpannableString(mMainTextView.getText());
		// The end is clamped to the last index, so a selection reaching length 50 is shaded only
		// up to 49.
		if (end >= raw.length()) {
			end = raw.length() - 1;
		}

		MarkSpan[] marks = raw.getSpans(start, end, MarkSpan.class);

		if (marks != null) {
			for (MarkSpan m : marks) {
				if (mark == null) {
					mark = m.getNotesAndMarks();
				}
				raw.removeSpan(m);
			}
		}
		raw.setSpan(
				new MarkSpan(getColorValue(HIGHLIGHT_COLOR_BLUE_INDEX), mark),
				start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		try {
			mMainTextView.setText(raw);
		} catch (Exception ex) {
			clearTextSelection();
			return;
		}

		// The drawing cache is rebuilt so the magnifier captures the new shading.
		mMainTextView.buildDrawingCache();
		mMainTextView.invalidate();

	}

	/**
	 * Turns the selection's MarkSpan into one NoteSpan when the long press ends. Every NoteSpan it
	 * overlaps is absorbed, and the range grows to cover all of them. One record is kept, a note
	 * taking priority over a highlight, and it is saved with book offsets and the blue colour
	 * index.
	 */
	private void mergeHighlights() {
		if (mMainTextView.getText() == null) {
			return;
		}

		Spannable raw = new SpannableString(mMainTextView.getText());
		MarkSpan[] mark = raw.getSpans(0, raw.length(), MarkSpan.class);

		if (mark == null || mark.length == 0) {
			return;
		}

		int start = raw.getSpanStart(mark[0]);
		int end = raw.getSpanEnd(mark[0]);
		raw.removeSpan(mark[0]);
		NotesAndMarks n = mark[0].getNotesAndMarks();

		NoteSpan[] spans = raw.getSpans(start, end, NoteSpan.class);

		if (spans != null) {
			for (NoteSpan s : spans) {
				int start1 = raw.getSpanStart(s);
				int end1 = raw.getSpanEnd(s);

				if (start1 < start) {
					start = start1;
				}
				if (end1 > end) {
					end = end1;
				}

				NotesAndMarks n1 = s.getNotesAndMarks();

				// When two notes meet, their texts are joined with a blank line, and the absorbed
				// note's text goes first when it starts later than the kept one.
				if (n == null || n.getType() != NotesAndMarks.TYPE_NOTE) {
					n = n1;
				} else if (n1.getType() == NotesAndMarks.TYPE_NOTE) {
					// merge the texts of two notes in offset order
					if (n1.getFromOffset() > n.getFromOffset()) {
						n.setDisplayText(n1.getDisplayText() + "\n\n"
								+ n.getDisplayText());
					} else {
						n.setDisplayText(n.getDisplayText() + "\n\n"
								+ n1.getDisplayText());
					}
				}

				raw.removeSpan(s);
			}
		}

		int fromOffset = mPosition
				+ mJustifiedText.getOriginalOffset(start);
		int toOffset = mPosition
				+ mJustifiedText.getOriginalOffset(end);

		// A selection that touched no existing record becomes a new TYPE_HIGHLIGHT record whose
		// display text is the selected text.
		if (n == null) {
			n = new NotesAndMarks(fromOffset, toOffset,
					NotesAndMarks.TYPE_HIGHLIGHT, getHighLightText(start, end), HIGHLIGHT_COLOR_BLUE_INDEX,
					0);
		} else {
			n.setFromOffset(fromOffset);
			n.setToOffset(toOffset);
			n.setColor(HIGHLIGHT_COLOR_BLUE_INDEX);
			if (n.getType() == NotesAndMarks.TYPE_HIGHLIGHT) {
				n.setDisplayText(getHighLightText(start, end));
			}
		}

		raw.setSpan(
				new NoteSpan(getColorValue(HIGHLIGHT_COLOR_BLUE_INDEX), n),
				start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		try {
			mMainTextView.setText(raw);
		} catch (Exception ex) {
			clearTextSelection();
			return;
		}

		mMainTextView.buildDrawingCache();
		mMainTextView.invalidate();
	}

	/**
	 * Rebuilds the icon column. Each TYPE_NOTE span gets an icon level with the top of the line
	 * where the span starts, and a tap on the icon opens that note. At most one bookmark icon is
	 * added, for the first bookmark in the list. Without a layout it returns before clearing the
	 * old icons.
	 */
	private void showNotes() {
		if (mMainTextView == null) {
			return;
		}

		if (mMainTextView.getText() == null) {
			return;
		}

		if (mMainTextView.getLayout() == null) {
			return;
		}

		Layout l = mMainTextView.getLayout();

		mNoteHolder.removeAllViews();
		int width = mPageDimensions.getNoteWidth();
		int height = mPageDimensions.getNoteHeight();

		CharSequence text = mMainTextView.getText();

		if (!(text instanceof Spanned)) {
			return;
		}

		Spanned spanned = (Spanned) text;

		NoteSpan[] spans = spanned.getSpans(0, spanned.length(),
				NoteSpan.class);

		View v;
		for (NoteSpan s : spans) {
			if (s.getNotesAndMarks() == null) {
				continue;
			}
			if (s.getNotesAndMarks().getType() == NotesAndMarks.TYPE_NOTE) {
				int start = spanned.getSpanStart(s);
				int top = l.getLineTop(l.getLineForOffset(start))
						+ mPageDimensions.getPaddingTop();
				v = new View(getActivity());
				v.setBackgroundResource(R.drawable.ab_notes);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						width, height);
				lp.topMargin = top;
				v.setLayoutParams(lp);
				v.setTag(s.getNotesAndMarks());
				v.setOnClickListener(v1 -> showNoteDialog(
						(NotesAndMarks) v1.getTag()));
				mNoteHolder.addView(v);
			}
		}

		int bookmarkWidth = mPageDimensions.getBookmarkWidth();
		int bookmarkHeight = mPageDimensions.getBookmarkHeight();
		for (NotesAndMarks n : mNotesAndBookmarks) {
			// type 1: bookmark
			if (n.getType() == NotesAndMarks.TYPE_BOOKMARK) {
				v = new View(getActivity());
				v.setBackgroundResource(R.drawable.ic_saved);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						bookmarkWidth, bookmarkHeight);
				v.setLayoutParams(lp);
				mNoteHolder.addView(v);
				break;
			}
		}
	}

	/**
	 * The dialog gets the same record object that the span refers to, so syncNotesAndMarks in save
	 * reports that record again with whatever the dialog set on it.
	 */
	private void showNoteDialog(NotesAndMarks notesAndMarks) {
		new AddNoteDialog(getActivity(), notesAndMarks,
				new AddNoteDialog.OnSave() {

					@Override
					public void save() {
						syncNotesAndMarks();
					}

					@Override
					public void addNote(String note) {
					}

				}).show(requireActivity().getSupportFragmentManager(), "addNote");
	}

	/**
	 * Adapts the shared page gesture callbacks to this page: magnifier and selection on long
	 * press, taps, font size steps and swipe locking.
	 */
	private class PageTouchListener extends OnPageTouchListener {
		public PageTouchListener(Context context) {
			super(context);
		}

		@Override
		public boolean showMagnifier(int x, int y) {
			if (!(mMainTextView.getText() instanceof Spanned)) {
				return false;
			}

			// Ending the blink jumps its span to the animator's final colour before the text is
			// captured.
			if (mSearchResultAnimator != null) {
				mSearchResultAnimator.end();
			}

			Spanned sp = (Spanned) mMainTextView.getText();
			Layout l = mMainTextView.getLayout();
			if (l == null) {
				return false;
			}

			Vibrator v = (Vibrator) requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(30);
			// A long press on the line of an image opens the image viewer and returns false
			// instead of starting a selection.
			if (showImage(y - mPageDimensions.getPaddingTop(), sp, l)) {
				return false;
			}
			// The magnifier reads its pixels from the text view's drawing cache, which must be
			// enabled and built before drawMagnifier runs.
			mMainTextView.setDrawingCacheEnabled(true);
			mMainTextView.buildDrawingCache();
			if (sBoarder == null) {
				sBoarder = BitmapFactory.decodeResource(getResources(), R.drawable.magnifier_boarder);
			}
			mMagnifierVisible = true;

			mMagnifierX = x
					- (int) Util.getPxFromDp(MAGNIFIER_MARGIN,
					requireActivity());
			mMagnifierY = y;
			startSelectText(mMagnifierX, mMagnifierY);

			mMagnifierView.invalidate();
			// Swiping is locked so the pager does not turn the page while the finger selects text.
			if (mOnEnableSwipeListener != null) {
				mOnEnableSwipeListener
						.onSetSwipeEnabled(false);
			}
			if (mPageListener != null) {
				mPageListener.hideBars();
			}
			return true;
		}

		/**
		 * Hides the magnifier, frees the cache, turns the selection into a NoteSpan and saves. It
		 * then runs the tap logic in release mode, which only opens the context menu if the finger
		 * lifted on a highlight.
		 */
		@Override
		public void hideMagnifier(int x, int y) {
			mMagnifierVisible = false;
			mMainTextView.destroyDrawingCache();
			mMainTextView.setDrawingCacheEnabled(false);
			mergeHighlights();
			syncNotesAndMarks();

			mMagnifierView.invalidate();
			mOnEnableSwipeListener.onSetSwipeEnabled(true);

			doSingleTap(x, y, true);
		}

		@Override
		public void moveMagnifier(int x, int y) {
			mMagnifierX = x
					- (int) Util.getPxFromDp(MAGNIFIER_MARGIN,
					requireActivity());
			mMagnifierY = y;

			updateSelectText(mMagnifierX, mMagnifierY);
			// hideReaderContextMenu also deletes NoteSpans in the selection while it has no space.
			hideReaderContextMenu();
			mMagnifierView.invalidate();
		}

		@Override
		public void onSingleTap(int x, int y) {
			doSingleTap(x, y, false);
		}

		/**
		 * Steps of 2 that stop once the size is 10 or below, so 12 goes to 10. The new size is
		 * applied to this view and reported to the listener.
		 */
		@Override
		protected void decreaseFontSize() {
			if (mTextSize <= 10) {
				return;
			}
			mTextSize = mTextSize - 2;
			mMainTextView.setTextSize(mTextSize);

			if (mPageListener != null) {
				mPageListener.setFontSize(mTextSize);
			}
		}

		/**
		 * Stops once the size is 34 or above, so 32 goes to 34.
		 */
		@Override
		protected void increaseFontSize() {
			if (mTextSize >= 34) {
				return;
			}
			mTextSize = mTextSize + 2;
			mMainTextView.setTextSize(mTextSize);

			if (mPageListener != null) {
				mPageListener.setFontSize(mTextSize);
			}
		}

		@Override
		protected void disableSwipe() {
			if (mOnEnableSwipeListener != null) {
				mOnEnableSwipeListener.onSetSwipeEnabled(false);
			}
		}

		@Override
		protected void enableSwipe() {
			if (mOnEnableSwipeListener != null) {
				mOnEnableSwipeListener.onSetSwipeEnabled(true);
			}
		}
	}

	/**
	 * Draws the frame centred on the finger and two magnifier heights above it, clamped inside the
	 * root's width. The capture sits inset by the frame's transparent margin, over a rectangle of
	 * page colour. If there is no capture, only the frame is drawn.
	 */
	private void drawMagnifier(Canvas canvas) {
		if (mPreviousScreenCapture != null) {
			mPreviousScreenCapture.recycle();
		}

		mPreviousScreenCapture = captureScreen(mMainTextView, mMagnifierX
						- mPageDimensions.getPaddingLeft(), mMagnifierY
						- mPageDimensions.getPaddingTop(),
				mPageDimensions.getMagnifierWidth(),
				mPageDimensions.getMagnifierHeight());

		int bX = mMagnifierX - mPageDimensions.getMagnifierWidth() / 2;
		int bY = mMagnifierY
				- (mPageDimensions.getMagnifierHeight() * 2);

		if (bX < 0) {
			bX = 0;
		}

		if (bX + mPageDimensions.getMagnifierWidth() > mRootView
				.getWidth()) {
			bX = mRootView.getWidth()
					- mPageDimensions.getMagnifierWidth();
		}

		int pX = bX + mPageDimensions.getMagnifierTransparentMargin();
		int pY = bY + mPageDimensions.getMagnifierTransparentMargin();

		if (mPreviousScreenCapture == null) {
			canvas.drawBitmap(sBoarder, bX, bY, mPaint);
			return;
		}

		canvas.drawRect(pX, pY, pX + mPreviousScreenCapture.getWidth(),
				pY + mPreviousScreenCapture.getHeight(), mPaint);
		canvas.drawBitmap(mPreviousScreenCapture, pX, pY, mPaint);
		canvas.drawBitmap(sBoarder, bX, bY, mPaint);
	}

	/**
	 * Cuts a region 75% of the magnifier size from the drawing cache, centred on the point and
	 * moved back inside the cache edges, then scales it by 1.33. For example, a 200 px width gives
	 * a 150 px crop and about 199 px after scaling, so the crop about fills the frame enlarged.
	 */
	private Bitmap captureScreen(View v, int x, int y, int width, int height) {
		int sWidth = (int) (width * 0.75);
		int sHeight = (int) (height * 0.75);
		x = x - sWidth / 2;
		y = y - sHeight / 2;

		Bitmap b = v.getDrawingCache();
		if (b == null) {
			return null;
		}

		if (y + sHeight > b.getHeight()) {
			y = y - (y + sHeight - b.getHeight());
		}

		if (x + sWidth > b.getWidth()) {
			x = x - (x + sWidth - b.getWidth());
		}

		if (x < 0) {
			x = 0;
		}

		if (y < 0) {
			y = 0;
		}
		Matrix matrix = new Matrix();
		matrix.postScale(1.33f, 1.33f);
		return Bitmap.createBitmap(b, x, y, sWidth, sHeight, matrix, true);
	}

	/**
	 * The adapter's callback for turning page swiping on and off.
	 */
	public void setOnEnableSwipeListener(
			ReaderAdapter.OnEnableSwipeHandling onEnableSwipeListener) {
		this.mOnEnableSwipeListener = onEnableSwipeListener;
	}

	/**
	 * Acts only on the shown page. It removes the first bookmark if there is one, and otherwise
	 * adds a bookmark at the page's start offset with an excerpt of the page as its text. Both
	 * paths save.
	 */
	public void toggleBookmark(int position) {
		if (position == mAdapterPage) {
			ListIterator<NotesAndMarks> li = mNotesAndBookmarks
					.listIterator();
			boolean removed = false;
			while (li.hasNext()) {
				NotesAndMarks n = li.next();
				if (n.getType() == NotesAndMarks.TYPE_BOOKMARK) {
					li.remove();
					removed = true;
					break;
				}
			}
			if (removed) {
				syncNotesAndMarks();
				return;
			}

			NotesAndMarks bookmark = new NotesAndMarks(mPosition, mPosition,
					NotesAndMarks.TYPE_BOOKMARK, getHighLightText(0,
					mMainTextView.getText().length()), 0, 0);

			mNotesAndBookmarks.add(bookmark);
			syncNotesAndMarks();
		}
	}

	/**
	 * True only when position is this page and its list holds a bookmark record.
	 */
	public boolean hasBookMark(int position) {
		if (position == mAdapterPage) {
			for (NotesAndMarks n : mNotesAndBookmarks) {
				if (n.getType() == NotesAndMarks.TYPE_BOOKMARK) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Stores the book offset of the hit for setUi or for the rebuild below. Passing -1 clears it
	 * for future rebuilds but leaves the current display as it is.
	 */
	public void showSearchHighlight(int offset) {
		mHighlightSearch = offset;
		if (mHighlightSearch == -1) {
			return;
		}
		if (mMainTextView == null) {
			return;
		}
		// the shown page is rebuilt with the hit's span and blinks
		setJustification(mIsJustified);
	}

	/**
	 * Takes x and y relative to the text area. It returns {start, end, offset under tap} for the
	 * first NoteSpan whose lines include the tapped line and whose horizontal extent covers x, or
	 * null otherwise. In Arabic a line runs right to left, so the start of the span has the larger
	 * x.
	 */
	@Nullable
	private int[] checkHighlight(int x, int y, Spanned s, Layout l) {

		int lineClicked = l.getLineForVertical(y);

		NoteSpan[] spans = s.getSpans(0, s.length(), NoteSpan.class);
		for (NoteSpan span : spans) {
			if (span.getNotesAndMarks() == null) {
				continue;
			}
			int start = s.getSpanStart(span);
			int startLine = l.getLineForOffset(start);
			int end = s.getSpanEnd(span);
			int endLine = l.getLineForOffset(end);

			if (lineClicked >= startLine && lineClicked <= endLine) {
				float startX = l.getPrimaryHorizontal(start);
				float endX = l.getPrimaryHorizontal(end);

				int offset = l.getOffsetForHorizontal(lineClicked, x);

				if (startLine == endLine) {
					if ((mIsArabic && x <= startX && x >= endX)
							|| (!mIsArabic && x >= startX && x <= endX)) {
						return new int[] { start, end, offset };
					}
					continue;
				}

				// On the first line of a multi-line span, only the part from the span's start
				// onward counts. On its last line, only the part up to its end counts, and middle
				// lines count over their full width.
				if (lineClicked == startLine) {
					if (mIsArabic && x <= startX) {
						return new int[] { start, end, offset };
					}
					if (!mIsArabic && x >= startX) {
						return new int[] { start, end, offset };
					}
					continue;
				}

				if (lineClicked == endLine) {
					if (mIsArabic && x >= endX) {
						return new int[] { start, end, offset };
					}
					if (!mIsArabic && x <= endX) {
						return new int[] { start, end, offset };
					}

					continue;
				}

				return new int[] { start, end, offset };
			}

		}
		return null;
	}

	/**
	 * Works like checkHighlight, but the tap is widened by the URL tap margin on both sides and
	 * the span's URL is returned. Spans without a URL are skipped.
	 */
	@Nullable
	private String checkLink(int x, int y, Spanned s, Layout l) {

		final int lineClicked = l.getLineForVertical(y);

		final int tx0 = x - mPageDimensions.getUrlTapMargin();
		final int tx1 = x + mPageDimensions.getUrlTapMargin();

		URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);

		for (URLSpan span : spans) {
			if (span.getURL() == null) {
				continue;
			}
			int start = s.getSpanStart(span);
			int startLine = l.getLineForOffset(start);
			int end = s.getSpanEnd(span);
			int endLine = l.getLineForOffset(end);

			if (lineClicked >= startLine && lineClicked <= endLine) {
				float startX = l.getPrimaryHorizontal(start);
				float endX = l.getPrimaryHorizontal(end);

				if (startLine == endLine) {
					// The tap must overlap the link, whichever way its text runs.
					if (tx0 <= Math.max(startX, endX) && tx1 >= Math.min(startX, endX)) {
						return span.getURL();
					}
				} else if (lineClicked == startLine) {
					if (tx0 <= startX) {
						return span.getURL();
					}
				} else if (lineClicked == endLine) {
					if (tx1 >= endX) {
						return span.getURL();
					}
				} else {
					return span.getURL();
				}
			}
		}
		return null;
	}

	/**
	 * y is relative to the text top. The method returns true when it falls within the line where
	 * any image span starts, and then passes that image and the book path to the listener.
	 */
	public boolean showImage(int y, Spanned s, Layout l) {
		ImageSpan[] spans = s.getSpans(0, s.length(), ImageSpan.class);
		for (ImageSpan imageSpan : spans) {
			int start = s.getSpanStart(imageSpan);
			int startLine = l.getLineForOffset(start);
			int startTop = l.getLineTop(startLine);
			int startBottom = l.getLineBottom(startLine);
			if (y >= startTop && y <= startBottom) {
				if (mPageListener != null) {
					mPageListener.showImage(imageSpan.getSource(),
							mTextSource);
				}
				return true;
			}
		}
		return false;

	}

	/**
	 * Besides hiding the menu, it deletes and saves away NoteSpans under a single-word selection,
	 * one without a space, so such a word does not stay highlighted.
	 */
	private void hideReaderContextMenu() {
		if (mReaderContextMenu != null) {
			mReaderContextMenu.setVisibility(View.INVISIBLE);
		}
		if (!mMainTextView.getSelectedText().toString().contains(" ")) {
			deleteSelectedNote();
		}
	}

	/**
	 * Shows the menu above the line of the tapped offset, centred on its x, or hides it when it is
	 * already visible. The left edge is clamped to between 0 and the root width minus the menu
	 * width.
	 */
	private void showReaderContext(int offset, Layout l) {
		if (mReaderContextMenu.getVisibility() == View.VISIBLE) {
			hideReaderContextMenu();
			return;
		}

		mReaderContextMenu.setVisibility(View.VISIBLE);
		int line = l.getLineForOffset(offset);
		int realLeft = (int) (l.getPrimaryHorizontal(offset)
				+ mPageDimensions.getPaddingLeft() - mPageDimensions
				.getReaderContextWidth() / 2);
		int left = realLeft;
		int top = l.getLineTop(line) + mPageDimensions.getPaddingTop()
				- mPageDimensions.getReaderContextHeight();

		if (left < 0) {
			left = 0;
		}

		if (left > mRootView.getWidth()
				- mPageDimensions.getReaderContextWidth()) {
			left = mRootView.getWidth()
					- mPageDimensions.getReaderContextWidth();
		}

		String selText = mMainTextView.getSelectedText().toString().trim();
		// Only a non-Arabic single word counts as eligible for a definition.
		boolean enableDefinition = !mIsArabic && !(selText.isEmpty()) && !(selText.contains(" "));

		// A menu that would start above the page is pinned to the top for a single word. Otherwise
		// it keeps half its overflow, so −40 becomes −20.
		if (top < 0) {
			if (enableDefinition) {
				top = 0;
			} else {
				top = top / 2;
			}
		}

		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mReaderContextMenu
				.getLayoutParams();
		lp.setMargins(left, top, 0, 0);
		mReaderContextMenu.setLayoutParams(lp);

		mReaderContextMenuFront.setVisibility(View.VISIBLE);
		mReaderContextMenuBack.setVisibility(View.GONE);

		LinearLayout.LayoutParams lpPointer = (LinearLayout.LayoutParams) mPointerBack
				.getLayoutParams();

		assert lpPointer != null;
		// The pointer is centred on the menu, then moved back by however far clamping shifted the
		// menu. With realLeft −30 and left 0, it sits 30 px left of centre, over the word. Both
		// pointers share one params object.
		lpPointer.leftMargin = (mReaderContextMenu.getWidth() / 2)
				- mPointerBack.getWidth() / 2 - (left - realLeft);
		mPointerBack.setLayoutParams(lpPointer);
		mPointerFront.setLayoutParams(lpPointer);
	}

	/**
	 * Flips from the colour face back to the front over 500 ms, and only when the front is hidden.
	 */
	private void showContextMenuFront() {
		if (mReaderContextMenuFront.getVisibility() == View.GONE) {
			FlipAnimation flipAnimation = new FlipAnimation(
					mReaderContextMenuFront,
					mReaderContextMenuBack, 500);
			flipAnimation.reverse();
			mReaderContextMenu.startAnimation(flipAnimation);
		}
	}

	/**
	 * Flips to the colour face, and only when that face is hidden.
	 */
	private void showContextMenuBack() {

		if (mReaderContextMenuBack.getVisibility() == View.GONE) {
			FlipAnimation flipAnimation = new FlipAnimation(
					mReaderContextMenuFront,
					mReaderContextMenuBack, 500);
			mReaderContextMenu.startAnimation(flipAnimation);
		}
	}

	/**
	 * Treats the NoteSpans in the text view as the source of truth. The list becomes their records
	 * plus the first bookmark from the old list, is reported with the page's book range
	 * [mPosition, mPosition + mMainText.length()), and the icons are redrawn. Records that had no
	 * span on the page are not in the rebuilt list.
	 */
	private void syncNotesAndMarks() {
		if (mMainTextView == null) {
			return;
		}
		if (mMainTextView.getText() == null) {
			return;
		}

		Spannable raw = new SpannableString(mMainTextView.getText());
		NoteSpan[] spans = raw.getSpans(0, mMainTextView.getText()
				.length(), NoteSpan.class);

		if (spans == null) {
			return;
		}

		List<NotesAndMarks> notesAndMarks = new ArrayList<>(
				spans.length);

		for (NoteSpan s : spans) {
			if (s.getNotesAndMarks() == null) {
				continue;
			}
			notesAndMarks.add(s.getNotesAndMarks());
		}

		for (NotesAndMarks n : mNotesAndBookmarks) {
			if (n.getType() == NotesAndMarks.TYPE_BOOKMARK) {
				notesAndMarks.add(n);
				break;
			}
		}
		mNotesAndBookmarks.clear();
		mNotesAndBookmarks.addAll(notesAndMarks);
		if (mPageListener != null) {
			mPageListener.syncNotesAndMarks(mPosition, mPosition
					+ mMainText.length(), notesAndMarks);
		}
		showNotes();
	}

	/**
	 * Handles taps in this order: a tap on a highlight opens the context menu, a link opens or
	 * jumps, an open menu closes, and anything else toggles the bars. In release mode it stops
	 * after the highlight check. Without a listener it does nothing.
	 */
	private void doSingleTap(int x, int y, boolean lastTapCoordinate) {
		if (mPageListener == null) {
			return;
		}

		String url;
		if (mMainTextView.getText() != null && mMainTextView.getText() instanceof Spanned) {
			final Spanned s = (Spanned) mMainTextView.getText();
			final Layout l = mMainTextView.getLayout();
			if (l == null) {
				return;
			}
			// Coordinates are moved into the text area so that they match the layout.
			x = x - mPageDimensions.getPaddingLeft();
			y = y - mPageDimensions.getPaddingTop();
			// Tap on a highlight.
			int[] highlight = checkHighlight(x, y, s, l);
			if (highlight != null) {
				mMainTextView.setTextSelection(highlight[0], highlight[1]);
				showReaderContext(highlight[2], l);
				mPageListener.hideBars();
				return;
			}

			if (lastTapCoordinate) {
				return;
			}

			// Tap on 'URL' link.
			url = checkLink(x, y, s, l);
			if (url != null && url.length() != 0) {
				// Web and mail links, including https, open in an external app, and any other URL
				// is resolved inside the book through the listener.
				if (getContext() != null && (url.startsWith("http") || url.startsWith("mailto"))) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} else {
					mPageListener.gotoUrlLocation(url, mPosition);
				}
				return;
			}
		}else{
			mPageListener.toggleBars();
			return;
		}

		if (mReaderContextMenu.getVisibility() == View.VISIBLE) {
			hideReaderContextMenu();
			return;
		}
		mPageListener.toggleBars();
	}

}
