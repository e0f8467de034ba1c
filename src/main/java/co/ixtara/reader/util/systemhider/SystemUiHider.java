package co.ixtara.reader.util.systemhider;

import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Hides and shows the action bar and the toolbar background together. Subclasses keep the visible
 * flag that toggle() relies on.
 */
public abstract class SystemUiHider {

    /**
     * Logging tag.
     */
    private static final String TAG = SystemUiHider.class.getSimpleName();

    /**
     * The activity whose window's system UI is controlled by this class.
     */
    protected final AppCompatActivity mActivity;
    /**
     * The tool bar backround view
     */
    private final View mToolBarBg;
    private final ActionBar mActionBar;
    /**
     * User interaction handler to hide the system UI.
     */
    final Handler mHideHandler = new Handler();
    /**
     * The time out for hide system ui on user interaction
     */
    public static final int HIDE_TIME_OUT = 3000;
    /**
     * Runs only after resumeAutoHide() posts it, HIDE_TIME_OUT ms (3000) later.
     */
    final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };
    private SystemHiderListener mListener = null;

    protected SystemUiHider(AppCompatActivity activity, View toolbarBg) {
        this.mActivity = activity;
        // Read once here, so the activity must set its support action bar first; hide() and show()
        // call it with no null check.
        this.mActionBar = activity.getSupportActionBar();
        this.mToolBarBg = toolbarBg;
    }

    /**
     * Creates and returns a {@link SystemUiHiderBase} instance.
     *
     * @param activity The activity whose window's system UI should be
     *                 controlled by this class.
     * @param toolbarBg The tool bar background view to be hidden/shown
     *                 with the system UI.
     * @return A {@link SystemUiHider} instance.
     */
    public static SystemUiHider getInstance(AppCompatActivity activity, View toolbarBg) {
        return new SystemUiHiderBase(activity, toolbarBg);
    }

    /**
     * Setup the ui hider behavior.
     */
    public abstract void setup();

    /**
     * Whether or not the system UI is currently visible. This is a cached value
     * from calls to {@link #hide()} and {@link #show()}.
     */
    public abstract boolean isVisible();

    /**
     * Hide the system ui.
     */
    public void hide() {
        mActionBar.hide();
        mToolBarBg.setVisibility(View.GONE);
        // Cancels any pending auto-hide, so a timer posted earlier cannot hide the UI again right
        // after this.
        mHideHandler.removeCallbacks(mHideRunnable);
        // The listener is optional; when it is missing, only an error is logged.
        if (null != mListener) {
            mListener.onChange(false);
        } else {
            Log.e(TAG, "hide: mListener null");
        }
    }

    /**
     * Show the system ui.
     */
    public void show() {
        mActionBar.show();
        mToolBarBg.setVisibility(View.VISIBLE);
        mHideHandler.removeCallbacks(mHideRunnable);
        if (null != mListener) {
            mListener.onChange(true);
        } else {
            Log.e(TAG, "show: mListener null");
        }
    }

    /**
     * Stop the timer of hiding the system-ui.
     */
    public void stopAutoHide() {
        mHideHandler.removeCallbacks(mHideRunnable);
    }

    /**
     * Start the timer of hiding the system-ui.
     */
    public void resumeAutoHide() {
        // Each call queues another hide and leaves earlier ones pending. To restart the 3000 ms
        // wait, call stopAutoHide() first.
        mHideHandler.postDelayed(mHideRunnable, SystemUiHider.HIDE_TIME_OUT);
    }

    /**
     * Toggle the visibility of the system UI.
     */
    public void toggle() {
        if (isVisible()) {
            hide();
        } else {
            show();
        }
    }

    public void setListener(SystemHiderListener lis) {
        mListener = lis;
    }

    public interface SystemHiderListener {
        /**
         * Called whenever the system UI visibility changes.
         */
        void onChange(boolean visible);
    }
}
