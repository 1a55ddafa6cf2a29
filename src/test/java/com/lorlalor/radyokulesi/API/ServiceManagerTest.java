/*
 * Drives ServiceManager against stub servers while the Robolectric main-looper clock is advanced
 * by hand. One test keeps the shared stub server down during launch, then checks that device
 * registration is refused once, is not retried within 28 s, and is sent after that with the device
 * id and distribution. The other test points the service interface at a server that answers 204
 * with no body, then checks that init is fetched again after the looper moves 15 s.
 */
package com.lorlalor.radyokulesi.API;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.host.HostRunner;
import com.lorlalor.radyokulesi.manager.SessionManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/** Device registration on launch, retried every 30 s while the server is down. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ServiceManagerTest {
    private final StubServer server = HostRunner.server();

    /**
     * Brings the shared server back up after each test, so a failed assertion does not leave it
     * down for later tests that use HostRunner.server().
     */
    @After
    public void serverUp() {
        server.setDown(false);
    }

    @Test
    public void registersTheDeviceOnLaunchRetryingEvery30sWhileTheServerIsDown() {
        server.setDown(true);
        Intent launch = HostRunner.launcherIntent();
        Robolectric.buildActivity(MainActivity.class, launch).setup().visible();
        // Waits up to 20 s for the down server to refuse a request whose query has act=reg.
        assertTrue(HostRunner.runUntil(() -> server.refused().stream().anyMatch(r -> r.contains("act=reg")), 20000));

        HostRunner.runUntil(() -> false, 500); // the refusal reaches the app (the clock moves under a second)
        server.setDown(false);
        // 28 s after the refusal is still short of the 30 s retry, so no registration may have
        // arrived yet; the next 3 s crosses it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(28));
        assertTrue(server.registrations().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(HostRunner.runUntil(() -> !server.registrations().isEmpty(), 10000));

        Map<String, String> registration = server.registrations().get(0);
        assertEquals(SessionManager.getDeviceId(), registration.get("i"));
        assertEquals("huawei", registration.get("dist"));
        // Exactly one registration was refused, because the retry came only after the server was
        // back up.
        assertEquals(1, server.refused().stream().filter(r -> r.contains("act=reg")).count());
    }

    @Test
    public void anEmptyAnswerToInitIsRetried() throws IOException {
        // A CopyOnWriteArrayList is used because the HttpServer handler thread adds to it while
        // the test thread reads it.
        List<String> inits = new CopyOnWriteArrayList<>();
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", ex -> {
            if (ex.getRequestURI().getQuery().contains("act=init")) inits.add(ex.getRequestURI().getQuery());
            // A 204 status with length -1 sends no body, so init gets an empty answer.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        empty.start();
        // Rebuilds ServiceManager's interface for the new port through its static
        // servicesInterface method, called by reflection.
        ReflectionHelpers.callStaticMethod(ServiceManager.class, "servicesInterface",
                ClassParameter.from(String.class, "http://127.0.0.1:" + empty.getAddress().getPort() + "/"));
        ServiceManager.fetchInit(RuntimeEnvironment.getApplication());
        assertTrue(HostRunner.runUntil(() -> inits.size() == 1, 5000));
        // Lets the empty answer reach the app before the clock moves; the 15 s idle then fires the
        // scheduled retry, which is the second init request.
        HostRunner.runUntil(() -> false, 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(HostRunner.runUntil(() -> inits.size() == 2, 5000));
        empty.stop(0);
    }
}
