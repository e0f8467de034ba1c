/*
 * Shows the reader's settings screen, where three switches and three dialogs write their choices
 * straight to the ReaderSettingsManager singleton. On creation the fragment records the stored
 * values of keep-awake, volume keys, progress bar, animation and skip time. When the user leaves
 * by Up or Back, closeActivity compares those recorded values with what the manager now holds. It
 * sets RESULT_OK if any of them differ and RESULT_CANCELED if none do, then finishes the host
 * activity.
 */
package co.ixtara.reader.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import co.ixtara.reader.R;
import co.ixtara.reader.fragments.dialogs.PageFlipDialog;
import co.ixtara.reader.fragments.dialogs.PageOptionsDialog;
import co.ixtara.reader.fragments.dialogs.SkipTimeDialog;
import co.ixtara.reader.util.NeedsToHandleBack;
import co.ixtara.reader.util.ReaderSettingsManager;

public class ReaderSettingsFragment extends Fragment implements NeedsToHandleBack {

    private SwitchCompat mUseVolumeKeys;
    private SwitchCompat mKeepAwake;
    private SwitchCompat mProgressBar;

    private ReaderSettingsManager readerSettingsManager;

    /**
     * Values as they stood when the view was created; closeActivity compares the manager's current
     * values against these to choose the activity result.
     */
    private boolean mUseVolumeKeysOldValue, mKeepAwakeOldValue, mProgressBarOldValue;
    private int mAnimationOldValue, mAudioSkipTimeOldValue;

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The cast throws ClassCastException if the host is not an AppCompatActivity, and the same
        // activity object is later used for the action bar.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        readerSettingsManager = ReaderSettingsManager.getInstance(activity);


        View root = inflater.inflate(R.layout.fragment_reader_settings, container, false);

        ActionBar actionBar = activity.getSupportActionBar();

