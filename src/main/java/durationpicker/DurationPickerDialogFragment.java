/*
 * A duration picker dialog in hours-and-minutes style that logs each chosen duration and passes it
 * to the listener given through setListener; with no listener set, the value is only logged. When
 * the layout runs right to left, onStart mirrors the decrease button and swaps the buttons' fixed
 * left/right placement rules for start/end rules, so their order follows the reading direction.
 */
package durationpicker;

import android.app.Dialog;
import android.view.View;
import android.widget.RelativeLayout;

import com.lorlalor.radyokulesi.AppUtils;

import durationdialog.BaseDurationPickerDialog;

import mobi.upod.timedurationpicker.TimeDurationPicker;

public class DurationPickerDialogFragment extends BaseDurationPickerDialog {

    private OnDurationSetListener listener;

    @Override
    protected long getMaxDuration() {
        return 0;
    }

    @Override
    protected int getPickerStyle() {
        return TimeDurationPicker.HH_MM;
    }

    @Override
    public void onDurationSet(TimeDurationPicker timeDurationPicker, long duration) {
        AppUtils.logDebug("Duration set in RKDurationPickerDialogFragment: " + duration);
        if (listener != null) {
            listener.onDurationSet(timeDurationPicker, duration);
        }
    }

    public void setListener(OnDurationSetListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStart() {
        // Runs first so the dialog and its views exist before they are looked up below.
        super.onStart();

        // If in RTL mode, we need to change the layout a bit and reverse the UI elements
        if (AppUtils.isRtl(getActivity())) {
            Dialog dialog = getDialog();
            View plus = dialog.findViewById(mobi.upod.timedurationpicker.R.id.increase_button);
            View minus = dialog.findViewById(mobi.upod.timedurationpicker.R.id.decrease_button);
            // Mirrors the decrease button horizontally for right-to-left layouts.
            minus.setScaleX(-1);

            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) plus.getLayoutParams();
            // Anchoring the increase button to the end instead of the right puts it on the left in
            // right-to-left layouts.
            rlp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_END);

            RelativeLayout.LayoutParams rlp2 = (RelativeLayout.LayoutParams) minus.getLayoutParams();
            // The decrease button is placed on the start side of the increase button rather than
            // always to its left.
            rlp2.removeRule(RelativeLayout.LEFT_OF);
            rlp2.addRule(RelativeLayout.START_OF, mobi.upod.timedurationpicker.R.id.increase_button);
        }
    }

    /**
     * Callback interface for when a duration is set
     */
    public interface OnDurationSetListener {
        void onDurationSet(TimeDurationPicker view, long duration);
    }
}
