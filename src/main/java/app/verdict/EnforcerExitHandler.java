/*
 * Turns each way a lawfulness check can end into a LawfulnessEnforcement that is applied through
 * AppStarter: a client-side API exception, a server verdict, a server response error, a hash
 * mismatch or an unknown error. Each exit method first captures the current thread's stack trace,
 * then builds a message and picks the enforcement. Every path except a passing server verdict
 * wraps the message in an exception from buildExitException and records it in Crashlytics as a
 * non-fatal. All paths then end in exitWithEnforcement, which is synchronized on the class, so
 * exits from different threads apply and log one at a time.
 */
package app.verdict;

import android.content.Context;

import app.enforcement.LawfulnessEnforcement;

import com.google.android.gms.common.api.ApiException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.GsonBuilder;
import com.lorlalor.radyokulesi.API.LawfulnessApiResponse;
import com.lorlalor.radyokulesi.manager.lawfulness.helpers.ActionableLawfulnessApiException;

class EnforcerExitHandler {

    /**
     * Applies the enforcement before composing the details, so the state read back from AppStarter
     * for the log is read after this exit's change. The caller's callback runs last, after apply
     * and logging. An exception it throws is caught and logged as a warning rather than reaching
     * the exit method's caller.
     */
    private static synchronized void exitWithEnforcement(
            Context context,
            LawfulnessEnforcement enforcement,
            String exitName,
            String extraInfo,
            Runnable callback) {

        AppStarter.applyEnforcement(context, enforcement);

        String exitDetails = "Enforcer exit: " + exitName
                + "\nEnforcement updated: " + AppStarter.getEnforcementState()
                + "\nExtra info:\n" + extraInfo;

        // The pass flag picks both the log level, info or warning, and the marker appended to the
        // short exit name.
        boolean pass = enforcement.isPass();
        if (pass) {
            exitDetails += "\nThis is a PASS. Life is good. \ud83d\udc4d [Exit]";
            AppStarter.logInfo("Enforcer", exitDetails);
        } else {
            exitDetails += "\nThis is thought-provoking. \u26a0\ufe0f [Exit]";
            AppStarter.logWarning("Enforcer", exitDetails);
        }

        String exitName_ = "Enforcer exit "
                + (pass ? "\ud83d\udc4d" : "\u26a0\ufe0f");

        logExit(exitName_, exitDetails);

        // A null callback is allowed and simply skipped.
        if (callback != null) {
            try {
                callback.run();
            } catch (Exception e) {
                AppStarter.logWarning("Enforcer",
                        "Error executing user callback: " + e.getMessage());
            }
        }
    }

    /**
     * Builds the exception without throwing it. The title follows the header with no space, so
     * "Unknown Error" gives "Lawfulness Non-Passing Exit:Unknown Error". A cause carrying the
     * details is attached only when the details are non-empty. Both exceptions get the trace
     * captured at the start of the exit method, so the report points at that method rather than at
     * this one.
     */
    private static Exception buildExitException(String errorTitle,
                                                String exitDetails,
                                                StackTraceElement[] exitStackTrace) {
        StringBuilder header = new StringBuilder("Lawfulness Non-Passing Exit:");
        header.append(errorTitle);

        Exception cause = null;
        if (exitDetails != null && !exitDetails.isEmpty()) {
            cause = new Exception("Exit caused by: " + exitDetails);
            if (exitStackTrace != null && exitStackTrace.length > 0) {
                cause.setStackTrace(exitStackTrace);
            }
        }

        Exception exception = new Exception(header.toString(), cause);
        if (exitStackTrace != null && exitStackTrace.length > 0) {
            exception.setStackTrace(exitStackTrace);
        }

        // The warning is logged here, when the exception is built, before any exit method records
        // it.
        AppStarter.logWarning("Enforcer",
                "Reporting questionable lawfulness exit to Firebase: " + header.toString());
        return exception;
    }

    private static void logExit(String exitName, String fullDetails) {
        // Intentionally empty.
    }

