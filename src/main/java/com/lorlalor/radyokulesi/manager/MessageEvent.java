package com.lorlalor.radyokulesi.manager;

import h5.c_2;

public class MessageEvent {
    String message;

    public MessageEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /**
     * extraData is dropped; only the message string is posted.
     */
    public static void post(String message, Object extraData) {
        // extraData is not used yet.
        c_2.c().l(new MessageEvent(message));
    }
}
