package com.google.android.gms.ads.initialization;

/**
 * Stand-in for Google Mobile Ads' AdapterStatus (the SDK is not served here): the state of one
 * mediation adapter. The stand-in has no adapters, so it reports none.
 */
public interface AdapterStatus {
    State getInitializationState();

    String getDescription();

    enum State {
        NOT_READY,
        READY
    }
}
