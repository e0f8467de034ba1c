/*
 * Serializable record of one annotation on a book. It holds a start and end offset, a kind (note,
 * bookmark, highlight or pinned view), a color, display text, and flags for deletion and for
 * having been sent to the server. The integer setter overloads accept database-style flags next to
 * the boolean ones.
 */
package co.ixtara.reader.api;

import java.io.Serializable;

public class NotesAndMarks implements Serializable {
    public static final int TYPE_NOTE = 0;
    public static final int TYPE_BOOKMARK = 1;
    public static final int TYPE_HIGHLIGHT = 2;
    public static final int TYPE_VIEW_PINNED = 3;

    /**
     * These index constants and the *_VALUE constants below are two separate sets. The indices run
     * blue 0, orange 1, yellow 2, green 3.
     */
    public static final int HIGHLIGHT_COLOR_YELLOW_INDEX = 2;
    public static final int HIGHLIGHT_COLOR_GREEN_INDEX = 3;
    public static final int HIGHLIGHT_COLOR_ORANGE_INDEX = 1;
    public static final int HIGHLIGHT_COLOR_BLUE_INDEX = 0;

    public static final int HIGHLIGHT_COLOR_YELLOW_VALUE = 0x80fdf050;
    public static final int HIGHLIGHT_COLOR_GREEN_VALUE = 0x805afd4f;
    public static final int HIGHLIGHT_COLOR_ORANGE_VALUE = 0x80ffb665;
    public static final int HIGHLIGHT_COLOR_BLUE_VALUE = 0x804f8bfd;

    private int mFromOffset;
    private int mToOffset;
    private int mType;
    private int mColor;
    private String mDisplayText;
    private boolean mIsDeleted;
    /**
     * No constructor sets this, so it stays false until a setSentToServer overload is called.
     */
    private boolean mSentToServer;

    public NotesAndMarks() {}

    public NotesAndMarks(int fromOffset, int toOffset, int type, String displayText, int color,
                         int isDeleted) {
        mFromOffset = fromOffset;
        mToOffset = toOffset;
        mType = type;
        mColor = color;
        mDisplayText = displayText;
        // Only exactly 1 counts as deleted here. setIsDeleted(int) treats any non-zero value as
        // deleted, so an input of 2 gives false here but true through that setter.
        mIsDeleted = isDeleted == 1;
    }

    public int getFromOffset() {
        return mFromOffset;
    }

    public void setFromOffset(int fromOffset) {
        mFromOffset = fromOffset;
    }

    public int getToOffset() {
        return mToOffset;
    }

    public void setToOffset(int toOffset) {
        mToOffset = toOffset;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public String getDisplayText() {
        return mDisplayText;
    }

    public void setDisplayText(String displayText) {
        mDisplayText = displayText;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setIsDeleted(int isDeleted) {
        mIsDeleted = isDeleted != 0;
    }

    public void setIsDeleted(boolean isDeleted) {
        mIsDeleted = isDeleted;
    }

    public boolean isDeleted() {
        return mIsDeleted;
    }

    public boolean isSentToServer() {
        return mSentToServer;
    }

    public void setSentToServer(boolean sentToServer) {
        mSentToServer = sentToServer;
    }

    public void setSentToServer(int value) {
        mSentToServer = value != 0;
    }

    @Override
    public String toString() {
        return "NotesAndMarks{" +
                ", mFromOffset=" + mFromOffset +
                ", mToOffset=" + mToOffset +
                ", mType=" + mType +
                ", mColor=" + mColor +
                ", mDisplayText='" + mDisplayText + '\'' +
                ", mIsDeleted=" + mIsDeleted +
                ", mSentToServer=" + mSentToServer +
                '}';
    }

    @Override
    public int hashCode() {
        // Starts from -1 and folds each field in with the multiplier 31, in declaration order. A
        // null display text contributes 0, and each boolean contributes 1 or 0.
        int result = -1;
        result = 31 * result + mFromOffset;
        result = 31 * result + mToOffset;
        result = 31 * result + mType;
        result = 31 * result + mColor;
        result = 31 * result + (mDisplayText != null ? mDisplayText.hashCode() : 0);
        result = 31 * result + (mIsDeleted ? 1 : 0);
        result = 31 * result + (mSentToServer ? 1 : 0);
        return result;
    }

}
