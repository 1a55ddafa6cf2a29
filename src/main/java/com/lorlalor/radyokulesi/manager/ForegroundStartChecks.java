package com.lorlalor.radyokulesi.manager;

import android.app.ForegroundServiceStartNotAllowedException;

public final class ForegroundStartChecks {

    // Whether the given object is a ForegroundServiceStartNotAllowedException (API 31+).
    public static boolean isForegroundStartNotAllowed(Object throwable) {
        // Any argument is accepted; null yields false.
        return (throwable instanceof ForegroundServiceStartNotAllowedException);
    }
}
