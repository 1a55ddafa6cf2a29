package app.verdict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import app.enforcement.LawfulnessEnforcement.Enforcement;

import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.host.HostRunner;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.manager.LocalDataManager;

import java.util.Locale;

import lawfulness.LawfulnessEnforcementHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The sampled lawfulness check, from the search button to the stored enforcement. The server's
 * sampling flag (ssamp) is on in the stand-in's data, with a cloud project for the tokens.
 */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LawfulnessCheckTest {
    /** This host has no Google Play, so Play Integrity gives no token: the check ends as RETRY with the Play Store alert, and search opens. */
    @Test
    public void openingSearchAsksForACheckThatEndsAsRetryWithoutAToken() {
        MainActivity activity = launch();
        int verdictsAsked = HostRunner.server().verdictRequests().size();
        assertTrue(DataManager.isFeatureSamplingEnabled());
        shadowOf(activity).clickMenuItem(R.id.action_search);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.rkSearchContainer).getVisibility());
        assertTrue(HostRunner.runUntil(() -> history() != null && history().latest != null, 10000));
        assertEquals(Enforcement.RETRY, history().latest.getResult());
        assertTrue(history().latest.describe().contains("(alert: PLAY_STORE)"));
        assertEquals(Enforcement.RETRY, AppStarter.getEnforcement().getResult());
        assertEquals(verdictsAsked, HostRunner.server().verdictRequests().size());
    }

    /** Under a refused verdict (RESTRICT) search still opens, as apply() decides for this flavour, and checks again. */
    @Test
    public void underARefusedVerdictSearchStillOpensAndChecksAgain() {
        MainActivity activity = launch();
        boolean[] refused = {false};
        AppStarter.retrieve(activity, new VerdictRetriever.RetryRequest(AppStarter.RequestReason.ACTION, "token", "hash-" + System.nanoTime(),
                AppUtils.getOrCreateDeviceId(activity), AppUtils.getAppVersionName(), activity.getPackageName(),
                Locale.getDefault().toString(), AppUtils.getDeviceModel(), String.valueOf(System.currentTimeMillis())), () -> refused[0] = true);
        assertTrue(HostRunner.runUntil(() -> refused[0], 10000));
        assertEquals(Enforcement.RESTRICT, AppStarter.getEnforcement().getResult());

        shadowOf(activity).clickMenuItem(R.id.action_search);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rkSearchContainer).getVisibility());
        assertTrue(HostRunner.runUntil(() -> history().latest.getResult() == Enforcement.RETRY, 10000));
        assertEquals(Enforcement.RESTRICT, history().previous.getResult());
    }

    private static LawfulnessEnforcementHistory history() {
        return LocalDataManager.getLawfulnessEnforcementHistory(org.robolectric.RuntimeEnvironment.getApplication());
    }

    private static MainActivity launch() {
        MainActivity activity = HostRunner.launchMain().get();
        HostRunner.runUntil(() -> false, 500);
        return activity;
    }
}
