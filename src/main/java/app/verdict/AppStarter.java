/*
 * State lives in static fields shared by all callers. start() must come before any check, because
 * check() returns early while the helper is null; applyLawfulnessSettings may run before or after
 * it, since the number is kept here and copied into the helper either way. A check hashes the
 * request fields, gets a token bound to that hash, hands both to VerdictRetriever and ends each
 * outcome in an EnforcerExitHandler exit that receives the caller's callback.
 */
package app.verdict;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import app.analytics.AnalyticsUserProperties;
import app.enforcement.LawfulnessEnforcement;

import com.google.android.gms.common.api.ApiException;
import com.lorlalor.radyokulesi.API.LawfulnessApiResponse;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.manager.LocalDataManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import lawfulness.LawfulnessEnforcementHistory;
import lawfulness.LawfulnessSettings;

/**
 * Runs the lawfulness check: a Play Integrity token bound to a fresh request hash goes to the
 * app's server, whose verdict (or the failure on the way) becomes the current enforcement, kept
 * in LocalDataManager's enforcement history.
 */
public class AppStarter {

    /**
     * Only one value; requestAction logs the action but sends ACTION as the reason, so this value
     * never reaches the server.
     */
    public enum Action {
        ALLOW_ACTION
    }

    /**
     * Why a verdict is asked for; sent to the server as the request's purpose.
     */
    public enum RequestReason {
        REFRESH("refresh"),
        ACTION("action");

        private final String purpose;

        RequestReason(String purpose) {
            this.purpose = purpose;
        }

        public String getPurpose() {
            return purpose;
        }
    }

    private static final EnforcerExitHandler exitHandler = new EnforcerExitHandler();

    private static Context appContext;
    private static LawfulnessTokenHelper tokenHelper;
    /**
     * Zero until settings arrive; start() copies it into the new helper so that settings applied
     * earlier are not lost.
     */
    private static long cloudProjectNumber;
    private static LawfulnessEnforcement enforcement;

    /**
     * Prepares the token helper and takes the saved enforcement as the current one. Sends
     * nothing: checks run on refresh() and requestAction().
     */
    public static void start(Context context) {
        appContext = context.getApplicationContext();
        tokenHelper = new LawfulnessTokenHelper(appContext);
        tokenHelper.setCloudProjectNumber(cloudProjectNumber);
        LawfulnessEnforcementHistory history = LocalDataManager.getLawfulnessEnforcementHistory(appContext);
        // With no saved history the enforcement stays null, and the next refresh() then checks.
        enforcement = history != null ? history.latest : null;
        logInfo("Starter", "Started with saved enforcement: " + enforcement);
    }

    public static void applyLawfulnessSettings(LawfulnessSettings settings) {
        // Null settings give 0, which makes every token request fail through onFailure until a
        // positive number is set.
        cloudProjectNumber = settings != null ? settings.cloudProjectNumber : 0;
        if (tokenHelper != null)
            tokenHelper.setCloudProjectNumber(cloudProjectNumber);
    }

    /**
     * Checks again when there is no enforcement yet or the current one asks for a retry.
     */
    public static void refresh() {
        // Checks nothing while a non-retry enforcement is in place; before start() the check only
        // logs a warning.
        if (enforcement == null || enforcement.isRetry())
            check(appContext, RequestReason.REFRESH, null);
    }

    /**
     * Checks for the action; the callback runs once the new enforcement is in place.
     */
    public static void requestAction(Activity activity, Action action, Runnable callback) {
        logInfo("Starter", "Lawfulness check requested for " + action);
        check(activity, RequestReason.ACTION, callback);
    }

    public static LawfulnessEnforcement getEnforcement() {
        return enforcement;
    }

    public static Object getEnforcementState() {
        return enforcement;
    }

    public static LawfulnessTokenHelper getTokenHelper() {
        return tokenHelper;
    }

