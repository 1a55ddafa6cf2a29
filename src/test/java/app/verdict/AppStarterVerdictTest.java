/*
 * Runs verdict requests against a local stub server and checks which enforcement ends up in the
 * stored history: a refusal becomes RESTRICT and a server error becomes RETRY. Each test asks
 * AppStarter for a verdict, then polls LocalDataManager until a history appears.
 */
package app.verdict;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.enforcement.LawfulnessEnforcement.Enforcement;

import com.google.firebase.FirebaseApp;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.SessionManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import lawfulness.LawfulnessEnforcementHistory;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppStarterVerdictTest {

    @BeforeClass
    public static void startServer() throws IOException {
        // The stub server is started once for the class, and its base URL is published as the
        // radyokulesi.server system property before any test runs.
        System.setProperty("radyokulesi.server", StubServer.start().baseUrl());
    }

    @Before
    public void setUp() {
        // Clearing the FirebaseApp instances first lets each test initialize the default app again
        // without a duplicate-app failure.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        // SessionManager's class set-up needs a Looper thread; in the app MainActivity touches it first.
        SessionManager.isInitialized();
    }

    /** Sends a verdict request and waits (retries included) for the enforcement it stores. */
    private static Enforcement storedAfterVerdictRequest(String requestHash, String deviceId) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // Only requestHash and deviceId differ between the tests; the other request fields are
        // fixed.
        AppStarter.retrieve(context, new VerdictRetriever.RetryRequest(AppStarter.RequestReason.ACTION, "token", requestHash,
                deviceId, "3.5.0", context.getPackageName(), "tr", "model", "0"), null);
        // Polls up to 100 times, sleeping 50 ms and idling the main looper one second each round,
        // so retries scheduled on the main thread get to run; null means no history appeared.
        for (int i = 0; i < 100; i++) {
            LawfulnessEnforcementHistory history = LocalDataManager.getLawfulnessEnforcementHistory(context);
            // The first non-null history ends the wait, and only its latest enforcement is
            // compared.
            if (history != null)
                return history.latest.getResult();
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        return null;
    }

    @Test
    public void refusalFromServerIsStoredAsRestrict() throws InterruptedException {
        assertEquals(Enforcement.RESTRICT, storedAfterVerdictRequest("hash-refused", "device"));
    }

    @Test
    public void serverErrorEndsAsRetry() throws InterruptedException {
        // Without a device id the server answers 400.
        assertEquals(Enforcement.RETRY, storedAfterVerdictRequest("hash-error", null));
    }
}
