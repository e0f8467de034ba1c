/*
 * Fixed set of reader fonts. Each constant has a display name, an asset path, three line-spacing
 * multipliers and a Typeface for English text. The loaded Typeface is not set at construction. It
 * starts null and is filled in later through setTypeface. Because enum constants are single shared
 * instances, that Typeface is then visible process-wide.
 */
package co.ixtara.reader.api;

import android.graphics.Typeface;

import java.io.Serializable;

public enum Font implements Serializable {
    /**
     * Each constant lists exactly three multipliers, ordered from smallest to largest.
     */
    DEFAULT("تلقائي", "fonts/DroidNaskh.ttf", new float[]{0.8f, 1.0f, 1.2f}, Typeface.DEFAULT),
    GRITA("غريتا", "fonts/Greta.otf", new float[]{0.9f, 1.1f, 1.35f}, Typeface.DEFAULT),
    IBM_PLEX_SANS("IBM بليكس", "fonts/IBMPlexSansArabic-Regular.ttf", new float[]{0.9f, 1.1f, 1.35f}, Typeface.DEFAULT),
    MIRZA("ميرزا", "fonts/Mirza-Regular.ttf", new float[]{0.9f, 1.1f, 1.35f}, Typeface.DEFAULT),
    ALMARAI("المراعي", "fonts/Almarai-Regular.ttf", new float[]{0.9f, 1.1f, 1.35f}, Typeface.DEFAULT),
    LEMONADA("ليمونادة", "fonts/Lemonada-All.ttf", new float[]{0.8f, 1.0f, 1.2f}, Typeface.DEFAULT),
    EL_MESSIRI("المسيري", "fonts/ElMessiri-Regular.ttf", new float[]{0.9f, 1.1f, 1.35f}, Typeface.DEFAULT),
    TAJAWAL("تجوال", "fonts/Tajawal-Regular.ttf", new float[]{1.0f, 1.2f, 1.4f}, Typeface.DEFAULT),
    AREF_RUQAA("عارف رقعة", "fonts/ArefRuqaa-Regular.ttf", new float[]{1.0f, 1.5f, 2.0f}, Typeface.DEFAULT),
    MADA("مدى", "fonts/Mada-Regular.ttf", new float[]{0.8f, 1.0f, 1.2f}, Typeface.DEFAULT),
    HARMATTAN("هارماتان", "fonts/Harmattan-Regular.ttf", new float[]{0.8f, 1.0f, 1.2f}, Typeface.DEFAULT);

    private final String mName;
    private final String mAssetPath;
    private final float[] mLineSpaces;
    private final Typeface mEnAlternative;
    /**
     * This is the only mutable field, and it stays null until setTypeface is called.
     */
    private Typeface mTypeface;

    Font(String name, String assetPath, float[] lineSpaces, Typeface enAlternative) {
        mName = name;
        mAssetPath = assetPath;
        mLineSpaces = lineSpaces;
        mEnAlternative = enAlternative;
    }

    public String getName() {
        return mName;
    }

    public String getAssetPath() {
        return mAssetPath;
    }

    public Typeface getTypeface() {
        return mTypeface;
    }

    public void setTypeface(Typeface typeface) {
        mTypeface = typeface;
    }

    public float[] getLineSpaceMultiplier() {
        // Returns the constant's own array rather than a copy, so it holds the three multipliers
        // declared for that font.
        return mLineSpaces;
    }

    public Typeface getEnTypeface() {
        // Every constant declares Typeface.DEFAULT here.
        return mEnAlternative;
    }

}
