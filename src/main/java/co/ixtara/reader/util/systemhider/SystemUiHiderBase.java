/*
 * Puts the activity into full-screen mode by toggling the window's FLAG_FULLSCREEN along with the
 * base class's hiding of the action bar and toolbar background. It keeps its own visibility flag,
 * which toggle() reads. setup() sets the layout flags once, and hide() and show() then change only
 * the full-screen bit.
 */
package co.ixtara.reader.util.systemhider;

import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A base implementation of {@link SystemUiHider}.
 */
public class SystemUiHiderBase extends SystemUiHider {

    /**
     * Starts true, so the first toggle() hides. It changes only when hide() or show() runs and is
     * not read back from the window.
     */
    private boolean mVisible = true;

    protected SystemUiHiderBase(AppCompatActivity activity, View toolbarBg) {
        super(activity, toolbarBg);
    }

    @Override
    public void setup() {
        // setFlags(flags, mask) turns both layout bits on. hide() and show() mask only
        // FLAG_FULLSCREEN, so these two bits stay set.
        mActivity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        );
    }

    @Override
    public boolean isVisible() {
        return mVisible;
    }

    @Override
    public void hide() {
        // super.hide() hides the bars, cancels any pending auto-hide and calls the listener before
        // mVisible changes, so isVisible() still returns the old value inside onChange.
        super.hide();
        mActivity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        mVisible = false;
    }

    @Override
    public void show() {
        super.show();
        // Clears the fullscreen flag that hide() set; setup()'s layout flags stay.
        mActivity.getWindow().setFlags(
                0,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        mVisible = true;
    }
}
