/*
 * Loads images stored inside a zipped book file, either as a downsampled Bitmap or as bare pixel
 * dimensions. Both loaders normalize the in-book path, open the archive, try an exact entry lookup
 * with a case-insensitive scan as fallback, then read the entry through BitmapFactory. A full load
 * reads the entry twice, once for bounds that set the sample size and once to decode. Failures are
 * logged and give null.
 */
package co.ixtara.reader.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class TextResourcesSolver {
    private static final String TAG = "TextResourcesSolver";


    public static Bitmap getImage(String textSource, String source, int reqWidth, int reqHeight) {
        if (sourceIsBook(textSource))
            return getBookImage(textSource, source, reqWidth, reqHeight);
        else
            return null;
    }

    private static boolean sourceIsBook(String textSource) {
        return true;
    }

    public static BitmapFactory.Options getImageDimensions(String textSource, String source) {
        if (sourceIsBook(textSource))
            return getBookImageDimensions(textSource, source);
        else
            return null;
    }

    public static BitmapFactory.Options getBookImageDimensions(String textSource, String source) {
        source = fixImageSource(source);
        File file = new File(textSource);
        if (!file.exists()) {
            return null;
        }
        try (ZipFile zip = new ZipFile(file)) {
            // The scan in findBookImage runs only when no entry has exactly this name, such as
            // when letter case differs.
            ZipEntry entry = zip.getEntry(source);
            if (entry == null) {
                entry = findBookImage(source, zip);
                if (entry == null)
                    return null;
            }
            // Closing the zip file closes this stream too.
            InputStream in = zip.getInputStream(entry);
            return getImageDimensionsFromStream(in);
        } catch (Exception ex) {
            Log.e(TAG, "error while opening image " + source + " from file " + textSource, ex);
            return null;
        }
    }

    public static Bitmap getBookImage(String source, String id, int reqWidth, int reqHeight) {
        // Normalizing happens before the try, so a null id throws here instead of being logged.
        id = fixImageSource(id);
        File file = new File(source);
        if (!file.exists()) {
            return null;
        }
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry entry = zip.getEntry(id);
            if (entry == null) {
                entry = findBookImage(id, zip);
                if (entry == null)
                    return null;
            }
            InputStream in = zip.getInputStream(entry);
            // The bounds pass consumes the stream, so it is closed and a fresh stream is opened on
            // the same entry for the real decode.
            BitmapFactory.Options options = getImageDimensionsFromStream(in);
            in.close();
            in = zip.getInputStream(entry);

            // calc sample size
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // decode
            options.inJustDecodeBounds = false;
            // RGB_565 uses two bytes per pixel and drops alpha, half the memory of ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
            Bitmap res = BitmapFactory.decodeStream(in,null, options);
            in.close();
            zip.close();

            // return
            return res;
        } catch (Exception ex) {
            Log.e(TAG, "error while opening image " + id + " from file " + source, ex);
            return null;
        }
    }

    /**
     * Picks a power-of-two sample size from a third of each raw dimension. For a 2400x3000 image
     * and a 300x400 request the thirds are 800 and 1000. The loop doubles to 2 (800>300, 1000>400)
     * and to 4 (400>300, 500>400), then stops because 250 is not above 400, giving 4. Images
     * already within the request get 1.
     */
    static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int thirdHeight = height / 3;
            int thirdWidth = width / 3;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((((thirdHeight / inSampleSize) > reqHeight)
                    && ((thirdWidth / inSampleSize) > reqWidth))
                    ){
                inSampleSize *= 2;
            }

        }

        return inSampleSize;
    }

    static BitmapFactory.Options getImageDimensionsFromStream(InputStream in) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only outWidth and outHeight are filled, with no pixels allocated; getBookImage reuses
        // these options and must clear inJustDecodeBounds before decoding.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in,null, options);
        return options;
    }

    /**
     * Linear scan that returns the first entry whose name matches ignoring case, or null, and logs
     * every entry it examines.
     */
    static ZipEntry findBookImage(String path, ZipFile zip) {
        // Look for image
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry zipEntry = entries.nextElement();
            Log.i(TAG, "findBookImage: zipEntryName = " + zipEntry.getName() + " --------  source= " + path);
            if (zipEntry.getName().equalsIgnoreCase(path))
                return zipEntry;
        }
        return null;
    }

    /**
     * Strips at most one leading "/", then one "./", then one "../", in that order:
     * "/../img/a.png" becomes "img/a.png", but "../../a.png" keeps one "../".
     */
    static String fixImageSource(String source) {
        if (source.startsWith("/"))
            source = source.substring(1);
        if (source.startsWith("./"))
            source = source.substring(2);
        if (source.startsWith("../"))
            source = source.substring(3);
        return source;
    }
}
