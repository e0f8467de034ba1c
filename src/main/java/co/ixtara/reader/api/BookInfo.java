/*
 * Wraps an IxtaraFileInfo and shows only its type and audio-sync flag to the host.
 */
package co.ixtara.reader.api;

import org.json.JSONObject;

/**
 * What the host may ask of a local book. The empty one stands for a book with no readable info
 * and reads as IxtaraFileInfo's defaults.
 */
public class BookInfo {
    private final IxtaraFileInfo info;

    public BookInfo() {
        // The no-argument form still has a non-null info behind it, so both getters can be called.
        this(new IxtaraFileInfo(new JSONObject()));
    }

    public BookInfo(IxtaraFileInfo info) {
        this.info = info;
    }

    /**
     * "epub", "mp3" or "pdf".
     */
    public String getFileType() {
        return info.type;
    }

    public boolean hasAudioSync() {
        return info.hasAudioSync;
    }
}
