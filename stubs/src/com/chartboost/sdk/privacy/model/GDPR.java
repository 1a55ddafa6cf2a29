package com.chartboost.sdk.privacy.model;

/**
 * Stand-in for the Chartboost SDK's GDPR consent (not served here).
 */
public final class GDPR extends DataUseConsent {
    public GDPR(GDPR_CONSENT consent) {
        super("gdpr", consent);
    }

    public enum GDPR_CONSENT {
        BEHAVIORAL,
        NON_BEHAVIORAL
    }
}
