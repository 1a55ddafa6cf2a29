package com.chartboost.sdk;

import android.content.Context;

import com.chartboost.sdk.privacy.model.DataUseConsent;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Chartboost SDK's entry point (not served here): it keeps the data-use
 * consents it is given, the latest one per privacy standard.
 */
public final class Chartboost {
    private static final Map<String, DataUseConsent> dataUseConsents = new HashMap<>();

    private Chartboost() {
    }

    public static synchronized void addDataUseConsent(Context context, DataUseConsent dataUseConsent) {
        dataUseConsents.put(dataUseConsent.getPrivacyStandard(), dataUseConsent);
    }
}
