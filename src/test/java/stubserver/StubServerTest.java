/*
 * Starts a fresh StubServer before each test and stops it after, and talks to it through fetch.
 * fetch sends a GET, or a POST when given form text, asserts status 200 and returns the body. One
 * test checks that init answers in full for FRESH_INSTALL and only with movealong when asked again
 * with the seq it returned. The other checks that the licence endpoint refuses and echoes the
 * request hash and retry count.
 */
package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StubServerTest {
    private StubServer server;

    @Before
    public void setUp() throws IOException {
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initMovesAlongOnlyForTheSequenceItServes() throws IOException {
        Map<?, ?> full = (Map<?, ?>) Json.parse(fetch("get.php?act=init&seq=FRESH_INSTALL", null));
        assertEquals(false, full.get("movealong"));
        // The init payload is Base64 of UTF-8 JSON text, checked as a substring rather than
        // parsed.
        String init = new String(Base64.getDecoder().decode((String) full.get("data")), StandardCharsets.UTF_8);
        assertTrue(init.contains("\"url\":\"" + server.streamBaseUrl() + "/kule-fm\""));

        Map<?, ?> same = (Map<?, ?>) Json.parse(fetch("get.php?act=init&seq=" + full.get("seq"), null));
        assertEquals(true, same.get("movealong"));
        assertEquals(null, same.get("data"));
    }

    @Test
    public void licenceVerdictAlwaysRefuses() throws IOException {
        Map<?, ?> verdict = (Map<?, ?>) Json.parse(fetch("ia.php", "purpose=check&times_retried=1&token=t&request_hash=abc123"
                + "&package_name=p&app_brand=KULE&app_version=3.5.0&system_version=35&device_model=m&device_id=d"));
        assertEquals("RESTRICT", verdict.get("proposed_enf"));
        assertEquals("abc123", verdict.get("request_hash"));
        // Json.parse reads whole numbers as Long, so the echoed count must be compared with 1L,
        // not 1.
        assertEquals(1L, verdict.get("times_retried"));
    }

    private String fetch(String path, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        if (form != null) {
            // Enabling output makes HttpURLConnection send a POST instead of a GET.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
