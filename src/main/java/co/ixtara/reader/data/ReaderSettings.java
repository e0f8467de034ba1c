/*
 * Holds the reader's user options: keep-awake, volume-key use, progress bar, selected page
 * animation, audio skip time and page-percentage display. The constructor sets all six together,
 * and each has its own getter and setter, so any one can be changed later without touching the
 * rest.
 */
package co.ixtara.reader.data;

public class ReaderSettings {
    /**
     * Package-private, so code in this package can read and write these fields directly and bypass
     * the accessors.
     */
    boolean mKeepAwake;
    boolean mUseVolumeKeys;
    boolean mProgressBar;
    int selectedAnimation;
    int mAudioSkipTime;
    boolean mShowPagePercentage;

    /**
     * Parameters are positional, and the three leading booleans share a type, so swapping them
     * still compiles.
     */
    public ReaderSettings(boolean mKeepAwake, boolean mUseVolumeKeys, boolean mProgressBar,
                          int selectedAnimation, int mAudioSkipTime, boolean mShowPagePercentage) {
        super();
        this.mKeepAwake = mKeepAwake;
        this.mUseVolumeKeys = mUseVolumeKeys;
        this.mProgressBar = mProgressBar;
        this.selectedAnimation = selectedAnimation;
        this.mAudioSkipTime = mAudioSkipTime;
        this.mShowPagePercentage = mShowPagePercentage;
    }

    public boolean isKeepAwake() {
        return mKeepAwake;
    }

    public void setKeepAwake(boolean mKeepAwake) {
        this.mKeepAwake = mKeepAwake;
    }

    public boolean isUseVolumeKeys() {
        return mUseVolumeKeys;
    }

    public void setUseVolumeKeys(boolean mUseVolumeKeys) {
        this.mUseVolumeKeys = mUseVolumeKeys;
    }

    public boolean isProgressBar() {
        return mProgressBar;
    }

    public void setProgressBar(boolean mProgressBar) {
        this.mProgressBar = mProgressBar;
    }

    public int getSelectedAnimation() {
        return selectedAnimation;
    }

    public void setSelectedAnimation(int selectedAnimation) {
        this.selectedAnimation = selectedAnimation;
    }

    /**
     * @return the audio skip time
     */
    public int getAudioSkipTime() {
        return mAudioSkipTime;
    }

    /**
     * @param skipTime the audio skip time to set
     */
    public void setAudioSkipTime(int skipTime) {
        this.mAudioSkipTime = skipTime;
    }

    public boolean isShowPagePercentage() {
        return mShowPagePercentage;
    }

    public void setShowPagePercentage(boolean mShowPagePercentage) {
        this.mShowPagePercentage = mShowPagePercentage;
    }

}
