/*
 * Justifies Arabic text to a given width. It lays the text out with a StaticLayout, then for each
 * wrapped line measures the slack and either stretches the spaces by a scale factor or, when that
 * factor would be large, first inserts tatweel characters through Kashida and stretches the spaces
 * by whatever slack is left. Inserted characters grow the builder, so a running count shifts the
 * layout offsets of later lines. Each stretched space gets a ScaleXResetSpan with its line's
 * factor. The result is a JustifiedText that holds the space positions from before and after
 * insertion, so offsets can be mapped back to the source.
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

public class ArabicJustification
{
    private static final String TAG = ArabicJustification.class.getName();
    private static int countJustifyCalled = 0;
    private static long millisecondsJustifyBeenCalled = 0;

    public static JustifiedText justify(CharSequence tvText, int tvWidth, int width, TextPaint textPaint, boolean justifyLastLine)
    {
        if (tvText == null || tvText.length() == 0)
            return new JustifiedText(new SpannableStringBuilder(), tvText, new int[0][0], null);

        try
        {
            StaticLayout layout = new StaticLayout(tvText, textPaint, tvWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0, false);
            layout.draw(new Canvas());
            width--;
            float spaceLength = layout.getPaint().measureText(" ");
            float kashidaLength = layout.getPaint().measureText(Kashida.KASHIDA);

            int[][] textLinesSpaces = new int[layout.getLineCount()][];
            int[][] originalTextLinesSpaces = new int[layout.getLineCount()][];

            int addedKashidas = 0;

            SpannableStringBuilder text = new SpannableStringBuilder(tvText);

            int[] spaces;
            float scaleX;
            int kashidas;
            for (int i = 0; i < layout.getLineCount(); i++)
            {
                // Layout offsets refer to tvText. Adding addedKashidas shifts them into the
                // builder, which has grown by every tatweel kept on earlier lines.
                int lineStart = addedKashidas + layout.getLineStart(i);
                int lineEnd = addedKashidas + layout.getLineEnd(i);

                int lastCharPos = lineEnd - 1;
                // A trailing space is swapped for a newline of the same length, so offsets stay
                // valid and getSpaces no longer counts it. lastChar still holds the space, so such
                // a wrapped line is justified, while a line ending in a real newline is not.
                char lastChar = text.charAt(lastCharPos);
                if (lastChar == ' ')
                    text.replace(lastCharPos, lineEnd, "\n", 0, 1);

                spaces = getSpaces(text, lineStart, lineEnd);
                textLinesSpaces[i] = spaces;
                // The clone keeps the space positions from before insertion, relative to
                // lineStart, for JustifiedText to map against after textLinesSpaces is replaced.
                originalTextLinesSpaces[i] = spaces.clone();

                // don't justify:
                // 1) if the line is empty
                // 2) if the line ends a paragraph
                // 3) if the line is the last line and the scheme specifies not to justify it
                if (lineStart == lineEnd || lastChar == '\n' || (!justifyLastLine && i == (layout.getLineCount() - 1)))
                    continue;

                // don't justify if there is a metric-affecting span!
                if (hasMetricAffectingSpan(text, lineStart, lineEnd))
                    continue;

                // This is the factor by which every space must widen to absorb the slack. With 4
                // spaces of 10px, width 500 and a line width of 460 it is (40 + 40) / 40 = 2.0.
                scaleX = (spaces.length * spaceLength + (width - layout.getLineMax(i))) / (spaces.length * spaceLength);

                // Tatweels are tried only when the factor passes 1 plus the tatweel-to-space width
                // ratio scaled by (n + 1) / n. With a 6px tatweel and 4 spaces that threshold is 1
                // + 0.6 * 1.25 = 1.75, so the 2.0 above qualifies.
                if (scaleX > 1 + (kashidaLength / spaceLength) * ((spaces.length + 1f) / spaces.length))
                {
                    // The budget is the number of tatweels that fit in the slack, rounded down: 40
                    // / 6 gives 6.
                    kashidas = (int) Math.floor((width - layout.getLineMax(i)) / kashidaLength);
                    // This snapshot of the line before insertion lets removeKashida tell inserted
                    // tatweels from ones already in the text.
                    String line = text.subSequence(lineStart, lineEnd).toString();
                    int kashidasAdded = Kashida.insertKashida(text, lineStart, lineEnd, kashidas);
                    // The measured range leaves out the line's last character, which is the break
                    // that was a space or a newline.
                    String lineWithKashidas = text.subSequence(lineStart, lineEnd + kashidasAdded - 1).toString();
                    float lineWithKashidasWidth = textPaint.measureText(lineWithKashidas);

                    // The factor is recomputed against the measured line. A 494px result gives (40
                    // + 500 - 494) / 40 = 1.15, while anything past 504px drops it below 0.9.
                    float newScaleX = (spaces.length * spaceLength + width - lineWithKashidasWidth) / (spaces.length * spaceLength);

                    // if the spaces would shrink too much, remove the kashidas
                    if (newScaleX < 0.9f)
                    {
                        // This deletes only the inserted tatweels; those already in the source
                        // text stay, so the line is as long as before and addedKashidas holds.
                        Kashida.removeKashida(text, lineStart, lineEnd + kashidasAdded, line);
                    }
                    else
                    {
                        // Kept tatweels extend this line and move the offsets of later lines, and
                        // the space positions must be collected again.
                        lineEnd += kashidasAdded;
                        scaleX = newScaleX;
                        addedKashidas += kashidasAdded;
                        textLinesSpaces[i] = getSpaces(text, lineStart, lineEnd);
                    }
                }

                // Space positions are line-relative, so lineStart is added back to place each span
                // on its absolute builder offset.
                for (int space : textLinesSpaces[i])
                    text.setSpan(new ScaleXResetSpan(scaleX), space + lineStart, space + lineStart + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            return new JustifiedText(text, tvText, textLinesSpaces, originalTextLinesSpaces);
        }
        catch (Exception ex)
        {
            // Any failure is logged and yields an empty text with a null original table, which
            // turns offset mapping off.
            Log.e(TAG, "exception while justifying text", ex);
            return new JustifiedText(new SpannableStringBuilder(), tvText, new int[0][0], null);
        }
    }

    /**
     * Collects the offsets of ' ' characters relative to lineStart. The array is sized to the
     * whole line and then trimmed to the count found.
     */
    private static int[] getSpaces(SpannableStringBuilder tvText, int lineStart, int lineEnd)
    {
        int[] spaces = new int[lineEnd - lineStart]; // overestimate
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
        // A null array is treated the same as finding a span, so the line is skipped.
        return affectedSizeSpans == null || affectedSizeSpans.length != 0;
    }
}
