package co.ixtara.reader.justify;

import android.text.SpannableStringBuilder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Inserts tatweel characters into one line of a SpannableStringBuilder and removes them again.
 * insertKashida first spreads an equal share into every word that has a valid spot. It then either
 * lengthens tatweels already present or gives one more to each word in turn until the budget is
 * used. Each path returns how many characters it inserted, so the caller can shift its offsets.
 * getKashidaInsertIndex picks the spot in a word by walking letter priority classes from
 * KashidaPriority and join types from ArabicCharJoin, and it requires that the neighbouring
 * letters can join.
 */
class Kashida
{
    /**
     * This is a single tatweel. The code compares against its first char and inserts whole copies.
     */
    public static final String KASHIDA = "ـ";

    /**
     * lineEnd must already include the inserted tatweels, and original must be the line's text
     * taken before insertion.
     */
    public static void removeKashida(SpannableStringBuilder text, int lineStart, int lineEnd, CharSequence original)
    {
        // After a deletion the next character slides into i. Stepping i and j back and shrinking
        // lineEnd rechecks that character and keeps the original end boundary. j walks original,
        // the line before the inserts, so only the tatweels it lacks are deleted.
        for (int i = lineStart, j = 0; i < lineEnd; i++, j++)
        {
            if (text.charAt(i) == KASHIDA.charAt(0) && (j >= original.length() || original.charAt(j) != KASHIDA.charAt(0)))
            {
                text.replace(i, i + 1, "");
                lineEnd--;
                i--;
                j--;
            }
        }
    }

    public static int insertKashida(SpannableStringBuilder text, int lineStart, int lineEnd, int numberOfKashidas)
    {
        if (numberOfKashidas < 1)
            return 0;

        int kashidasAdded = insertKashidaEvenly(text, lineStart, lineEnd, numberOfKashidas);

        numberOfKashidas -= kashidasAdded;
        if (numberOfKashidas < 1)
            return kashidasAdded;

        // When the even pass inserted some tatweels, the remainder goes into doubling the tatweels
        // now in the line, whose end has moved by kashidasAdded.
        if (kashidasAdded != 0)
            return insertMoreKashidas(text, lineStart, lineEnd + kashidasAdded, numberOfKashidas) + kashidasAdded;

        // insert one kashida per word until the budget is used up
        Pattern pattern = Pattern.compile("\\S+");
        // This path is reached only when the even pass inserted nothing, so kashidasAdded is 0.
        // Words shorter than two characters or with no valid spot are skipped.
        Matcher mWords = pattern.matcher(text.subSequence(lineStart, lineEnd + kashidasAdded));

        String word;
        int k = 0;
        int kashidaPos;
        while (mWords.find())
        {
            word = mWords.group();
            if (word.length() < 2)
                continue;
            if ((kashidaPos = getKashidaInsertIndex(word)) == -1)
                continue;

            // Match positions come from a copy taken before any insert, so k shifts each position
            // past the tatweels already placed earlier in the line.
            text.insert(lineStart + k + mWords.start() + kashidaPos, KASHIDA);
            k++;
            if (k == numberOfKashidas)
                break;
        }

        // The total may fall short of the budget when there are fewer eligible words than tatweels
        // requested.
        return kashidasAdded + k;
    }

    private static int insertMoreKashidas(SpannableStringBuilder text, int lineStart, int lineEnd, int numberOfKashidas)
    {
        // get the kashidas added
        Matcher mKashidas = Pattern.compile(KASHIDA).matcher(text.subSequence(lineStart, lineEnd));

        int k = 0;
        while (mKashidas.find())
        {
            // Every tatweel in the line, including ones from the source, gets one more inserted in
            // front of it. k both counts the inserts and shifts positions past those already made.
            text.insert(lineStart + k++ + mKashidas.start(), KASHIDA);
            if (k == numberOfKashidas)
                break;
        }

        return k;
    }

    private static int insertKashidaEvenly(SpannableStringBuilder text, int lineStart, int lineEnd, int numberOfKashidas)
    {
        if (numberOfKashidas < 1)
            return 0;

        Pattern pattern = Pattern.compile("\\S+");
        Matcher mWords = pattern.matcher(text.subSequence(lineStart, lineEnd));

        // count words longer than one character in this line
        String word;
        int numberOfWords = 0;
        while (mWords.find())
        {
            word = mWords.group();
            if (word.length() > 1)
                numberOfWords++;
        }

        // With no multi-letter words nothing is inserted, and the caller's one-per-word path then
        // finds nothing either.
        if (numberOfWords == 0)
            return 0;

        mWords.reset();
        // Each counted word gets an integer share. A budget of 7 over 3 words gives 2, inserting
        // up to 6 and leaving 1 for insertMoreKashidas. A budget smaller than the word count gives
        // 0, and nothing is inserted here.
        int kashidasPerWord = numberOfKashidas / numberOfWords;

        if (kashidasPerWord <= 0)
            return 0;

        String kashidas = "";
        for (int i = 0; i < kashidasPerWord; i++)
            kashidas += KASHIDA;

        int kashidasPos;
        int k = 0;
        while (mWords.find())
        {
            word = mWords.group();
            if (word.length() < 2)
                continue;
            if ((kashidasPos = getKashidaInsertIndex(word)) == -1)
                continue;

            // Words that were counted but lack a valid spot get nothing, so the total can be below
            // kashidasPerWord times numberOfWords.
            text.insert(lineStart + k + mWords.start() + kashidasPos, kashidas);
            k += kashidas.length();
        }

        return k;
    }

