/*
 * Checks that the fail report for station 7, whose stream is missing, is attempted only once. The
 * server is down when the report goes out and is brought back up afterwards. Five minutes of
 * looper time and a further second of real time then show that no second attempt reached the
 * server.
 */
package com.lorlalor.radyokulesi.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorlalor.radyokulesi.host.HostRunner;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/** A failed station is reported once: a report the server refuses is not sent again (the report itself: PlaybackTest). */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayFailReportTest {
    private final StubServer server = HostRunner.server();

    @After
    public void serverUp() {
        // Restores the shared server so later tests are not refused.
        server.setDown(false);
    }

    @Test
    public void aReportTheServerRefusesIsNotSentAgain() {
        HostRunner.launchMain();

        server.setDown(true);
        // Counted beforehand, so only reports made during this test are compared.
        int reports = server.failReports().size();
        PlayingManager.setStation(DataManager.getStationById(7), true, false); // its stream is missing
        // The 30 s allows the playback to fail before its report is refused.
        assertTrue(HostRunner.runUntil(() -> server.refused().stream().anyMatch(r -> r.contains("act=fail")), 30000));
        server.setDown(false);
        // Five minutes of main-looper time gives any timed resend its chance to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // Lets a second of real time pass for network work started by that looper time.
        HostRunner.runUntil(() -> false, 1000);
        assertEquals(reports, server.failReports().size());
        // Exactly one refused attempt, so the report was tried once and then given up.
        assertEquals(1, server.refused().stream().filter(r -> r.contains("act=fail")).count());
    }
}
