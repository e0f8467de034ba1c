package co.ixtara.reader.util;

import android.content.Context;

import co.ixtara.reader.api.ReadingSession;
import co.ixtara.reader.database.stats.DatabaseManager;

import java.util.HashMap;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stats Monitor, singleton.
 * <p>
 * 1. detects start and end of session.
 * 2. Updates existing session in case of continuing reader.
 * 3. Splits Session in case of disconnection.
 * 4. Calculates pages read and saves sessions.
 * <p>
 * Current ranges as follows - subject to change of course.
 * A session will continue if:
 * Time is between 1/ACCEPTANCE_FOLDS to ACCEPTANCE_FOLDS * (estimated amount of time by status)
 */

public class StatsMonitor {
    private static final String TAG = StatsMonitor.class.getSimpleName();

    private static StatsMonitor instance;
    private final Context mContext;
    private int mWordsPerMinute;
    private ReadingSession mCurrentSession;
    /**
     * Accepts a page when the time spent is between estimate / 8 and estimate * 8, e.g. an 80s
     * estimate accepts 10s to 640s.
     */
    private static final int ACCEPTANCE_FOLDS = 8;
    /**
     * Keyed by page start offset, in ascending order. Values keep the largest end and largest word
     * count seen, so revisits never shrink coverage.
     */
    private TreeMap<Integer, Integer> mOffsetLength = new TreeMap<>();
    private HashMap<Integer, Integer> mOffsetWordCount = new HashMap<>();
    private int mCurrentWordPerPage;
    /** Set while a split ends the session, whose end time is already capped. */
    private boolean mSplitting;

