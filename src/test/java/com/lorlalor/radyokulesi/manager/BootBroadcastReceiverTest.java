/*
 * Checks that the boot-completed broadcast rebuilds the alarm from what LocalDataManager saved.
 * setAlarmAndReboot schedules an alarm, cancels every AlarmManager alarm to stand in for the
 * reboot, then sends BOOT_COMPLETED and runs the looper so the receiver acts. Each test then
 * inspects the shadow AlarmManager, the saved alarm and whether the boot receiver is still
 * enabled.
 */
package com.lorlalor.radyokulesi.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.lorlalor.radyokulesi.host.HostRunner;
import com.lorlalor.radyokulesi.model.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** After a reboot a saved alarm is set again, and one whose time passed is dropped (issue 15 item 2). */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BootBroadcastReceiverTest {

    /** Sets an alarm at the given time, then reboots the device (which forgets its alarms). */
    private static ShadowAlarmManager setAlarmAndReboot(Context context, long time) {
        Station station = new Gson().fromJson("{\"id\":1,\"name\":\"Kule FM\",\"tags\":[1],\"url\":\"" + HostRunner.server().streamBaseUrl() + "/kule-fm\"}", Station.class);
        SessionManager.scheduleAlarm(context, new LocalDataManager.Alarm(station, time));
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Only the system's alarms are wiped; the alarm saved through LocalDataManager stays, and
        // the receiver rebuilds from it.
        alarmManager.cancelAll();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the receiver for the broadcast before the caller inspects the result.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(alarmManager);
    }

    @Test
    public void savedAlarmIsSetAgainAfterReboot() {
        Context context = RuntimeEnvironment.getApplication();
        // Two hours ahead (2 × 3600000 ms), so the alarm is still due when the receiver runs.
        long time = System.currentTimeMillis() + 2 * 3600000L;
        ShadowAlarmManager alarms = setAlarmAndReboot(context, time);
        // The alarm is re-armed at exactly the saved time.
        assertEquals(time, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(time, LocalDataManager.getAlarm(context).getTime());
        // It stays enabled while an alarm is pending, so a further reboot would re-arm the alarm
        // again.
        assertTrue(BootBroadcastReceiver.isReceiverEnabled(context));
    }

    @Test
    public void alarmWhoseTimePassedWhileOffIsDropped() {
        Context context = RuntimeEnvironment.getApplication();
        // A minute in the past, as if the device was off when the alarm was due.
        ShadowAlarmManager alarms = setAlarmAndReboot(context, System.currentTimeMillis() - 60000);
        // Nothing is rescheduled, the saved alarm is removed and the receiver is disabled.
        assertNull(alarms.peekNextScheduledAlarm());
        assertNull(LocalDataManager.getAlarm(context));
        assertFalse(BootBroadcastReceiver.isReceiverEnabled(context));
    }
}
