/*
 * Collects the options for opening one book and launches the reader. The setters only store values
 * and return this for chaining. build() copies everything into Intent extras, starts
 * ReaderActivity, and then, for books with audio, sets up a shared mini player. Clicking the mini
 * player restarts the same intent. Closing it ends the stats session and hands that session to the
 * stats listener.
 */
package co.ixtara.reader.api;

import android.content.Context;
import android.content.Intent;

import co.ixtara.reader.ReaderActivity;
import co.ixtara.reader.database.stats.DatabaseManager;
import co.ixtara.reader.util.MiniAudioPlayer;
import co.ixtara.reader.util.MiniPlayerManager;
import co.ixtara.reader.util.StatsMonitor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ReaderBuilder {

    public static final int SAVE_STATE_NOT_SAVED = 0;
    public static final int SAVE_STATE_SAVED = 1;
    public static final int SAVE_STATE_DISABLED = 2;

    private final Context context;
    private final int bookID;
    private int fileId;
    private List<NotesAndMarks> notesAndMarks;
    private ReaderListener readerListener;
    private String title, cover;
    private int position;
    private float percentageView;
    /**
     * Expected to hold one of the SAVE_STATE_* constants. An unset field is 0, which equals
     * SAVE_STATE_NOT_SAVED.
     */
    private int saveState;
    private boolean downloadEnabled;
    private ReaderStyle style;
    private StatsSessionListener readingStatsListener;
    private boolean miniPlayerEnabled = true;
    /**
     * -1 marks "not set" and is passed to MiniPlayerManager.initialize unchanged.
     */
    private int miniPlayerMargin = -1;

    public ReaderBuilder(Context context, int bookID) {
        this.context = context;
        this.bookID = bookID;
    }

    public ReaderBuilder setReaderStyle(ReaderStyle style) {
        this.style = style;
        return this;
    }

    public ReaderBuilder setFileId(int fileId) {
        this.fileId = fileId;
        return this;
    }

    public ReaderBuilder setNotesAndMarks(List<NotesAndMarks> notesAndMarks) {
        this.notesAndMarks = notesAndMarks;
        return this;
    }

    public ReaderBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public ReaderBuilder setCover(String cover) {
        this.cover = cover;
        return this;
    }

    public ReaderBuilder setPosition(int position) {
        this.position = position;
        return this;
    }

    public ReaderBuilder setPercentageView(float percentageView) {
        this.percentageView = percentageView;
        return this;
    }

    public ReaderBuilder setReaderListener(ReaderListener readerListener) {
        this.readerListener = readerListener;
        return this;
    }

    public ReaderBuilder setSaveState(int saveState) {
        this.saveState = saveState;
        return this;
    }

    public ReaderBuilder setDownloadEnabled(boolean downloadEnabled) {
        this.downloadEnabled = downloadEnabled;
        return this;
    }

    public ReaderBuilder setReadingStatsListener(StatsSessionListener readingStatsListener) {
        this.readingStatsListener = readingStatsListener;
        return this;
    }

    public ReaderBuilder setMiniPlayerMargin(int miniPlayerMarginPx) {
        this.miniPlayerMargin = miniPlayerMarginPx;
        return this;
    }

    public ReaderBuilder disableMiniPlayer() {
        miniPlayerEnabled = false;
        return this;
    }

    public void build() {
        Intent intent = new Intent(context, ReaderActivity.class);
        // The extra keys are the names the reader activity reads back, so renaming any of them
        // breaks the hand-off.
        intent.putExtra("bookId", bookID);
        // The list is copied into an ArrayList, which is Serializable, so any List implementation
        // goes. Null stays null.
        intent.putExtra("notesAndMarks", notesAndMarks == null ? null : new ArrayList<>(notesAndMarks));
        intent.putExtra("saveState", saveState);
        intent.putExtra("downloadEnabled", downloadEnabled);
        intent.putExtra("title", title);
        intent.putExtra("fileId", fileId);
        intent.putExtra("cover", cover);
        intent.putExtra("style", style);
        intent.putExtra("position", position);
        intent.putExtra("percentageView", percentageView);
        // Both listeners travel as Intent extras. StatsSessionListener extends Parcelable for this
        // reason.
        intent.putExtra("readerListener", readerListener);
        intent.putExtra("statsListener", readingStatsListener);
        // Sets the component explicitly to that class name inside the caller's own package.
        intent.setClassName(context.getPackageName(), "co.ixtara.reader.ReaderActivity");
        context.startActivity(intent);

        // Runs after the reader has started, and receives the same intent so the mini player can
        // reopen the reader with identical extras.
        initMiniPlayer(intent);
    }


    private void initMiniPlayer(Intent intent) {
        if (!miniPlayerEnabled)
            return;
        BookInfo bookInfo = BookStorage.getBookInfo(context, bookID);
        // Audio counts as present when the file type is "mp3" or when the book has audio sync.
        // Otherwise no mini player is shown.
        boolean hasAudio = bookInfo.getFileType().equals("mp3") || bookInfo.hasAudioSync();
        if (!hasAudio)
            return;

        MiniPlayerManager manager = MiniPlayerManager.getInstance();
        // Any previous mini player is hidden before re-initializing, so only the current book's
        // player remains shown.
        manager.hideMiniPlayer();
        manager.initialize(context, cover, title, miniPlayerMargin);
        manager.showMiniPlayer();
        manager.setOnClickListener(new MiniAudioPlayer.onClickListener() {
            @Override
            public void onClick() {
                context.startActivity(intent);
            }

            @Override
            public void onClose(int position) {
                // The order matters: the reader listener gets the closing position first, then the
                // stats session is ended, and only then is it read back and sent.
                if (readerListener != null)
                    readerListener.onReaderClosed(position);
                StatsMonitor.getInstance(context).endSession(true);
                sendSessionToApp();
            }
        });
    }

    /**
     * Reads the stored session from the database and passes it to the stats listener. The session
     * is deleted only after the listener has received it. With no listener it stays stored, and a
     * JSONException leaves it in place.
     */
    private void sendSessionToApp() {
        try {
            ReadingSession session = DatabaseManager.getInstance(context).getSession();
            if (session == null)
                return;
            if (readingStatsListener != null) {
                readingStatsListener.onReadingSessionEnd(session);
                DatabaseManager.getInstance(context).deleteSessionByUuid(session.getUuid());
            }
        } catch (JSONException ignore) {
        }
    }
}
