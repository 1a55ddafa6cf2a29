package annotation;

import com.google.android.gms.common.annotation.KeepForSdk;

/**
 * Marker interface, annotated so that it is kept for SDK use.
 */
@KeepForSdk
public interface SdkKeepMarker {
}
