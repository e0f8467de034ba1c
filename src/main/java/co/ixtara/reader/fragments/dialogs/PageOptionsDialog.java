/*
 * Lets the user choose between a pages display and a percentage display. The caller sets the
 * current mode and the callback before showing the dialog. Confirm reports whether percentage is
 * checked; cancel closes without reporting.
 */
package co.ixtara.reader.fragments.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;

import co.ixtara.reader.R;

public class PageOptionsDialog extends DialogFragment {

    boolean isShowPercentage;
    OnPercentageSelected onPercentageSelected;

    public void setShowPercentage(boolean showPercentage) {
        isShowPercentage = showPercentage;
    }

    public void setOnPercentageSelected(OnPercentageSelected onPercentageSelected) {
        this.onPercentageSelected = onPercentageSelected;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true);

        View root = inflater.inflate(R.layout.fragment_pages_options_dialog, container, false);
        RadioButton pages = root.findViewById(R.id.pages);
        RadioButton percentage = root.findViewById(R.id.percentage);

        // Exactly one of the two buttons starts checked, based on the mode from setShowPercentage.
        // With no mode set it starts on pages.
        pages.setChecked(!isShowPercentage);
        percentage.setChecked(isShowPercentage);

        root.findViewById(R.id.confirm).setOnClickListener(view -> {

            // The callback is optional, and confirm still closes the dialog without it.
            if (onPercentageSelected != null) {
                onPercentageSelected.onSelect(percentage.isChecked());
            }

            dismiss();
        });

        root.findViewById(R.id.cancel).setOnClickListener(view -> dismiss());

        return root;
    }

    public interface OnPercentageSelected {
        void onSelect(boolean isPercentage);
    }

}
