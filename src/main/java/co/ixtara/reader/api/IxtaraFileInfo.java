/*
 * Holds a book file's metadata read from a JSON object: the constructor reads each key with a
 * default when it is absent, and getJsonObject writes the same keys back, so its output can be
 * parsed again by the constructor. Every field is final, so an instance never changes after
 * construction; isArabic is derived from language and is not written out, since parsing recomputes
 * it.
 */
package co.ixtara.reader.api;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class IxtaraFileInfo implements Serializable {

    /**
     * Fallback words per page, used when the JSON has no wordPerPage or has 0; isArabic chooses
     * which one applies.
     */
    public static final int ARABIC_WORDS_PER_PAGE = 180;
    public static final int ENGLISH_WORDS_PER_PAGE = 250;

    /**
     * Default reading speeds, used only when wordsPerMinute is absent, so an explicit 0 is kept,
     * unlike wordPerPage.
     */
    public static final int ARABIC_WORDS_PER_MINUTE = 118;
    public static final int ENGLISH_WORDS_PER_MINUTE = 198;

    public final boolean hasPages;
    public final int length;
    public final int chapters;
    public final boolean hasImages;
    public final int formatVersion;
    public final String language;
    public final int pages;
    public final int wordPerPage;
    public final int totalWords;
    public final int readingTime;
    public final int wordsPerMinute;
    public final boolean isSample;
    public final String cover;
    public final boolean isArabic;
    public final String type;
    public final int startChapter;
    public final String baseUrl;
    public final boolean hasAudioSync;
    public final long audioDuration;


    public IxtaraFileInfo(JSONObject jsonObject) {
        // optInt and optBoolean give 0 or false for absent keys, so a missing chapters, length or
        // pages count reads as zero.
        chapters = jsonObject.optInt("chapters");
        hasPages = jsonObject.optBoolean("hasPages");
        length = jsonObject.optInt("length");
        formatVersion = jsonObject.optInt("formatVersion", 5);
        hasImages = jsonObject.optBoolean("hasImages", true);
        // Lower-casing makes "AR" count as Arabic too; any other code, such as "ar-eg", falls to
        // the English defaults.
        language = jsonObject.optString("language", "ar").toLowerCase();
        isArabic = language.equals("ar");
        pages = jsonObject.optInt("pages");
        // Both a missing key and an explicit 0 fall back to 180 (Arabic) or 250 words per page.
        int wpp = jsonObject.optInt("wordPerPage", isArabic ? ARABIC_WORDS_PER_PAGE : ENGLISH_WORDS_PER_PAGE);
        wordPerPage = wpp == 0 ? (isArabic ? ARABIC_WORDS_PER_PAGE : ENGLISH_WORDS_PER_PAGE) : wpp;
        totalWords = jsonObject.optInt("totalWords");
        readingTime = jsonObject.optInt("readingTime");
        wordsPerMinute = jsonObject.optInt("wordsPerMinute", isArabic ? ARABIC_WORDS_PER_MINUTE : ENGLISH_WORDS_PER_MINUTE);
        isSample = jsonObject.optBoolean("isSample");
        type = jsonObject.optString("type", "epub");
        cover = jsonObject.optString("cover");
        hasAudioSync = jsonObject.optBoolean("hasAudioSync");
        audioDuration = jsonObject.optLong("audioDuration");
        baseUrl = jsonObject.optString("baseUrl");
        startChapter = jsonObject.optInt("startChapter", 0);
    }

    public JSONObject getJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("hasPages", hasPages);
            jsonObject.put("length", length);
            jsonObject.put("chapters", chapters);
            jsonObject.put("hasImages", hasImages);
            jsonObject.put("formatVersion", formatVersion);
            jsonObject.put("language", language);
            jsonObject.put("pages", pages);
            jsonObject.put("wordPerPage", wordPerPage);
            jsonObject.put("totalWords", totalWords);
            jsonObject.put("readingTime", readingTime);
            jsonObject.put("wordsPerMinute", wordsPerMinute);
            jsonObject.put("isSample", isSample);
            jsonObject.put("cover", cover);
            jsonObject.put("type", type);
            jsonObject.put("hasAudioSync", hasAudioSync);
            jsonObject.put("audioDuration", audioDuration);
            jsonObject.put("baseUrl", baseUrl);
            jsonObject.put("startChapter", startChapter);
        } catch (JSONException e) {
            // After a failure the partly filled object is still returned, holding only the keys
            // put before the failing one.
            e.printStackTrace();
        }
        return jsonObject;
    }
}
