/*
 * Loads a mixer pack from a folder. The constructor reads info.json as UTF-8 and parses its
 * "tracks", "names", "relax" and "focus" arrays into parallel id and label arrays plus two arrays
 * of preset maps. Track sound and image files are found by putting the track id into fixed paths
 * under the folder. isValid re-reads the same JSON, also requires all four arrays to be non-empty
 * and both files to exist for every track, and returns false on any exception. unpackZip fills a
 * folder from a zip stream, and getTrackImage decodes a downscaled bitmap in two passes.
 */
package co.ixtara.reader.ambient;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MixerFilesManager {

    public static final String INFO_JSON = "info.json";
    public static final String TRACKS = "tracks";
    private static final String NAMES = "names";

    /**
     * Parallel to labels: getLabel returns labels[i] for the id at tracks[i].
     */
    public final String[] tracks; //id list
    public final String[] labels; //names list

    /**
     * Each map holds the keys of one JSON preset object with their int values, as read by
     * fillMaps.
     */
    public final Map<String, Integer>[] focus_presets;
    public static final String FOCUS = "focus";
    public final Map<String, Integer>[] relax_presets;
    public static final String RELAX = "relax";

    private final File mFolder;

    public MixerFilesManager(File folder) throws IOException, JSONException {
        this.mFolder = folder;

        // A missing file throws here, and a missing array key makes getJSONArray throw
        // JSONException, so construction fails rather than leaving fields empty.
        InputStream is = new FileInputStream(new File(folder, INFO_JSON));
        byte[] bytes = getBytes(is);
        String infoStr = new String(bytes, "utf8");
        is.close();

        JSONObject main = new JSONObject(infoStr);

        JSONArray tracksArray = main.getJSONArray(TRACKS);
        tracks = new String[tracksArray.length()];
        for (int i = 0; i < tracks.length; i++) {
            tracks[i] = tracksArray.getString(i);
        }

        JSONArray namesArray = main.getJSONArray(NAMES);
        this.labels = new String[namesArray.length()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = namesArray.getString(i);
        }

        JSONArray relax = main.getJSONArray(RELAX);
        // A raw Map array is created because Java cannot create an array of a generic type; the
        // assignment is unchecked.
        relax_presets = new Map[relax.length()];
        fillMaps(relax, relax_presets);

        JSONArray focus = main.getJSONArray(FOCUS);
        focus_presets = new Map[focus.length()];
        fillMaps(focus, focus_presets);
    }

    /**
     * The length of presets sets how many JSON objects are read; getInt throws JSONException when
     * a value is not numeric.
     */
    private void fillMaps(JSONArray presetsArray, Map<String, Integer>[] presets) throws JSONException {
        for (int i = 0; i < presets.length; i++) {
            presets[i] = new HashMap<String, Integer>(3);
            JSONObject jsonMap = presetsArray.getJSONObject(i);

            Iterator<String> iterator = jsonMap.keys();
            while (iterator.hasNext()) {
                String next = iterator.next();
                presets[i].put(next, jsonMap.getInt(next));
            }
        }
    }

    public File getTrackOggFile(String track) {
        return new File(getOggFileName(mFolder, track));
    }

    public static final String OGG_FORMAT = "/ogg/%s.ogg";

    public String getTrackImagePath(String track) {
        return getImageFileName(mFolder, track);
    }

    /**
     * The first pass reads only the size; the file is then opened again because that pass consumed
     * the stream. ALPHA_8 keeps only the alpha channel.
     */
    public Bitmap getTrackImage(String track, int width, int height) throws IOException {

        File image = new File(getImageFileName(mFolder, track));

        InputStream is = new FileInputStream(image);
        BitmapFactory.Options options = getImageDimensionsFromStream(is);
        is.close();

        is = new FileInputStream(image);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ALPHA_8;
        options.inDither = true;
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);

        is.close();
        return bitmap;
    }

    /**
     * Example: a 3000x2400 image with 200x200 requested gives ratios 1000 and 800; the loop
     * doubles to 2, then 4, and stops because 800/4 = 200 is not above 200, so it returns 4. An
     * image within both bounds returns 1.
     */
    static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Start from a third of the raw dimensions
            final int heightRatio = height / 3;
            final int widthRatio = width / 3;

            // Double the sample size while both reduced dimensions
            // still exceed the requested height and width.
            while (heightRatio / inSampleSize > reqHeight 
               &&   widthRatio / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * With inJustDecodeBounds set, decodeStream fills only outWidth and outHeight and returns no
     * bitmap.
     */
    static BitmapFactory.Options getImageDimensionsFromStream(InputStream is) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);

        return options;
    }

    public static final String IMAGES_FORMAT = "/images/%s.png";

    public static boolean isValid(File folder) {
        try {
            InputStream is = new FileInputStream(new File(folder, INFO_JSON));
            byte[] bytes = getBytes(is);
            String infoStr = new String(bytes, "utf8");
            is.close();

            JSONObject main = new JSONObject(infoStr);

            JSONArray tracks = main.getJSONArray(TRACKS);
            if (tracks.length() == 0) return false;
            JSONArray names = main.getJSONArray(NAMES);
            if (names.length() == 0) return false;
            JSONArray focus = main.getJSONArray(FOCUS);
            if (focus.length() == 0) return false;
            JSONArray relax = main.getJSONArray(RELAX);
            if (relax.length() == 0) return false;

            // Only the tracks array is walked; labels and presets are not checked against it.
            for (int i = 0; i < tracks.length(); i++) {
                String track = tracks.getString(i);

                File test = new File(getImageFileName(folder, track));
                if(!test.exists()) return false;

                test = new File(getOggFileName(folder, track));
                if(!test.exists()) return false;
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }


    public static boolean unpackZip(File target, InputStream zipFileInputStream){

        // The zip stream and each entry's file are closed on every path, a failure included.
        try (ZipInputStream zis = new ZipInputStream(
                    new BufferedInputStream(zipFileInputStream))) {
            ZipEntry ze;
            byte[] buff = new byte[1024];
            int len;
            if(!target.exists()) target.mkdirs();
            // The trailing separator stops a sibling folder such as "target2" from passing the
            // prefix check below.
            String targetPath = target.getCanonicalPath() + File.separator;
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();

                // Reject entries that would be written outside the target folder
                File entryFile = new File(target, filename);
                // An entry such as "../x" resolves outside the target and throws, so the method
                // returns false.
                if (!entryFile.getCanonicalPath().startsWith(targetPath)) {
                    throw new IOException("Zip entry outside target folder: " + filename);
                }

                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory()) {
                    entryFile.mkdirs();
                    continue;
                }

                // Parent folders are not created here, so a file entry needs its directory entry
                // to come first; otherwise opening the file throws and the method returns false.
                try (FileOutputStream fout = new FileOutputStream(entryFile)) {
                    while ((len = zis.read(buff)) != -1) {
                        fout.write(buff, 0, len);
                    }
                }
                zis.closeEntry();
            }

            return  true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The id fills %s: folder /data/pack and id rain give /data/pack/images/rain.png.
     */
    private static String getImageFileName(File folder, String trackId) {
        return String.format(folder.getAbsolutePath() + IMAGES_FORMAT, trackId);
    }

    private static String getOggFileName(File folder, String track) {
        return String.format(folder.getAbsolutePath() + OGG_FORMAT, track);
    }

    /**
     * Reads the whole stream into memory but leaves it open; callers close it.
     */
    private static byte[] getBytes(InputStream is) throws IOException {
        byte[] buff = new byte[1024*4];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int len;
        while((len = is.read(buff)) != -1) {
            baos.write(buff, 0, len);
        }
        baos.close();

        return baos.toByteArray();
    }

    /**
     * Linear search returning the first matching id's label, or an empty string when no id
     * matches.
     */
    public String getLabel(String trackId) {
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i].equals(trackId)) return labels[i];
        }

        return "";
    }
}
