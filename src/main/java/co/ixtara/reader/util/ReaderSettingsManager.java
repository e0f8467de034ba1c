/*
 * Process-wide store for small reader preferences, kept in the private "SETTINGS"
 * SharedPreferences file. The constructor reads every value once into fields, falling back to
 * defaults. Getters return those cached fields and never reread the file, so each setter updates
 * its field and writes the new value in the same call. The first context given to getInstance
 * opens the file, and later contexts are ignored.
 */
package co.ixtara.reader.util;

import android.content.Context;
import android.content.SharedPreferences;

import co.ixtara.reader.animation.ReaderAnimation;

/**
 * maintain settings manager. Small preferences only.
 */

public class ReaderSettingsManager {

    private static final String SETTING_SHARED_PREFERENCES_KEY = "SETTINGS";
    /**
     * Values for the pages option; PAGES is the default when nothing is stored.
     */
    public static final int PAGES = 0;
    public static final int PERCENTAGE = 1;
    /**
     * Opened once in the constructor; every read and write goes through it.
     */
    private final SharedPreferences mSharedPreferences;
    /**
     * These key strings are what is stored on disk; renaming one makes the user's saved value read
     * as the default.
     */
    private static final String VOLUME_KEY = "isVolumeUsed";
    private static final String KEEP_AWAKE = "isKeepAwake";
    private static final String VERTICAL_SCROLL = "vertical_scroll";
    private static final String ANIMATION = "animation";
    private static final String HIGHLIGHT_COLOR = "lastUsedHighLightColor";
    private static final String ENABLE_PROGRESS_BAR = "enableProgressBar";
    private static final String SHOW_TUTORIAL = "show_tutorial";
    private static final String DOWNLOAD_ONLY = "download_only";
    private static final String AUDIO_SKIP_TIME = "audioSkipTime";
    private static final String PAGES_OPTIONS = "pages_options";
    private static final String DICTIONARY_URL = "dictionary_url";
    private static final String AMBIENT_URL = "ambient_url";


    /**
     * Cached copies of the stored values; they are what the getters return.
     */
    private boolean mVolumeUpDown;
    private boolean mKeepAwake;
    private boolean mVerticalScroll;
    private int mAnimation;
    private int mLastUsedHighLightColor;
    private boolean mProgressBar;
    private boolean mShowTutorial;
    private boolean mIsDownloadOnly;
    private int mSkipTime;
    private int mPagesOptions;
    private String mDictionaryUrl;
    private String mAmbientUrl;

    private static ReaderSettingsManager mReaderSettingsManager;

