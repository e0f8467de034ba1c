/*
 * Filters text on its way into an editable field: each run of ASCII digits becomes Arabic-Indic
 * digits covered by a transparent background span, and round brackets are mirrored. The source and
 * its spans are copied, edited in place and returned, so the edited copy is inserted instead.
 */
package co.ixtara.reader.util;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;

/**
 * converts english numbers to Arabic.
 * also spans such converted chars for no color.
 */

public class ArabicTextFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Every replacement swaps one char for one char, so indices in sb stay aligned with
        // source.
        SpannableStringBuilder sb = new SpannableStringBuilder(source);

        if (source instanceof Spanned)
            TextUtils.copySpansFrom((Spanned) source, start,
                    end, null, sb, 0);

        for (int i = start; i < end; i++) {
            int rStart = i;
            char c = source.charAt(i);
            if ((c >= '0') && (c <= '9')) {
                StringBuilder replace = new StringBuilder();
                replace.append(getArabicNumber(c));
                // Grows the run while the next char is a digit; for "a12b" the run gives rStart 1
                // and i 2.
                while (i < end - 1) {
                    c = source.charAt(i + 1);
                    if ((c >= '0') && (c <= '9')) {
                        replace.append(getArabicNumber(c));
                        i++;
                    } else {
                        break;
                    }
                }
                sb.replace(rStart, i + 1, replace.toString());
                sb.setSpan(new BackgroundColorSpan(0), rStart, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (c == '(') {
                sb.replace(i, i + 1, ")");
            } else if (c == ')') {
                sb.replace(i, i + 1, "(");
            }
        }

        return sb;
    }

    private CharSequence getArabicNumber(char c) {
        // '7' becomes Arabic.INDIC_DIGIT_ZERO plus 7.
        return "" + (char) (Arabic.INDIC_DIGIT_ZERO + (c - '0'));
    }
}
