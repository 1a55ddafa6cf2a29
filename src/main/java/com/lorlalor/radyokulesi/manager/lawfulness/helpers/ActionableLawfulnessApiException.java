/*
 * Wraps a Play services ApiException, keeping its message, cause and status code. toFailureAction
 * passes that code through LawfulnessFailureAction.fromStatusCode, which sorts codes into five
 * handling categories.
 */
package com.lorlalor.radyokulesi.manager.lawfulness.helpers;

import com.google.android.gms.common.api.ApiException;

public class ActionableLawfulnessApiException extends Exception {

    private final int statusCode;

    public ActionableLawfulnessApiException(ApiException apiException){
        super(apiException.getMessage(), apiException);
        // The status code is copied once at construction, so later calls never consult the wrapped
        // exception.
        statusCode = apiException.getStatusCode();
    }

    public enum LawfulnessFailureAction{
        RETRIABLE_BEFORE_FAILURE,

        MUST_SHOW_PLAY_STORE_WARNING,
        MUST_SHOW_PLAY_SERVICES_WARNING,
        BAD_APP,

        OUR_FUCKUP;

        // Maps an API status code to the action to take.
        public static LawfulnessFailureAction fromStatusCode(int errorCode){
            // Example: -6 gives MUST_SHOW_PLAY_SERVICES_WARNING; any code not listed, including
            // zero or positive ones, gives OUR_FUCKUP.
            switch (errorCode){
                case -100:
                case -19:
                case -18:
                case -12:
                case -8:
                case -3:
                    return RETRIABLE_BEFORE_FAILURE;

                case -15:
                case -6:
                    return MUST_SHOW_PLAY_SERVICES_WARNING;

                case -14:
                case -9:
                case -2:
                case -1:
                    return MUST_SHOW_PLAY_STORE_WARNING;

                case -7:
                case -5:
                    return BAD_APP;

                default:
                    return OUR_FUCKUP;
            }
        }
    }

    public LawfulnessFailureAction toFailureAction(){
        return LawfulnessFailureAction.fromStatusCode(statusCode);
    }

    public int getStatusCode() {
        return statusCode;
    }
}
