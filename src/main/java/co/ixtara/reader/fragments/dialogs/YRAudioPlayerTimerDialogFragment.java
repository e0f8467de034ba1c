/*
 * A bottom sheet for the audio sleep timer: one row clears the timer and five rows choose an
 * interval. Each tap reports to the TimerDialogEvents callback and then dismisses the sheet. The
 * callback is called without a null check, so the caller must set it through setTimerDialogEvents
 * before any tap.
 */
package co.ixtara.reader.fragments.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.ixtara.reader.R;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class YRAudioPlayerTimerDialogFragment extends BottomSheetDialogFragment {
    /**
     * Code 0 is never passed to onSetInterval here; the close row calls onClose instead.
     */
    public static final int TIMER_OPTION_CLOSE_TIMER = 0;
    public static final int TIMER_OPTION_EIGHT_MINUTES = 1;
    public static final int TIMER_OPTION_FIFTEEN_MINUTES = 2;
    public static final int TIMER_OPTION_THIRTY_MINUTES = 3;
    public static final int TIMER_OPTION_SIXTY_MINUTES = 4;
    public static final int TIMER_OPTION_END_OF_CHAPTER = 5;

    /**
     * Not saved with the fragment, so a sheet that the framework rebuilds has no callback until
     * one is set again.
     */
    TimerDialogEvents timerDialogEvents;

    public void setTimerDialogEvents(TimerDialogEvents timerDialogEvents) {
        this.timerDialogEvents = timerDialogEvents;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.rr_audio_sleep_timer, container, false);

        root.findViewById(R.id.close_timer).setOnClickListener(view -> {
            timerDialogEvents.onClose();
            dismiss();
        });

        root.findViewById(R.id.eight_mins).setOnClickListener(view -> {
            timerDialogEvents.onSetInterval(TIMER_OPTION_EIGHT_MINUTES);
            dismiss();
        });

        root.findViewById(R.id.fifteen_mins).setOnClickListener(view -> {
            timerDialogEvents.onSetInterval(TIMER_OPTION_FIFTEEN_MINUTES);
            dismiss();
        });

        root.findViewById(R.id.thirty_mins).setOnClickListener(view -> {
            timerDialogEvents.onSetInterval(TIMER_OPTION_THIRTY_MINUTES);
            dismiss();
        });

        root.findViewById(R.id.sixty_mins).setOnClickListener(view -> {
            timerDialogEvents.onSetInterval(TIMER_OPTION_SIXTY_MINUTES);
            dismiss();
        });

        // End of chapter is passed as code 5 rather than as a duration, so the callback handles
        // the timing.
        root.findViewById(R.id.end_of_chapter).setOnClickListener(view -> {
            timerDialogEvents.onSetInterval(TIMER_OPTION_END_OF_CHAPTER);
            dismiss();
        });

        return root;
    }

    public interface TimerDialogEvents {
        void onClose();

        /**
         * option is one of the TIMER_OPTION codes 1 to 5, and 5 means end of chapter.
         */
        void onSetInterval(int option);
    }
}
