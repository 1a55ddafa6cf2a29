/*
 * Fetches a lawfulness verdict for a RetryRequest, retrying with exponential backoff until the
 * server returns a valid non-RETRY verdict or the retry limit is reached. retrieveVerdict sends
 * the token already in the request. Network failures, invalid responses and RETRY verdicts go
 * through scheduleRetry, which posts performRetry on the main looper after a delay. performRetry
 * obtains a fresh token from AppStarter's token helper and sends the same request object again.
 * retryCounts is static state shared by all requests, keyed by request hash, and is cleared on
 * success, on giving up and at each new retrieval.
 */
package app.verdict;

import android.os.Handler;
import android.os.Looper;

import app.enforcement.LawfulnessEnforcement;

import com.google.gson.GsonBuilder;
import com.lorlalor.radyokulesi.API.LawfulnessApiResponse;
import com.lorlalor.radyokulesi.API.ServiceManager;
import com.lorlalor.radyokulesi.AppDefaults;
import com.lorlalor.radyokulesi.AppUtils;

import java.util.HashMap;
import java.util.Map;

public class VerdictRetriever {

    /**
     * Retries scheduled so far per request hash; a missing entry counts as zero.
     */
    private static final Map<String, Integer> retryCounts = new HashMap<>();
    /**
     * Delayed retries are posted here, so they start on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static void scheduleRetry(RetryRequest request, Throwable throwable, VerdictCallback callback) {
        String hash = request.requestHash;
        Integer current = retryCounts.get(hash);
        if (current == null) {
            current = 0;
        }

        // Five retries have already been scheduled, so this failure ends the retrieval: the count
        // is dropped and onError gets the throwable that triggered this call. With one initial
        // send plus five retries, the sixth failure lands here.
        if (current >= 5) {
            AppStarter.logWarning("VRetr", "Retry limit (5) reached for request hash: " + hash);
            retryCounts.remove(hash);

            callback.onError(hash, throwable);
            return;
        }

        int nextAttempt = current + 1;
        retryCounts.put(hash, nextAttempt);

        long delay = backoffDelay(nextAttempt);
        AppStarter.logDebug("VRetr", "Retrying verdict retrieval (attempt " + nextAttempt + "/5) for request hash: "
                + hash + " after " + delay + "ms delay");

        // The attempt number is also copied onto the request object that is passed to
        // ServiceManager.
        request.attemptCount = nextAttempt;

        mainHandler.postDelayed(() -> runRetry(request, callback), delay);
    }

    /**
     * Doubles from one second: attempt 1 waits 1000 ms, attempt 3 waits 4000 ms, attempt 5 waits
     * 16000 ms.
     */
    private static long backoffDelay(int attempt) {
        double base = Math.pow(2, attempt - 1);
        return (long) base * 1000L;
    }

    /**
     * Used when a retry fails before reaching the server. Below five it schedules another retry,
     * and at five it gives up without scheduling. A missing count also ends in onError, for
     * instance one removed by a new retrieveVerdict for the same hash.
     */
    private static void handleRetryFailure(RetryRequest request, Exception e, VerdictCallback callback) {
        String hash = request.requestHash;
        Integer attempts = retryCounts.get(hash);
        if (attempts != null && attempts < 5) {
            scheduleRetry(request, e, callback);
        } else {
            retryCounts.remove(hash);
            callback.onError(hash, e);
        }
    }

    /**
     * Every failure from ServiceManager is logged as an error and retried, counting toward the
     * limit.
     */
    private static void handleNetworkError(RetryRequest request, Throwable t, VerdictCallback callback) {
        AppStarter.logError("VRetr", "GettingVerdict", new Exception(t));
        AppStarter.logDebug("VRetr", "Network/server error occurred, attempting retry with exponential backoff...");
        scheduleRetry(request, t, callback);
    }

    /**
     * An invalid response and a RETRY verdict are both retried. Any other valid verdict, passing
     * or not, ends the retrieval through onVerdict after the count is cleared.
     */
    private static void handleVerdictResponse(RetryRequest request, LawfulnessApiResponse response, VerdictCallback callback) {
        AppStarter.logInfo("VRetr", "Verdict server response received for request hash: "
                + AppUtils.ellipsize(request.requestHash, 5, 5) + ", enforcement: " + response.proposedEnforcement);

        if (!response.isValid()) {
            AppStarter.logWarning("VRetr", "Invalid response received from server. This is an UNTHINKABLE server-side script error. Response was: \n" +
                    new GsonBuilder()
                            .setPrettyPrinting()
                            .create()
                            .toJson(response));

            scheduleRetry(request,
                    new Exception("Invalid response from server"),
                    callback);

            return;
        }

        if (response.proposedEnforcement == LawfulnessEnforcement.Enforcement.RETRY) {
            AppStarter.logDebug("VRetr", "Server suggested retry, attempting retry with exponential backoff...");
            scheduleRetry(request,
                    new Exception("Server suggested another retry"),
                    callback);
        } else {
            AppStarter.logDebug("VRetr", "Verdict retrieval completed successfully. (Non-retry response received)");

            retryCounts.remove(request.requestHash);
            callback.onVerdict(request.requestHash, response);
        }
    }

