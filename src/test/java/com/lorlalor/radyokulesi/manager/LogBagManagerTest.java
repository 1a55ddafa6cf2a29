/*
 * Checks how LogBagManager delivers listening hits to the stub server's bag.php. A second delivery
 * does not run alongside one that is under way, hits added meanwhile wait for the next round, and
 * a refused delivery is retried with the same hits. Each test uses its own range of station ids
 * (101 upward, 201 upward), and sent() filters the server's hit log to that range, so hits from
 * other tests do not count. Timers advance by idling the main looper, and network work is awaited
 * with HostRunner.runUntil.
 */
package com.lorlalor.radyokulesi.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorlalor.radyokulesi.host.HostRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/** The listening log bag's rules: each hit reaches bag.php once, whatever the server does (a played station's hit: PlaybackTest). */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LogBagManagerTest {
    /**
     * The stub server is shared by every test in the run.
     */
    private final StubServer server = HostRunner.server();

    @After
    public void serverUp() {
        // Brings the shared server back up after a test that took it down, so later tests are not
        // refused.
        server.setDown(false);
    }

    @Test
    public void hitsAddedWhileADeliveryIsUnderWayAreSentOnceByTheNext() {
        LogBagManager bag = SessionManager.logBag;
        synchronized (bag) { // the first delivery cannot finish before the eleventh hit is added
            for (int i = 0; i < 11; i++) bag.addHit(101 + i, new Date());
        }
        // The first delivery carries only ten of the hits; the eleventh waits for the next round.
        assertTrue(HostRunner.runUntil(() -> sent(101).size() == 10, 10000));
        // The condition never holds, so this only lets 500 ms of real time pass, enough for a
        // stray second delivery to show up.
        HostRunner.runUntil(() -> false, 500);
        assertEquals(10, sent(101).size()); // no second delivery ran alongside the first

        // Sixty seconds of looper time reaches the bag's next round, which carries the eleventh
        // hit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(HostRunner.runUntil(() -> sent(101).size() == 11, 10000));
        // Each id arrives exactly once, in the order the hits were added.
        assertEquals(List.of(101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111), sent(101));
    }

    @Test
    public void aRefusedDeliveryIsRetriedAfter10sWithTheSameHits() {
        LogBagManager bag = SessionManager.logBag;
        // While down, the server refuses requests and records their paths.
        server.setDown(true);
        for (int i = 0; i < 10; i++) bag.addHit(201 + i, new Date());
        // Waits until the bag.php request has been refused.
        assertTrue(HostRunner.runUntil(() -> server.refused().stream().anyMatch(r -> r.startsWith("/bag.php")), 10000));
        HostRunner.runUntil(() -> false, 500);
        server.setDown(false);

        // Eight seconds is still before the 10 s retry, so nothing has arrived yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(List.of(), sent(201));
        // Three more seconds, 11 s in total, passes the retry time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(HostRunner.runUntil(() -> sent(201).size() == 10, 10000));
        // The retry carries the same ten hits in order, none lost and none doubled.
        assertEquals(List.of(201, 202, 203, 204, 205, 206, 207, 208, 209, 210), sent(201));
    }

    /** The station ids the server received in [from, from + 100), in order. */
    private List<Integer> sent(int from) {
        // For example, with from = 201 it keeps the ids 201 to 300 in the order the server logged
        // them.
        List<Integer> ids = new ArrayList<>();
        for (StubServer.Hit hit : server.hits())
            if (hit.stationId() >= from && hit.stationId() < from + 100) ids.add(hit.stationId());
        return ids;
    }

}
