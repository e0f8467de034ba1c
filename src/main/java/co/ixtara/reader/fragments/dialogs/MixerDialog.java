/*
 * Shows the ambient sound controls. Until the sounds are loaded it offers a download with a
 * progress bar; once they are loaded it shows a MixerAdapter list with a switch, radio buttons, a
 * seek bar and buttons that load the relax or focus set or stop playback. Views are bound in
 * onActivityCreated against the AmbientSoundService from ReaderManager, which the adapter and the
 * download button share. Download progress, completion and load results arrive as EventBus events
 * on the main thread, and only between onStart and onStop.
 */
package co.ixtara.reader.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.reader.R;
import co.ixtara.reader.adapters.MixerAdapter;
import co.ixtara.reader.api.ReaderManager;
import co.ixtara.reader.events.AmbientDownloadCompleteEvent;
import co.ixtara.reader.events.AmbientDownloadProgressEvent;
import co.ixtara.reader.events.AmbientLoadedEvent;
import co.ixtara.reader.service.AmbientSoundService;
import co.ixtara.reader.style.FontManager;

import com.skydoves.expandablelayout.ExpandableLayout;
import com.skydoves.expandablelayout.SpinnerGravity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MixerDialog extends DialogFragment {

    private MixerAdapter mAdapter;
    private Button mDownloadButton;
    private View mDownloadLayout;
    private View mMixerLayout;
    private ProgressBar mProgress;
    /**
     * Taken from ReaderManager in onActivityCreated. Listeners are attached only after it is known
     * to be non-null.
     */
    private AmbientSoundService mService;
    private SwitchCompat mSoundsSwitch;
    private RadioButton mRelaxRadioButton;
    private RadioButton mFocusRadioButton;
    private SeekBar mPitchSeekbar;
    private ExpandableLayout expandableLayout;

    @Override
    public void onStart() {
        super.onStart();
        // Delivery follows visibility: events posted while the dialog is stopped never reach it.
        // The isLoaded and isDownloading checks at the end of onActivityCreated set the layout
        // right again when it reopens.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View root = getView();
        mService = ReaderManager.getInstance().getAmbientSoundService();
        // Without the service or the inflated view nothing can be bound, so an error toast is
        // shown and the dialog closes.
        if (mService == null || root == null) {
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            this.dismiss();
            return;
        }

        mSoundsSwitch = root.findViewById(R.id.sounds_switch);
        mRelaxRadioButton = root.findViewById(R.id.relax_radio_button);
        mFocusRadioButton = root.findViewById(R.id.focus_radio_button);
        // This is checked before any listener is attached, so opening the dialog selects relax
        // without loading or playing anything.
        mRelaxRadioButton.setChecked(true);
        mPitchSeekbar = root.findViewById(R.id.seekbar);

        // Turning the switch off stops playback, and turning it on loads the selected set. The
        // radio and seek bar listeners also reach this through setChecked, but only when the state
        // really changes.
        mSoundsSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            if (!b) {
                mAdapter.stop();
            } else {
                if (mRelaxRadioButton.isChecked()) {
                    mAdapter.loadRelax();
                } else if (mFocusRadioButton.isChecked()) {
                    mAdapter.loadFocus();
                }
            }
        });

        // Selecting a set loads it and turns the switch on. If the switch was off, its listener
        // then runs as well and loads the same set.
        mRelaxRadioButton.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                mAdapter.loadRelax();
                mSoundsSwitch.setChecked(true);
            }
        });

        mFocusRadioButton.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                mAdapter.loadFocus();
                mSoundsSwitch.setChecked(true);
            }
        });

        expandableLayout = root.findViewById(R.id.expandable_layout);
        expandableLayout.setSpinnerColor(ContextCompat.getColor(getContext(), R.color.fixed_white));
        expandableLayout.setSpinnerGravity(SpinnerGravity.START);

        expandableLayout.parentLayout.setOnClickListener(view -> {
            if (expandableLayout.isExpanded()) {
                expandableLayout.collapse();
            } else {
                expandableLayout.expand();
            }
        });

        mDownloadLayout = root.findViewById(R.id.download_layout);
        mMixerLayout = root.findViewById(R.id.mixer_layout);
        mProgress = root.findViewById(R.id.progress);
        mDownloadButton = root.findViewById(R.id.download_button);

        FontManager.getInstance(getActivity());
        // The action follows the service's isDownloading state. While a download runs, a tap
        // cancels it and resets the bar to 0 but leaves the bar visible; otherwise a tap starts
        // the download and the label becomes cancel.
        mDownloadButton.setOnClickListener(v -> {
            if (mService.isDownloading()) {
                mService.stopDownload();
                mDownloadButton.setText(R.string.download);
                mProgress.setProgress(0);
                mProgress.setVisibility(View.VISIBLE);
            } else {
                mService.download();
                mDownloadButton.setText(R.string.cancel);
            }
        });

        RecyclerView list = root.findViewById(R.id.list);
        mAdapter = new MixerAdapter(getActivity());
        LinearLayoutManager ll = new LinearLayoutManager(getActivity());
        ll.setOrientation(LinearLayoutManager.VERTICAL);
        ll.setSmoothScrollbarEnabled(true);
        list.setLayoutManager(ll);
        list.setHasFixedSize(true);
        list.setAdapter(mAdapter);

        mAdapter.setAmbientService(mService);

        // Positions run from 0 to 5. The position is never handed to the adapter; only the top
        // position is treated differently.
        mPitchSeekbar.setMax(5);
        mPitchSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Acts only when the thumb is released. Example: a release at 3 reloads the checked
            // set and turns the switch on; a release at 5 does the same, then turns the switch
            // off, so playback is stopped both by the switch listener and by the explicit stop.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                if (mFocusRadioButton.isChecked()) {
                    mAdapter.loadFocus();
                }

                if (mRelaxRadioButton.isChecked()) {
                    mAdapter.loadRelax();
                }

                mSoundsSwitch.setChecked(true);
                if (seekBar.getProgress() == mPitchSeekbar.getMax()) {
                    mSoundsSwitch.setChecked(false);
                    mAdapter.stop();
                }

            }
        });

        Button loadFocusButton = root.findViewById(R.id.focus);
        Button loadRelaxButton = root.findViewById(R.id.relax);
        Button stopButton = root.findViewById(R.id.stop);

        loadFocusButton.setOnClickListener(v -> mAdapter.loadFocus());
        loadRelaxButton.setOnClickListener(v -> mAdapter.loadRelax());
        stopButton.setOnClickListener(v -> mAdapter.stop());

        root.findViewById(R.id.close).setOnClickListener(v -> dismiss());

        // Chooses the layout on open or after a rotation, because the retained fragment rebuilds
        // its views and may have missed events while it was stopped.
        if (mService.isLoaded()) {
            mMixerLayout.setVisibility(View.VISIBLE);
            mDownloadLayout.setVisibility(View.GONE);
        } else {
            mMixerLayout.setVisibility(View.GONE);
            mDownloadLayout.setVisibility(View.VISIBLE);
        }

        if (mService.isDownloading()) {
            mDownloadButton.setText(R.string.cancel);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The retained instance keeps its fields across configuration changes, while
        // onActivityCreated rebinds the new views.
        setRetainInstance(true);
        return inflater.inflate(R.layout.fragment_mixer_dialog, container, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AmbientDownloadCompleteEvent e) {
        if (!isAdded()) {
            return;
        }

        // On success the bar turns indeterminate and the button is disabled until
        // AmbientLoadedEvent swaps in the mixer layout. On failure the button is reset and the bar
        // hidden.
        mProgress.setIndeterminate(e.result);
        if (e.result) {
            mDownloadButton.setEnabled(false);
            mDownloadButton.setText(R.string.please_wait2);
        } else {
            mDownloadButton.setText(R.string.download);
            mProgress.setProgress(0);
            mProgress.setVisibility(View.INVISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AmbientDownloadProgressEvent e) {
        if (!isAdded()) {
            return;
        }

        // Each progress event makes the bar visible and determinate again, undoing what an earlier
        // completion event set.
        mProgress.setVisibility(View.VISIBLE);
        mProgress.setIndeterminate(false);
        mProgress.setProgress(e.progress);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AmbientLoadedEvent e) {
        if (!isAdded())
            return;

        mAdapter.setAmbientService(mService);
        mDownloadLayout.setVisibility(View.GONE);
        mMixerLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
