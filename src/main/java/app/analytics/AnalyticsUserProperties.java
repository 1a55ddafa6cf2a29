/*
 * Sends a user ID and named user properties to both Firebase Analytics and Crashlytics through
 * static methods that share two static client fields. initialize must run before setUserId or
 * setUserProperty. Until it has run, each setter logs a warning and returns without doing
 * anything. Property names come from UserPropertyKey, whose constants are length-checked when the
 * enum loads.
 */
package app.analytics;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorlalor.radyokulesi.AppUtils;

public final class AnalyticsUserProperties {
    private static FirebaseAnalytics firebaseAnalytics;
    private static FirebaseCrashlytics crashlytics;

    public static void initialize(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
        crashlytics = FirebaseCrashlytics.getInstance();
    }

    /**
     * Returns true only when both clients are set; otherwise the calling setter does nothing apart
     * from the logged warning.
     */
    private static boolean isInitialized() {
        if (firebaseAnalytics == null || crashlytics == null) {
            logWarning(
                    "AnalyticsUserProperties not initialized. Call initializeWithUserId() first."
            );
            return false;
        }
        return true;
    }

    private static void logWarning(String message) {
        AppUtils.logError(String.format("", "AnalyticsUserProperties", message));
    }

    private static void logDebug(String message) {
        AppUtils.logVerbose(String.format("", "AnalyticsUserProperties", message));
    }

    public static void setUserId(String id) {
        if (!isInitialized()) return;
        firebaseAnalytics.setUserId(id);
        // Crashlytics receives the same ID, so both services hold one identifier for the user.
        crashlytics.setUserId(id);
        logDebug("User ID set: " + id);
    }

    public static void setUserProperty(UserPropertyKey key, String value) {
        if (!isInitialized()) return;
        firebaseAnalytics.setUserProperty(key.getValue(), value);
        // For a null value, Crashlytics gets the literal text "null", while Analytics receives the
        // null itself.
        crashlytics.setCustomKey(key.getValue(), value != null ? value : "null");
        logDebug("User property set: " + key.getValue() + " = " + value);
    }

    public enum UserPropertyKey {
        DIST_CHANNEL("dist_channel"),
        LAUNCH_INITIATOR("launch_initiator"),
        LAWOPS_MOST_RECENT_ENFORCEMENT_TYPE("law_enforcement_type"),
        LAWOPS_MOST_RECENT_ENFORCEMENT_VERDICT_DATE("law_enforcement_v_date"),
        ADCONSENT_CONSENT_STATUS(""),
        ADCONSENT_IS_PROBLEMATIC("cnsnt_isProblematic"),
        ADCONSENT_STRINGS(""),
        ADCONSENT_CONSENTED_AD_TYPE("cnsnt_consented_ad_type");

        private final String value;

        UserPropertyKey(String value) {
            // Runs once per constant when the enum class loads, so a null or over-24-character
            // name makes the whole enum fail to initialize. For example, "dist_channel" has 12
            // characters and passes.
            if (value == null || value.length() > 24) {
                throw new IllegalArgumentException(
                        "UserPropertyKey cannot be null and must be 24 characters or less."
                );
            }
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
