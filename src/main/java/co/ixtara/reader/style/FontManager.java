/*
 * Loads a Typeface into each Font constant once and indexes the constants by name, behind a single
 * lazily created instance. Callers must run init or getInstance(Context) before getInstance(),
 * which throws otherwise. Once the instance exists, any later context passed in is ignored.
 */
package co.ixtara.reader.style;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import co.ixtara.reader.api.Font;

import java.util.HashMap;
import java.util.Map;

public class FontManager {

    private static FontManager sInstance;

    /**
     * Keyed by Font.getName; if two constants share a name, the later one in values() order
     * replaces the earlier.
     */
    private final HashMap<String, Font> fontsByName;

    private FontManager(Context context) {
        fontsByName = new HashMap<>(Font.values().length);
        AssetManager assetManager = context.getAssets();
        for (Font font : Font.values()) {
            // A null asset path, or any exception while loading the asset, leaves the font on
            // Typeface.DEFAULT, so a bad font file does not stop construction.
            if (font.getAssetPath() == null) {
                font.setTypeface(Typeface.DEFAULT);
            } else {
                try {
                    font.setTypeface(Typeface.createFromAsset(assetManager, font.getAssetPath()));
                } catch (Exception e) {
                    font.setTypeface(Typeface.DEFAULT);
                }
            }
            fontsByName.put(font.getName(), font);
        }
    }

    public static void init(Context context) {
        if (sInstance == null) {
            sInstance = new FontManager(context);
        }
    }

    public static FontManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("FontManager getInstance called before init");
        }
        return sInstance;
    }

    public static FontManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FontManager(context);
        }
        return sInstance;
    }

    /**
     * Unknown or null names fall back to Font.DEFAULT instead of returning null.
     */
    public Font getFontByName(String fontName) {
        Font font = fontsByName.get(fontName);
        if (font == null) {
            return Font.DEFAULT;
        }
        return font;
    }

    /**
     * Names come out in Font.values() order, not map order.
     */
    public String[] getFontsNames() {
        String[] fontNames = new String[Font.values().length];
        Font[] fonts = Font.values();
        for (int i = 0; i < fontNames.length; i++) {
            fontNames[i] = fonts[i].getName();
        }
        return fontNames;
    }

    /**
     * Reverse lookup by identity. If no entry holds the font, the key of the last entry visited is
     * returned, which depends on HashMap iteration order, or an empty string when the map is
     * empty.
     */
    public String getFontName(Font font) {
        String validName = "";
        for (Map.Entry<String, Font> e : fontsByName.entrySet()) {
            validName = e.getKey();
            if (e.getValue() == font) {
                return e.getKey();
            }
        }
        return validName;
    }
}
