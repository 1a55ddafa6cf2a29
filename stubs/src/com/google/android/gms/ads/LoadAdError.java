package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' LoadAdError (the SDK is not served here): why an ad did not
 * load. The stand-ins only report no fill.
 */
public final class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }

    /** What every load ends in here: there is no ad service to fill the request. */
    public static LoadAdError noFill() {
        return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.");
    }
}