    /**
     * Returns the index in word before which a tatweel goes, or -1. An existing tatweel other than
     * the last character wins. Characters absent from the tables read as 0 from SparseIntArray,
     * which equals JOIN_NONE and matches no priority class.
     */
    private static int getKashidaInsertIndex(String word)
    {
        // search for kashida
        for (int i = 0; i < word.length() - 1; i++)
            if (word.charAt(i) == KASHIDA.charAt(0))
                return i;

        /*
         * P9 - seen, sheen, sad and dad: insert after them.
         */
        for (int i = 0; i < word.length() - 1; i++)
        {
            // P9
            if (KashidaPriority.getPriority(word.charAt(i)) == KashidaPriority.P9)
                // Do not put kashida between two characters that can not join!
                if (ArabicCharJoin.getJoin(word.charAt(i + 1)) != ArabicCharJoin.JOIN_NONE)
                    return i + 1;
        }

        // P8
        for (int i = 1; i < word.length(); i++)
        {
            // From here on each class inserts before the letter at i, and only when the letter
            // before it is dual-joining, so both sides stay connected.
            if (KashidaPriority.getPriority(word.charAt(i)) == KashidaPriority.P8)
                if (ArabicCharJoin.getJoin(word.charAt(i - 1)) == ArabicCharJoin.JOIN_DUAL)
                    return i;
        }

        // P7 (alef forms, not after lam)
        for (int i = 1; i < word.length(); i++)
        {
            if (KashidaPriority.getPriority(word.charAt(i)) == KashidaPriority.P7)
                if (word.charAt(i - 1) != '\u0644' &&  ArabicCharJoin.getJoin(word.charAt(i - 1)) == ArabicCharJoin.JOIN_DUAL)
                    return i;
        }

        // P7_2 (lam, kaf and gaf in final form)
        for (int i = 1; i < word.length(); i++)
        {
            if (KashidaPriority.getPriority(word.charAt(i)) == KashidaPriority.P7_2 && isFinalForm(word, i))
                if (ArabicCharJoin.getJoin(word.charAt(i - 1)) == ArabicCharJoin.JOIN_DUAL)
                    return i;
        }

        // P6
        for (int i = 1; i < word.length(); i++)
        {
            if (KashidaPriority.getPriority(word.charAt(i)) == KashidaPriority.P6)
                if (ArabicCharJoin.getJoin(word.charAt(i - 1)) == ArabicCharJoin.JOIN_DUAL)
                    return i;
        }

        // P5
        for (int i = 1; i < word.length(); i++)
        {
            if (KashidaPriority.getPriority(word.charAt(i)) == KashidaPriority.P5 && isFinalForm(word, i))
                if (ArabicCharJoin.getJoin(word.charAt(i - 1)) == ArabicCharJoin.JOIN_DUAL)
                    return i;
        }

        // any joining non-alef character in final form after a dual-joining character
        for (int i = word.length() - 1; i > 0; i--)
        {
            // Scanning from the end favours the spot nearest the word's end.
            if (ArabicCharJoin.getJoin(word.charAt(i)) != ArabicCharJoin.JOIN_NONE &&
                    KashidaPriority.getPriority(word.charAt(i)) != KashidaPriority.P7 &&
                    isFinalForm(word, i) &&
                    ArabicCharJoin.getJoin(word.charAt(i - 1)) == ArabicCharJoin.JOIN_DUAL)
                return i;
        }

        // in case all else fail: insert kashida after any dual-joining character
        for (int i = word.length() - 1; i > 0; i--)
        {
            if (ArabicCharJoin.getJoin(word.charAt(i)) != ArabicCharJoin.JOIN_NONE &&
                    KashidaPriority.getPriority(word.charAt(i)) != KashidaPriority.P7 &&
                    ArabicCharJoin.getJoin(word.charAt(i - 1)) == ArabicCharJoin.JOIN_DUAL)
                return i;
        }

        return -1;
    }

    private static boolean isFinalForm(String word, int i)
    {
        // A letter counts as final when it is last, when the next character does not join (any
        // unlisted character included), or when the letter itself is right-joining.
        return i == word.length() - 1 || ArabicCharJoin.getJoin(word.charAt(i + 1)) == ArabicCharJoin.JOIN_NONE ||
                ArabicCharJoin.getJoin(word.charAt(i)) == ArabicCharJoin.JOIN_RIGHT;
    }
}
