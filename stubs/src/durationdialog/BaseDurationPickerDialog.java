package durationdialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import mobi.upod.timedurationpicker.TimeDurationPicker;

/**
 * Stand-in for the TimeDurationPicker library's dialog fragment (not served here): a dialog
 * holding a TimeDurationPicker with OK and Cancel. OK hands the picked duration, in
 * milliseconds, to onDurationSet; Cancel hands nothing.
 */
public abstract class BaseDurationPickerDialog extends DialogFragment {

    /** The longest duration the picker offers; 0 for no limit. */
    protected abstract long getMaxDuration();

    /** The picker's style, e.g. TimeDurationPicker.HH_MM. */
    protected abstract int getPickerStyle();

    public abstract void onDurationSet(TimeDurationPicker timeDurationPicker, long duration);

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TimeDurationPicker picker = new TimeDurationPicker(requireContext());
        picker.setTimeUnits(getPickerStyle());
        picker.setMaxDuration(getMaxDuration());
        return new AlertDialog.Builder(requireContext())
                .setView(picker)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onDurationSet(picker, picker.getDuration()))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
