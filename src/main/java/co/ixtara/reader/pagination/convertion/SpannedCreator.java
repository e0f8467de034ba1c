/*
 * Gives the span builder its image lookup: ImageGetter maps an image source path from the spans to
 * a drawable.
 */
package co.ixtara.reader.pagination.convertion;

import android.graphics.drawable.Drawable;

/**
 * Builds a chapter's styled text from its plain text and its .spans entry.
 */
public interface SpannedCreator {

    /**
     * Gives the drawable for an image entry of the book, or null when the book has no such image.
     */
    interface ImageGetter {
        Drawable getDrawable(String source);
    }
}
