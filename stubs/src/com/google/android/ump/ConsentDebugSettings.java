package com.google.android.ump;

/**
 * Stand-in for Google's User Messaging Platform ConsentDebugSettings (the SDK is not served
 * here). The code only passes null, meaning no debug settings, so it has no members.
 */
public final class ConsentDebugSettings {
    private ConsentDebugSettings() {
    }
}
