package com.lorlalor.radyokulesi.manager.localnotifications;

import static com.lorlalor.radyokulesi.manager.localnotifications.PokeNotificationSchedulerTest.pokes;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import com.lorlalor.radyokulesi.host.HostRunner;

import java.time.Duration;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InactivityPokeNotificationWorkerTest {
    /** Without the permission nothing is posted but the next is still scheduled; the sixth reminder is the last. */
    @Test
    public void withoutThePermissionTheChainGoesOnSilentlyAndEndsAfterTheSixth() {
        PokeNotificationScheduler.schedule(RuntimeEnvironment.getApplication(), "Ege Pop", 4, 4); // the fifth
        UUID fifth = pokes().get(0).getId();
        HostRunner.letTimePass(Duration.ofDays(70).plusMinutes(1));
        assertTrue(HostRunner.runUntil(() -> pokes().stream().limit(1).anyMatch(w -> !w.getId().equals(fifth)), 10000)); // one read: the list changes as work is replaced
        HostRunner.runUntil(() -> false, 1000);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());

        HostRunner.letTimePass(Duration.ofDays(80).plusMinutes(1)); // the sixth schedules none
        assertTrue(HostRunner.runUntil(() -> pokes().isEmpty(), 10000));
    }
}
