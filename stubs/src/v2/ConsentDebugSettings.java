package v2;

/**
 * Stand-in for Google's User Messaging Platform ConsentDebugSettings (the SDK is not served
 * here; the code imports it as package v2). The code only passes null, meaning no debug
 * settings, so it has no members.
 */
public final class ConsentDebugSettings {
    private ConsentDebugSettings() {
    }
}
