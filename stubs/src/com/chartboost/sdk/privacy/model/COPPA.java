package com.chartboost.sdk.privacy.model;

/**
 * Stand-in for the Chartboost SDK's COPPA consent (not served here): whether the app is
 * directed at children.
 */
public final class COPPA extends DataUseConsent {
    public COPPA(boolean isChildDirected) {
        super("coppa", isChildDirected);
    }
}
