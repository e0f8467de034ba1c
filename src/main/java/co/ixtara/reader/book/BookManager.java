/*
 * Reads book archives stored as zip files. Each public method opens the archive by path and finds
 * one entry: chapter HTML, spans, audio sync, word index, table of contents, pages, id locations,
 * an image or an embedded file. It then returns the entry as text or parses it into arrays, maps
 * or chapter objects. Newer-format entries are RC4-decrypted with the shared static KEY, and the
 * in-memory ones are also inflated; the raw info entry's formatVersion decides which path applies.
 * setKey must run before any decryption for its key to apply, and errors are swallowed and
 * reported as null, empty results or nothing written.
 */
package co.ixtara.reader.book;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import co.ixtara.reader.api.IxtaraFileInfo;
import co.ixtara.reader.data.AudioSync;
import co.ixtara.reader.data.IxtaraChapter;
import co.ixtara.reader.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookManager {


    public static final String PDF_ENTRY = "Text/DATA.DATA";
    static final String ENTRY_FORMAT = "chapter-%03d.html";
    static final String MP3_ENTRY_FORMAT = "chapter-%03d.dat";
    static final String TEXT_PREFIX = "Text/";
    static final String AUDIO_PREFIX = "Audio/";
    static final String INDEX_PREFIX = "Index/";
    static final String INFO_ENTRY_NAME = INDEX_PREFIX + "info.json";
    static final String PAGES_ENTRY_NAME = INDEX_PREFIX + "pages.json";
    static final String TOC_ENTRY_NAME = INDEX_PREFIX + "toc.json";
    static final String LOCATIONS_ENTRY_NAME = INDEX_PREFIX + "locations.json";
    static final String INDEX1_ENTRY_NAME = INDEX_PREFIX + "index1.json";
    static final String INDEX2_ENTRY_NAME = INDEX_PREFIX + "index2.json";
    static final String AR_INDEX1_ENTRY_NAME = INDEX_PREFIX + "ar_index1.json";
    static final String AR_INDEX2_ENTRY_NAME = INDEX_PREFIX + "ar_index2.json";
    static final String EN_INDEX1_ENTRY_NAME = INDEX_PREFIX + "en_index1.json";
    static final String EN_INDEX2_ENTRY_NAME = INDEX_PREFIX + "en_index2.json";
    /**
     * Default key bytes; PASSWORD starts out referring to this same array until setKey decodes a
     * new one.
     */
    public static byte[] HEADER_KEY = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static byte[] PASSWORD = HEADER_KEY;
    static final String CIPHER_ALGORITHM = "RC4";
    /**
     * Rebuilt by setKey. Every decrypting method reads it when it initialises its cipher, so a
     * change affects all later reads.
     */
    static SecretKeySpec KEY = new SecretKeySpec(PASSWORD, CIPHER_ALGORITHM);
    /**
     * Cache budget in kilobytes, one sixteenth of the maximum heap: for a 256 MB heap that is
     * 262144 / 16 = 16384, the same unit CachedObject sizes use.
     */
    static final int DEFAULT_CACHE_SIZE = (int) ((Runtime.getRuntime().maxMemory() / 1024) / 16);
    static final boolean DUMP_CACHE = false;
    private static final String TAG = BookManager.class.getSimpleName();
    /**
     * Shared cache; it stays null until initCache or checkCache runs, and resetCache calls
     * evictAll on it first, so it must exist before a reset.
     */
    static BookLruCache mCache;


    /**
     * Decodes the Base64 password into the key bytes. A null password leaves the previous bytes in
     * place but still rebuilds KEY from them.
     */
    public static void setKey(String password) {

        if (password != null) {
            PASSWORD = Base64.decode(password, Base64.DEFAULT);
        }


        KEY = new SecretKeySpec(PASSWORD, CIPHER_ALGORITHM);
        Log.i(TAG, "setPASSWORD: called");
    }

    public static void resetCache() {
        resetCache(DEFAULT_CACHE_SIZE);
    }

    /**
     * Empties the current cache, then replaces it with a new empty one of the given size, so
     * entries are not carried over.
     */
    public static BookLruCache resetCache(int size) {
        mCache.evictAll();
        return initCache(size);
    }

    public static BookLruCache initCache() {
        return initCache(DEFAULT_CACHE_SIZE);
    }

    public static BookLruCache initCache(int size) {
        mCache = new BookLruCache(size);
        return mCache;
    }


    /**
     * Decodes an image entry scaled down toward the requested size. The entry is opened twice
     * because the bounds-only decode consumes the first stream and the real decode needs a fresh
     * one. Returns null when the file, the entry or any read fails.
     */
    public static Bitmap getBookImage(String bookTextSource, String imageName, int width, int height) {
        imageName = fixImageSource(imageName);
        File bookFile = new File(bookTextSource);
        if (!bookFile.exists()) {
            return null;
        }
        try (ZipFile zipFile = new ZipFile(bookFile)) {
            ZipEntry zipEntry = zipFile.getEntry(imageName);
            if (zipEntry == null) {
                zipEntry = findBookImage(imageName, zipFile);
                if (zipEntry == null)
                    return null;
            }
            InputStream imageStream = zipFile.getInputStream(zipEntry);
            BitmapFactory.Options dimensions = getImageDimensionsFromStream(imageStream);
            imageStream.close();
            imageStream = zipFile.getInputStream(zipEntry);
            dimensions.inSampleSize = calculateInSampleSize(dimensions, width, height);
            dimensions.inJustDecodeBounds = false;
            // RGB_565 stores two bytes per pixel instead of four and has no alpha channel, halving
            // the bitmap's memory.
            dimensions.inPreferredConfig = Bitmap.Config.RGB_565;
            dimensions.inDither = true;
            Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, dimensions);
            imageStream.close();
            zipFile.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Strips at most one leading "/", then one "./", then one "../", in that order. So
     * "/../img/a.png" becomes "img/a.png", while "../../a.png" only becomes "../a.png".
     */
    static String fixImageSource(String imageName) {
        if (imageName.startsWith("/")) {
            imageName = imageName.substring(1);
        }
        if (imageName.startsWith("./")) {
            imageName = imageName.substring(2);
        }
        if (imageName.startsWith("../")) {
            imageName = imageName.substring(3);
        }
        return imageName;
    }

    /**
     * With inJustDecodeBounds set, BitmapFactory fills only outWidth and outHeight and allocates
     * no pixels; the stream is consumed but not closed.
     */
    static BitmapFactory.Options getImageDimensionsFromStream(InputStream imageStream) {
        BitmapFactory.Options dimensions = new BitmapFactory.Options();
        dimensions.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(imageStream, null, dimensions);
        return dimensions;
    }

    /**
     * Same lookup as getBookImage but returns only the bounds in outWidth and outHeight. Null
     * means the file or entry is missing or reading failed.
     */
    public static BitmapFactory.Options getBookImageDimensions(String bookTextSource, String imageName) {
        imageName = fixImageSource(imageName);
        File bookFile = new File(bookTextSource);
        if (!bookFile.exists()) {
            return null;
        }
        try (ZipFile zipFile = new ZipFile(bookFile)) {
            ZipEntry zipEntry = zipFile.getEntry(imageName);
            if (zipEntry == null) {
                zipEntry = findBookImage(imageName, zipFile);
                if (zipEntry == null)
                    return null;

            }
            // Closing the zip file closes this stream too.
            InputStream imageStream = zipFile.getInputStream(zipEntry);
            return getImageDimensionsFromStream(imageStream);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Doubles the sample size while a third of both dimensions, divided by it, still exceeds the
     * request. For a 3000x3000 image and a 300x300 request the thirds are 1000: 1000 > 300 gives
     * 2, 500 > 300 gives 4, and 250 stops, so 4 is returned and the bitmap decodes at 750x750.
     * Both dimensions must exceed, so a very wide but short image keeps 1.
     */
    static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int thirdHeight = height / 3;
            final int thirdWidth = width / 3;

            while ((thirdHeight / inSampleSize) > reqHeight
                    && (thirdWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Fallback when the exact name misses: a linear, case-insensitive scan that returns the first
     * matching entry or null, logging every entry it passes.
     */
    static ZipEntry findBookImage(String imageName, ZipFile zipFile) {
        Enumeration<? extends ZipEntry> zipEntryEnumeration = zipFile.entries();
        while (zipEntryEnumeration.hasMoreElements()) {
            ZipEntry zipEntry = zipEntryEnumeration.nextElement();
            Log.i(TAG, "findBookImage: zipEntryName = " + zipEntry.getName() + " --------  source= " + imageName);


            if (zipEntry.getName().equalsIgnoreCase(imageName)) {

                return zipEntry;
            }

        }

        return null;
    }

    static void checkCache() {
        if (mCache == null) {
            initCache();
        }
    }


    static void dumpCacheStats() {
    }

    /**
     * Pads the number to three digits, so 7 gives "Text/chapter-007.html"; numbers above 999 just
     * get wider, and Locale.US keeps the digits ASCII.
     */
    public static String getChapterEntryName(int chapterNumber) {
        return String.format(Locale.US, TEXT_PREFIX + ENTRY_FORMAT, chapterNumber);
    }

    /**
     * Audio counterpart of the chapter name, so 7 gives "Audio/chapter-007.dat".
     */
    public static String getMp3EntryName(int chapterNumber) {
        return String.format(Locale.US, AUDIO_PREFIX + MP3_ENTRY_FORMAT, chapterNumber);
    }

    /**
     * Weighs each value by CachedObject.getSize, which is in kilobytes, matching the kilobyte
     * budget of DEFAULT_CACHE_SIZE.
     */
    public static class BookLruCache extends LruCache<String, CachedObject> {
        public BookLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String key, CachedObject value) {
            return value.getSize();
        }

        /**
         * On a miss, returns a fresh placeholder with a null object and size 0 instead of null.
         * The placeholder is not stored, so callers must still check getObject.
         */
        public CachedObject getNotNull(String key) {
            CachedObject result = super.get(key);
            if (result == null) {
                result = new CachedObject(null, 0);

            }
            return result;
        }
    }

    static class CachedObject {
        private final Object mObject;
        private final int mSize;

        /**
         * Sizes are kept in whole kilobytes by integer division, so 1500 bytes count as 1 and
         * anything under 1024 bytes counts as 0.
         */
        protected CachedObject(Object object, int size) {
            mObject = object;
            mSize = size / 1024;
        }

        public Object getObject() {
            return mObject;
        }

        public int getSize() {
            return mSize;
        }
    }

    /**
     * Copies the stream to its end in 4 KB chunks and returns all bytes. It does not close the
     * input, so callers close it.
     */
    static byte[] getBytes(InputStream is) throws IOException {
        int len;
        int size = 4096;
        byte[] buff = new byte[size];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((len = is.read(buff)) != -1) {
            bos.write(buff, 0, len);
        }
        bos.close();
        return bos.toByteArray();
    }

    /**
     * Picks the word index entry from the word's first character, then parses the JSON object into
     * a map of key to integer arrays. Only array values are kept, and elements that are not
     * numbers become 0 through optInt. Entries are read raw below version 10 and decrypted and
     * inflated from 10 on. A missing file or entry, malformed JSON or a read failure gives null.
     */
    public static HashMap<String, Integer[]> getBookIndex(String word, String bookTextSource, int version, boolean isArabic) {
        String indexEntryName;

        if (isArabic) {

            char firstChar = word.charAt(0);
            // The Arabic index is split into two files by the first letter of the word
            if (firstChar > 1592) {
                // Version 6 and later use the ar_-prefixed entry names; older books keep Arabic
                // words in the plain index1 and index2 entries.
                indexEntryName = version >= 6 ? AR_INDEX1_ENTRY_NAME : INDEX1_ENTRY_NAME;

            } else {
                indexEntryName = version >= 6 ? AR_INDEX2_ENTRY_NAME : INDEX2_ENTRY_NAME;
            }
        } else {
            // English words whose first character sorts after 'm' go to en_index1; the rest,
            // including digits and capital letters, go to en_index2.
            if (word.charAt(0) > 'm') {
                indexEntryName = EN_INDEX1_ENTRY_NAME;
            } else {
                indexEntryName = EN_INDEX2_ENTRY_NAME;
            }
        }
        File bookFile = new File(bookTextSource);
        if (!bookFile.exists()) {
            return null;
        }
        try {
            ZipFile zipFile = new ZipFile(bookFile);
            ZipEntry zipEntry = zipFile.getEntry(indexEntryName);
            if (zipEntry == null) {
                zipFile.close();
                return null;
            }
            InputStream inputStream = zipFile.getInputStream(zipEntry);

            byte[] inputBytes;
            if (version < 10) inputBytes = getBytes(inputStream);
            else inputBytes = decryptStreamV6(inputStream);

            String data = new String(inputBytes, "utf8");
            inputStream.close();
            zipFile.close();
            HashMap<String, Integer[]> chapterIndex = new HashMap<>();
            try {
                JSONObject jObject = new JSONObject(data);
                Iterator<String> keys = jObject.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    if (jObject.get(k) instanceof JSONArray) {
                        JSONArray jsonArray = (JSONArray) jObject.get(k);
                        Integer[] resultIndices = new Integer[jsonArray.length()];
                        for (int i = 0; i < jsonArray.length(); i++) {
                            resultIndices[i] = jsonArray.optInt(i);
                        }
                        chapterIndex.put(k, resultIndices);
                    }
                }
                return chapterIndex;
            } catch (JSONException e) {
            }
            return null;
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Opens the archive by path and delegates. A null or missing path, or a failure to open, gives
     * null.
     */
    public static IxtaraChapter[] getBookTableOfContent(String bookTextSource) {

        if (bookTextSource == null)
            return null;
        File bookFile = new File(bookTextSource);
        if (!bookFile.exists()) {
            return null;
        }
        try {
            ZipFile zipFile = new ZipFile(bookFile);
            IxtaraChapter[] bookTableOfContent = getBookTableOfContent(bookTextSource, zipFile);

            zipFile.close();

            return bookTableOfContent;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads toc.json, decrypted and inflated when the info entry reports format 10 or later, and
     * builds one IxtaraChapter per JSON object. A JSON error stops parsing but still returns the
     * chapters read so far, possibly an empty array. A missing entry or any other failure gives
     * null.
     */
    static IxtaraChapter[] getBookTableOfContent(String bookTextSource, ZipFile zipFile) {
        try {
            InputStream inputStream = getTocStream(zipFile);
            if (inputStream == null)
                return null;
            byte[] inputBytes;
            // getBookInfo reopens the archive by path; if it returns null, the dereference below
            // throws and the catch returns null.
            IxtaraFileInfo info = BookManager.getBookInfo(bookTextSource);
            if (info.formatVersion < 10) inputBytes = getBytes(inputStream);
            else inputBytes = decryptStreamV6(inputStream);

            String data = new String(inputBytes, "utf8");
            inputStream.close();
            JSONArray jsonArray;
            List<IxtaraChapter> chapters = new LinkedList<>();
            try {
                jsonArray = new JSONArray(data);
                for (int i = 0; i < jsonArray.length(); i++) {
                    chapters.add(new IxtaraChapter(jsonArray.getJSONObject(i)));
                }
            } catch (JSONException e) {
            }
            return chapters.toArray(new IxtaraChapter[chapters.size()]);
        } catch (Exception e) {
            return null;
        }
    }

    private static InputStream getTocStream(ZipFile zipFile) throws IOException {
        ZipEntry zipEntry = zipFile.getEntry(TOC_ENTRY_NAME);
        if (zipEntry == null)
            return null;
        return zipFile.getInputStream(zipEntry);
    }

    /**
     * Reads pages.json as a JSON array of ints, decrypted and inflated from format 10 on. A
     * missing entry, malformed JSON or an element that cannot be read as an int gives null.
     */
    public static int[] getBookPages(String bookTextSource) {
        File bookFile = new File(bookTextSource);
        if (!bookFile.exists()) {
            return null;
        }
        try {
            ZipFile zipFile = new ZipFile(bookFile);
            ZipEntry zipEntry = zipFile.getEntry(PAGES_ENTRY_NAME);
            if (zipEntry == null) {
                zipFile.close();
                return null;
            }
            InputStream inputStream = zipFile.getInputStream(zipEntry);
            byte[] inputBytes;

            IxtaraFileInfo info = BookManager.getBookInfo(bookTextSource);
            if (info.formatVersion < 10) inputBytes = getBytes(inputStream);
            else inputBytes = decryptStreamV6(inputStream);
            String data = new String(inputBytes, "utf8");
            inputStream.close();

            zipFile.close();
            try {
                JSONArray jsonArray = new JSONArray(data);
                int[] pages = new int[jsonArray.length()];
                for (int i = 0; i < pages.length; i++) {
                    pages[i] = jsonArray.getInt(i);
                }
                return pages;
            } catch (JSONException e) {
            }

            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads info.json without decryption, since its formatVersion is what the other readers use to
     * decide whether to decrypt. A path containing "stream" or a missing file gives null, and a
     * missing entry gives info built from an empty JSON object. Unreadable or malformed data gives
     * null.
     */
    public static IxtaraFileInfo getBookInfo(String bookTextSource) {
        if (bookTextSource == null || bookTextSource.contains("stream")) {
            return null;
        }
        File bookFile = new File(bookTextSource);
        if (!bookFile.exists()) {
            Log.e(TAG, "getBookInfo: zip file not exists path = " + bookTextSource, null);
            return null;
        }
        try {
            ZipFile zipFile = new ZipFile(bookFile);
            ZipEntry zipEntry = zipFile.getEntry(INFO_ENTRY_NAME);
            if (zipEntry == null) {
                zipFile.close();
                return new IxtaraFileInfo(new JSONObject());
            }
            InputStream inputStream = zipFile.getInputStream(zipEntry);
            byte[] inputBytes = getBytes(inputStream);
            String data = new String(inputBytes, "utf8");
            inputStream.close();
            zipFile.close();
            return new IxtaraFileInfo(new JSONObject(data));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Scans entries until a name contains "Audio/", returning true at the first one. It returns
     * false when none is found or the archive cannot be opened.
     */
    public static boolean hasAudioFile(String bookPath) {
        if (bookPath == null) {
            return false;
        }
        File bookFile = new File(bookPath);
        if (!bookFile.exists()) {
            Log.e(TAG, "hasAudioBook: zip file not exists path = " + bookPath, null);
            return false;
        }
        try (ZipFile zipFile = new ZipFile(bookFile)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            ZipEntry nextElement;
            do {
                if (!entries.hasMoreElements()) {
                    return false;
                }
                nextElement = entries.nextElement();

            } while (!nextElement.getName().contains(AUDIO_PREFIX));
            zipFile.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();

        }
        return false;
    }

    /**
     * Returns an empty map when the file is missing or opening fails. A null from the helper, for
     * a missing entry or bad JSON, is still passed on as null.
     */
    public static Map<String, Integer> getIdLocations(String bookTextSource) {
        File bookFile = new File(bookTextSource);
        if (!bookFile.exists()) {
            return new HashMap<>();
        }
        try {
            ZipFile zipFile = new ZipFile(bookFile);
            Map<String, Integer> resultMap = getIdLocations(bookTextSource, zipFile);
            zipFile.close();
            return resultMap;
        } catch (Exception e) {
            return new HashMap<>();
        }
    }

    /**
     * Reads locations.json into id-to-integer pairs, decrypted and inflated from format 10 on.
     * Values that JSONObject does not yield as Integer, such as strings, doubles or numbers too
     * large for an int, are skipped. A missing entry, malformed JSON or any failure gives null.
     */
    static Map<String, Integer> getIdLocations(String bookTextSource, ZipFile zipFile) {
        try {
            ZipEntry zipEntry = zipFile.getEntry(LOCATIONS_ENTRY_NAME);
            if (zipEntry == null) {
                return null;
            }
            InputStream inputStream = zipFile.getInputStream(zipEntry);
            byte[] inputBytes;

            IxtaraFileInfo info = BookManager.getBookInfo(bookTextSource);
            if (info.formatVersion < 10) inputBytes = getBytes(inputStream);
            else inputBytes = decryptStreamV6(inputStream);
            String data = new String(inputBytes, "utf8");
            inputStream.close();
            JSONObject jObject;
            Map<String, Integer> idLocations = new HashMap<>();
            try {
                jObject = new JSONObject(data);
                Iterator<String> keys = jObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (jObject.get(key) instanceof Integer) {
                        idLocations.put(key, (Integer) jObject.get(key));
                    }
                }
                return idLocations;
            } catch (JSONException e) {
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Always decrypts and inflates the chapter entry, whatever the format version. A missing file
     * or entry, or any failure, gives null.
     */
    public static String getChapterByNumberV6(String bookTextSource, int chapterNumber) {
        File bookFile = new File(bookTextSource);
        if (!bookFile.exists()) {
            return null;
        }
        try {
            ZipFile zipFile = new ZipFile(bookFile);
            String chapterByNumberV6 = getChapterByNumberV6(bookTextSource, zipFile, chapterNumber);
            zipFile.close();
            return chapterByNumberV6;
        } catch (Exception e) {
            return null;
        }
    }

    private static String getChapterByNumberV6(String bookTextSource, ZipFile zipFile, int chapterNumber) {
        try {
            ZipEntry zipEntry = zipFile.getEntry(getChapterEntryName(chapterNumber));
            if (zipEntry == null) {
                return null;
            }
            InputStream inputStream = zipFile.getInputStream(zipEntry);
            byte[] inputBytes = decryptStreamV6(inputStream);
            String data = new String(inputBytes, "utf8");
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the chapter's ".spans" entry as plain UTF-8. The V10 variant reads the same entry name
     * but decrypts and inflates it, so callers choose by format.
     */
    private static String getChapterSpansByNumber(String bookTextSource, ZipFile zipFile, int chapterNumber) {
        try {
            ZipEntry zipEntry = zipFile.getEntry(getChapterEntryName(chapterNumber) + ".spans");
            if (zipEntry == null) {
                return null;
            }
            InputStream inputStream = zipFile.getInputStream(zipEntry);
            byte[] inputBytes = getBytes(inputStream);
            return new String(inputBytes, "utf8");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getChapterSpansByNumber(String bookTextSource, int chapterNumber) {
        File bookFile = new File(bookTextSource);
        if (!bookFile.exists()) {
            return null;
        }
        try {
            ZipFile zipFile = new ZipFile(bookFile);
            String chapterSpansByNumber = getChapterSpansByNumber(bookTextSource, zipFile, chapterNumber);
            zipFile.close();
            return chapterSpansByNumber;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getChapterSpansByNumberV10(String bookTextSource, int chapterNumber) {
        File bookFile = new File(bookTextSource);
        if (!bookFile.exists()) {
            return null;
        }
        try {
            ZipFile zipFile = new ZipFile(bookFile);
            String chapterSpansByNumber = getChapterSpansByNumberV10(bookTextSource, zipFile, chapterNumber);
            zipFile.close();
            return chapterSpansByNumber;
        } catch (Exception e) {
            return null;
        }
    }

    private static String getChapterSpansByNumberV10(String bookTextSource, ZipFile zipFile, int chapterNumber) {
        try {
            ZipEntry zipEntry = zipFile.getEntry(getChapterEntryName(chapterNumber) + ".spans");
            if (zipEntry == null) {
                return null;
            }
            InputStream inputStream = zipFile.getInputStream(zipEntry);
            byte[] inputBytes = decryptStreamV6(inputStream);
            String data = new String(inputBytes, "utf8");
            return data;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * A missing ".audiosync" entry and malformed JSON both yield an AudioSync built from null, so
     * callers still get an object. Only read or decryption failures give null.
     */
    private static AudioSync getAudioSyncFileByNumber(String bookTextSource, ZipFile zipFile, int chapterNumber) {
        try {
            ZipEntry zipEntry = zipFile.getEntry(getChapterEntryName(chapterNumber) + ".audiosync");
            if (zipEntry == null) {
                return new AudioSync(null);
            }
            InputStream inputStream = zipFile.getInputStream(zipEntry);
            byte[] inputBytes = decryptStreamV6(inputStream);
            String data = new String(inputBytes, "utf8");

            try {
                JSONArray jsonArray = new JSONArray(data);
                return new AudioSync(jsonArray);
            } catch (JSONException e) {
                return new AudioSync(null);
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static AudioSync getAudioSyncFileByNumber(String bookTextSource, int chapterNumber) {
        File bookFile = new File(bookTextSource);
        if (!bookFile.exists()) {
            return null;
        }
        try {
            ZipFile zipFile = new ZipFile(bookFile);
            AudioSync audioSync = getAudioSyncFileByNumber(bookTextSource, zipFile, chapterNumber);
            zipFile.close();
            return audioSync;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Data passes through two stacked output streams: the CipherOutputStream RC4-decrypts each
     * chunk and hands the plaintext to the InflaterOutputStream, which decompresses it into bOut.
     * Entries read this way must therefore be deflated before encryption. The input stream is
     * closed here.
     */
    private static byte[] decryptStreamV6(InputStream inputStream) throws IOException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException {
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, KEY);
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        OutputStream out = new CipherOutputStream(new InflaterOutputStream(bOut, new Inflater()), cipher);
        byte[] buff = new byte[8192];
        int len;
        while ((len = inputStream.read(buff)) != -1) {
            out.write(buff, 0, len);
        }
        inputStream.close();
        out.flush();
        // Closing the outer stream also closes the inflater stream, which writes all remaining
        // inflated output to bOut before toByteArray reads it.
        out.close();
        return bOut.toByteArray();
    }


    /**
     * Writes the decrypted embedded document entry to outFile. When the file or entry is missing,
     * nothing is written and no error surfaces.
     */
    public static void getPdf(String bookTextSource, File outFile) {
        getEncryptedFile(bookTextSource, outFile, PDF_ENTRY);
    }

    public static void getMp3SyncedBook(String bookTextSource, File outFile, int chapterNumber) {
        getEncryptedFile(bookTextSource, outFile, getMp3EntryName(chapterNumber));
    }

    /**
     * Decrypts the entry into outFile without inflating it, unlike the in-memory readers. Failures
     * are swallowed, so a partly written outFile may remain after a read error.
     */
    public static void getEncryptedFile(String bookTextSource, File outFile, String entryName) {
        try {
            File bookFile = new File(bookTextSource);
            if (!bookFile.exists()) {
                return;
            }
            ZipFile zipFile = new ZipFile(bookFile);
            ZipEntry zipEntry = zipFile.getEntry(entryName);
            if (zipEntry == null) {
                zipFile.close();
                return;
            }
            OutputStream out = new FileOutputStream(outFile);
            try {
                decryptStreamV6(zipFile.getInputStream(zipEntry), out);
            } finally {
                out.close();
                zipFile.close();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Same as the path variant, but it leaves the given ZipFile open because the caller owns it.
     */
    public static void getEncryptedFile(ZipFile zipFile, File outFile, String entryName) {
        try {
            ZipEntry zipEntry = zipFile.getEntry(entryName);
            if (zipEntry == null) {
                return;
            }
            OutputStream out = new FileOutputStream(outFile);
            try {
                decryptStreamV6(zipFile.getInputStream(zipEntry), out);
            } finally {
                out.close();
            }
        } catch (Exception e) {

        }
    }


    /**
     * Decrypts without inflating and closes the input. The cipher stream is only flushed, not
     * closed, so the caller's output stream stays open and the caller must close it.
     */
    private static void decryptStreamV6(InputStream inputStream, OutputStream outputStream) throws IOException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException {
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, KEY);
        CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
        byte[] buff = new byte[8192];
        int len;
        while ((len = inputStream.read(buff)) != -1) {
            cipherOutputStream.write(buff, 0, len);
        }
        inputStream.close();
        cipherOutputStream.flush();
    }

}
