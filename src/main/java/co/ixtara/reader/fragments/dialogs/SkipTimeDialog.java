/*
 * Lets the user pick one of five skip times. It reads the stored value from ReaderSettingsManager
 * to preselect a button and writes the checked choice back on confirm. Each stored value is 1000
 * times the number in its button id, for example 30_000 for sec_30.
 */
package co.ixtara.reader.fragments.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;

import co.ixtara.reader.R;
import co.ixtara.reader.util.ReaderSettingsManager;

public class SkipTimeDialog extends DialogFragment {

    int skipTime;
    private RadioButton sec10, sec15, sec30, sec60, sec90;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true);

        View root = inflater.inflate(R.layout.fragment_skip_time_dialog, container, false);
        skipTime = ReaderSettingsManager.getInstance(getContext()).getSkipTime();

        sec10 = root.findViewById(R.id.sec_10);
        sec15 = root.findViewById(R.id.sec_15);
        sec30 = root.findViewById(R.id.sec_30);
        sec60 = root.findViewById(R.id.sec_60);
        sec90 = root.findViewById(R.id.sec_90);

        // A stored value other than these five leaves every button unchecked.
        switch (skipTime) {
            case 10_000:
                sec10.setChecked(true);
                break;
            case 15_000:
                sec15.setChecked(true);
                break;
            case 30_000:
                sec30.setChecked(true);
                break;
            case 60_000:
                sec60.setChecked(true);
                break;
            case 90_000:
                sec90.setChecked(true);
                break;
        }

        root.findViewById(R.id.confirm).setOnClickListener(view -> {
            ReaderSettingsManager.getInstance(getContext()).setSkipTime(getSkipTime());
            dismiss();
        });

        return root;
    }

    /**
     * Maps the checked button back to its stored value. With no button checked it falls back to
     * 10_000, so confirm always writes one of the five values.
     */
    private int getSkipTime() {
        if (sec10.isChecked()) {
            return 10_000;
        } else if (sec15.isChecked()) {
            return 15_000;
        } else if (sec30.isChecked()) {
            return 30_000;
        } else if (sec60.isChecked()) {
            return 60_000;
        } else if (sec90.isChecked()) {
            return 90_000;
        } else {
            return 10_000;
        }
    }
}
