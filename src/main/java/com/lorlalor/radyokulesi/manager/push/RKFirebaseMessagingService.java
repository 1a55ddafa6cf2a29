/*
 * Receives Firebase Cloud Messaging callbacks. For each incoming message it logs the sender, any
 * data payload and any notification body, and it logs every refreshed registration token. Both
 * callbacks still call the base class after logging, so default handling is kept.
 */
package com.lorlalor.radyokulesi.manager.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorlalor.radyokulesi.AppUtils;

public class RKFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppUtils.logError("PUSHO RECEIVO -- " + remoteMessage);

        AppUtils.logWarning("From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            AppUtils.logWarning("Message data payload: " + remoteMessage.getData());
        }

        if (remoteMessage.getNotification() != null) {
            AppUtils.logWarning("Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Called last, so the base class gets the message only after it has been logged.
        super.onMessageReceived(remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        AppUtils.logWarning("Push token refreshed to " + token + ". ");

        super.onNewToken(token);
    }

}
