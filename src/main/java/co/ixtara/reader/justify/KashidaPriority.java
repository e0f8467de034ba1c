package co.ixtara.reader.justify;

import android.util.SparseIntArray;

/**
 * Ranks letters for kashida placement. Only exact matches against these constants are tested,
 * never numeric order, so P7_2 = 3 is still tried between P7 and P6.
 */
class KashidaPriority
{
    /**
     * Unlisted characters return 0 and so match no priority.
     */
    private static final SparseIntArray sPriority = new SparseIntArray();
    /**
     * Tatweel is found by direct character search. P4 letters are reached only through the generic
     * fallback loops, so neither value is checked by name.
     */
    private static final int P10 = 10;
    public static final int P9 = 9;
    public static final int P8 = 8;
    public static final int P7 = 7;
    public static final int P6 = 6;
    public static final int P5 = 5;
    private static final int P4 = 4;
    public static final int P7_2 = 3;

    static
    {
        sPriority.put(0x0640, P10); // tatweel

        sPriority.put(0x0633, P9); // seen
        sPriority.put(0x0634, P9); // sheen
        sPriority.put(0x0635, P9); // sad
        sPriority.put(0x0636, P9); // dad

        sPriority.put(0x0629, P8); // teh marbuta
        sPriority.put(0x06C3, P8); // teh marbuta goal
        sPriority.put(0x0647, P8); // heh
        sPriority.put(0x062F, P8); // dal
        sPriority.put(0x0630, P8); // thal

        sPriority.put(0x0627, P7); // alef
        sPriority.put(0x0671, P7); // alef wasla
        sPriority.put(0x0623, P7); // alef with hamza above
        sPriority.put(0x0625, P7); // alef with hamza below
        sPriority.put(0x0622, P7); // alef with madda
        sPriority.put(0x0672, P7);
        sPriority.put(0x0673, P7);

        sPriority.put(0x0644, P7_2); // lam
        sPriority.put(0x0643, P7_2); // kaf
        sPriority.put(0x06AF, P7_2); // gaf

        sPriority.put(0x0631, P6); // reh
        sPriority.put(0x064A, P6); // yeh
        sPriority.put(0x0626, P6); // yeh with hamza above
        sPriority.put(0x0649, P6); // alef maksura

        sPriority.put(0x0648, P5); // waw
        sPriority.put(0x0624, P5); // waw with hamza above
        sPriority.put(0x0639, P5); // ain
        sPriority.put(0x063A, P5); // ghain
        sPriority.put(0x0642, P5); // qaf
        sPriority.put(0x0641, P5); // feh

        sPriority.put(0x0628, P4); // beh
        sPriority.put(0x062A, P4); // teh
        sPriority.put(0x062B, P4); // theh
        sPriority.put(0x062C, P4); // jeem
        sPriority.put(0x062D, P4); // hah
        sPriority.put(0x062E, P4); // khah
        sPriority.put(0x0637, P4); // tah
        sPriority.put(0x0638, P4); // zah
        sPriority.put(0x0645, P4); // meem
        sPriority.put(0x0646, P4); // noon
    }

    public static int getPriority(char arabicChar)
    {
        return sPriority.get(arabicChar);
    }
}
