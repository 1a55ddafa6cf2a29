package com.google.android.ump;

/**
 * Stand-in for Google's User Messaging Platform FormError (the SDK is not served here): a code
 * and a message.
 */
public final class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
