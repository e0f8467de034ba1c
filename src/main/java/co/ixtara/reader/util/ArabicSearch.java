/*
 * Normalizes Arabic and Latin search words into a canonical form so spelling variants compare
 * equal, and tells whether a string is purely Latin letters. normalizeArabicWord picks between two
 * schemes by version number. Both drop unsupported characters and fold alef forms to a plain alef.
 * The newer scheme also lowercases, folds teh marbuta and yeh variants, and strips a leading
 * alef-lam and waw.
 */
package co.ixtara.reader.util;

import androidx.annotation.NonNull;

public class ArabicSearch {

    public static final char INDEX_SPLIT = '\u0638';
    public static final char ENGLISH_INDEX_SPLIT = 'm';
    /**
     * Two-character prefix that normalizeArabicWordV6 strips when removeAlefLam is true.
     */
    public static final String ALEF_LAM = new String(new char[]{Arabic.LETTER_ALEF, Arabic.LETTER_LAM});

    public static String normalizeArabicWord(String input) {
        return normalizeArabicWord(input, 6);
    }

    /**
     * Any version below 6 selects the older scheme. 6 and above, including higher numbers, use V6
     * with prefix removal.
     */
    public static String normalizeArabicWord(String input, int version) {
        if (version < 6) {
            return normalizeArabicWordV4(input);
        } else {
            return normalizeArabicWordV6(input, true);
        }
    }

    /**
     * Older scheme without lowercasing, which folds only alef forms and tatweel, not teh marbuta
     * or yeh variants.
     */
    @NonNull
    private static String normalizeArabicWordV4(String input) {
        StringBuilder sb = new StringBuilder(input.length());
        // Characters failing isSupported are dropped, so the result can be shorter than the input
        // or empty.
        for (char ch : input.toCharArray()) {
            if (isSupported(ch)) {
                switch (ch) {
                    case Arabic.LETTER_ALEF_WITH_MADDA_ABOVE:
                    case Arabic.LETTER_ALEF_WITH_HAMZA_ABOVE:
                    case Arabic.LETTER_ALEF_WITH_HAMZA_BELOW:
                        sb.append(Arabic.LETTER_ALEF);
                        break;
                    case Arabic.TATWEEL:
                        // ignore completely
                        break;
                    default:
                        sb.append(ch);
                }
            }
        }
        String res = sb.toString();
        if (res.length() > 3 && res.startsWith(new String(new char[]{}))) {
            res = res.substring(2);
        }
        if (res.length() > 1 && res.endsWith("")) {
            res = res.substring(0, res.length() - 1) + Arabic.LETTER_HEH;
        }
        return res;
    }

    public static String normalizeArabicWordV6(String input, boolean removeAlefLam) {
        StringBuilder sb = new StringBuilder(input.length());
        // Lowercasing first means Latin letters come out lowercase.
        for (char ch : input.toLowerCase().toCharArray()) {
            // The yeh variants are tested besides isSupported so they survive the filter and get
            // folded to LETTER_YEH below.
            if (isSupported(ch) || ch == Arabic.LETTER_YEH_WITH_TAIL || ch == Arabic.LETTER_YEH_WITH_SMALL_V
                    || ch == Arabic.LETTER_YEH_WITH_THREE_DOTS_BELOW || ch == Arabic.LETTER_YEH_BARREE
                    || ch == Arabic.LETTER_YEH_BARREE_WITH_HAMZA_ABOVE) {
                switch (ch) {
                    case Arabic.LETTER_ALEF_WITH_MADDA_ABOVE:
                    case Arabic.LETTER_ALEF_WITH_HAMZA_ABOVE:
                    case Arabic.LETTER_ALEF_WITH_HAMZA_BELOW:
                        sb.append(Arabic.LETTER_ALEF);
                        break;
                    case Arabic.TATWEEL:
                        // ignore completely
                        break;

                    case Arabic.LETTER_TEH_MARBUTA:
                        sb.append(Arabic.LETTER_HEH);
                        break;

                    // Folding every yeh-like letter to plain yeh makes words written with any of
                    // them match.
                    case Arabic.LETTER_YEH_WITH_HAMZA_ABOVE:
                    case Arabic.LETTER_ALEF_MAKSURA:
                    case Arabic.LETTER_YEH_WITH_TAIL:
                    case Arabic.LETTER_YEH_WITH_SMALL_V:
                    case Arabic.LETTER_YEH_WITH_THREE_DOTS_BELOW:
                    case Arabic.LETTER_YEH_BARREE:
                    case Arabic.LETTER_YEH_BARREE_WITH_HAMZA_ABOVE:
                        sb.append(Arabic.LETTER_YEH);
                        break;

                    default:
                        sb.append(ch);
                }
            }
        }
        String res = sb.toString();
        // The prefix checks run in this order. For ALEF, LAM, WAW, X the alef-lam goes first and
        // then the waw, leaving X. For WAW, ALEF, LAM, X only the waw goes, leaving ALEF, LAM, X.
        if (removeAlefLam && res.startsWith(ALEF_LAM)) {
            res = res.substring(2);
        }
        if (removeAlefLam && res.startsWith(String.valueOf(Arabic.LETTER_WAW))) {
            res = res.substring(1);
        }
        return res;
    }

    /**
     * Inclusive ranges covering Arabic letters hamza to yeh, Arabic-Indic digits, and ASCII
     * letters and digits.
     */
    private static boolean isSupported(char ch) {
        return ch >= Arabic.LETTER_HAMZA && ch <= Arabic.LETTER_YEH
                || ch >= Arabic.INDIC_DIGIT_ZERO && ch <= Arabic.INDIC_DIGIT_NINE
                || ch >= 'A' && ch <= 'Z'
                || ch >= 'a' && ch <= 'z'
                || ch >= '0' && ch <= '9';
    }

    /**
     * True only when every character, after lowercasing, is a to z. Digits or spaces give false,
     * while an empty string gives true because the loop never runs.
     */
    public static boolean isEnglish(String input) {
        for (char ch : input.toLowerCase().toCharArray()) {
            if (ch < 'A' || ch > 'Z') {
                if (ch < 'a' || ch > 'z') {
                    return false;
                }
            }
            if (ch == ' ') {
                return false;
            }
        }
        return true;
    }
}
