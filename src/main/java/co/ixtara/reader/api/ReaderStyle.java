/*
 * Immutable, Serializable bundle of five reader display settings, all stored as ints. This lets it
 * ride in an Intent extra, as ReaderBuilder does. No validation or range checks are applied to the
 * values.
 */
package co.ixtara.reader.api;

import java.io.Serializable;

public class ReaderStyle implements Serializable {
    private final int textSize;
    private final int readerColor;
    private final int isJustified;
    private final int lineSpacing;
    private final int font;

    public ReaderStyle(int textSize, int readerColor, int isJustified, int lineSpacing, int font) {
        this.textSize = textSize;
        this.readerColor = readerColor;
        this.isJustified = isJustified;
        this.lineSpacing = lineSpacing;
        this.font = font;
    }

    public int getTextSize() {
        return textSize;
    }

    public int getReaderColor() {
        return readerColor;
    }

    /**
     * Returns the int as given, not a boolean. This class assigns no meaning to its values.
     */
    public int isJustified() {
        return isJustified;
    }

    public int getLineSpacing() {
        return lineSpacing;
    }

    public int getFont() {
        return font;
    }
}
