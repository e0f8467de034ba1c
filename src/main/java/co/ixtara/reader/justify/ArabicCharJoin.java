package co.ixtara.reader.justify;

import android.util.SparseIntArray;

/**
 * Informs us about what an Arabic character can be joined with
 */
class ArabicCharJoin
{
    /**
     * Each character maps to one of these three values. Characters that are not listed read as
     * JOIN_NONE, because SparseIntArray.get returns 0 for missing keys.
     */
    public static final int JOIN_NONE = 0;
    public static final int JOIN_RIGHT = 1;
    public static final int JOIN_DUAL = 2;

    /**
     * The keys are UTF-16 code units. Any character not added below, such as spaces, diacritics or
     * Latin letters, counts as non-joining.
     */
    private static final SparseIntArray sJoin = new SparseIntArray();

    static
    {
        // Hamza is stored explicitly even though JOIN_NONE equals the default. isFinalForm treats
        // a following hamza like the end of a word.
        sJoin.put(0x0621, JOIN_NONE);  // hamza
        sJoin.put(0x0640, JOIN_DUAL);  // tatweel
        sJoin.put(0x0633, JOIN_DUAL);  // seen
        sJoin.put(0x0634, JOIN_DUAL);  // sheen
        sJoin.put(0x0635, JOIN_DUAL);  // sad
        sJoin.put(0x0636, JOIN_DUAL);  // dad
        sJoin.put(0x0629, JOIN_RIGHT); // teh marbuta
        sJoin.put(0x06C3, JOIN_RIGHT); // teh marbuta goal
        sJoin.put(0x0647, JOIN_DUAL);  // heh
        sJoin.put(0x062F, JOIN_RIGHT); // dal
        sJoin.put(0x0630, JOIN_RIGHT); // thal
        sJoin.put(0x0627, JOIN_RIGHT); // alef
        sJoin.put(0x0671, JOIN_RIGHT); // alef wasla
        sJoin.put(0x0623, JOIN_RIGHT); // alef with hamza above
        sJoin.put(0x0625, JOIN_RIGHT); // alef with hamza below
        sJoin.put(0x0622, JOIN_RIGHT); // alef with madda
        sJoin.put(0x0672, JOIN_RIGHT);
        sJoin.put(0x0673, JOIN_RIGHT);
        sJoin.put(0x0644, JOIN_DUAL);  // lam
        sJoin.put(0x0643, JOIN_DUAL);  // kaf
        sJoin.put(0x06AF, JOIN_DUAL);  // gaf
        sJoin.put(0x0631, JOIN_RIGHT); // reh
        sJoin.put(0x0632, JOIN_RIGHT); // zain
        sJoin.put(0x064A, JOIN_DUAL);  // yeh
        sJoin.put(0x0626, JOIN_DUAL);  // yeh with hamza above
        sJoin.put(0x0649, JOIN_RIGHT); // alef maksura
        sJoin.put(0x0648, JOIN_RIGHT); // waw
        sJoin.put(0x0624, JOIN_RIGHT); // waw with hamza above
        sJoin.put(0x0639, JOIN_DUAL);  // ain
        sJoin.put(0x063A, JOIN_DUAL);  // ghain
        sJoin.put(0x0642, JOIN_DUAL);  // qaf
        sJoin.put(0x0641, JOIN_DUAL);  // feh
        sJoin.put(0x0628, JOIN_DUAL);  // beh
        sJoin.put(0x062A, JOIN_DUAL);  // teh
        sJoin.put(0x062B, JOIN_DUAL);  // theh
        sJoin.put(0x062C, JOIN_DUAL);  // jeem
        sJoin.put(0x062D, JOIN_DUAL);  // hah
        sJoin.put(0x062E, JOIN_DUAL);  // khah
        sJoin.put(0x0637, JOIN_DUAL);  // tah
        sJoin.put(0x0638, JOIN_DUAL);  // zah
        sJoin.put(0x0645, JOIN_DUAL);  // meem
        sJoin.put(0x0646, JOIN_DUAL);  // noon
    }

    /**
     * The char widens to an int key. Unlisted characters return JOIN_NONE (0).
     */
    public static int getJoin(char arabicChar)
    {
        return sJoin.get(arabicChar);
    }
}
