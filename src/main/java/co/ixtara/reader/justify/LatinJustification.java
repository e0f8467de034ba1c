/*
 * Justifies text by stretching spaces alone. It lays the text out with a StaticLayout and, for
 * each wrapped line, computes the factor by which the spaces must widen to fill the width. It
 * attaches a ScaleXResetSpan with that factor to each space. No characters are inserted, so layout
 * offsets index the builder directly and the two space tables in the returned JustifiedText hold
 * equal values.
 */
package co.ixtara.reader.justify;

import android.graphics.Canvas;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.Log;

import co.ixtara.reader.spans.ScaleXResetSpan;

public class LatinJustification
{
    private static final String TAG = ArabicJustification.class.getName();
    private static int countJustifyCalled = 0;
    private static long millisecondsJustifyBeenCalled = 0;

    /*
     * Justifies by stretching spaces only; no kashida insertion.
     */
    public static JustifiedText justify(CharSequence tvText, int tvWidth, int width, TextPaint textPaint, boolean justifyLastLine, boolean ignore)
    {
        if (tvText == null || tvText.length() == 0)
            return new JustifiedText(new SpannableStringBuilder(), tvText, new int[0][0], null);

        try
        {
            StaticLayout layout = new StaticLayout(tvText, textPaint, tvWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0, false);
            layout.draw(new Canvas());

            width--;
            float spaceLength = layout.getPaint().measureText(" ");

            int[][] textLinesSpaces = new int[layout.getLineCount()][];
            int[][] originalTextLinesSpaces = new int[layout.getLineCount()][];

            SpannableStringBuilder text = new SpannableStringBuilder(tvText);

            int[] spaces;
            float scaleX;
            for (int i = 0; i < layout.getLineCount(); i++)
            {
                // No characters are added, so layout offsets are used unshifted.
                int lineStart = layout.getLineStart(i);
                int lineEnd = layout.getLineEnd(i);

                int lastCharPosition = lineEnd - 1;
                char lastChar = text.charAt(lastCharPosition);

                // Swapping a trailing space for a newline keeps the length and drops it from the
                // space list. lastChar still holds ' ', so the wrapped line is still justified.
                if (lastChar == ' ')
                    text.replace(lastCharPosition, lineEnd, "\n", 0, 1);

                spaces = getSpaces(text, lineStart, lineEnd);
                textLinesSpaces[i] = spaces;
                // The clone is a separate array with the same values as spaces, which still
                // switches offset mapping on in JustifiedText.
                originalTextLinesSpaces[i] = spaces.clone();

                // don't justify:
                // 1) if the line is empty
                // 2) if the line ends a paragraph
                // 3) if the line is the last line and we don't want to justify it
                if (lineStart == lineEnd || lastChar == '\n' || !justifyLastLine && i == layout.getLineCount() - 1)
                    continue;

                // don't justify if there is a metric-affecting span!
                if (hasMetricAffectingSpan(text, lineStart, lineEnd))
                    continue;

                // For example, 5 spaces of 8px, a width of 401 reduced to 400 and a line width of
                // 380 give (40 + 20) / 40 = 1.5.
                scaleX = (spaces.length * spaceLength + (width - layout.getLineMax(i))) / (spaces.length * spaceLength);
                for (int sp : textLinesSpaces[i])
                    text.setSpan(new ScaleXResetSpan(scaleX), sp + lineStart, sp + lineStart + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            return new JustifiedText(text, tvText, textLinesSpaces, originalTextLinesSpaces);
        }
        catch (Exception ex)
        {
            // Failures are logged and give an empty result whose null original table turns mapping
            // off.
            Log.e(TAG, "exception while justifying text", ex);
            return new JustifiedText(new SpannableStringBuilder(), tvText, new int[0][0], null);
        }
    }

    /**
     * Collects the offsets of ' ' relative to lineStart. The array is sized to the whole line and
     * then trimmed to the count found.
     */
    private static int[] getSpaces(SpannableStringBuilder tvText, int lineStart, int lineEnd)
    {
        // overestimate
        int[] spaces = new int[lineEnd - lineStart];
        if (spaces.length == 0)
            return spaces;

        int sidx = 0;
        for (int i = lineStart; i < lineEnd; i++)
        {
            if (tvText.charAt(i) == ' ')
                spaces[sidx++] = i - lineStart;
        }

        int[] rspaces = new int[sidx];
        System.arraycopy(spaces, 0, rspaces, 0, rspaces.length);
        return rspaces;
    }

    // any metric-affecting span in the range counts
    private static boolean hasMetricAffectingSpan(SpannableStringBuilder tvText, int lineStart, int lineEnd)
    {
        MetricAffectingSpan[] affectedSizeSpans = tvText.getSpans(lineStart, lineEnd, MetricAffectingSpan.class);
        // A null array is handled as if a span were found, so the line is skipped.
        return affectedSizeSpans == null || affectedSizeSpans.length != 0;
    }
}
