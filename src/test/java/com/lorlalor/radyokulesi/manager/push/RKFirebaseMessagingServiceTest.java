/*
 * Feeds RKFirebaseMessagingService a data message and a new token through handleIntent, then polls
 * Crashlytics' userlog files until both expected lines appear. A replacement default
 * ProxySelector, installed before each test and restored after, records every URI whose host is
 * not loopback. It leaves the choice of proxy to the previous selector. The test ends by asserting
 * that neither the logging nor an analytics event tried to reach another host.
 */
package com.lorlalor.radyokulesi.manager.push;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lorlalor.radyokulesi.host.HostRunner;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * FCM hands the service a message and a new token; what it logs goes through the real
 * Crashlytics (and analytics through the real Firebase Analytics) with no connection leaving the machine.
 */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RKFirebaseMessagingServiceTest {
    /**
     * select may run on whichever thread opens a connection, so the list must accept concurrent
     * adds.
     */
    private final List<URI> outside = new CopyOnWriteArrayList<>();
    private ProxySelector guard;

    @Before
    public void recordConnectionsToOtherHosts() {
        guard = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (!"127.0.0.1".equals(uri.getHost()) && !"localhost".equals(uri.getHost())) outside.add(uri);
                // Connections are only recorded, not blocked; the test fails afterwards if any
                // were seen.
                return guard.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
                guard.connectFailed(uri, sa, e);
            }
        });
    }

    @After
    public void restore() {
        // The default selector is JVM-wide, so it must be put back or later tests would keep
        // recording into this instance.
        ProxySelector.setDefault(guard);
    }

    @Test
    public void receivesAMessageAndANewTokenOffline() {
        RKFirebaseMessagingService service = Robolectric.buildService(RKFirebaseMessagingService.class).create().get();
        service.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "123456789012").putExtra("google.message_id", "0:1").putExtra("station", "4"));
        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "new-token-1"));

        assertTrue(HostRunner.runUntil(() -> crashlyticsLog().contains("Message data payload: {station=4}")
                && crashlyticsLog().contains("Push token refreshed to new-token-1"), 10000));
        com.lorlalor.radyokulesi.AppUtils.sendAnalyticsEvent(service, "Push Received", new String[]{"kind"}, new String[]{"data"});
        // A never-true condition waits the full 2000 so analytics has time to try connecting
        // before the check.
        HostRunner.runUntil(() -> false, 2000);
        assertTrue(outside.toString(), outside.isEmpty());
    }

    /** The text of Crashlytics' user logs on disk. */
    private static String crashlyticsLog() {
        Path dir = RuntimeEnvironment.getApplication().getFilesDir().toPath();
        try (Stream<Path> files = Files.walk(dir)) {
            StringBuilder text = new StringBuilder();
            // The cast lets for-each walk the filtered stream, and every file named userlog
            // anywhere under the files directory is appended.
            for (Path f : (Iterable<Path>) files.filter(p -> p.getFileName().toString().equals("userlog"))::iterator)
                text.append(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
            return text.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
