/*
 * Builds the animation chooser from a layout whose rows are found through ROW_IDS, so each row's
 * index is the animation type it stands for. The current type is read from ReaderSettingsManager
 * only to mark a row as selected. The dialog does not store the choice itself; that is left to the
 * OnTypeSelected listener.
 */
package co.ixtara.reader.fragments.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import co.ixtara.reader.R;
import co.ixtara.reader.util.ReaderSettingsManager;

/**
 * Lists the page-turn animations of ReaderAnimation, one PageFlipItemView row each, with the
 * stored one selected. Choosing a row reports its type and dismisses.
 */
public class PageFlipDialog extends DialogFragment {

    /**
     * Row ids indexed by animation type, in the order of ReaderAnimation's constants:
     * ANIMATION_NONE (0) to ANIMATION_SIDE_FLIP (10).
     */
    private static final int[] ROW_IDS = {
            R.id.animation_none,
            R.id.animation_card_page,
            R.id.animation_depth,
            R.id.animation_rotation,
            R.id.animation_zoom,
            R.id.animation_circle,
            R.id.animation_cube_out,
            R.id.animation_flip_and_scale,
            R.id.animation_rotate_down,
            R.id.animation_rotate_up,
            R.id.animation_side_flip
    };

    /**
     * Package-visible and null until set. The retained instance keeps it across configuration
     * changes.
     */
    OnTypeSelected onTypeSelected;

    public void setOnTypeSelected(OnTypeSelected onTypeSelected) {
        this.onTypeSelected = onTypeSelected;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Retaining the instance keeps onTypeSelected across rotation, because a newly created
        // fragment would not have it.
        setRetainInstance(true);

        View root = inflater.inflate(R.layout.fragment_page_flip_dialog, container, false);
        int currentType = ReaderSettingsManager.getInstance(getContext()).getAnimation();

        for (int i = 0; i < ROW_IDS.length; i++) {
            final int type = i;
            View row = root.findViewById(ROW_IDS[type]);
            // A stored type outside 0–10 leaves every row unselected.
            row.setSelected(type == currentType);
            row.setOnClickListener(view -> {
                // The listener is optional. Without it, a choice just dismisses.
                if (onTypeSelected != null) {
                    onTypeSelected.onSelect(type);
                }
                dismiss();
            });
        }

        return root;
    }

    public interface OnTypeSelected {
        void onSelect(int type);
    }

}
