/*
 * Holds one chapter's metadata: title, text offset and length, page and word counts, reading time,
 * audio source and timing, and cropping mode. It can be built from a JSON object, from an explicit
 * title, offset and length, or from a Parcel, and its non-final fields can be changed after that.
 */
package co.ixtara.reader.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class IxtaraChapter {
    public final String title;
    public final int offset;
    public final int length;
    public int pages;
    public int wordCount;
    public int readingTime;
    public String audioUrl;
    public String audioFile;
    public long audioOffset;
    public int audioLength;
    public boolean hasAudioSync;
    public String cropping;
    public int originalIndex;

    /**
     * Allowed cropping values; the JSON constructor stores whatever string it finds, or an empty
     * string when the key is absent.
     */
    public static final String CROPPING_NONE = "none";
    public static final String CROPPING_PARTIAL = "partial";
    public static final String CROPPING_FULL = "full";

    /**
     * Missing keys fall back to org.json defaults: 0 for numbers, an empty string for strings, and
     * false for hasAudioSync.
     */
    public IxtaraChapter(JSONObject chapter)
    {
        title = chapter.optString("title");
        offset = chapter.optInt("offset");
        pages = chapter.optInt("pages");
        wordCount = chapter.optInt("wordCount");
        readingTime = chapter.optInt("readingTime");
        length = chapter.optInt("length");

        audioUrl = chapter.optString("audioUrl");
        audioFile = chapter.optString("audioFile");
        audioOffset = chapter.optLong("audioOffset");
        audioLength = chapter.optInt("audioLength");
        hasAudioSync = chapter.optBoolean("hasAudioSync", false);
        cropping = chapter.optString("cropping");

        originalIndex = 0;
    }

    /**
     * Sets only the three final fields; every other field keeps its Java default of 0, null or
     * false.
     */
    public IxtaraChapter(String title, int offset, int length)
    {
        this.title = title;
        this.offset = offset;
        this.length = length;
    }

    public void setOriginalIndex(int index)
    {
        originalIndex = index;
    }

    public static final Parcelable.Creator<IxtaraChapter> CREATOR = new Parcelable.Creator<IxtaraChapter>() {
        @Override
        public IxtaraChapter createFromParcel(Parcel source) {
            return new IxtaraChapter(source);
        }

        @Override
        public IxtaraChapter[] newArray(int size) {
            return new IxtaraChapter[size];
        }
    };

    /**
     * Fields are read in a fixed order, so the parcel must have been written in exactly this
     * order; hasAudioSync is stored as an int, and only 1 means true.
     */
    public IxtaraChapter(Parcel parcel)
    {
        this.title = parcel.readString();
        this.offset = parcel.readInt();
        this.pages = parcel.readInt();
        this.wordCount = parcel.readInt();
        this.readingTime = parcel.readInt();
        this.length = parcel.readInt();
        this.audioUrl = parcel.readString();
        this.audioFile = parcel.readString();
        audioOffset = parcel.readLong();
        audioLength = parcel.readInt();
        hasAudioSync = parcel.readInt() == 1;
        cropping = parcel.readString();
    }
}
