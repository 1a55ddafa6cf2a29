/*
 * Carries a string message posted on the default EventBus, which subscribers read through
 * getMessage.
 */
package com.lorlalor.radyokulesi.manager;

import org.greenrobot.eventbus.EventBus;

public class MessageEvent {
    String message;

    public MessageEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public static void post(String message, Object extraData) {
        // extraData is not used yet.
        EventBus.getDefault().post(new MessageEvent(message));
    }
}
