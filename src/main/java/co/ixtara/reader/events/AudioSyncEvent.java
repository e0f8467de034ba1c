/*
 * Immutable event carrying a start offset, a base offset, a gap and a chapter index, plus the
 * syncAudio and syncReader flags. All six values are set once in the constructor and read only
 * through the getters, so a receiver cannot change an event that others also receive.
 */
package co.ixtara.reader.events;

public class AudioSyncEvent {

    private final int startOffset;
    private final int baseOffset;
    private final int gap;
    private final int chapterIndex;
    private final boolean syncAudio;
    private final boolean syncReader;

    public AudioSyncEvent(final int startOffset, final int baseOffset, final int gap,
                            final int chapterIndex, final boolean syncAudio, final boolean syncReader) {
        this.startOffset = startOffset;
        this.baseOffset = baseOffset;
        this.gap = gap;
        this.chapterIndex = chapterIndex;
        this.syncAudio = syncAudio;
        this.syncReader = syncReader;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getBaseOffset() {
        return baseOffset;
    }

    public int getGap() {
        return gap;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public boolean isSyncAudio() {
        return syncAudio;
    }

    public boolean isSyncReader() {
        return syncReader;
    }
}