    public static StatsMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new StatsMonitor(context);
        }
        return instance;
    }

    private StatsMonitor(Context context) {
        mContext = context;
    }

    /**
     * starts a session. Important if session reached by manual navigation.
     *
     * @param bookId
     * @param bookFileId
     * @param start
     */
    public void startSession(int bookId,
                             int bookFileId,
                             int start,
                             int wordPerPage,
                             int wordsPerMinute) {
        // Saves the current session before starting. The session endSession creates is replaced on
        // the next line.
        endSession(true);
        mCurrentSession = createNewSession(bookId, bookFileId, start);
        this.mWordsPerMinute = wordsPerMinute;
        // 0 becomes 1 so calculatePagesRead never divides by zero.
        this.mCurrentWordPerPage = wordPerPage == 0 ? 1 : wordPerPage;
    }

    private ReadingSession createNewSession(int bookId, int bookFileId, int start) {
        ReadingSession session = new ReadingSession();
        session.setBookId(bookId);
        session.setBookFileId(bookFileId);
        session.setStartTimeMillis(System.currentTimeMillis());
        session.setEndTimeMillis(System.currentTimeMillis());
        session.setStartOffset(start);
        String uuid = UUID.randomUUID().toString();
        session.setUuid(uuid);
        session.setMd5(ReadingSession.generateMD5(uuid));
        // The maps are cleared here, so callers must capture the covered pairs before creating a
        // new session, as endSession does.
        mOffsetLength.clear();
        mOffsetWordCount.clear();
        return session;
    }

    /**
     * must be called with true upon session changes by reader and back.
     *
     * @param startNew - true if session should continue (and create a new one/)
     */
    public void endSession(boolean startNew) {
        if (mCurrentSession == null) {
            return;
        }
        // A split has capped the end time already; otherwise the session ends now.
        if (!mSplitting) {
            mCurrentSession.setEndTimeMillis(System.currentTimeMillis());
        }
        int[][] uniquePairs = getUniquePairs();
        mCurrentSession.setCoveredOffsetArray(uniquePairs[0]);
        mCurrentSession.setCoveredLengthArray(uniquePairs[1]);
        mCurrentSession.setPagesRead(calculatePagesRead());
        // Nothing was covered, so nothing is saved. The next session starts at the old end offset.
        if (uniquePairs[0].length == 0) {
            mCurrentSession = startNew ? createNewSession(mCurrentSession.getBookId(), mCurrentSession.getBookFileId(), mCurrentSession.getEndOffset()) : null;
            return;
        }
        mCurrentSession.setEndOffset(uniquePairs[0][uniquePairs[0].length - 1]);
        // createNewSession replaces the field, so the finished session is kept here to be saved.
        ReadingSession oldSession = mCurrentSession;
        mCurrentSession = startNew ? createNewSession(oldSession.getBookId(), oldSession.getBookFileId(), oldSession.getEndOffset()) : null;
        // Written before returning, so a reader that closes right after reads the whole session.
        DatabaseManager.getInstance(mContext).addSession(oldSession);
    }

    /**
     * sums word count of all ranges and divides it by words per page, rounded to the nearest page.
     *
     * @return pages read so far.
     */
    private int calculatePagesRead() {
        int count = 0;
        for (Integer start : mOffsetWordCount.keySet()) {
            count += mOffsetWordCount.get(start);
        }
        // E.g. 620 words at 250 words per page gives 2.48, rounded to 2.
        return Math.round((float) count / mCurrentWordPerPage);
    }

    /**
     * gets array of unique pairs of existing values (no repetitions)
     *
     * @return array.
     */
    private int[][] getUniquePairs() {
        // Two rows of equal length: column i pairs an offset with its stored end.
        int[][] array = new int[2][mOffsetLength.keySet().size()];
        int i = 0;
        for (Integer key : mOffsetLength.keySet()) {
            array[0][i] = key;
            array[1][i] = mOffsetLength.get(key);
            i++;
        }
        return array;
    }

    /**
     * logs a single page.
     * based on the time passed since the last log, ignores it, logs it, or splits the session.
     *
     * @param startOffset - start of current page
     * @param endOffset   - length of current range
     */
    public void logPage(int startOffset, int endOffset, int wordCount) {
        // Zero-word pages are ignored.
        if (mCurrentSession == null || wordCount == 0) {
            return;
        }
        // Compared below against seconds since the epoch.
        int lastEndTime = mCurrentSession.getEndTime();
        int currentTimeInSeconds = (int) (System.currentTimeMillis() / 1000);
        int diff = currentTimeInSeconds - lastEndTime;
        // E.g. 200 words at 250 wpm gives 48s, so min is 6s and max is 384s.
        int estimatedTimeToRead = (int) ((float) wordCount / mWordsPerMinute * 60.0);
        int minAcceptedRange = estimatedTimeToRead / ACCEPTANCE_FOLDS;
        int maxAcceptedRange = estimatedTimeToRead * ACCEPTANCE_FOLDS;

        // A page left faster than the minimum only extends the end time and is not recorded as
        // read.
        if (diff < minAcceptedRange) {
            // just update end time and return.
            mCurrentSession.setEndTimeMillis(System.currentTimeMillis());
            return;
        }
        if (mOffsetLength.containsKey(startOffset)) {
            Integer oldEnd = mOffsetLength.get(startOffset);
            mOffsetLength.put(startOffset, oldEnd > endOffset ? oldEnd : endOffset);
        } else {
            mOffsetLength.put(startOffset, endOffset);
        }

        if (mOffsetWordCount.containsKey(startOffset)) {
            Integer oldCount = mOffsetWordCount.get(startOffset);
            mOffsetWordCount.put(startOffset, oldCount > wordCount ? oldCount : wordCount);
        } else {
            mOffsetWordCount.put(startOffset, wordCount);
        }

        // The page was already added to the maps, so it counts toward the session being closed.
        // That session's end time is its last end plus the estimate.
        if (diff > maxAcceptedRange) {
            // end current and save, and start over.
            // time definitely should be estimatedTimeToRead Seconds.
            mCurrentSession.setEndTime(lastEndTime + estimatedTimeToRead);
            mSplitting = true;
            endSession(true);
            mSplitting = false;
            return;
        }

        mCurrentSession.setEndTimeMillis(System.currentTimeMillis());
        int[][] uniquePairs = getUniquePairs();
        mCurrentSession.setCoveredOffsetArray(uniquePairs[0]);
        mCurrentSession.setCoveredLengthArray(uniquePairs[1]);
        mCurrentSession.setPagesRead(calculatePagesRead());
        if (uniquePairs[0].length != 0) {
            mCurrentSession.setEndOffset(uniquePairs[0][uniquePairs[0].length - 1]);
        }
        // Saves the still-open session after every accepted page, so the same uuid is written
        // repeatedly.
        DatabaseManager.getInstance(mContext).addSession(mCurrentSession);
    }

    /**
     * Unlike logPage, word counts are never added for new offsets here, so pages read only rise
     * from offsets already logged by pages.
     */
    public void logAudioFrame(int start, int end) {
        if (mCurrentSession == null) {
            return;
        }
        // Read before any update so a split can cap the end time from the previous value.
        int lastEndTime = mCurrentSession.getEndTime();
        if (mOffsetLength.containsKey(start)) {
            Integer oldEnd = mOffsetLength.get(start);
            mOffsetLength.put(start, oldEnd > end ? oldEnd : end);
        } else {
            mOffsetLength.put(start, end);
        }

        if (mOffsetWordCount.containsKey(start)) {
            Integer oldCount = mOffsetWordCount.get(start);
            mOffsetWordCount.put(start, oldCount);
        }

        // a frame longer than 15 splits the session.
        if (end > 15) {
            // end current and save, and start over.
            // time is capped at 15 seconds.
            mCurrentSession.setEndTime(lastEndTime + 15);
            mSplitting = true;
            endSession(true);
            mSplitting = false;
            return;
        }

        // From here on it mirrors the end of logPage: it refreshes coverage and pages, then saves
        // the open session.
        mCurrentSession.setEndTimeMillis(System.currentTimeMillis());
        int[][] uniquePairs = getUniquePairs();
        mCurrentSession.setCoveredOffsetArray(uniquePairs[0]);
        mCurrentSession.setCoveredLengthArray(uniquePairs[1]);
        mCurrentSession.setPagesRead(calculatePagesRead());
        if (uniquePairs[0].length != 0) {
            mCurrentSession.setEndOffset(uniquePairs[0][uniquePairs[0].length - 1]);
        }
        DatabaseManager.getInstance(mContext).addSession(mCurrentSession);
    }
}
