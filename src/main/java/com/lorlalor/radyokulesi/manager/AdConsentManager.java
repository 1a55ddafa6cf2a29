/*
 * Gathers ad consent through the User Messaging Platform, judges whether the stored IABTCF_
 * consent values let Google ads work, and then initializes Mobile Ads and passes a matching
 * consent to Chartboost. initializeConsentAndAds stores the ConsentInformation in a static field
 * and starts an asynchronous update. On success the form is loaded and shown if required, and
 * onConsentFormLoaded evaluates the result. On error, or once the form flow ends, initMobileAds
 * runs; an AtomicBoolean guard means MobileAds.initialize is called at most once per process.
 * While consent stays problematic, a detection time saved in default preferences starts a
 * countdown whose length comes from the server, and when it runs out the stored consent is wiped.
 */
package com.lorlalor.radyokulesi.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.chartboost.sdk.Chartboost;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorlalor.radyokulesi.AppUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import app.analytics.AnalyticsUserProperties;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class AdConsentManager {
    /**
     * Set only by initializeConsentAndAds. The callbacks and isConsentProblematic dereference it
     * without a null check, so they depend on that call having run first.
     */
    private static ConsentInformation consentInformation;
    /**
     * Flips to true on the first initMobileAds call. getAndSet makes check-and-set atomic, so the
     * immediate path and a later callback still initialize only once.
     */
    private static final AtomicBoolean mobileAdsInitialized = new AtomicBoolean(false);

    // Hours since the first detection of a problematic consent before going joker.
    // Negative: never, zero: immediately. Updated from server ("jhrs").
    private static int hoursUntilGoingJoker = 24;
    // Whether a non-personalized ads consent is enough for Google to work.
    // Updated from server ("npaok").
    private static boolean nonPersonalizedAllowed = true;

    /// Starts Admob initialization. requestConsentInfoUpdate and initMobileAds are called here.
    public static void initializeConsentAndAds(Activity activity) {
        AppUtils.logDebug("[AdsInit][AdmobGDPRConsent] initializeConsentGatheringAndAds...");

        // Marks the user as not under the age of consent and carries no debug settings.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .setConsentDebugSettings(null)
                .build();

        // The update call returns at once and its callbacks run later, so the canRequestAds check
        // below sees consent saved on an earlier launch, not the result of this request.
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        // On success the consent form is loaded and shown if required.
        consentInformation.requestConsentInfoUpdate(activity, params,
                () -> onConsentInfoUpdated(activity),
                (FormError formError) -> onConsentInfoError(activity, formError));

        // If ads can already be requested, we initialize mobile ads right away;
        // otherwise this happens at the end of the consent form flow.
        if (consentInformation.canRequestAds()) {
            AppUtils.logDebug("[AdsInit][AdmobGDPRConsent] consentInformation.canRequestAds() is true " +
                    "before requestConsentInfoUpdate. We will initMobileAds now.");
            // After this path runs, the initMobileAds call from the form or error callback does
            // nothing because of the AtomicBoolean guard.
            initMobileAds(activity);
        } else {
            AppUtils.logWarning("[AdsInit][AdmobGDPRConsent] consentInformation.canRequestAds() is false. " +
                    "We will initMobileAds at the end of the consent form flow.");
        }
    }

    /**
     * We make sure that MobileAds is only initialized once
     */
    private static void initMobileAds(Activity activity) {
        if (mobileAdsInitialized.getAndSet(true)) {
            // Extra insurance to make sure we don't call this twice.
            AppUtils.logWarning("[AdsInit] initMobileAds called more than once. (It's normal, doing nothing).");
            return;
        }

        AppUtils.logDebug("[AdsInit] Initializing Admob MobileAds...");
        // The completion callback runs onMobileAdsInitialized, which pushes the gathered consent
        // choice to Chartboost and logs adapter states.
        MobileAds.initialize(activity, (InitializationStatus initializationStatus) -> onMobileAdsInitialized(activity, initializationStatus));
    }

    /**
     * Builds one line per adapter: "name: STATE [✔]" when READY, otherwise "name: STATE [x] /
     * description". Any exception becomes a message string, so logging the status never throws out
     * of the init callback.
     */
    private static String adapterStatusesToString(InitializationStatus initializationStatus) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("[AdsInit] Admob initialization status: ");
            Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
            for (Map.Entry<String, AdapterStatus> entry : statusMap.entrySet()) {
                AdapterStatus status = entry.getValue();
                if (status.getInitializationState() == AdapterStatus.State.READY) {
                    sb.append(entry.getKey());
                    sb.append(": ");
                    sb.append(status.getInitializationState().name());
                    sb.append(" [✔]");
                } else {
                    sb.append(entry.getKey());
                    sb.append(": ");
                    sb.append(status.getInitializationState().name());
                    sb.append(" [x]");
                    sb.append(" / ");
                    sb.append(status.getDescription());
                }
                sb.append("\n");
            }
            return sb.toString();
        } catch (Exception ex) {
            return "!! Exception while printing adapter statuses: " + ex.getMessage();
        }
    }

    /**
     * Maps the raw status to a log and analytics label; for example 3 becomes "OBTAINED(3)", and
     * an out-of-range value becomes "UNKNOWNVALUE!!!".
     */
    private static String consentStatusToString(int consentStatus) {
        // UMP consent status values
        switch (consentStatus) {
            case 1:
                return "NOT_REQUIRED(1)";
            case 3:
                return "OBTAINED(3)";
            case 2:
                return "REQUIRED(2)";
            case 0:
                return "UNKNOWN(0)";
            default:
                return "UNKNOWNVALUE!!!";
        }
    }

    /**
     * Runs after the form flow, with loadAndShowError null on success. An error is logged and
     * reported, but the consent check, analytics and ad initialization below still run with
     * whatever status UMP holds.
     */
    private static void onConsentFormLoaded(Activity activity, FormError loadAndShowError) {
        if (loadAndShowError != null) {
            // Consent gathering failed.
            String requestError = String.format("Code %s: %s", loadAndShowError.getErrorCode(), loadAndShowError.getMessage());
            String errString = "loadAndShowConsentFormIfRequired.loadAndShowError: " + requestError;
            AppUtils.logError("[AdmobGDPRConsent][ConsentForm] loadAndShowConsentFormIfRequired.loadAndShowError: " + errString);
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("GDPRConsent::loadAndShowConsentFormIfRequired.loadAndShowError: " + errString));
        } else {
            AppUtils.logDebug("[AdmobGDPRConsent][ConsentForm] This user either doesn't need to see the consent form (outside EEA), or already gave consent. (moments ago, or earlier). Consent status: " + consentStatusToString(consentInformation.getConsentStatus()));
        }

        // Consent has been gathered.
        String consentStatusStr = consentStatusToString(consentInformation.getConsentStatus());
        AppUtils.logDebug("[AdmobGDPRConsent][ConsentForm] loadAndShowConsentFormIfRequired ENDED: " + consentStatusStr + " " + "canRequestAds: " + consentInformation.canRequestAds());

        // Logs every IABTCF_ preference so the values behind the decision below appear in the
        // logs.
        ConsentDataReader.dumpConsentData(activity);

        // Problematic means the status is OBTAINED but the stored values do not let Google work.
        // Only then does the countdown toward clearing consent start or advance.
        boolean situationIsProblematic = isConsentProblematic();
        if (situationIsProblematic) {
            AppUtils.logError("[AdmobGDPRConsent][ConsentForm] We understand that we are not okay with the situation. ❌...");
            handleProblematicConsent(activity);
        } else {
            AppUtils.logDebug("[AdmobGDPRConsent][ConsentForm] We are okay with the situation. \uD83D\uDC4D");
            onConsentOk();
        }

        // Both user properties are overwritten on every completed form flow, so they reflect the
        // latest evaluation.
        AnalyticsUserProperties.setUserProperty(AnalyticsUserProperties.UserPropertyKey.ADCONSENT_CONSENT_STATUS, consentStatusStr);
        AnalyticsUserProperties.setUserProperty(AnalyticsUserProperties.UserPropertyKey.ADCONSENT_IS_PROBLEMATIC, situationIsProblematic ? "1" : "0");

        AppUtils.sendAnalyticsEvent(activity, "CNSNT_ConsentGathered", new String[]{"Status", "ConsentStrings", "IsProblematic"}, new String[]{consentStatusStr, ConsentDataReader.getConsentString(activity), situationIsProblematic ? "1" : "0"});

        // Now that the consent form flow has ended, initialize mobile ads.
        initMobileAds(activity);
    }


    // Called when requestConsentInfoUpdate succeeds; loads and shows the consent form if required.
    private static void onConsentInfoUpdated(Activity activity) {
        AppUtils.logDebug("[AdmobGDPRConsent] requestConsentInfoUpdate finished. " + "Consent status: " + consentStatusToString(consentInformation.getConsentStatus()));
        // UMP decides whether a form appears. The callback fires either way, with a FormError only
        // on failure.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, formError -> onConsentFormLoaded(activity, formError));
    }


    /**
     * Unlike the form path, no consent evaluation runs here, so a failed update never starts or
     * advances the countdown.
     */
    private static void onConsentInfoError(Activity activity, FormError requestConsentError) {
        String requestError = String.format("%s: %s", requestConsentError.getErrorCode(), requestConsentError.getMessage());
        String errString = "Consent gathering failed: " + requestError;
        AppUtils.logError("[AdmobGDPRConsent] requestConsentError: " + errString);

        FirebaseCrashlytics.getInstance().recordException(new RuntimeException("GDPRConsent::requestConsentError: " + errString));

        // Mobile ads are initialized even if the consent info update fails.
        initMobileAds(activity);
    }

    private static void onConsentOk() {
    }


    /**
     * Keeps a persistent first-seen time so the waiting period spans app launches. The first
     * problematic evaluation stores the current time and sends one analytics event; later
     * evaluations reuse the stored time.
     */
    private static void handleProblematicConsent(Context context) {
        Date timeProblemWasDetected = readProblemTime(context);
        if (timeProblemWasDetected == null) {
            // This is the first time we are seeing the problem.
            // Write the time to prefs. The joker mode will start somewhere at the future.
            Log.d("AdmobGDPRConsent", "[AdmobGDPRConsent][JK] This seems to be the first " +
                    "time we're seeing the problematic situation. Marking the time in prefs.");
            timeProblemWasDetected = new Date();
            writeProblemTime(context, timeProblemWasDetected);

            AppUtils.sendAnalyticsEvent(context, "CNSNT_Problematic_Consent_Detected", new String[]{"ConsentStrings"}, new String[]{ConsentDataReader.getConsentString(context)});
        }

        // Now as we are sure we have an active problem at hand,
        // we check if it's time to go Joker now, or later.
        boolean shouldGoJoker = false;
        if (hoursUntilGoingJoker < 0) {
            Log.d("AdmobGDPRConsent","[AdmobGDPRConsent][JK] " + "Joker mode is turned off by server. We'll never go joker.");
        } else if (hoursUntilGoingJoker == 0) {
            Log.d("AdmobGDPRConsent","[AdmobGDPRConsent][JK] " + "Immediate joker mode is turned on by server. We'll go joker immediately.");
            shouldGoJoker = true;
        } else {
            Date now = new Date();
            // Elapsed whole hours, truncated. Detected 30 hours ago gives secTotal 108000 and
            // hoursTotal 30, which meets a limit of 24. Detected 23 hours 59 minutes ago truncates
            // to 23, so it keeps waiting.
            int secTotal = (int) ((now.getTime() - timeProblemWasDetected.getTime()) / 1000);
            int hoursTotal = secTotal / 3600;
            shouldGoJoker = hoursTotal >= hoursUntilGoingJoker;
            Log.d("AdmobGDPRConsent","[AdmobGDPRConsent][JK] " + "Time of detection was: " + timeProblemWasDetected + ", " + secTotal + " seconds before: " +
                    "(hoursSince="+hoursTotal+") >= (hoursUntilGoingJoker="+hoursUntilGoingJoker+") ?");
        }
        if (shouldGoJoker) {
            Log.w("AdmobGDPRConsent","[AdmobGDPRConsent][JK] It's time to go joker.");
            goJoker(context);
        } else {
            Log.d("AdmobGDPRConsent","[AdmobGDPRConsent][JK] It's not time to go joker yet. Doing nothing.");
        }
    }

    /**
     * Wipes all stored IABTCF_ values and the UMP consent state, then clears the detection time,
     * so a problem found afterwards starts a new waiting period. Preference edits use apply, which
     * writes them asynchronously.
     */
    private static void goJoker(Context context) {
        ConsentDataReader.resetConsentData(context);
        if (consentInformation != null)
            consentInformation.reset();
        AppUtils.sendAnalyticsEvent(context, "CNSNT_WentJoker", new String[0], new String[0]);
        writeProblemTime(context, null);
        AppUtils.logWarning("[AdmobGDPRConsent] goJoker: \uD83E\uDD21 on next launch, we'll joke.");
    }

    /**
     * Reads the status left by the last update. NOT_REQUIRED(1) is never problematic. OBTAINED(3)
     * is problematic only when isAllowedToWork returns FALSE, so a null caused by missing
     * preference keys counts as fine.
     */
    private static boolean isConsentProblematic() {
        int consentStatus = consentInformation.getConsentStatus();
        if (consentStatus == 1) {
            AppUtils.logInfo("[AdmobGDPRConsent] currentSituationIsProblematic? " + "We're in a NOT_REQUIRED zone (probably outside EEA). No problems!");
            return false;
        }
        if (consentStatus == 3) {
            // Uses the static application context, so RKApplication.onCreate must already have
            // stored it. The current value of nonPersonalizedAllowed decides whether
            // non-personalized-only consent is enough.
            Boolean gAllowedToWorkOnCurrentPrefs = ConsentDataReader.isAllowedToWork(RKApplication.getAppContext(), AdConsentManager.nonPersonalizedAllowed);
            boolean situationIsProblematic = Boolean.FALSE.equals(gAllowedToWorkOnCurrentPrefs);
            if (!situationIsProblematic) {
                AppUtils.logInfo("[AdmobGDPRConsent] currentSituationIsProblematic? " + "We're in EEA, but G can work with the user's values. No problems!");
            }
            return situationIsProblematic;
        }
        // Other consent statuses are not treated as problematic.
        return false;
    }

    /**
     * Static helpers over the IABTCF_ keys in default shared preferences. Purpose strings are read
     * one character per purpose, with index 0 being purpose 1.
     */
    private static class ConsentDataReader {
        /**
         * Checks the purposes at indices 0, 1, 6, 8 and 9. For example, consents "1" with
         * interests "0100001011" pass, while an interests string shorter than 10 characters always
         * fails.
         */
        private static boolean hasNpaConsent(String purposeConsents, String purposeLegitimateInterests) {
            if (purposeConsents == null || purposeLegitimateInterests == null) {
                return false;
            }
            // Condition 1: purpose 1 consent is given.
            if (purposeConsents.length() >= 1 && purposeConsents.charAt(0) == '1') {
                AppUtils.logInfo("NPA PURPS OK!");
                if (purposeLegitimateInterests.length() >= 10) {
                    // Condition 2: legitimate interests for purposes 2, 7, 9 and 10.
                    boolean condition2 = true;
                    condition2 = condition2 && purposeLegitimateInterests.charAt(1) == '1';
                    condition2 = condition2 && purposeLegitimateInterests.charAt(6) == '1';
                    condition2 = condition2 && purposeLegitimateInterests.charAt(8) == '1';
                    condition2 = condition2 && purposeLegitimateInterests.charAt(9) == '1';

                    if (condition2) {
                        AppUtils.logInfo("NPA LEGITS OK!");
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Same legitimate-interest test as hasNpaConsent, plus consent at indices 0, 2 and 3.
         * Consents "1011" with interests "0100001011" pass, but "1001" fails on purpose 3.
         */
        private static boolean hasPersonalizedConsent(String purposeConsents, String purposeLegitimateInterests) {
            if (purposeConsents == null || purposeLegitimateInterests == null) {
                return false;
            }
            // Condition 1: consents for purposes 1, 3 and 4 are given.
            if (purposeConsents.length() >= 4 && purposeConsents.charAt(0) == '1' && purposeConsents.charAt(2) == '1' && purposeConsents.charAt(3) == '1') {
                AppUtils.logInfo("PA PURPS OK!");
                if (purposeLegitimateInterests.length() >= 10) {
                    // Condition 2: legitimate interests for purposes 2, 7, 9 and 10.
                    boolean condition2 = true;
                    condition2 = condition2 && purposeLegitimateInterests.charAt(1) == '1';
                    condition2 = condition2 && purposeLegitimateInterests.charAt(6) == '1';
                    condition2 = condition2 && purposeLegitimateInterests.charAt(8) == '1';
                    condition2 = condition2 && purposeLegitimateInterests.charAt(9) == '1';

                    if (condition2) {
                        AppUtils.logInfo("PA LEGITS OK!");
                        return true;
                    }
                }
            }
            return false;
        }

        private static SharedPreferences getPreferences(Context context) {
            // These readers, resetConsentData and the problem time all share the app's default
            // preferences file.
            return PreferenceManager.getDefaultSharedPreferences(context);
        }

        public static void dumpConsentData(Context context) {
            SharedPreferences prefs = getPreferences(context);
            AppUtils.logDebug("[ConsentDataReader] <dumpConsentData>: '" + prefs.getAll() + "'");

            Map<String, ?> preferencesMap = prefs.getAll();

            // Extract keys from preferences
            Set<String> preferencesKeys = preferencesMap.keySet();

            for (String key : preferencesKeys) {
                if (key.startsWith("IABTCF")) {
                    AppUtils.logDebug("[ConsentDataReader]  " + key + " = " + preferencesMap.get(key));
                }
            }
            AppUtils.logDebug("[ConsentDataReader] </dumpConsentData>");
        }

        private static String getLegitimateInterests(Context context) {
            SharedPreferences prefs = getPreferences(context);
            return prefs.getString("IABTCF_PurposeLegitimateInterests", null);
        }

        private static String getConsents(Context context) {
            SharedPreferences prefs = getPreferences(context);
            return prefs.getString("IABTCF_PurposeConsents", null);
        }

        /**
         * Returns a tri-state: true when GDPR is known not to apply or the purposes qualify, false
         * when they do not, and null when either purpose string is missing. An unknown gdprApplies
         * (null) does not short-circuit. Each call also records analytics user properties as a
         * side effect.
         */
        public static Boolean isAllowedToWork(Context context, boolean nonPersonalizedModeIsAllowable) {
            Boolean gdpr = isGDPRApplicable(context);
            if (Boolean.FALSE.equals(gdpr)) {
                AppUtils.logWarning("[ConsentDataReader] googIsAllowedToWork: We're not in EEA.");
                return true;
            }

            String purposeConsentsStr = getConsents(context);
            if (purposeConsentsStr == null) {
                AppUtils.logWarning("[ConsentDataReader] googIsAllowedToWork: Could not read IABTCF_PurposeConsents from shared prefs" +
                        "This is weird. Returning null.");
                return null;
            }
            String purposeLegIntStr = getLegitimateInterests(context);
            if (purposeLegIntStr == null) {
                AppUtils.logWarning("[ConsentDataReader] googIsAllowedToWork: Could not read IABTCF_PurposeLegitimateInterests from shared prefs" +
                        "This is weird. Returning null.");
                return null;
            }
            boolean hasPaConsent = hasPersonalizedConsent(purposeConsentsStr, purposeLegIntStr);
            // A personalized consent also counts as a non-personalized one.
            boolean hasNpaConsent = hasPaConsent || hasNpaConsent(purposeConsentsStr, purposeLegIntStr);
            final String consentStatusMessage = "pu/li:" + purposeConsentsStr + ":" + purposeLegIntStr + " -> pa:" + hasPaConsent + " npa:" + hasNpaConsent + " (allowNpa:" + nonPersonalizedModeIsAllowable + ")";

            // Take a snapshot of the user's consent string values
            AnalyticsUserProperties.setUserProperty(AnalyticsUserProperties.UserPropertyKey.ADCONSENT_STRINGS, "pu/li:" + purposeConsentsStr + ":" + purposeLegIntStr);
            // "limited" means neither personalized nor non-personalized consent qualifies.
            AnalyticsUserProperties.setUserProperty(AnalyticsUserProperties.UserPropertyKey.ADCONSENT_CONSENTED_AD_TYPE, hasPaConsent ? "pa" : (hasNpaConsent ? "npa" : "limited"));

            // Personalized consent always suffices. Non-personalized-only consent suffices only
            // when the flag allows it; with the flag off, such a user gets false.
            if (hasPaConsent || (nonPersonalizedModeIsAllowable && hasNpaConsent)) {
                AppUtils.logDebug("[ConsentDataReader] googIsAllowedToWork: " + consentStatusMessage + " Answer: [YES]");
                return true;
            } else {
                AppUtils.logWarning("[ConsentDataReader] googIsAllowedToWork: " + consentStatusMessage + " Answer: [NO!!]");
                return false;
            }
        }

        public static Boolean isGDPRApplicable(Context context) {
            SharedPreferences prefs = getPreferences(context);
            // -1 marks an absent key. A stored 1 gives true; 0 or any other stored number gives
            // false.
            int gdprApplies = prefs.getInt("IABTCF_gdprApplies", -1);
            if (gdprApplies == -1) {
                AppUtils.logWarning("[ConsentDataReader] isGDPRApplicable: Could not read IABTCF_gdprApplies from shared prefs. Returning false.");
                return null;
            } else {
                return (gdprApplies == 1);
            }
        }

        /**
         * Collects the IABTCF_ keys from a snapshot and removes them in one editor with apply.
         * Other preferences, including the problem time, are left in place.
         */
        public static void resetConsentData(Context context) {
            SharedPreferences preferences = getPreferences(context);
            Map<String, ?> preferencesMap = preferences.getAll();
            Set<String> preferencesKeys = preferencesMap.keySet();
            SharedPreferences.Editor prefsEditor = preferences.edit();

            for (String key : preferencesKeys) {
                if (key.startsWith("IABTCF")) {
                    prefsEditor.remove(key);
                }
            }
            prefsEditor.apply();
            AppUtils.logWarning("[ConsentDataReader] resetConsentData called: Removed all IABTCF keys from shared prefs. Consent data must be re-gathered at next app launch.");
        }

        public static String getConsentString(Context context) {
            // Missing values appear as "null" in the text, for example "p/l:null:null" when
            // nothing is stored.
            return "p/l:" + ConsentDataReader.getConsents(context) + ":" + ConsentDataReader.getLegitimateInterests(context);
        }
    }


    private static Date readProblemTime(Context context) {
        // -1 means no problem is recorded. writeProblemTime removes the key on reset, so this
        // sentinel is read again after that.
        long ts = PreferenceManager.getDefaultSharedPreferences(context).getLong("timeprblm", -1);

        if (ts == -1) {
            return null;
        }
        return new Date(ts);
    }

    private static void writeProblemTime(Context context, Date time) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (time == null) {
            editor.remove("timeprblm");
        } else {
            editor.putLong("timeprblm", time.getTime());
        }
        editor.apply();
    }

    private static void onMobileAdsInitialized(Activity activity, InitializationStatus initializationStatus) {
        AppUtils.logDebug("Admob post init: Setting other Ad network GDPR consent params...");
        // Runs from the MobileAds init callback, so it only happens once per process. The GDPR
        // value follows the gathered consent: behavioral only outside GDPR or with personalized
        // consent. COPPA is fixed.
        boolean behavioral = Boolean.FALSE.equals(ConsentDataReader.isGDPRApplicable(activity))
                || ConsentDataReader.hasPersonalizedConsent(ConsentDataReader.getConsents(activity), ConsentDataReader.getLegitimateInterests(activity));
        // A missing gdprApplies (null) does not count as outside GDPR, so without personalized
        // consent the model is NON_BEHAVIORAL.
        com.chartboost.sdk.privacy.model.GDPR gdprModel = new com.chartboost.sdk.privacy.model.GDPR(behavioral ? com.chartboost.sdk.privacy.model.GDPR.GDPR_CONSENT.BEHAVIORAL : com.chartboost.sdk.privacy.model.GDPR.GDPR_CONSENT.NON_BEHAVIORAL);
        com.chartboost.sdk.privacy.model.COPPA coppaModel = new com.chartboost.sdk.privacy.model.COPPA(false);
        Chartboost.addDataUseConsent(activity, gdprModel);
        Chartboost.addDataUseConsent(activity, coppaModel);

        AppUtils.logDebug("[AdsInit] Admob post init: Admob MobileAds initialization complete.");
        AppUtils.logDebug("[AdsInit] Adapter statuses: " + adapterStatusesToString(initializationStatus));
    }

    /**
     * Only keys that are present and valid change the settings; a null map, a missing key or an
     * unparsable value keeps the previous setting. Both settings are read when consent is
     * evaluated, so an update that arrives after that evaluation only affects later ones.
     */
    public static void updateServerSettings(HashMap<String, String> serverSettings) {
        if (serverSettings == null) {
            AppUtils.logError("[AdsInit] updateServerSettings: serverSettings is null. Check server response.");
            return;
        }

        String jhrsVal = serverSettings.get("jhrs");
        if (jhrsVal != null) {
            try {
                // Any integer is accepted, including negatives.
                AdConsentManager.hoursUntilGoingJoker = Integer.parseInt(jhrsVal);
                AppUtils.logDebug("[AdsInit] updateServerSettings: Updated to new hoursUntilGoingJoker value from server: " + hoursUntilGoingJoker);
            } catch (NumberFormatException e) {
                AppUtils.logError("AdNetworkInitializationManager.updateServerSettings: Could not parse jhrs value from server: '" + jhrsVal + ". Check 'conset' key in server response!");
            }
        } else {
            AppUtils.logWarning("[AdsInit] updateServerSettings: serverSettings doesn't contain jhrs key (for hoursUntilGoingJoker). Check server response.");
        }

        String npaokVal = serverSettings.get("npaok");
        if (npaokVal != null) {
            // Only the exact string "1" enables non-personalized mode; "0", "true" or an empty
            // string all set it to false.
            AdConsentManager.nonPersonalizedAllowed = npaokVal.equals("1");
            AppUtils.logDebug("[AdsInit] updateServerSettings: Updated to new nonPersonalizedModeIsAllowable value from server: " + AdConsentManager.nonPersonalizedAllowed);
        } else {
            AppUtils.logWarning("[AdsInit] updateServerSettings: serverSettings doesn't contain npaok key (for nonPersonalizedModeIsAllowable). Check server response.");
        }
    }

}
