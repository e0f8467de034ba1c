/*
 * Plays an audiobook inside a bound, foreground Android service built around a Media3 ExoPlayer,
 * and keeps a text reader in step with the audio. A book opens either from a local archive, read
 * on a background task, or as per-chapter HLS streams under the book's base URL. play() then
 * either resumes the existing player or builds a new one. Book positions are whole seconds from
 * the start of the book, while player positions are milliseconds within the current chapter's
 * audio, and per-chapter word and audio offset lists map between the two. A 100 ms ticker
 * publishes player and sync state over EventBus, and a 5 s check pauses playback once the allowed
 * sample fraction is reached.
 */
package co.ixtara.reader.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.OptIn;
import androidx.core.app.NotificationManagerCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;

import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.api.ReaderListener;
import co.ixtara.reader.api.IxtaraFileInfo;
import co.ixtara.reader.book.BookManager;
import co.ixtara.reader.data.AudioSync;
import co.ixtara.reader.data.IxtaraChapter;
import co.ixtara.reader.events.AddNoteEvent;
import co.ixtara.reader.events.AudioBookCollapsedEvent;
import co.ixtara.reader.events.AudioBookUpdateEvent;
import co.ixtara.reader.events.AudioSyncEvent;
import co.ixtara.reader.events.BookLoadedSuccessfully;
import co.ixtara.reader.events.UpdatePositionEvent;
import co.ixtara.reader.util.MiniPlayerManager;
import co.ixtara.reader.util.TaskRunner;
import co.ixtara.reader.util.helpers.PlayerNotificationHelper;
import co.ixtara.reader.util.helpers.PlayerServiceHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipFile;

import org.greenrobot.eventbus.EventBus;

public class AudioPlayerService extends Service {

    private static final String TAG = AudioPlayerService.class.getSimpleName();
    /**
     * The same id is used to start the foreground service, to replace its notification and to
     * cancel it, so all three act on one notification.
     */
    private static final int NOTIFICATION_ID = 564;
    /**
     * Indexed by mPlaybackSpeedIndex. The default index 1 gives normal 1.0x speed.
     */
    private static final float[] PLAYBACK_SPEEDS = {
            0.75f, 1.0f, 1.25f, 1.5f, 2.0f
    };
    private int mPlaybackSpeedIndex = 1;
    private ExoPlayer mMediaPlayer;
    private IxtaraFileInfo mBookInfo;
    /**
     * Chapter offsets are in the same whole-second scale as mBookPosition, so subtracting a
     * chapter's offset gives seconds into that chapter's audio.
     */
    private IxtaraChapter[] mChapters;
    private int mBookPosition;
    /**
     * Chapter id taken when the current player was built. updateBookPosition writes nothing while
     * the id computed from mBookPosition differs from it.
     */
    private int mChapterId;
    private Handler mTimerHandler;
    private String mPath;
    private String mKey;

    private int mBookID;

    private boolean mEndOfChapterTimerOn = false;
    private String mBookTitle;
    private Timer mTimer;
    private Timer endSampleTimer;
    private long mTimerEndTime;
    private String mBaseUrl;
    /**
     * Index shared by mWordOffsets and mAudioOffsets, which are read in parallel: entry i holds
     * word i's text offset and its audio start in milliseconds.
     */
    private int mTextOffsetIndex;
    private ArrayList<Integer> mWordOffsets;
    private ArrayList<Long> mAudioOffsets;
    private int mTextCurrentChapter;
    private int mGap = 0;
    private ReaderListener mReaderListener;
    /**
     * A value of -1 means no reader location is waiting to be applied when the next player starts.
     */
    private int mReaderLocation = -1;
    private boolean mSyncAudio = false;
    private boolean mSyncReader = false;
    private String audioUrl;
    /**
     * Fraction of the book's duration that may be played. At 1 the sample check returns at once.
     */
    private double bookAccess = 1;
    private boolean mSubscriptionPageOpened = false;
    /**
     * Word index recorded at the reader's last page change. A value of 0 makes sendDataToEpub send
     * a base word offset of 0.
     */
    private int mBaseOffsetIndex = 0;
    private ZipFile mZipFile;
    private PlayerNotificationHelper notificationHelper;

    public void setReaderListener(ReaderListener listener) {
        mReaderListener = listener;
    }

    public int getBookId() {
        return mBookID;
    }

    public int getBookPosition() {
        return mBookPosition;
    }

