/*
 * Static helpers for the audio player service: mapping a book position to a chapter index and id,
 * deciding whether playback can resume in place, turning player state into plain values, searching
 * sorted timing and word tables, and loading a cover bitmap from a file or URL.
 */
package co.ixtara.reader.util.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;

import co.ixtara.reader.api.IxtaraFileInfo;
import co.ixtara.reader.book.BookManager;
import co.ixtara.reader.data.IxtaraChapter;
import co.ixtara.reader.events.AudioBookUpdateEvent;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class PlayerServiceHelper {
    private PlayerServiceHelper() {
    }

    /**
     * Chapters must be in ascending offset order. Returns the chapter whose range [offset, next
     * offset) holds the position, with the last chapter taking all later positions: offsets 0,
     * 100, 250 give 1 for position 120 and 2 for 300. Position 0 or null chapters give 0;
     * otherwise an empty array gives -1.
     */
    public static int getCurrentChapterIndex(int bookPosition, IxtaraChapter[] chapters) {
        if (bookPosition == 0 || chapters == null) {
            return 0;
        }
        for (int i = 0; i < chapters.length; i++) {
            if (i == chapters.length - 1 || (bookPosition >= chapters[i].offset && bookPosition < chapters[i + 1].offset)) {
                return i;
            }
        }

        return -1;
    }

    public static int getChapterId(int bookId, IxtaraChapter[] chapters, int bookPosition) {
        int chapterIndex = PlayerServiceHelper.getCurrentChapterIndex(bookPosition, chapters);
        // Book 42, chapter 3 gives 420003; ids stay distinct within a book only while chapter
        // indexes stay below 10000.
        return bookId * 10000 + chapterIndex;
    }

    public static boolean isSyncedBook(String path) {
        IxtaraFileInfo info = BookManager.getBookInfo(path);
        if (info == null) {
            return false;
        }
        if (info.type == null) {
            return false;
        }
        return !info.type.equalsIgnoreCase("mp3");
    }

    /**
     * End-of-chapter mode wins; otherwise an end time of 0 means no timer is running and yields
     * the off value, and any other case passes timerValue through unchanged.
     */
    public static int getTimerValue(int timerValue, boolean endOfChapterTimerOn, long timerEndTime) {
        if (endOfChapterTimerOn) {
            timerValue = AudioBookUpdateEvent.TIMER_VALUE_END_OF_CHAPTER;
        } else {
            if (timerEndTime == 0) {
                timerValue = AudioBookUpdateEvent.TIMER_VALUE_OFF;
            }
        }
        return timerValue;
    }

    /**
     * Expects ascending values. An exact match returns its index; a key between two neighbors
     * returns one of them, whichever the probe reaches: for 10, 20, 30, key 25 gives 1 and key 15
     * also gives 1. An empty list gives 0. With one primitive operand, == compares values, not
     * Long references.
     */
    public static int timeBinarySearch(List<Long> list, long key) {
        int start = 0;
        int end = list.size() - 1;
        while (start <= end) {
            int midIndex = start + (end - start) / 2;
            if (key == ((list.get(midIndex)))) return midIndex;
            else if (key > (list.get(midIndex))) {
                if ((midIndex + 1) < list.size() && key < (list.get(midIndex + 1))) {
                    return midIndex;
                }
                start = midIndex + 1;
            } else {
                if (midIndex == 0 || key > (list.get(midIndex - 1))) return midIndex;
                end = midIndex - 1;
            }
        }
        return 0;
    }

    /**
     * Same search as timeBinarySearch, with each Integer widened to long before comparing.
     */
    public static int wordBinarySearch(List<Integer> list, long key) {
        int start = 0;
        int end = list.size() - 1;
        while (start <= end) {
            int midIndex = start + (end - start) / 2;
            if (key == ((list.get(midIndex)))) return midIndex;
            else if (key > (list.get(midIndex))) {
                if ((midIndex + 1) < list.size() && key < (list.get(midIndex + 1))) {
                    return midIndex;
                }
                start = midIndex + 1;
            } else {
                if (midIndex == 0 || key > (list.get(midIndex - 1))) return midIndex;
                end = midIndex - 1;
            }
        }
        return 0;
    }

    public static boolean shouldResumePlayback(ExoPlayer player, int bookId,
                                               IxtaraChapter[] chapters, int chapterId, int bookPosition) {
        // True only with a player and chapters present and when the id computed from bookPosition
        // equals chapterId: position 120 in book 42 with offsets 0, 100, 250 matches 420001.
        return player != null &&
                chapters != null &&
                chapterId == PlayerServiceHelper.getChapterId(bookId, chapters, bookPosition);

    }

    public static int calculateSeekPosition(int chapterIndex, int bookPosition, IxtaraChapter[] chapters) {
        // Makes a book position relative to its chapter start: offset 250 and position 300 give
        // 50. chapterIndex must be a valid index whenever chapters is non-null.
        return chapters == null ? bookPosition : (bookPosition - chapters[chapterIndex].offset);
    }

    public static boolean getIsPlaying(ExoPlayer player) {
        return player != null && player.isPlaying();
    }

    public static int getDuration(ExoPlayer player) {
        // An unknown duration, before the media is prepared, gives 0.
        if (player == null || player.getDuration() == C.TIME_UNSET) return 0;
        // ExoPlayer reports milliseconds; dividing by 1000 truncates to whole seconds, so 125900
        // becomes 125.
        return (int) (player.getDuration() / 1000);
    }

    public static Bitmap getCoverBitmap(String coverPath) {
        // A one-slot array lets the anonymous Target store the result, since captured locals must
        // be effectively final.
        Bitmap[] coverBitmap = new Bitmap[1];
        // Any path beginning with "http", https included, goes through Picasso; anything else is
        // read as a local file, and a read error leaves the result null.
        if (!coverPath.startsWith("http")) {
            File file = new File(coverPath);
            if (file.exists()) {
                // Read here, so the cover is in hand when this returns.
                try (InputStream in = new FileInputStream(file)) {
                    coverBitmap[0] = BitmapFactory.decodeStream(in);
                } catch (IOException ignored) {
                }
            }

        } else {
            Picasso.get().load(coverPath).into(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    coverBitmap[0] = bitmap;
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            });
        }
        // Null when the file is absent or the load fails. A remote cover comes back only when Picasso
        // already holds it in memory; otherwise it arrives after into() has returned.
        return coverBitmap[0];
    }

}
