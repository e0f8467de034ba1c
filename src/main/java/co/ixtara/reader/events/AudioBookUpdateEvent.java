/*
 * Immutable snapshot of the audiobook player, posted as one event. It carries the chapter title,
 * index and count, the playback speed and playing state, the chapter audio offset and length, the
 * player position, the total book duration, the timer value and the audio URL.
 */
package co.ixtara.reader.events;

/**
 * Carries the state of the audiobook player and the currently playing audio.
 */
public class AudioBookUpdateEvent {
    /**
     * Receivers compare timerValue against these three sentinels. Zero is one of them, so a
     * timerValue of 0 equals TIMER_VALUE_END_OF_TIMER.
     */
    public static final int TIMER_VALUE_END_OF_CHAPTER = -1;
    public static final int TIMER_VALUE_END_OF_TIMER = 0;
    public static final int TIMER_VALUE_OFF = -2;
    public final String chapterTitle;
    public final int chapterIndex;//current playing chapter
    public final int numberOfChapters;
    public final float speed;
    public final boolean isPlaying;
    public final int chapterAudioOffset;
    public final int chapterAudioLength;
    /**
     * Seconds played into the current chapter.
     */
    public final int playerPosition;
    public final int totalBookDuration;
    public final int timerValue;
    public final String audioUrl;

    /**
     * The constructor takes chapterAudioLength before chapterAudioOffset, the reverse of the field
     * order. Both are ints, so a call that swaps them still compiles.
     */
    public AudioBookUpdateEvent(final String chapterTitle, final int chapterIndex,
                                final int numberOfChapters, final float speed, final boolean isPlaying,
                                final int chapterAudioLength,final int chapterAudioOffset, final int playerPosition,
                                final int totalBookDuration, final int timerValue, final String audioUrl) {
        this.chapterTitle = chapterTitle;
        this.chapterIndex = chapterIndex;
        this.numberOfChapters = numberOfChapters;
        this.speed = speed;
        this.isPlaying = isPlaying;
        this.chapterAudioLength = chapterAudioLength;
        this.chapterAudioOffset = chapterAudioOffset;
        this.playerPosition = playerPosition;
        this.totalBookDuration = totalBookDuration;
        this.timerValue = timerValue;
        this.audioUrl = audioUrl;
    }
}