    // singleton.
    private ReaderSettingsManager(Context context) {
        mSharedPreferences = context.getSharedPreferences(SETTING_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        // Defaults when unset: no animation, volume keys and keep-awake on, no vertical scroll,
        // highlight color 2, progress bar off, tutorial shown, skip time 10000, pages option
        // PAGES.
        mAnimation = mSharedPreferences.getInt(ANIMATION, ReaderAnimation.ANIMATION_NONE);
        mVolumeUpDown = mSharedPreferences.getBoolean(VOLUME_KEY, true);
        mKeepAwake = mSharedPreferences.getBoolean(KEEP_AWAKE, true);
        mVerticalScroll = mSharedPreferences.getBoolean(VERTICAL_SCROLL, false);
        mLastUsedHighLightColor = mSharedPreferences.getInt(HIGHLIGHT_COLOR, 2);
        mProgressBar = mSharedPreferences.getBoolean(ENABLE_PROGRESS_BAR, false);
        mShowTutorial = mSharedPreferences.getBoolean(SHOW_TUTORIAL, true);
        mIsDownloadOnly = mSharedPreferences.getBoolean(DOWNLOAD_ONLY, false);
        mSkipTime = mSharedPreferences.getInt(AUDIO_SKIP_TIME, 10000);
        mPagesOptions = mSharedPreferences.getInt(PAGES_OPTIONS, PAGES);
        // No address is built in: the host sets the one its dictionary archive is served at.
        mDictionaryUrl = mSharedPreferences.getString(DICTIONARY_URL, null);
        // Null until the host sets one: AmbientSoundService then uses its built-in address.
        mAmbientUrl = mSharedPreferences.getString(AMBIENT_URL, null);
    }

    /**
     * Only the first call builds the instance and reads preferences; later calls return it
     * whatever context they pass.
     */
    public static ReaderSettingsManager getInstance(Context context) {
        if (mReaderSettingsManager == null){
            mReaderSettingsManager = new ReaderSettingsManager(context);
        }
        return mReaderSettingsManager;
    }

    public Boolean getVolumeUpDown() {
        return mVolumeUpDown;
    }

    public void setVolumeUpDown(Boolean volumeUpDown) {
        mVolumeUpDown = volumeUpDown;
        // apply updates the in-memory preferences at once and writes to disk in the background.
        mSharedPreferences.edit().putBoolean(VOLUME_KEY, volumeUpDown).apply();
    }

    public Boolean getKeepAwake() {
        return mKeepAwake;
    }

    public void setKeepAwake(Boolean keepAwake) {
        mKeepAwake = keepAwake;
        mSharedPreferences.edit().putBoolean(KEEP_AWAKE, keepAwake).apply();
    }

    public boolean isVerticalScroll() {
        return mVerticalScroll;
    }

    public void setVerticalScroll(boolean verticalScroll)
    {
        mVerticalScroll = verticalScroll;
        mSharedPreferences.edit().putBoolean(VERTICAL_SCROLL, verticalScroll).apply();
    }

    public Boolean getProgressBarEnabled() {
        return mProgressBar;
    }

    public void setProgressBar(boolean progressBar) {
        mProgressBar = progressBar;
        mSharedPreferences.edit().putBoolean(ENABLE_PROGRESS_BAR, progressBar).apply();
    }

    public int getAnimation() {
        return mAnimation;
    }

    public void setAnimation(int animation) {
        mAnimation = animation;
        mSharedPreferences.edit().putInt(ANIMATION, animation).apply();
    }

    public int getLastUsedHighLightColor() {
        return mLastUsedHighLightColor;
    }

    public void setLastUsedHighLightColor(int lastUsedHighLightColor) {
        mLastUsedHighLightColor = lastUsedHighLightColor;
        // Saved on every change, so the next launch starts with the last color picked.
        mSharedPreferences.edit().putInt(HIGHLIGHT_COLOR, lastUsedHighLightColor).apply();
    }


    public boolean showTutorial() {
        return mShowTutorial;
    }

    public void tutorialShown() {
        // One-way: nothing here sets the flag back to true, so the tutorial stays hidden once
        // marked shown.
        mShowTutorial = false;
        mSharedPreferences.edit().putBoolean(SHOW_TUTORIAL, false).apply();
    }

    public void setSkipTime(int time) {
        mSkipTime = time;
        // commit writes to disk synchronously on the calling thread, unlike the apply used by the
        // setters above.
        mSharedPreferences.edit().putInt(AUDIO_SKIP_TIME, time).commit();
    }

    public int getSkipTime() {
        return mSkipTime;
    }

    public void setPagesOptions(int pagesOptions) {
        mPagesOptions = pagesOptions;
        mSharedPreferences.edit().putInt(PAGES_OPTIONS, pagesOptions).commit();
    }
    public int getPagesOptions() {
        return mPagesOptions;
    }

    public void setDictionaryUrl(String url) {
        mDictionaryUrl = url;
        // Passing null removes the key, so the next launch reads the null default again.
        mSharedPreferences.edit().putString(DICTIONARY_URL, url).commit();
    }

    public String getDictionaryUrl() {
        return mDictionaryUrl;
    }

    public void setAmbientUrl(String url) {
        mAmbientUrl = url;
        // As with the dictionary address, null clears the stored key and restores the null
        // default.
        mSharedPreferences.edit().putString(AMBIENT_URL, url).commit();
    }

    public String getAmbientUrl() {
        return mAmbientUrl;
    }
}
