package com.lorlalor.radyokulesi.activity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lorlalor.radyokulesi.manager.SessionManager;

import durationpicker.DurationPickerDialogFragment;

/**
 * The sleep timer's selector. The user picks a duration in the duration picker, and a picked
 * duration starts the off timer; cancelling, or picking no time, starts none. The screen closes
 * with the picker.
 */
public class OffTimerSelectorActivity extends AppCompatActivity {
    private static final String PICKER_TAG = "offTimerPicker";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDestroyed(@NonNull FragmentManager fm, @NonNull Fragment fragment) {
                // A picker rebuilt for a configuration change is not a closed one.
                if (!isChangingConfigurations()) {
                    finish();
                }
            }
        }, false);

        // After a configuration change the restored picker gets the listener again.
        DurationPickerDialogFragment picker = (DurationPickerDialogFragment) fragmentManager.findFragmentByTag(PICKER_TAG);
        if (picker == null) {
            picker = new DurationPickerDialogFragment();
            picker.show(fragmentManager, PICKER_TAG);
        }
        picker.setListener((view, duration) -> onDurationPicked(duration));
    }

    /** The picker's duration is in milliseconds. */
    private void onDurationPicked(long duration) {
        int seconds = (int) (duration / 1000);
        if (seconds > 0) {
            SessionManager.startOffTimer(this, seconds);
        }
    }
}
