package com.chartboost.sdk.privacy.model;

/**
 * Stand-in for the Chartboost SDK's DataUseConsent (not served here): a consent value under its
 * privacy standard.
 */
public abstract class DataUseConsent {
    private final String privacyStandard;
    private final Object consent;

    protected DataUseConsent(String privacyStandard, Object consent) {
        this.privacyStandard = privacyStandard;
        this.consent = consent;
    }

    public String getPrivacyStandard() {
        return privacyStandard;
    }
}
