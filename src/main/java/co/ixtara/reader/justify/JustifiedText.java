package co.ixtara.reader.justify;

import android.text.SpannableStringBuilder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pairs justified text with its source and translates character offsets between them. Tatweels
 * inserted during justification are non-space characters, so the n-th run of non-whitespace in one
 * text matches the n-th run in the other. Both mapping methods walk these runs in lockstep, then
 * fall back to the recorded per-line space tables, and finally to the first word that ends after
 * the offset.
 */
public class JustifiedText
{
    public final SpannableStringBuilder mText;
    private final CharSequence mOriginalText;
    public final int[][] mLinesSpaces;
    private final int[][] mOriginalLinesSpaces;
    private final boolean mNeedsMapping;

    private final static Pattern pattern = Pattern.compile("\\S+");

    public JustifiedText(SpannableStringBuilder text, CharSequence originalText, int[][] linesSpaces, int[][] originalLinesSpaces)
    {
        mText = text;
        mOriginalText = originalText;
        mLinesSpaces = linesSpaces;
        mOriginalLinesSpaces = originalLinesSpaces;
        // The justifiers pass the two tables as separate arrays, so mapping is on after any
        // successful run. The error path passes null and turns it off.
        mNeedsMapping = originalLinesSpaces != null && linesSpaces != originalLinesSpaces;
    }

    public int getOriginalOffset(int justifiedOffset)
    {
        // Offset 0 maps to itself, and so does every offset when no mapping is needed.
        if (!mNeedsMapping || justifiedOffset == 0)
            return justifiedOffset;

        Matcher justifiedWords = pattern.matcher(mText);
        Matcher originalWords = pattern.matcher(mOriginalText);

        // Algorithm:
        // 1) scan the text word by word.
        // 2) if justifiedOffset falls in between the word's boundaries, return upper-bound position in the original text
        // 3) if justifiedOffset falls exactly on the edge of a word, return the edge position in the original text
        while (justifiedWords.find() && originalWords.find())
        {
            if (justifiedOffset == justifiedWords.start())
                return originalWords.start();
            if (justifiedOffset == justifiedWords.end())
                return originalWords.end();
            // An offset inside a word rounds up to the word's end. With original "ab cd" and
            // justified "aـb cd", offset 2 lies inside "aـb" (0 to 3) and yields 2.
            if (justifiedOffset > justifiedWords.start() && justifiedOffset < justifiedWords.end())
                return originalWords.end();
        }

        // 4) check if it's a space, return its position in the original text
        for (int lIndex = 0; lIndex < mLinesSpaces.length; lIndex++)
        {
            for (int sIndex = 0; sIndex < mLinesSpaces[lIndex].length; sIndex++)
            {
                // Space entries are paired by index: the k-th space of line l in one table matches
                // the k-th space in the other.
                if (justifiedOffset == mLinesSpaces[lIndex][sIndex])
                    return mOriginalLinesSpaces[lIndex][sIndex];
            }
        }

        // 5) otherwise, return the end of the first word ending after the offset
        justifiedWords.reset();
        originalWords.reset();
        // As a last resort, the first word whose end lies past the offset supplies the original
        // end.
        while (justifiedWords.find() && originalWords.find())
        {
            if (justifiedOffset < justifiedWords.end())
                return originalWords.end();
        }

        // When the offset is past every word, the last index of the original text is returned.
        return mOriginalText.length()- 1;
    }

    /**
     * Mirrors getOriginalOffset: the same lockstep word walk and space lookup, with the roles of
     * the two texts and the two tables swapped.
     */
    public int getJustifiedOffset(int originalOffset)
    {
        if (!mNeedsMapping || originalOffset == 0)
            return originalOffset;

        Matcher justifiedWords = pattern.matcher(mText);
        Matcher originalWords = pattern.matcher(mOriginalText);

        // Algorithm: the reverse of getOriginalOffset
        while (justifiedWords.find() && originalWords.find())
        {
            if (originalOffset == originalWords.start())
                return justifiedWords.start();
            if (originalOffset == originalWords.end())
                return justifiedWords.end();
            if (originalOffset > originalWords.start() && originalOffset < originalWords.end())
                return justifiedWords.end();
        }

        for (int lIndex = 0; lIndex < mLinesSpaces.length; lIndex++)
        {
            for (int sIndex = 0; sIndex < mLinesSpaces[lIndex].length; sIndex++)
            {
                if (originalOffset == mOriginalLinesSpaces[lIndex][sIndex])
                    return mLinesSpaces[lIndex][sIndex];
            }
        }

        justifiedWords.reset();
        originalWords.reset();
        while (justifiedWords.find() && originalWords.find())
        {
            if (originalOffset < originalWords.end())
                return justifiedWords.end();
        }

        // No word ends after the offset, so it maps to the last index of the justified text.
        return mText.length() - 1;
    }
}
