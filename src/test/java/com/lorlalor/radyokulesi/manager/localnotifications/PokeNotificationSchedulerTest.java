/*
 * Drives the inactivity reminder from launch to tap under HostRunner. It seeds the last played
 * station, launches MainActivity and checks that the init data queues a reminder. It then taps a
 * station, grants the notification permission and expects that reminder to be replaced by one new
 * work item. With the activity destroyed and the player stopped, it moves time on, waits for the
 * notification with the station-derived id, then sends its tap intent and expects that station to
 * play. InactivityPokeNotificationWorkerTest imports pokes() from here.
 */
package com.lorlalor.radyokulesi.manager.localnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.host.HostRunner;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.PlayingManager;
import com.lorlalor.radyokulesi.model.Station;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The inactivity reminder, from playing a station to tapping the reminder 30 days later. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PokeNotificationSchedulerTest {
    private static final String PERMISSION = "android.permission.POST_NOTIFICATIONS";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void initDataAndPlayingScheduleTheReminderWhichIsPostedAfter30DaysAndPlaysTheStationWhenTapped() throws Exception {
        // Mode 0 is MODE_PRIVATE, and commit stores the value before the launch reads it. The
        // assertion below shows the app restores station 4 from LPS.
        app.getSharedPreferences(LocalDataManager.getPreferencesName(), 0).edit().putInt("LPS", 4).commit(); // played before
        ActivityController<MainActivity> launched = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        MainActivity activity = launched.get();
        assertEquals(4, PlayingManager.getCurrentStation().getId());
        assertTrue(HostRunner.runUntil(() -> !pokes().isEmpty(), 10000)); // scheduled when the init data came
        UUID afterInit = pokes().get(0).getId();

        ListView list = activity.findViewById(android.R.id.list);
        Station played = (Station) list.getAdapter().getItem(0);
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));

        // Android 13+: the app asks for the permission first, and schedules once it is granted
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(PERMISSION);
        activity.onRequestPermissionsResult(1001, new String[]{PERMISSION}, new int[]{PackageManager.PERMISSION_GRANTED}); // as every Android version calls it
        UUID first = pokes().get(0).getId();
        // Granting reschedules, so the reminder queued at init is replaced: exactly one pending
        // item remains, with a new id.
        assertTrue(!first.equals(afterInit) && pokes().size() == 1);
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getState() == PlayingManager.PlayerState.PLAYING, 20000));
        launched.pause().stop().destroy();
        PlayingManager.quitActivePlayerService();
        assertTrue(HostRunner.runUntil(() -> !PlayingManager.isPlaying(), 5000));

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The notification id is the station id plus 123499; a station with id 4 would give
        // 123503.
        int id = played.getId() + 123499;
        HostRunner.letTimePass(Duration.ofDays(29));
        // A condition that never becomes true just lets the host run for the whole timeout, giving
        // a due worker a chance to post before the absence is checked.
        HostRunner.runUntil(() -> false, 500);
        assertEquals(null, shadowOf(notifications).getNotification(id));
        HostRunner.letTimePass(Duration.ofDays(30).plusMinutes(1));
        assertTrue(HostRunner.runUntil(() -> shadowOf(notifications).getNotification(id) != null, 10000));
        Notification poke = shadowOf(notifications).getNotification(id);
        assertTrue(poke.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(played.getName()));
        assertTrue(HostRunner.runUntil(() -> !pokes().isEmpty() && !pokes().get(0).getId().equals(first), 10000)); // the next one

        poke.contentIntent.send();
        // Sending the PendingIntent only records the start in Robolectric, and launch() below
        // builds MainActivity from that recorded intent.
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertNotNull(tapped);
        launch(tapped);
        assertTrue(HostRunner.runUntil(PlayingManager::isPlaying, 20000));
        assertEquals(played.getId(), PlayingManager.getCurrentStation().getId());
    }

    /** The reminders still waiting to run. */
    static List<WorkInfo> pokes() {
        try {
            // getWorkInfosByTag returns a future, read with get(); the result is copied into an
            // ArrayList so removeIf can change it, and finished (succeeded, failed or cancelled)
            // work is then dropped.
            List<WorkInfo> all = new ArrayList<>(WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag("pokeNotificationWork").get());
            all.removeIf(w -> w.getState().isFinished());
            return all;
        } catch (IllegalStateException notYetStarted) {
            return List.of();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private ActivityController<MainActivity> launch(Intent intent) {
        // Any intent, including the one recorded from the notification tap, is pointed at
        // MainActivity, while its action and extras stay as they came.
        intent.setClassName(app, MainActivity.class.getName());
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, intent).setup().visible();
        // Waits for the station list, then lets the host run a further 500 so work started by the
        // launch can settle before the caller checks anything.
        assertTrue(HostRunner.runUntil(DataManager::hasStations, 20000));
        HostRunner.runUntil(() -> false, 500);
        return activity;
    }
}
