/*
 * Drives a full-screen audiobook player. setBook and setListener supply the book and callbacks
 * before the view is built. onCreateView wires every control to the AudioPlayerService held by
 * ReaderManager and opens the book from a local audio file or as a stream. Playback state comes
 * back as EventBus events, received only between onStart and onStop, which redraw chapter labels,
 * times, the seek bar, speed and the sleep timer. Position changes and new notes go to the
 * ReaderListener, and the contents, notes and settings screens report back through activity-result
 * launchers that seek or reload the skip interval.
 */
package co.ixtara.reader.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import co.ixtara.reader.R;
import co.ixtara.reader.ReaderActivity;
import co.ixtara.reader.SettingsActivity;
import co.ixtara.reader.TabsActivity;
import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.api.ReaderListener;
import co.ixtara.reader.api.ReaderManager;
import co.ixtara.reader.api.StatsSessionListener;
import co.ixtara.reader.api.IxtaraFileInfo;
import co.ixtara.reader.book.BookManager;
import co.ixtara.reader.events.AddNoteEvent;
import co.ixtara.reader.events.AudioBookUpdateEvent;
import co.ixtara.reader.events.BookLoadedSuccessfully;
import co.ixtara.reader.events.UpdatePositionEvent;
import co.ixtara.reader.fragments.dialogs.YRAudioPlayerTimerDialogFragment;
import co.ixtara.reader.service.AudioPlayerService;
import co.ixtara.reader.util.MiniPlayerManager;
import co.ixtara.reader.util.ReaderSettingsManager;
import co.ixtara.reader.util.StatsMonitor;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class YRPlayerFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    private static final String TAG = YRPlayerFragment.class.getSimpleName();
    /**
     * Formats the playback speed for the speed button. The literal X becomes a suffix, so 1.5
     * shows as "1.5X" and 2.0 as "2X". Up to two decimals are kept, and the decimal separator
     * follows the default locale.
     */
    final NumberFormat nf = new DecimalFormat("#.##X");
    /**
     * Speed indices passed to AudioPlayerService.speedUp, one for each speed option view in the
     * layout. The service receives the index, not the rate.
     */
    private static final int SPEEDUP_75 = 0;
    private static final int SPEEDUP_1 = 1;
    private static final int SPEEDUP_1_25X = 2;
    private static final int SPEEDUP_1_5X = 3;
    private static final int SPEEDUP_2X = 4;
    private TextView mProgressBarCurrentTv;
    private TextView mProgressBarTotalTv;
    private TextView mTimerText;
    private TextView mCurrentChapterTv;
    private TextView mChapterName;
    private TextView mRemainingTime;
    private View mVolumeView;
    private View mTimerView;
    private ImageView mPlayPauseButton;
    private SeekBar mSeekBar;
    private SeekBar mVolumeSeekBar;
    /**
     * Taken from ReaderManager in onCreateView and may be null; every handler that uses it checks
     * for null first.
     */
    private AudioPlayerService mService;
    private AudioManager mAudioManager;
    private TextView mSpeedUpButton;
    private int mVolumeLevel;
    private ImageView mBookCover;
    private ImageView mBackground;
    /**
     * Skip interval in milliseconds, 10000 = 10 seconds. It is read from settings when the player
     * starts and again when that screen returns.
     */
    private int mSkipTime = 10000;
    private ActivityResultLauncher<Intent> mTocLauncher;
    private ActivityResultLauncher<Intent> mSettingsLauncher;
    private ImageView more;
    private ImageView collapse;
    private ProgressBar playProgress;
    private View mCardViewBookCover;
    private LinearLayout mMoreMenu;
    private TextView mActionSaveLabel;
    private ImageView mActionSaveIcon;
    private LinearLayout mActionSaveBook;
    private LinearLayout mActionDownloadBook;
    private String mPath;
    private String mKey;
    /**
     * Starting position handed to the service on open. UpdatePositionEvent keeps it current, and
     * the save action passes it on.
     */
    private int mPosition;
    private String mBookTitle;
    private String mCover;
    private ReaderListener mReaderListener;
    private int mBookId;
    private List<NotesAndMarks> mNotesAndMarks;
    /**
     * Passed to the service's setBookAccess when the view is created; stays 1.0 unless setBook
     * supplies another value.
     */
    private double mPercentageView = 1.0;
    /**
     * Read by setupSaveOption: 0 offers saving to the shelf, 1 shows the book as already saved, 2
     * hides the save row.
     */
    private int mSaveState;
    private boolean mDownloadOptionEnabled;
    private TextView fwdTimeText;
    private TextView bwdTimeText;
    private StatsSessionListener mStatsListener;

    public YRPlayerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is not kept across configuration changes, so a new one needs setBook and
        // setListener called again.
        setRetainInstance(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Everything below reads fields filled by setBook, so setBook must run before this method.
        // loadCover calls startsWith on the cover, so mCover must be non-null.
        View view = inflater.inflate(R.layout.yr_player_fragment_2, container, false);
        mMoreMenu = view.findViewById(R.id.more_menu);
        mActionSaveLabel = view.findViewById(R.id.action_save_label);
        mActionSaveIcon = view.findViewById(R.id.action_save_icon);
        mActionDownloadBook = view.findViewById(R.id.action_download_book);
        mActionSaveBook = view.findViewById(R.id.action_save);
        view.findViewById(R.id.action_book_details).setOnClickListener(this);
        view.findViewById(R.id.action_save).setOnClickListener(this);
        view.findViewById(R.id.action_notes_and_marks).setOnClickListener(this);
        view.findViewById(R.id.action_download_book).setOnClickListener(this);
        view.findViewById(R.id.action_ambient_sound).setOnClickListener(this);
        view.findViewById(R.id.action_share).setOnClickListener(this);
        view.findViewById(R.id.action_settings).setOnClickListener(this);
        mActionSaveBook.setOnClickListener(this);
        mActionDownloadBook.setOnClickListener(this);
        mBookCover = view.findViewById(R.id.book_cover);
        mBackground = view.findViewById(R.id.background);
        mSpeedUpButton = view.findViewById(R.id.speedup_icon);
        ImageView speedupBg = view.findViewById(R.id.speedup_bg);
        mPlayPauseButton = view.findViewById(R.id.play_button);
        playProgress = view.findViewById(R.id.play_progress);
        mRemainingTime = view.findViewById(R.id.remaining_time);
        TextView titleTv = view.findViewById(R.id.title);
        mCurrentChapterTv = view.findViewById(R.id.current_chapter);
        mChapterName = view.findViewById(R.id.chapter_name);
        mProgressBarCurrentTv = view.findViewById(R.id.current_duration_label);
        mProgressBarTotalTv = view.findViewById(R.id.total_duration_label);
        mTimerText = view.findViewById(R.id.timer_text);
        mVolumeView = view.findViewById(R.id.volume_view);
        mTimerView = view.findViewById(R.id.timer_view);
        mVolumeSeekBar = view.findViewById(R.id.volume_seek_bar);
        mSeekBar = view.findViewById(R.id.seek_bar);
        LinearLayout speedOptions = view.findViewById(R.id.speed_clicked);
        mSeekBar.setOnSeekBarChangeListener(this);
        fwdTimeText = view.findViewById(R.id.fwd_time_text);
        bwdTimeText = view.findViewById(R.id.bwd_time_text);
        // The skip interval is loaded before showSkipTime so the forward and back labels match the
        // value the skip buttons will use.
        mSkipTime = ReaderSettingsManager.getInstance(getContext()).getSkipTime();
        showSkipTime();
        if (mNotesAndMarks == null)
            mNotesAndMarks = new ArrayList<>();
        // The launchers are registered here, before the fragment reaches STARTED, which the
        // Activity Result API requires. The contents, notes and settings clicks rely on these
        // launchers.
        setupActivityForResult();
        loadCover();
        // The service is set up with access share and listener before opening, so the open call
        // already sees them. A book with a local audio file opens offline; any other book is
        // streamed from mPath.
        mService = ReaderManager.getInstance().getAudioSyncService();
        if (mService != null) {
            mService.setBookAccess(mPercentageView);
            mService.setReaderListener(mReaderListener);
            if (BookManager.hasAudioFile(mPath)) {
                mService.openBookOffline(mPath, mKey, mPosition, mBookId, mBookTitle);
            } else {
                mService.openStream(mPath, mKey, mPosition, mBookId, mBookTitle);
            }
        }
        titleTv.setText(mBookTitle);
        initVolume();
        mVolumeView.setOnClickListener(v -> mVolumeView.setVisibility(View.GONE));
        mCardViewBookCover = view.findViewById(R.id.card_view_book_cover);
        // Tapping the cover sets the icon from the state before the toggle: a playing service gets
        // the play icon because it is about to pause. The play button below leaves the icon alone,
        // and the AudioBookUpdateEvent handler sets it from event.isPlaying.
        mCardViewBookCover.setOnClickListener(v -> {
            if (mService == null) return;
            mPlayPauseButton.setImageResource(mService.getIsPlaying() ? R.drawable.ic_play : R.drawable.icon_pause);
            mService.togglePlay();
        });
        mPlayPauseButton.setOnClickListener(v -> {
            if (mService == null) return;
            mService.togglePlay();
        });
        view.findViewById(R.id.fwd_seconds_button).setOnClickListener(v -> {
            if (mService == null) return;
            mService.fwdSeconds(mSkipTime);
        });
        view.findViewById(R.id.bwd_seconds_button).setOnClickListener(v -> {
            if (mService == null) return;
            mService.bwdSeconds(mSkipTime);
        });
        // The spinner replaces the play button while the chapter changes. The AudioBookUpdateEvent
        // handler hides the spinner and shows the button again on both of its paths.
        view.findViewById(R.id.next_button).setOnClickListener(v -> {
            playProgress.setVisibility(View.VISIBLE);
            mPlayPauseButton.setVisibility(View.INVISIBLE);
            if (mService == null) return;
            mService.nextChapter();
        });
        view.findViewById(R.id.previous_button).setOnClickListener(v -> {
            playProgress.setVisibility(View.VISIBLE);
            mPlayPauseButton.setVisibility(View.INVISIBLE);
            if (mService == null) return;
            mService.previousChapter();
        });
        // The volume and speed panels are closed first so they do not stay open behind the dialog.
        // Closing the dialog becomes the cancel option, so setTimer handles both paths.
        view.findViewById(R.id.timer_icon).setOnClickListener(v -> {
            mVolumeView.setVisibility(View.GONE);
            speedOptions.setVisibility(View.GONE);
            YRAudioPlayerTimerDialogFragment audioPlayerTimerDialogFragment = new YRAudioPlayerTimerDialogFragment();
            audioPlayerTimerDialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            audioPlayerTimerDialogFragment.setTimerDialogEvents(new YRAudioPlayerTimerDialogFragment.TimerDialogEvents() {
                @Override
                public void onClose() {
                    setTimer(YRAudioPlayerTimerDialogFragment.TIMER_OPTION_CLOSE_TIMER);
                }

                @Override
                public void onSetInterval(int option) {
                    setTimer(option);
                }
            });
            audioPlayerTimerDialogFragment.show(requireActivity().getSupportFragmentManager(), "timer-dialog");
        });
        view.findViewById(R.id.volume_icon).setOnClickListener(v -> {
            // The slider is refreshed from the current stream volume before each opening, since
            // the volume may have changed elsewhere, for example through the hardware keys.
            mVolumeSeekBar.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            mVolumeView.setVisibility(mVolumeView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });
        view.findViewById(R.id.toc).setOnClickListener(v -> {
            // The book path goes to TabsActivity through a static setter, not the intent. The
            // result returns through handleTocResult.
            TabsActivity.setBookPath(mPath);
            Intent intent = new Intent(getActivity(), TabsActivity.class);
            intent.putExtra("player", true);
            mTocLauncher.launch(intent);
        });
        view.findViewById(R.id.book_mark_icon).setOnClickListener(v -> {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
            alert.setTitle(getString(R.string.add_note));
            final EditText input = new EditText(getActivity());
            alert.setView(input);
            alert.setPositiveButton(getString(R.string.save), (dialog, whichButton) -> {
                // Saving with a null or empty text still goes to addBookmarkNote as long as
                // getText is non-null. Cancel only closes the dialog.
                if (input.getText() != null) {
                    if (mService == null) return;
                    mService.addBookmarkNote(input.getText().toString());
                }
            });

            alert.setNegativeButton(getString(R.string.cancel), null);
            alert.create().show();
        });
        view.findViewById(R.id.speedup).setOnClickListener(v -> {
            // The speed list stays open, and the button keeps its highlighted background, until
            // one of the options below is picked.
            speedOptions.setVisibility(View.VISIBLE);
            speedupBg.setImageResource(R.drawable.white_circle_button);
        });
        view.findViewById(R.id.speedup_75x).setOnClickListener(v -> {
            if (mService == null) return;
            mService.speedUp(SPEEDUP_75);
            speedOptions.setVisibility(View.GONE);
            speedupBg.setImageResource(R.drawable.circle_button);
        });
        view.findViewById(R.id.speedup_1x).setOnClickListener(v -> {
            if (mService == null) return;
            mService.speedUp(SPEEDUP_1);
            speedOptions.setVisibility(View.GONE);
            speedupBg.setImageResource(R.drawable.circle_button);
        });
        view.findViewById(R.id.speedup_1_25x).setOnClickListener(v -> {
            if (mService == null) return;
            mService.speedUp(SPEEDUP_1_25X);
            speedOptions.setVisibility(View.GONE);
            speedupBg.setImageResource(R.drawable.circle_button);
        });
        view.findViewById(R.id.speedup_1_5x).setOnClickListener(v -> {
            if (mService == null) return;
            mService.speedUp(SPEEDUP_1_5X);
            speedOptions.setVisibility(View.GONE);
            speedupBg.setImageResource(R.drawable.circle_button);
        });
        view.findViewById(R.id.speedup_2x).setOnClickListener(v -> {
            if (mService == null) return;
            mService.speedUp(SPEEDUP_2X);
            speedOptions.setVisibility(View.GONE);
            speedupBg.setImageResource(R.drawable.circle_button);
        });
        more = view.findViewById(R.id.more);
        collapse = view.findViewById(R.id.collapse);
        collapse.setOnClickListener(v -> {
            // Books of type "mp3" leave the player through the activity's back handling; other
            // books only hide the audio view. Both paths cast the host to ReaderActivity, so this
            // fragment must be hosted by one.
            IxtaraFileInfo book = BookManager.getBookInfo(mPath);
            if (book != null && book.type.equals("mp3")
            ) {
                ((ReaderActivity) getActivity()).onBackPressed();
            } else {
                ((ReaderActivity) getActivity()).hideAudioBook();
            }
        });
        // The menu is built once here and again on each opening, so the save and download rows
        // reflect mSaveState and any audio file that has since appeared.
        setupMoreMenu();
        more.setOnClickListener(v -> {
            if (mMoreMenu.getVisibility() == View.VISIBLE) {
                mMoreMenu.setVisibility(View.GONE);
            } else {
                setupMoreMenu();
                mMoreMenu.setVisibility(View.VISIBLE);
            }
        });

        return view;
    }

    /**
     * Shows the first two characters of the millisecond value as seconds: 10000 shows "10" and
     * 30000 shows "30".
     */
    private void showSkipTime() {
        fwdTimeText.setText(String.valueOf(mSkipTime).substring(0, 2));
        bwdTimeText.setText(String.valueOf(mSkipTime).substring(0, 2));
    }

    /**
     * Cover paths that start with "http" are loaded as URLs. Any other value is a local file and
     * is loaded only if it exists. The same image fills the cover and, blurred with radius 25, the
     * background.
     */
    private void loadCover() {
        if (getContext() == null) return;
        String cover = mCover;
        if (!cover.startsWith("http")) {
            File file = new File(cover);
            if (file.exists()) {
                Picasso.get().load(file).into(mBookCover);
                Picasso.get().load(file).transform(new BlurTransformation(getContext(), 25)).into(mBackground);
            }
        } else {
            if (getContext() == null) return;
            Picasso.get().load(cover).into(mBookCover);
            Picasso.get().load(cover).transform(new BlurTransformation(getContext(), 25)).into(mBackground);
        }
    }

    //region setup

    private void initVolume() {
        // Volume uses the music stream. The slider's maximum is the stream's maximum, so slider
        // steps match volume steps one to one.
        mAudioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
        mVolumeSeekBar.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        mVolumeLevel = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mVolumeSeekBar.setProgress(mVolumeLevel);
        mVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Flags 0 set the volume without showing the system volume UI, and every slider
                // move applies at once.
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the slider records the final level and closes the panel.
                mVolumeLevel = seekBar.getProgress();
                mVolumeView.setVisibility(View.GONE);
            }
        });
    }
    //endregion

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

    }

    /**
     * Dragging the progress bar pauses playback; onStopTrackingTouch seeks and toggles play again,
     * so each drag ends playing.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (mService != null) mService.pause();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mService == null) return;
        int totalDuration = mService.getDuration();
        // Progress is read as a percentage of the service duration. With a duration of 600 and
        // progress 25, it seeks to 150.
        int currentPosition = (int) (totalDuration * (seekBar.getProgress() / 100F));
        mService.seekTo(currentPosition);
        mService.togglePlay();
    }

    /**
     * Stats sessions start only for books of type "mp3", using the book id and the current
     * position; other book types start none here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BookLoadedSuccessfully event) {
        if (BookManager.getBookInfo(mPath) != null && BookManager.getBookInfo(mPath).type.equals("mp3")) {
            StatsMonitor.getInstance(getActivity()).startSession(mBookId, 1, mPosition, 0, 0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UpdatePositionEvent event) {
        // The listener hears of the new position first, then the local copy is updated for later
        // save clicks.
        if (mReaderListener != null) {
            mReaderListener.onPositionChanged(event.getPosition());
        }
        mPosition = event.getPosition();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AddNoteEvent event) {
        // The note is added to the stored list, which setNotesAndMarks keeps by reference and so
        // is shared with the caller, and the whole list is sent to the listener.
        mNotesAndMarks.add(event.getNote());
        if (mReaderListener != null) {
            mReaderListener.onSyncNotesAndMarks(mNotesAndMarks);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AudioBookUpdateEvent event) {
        if (mService == null) return;

        // The chapter label is built before the audio check so it also appears when the chapter
        // has no audio. Chapter indexes arrive 0-based and are shown 1-based, so index 2 of 10
        // reads as chapter 3 of 10.
        mCurrentChapterTv.setText(getResources().getString(R.string.chapter));
        mCurrentChapterTv.append(" ");
        mCurrentChapterTv.append(String.format(Locale.US, " %d ", event.chapterIndex + 1));
        mCurrentChapterTv.append(" ");
        mCurrentChapterTv.append(getResources().getString(R.string.from));
        mCurrentChapterTv.append(" ");
        mCurrentChapterTv.append(String.format(Locale.US, " %d ", event.numberOfChapters));
        mChapterName.setText(event.chapterTitle);

        // With no audio for this chapter, the controls are disabled and the time labels reset. The
        // early return skips the play button's icon and timer updates below.
        if (event.audioUrl.isEmpty()) {
            playProgress.setVisibility(View.GONE);
            mPlayPauseButton.setVisibility(View.VISIBLE);
            mProgressBarCurrentTv.setText(R.string._00_00);
            mProgressBarTotalTv.setText(R.string._00_00);
            mPlayPauseButton.setEnabled(false);
            mSeekBar.setEnabled(false);
            return;
        } else {
            mPlayPauseButton.setEnabled(true);
            mSeekBar.setEnabled(true);

            // Times are in seconds; chapterAudioOffset is where this chapter starts in the whole
            // book. Example: player 120, offset 3000, chapter length 600 and book length 7200 give
            // book position 3120, 480 left in the chapter and 4080 left in the book.
            int currentBookPosition = event.playerPosition + event.chapterAudioOffset;
            int currentChapterPosition = event.playerPosition;
            int chapterRemainingSeconds = event.chapterAudioLength - currentChapterPosition;
            int bookRemainSeconds = event.totalBookDuration - currentBookPosition;

            // At position 0 the remaining-time label is not rewritten and keeps its earlier text.
            if (currentChapterPosition > 0)
                mProgressBarTotalTv.setText(String.format("- %s", secondsToTimer(chapterRemainingSeconds)));
            mProgressBarCurrentTv.setText(secondsToTimer(currentChapterPosition));

            // 4080 seconds left splits into 1 hour and 8 minutes; leftover seconds are dropped.
            int hours = bookRemainSeconds / 3600;
            int minutes = (bookRemainSeconds % 3600) / 60;
            updateBookRemainingTimeTv(hours, minutes);

            // Progress is the chapter share in percent: 120 of 600 gives 20. The float division
            // avoids integer truncation to 0.
            int progress = (int) (((float) currentChapterPosition / event.chapterAudioLength) * 100);
            mSeekBar.setProgress(progress);

            mCurrentChapterTv.setText(getResources().getString(R.string.chapter));
            mCurrentChapterTv.append(" ");
            mCurrentChapterTv.append(String.format(Locale.US, " %d ", event.chapterIndex + 1));
            mCurrentChapterTv.append(" ");
            mCurrentChapterTv.append(getResources().getString(R.string.from));
            mCurrentChapterTv.append(" ");
            mCurrentChapterTv.append(String.format(Locale.US, " %d ", event.numberOfChapters));
            mChapterName.setText(event.chapterTitle);
            mSpeedUpButton.setText(nf.format(event.speed));
        }

        playProgress.setVisibility(View.GONE);
        mPlayPauseButton.setVisibility(View.VISIBLE);
        // Whichever path reaches here, the spinner set by next, previous or a contents jump is
        // cleared.
        mPlayPauseButton.setImageResource(event.isPlaying ? R.drawable.icon_pause : R.drawable.ic_play);

        // Besides the three special markers, timerValue holds milliseconds left, so 90000 shows
        // "01:30".
        mTimerView.setVisibility(event.timerValue == AudioBookUpdateEvent.TIMER_VALUE_OFF ? View.GONE : View.VISIBLE);
        if (event.timerValue == AudioBookUpdateEvent.TIMER_VALUE_END_OF_CHAPTER)
            mTimerText.setText(R.string.end_of_chapter);
        else if (event.timerValue == AudioBookUpdateEvent.TIMER_VALUE_OFF)
            mTimerText.setText("");
        else if (event.timerValue == AudioBookUpdateEvent.TIMER_VALUE_END_OF_TIMER)
            mTimerText.setText(R.string.timer_finished);
        else
            mTimerText.setText(secondsToTimer(event.timerValue / 1000));
    }

    /**
     * Remaining hours under 1 and minutes under 1 show the less-than-a-minute text. Otherwise
     * hours come first and are joined to minutes with the "and" text only when both are non-zero:
     * 2 hours and 0 minutes shows hours alone.
     */
    private void updateBookRemainingTimeTv(int hours, int minutes) {
        StringBuilder remainingTime = new StringBuilder();
        remainingTime.append(getResources().getString(R.string.remaining)).append(" ");
        if (hours == 0 && minutes < 1) {
            remainingTime.append(getResources().getString(R.string.less_than_one_minute));
        } else {
            if (hours > 0) {
                appendHours(remainingTime, hours);

                if (minutes > 0) {
                    remainingTime.append(" ").append(getResources().getString(R.string.and)).append(" ");
                }
            }
            if (minutes > 0) {
                appendMinutes(remainingTime, minutes);
            }
        }
        mRemainingTime.setText(remainingTime);
    }

    /**
     * The word after the count is picked by range: 1 uses the hour text, 2 to 10 use the hours
     * text, and above 10 uses the hour text again.
     */
    private void appendHours(StringBuilder remainingTime, int hours) {
        remainingTime.append(hours).append(" ");
        if (hours == 1) {
            remainingTime.append(getResources().getString(R.string.hour));
        } else if (hours <= 10) {
            remainingTime.append(getResources().getString(R.string.hours));
        } else {
            remainingTime.append(getResources().getString(R.string.hour));
        }
    }

    /**
     * Same ranges as appendHours: 1 and above 10 take the minute text, 2 to 10 take the minutes
     * text.
     */
    private void appendMinutes(StringBuilder remainingTime, int minutes) {
        remainingTime.append(minutes).append(" ");
        if (minutes == 1) {
            remainingTime.append(getResources().getString(R.string.minute));
        } else if (minutes <= 10) {
            remainingTime.append(getResources().getString(R.string.minutes));
        } else {
            remainingTime.append(getResources().getString(R.string.minute));
        }
    }

    private void setupActivityForResult() {
        mTocLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        this::handleTocResult
                );
        mSettingsLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        this::handleSettingsResult
                );
    }

    /**
     * Runs on any result code, so returning from settings in any way reloads the skip interval,
     * redraws its labels and refreshes the mini player.
     */
    private void handleSettingsResult(ActivityResult result) {
        if (getContext() == null) return;
        mSkipTime = ReaderSettingsManager.getInstance(getContext()).getSkipTime();
        showSkipTime();
        MiniPlayerManager.getInstance().setMiniPlayerUI();
    }

    private void setTimer(int option) {
        if (mService == null) return;

        // Durations are in milliseconds for the service's setTimer: 480000 ms is 8 minutes and
        // 3600000 ms is 60 minutes.
        int eightMinutes = 480000;
        int fifteenMinutes = 900000;
        int thirtyminutes = 1800000;
        int sixtyminutes = 3600000;

        // If paused, playback starts first so the timer runs against playing audio. The icon is
        // picked from the state before the toggle. This runs for every option, including 0 from
        // the dialog's onClose.
        if (!mService.getIsPlaying()) {
            mPlayPauseButton.setImageResource(
                    mService.getIsPlaying() ? R.drawable.ic_play : R.drawable.icon_pause
            );
            mService.togglePlay();
        }

        // Options come from the timer dialog. 0 cancels, 1 to 4 are fixed durations, and 5 stops
        // at the end of the chapter. Any other value does nothing beyond the playback start above.
        switch (option) {
            case YRAudioPlayerTimerDialogFragment.TIMER_OPTION_CLOSE_TIMER:
                // Cancelling hides the timer view at once; for the other options the view appears
                // when the next update event carries a timer value other than off.
                mTimerView.setVisibility(View.GONE);
                mService.cancelTimer();
                break;
            case YRAudioPlayerTimerDialogFragment.TIMER_OPTION_EIGHT_MINUTES:
                mService.setTimer(eightMinutes, false);
                mTimerText.setText(R.string.eight_minutes);
                break;
            case YRAudioPlayerTimerDialogFragment.TIMER_OPTION_FIFTEEN_MINUTES:
                mService.setTimer(fifteenMinutes, false);
                mTimerText.setText(R.string.fifteen_minutes);
                break;
            case YRAudioPlayerTimerDialogFragment.TIMER_OPTION_THIRTY_MINUTES:
                mService.setTimer(thirtyminutes, false);
                mTimerText.setText(R.string.thirty_minutes);
                break;
            case YRAudioPlayerTimerDialogFragment.TIMER_OPTION_SIXTY_MINUTES:
                mService.setTimer(sixtyminutes, false);
                mTimerText.setText(R.string.sixty_minutes);
                break;
            case YRAudioPlayerTimerDialogFragment.TIMER_OPTION_END_OF_CHAPTER:
                // End of chapter passes no duration and sets the flag instead; the label is set
                // here before any update event arrives.
                mService.setTimer(0, true);
                mTimerText.setText(R.string.end_of_chapter);
                break;
        }
    }

    /**
     * Splits whole seconds into fields. 3725 gives "01:02:05" and 125 gives "02:05"; the hour
     * field appears only when there is at least one hour.
     */
    private static String secondsToTimer(int time) {
        int hours = time / 3600;
        int minutes = (time % 3600) / 60;
        int seconds = (time % 3600) % 60;

        return hours > 0
                ? String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Returns this so it can be chained after the constructor. It must run before the view is
     * created, since onCreateView reads all these fields.
     */
    public YRPlayerFragment setBook(
            String path, String key, int id, String title,
            String cover, int position, double percentage, int saveState, boolean downloadEnabled,
            int fileId
    ) {
        mPath = path;
        mKey = key;
        mBookId = id;
        mBookTitle = title;
        mCover = cover;
        mPosition = position;
        mPercentageView = percentage;
        mSaveState = saveState;
        mDownloadOptionEnabled = downloadEnabled;
        return this;
    }

    /**
     * The list is stored, not copied; AddNoteEvent appends to it, and the notes screen receives
     * it.
     */
    public void setNotesAndMarks(List<NotesAndMarks> notesAndMarks) {
        mNotesAndMarks = notesAndMarks;
    }

    private void shareBook() {
        if (mReaderListener != null) {
            mReaderListener.onShareBook();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration spans onStart to onStop, so the @Subscribe handlers run on the main thread
        // only while the fragment is started, when its views exist.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The two setup calls must run first because the background is picked from the visibility they
     * set: both rows hidden use the small background, one hidden the medium, none hidden the
     * large.
     */
    private void setupMoreMenu() {
        setupSaveOption();
        setupMakeAvailableOffline();
        if (mActionDownloadBook.getVisibility() == View.GONE && mActionSaveBook.getVisibility() == View.GONE) {
            mMoreMenu.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.more_menu_bg_small, null));
        } else if (mActionDownloadBook.getVisibility() == View.GONE || mActionSaveBook.getVisibility() == View.GONE) {
            mMoreMenu.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.more_menu_bg_medium, null));
        } else {
            mMoreMenu.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.more_menu_bg_large, null));
        }
    }

    /**
     * The download row is hidden when downloads are disabled, when the book is a sample, or when
     * its audio file is already local. It is shown only if all three checks pass.
     */
    private void setupMakeAvailableOffline() {
        if (!mDownloadOptionEnabled) {
            mActionDownloadBook.setVisibility(View.GONE);
            return;
        }
        if (BookManager.getBookInfo(mPath) != null && BookManager.getBookInfo(mPath).isSample) {
            mActionDownloadBook.setVisibility(View.GONE);
            return;
        }
        if (BookManager.hasAudioFile(mPath)) {
            mActionDownloadBook.setVisibility(View.GONE);
            return;
        }
        mActionDownloadBook.setVisibility(View.VISIBLE);
    }

    /**
     * Case 1 changes only the label and icon, so the row keeps its current visibility; values
     * other than 0, 1 and 2 leave the row as it is.
     */
    private void setupSaveOption() {
        switch (mSaveState) {
            case 0:
                mActionSaveBook.setVisibility(View.VISIBLE);
                mActionSaveLabel.setText(getResources().getString(R.string.save_on_shelf));
                mActionSaveIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_save, null));
                break;
            case 1:
                mActionSaveLabel.setText(getResources().getString(R.string.saved_on_shelf));
                mActionSaveIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_saved, null));
                break;
            case 2:
                mActionSaveBook.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The details, save and download branches call the listener without a null check, so
        // setListener must be called before the menu is used.
        if (v.getId() == R.id.action_book_details) {
            mReaderListener.onBookDetailsCLicked();
            dissmissMoreMenu();
        } else if (v.getId() == R.id.action_save) {
            mReaderListener.onSaveBookClicked(mPosition);
            dissmissMoreMenu();
        } else if (v.getId() == R.id.action_notes_and_marks) {
            // Book path, title and notes go to TabsActivity through static setters before launch.
            // Type 222 is sent in the intent, and the result comes back through the same handler
            // as the contents screen.
            TabsActivity.setBookPath(mPath);
            TabsActivity.setBookTitle(mBookTitle);
            TabsActivity.setNotesAndMarks(mNotesAndMarks);
            Intent notesAndMarksIntent = new Intent(getActivity(), TabsActivity.class);
            notesAndMarksIntent.putExtra("type", 222);
            mTocLauncher.launch(notesAndMarksIntent);
            dissmissMoreMenu();
        } else if (v.getId() == R.id.action_download_book) {
            mReaderListener.onDownloadBook();
            dissmissMoreMenu();
        } else if (v.getId() == R.id.action_share) {
            shareBook();
            dissmissMoreMenu();
        } else if (v.getId() == R.id.action_settings) {
            Intent gotoSettings = new Intent(getActivity(), SettingsActivity.class);
            mSettingsLauncher.launch(gotoSettings);
            dissmissMoreMenu();
        }
    }

    private void dissmissMoreMenu() {
        mMoreMenu.setVisibility(View.GONE);
    }

    //region life cycle

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume: ");
        // The service is asked to redraw the player on return to the screen; the update event it
        // posts refreshes the labels.
        if (mService != null) mService.updatePlayerUi();

        more.setVisibility(View.VISIBLE);
        collapse.setVisibility(View.VISIBLE);

        mCardViewBookCover.setVisibility(View.VISIBLE);

        // Tells the service the subscription page is closed whenever the player is visible again.
        if (mService != null) mService.setSubscriptionPageOpened(false);
    }
    //endregion

    public void setListener(ReaderListener readerListener) {
        mReaderListener = readerListener;
    }

    /**
     * Only stored here; the stats session in the BookLoadedSuccessfully handler goes through
     * StatsMonitor directly.
     */
    public void setStatsListener(StatsSessionListener sessionListener) {
        mStatsListener = sessionListener;
    }

    private void handleTocResult(ActivityResult result) {
        // Only a confirmed result seeks; a cancelled screen leaves playback and controls as they
        // were.
        if (result.getResultCode() == Activity.RESULT_OK) {
            assert result.getData() != null;
            playProgress.setVisibility(View.VISIBLE);
            mPlayPauseButton.setVisibility(View.INVISIBLE);
            // The target arrives as a long extra and is cast to int, defaulting to 0 when the
            // extra is missing. The spinner set above stays until the next update event.
            int chapter = (int) result.getData().getLongExtra("gotoPosition", 0);
            Log.i(TAG, "onActivityResult: chapter = " + chapter);
            if (mService != null) {
                mService.gotoPosition(chapter);
            }
        }
    }
}