    public class LocalBinder extends Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }



    private final IBinder binder = new LocalBinder();

    public void setBookAccess(double bookAccess) {
        this.bookAccess = bookAccess;
    }

    @Override
    public void onCreate() {
        // The helper is created here so that onStartCommand can post its placeholder notification.
        // updateNotification recreates it if it is missing.
        notificationHelper = new PlayerNotificationHelper(this, NOTIFICATION_ID);
        super.onCreate();
    }

    public static final String STOP_SERVICE = "stop";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // The service enters the foreground before the intent's action is handled, showing an
        // empty title, a not-playing state and no cover.
        Notification notification =
                notificationHelper.createNotification("", false, null);
        // From API 29 the three-argument form passes FOREGROUND_SERVICE_TYPE_MANIFEST, which
        // applies the service types declared in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
        else
            startForeground(NOTIFICATION_ID, notification);
        handleNotificationAction(intent);
        // The placeholder gives way to the book and its state once the action is handled.
        updateNotification();
        // A sticky restart delivers a null intent, which handleNotificationAction ignores.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void updateNotification() {
        // With no player there is no playing state to show, so the current notification is left as
        // it is.
        if (mMediaPlayer == null) return;
        if (notificationHelper == null) {
            notificationHelper = new PlayerNotificationHelper(this, NOTIFICATION_ID);
        }
        Notification notification = notificationHelper.createNotification(
                mBookTitle, mMediaPlayer.isPlaying(),
                PlayerServiceHelper.getCoverBitmap(mBookInfo.cover)
        );

        notificationHelper.updateNotification(notification);
    }

    /**
     * Notification buttons arrive as these action strings. Any other action does nothing.
     */
    private void handleNotificationAction(Intent intent) {
        if (intent == null || intent.getAction() == null) return;

        switch (intent.getAction()) {
            case "ACTION_PLAY_PAUSE":
                togglePlay();
                break;
            case "ACTION_NEXT":
                nextChapter();
                break;
            case "ACTION_PREVIOUS":
                previousChapter();
                break;
            case "ACTION_CLOSE":
                unLoadBook();
                break;
        }
    }

    /**
     * With no player, play() builds one. Otherwise the method flips between pause and play,
     * stopping the ticker or restarting it, and on resume it pushes the current word to the
     * reader.
     */
    public void togglePlay() {
        if (mMediaPlayer == null) {
            play();
            return;
        }
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            stopUiUpdates();
        } else {
            mMediaPlayer.play();
            startUiUpdates();
            syncReaderWithAudio();
        }
        updatePlayerUi();
        updateNotification();
        MiniPlayerManager.getInstance().setMiniPlayerUI();
    }

    /**
     * The amount is in milliseconds and is clamped to the duration. For example, at 50000 ms with
     * 15000 and a duration of 60000, it seeks to 60000.
     */
    public void fwdSeconds(int milliseconds) {
        if (mMediaPlayer == null) return;
        int current = (int) mMediaPlayer.getCurrentPosition();
        mMediaPlayer.seekTo(Math.min(current + milliseconds, mMediaPlayer.getDuration()));
        // The position is saved before the word index is recomputed. Setting mSyncReader makes the
        // next AudioSyncEvent ask the reader to follow the audio.
        updateBookPosition();
        mTextOffsetIndex = getWordIndex(mMediaPlayer.getCurrentPosition());
        mSyncReader = true;
        updatePlayerUi();
    }

    public void bwdSeconds(int milliseconds) {
        if (mMediaPlayer == null) return;
        int current = (int) mMediaPlayer.getCurrentPosition();
        mMediaPlayer.seekTo(Math.max(current - milliseconds, 0));
        updateBookPosition();
        mTextOffsetIndex = getWordIndex(mMediaPlayer.getCurrentPosition());
        mSyncReader = true;
        updatePlayerUi();
    }

    /**
     * Does nothing at the last chapter or when the next chapter has no audio URL. For example,
     * with the next offset at 300, mBookPosition becomes 301.
     */
    public void nextChapter() {
        if (mMediaPlayer == null || mChapters == null) {
            return;
        }
        int currentIndex = PlayerServiceHelper.getCurrentChapterIndex(mBookPosition, mChapters);
        if (currentIndex + 1 >= mChapters.length) return;
        if (mChapters[currentIndex + 1].audioUrl.isEmpty()) return;

        mBookPosition = mChapters[currentIndex + 1].offset + 1;
        updateBookPosition();
        // For books whose type is not "mp3", loadChapterSyncOffsets recomputes this from
        // mBookPosition right after the increment.
        mTextCurrentChapter++;
        loadChapterSyncOffsets();
        mReaderLocation = -1;
        play();
        mSyncReader = true;
    }

    /**
     * Jumps to the chapter's first second through gotoPosition.
     */
    public void goToChapter(int chapter) {
        if (mChapters == null || mChapters.length <= 0)
            return;
        int offset = mChapters[chapter].offset;
        gotoPosition(offset);
    }

    /**
     * The offset is in whole seconds from the book's start. A chapter without audio pauses the
     * player and goes no further.
     */
    public void gotoPosition(int offset) {
        mBookPosition = offset;
        mTextCurrentChapter = PlayerServiceHelper.getCurrentChapterIndex(mBookPosition, mChapters);

        if (mChapters == null || mChapters[mTextCurrentChapter].audioUrl.isEmpty()) {
            mMediaPlayer.pause();
            updatePlayerUi();
            return;
        }
        loadChapterSyncOffsets();
        mReaderLocation = -1;
        // Seeks relative to the chapter's start. For example, offset 1250 in a chapter starting at
        // 1200 seeks to 50000 ms. play() afterwards may resume this player or build a new one.
        int seekTo = mBookPosition - mChapters[mTextCurrentChapter].offset;
        mMediaPlayer.seekTo(seekTo * 1000L);
        updateBookPosition();
        mTextOffsetIndex = getWordIndex(mMediaPlayer.getCurrentPosition());
        sendDataToEpub();
        play();
        mSyncReader = true;
    }

    /**
     * More than 5 seconds into the chapter's audio, this restarts the current chapter. Otherwise
     * it steps back one chapter, but only when the position is at or past chapter 1's offset, that
     * is, outside the first chapter.
     */
    public void previousChapter() {
        if (mChapters == null) {
            return;
        }
        if (mMediaPlayer != null && mMediaPlayer.getCurrentPosition() > 5000) {
            seekTo(0);
            mTextOffsetIndex = getWordIndex(mMediaPlayer.getCurrentPosition());
            sendDataToEpub();
            return;
        }
        if (mChapters.length > 1 && mBookPosition >= mChapters[1].offset) {
            int currentIndex = PlayerServiceHelper.getCurrentChapterIndex(mBookPosition, mChapters);
            if (currentIndex == 0) return;
            if (mChapters[currentIndex - 1].audioUrl.isEmpty()) return;
            // Unlike nextChapter, the position lands exactly on the chapter's offset, with no
            // extra second.
            mBookPosition = mChapters[currentIndex - 1].offset;
            updateBookPosition();
            mTextCurrentChapter--;
            loadChapterSyncOffsets();
            mReaderLocation = -1;
            play();
            mSyncReader = true;
        }
    }

    /**
     * The position is in seconds within the current chapter's audio and is converted to
     * milliseconds for ExoPlayer.
     */
    public void seekTo(int position) {
        if (mMediaPlayer == null) return;
        mMediaPlayer.seekTo(position * 1000L);
        mSyncReader = true;
        mTextOffsetIndex = getWordIndex(mMediaPlayer.getCurrentPosition());
        sendDataToEpub();
        updateBookPosition();
        updatePlayerUi();
    }

    /**
     * The notification follows through the player's isPlaying listener, which is attached to every
     * player built by setExoPlayer.
     */
    public void pause() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
        stopUiUpdates();
    }

    /**
     * Value is a delay in milliseconds. In end-of-chapter mode nothing is scheduled;
     * handlePlaybackState acts when playback reaches STATE_ENDED. A new timer replaces the old one.
     */
    public void setTimer(int value, boolean isEndOfChapter) {
        cancelTimer();
        mEndOfChapterTimerOn = isEndOfChapter;

        if (isEndOfChapter) {
            mTimerEndTime = 0;
        } else {
            // The Handler is bound to the calling thread's looper, so mStopPlayerTask runs on that
            // thread.
            mTimerHandler = new Handler();
            mTimerHandler.postDelayed(mStopPlayerTask, value);
            // Stored as an absolute wall-clock time, and updatePlayerUi derives the remaining time
            // from it. For example, a value of 600000 sets the end ten minutes from now.
            mTimerEndTime = System.currentTimeMillis() + value;
        }
    }

    /**
     * Clears the sleep timer, delayed or end-of-chapter. Pausing and playing leave it running.
     */
    public void cancelTimer() {
        // Only the delayed task needs removing. The end-of-chapter mode is turned off by clearing
        // the flag.
        if (mTimerHandler != null) {
            mTimerHandler.removeCallbacks(mStopPlayerTask);
        }
        mEndOfChapterTimerOn = false;
        mTimerEndTime = 0;
    }

    /**
     * Ignored when there is no player or it is paused. An index past the end wraps to 0, so 5
     * becomes 0 and gives 0.75x. The index is stored so that rebuilt players keep the same speed.
     */
    public void speedUp(int speedIndex) {

        if (mMediaPlayer == null) {
            return;
        }

        if (!mMediaPlayer.isPlaying()) {
            return;
        }

        if (speedIndex >= PLAYBACK_SPEEDS.length)
            speedIndex = 0;

        mPlaybackSpeedIndex = speedIndex;
        mMediaPlayer.setPlaybackSpeed(PLAYBACK_SPEEDS[speedIndex]);
        startMediaPlayer();
        updatePlayerUi();
    }

    /**
     * The note is pinned to the current book position as both its start and end, and is handed to
     * EventBus subscribers as an AddNoteEvent.
     */
    public void addBookmarkNote(String note) {
        NotesAndMarks mark = new NotesAndMarks(mBookPosition, mBookPosition,
                0, note, 0, 0);
        EventBus.getDefault().post(new AddNoteEvent(mark));
    }

    /**
     * Reopening the path that is already loaded returns at once, so playback is not restarted. The
     * position is in seconds from the book's start.
     */
    public void openBookOffline(String path, String key, int position,
                                int id, String title) {
        if (mPath != null && mPath.equals(path))
            return;
        mPath = path;
        mKey = key;
        mBookID = id;
        mBookPosition = position;
        mBookTitle = title;
        stopUiUpdates();
        releaseMediaPlayer();
        // initializeBook runs through TaskRunner, and onBookInitialized receives its result.
        new TaskRunner().executeAsync(this::initializeBook, this::onBookInitialized);
    }

    /**
     * A ZipFile failure is only logged. Book info and chapters are still read through BookManager
     * by path, after the key is set. mZipFile stays open until unLoadBook closes it.
     */
    private Void initializeBook() {
        try {
            // Open the book archive.
            mZipFile = new ZipFile(new File(mPath));
        } catch (IOException e) {
            e.printStackTrace();
        }
        BookManager.setKey(mKey);
        mBookInfo = BookManager.getBookInfo(mPath);
        mChapters = BookManager.getBookTableOfContent(mPath);
        loadChapterSyncOffsets();
        return null;
    }

    /**
     * Announces the load, then plays from mBookPosition and shows the mini player.
     */
    private void onBookInitialized(Void result) {
        EventBus.getDefault().post(new BookLoadedSuccessfully());

        updatePlayerUi();
        play();
        MiniPlayerManager.getInstance().showMiniPlayer();
    }

    /**
     * Unlike openBookOffline, this reads the book info on the calling thread and plays at once.
     * mBaseUrl becomes the prefix for each chapter's relative audio path.
     */
    public void openStream(String path, String key, int offset,
                           int id, String title) {

        // nothing to do if this book is already open

        Log.i(TAG, "openStream: path = " + path + "   mPath = " + mPath);
        if (mPath != null && mPath.equals(path))
            return;
        mPath = path;
        mKey = key;
        mBookID = id;
        mBookPosition = offset;
        mBookTitle = title;
        BookManager.setKey(mKey);

        mBookInfo = BookManager.getBookInfo(mPath);
        mChapters = BookManager.getBookTableOfContent(mPath);
        if (mBookInfo == null) {
            return;
        }

        mBaseUrl = mBookInfo.baseUrl;
        stopUiUpdates();
        releaseMediaPlayer();
        EventBus.getDefault().post(new BookLoadedSuccessfully());
        updatePlayerUi();
        loadChapterSyncOffsets();
        play();
        updateNotification();
        MiniPlayerManager.getInstance().showMiniPlayer();
    }

    /**
     * The ticker is stopped first. resumePlayback or postPlayConfigurations starts it again.
     */
    public void play() {
        if (mChapters == null) {
            return;
        }
        stopUiUpdates();
        if (PlayerServiceHelper.shouldResumePlayback(
                mMediaPlayer, mBookID, mChapters, mChapterId, mBookPosition)) {
            resumePlayback();
        } else {
            restartPlayback();
        }
    }

    /**
     * Reuses the existing player and seeks it to the chapter-relative second chosen by the helper,
     * converted to milliseconds.
     */
    private void resumePlayback() {
        startMediaPlayer();
        int currentChapterIndex = PlayerServiceHelper.getCurrentChapterIndex(
                mBookPosition, mChapters);
        int seekTo = PlayerServiceHelper.calculateSeekPosition(
                currentChapterIndex, mBookPosition, mChapters);
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo((long) seekTo * 1000);
        }
        startUiUpdates();
    }

    /**
     * The old player is stopped and released. A book with an audio file gets that chapter's audio
     * extracted to a temporary MP3, and any other book streams HLS.
     */
    private void restartPlayback() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            releaseMediaPlayer();
        }
        if (BookManager.hasAudioFile(mPath)) {
            createTempFile();
        } else {
            playStream();
        }
    }

    @OptIn(markerClass = UnstableApi.class)
    private void playStream() {
        if (mChapters == null) {
            return;
        }
        int currentChapterIndex = PlayerServiceHelper.getCurrentChapterIndex(
                mBookPosition, mChapters);
        // A chapter with an empty path gives an empty audioUrl rather than the bare base URL.
        String chapterAudioUrl = mChapters[currentChapterIndex].audioUrl;
        audioUrl = chapterAudioUrl.isEmpty() ? "" : mBaseUrl + chapterAudioUrl;
        MediaItem mediaItem = MediaItem.fromUri(audioUrl);
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
        HlsMediaSource.Factory mediaSourceFactory =
                new HlsMediaSource.Factory(dataSourceFactory);
        MediaSource mediaSource = mediaSourceFactory.createMediaSource(mediaItem);
        setExoPlayer(mediaItem, mediaSource);
    }

    /**
     * The chapter number passed to BookManager counts from 1, hence mTextCurrentChapter + 1. On
     * any failure the task yields null and no player is built.
     */
    private void createTempFile() {

        new TaskRunner().executeAsync(() -> {
            try {
                File file = File.createTempFile("ixtara_", ".mp3");
                BookManager.setKey(mKey);
                BookManager.getMp3SyncedBook(mPath, file, mTextCurrentChapter + 1);
                return file;
            } catch (Exception e) {
            }
            return null;
        }, file -> {
            if (file == null) return;
            try {
                setExoPlayer(MediaItem.fromUri(Uri.fromFile(file)), null);
            } catch (Exception ignored) {
            }
        });


    }

    @OptIn(markerClass = UnstableApi.class)
    private void setExoPlayer(MediaItem mediaItem, MediaSource mediaSource) {
        // EXACT seek parameters make seeks land on the requested millisecond rather than a nearby
        // sync point, which keeps audio offsets aligned with words.
        mMediaPlayer = new ExoPlayer.Builder(getApplicationContext())
                .setSeekParameters(SeekParameters.EXACT)
                .build();
        // Recorded so that updateBookPosition can tell whether mBookPosition still belongs to this
        // player's chapter.
        mChapterId = PlayerServiceHelper.getChapterId(mBookID, mChapters, mBookPosition);

        configureExoPlayer(mediaItem, mediaSource);
        prepareAndPlayExoPlayer();
        configureListeners();
    }

    @OptIn(markerClass = UnstableApi.class)
    private void configureExoPlayer(MediaItem mediaItem,
                                    MediaSource mediaSource) {
        // Streams use the prepared HLS source, while local files use the plain media item.
        if (mediaSource != null)
            mMediaPlayer.setMediaSource(mediaSource);
        else
            mMediaPlayer.setMediaItem(mediaItem);

        AudioAttributes audioAttributes = new AudioAttributes.Builder().build();
        // Passing true lets ExoPlayer handle audio focus itself.
        mMediaPlayer.setAudioAttributes(audioAttributes, true);
        mMediaPlayer.setPlaybackSpeed(PLAYBACK_SPEEDS[mPlaybackSpeedIndex]);
    }

    private void prepareAndPlayExoPlayer() {
        mMediaPlayer.prepare();
        // Synced books skip the second-based seek. Their start point comes from the word offsets
        // and any pending reader location in postPlayConfigurations.
        if (!PlayerServiceHelper.isSyncedBook(mPath)) seekToPosition();
        mMediaPlayer.play();
        postPlayConfigurations();
    }

    /**
     * For example, a position of 1250 in a chapter starting at 1200 seeks to 50000 ms. With no
     * chapters the whole position is used.
     */
    private void seekToPosition() {
        int startTime = mChapters == null ? 0 :
                mChapters[PlayerServiceHelper.getCurrentChapterIndex(
                        mBookPosition, mChapters)].offset;
        int seekTo = mBookPosition - startTime;
        mMediaPlayer.seekTo(seekTo * 1000L);
    }

    /**
     * Resets the page base, sends the current word, and applies a pending reader location, which
     * clears it and seeks. The word is then sent again before the ticker starts.
     */
    private void postPlayConfigurations() {
        mBaseOffsetIndex = 0;
        mTextOffsetIndex = getWordIndex(mMediaPlayer.getCurrentPosition());

        sendDataToEpub();

        if (mReaderLocation != -1) {
            seekToReaderPosition(mReaderLocation);
        }

        sendDataToEpub();
        startUiUpdates();
        updatePlayerUi();
    }

    private void configureListeners() {
        if (mMediaPlayer == null) return;
        mMediaPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                Player.Listener.super.onPlaybackStateChanged(playbackState);
                handlePlaybackState(playbackState);
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                updateNotification();
                MiniPlayerManager.getInstance().setMiniPlayerUI();
            }
        });
    }


    /**
     * At the end of a chapter with the end-of-chapter timer on, playback stops there instead of
     * advancing. Otherwise it advances unless this is the last chapter, and nextChapter may still
     * refuse when the next chapter has no audio.
     */
    private void handlePlaybackState(int playbackState) {
        if (playbackState == Player.STATE_ENDED) {
            stopUiUpdates();

            if (mEndOfChapterTimerOn) {
                handleEndOfChapterTimer();
                return;
            }

            if (shouldGoToNextChapter()) {
                nextChapter();
            }
        }
    }

    /**
     * Sends the current word's offset, the word offset at the last page change, the gap, the
     * chapter index and both sync flags. When the base lies after the current word, the base index
     * is reset to 0, but this call still sends the old base offset.
     */
    private void sendDataToEpub() {
        if (mTextOffsetIndex < 0
                || mWordOffsets == null) {
            return;
        }

        int baseWordOffset = mBaseOffsetIndex == 0 ? 0 :
                getWordOffsetByIndex(mBaseOffsetIndex);

        if (baseWordOffset > getWordOffsetByIndex(mTextOffsetIndex)) {
            mBaseOffsetIndex = 0;
        }

        // At the chapter's first word there is no page gap to carry.
        if (mTextOffsetIndex == 0)
            mGap = 0;
        Log.i(TAG, " goto : sendDataToEpub: getWordOffset(mTextOffsetIndex) = " + getWordOffsetByIndex(mTextOffsetIndex) + "  gap = " + mGap);
        EventBus.getDefault().post(new AudioSyncEvent(
                getWordOffsetByIndex(mTextOffsetIndex),
                baseWordOffset,
                mGap,
                PlayerServiceHelper.getCurrentChapterIndex(
                        mBookPosition, mChapters),
                mSyncAudio,
                mSyncReader));
    }

    /**
     * A null or empty list gives 0, and an index past the end is clamped to the last entry. For
     * example, with 40 entries, index 55 gives entry 39.
     */
    private int getWordOffsetByIndex(int index) {
        if (mWordOffsets == null) {
            return 0;
        }
        if (mWordOffsets.isEmpty()) {
            return 0;
        }
        if (index >= mWordOffsets.size())
            return mWordOffsets.get(mWordOffsets.size() - 1);
        return mWordOffsets.get(index);
    }

    /**
     * Maps a text offset to an index into the parallel lists. An offset at or past the last word
     * gives the last index, and anything else goes through the helper's binary search.
     */
    private int getAudioTimeIndex(long wordOffset) {
        Log.i(TAG, "getAudioTime: wordOffset = " + wordOffset);
        if (mWordOffsets == null || mWordOffsets.isEmpty()) {
            return 0;
        }
        // A word at or past the last synced offset maps to the last index.
        if (wordOffset >= mWordOffsets.get(mWordOffsets.size() - 1)) {
            return mWordOffsets.size() - 1;
        }

        return PlayerServiceHelper.wordBinarySearch(mWordOffsets, wordOffset);
    }

    // getWordIndex from audio time
    private int getWordIndex(long audioTime) {
        if (mAudioOffsets == null || mAudioOffsets.isEmpty() || audioTime == 0
                || audioTime < mAudioOffsets.get(0)) {
            return 0;
        }
        if (audioTime >= mAudioOffsets.get(mAudioOffsets.size() - 1)) {
            return mAudioOffsets.size() - 1;
        }

        return PlayerServiceHelper.timeBinarySearch(mAudioOffsets, audioTime);
    }

    /**
     * Books of type "mp3" keep no word offsets. Sync files are numbered from 1, and when none is
     * found the previous chapter's lists stay in place.
     */
    private void loadChapterSyncOffsets() {
        if (mBookInfo.type.equals("mp3"))
            return;
        mTextCurrentChapter = PlayerServiceHelper.getCurrentChapterIndex(
                mBookPosition, mChapters);
        AudioSync audioSync = BookManager.getAudioSyncFileByNumber(mPath, mTextCurrentChapter + 1);
        if (audioSync == null) return;
        mWordOffsets = audioSync.getWordsOffsets();
        mAudioOffsets = audioSync.getAudioOffsets();
    }

    /**
     * Scans forward from the current word and returns the word before the first start later than
     * the given time. For example, with starts [0, 400, 900, 1500], current 1 and 1000 ms, it
     * stops at 3 and returns 2. Past the last start it returns the last index.
     */
    private int getNextWordIndex(int audioOffset) {
        for (int index = mTextOffsetIndex; index < mAudioOffsets.size(); index++) {
            if (audioOffset < mAudioOffsets.get(index)) {
                if (index == 0)
                    return index;
                else
                    return index - 1;
            }
        }

        return mAudioOffsets.size() - 1;
    }

    /**
     * Makes the current word the base for later AudioSyncEvents and stores the reader's gap.
     */
    public void epubPageChanged(int gap) {
        mBaseOffsetIndex = mTextOffsetIndex;
        mGap = gap;
    }

    public void setTextChapter(int chapter) {
        mTextCurrentChapter = chapter;
    }

    public void setReaderLocation(int wordIndex) {
        mReaderLocation = wordIndex;
    }

    /**
     * Prefers an exact match of the reader's word offset and otherwise takes the nearest index by
     * search. It then seeks to that word's start in milliseconds and makes it the new page base
     * with a gap of 0.
     */
    public void syncAudioWithReader(int startWordOffset) {
        // seek the audio to the word shown by the reader
        if (mAudioOffsets.isEmpty()) return;


        if (mWordOffsets.isEmpty()) {
            loadChapterSyncOffsets();
        }
        mTextOffsetIndex = mWordOffsets.indexOf(startWordOffset);
        if (mTextOffsetIndex == -1) {
            mTextOffsetIndex = getAudioTimeIndex(startWordOffset);
        }

        epubPageChanged(0);

        if (mTextOffsetIndex != -1 && mMediaPlayer != null) {
            mMediaPlayer.seekTo(Math.toIntExact(
                    mAudioOffsets.get(mTextOffsetIndex)));
        }
        if (mMediaPlayer != null)
            updateBookPosition();
    }

    /**
     * Reads the player's position, so it relies on a player being present, as it is when
     * togglePlay calls it.
     */
    public void syncReaderWithAudio() {
        mTextOffsetIndex = getWordIndex(mMediaPlayer.getCurrentPosition());
        mSyncReader = true;
        sendDataToEpub();
    }

    /**
     * Only synced books with audio offsets are moved. The player seeks to the word's audio start
     * and resumes, and the pending reader location is cleared so it is not applied again.
     */
    public void seekToReaderPosition(int startWordOffset) {
        if (mMediaPlayer == null) return;
        if (!PlayerServiceHelper.isSyncedBook(mPath)) return;
        if (mAudioOffsets == null || mAudioOffsets.isEmpty())
            return;

        mMediaPlayer.seekTo(Math.toIntExact(mAudioOffsets.get(getAudioTimeIndex(startWordOffset))));
        mTextOffsetIndex = getWordIndex(mMediaPlayer.getCurrentPosition());
        epubPageChanged(0);
        mMediaPlayer.play();
        startUiUpdates();
        sendDataToEpub();
        mReaderLocation = -1;

    }

    /**
     * Differs from togglePlay in that pausing cancels all of this app's notifications, and
     * resuming reloads the sync offsets before sending the current word. updateNotification runs
     * afterwards in both branches.
     */
    public void togglePlayReader() {
        if (mMediaPlayer == null) {
            play();
            return;
        }
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            NotificationManager n = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (n != null) {
                n.cancelAll();
            }

            stopUiUpdates();
            updatePlayerUi();
        } else {
            mMediaPlayer.play();
            startUiUpdates();
            loadChapterSyncOffsets();
            mTextOffsetIndex = getWordIndex(mMediaPlayer.getCurrentPosition());
            sendDataToEpub();
        }
        updateNotification();
    }

    /**
     * Advances only once the position is past the next word's start, and does nothing at the last
     * word. For example, with starts [0, 400, 900], index 0 and 950 ms, it moves to 2.
     */
    private void moveOneWord(long currentPosition) {

        if (mAudioOffsets == null || mAudioOffsets.isEmpty()
                || mTextOffsetIndex < 0 || mTextOffsetIndex >= mAudioOffsets.size() - 1) {
            return;
        }

        if (currentPosition > mAudioOffsets.get(mTextOffsetIndex + 1)) {
            mTextOffsetIndex = getNextWordIndex((int) currentPosition);
            Log.i(TAG, "updateUi: mTextOffsetIndex = " + mTextOffsetIndex);
        }
    }

    public void syncAudioWithReader(boolean syncAudio) {
        mSyncAudio = syncAudio;
    }

    public void stopSyncReaderWithAudio() {
        mSyncReader = false;
    }

    /**
     * Setting the field to null marks that no player exists, which the public methods check before
     * using it.
     */
    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Plays the existing player, so a player must already exist. Synced books also push the
     * current word to the reader.
     */
    private void startMediaPlayer() {
        mMediaPlayer.play();
        if (PlayerServiceHelper.isSyncedBook(mPath)) {
            mTextOffsetIndex = getWordIndex(mMediaPlayer.getCurrentPosition());
            sendDataToEpub();
        }
    }

    /**
     * Timer threads only post work through a Handler bound to the caller's looper, so player and
     * UI code run on that thread.
     */
    public void startUiUpdates() {
        // Cancelling any earlier ticker keeps a single 100 ms updater running.
        if (mTimer != null) mTimer.cancel();
        mTimer = new Timer(false);
        Handler handler = new Handler();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> {
                    if (mMediaPlayer == null) {
                        return;
                    }
                    // Synced books do not move the saved position on each tick. Seeks and chapter
                    // changes update it instead.
                    if (!PlayerServiceHelper.isSyncedBook(mPath)) {
                        updateBookPosition();
                    }
                    updatePlayerUi();
                });
            }
        };
        mTimer.schedule(task, 0, 100);
        // The sample-limit check is created only once (again after destroyService cancels it) and
        // then runs every 5 seconds; stopUiUpdates does not cancel it.
        startEndSampleTimer(handler);

    }

    /**
     * Reuses the Handler from the first call. The null check is what keeps this timer to a single
     * instance.
     */
    private void startEndSampleTimer(Handler handler) {
        if (endSampleTimer != null)
            return;

        endSampleTimer = new Timer(false);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> {
                    if (mMediaPlayer == null) {
                        return;
                    }
                    checkDurationAndOpenSubscriptionFragment();
                });
            }
        };
        endSampleTimer.schedule(task, 0, 5000);
    }

    /**
     * A cancelled Timer cannot be scheduled again, which is why startUiUpdates always creates a
     * new one.
     */
    public void stopUiUpdates() {
        if (mTimer == null) {
            return;
        }
        mTimer.cancel();
    }

    /**
     * An end time of 1 lies far in the past, so updatePlayerUi reports the end-of-timer value.
     */
    private void handleEndOfChapterTimer() {
        mTimerEndTime = 1;
        mEndOfChapterTimerOn = false;
        updatePlayerUi();
    }

    private boolean shouldGoToNextChapter() {
        return mChapters != null && PlayerServiceHelper.getCurrentChapterIndex(
                mBookPosition, mChapters) < mChapters.length - 1;
    }

    /**
     * Skips chapters whose audio URL is null or empty. For example, from chapter 2, with chapter 3
     * empty and chapter 4 set, it goes to 4. When none is found it does nothing.
     */
    public void goToNextAvailableChapter(int currentChapter) {
        if (mChapters == null) {
            return;
        }
        for (int i = currentChapter + 1; i < mChapters.length; i++) {
            if (mChapters[i].audioUrl != null && !mChapters[i].audioUrl.isEmpty()) {
                goToChapter(i);
                return;
            }
        }
    }

    public void updatePlayerUi() {
        if (mBookInfo == null || mMediaPlayer == null) {
            return;
        }

        try {
            int currentChapterPosition = (int) (mMediaPlayer.getCurrentPosition() / 1000);
            int currentChapter = PlayerServiceHelper.getCurrentChapterIndex(mBookPosition, mChapters);
            // For example, with the end 60000 ms away, the value is 60000. With no timer the end
            // time is 0, the value is negative, and it becomes the end-of-timer constant before
            // the helper picks what to send.
            int timerValue = (int) (mTimerEndTime - System.currentTimeMillis());
            if (timerValue < 100) timerValue = AudioBookUpdateEvent.TIMER_VALUE_END_OF_TIMER;

            int timerValueToSend = PlayerServiceHelper.getTimerValue(timerValue,
                    mEndOfChapterTimerOn,
                    mTimerEndTime);
            // The word index is advanced before the sync event is sent, and any exception skips
            // the whole update.
            moveOneWord(mMediaPlayer.getCurrentPosition());
            sendDataToEpub();
            sendEventToPlayerUI(currentChapterPosition, currentChapter, timerValueToSend);
        } catch (Exception ignored) {
        }

    }

    /**
     * The chapter length prefers audioLength and falls back to length when it is 0. The book
     * duration falls back from audioDuration to length in the same way.
     */
    private void sendEventToPlayerUI(int currentChapterPosition,
                                     int currentChapter,
                                     int timerValue) {
        EventBus.getDefault().post(new AudioBookUpdateEvent(
                mChapters[currentChapter].title,
                currentChapter,
                mChapters.length,
                PLAYBACK_SPEEDS[mPlaybackSpeedIndex],
                mMediaPlayer != null && mMediaPlayer.isPlaying(),
                mChapters[currentChapter].audioLength == 0
                        ? mChapters[currentChapter].length
                        : mChapters[currentChapter].audioLength,
                (int) mChapters[currentChapter].audioOffset,
                currentChapterPosition,
                (int) (mBookInfo.audioDuration == 0
                        ? mBookInfo.length : mBookInfo.audioDuration),
                timerValue,
                mChapters[currentChapter].audioUrl
        ));
    }

    public boolean getIsPlaying() {
        return PlayerServiceHelper.getIsPlaying(mMediaPlayer);
    }

    public int getDuration() {
        return PlayerServiceHelper.getDuration(mMediaPlayer);
    }

    /**
     * Book position is the chapter offset plus whole seconds played. For example, with offset 1200
     * and the player at 65400 ms, it gives 1265. If the next chapter starts at 1260, the clamp
     * makes it 1259.
     */
    private void updateBookPosition() {
        if (mMediaPlayer == null
                || mChapterId != PlayerServiceHelper.getChapterId(mBookID, mChapters, mBookPosition)) {
            return;
        }
        int currentChapterPosition = (int) (mMediaPlayer.getCurrentPosition() / 1000);
        int currentChapter = PlayerServiceHelper.getCurrentChapterIndex(mBookPosition, mChapters);
        int currentBookPosition = mChapters == null ? currentChapterPosition :
                mChapters[currentChapter].offset + currentChapterPosition;
        // A chapter's last fraction of a second stays in that chapter, short of the next one's offset.
        if (mChapters != null && currentChapter + 1 < mChapters.length)
            currentBookPosition = Math.min(currentBookPosition, mChapters[currentChapter + 1].offset - 1);
        updateBookLastPosition(currentBookPosition);
    }

    private void updateBookLastPosition(int currentBookPosition) {
        mBookPosition = currentBookPosition;
        EventBus.getDefault().post(new UpdatePositionEvent(mBookPosition));
    }

    /**
     * The path becomes "" rather than null, so opening any non-empty path afterwards proceeds. The
     * sync indexes are reset, and the foreground state, notification and mini player are removed.
     */
    public void unLoadBook() {
        releaseMediaPlayer();
        mPath = "";
        mBookPosition = 0;
        mBookInfo = null;
        mChapters = null;
        mTextOffsetIndex = 0;
        mGap = 0;
        mBaseOffsetIndex = 0;
        if (mZipFile != null) {
            try {
                mZipFile.close();
            } catch (IOException ignored) {
            }
            mZipFile = null;
        }
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
        stopForeground(true);
        MiniPlayerManager.getInstance().hideMiniPlayer();

    }

    @Override
    public void onDestroy() {
        // onDestroy and onTaskRemoved both go through destroyService, so a second call finds the
        // player already released and returns early.
        destroyService();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        destroyService();
    }

    /**
     * The sample timer is cancelled and nulled so a later startUiUpdates creates a new one. With
     * no player the method returns before stopForeground.
     */
    private void destroyService() {
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
        stopUiUpdates();
        if (endSampleTimer != null) {
            endSampleTimer.cancel();
            endSampleTimer = null;
        }
        if (mMediaPlayer == null) {
            return;
        }
        if (mMediaPlayer.isPlaying())
            mMediaPlayer.stop();
        releaseMediaPlayer();
        stopForeground(true);
    }

    private void checkDurationAndOpenSubscriptionFragment() {
        if (mChapters == null)
        {
            Log.e(TAG, "checkDurationAndOpenSubscriptionFragment: mChapters is null" );
            return;
        }
        Log.i(TAG, "checkDurationAndOpenSubscriptionFragment: bookAccess = " + bookAccess);
        if (bookAccess == 1)
            return;
        // For example, with bookAccess 0.1, an audio duration of 36000 and position 3500 + 120 =
        // 3620, the fraction is about 0.1006, which pauses playback.
        int currentChapterPosition = (int) (mMediaPlayer.getCurrentPosition() / 1000);
        int currentChapter = PlayerServiceHelper.getCurrentChapterIndex(mBookPosition, mChapters);
        int currentBookPosition =
                (int) (mChapters[currentChapter].audioOffset + currentChapterPosition);

        float percentage = 1;
        if (mBookInfo != null) {
            long duration = mBookInfo.audioDuration == 0 ? mBookInfo.length :
                    mBookInfo.audioDuration;

            percentage = (float) currentBookPosition / duration;

            Log.i(TAG, "checkDurationAndOpenSubscriptionFragment: percentage = " + percentage);
        }
        if (percentage < bookAccess) {
            return;
        }

        mMediaPlayer.pause();
        mTimer.cancel();
        // Synced books collapse the player through an event. Others call onSampleEnded once, until
        // setSubscriptionPageOpened(false) allows another call.
        if (PlayerServiceHelper.isSyncedBook(mPath)) {
            EventBus.getDefault().post(new AudioBookCollapsedEvent());
            return;
        }
        if (mSubscriptionPageOpened)
            return;
        mSubscriptionPageOpened = true;
        mReaderListener.onSampleEnded();
    }

    public void setSubscriptionPageOpened(boolean subscriptionPageOpened) {
        mSubscriptionPageOpened = subscriptionPageOpened;
    }

    /**
     * Runs when the delayed sleep timer fires. It pauses playback but leaves the player loaded.
     */
    Runnable mStopPlayerTask = () -> {
        if (mMediaPlayer != null)
            mMediaPlayer.pause();
        stopUiUpdates();
        // As at the end of a chapter, the player shows the timer finished and playback stopped.
        mTimerEndTime = 1;
        updatePlayerUi();
    };
}