    /**
     * Stores, saves and reports the enforcement; it must not be null, since its result and its
     * verdict time in epoch milliseconds feed the two analytics user properties.
     */
    public static void applyEnforcement(Context context, LawfulnessEnforcement lawfulnessEnforcement) {
        enforcement = lawfulnessEnforcement;
        LocalDataManager.saveLawfulnessEnforcement(context, lawfulnessEnforcement);
        AnalyticsUserProperties.setUserProperty(AnalyticsUserProperties.UserPropertyKey.LAWOPS_MOST_RECENT_ENFORCEMENT_TYPE, String.valueOf(lawfulnessEnforcement.getResult()));
        AnalyticsUserProperties.setUserProperty(AnalyticsUserProperties.UserPropertyKey.LAWOPS_MOST_RECENT_ENFORCEMENT_VERDICT_DATE, AppUtils.formatDateIstanbul(new Date(lawfulnessEnforcement.getVerdictTime()), true));
    }

    private static void check(Context context, RequestReason reason, Runnable callback) {
        if (tokenHelper == null) {
            logWarning("Starter", "Lawfulness check asked for before start; nothing was checked.");
            return;
        }
        // The same timestamp goes both into the hash and into the request built in onToken.
        String timestamp = String.valueOf(System.currentTimeMillis());
        // The random UUID is only hashed, so two checks started in the same millisecond still get
        // different hashes; the parts are joined in this order with '|'.
        String requestHash = makeRequestHash(reason.getPurpose(), context.getPackageName(), AppUtils.getOrCreateDeviceId(context), timestamp, UUID.randomUUID().toString());
        tokenHelper.requestToken(requestHash, new LawfulnessTokenHelper.TokenCallback() {
            @Override
            public void onToken(String token) {
                // The request carries the token and the hash it was bound to, for retrieve() to
                // compare with the server's echo.
                retrieve(context, new VerdictRetriever.RetryRequest(reason, token, requestHash, AppUtils.getOrCreateDeviceId(context), AppUtils.getAppVersionName(),
                        context.getPackageName(), Locale.getDefault().toString(), AppUtils.getDeviceModel(), timestamp), callback);
            }

            @Override
            public void onError(Exception e) {
                // The cast holds: the helper's deliverError sends only ApiException to onError.
                exitHandler.exitOnClientSideError(context, (ApiException) e, "Purpose: " + reason.getPurpose(), callback);
            }

            @Override
            public void onFailure(Exception e) {
                // Covers every other failure, including a cloud project number of 0 or less.
                exitHandler.exitOnUnknownError(context, e, callback);
            }
        });
    }

    /**
     * Sends the request to the server and ends with the exit that matches the outcome.
     */
    static void retrieve(Context context, VerdictRetriever.RetryRequest request, Runnable callback) {
        VerdictRetriever.retrieveVerdict(request, new VerdictRetriever.VerdictCallback() {
            @Override
            public void onVerdict(String requestHash, LawfulnessApiResponse response) {
                // A verdict is used only when the server echoes the hash this request was made
                // with; otherwise the mismatch exit gets both hashes and the response.
                if (requestHash.equals(response.requestHash))
                    exitHandler.exitOnVerdictResult(context, response, callback);
                else
                    exitHandler.exitOnHashMismatch(context, requestHash, response.requestHash, response, callback);
            }

            @Override
            public void onError(String requestHash, Throwable error) {
                exitHandler.exitOnServerResponseError(context, error, callback);
            }
        });
    }

    private static String makeRequestHash(String... parts) {
        try {
            // For example, "refresh", the package name, device id, timestamp and UUID become one
            // '|'-joined UTF-8 string; SHA-256 gives 32 bytes, which URL-safe Base64 without
            // padding or line breaks turns into 43 characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.join("|", parts).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to be reached.
            throw new AssertionError(e);
        }
    }

    /**
     * Each log helper prefixes the message as "LawOps: [tag] " before handing it to AppUtils.
     */
    public static void logDebug(String tag, String message) {
        AppUtils.logDebug("LawOps: [" + tag + "] " + message);
    }

    public static void logInfo(String tag, String message) {
        AppUtils.logInfo("LawOps: [" + tag + "] " + message);
    }

    public static void logWarning(String tag, String message) {
        AppUtils.logWarning("LawOps: [" + tag + "] " + message);
    }

    /**
     * Only the exception's message is logged, as "what failed: message", so e must not be null.
     */
    public static void logError(String tag, String what, Exception e) {
        AppUtils.logError("LawOps: [" + tag + "] " + what + " failed: " + e.getMessage());
    }
}
