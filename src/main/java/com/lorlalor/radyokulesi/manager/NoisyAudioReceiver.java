/*
 * Delivers the platform's audio-becoming-noisy broadcast to a single registered listener through a
 * lazily created shared instance. setNoisyReceiverRegistered always registers or unregisters that
 * shared instance, whichever object it is called on, so the listener must be set on getInstance()
 * for the callback to fire.
 */
package com.lorlalor.radyokulesi.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.lorlalor.radyokulesi.AppUtils;

import java.util.Objects;

/**
 * Small class for receiving the Android event AUDIO_BECOMING_NOISY and if so,
 * call the external listener.
 */
class NoisyAudioReceiver extends BroadcastReceiver {
    // Event listener interface
    public interface NoisyListener {
        void onBecomingNoisy();
    }

    private NoisyListener listener;

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static NoisyAudioReceiver instance = null;

    public static NoisyAudioReceiver getInstance() {
        if (instance == null) {
            instance = new NoisyAudioReceiver();
        }
        return instance;
    }

    /* package */ void setNoisyReceiverRegistered(Context context, boolean registered){
        // Uses the shared instance, so the receiver registered here is the same one that
        // getInstance returns to listener code.
        NoisyAudioReceiver receiver = NoisyAudioReceiver.getInstance();
        if (registered) {
            AppUtils.logDebug("Registering noisy event receiver...");
            context.registerReceiver(receiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } else {
            AppUtils.logDebug("Unregistering noisy event receiver...");
            // unregisterReceiver has no return value, and might throw an IllegalArgumentException
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                AppUtils.logError("Error while unregistering audioEventReceiver (probably wasn't registered in the first place). (Message: " + e.getMessage() + ")");
            }
        }
    }

    public void setListener(NoisyListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Other actions are ignored, and with no listener set the event is only logged.
        if (Objects.equals(action, AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            AppUtils.logDebug("Got AUDIO_BECOMING_NOISY Event.");
            if (listener != null) {
                listener.onBecomingNoisy();
            }
        }
    }

}
