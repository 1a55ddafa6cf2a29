/*
 * Drives the off-timer selector screen under Robolectric twice: once cancelling its dialog and
 * once confirming a duration. After each run it checks the timer state that SessionManager keeps.
 * Each run builds a fresh activity, idles the main looper so the dialog is shown, clicks a dialog
 * button, and idles again before reading the timer.
 */
package com.lorlalor.radyokulesi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.lorlalor.radyokulesi.host.HostRunner;
import com.lorlalor.radyokulesi.manager.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(HostRunner.class)
public class OffTimerSelectorActivityTest {

    /** Cancelling starts no timer; a picked 10 minutes starts a 600-second one. Both close the screen. */
    @Test
    public void pickedDurationStartsTheOffTimer() {
        OffTimerSelectorActivity cancelled = Robolectric.buildActivity(OffTimerSelectorActivity.class).setup().get();
        // The dialog is posted to the main looper, so without this idle getLatestDialog may not
        // yet return the selector's dialog.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(SessionManager.isOffTimerActive());
        assertTrue(cancelled.isFinishing());

        OffTimerSelectorActivity picked = Robolectric.buildActivity(OffTimerSelectorActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Two taps on the picker's increase button set the duration that the end-time assertion
        // below expects.
        dialog.findViewById(mobi.upod.timedurationpicker.R.id.increase_button).performClick();
        dialog.findViewById(mobi.upod.timedurationpicker.R.id.increase_button).performClick();
        // Read just before the confirm click, so the expected end time is before plus 600000 ms.
        // The 1000 ms tolerance absorbs the time between this read and the moment the timer takes
        // its own clock reading.
        long before = System.currentTimeMillis();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(SessionManager.isOffTimerActive());
        assertEquals(600_000, SessionManager.getOffTimerEndTime() - before, 1000);
        assertTrue(picked.isFinishing());
    }
}