    void exitOnClientSideError(Context activityContext, ApiException e, String extraInfo, Runnable callback) {
        // Captured before any other work so the reported trace starts in this method.
        StackTraceElement[] exitStackTrace = Thread.currentThread().getStackTrace();

        // Determine enforcement based on API exception (client-side)
        ActionableLawfulnessApiException ale = new ActionableLawfulnessApiException(e);
        LawfulnessEnforcement.Enforcement enf;
        LawfulnessEnforcement.AlertCategory alert = null;

        // Maps the failure action to an enforcement. For example, MUST_SHOW_PLAY_STORE_WARNING
        // gives RETRY with the PLAY_STORE alert and BAD_APP gives RESTRICT. Any action not listed
        // falls to PASS, which is still reported below.
        switch (ale.toFailureAction()) {
            case RETRIABLE_BEFORE_FAILURE:
                enf = LawfulnessEnforcement.Enforcement.RETRY;
                break;
            case MUST_SHOW_PLAY_STORE_WARNING:
                enf = LawfulnessEnforcement.Enforcement.RETRY;
                alert = LawfulnessEnforcement.AlertCategory.PLAY_STORE;
                break;
            case MUST_SHOW_PLAY_SERVICES_WARNING:
                enf = LawfulnessEnforcement.Enforcement.RETRY;
                alert = LawfulnessEnforcement.AlertCategory.PLAY_SERVICES;
                break;
            case BAD_APP:
                enf = LawfulnessEnforcement.Enforcement.RESTRICT;
                break;
            default:
                enf = LawfulnessEnforcement.Enforcement.PASS;
                break;
        }

        LawfulnessEnforcement enforcement = new LawfulnessEnforcement(enf);
        if (alert != null) {
            enforcement.setAlertCategory(alert);
        }
        // Only the three RETRY cases are marked for retry; RESTRICT and PASS are not.
        if (enf == LawfulnessEnforcement.Enforcement.RETRY) {
            enforcement.markRetry();
        }

        // When no alert was chosen the message reads "Alert category: null".
        String message = "Client-side error while requesting token: " +
                "(Code: " + ale.getStatusCode() + ") Message: " + ale.getMessage() +
                " The action type is: " + ale.toFailureAction() + ". Alert category: " + alert;
        // The built exception is thrown and caught at once, so the catch block records it in
        // Crashlytics before the enforcement is applied and the callback runs.
        try {
            throw buildExitException("Client Side Error While Requesting Token", message, exitStackTrace);
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            AppStarter.logDebug("Enforcer", "Reported non-fatal to crashlytics: " + exception.getMessage());
            exitWithEnforcement(
                    activityContext,
                    enforcement,
                    "exitByEnforcingClientSideErrorWhileRequestingToken",
                    message,
                    callback
            );
        }
    }
    /**
     * The enforcement is taken directly from the server's proposedEnforcement, and the message
     * embeds the whole response as pretty-printed JSON.
     */
    void exitOnVerdictResult(Context activityContext, LawfulnessApiResponse response, Runnable callback) {
        StackTraceElement[] exitStackTrace = Thread.currentThread().getStackTrace();

        String message = "RK server lawfulness verdict: " + response.proposedEnforcement
                + "\nServer response was: " + new GsonBuilder()
                .setPrettyPrinting()
                .create()
                .toJson(response);

        LawfulnessEnforcement enforcement = new LawfulnessEnforcement(response.proposedEnforcement);

        // Only non-passing verdicts are reported to Crashlytics; the exit below runs for every
        // verdict, outside the try.
        if (!enforcement.isPass()) {
            try {
                throw buildExitException("RK Server Lawfulness Verdict Result: " + enforcement.describe(), message, exitStackTrace);
            } catch (Exception exception) {
                FirebaseCrashlytics.getInstance().recordException(exception);
                AppStarter.logDebug("Enforcer", "Reported non-fatal to crashlytics: " + exception.getMessage());
            }
        }

        exitWithEnforcement(
                activityContext,
                enforcement,
                "exitByEnforcingLawfulnessVerdictResult",
                message,
                callback
        );
    }

    /**
     * Any server response error becomes a RETRY enforcement marked for retry. The error message is
     * concatenated as is, so a null message appears as "null".
     */
    void exitOnServerResponseError(Context activityContext, Throwable error, Runnable callback) {
        StackTraceElement[] exitStackTrace = Thread.currentThread().getStackTrace();

        String message = "RK server response error: " + error.getMessage();

        LawfulnessEnforcement enforcement = new LawfulnessEnforcement(LawfulnessEnforcement.Enforcement.RETRY);
        enforcement.markRetry();

        try {
            throw buildExitException("RK Server Response Error", message, exitStackTrace);
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            AppStarter.logDebug("Enforcer", "Reported non-fatal to crashlytics: " + exception.getMessage());
            exitWithEnforcement(
                    activityContext,
                    enforcement,
                    "exitByEnforcingRKServerResponseError",
                    message,
                    callback
            );
        }
    }

    void exitOnHashMismatch(Context activityContext, String requestHash, String responseHash, LawfulnessApiResponse response, Runnable callback) {
        StackTraceElement[] exitStackTrace = Thread.currentThread().getStackTrace();

        String message = "Received lawfulness response with hash mismatch: "
                + "originalHash: " + requestHash + ", receivedHash: " + responseHash;

        // Marked both for retry and as a hash mismatch, so the applied enforcement receives both
        // marks.
        LawfulnessEnforcement enforcement = new LawfulnessEnforcement(LawfulnessEnforcement.Enforcement.RETRY);
        enforcement.markRetry();
        enforcement.markHashMismatch();

        try {
            throw buildExitException("Server Hash Mismatch", message, exitStackTrace);
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            AppStarter.logDebug("Enforcer", "Reported non-fatal to crashlytics: " + exception.getMessage());
            exitWithEnforcement(
                    activityContext,
                    enforcement,
                    "exitByEnforcingServerHashMismatch",
                    message,
                    callback
            );
        }
    }

    /**
     * Handles errors outside the other categories the same way as a server response error: RETRY,
     * marked for retry, reported, then applied.
     */
    void exitOnUnknownError(Context activityContext, Throwable error, Runnable callback) {
        StackTraceElement[] exitStackTrace = Thread.currentThread().getStackTrace();

        String message = "Unknown error occurred: " + error.getMessage();

        LawfulnessEnforcement enforcement = new LawfulnessEnforcement(LawfulnessEnforcement.Enforcement.RETRY);
        enforcement.markRetry();

        try {
            throw buildExitException("Unknown Error", message, exitStackTrace);
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            AppStarter.logDebug("Enforcer", "Reported non-fatal to crashlytics: " + exception.getMessage());
            exitWithEnforcement(
                    activityContext,
                    enforcement,
                    "exitByEnforcingUnknownError",
                    message,
                    callback
            );
        }
    }



}
