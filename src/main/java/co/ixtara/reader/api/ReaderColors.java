/*
 * Each theme bundles four ARGB colour ints and two drawable resource ids, and all are read through
 * getters. getBackgroundDrawable is the only getter that chooses: it returns the plain or the
 * framed drawable.
 */
package co.ixtara.reader.api;

import co.ixtara.reader.R;

/**
 * The reader's colour themes. Their ordinals are stored (ReaderStyle), so the order stays.
 */
public enum ReaderColors {
    /**
     * Colours are written as 0xAARRGGBB with a fully opaque alpha byte. The arguments go
     * background, foreground, light foreground and accent, then the plain and bordered drawables.
     */
    LIGHT(0xFFFFFFFF, 0xFF212121, 0xFF757575, 0xFF1565C0,
            R.drawable.reader_background_light, R.drawable.reader_background_light_border),
    BROWN(0xFFF4ECD8, 0xFF5B4636, 0xFF8D7B68, 0xFF8D6E63,
            R.drawable.reader_background_brown, R.drawable.reader_background_brown_border),
    DARK(0xFF121212, 0xFFE0E0E0, 0xFF9E9E9E, 0xFF64B5F6,
            R.drawable.reader_background_dark, R.drawable.reader_background_dark_border),
    GREEN(0xFFE8F5E9, 0xFF1B3A1E, 0xFF5F7F61, 0xFF2E7D32,
            R.drawable.reader_background_green, R.drawable.reader_background_green_border);

    private final int mBackgroundColor;
    private final int mForegroundColor;
    private final int mForegroundLightColor;
    private final int mAccentColor;
    /**
     * These two are drawable resource ids, not colours.
     */
    private final int mBackground;
    private final int mBackgroundWithBorder;

    ReaderColors(int backgroundColor, int foregroundColor, int foregroundLightColor, int accentColor,
                 int background, int backgroundWithBorder) {
        mBackgroundColor = backgroundColor;
        mForegroundColor = foregroundColor;
        mForegroundLightColor = foregroundLightColor;
        mAccentColor = accentColor;
        mBackground = background;
        mBackgroundWithBorder = backgroundWithBorder;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public int getForegroundColor() {
        return mForegroundColor;
    }

    public int getForegroundLightColor() {
        return mForegroundLightColor;
    }

    public int getAccentColor() {
        return mAccentColor;
    }

    /**
     * A drawable resource id: the page background, framed when showBorder is set.
     */
    public int getBackgroundDrawable(boolean showBorder) {
        return showBorder ? mBackgroundWithBorder : mBackground;
    }
}