    private static void runRetry(RetryRequest request, VerdictCallback callback) {
        performRetry(request, callback);
    }

    private static void performRetry(RetryRequest request, VerdictCallback callback) {
        AppStarter.logInfo("VRetr", "Performing retry operation for request hash: " + request.requestHash);

        // A missing token helper is treated like a failed token request, so it still goes through
        // the retry limit check.
        LawfulnessTokenHelper helper = AppStarter.getTokenHelper();
        if (helper == null) {
            AppStarter.logWarning("VRetr", "LawfulnessTokenHelper is null during retry, cannot proceed");

            handleRetryFailure(
                    request,
                    new Exception("LawfulnessTokenHelper unavailable during retry"),
                    callback);

            return;
        }

        helper.requestToken(request.requestHash, new LawfulnessTokenHelper.TokenCallback() {
            @Override
            public void onToken(String token) {
                AppStarter.logInfo("VRetr", "Retry token received, sending to server...");

                // The fresh token replaces the previous one on the shared request before it is
                // sent.
                request.token = token;
                sendTokenToServer(request, callback);
            }

            // onError and onFailure from the token helper are handled identically.
            @Override
            public void onError(Exception e) {
                AppStarter.logError("VRetr", "Retry", e);
                handleRetryFailure(request, e, callback);
            }

            @Override
            public void onFailure(Exception e) {
                AppStarter.logError("VRetr", "Retry", e);
                handleRetryFailure(request, e, callback);
            }
        });
    }

    private static void sendTokenToServer(RetryRequest request, VerdictCallback callback) {
        AppStarter.logInfo("VRetr", "Sending token to RK server via ServiceManager...");

        ServiceManager.fetchLawfulnessVerdict(request, new ServiceManager.LawfulnessApiCallback() {
            @Override
            public void onFailure(Throwable t) {
                handleNetworkError(request, t, callback);
            }

            @Override
            public void onSuccess(LawfulnessApiResponse response) {
                handleVerdictResponse(request, response, callback);
            }
        });
    }

    /**
     * Clears any count left for this hash so an earlier retrieval does not use up the limit. The
     * first send uses the request's existing token without asking the helper.
     */
    public static void retrieveVerdict(RetryRequest request, VerdictCallback callback) {
        AppStarter.logInfo("VRetr", "Starting verdict retrieval for request hash: "
                + AppUtils.ellipsize(request.requestHash, 5, 5));

        retryCounts.remove(request.requestHash);

        sendTokenToServer(request, callback);
    }

    /**
     * Payload handed to ServiceManager. token stays mutable because each retry replaces it, while
     * appBrand and systemVersion are filled in when the request is constructed.
     */
    public static class RetryRequest {
        public final AppStarter.RequestReason enforcement;
        public  String token;
        public final String requestHash;
        public final String clientId;
        public final String appVersion;
        public final String packageName;
        public final String locale;
        public final String deviceModel;
        public final String timestamp;
        public final String appBrand = AppDefaults.defaultKule.name();
        public final String systemVersion = AppUtils.getOsVersionString();
        public int attemptCount = 0;

        public RetryRequest(AppStarter.RequestReason enforcement, String token, String requestHash, String clientId, String appVersion, String packageName, String locale, String deviceModel, String timestamp) {
            this.enforcement = enforcement;
            this.token = token;
            this.requestHash = requestHash;
            this.clientId = clientId;
            this.appVersion = appVersion;
            this.packageName = packageName;
            this.locale = locale;
            this.deviceModel = deviceModel;
            this.timestamp = timestamp;
        }
    }

    /**
     * For a given retrieval, onVerdict receives a valid non-RETRY response and onError receives
     * the error that ended the retries.
     */
    public interface VerdictCallback {
        void onVerdict(String requestHash, LawfulnessApiResponse response);
        void onError(String requestHash, Throwable error);
    }
}