        // The Up arrow is configured only when the activity has an action bar, but
        // setHasOptionsMenu is called again below either way, so onOptionsItemSelected is still
        // enabled.
        if (actionBar != null) {
            setHasOptionsMenu(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_forward);
        }
        setTitle();
        // Order matters: initializeViews assigns the switch fields that setDefaultValues and
        // setListeners dereference, so moving it later would cause a NullPointerException.
        initializeViews(root);
        setDefaultValues();
        setListeners(root);
        setHasOptionsMenu(true);
        return root;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up runs the comparison in closeActivity, which sets the result and finishes the activity.
        if (item.getItemId() == android.R.id.home) {
            closeActivity();
            return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A tap on the switch flips it by itself, so only its new state is saved; a tap on the
     * surrounding row flips the switch in the row's handler.
     */
    private void setListeners(View root) {
        mUseVolumeKeys.setOnClickListener(v -> readerSettingsManager.setVolumeUpDown(mUseVolumeKeys.isChecked()));
        mKeepAwake.setOnClickListener(v -> readerSettingsManager.setKeepAwake(mKeepAwake.isChecked()));
        mProgressBar.setOnClickListener(v -> readerSettingsManager.setProgressBar(mProgressBar.isChecked()));
        root.findViewById(R.id.volumeUsed).setOnClickListener(this::onVolumeUsedClicked);
        root.findViewById(R.id.keepAwake).setOnClickListener(this::onKeepAwakeClicked);
        root.findViewById(R.id.enableProgress).setOnClickListener(this::onProgressEnabledClicked);
        root.findViewById(R.id.page_number).setOnClickListener(v -> showPagesOptionsDialog());
        root.findViewById(R.id.reader_animation).setOnClickListener(v -> showPageFlipDialog());
        root.findViewById(R.id.player_skip_time).setOnClickListener(v -> showSkipTimeDialog());
    }

    /**
     * The row handler flips the switch in code and saves the new state, so a tap anywhere on the
     * row behaves like a tap on the switch itself.
     */
    private void onVolumeUsedClicked(View view) {
        mUseVolumeKeys.setChecked(!mUseVolumeKeys.isChecked());
        readerSettingsManager.setVolumeUpDown(mUseVolumeKeys.isChecked());
    }

    private void onKeepAwakeClicked(View view) {
        mKeepAwake.setChecked(!mKeepAwake.isChecked());
        readerSettingsManager.setKeepAwake(mKeepAwake.isChecked());
    }

    private void onProgressEnabledClicked(View view) {
        mProgressBar.setChecked(!mProgressBar.isChecked());
        readerSettingsManager.setProgressBar(mProgressBar.isChecked());
    }


    private void initializeViews(View root) {
        mUseVolumeKeys = root.findViewById(R.id.isVolumeUsed);
        mKeepAwake = root.findViewById(R.id.isKeepAwakeUsed);
        mProgressBar = root.findViewById(R.id.isProgressEnabled);
    }

    /**
     * The snapshot is read before the switches are set, and setChecked fires no click listener, so
     * restoring the switches does not write anything back to the manager.
     */
    private void setDefaultValues() {
        mKeepAwakeOldValue = readerSettingsManager.getKeepAwake();
        mUseVolumeKeysOldValue = readerSettingsManager.getVolumeUpDown();
        mProgressBarOldValue = readerSettingsManager.getProgressBarEnabled();
        mAnimationOldValue = readerSettingsManager.getAnimation();
        mAudioSkipTimeOldValue = readerSettingsManager.getSkipTime();

        mUseVolumeKeys.setChecked(readerSettingsManager.getVolumeUpDown());
        mKeepAwake.setChecked(readerSettingsManager.getKeepAwake());
        mProgressBar.setChecked(readerSettingsManager.getProgressBarEnabled());
    }

    private void setTitle() {
        if (getActivity() != null)
            getActivity().setTitle(getResources().getString(R.string.settings));
    }

    @Override
    public boolean backPressed() {
        // With no attached activity there is nothing to finish, so true is returned and the back
        // press is left to other handling.
        if (getActivity() == null)
            return true;

        // This RESULT_OK is replaced whenever the activity is attached, because closeActivity
        // always calls setResult again with the outcome of its comparison.
        getActivity().setResult(Activity.RESULT_OK);
        closeActivity();
        return false;
    }

    private void closeActivity() {
        if (getActivity() == null)
            return;

        // Comparisons read the manager rather than the switches, so only the net change counts.
        // For example, keep-awake is false on open and is toggled twice, ending false again; it
        // does not count as changed, and with nothing else changed the result is RESULT_CANCELED.
        boolean keepAwakeChanged = readerSettingsManager.getKeepAwake() != mKeepAwakeOldValue;
        boolean useVolumeChanged = readerSettingsManager.getVolumeUpDown() != mUseVolumeKeysOldValue;
        boolean progressBarEnableChanged = readerSettingsManager.getProgressBarEnabled() != mProgressBarOldValue;
        boolean animationChanged = readerSettingsManager.getAnimation() != mAnimationOldValue;
        boolean skipTimeChanged = mAudioSkipTimeOldValue != readerSettingsManager.getSkipTime();

        if (keepAwakeChanged || useVolumeChanged || progressBarEnableChanged || animationChanged || skipTimeChanged)
            getActivity().setResult(Activity.RESULT_OK);
        else
            getActivity().setResult(Activity.RESULT_CANCELED);

        getActivity().finish();
    }

    private void showPageFlipDialog() {
        if (getActivity() == null)
            return;

        // The chosen type is written straight to the manager through setAnimation; closeActivity
        // later detects it through getAnimation compared with mAnimationOldValue.
        var pageFlipDialog = new PageFlipDialog();
        pageFlipDialog.setStyle(DialogFragment.STYLE_NO_TITLE, DialogFragment.STYLE_NORMAL);

        pageFlipDialog.show(getActivity().getSupportFragmentManager(), "tag");

        pageFlipDialog.setOnTypeSelected(type -> readerSettingsManager.setAnimation(type));
    }

    private void showSkipTimeDialog() {
        if (getActivity() == null)
            return;

        // No callback is attached to this dialog here; closeActivity reads the skip time back from
        // readerSettingsManager to decide whether it changed.
        var skipTimeDialog = new SkipTimeDialog();
        skipTimeDialog.setStyle(DialogFragment.STYLE_NO_TITLE, DialogFragment.STYLE_NORMAL);

        skipTimeDialog.show(getActivity().getSupportFragmentManager(), "tag");
    }

    private void showPagesOptionsDialog() {
        if (getActivity() == null)
            return;

        var pageOptionsDialog = new PageOptionsDialog();
        pageOptionsDialog.setStyle(DialogFragment.STYLE_NO_TITLE, DialogFragment.STYLE_NORMAL);
        // The dialog starts on percentage only when the stored option equals PERCENTAGE; any other
        // stored value opens it on pages. Its boolean answer is mapped back to PERCENTAGE (true)
        // or PAGES (false).
        pageOptionsDialog.setShowPercentage(readerSettingsManager.getPagesOptions() == ReaderSettingsManager.PERCENTAGE);
        pageOptionsDialog.setOnPercentageSelected(isPercentage -> readerSettingsManager.setPagesOptions(isPercentage ? ReaderSettingsManager.PERCENTAGE : ReaderSettingsManager.PAGES));

        pageOptionsDialog.show(getActivity().getSupportFragmentManager(), "tag");
    }

}
