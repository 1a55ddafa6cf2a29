package com.lorlalor.radyokulesi.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.host.HostRunner;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/** A station whose stream cannot be played is reported to the server, once, and not again if the server is down. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayFailReportTest {

    private final StubServer server = HostRunner.server();

    @After
    public void serverUp() {
        server.setDown(false);
    }

    @Test
    public void aStationThatFailsIsReportedAndAReportTheServerRefusesIsDropped() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.lorlalor.radyokulesi", MainActivity.class.getName());
        Robolectric.buildActivity(MainActivity.class, launch).setup().visible();
        assertTrue(HostRunner.runUntil(DataManager::hasStations, 20000));

        PlayingManager.setStation(DataManager.getStationById(7), true, false); // its stream is missing
        assertTrue(HostRunner.runUntil(() -> server.failReports().size() == 1, 30000));
        Map<String, String> report = server.failReports().get(0);
        assertEquals(DataManager.getStationById(7).getUrl(), report.get("url"));
        assertEquals("Sessiz Radyo", report.get("station"));
        assertEquals("ANDROID FAIL", report.get("msg"));
        assertEquals(PlayingManager.PlayerState.ERROR, PlayingManager.getState());

        server.setDown(true);
        PlayingManager.setStation(DataManager.getStationById(7), true, false);
        assertTrue(HostRunner.runUntil(() -> server.refused().stream().anyMatch(r -> r.contains("act=fail")), 30000));
        server.setDown(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        HostRunner.runUntil(() -> false, 1000);
        assertEquals(1, server.failReports().size());
    }
}
