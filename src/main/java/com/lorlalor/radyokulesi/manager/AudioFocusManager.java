/*
 * Wraps Android audio focus for music playback in one shared instance. requestFocus creates a
 * single listener, asks AudioManager for focus and registers the media button receiver when the
 * request is granted. The system reports later focus changes through that listener to
 * handleFocusChange, which passes them to the AudioFocusCallback given to setCallback. On a
 * permanent loss it abandons focus and calls onFocusLost, while releaseFocus abandons focus
 * without notifying anyone. requestFocus must run before releaseFocus, because abandoning focus
 * needs the listener that the request creates.
 */
package com.lorlalor.radyokulesi.manager;

import android.content.Context;
import android.media.AudioManager;

import com.lorlalor.radyokulesi.AppUtils;

public class AudioFocusManager {
    /**
     * Created on the first getInstance call and shared by every caller after that.
     */
    private static AudioFocusManager instance;

    private AudioManager.OnAudioFocusChangeListener focusListener = null;

    private AudioFocusCallback callback;

    public static AudioFocusManager getInstance() {
        if (instance == null) {
            instance = new AudioFocusManager();
        }
        return instance;
    }

    /**
     * notifyFocusLost is true only on permanent loss, so onFocusLost fires only then; releaseFocus
     * passes false and notifies nobody.
     */
    private void abandonFocus(Context context, boolean notifyFocusLost) {
        // Focus can only be abandoned with the same listener that requested it, and that listener
        // exists only after requestFocus has run.
        if (focusListener == null)
            throw new AssertionError("onAudioFocusChangeListener must be set before audio focus operations.");

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            am.abandonAudioFocus(focusListener);
        }
        if (notifyFocusLost && callback != null ) {
            callback.onFocusLost();
        }
    }

    private void handleFocusChange(Context context, int focus) {
        AppUtils.logDebug("[AudioFocus] Got a focus change event " + focus + ".");
        // A transient loss is passed on as onTransientLoss unless the user's ducking-disabled
        // setting is on; in that case the callback hears nothing.
        if (focus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            boolean dontDuck = LocalDataManager.isDuckingDisabled(context);
            AppUtils.logDebug("[AudioFocus] AUDIOFOCUS_LOSS_TRANSIENT: (Will duck based on user setting:" + !dontDuck + ")");
            if (callback != null && !dontDuck) {
                callback.onTransientLoss();
            }
        } else if (focus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // This case is logged only, and playback is left unchanged.
            AppUtils.logDebug("[AudioFocus] AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK (noop)");
        } else if (focus == AudioManager.AUDIOFOCUS_GAIN) {
            AppUtils.logDebug("[AudioFocus] Audio Focus regained.");
            if (callback != null) {
                callback.onFocusRegained();
            }
        } else if (focus == AudioManager.AUDIOFOCUS_LOSS) {
            AppUtils.logDebug("[AudioFocus] AUDIOFOCUS_LOSS: Audio focus was lost to another app.");
            // A permanent loss abandons focus and, unlike releaseFocus, tells the callback through
            // onFocusLost.
            abandonFocus(context, true);
        }
    }

    public boolean requestFocus(final Context context) {
        if (focusListener == null) {
            // The listener is built once and keeps the context from this first call, so later
            // calls reuse it and focus events are handled with that first context.
            focusListener = (focus) -> handleFocusChange(context, focus);
        }

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The result stays FAILED when no AudioManager is available, so a missing service returns
        // false just like a denied request.
        int result = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        if (am != null) {
            result = am.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // The media button receiver is registered only once focus is granted; a denied request
            // logs the result code and registers nothing.
            PlayerService.MediaButtonIntentReceiver.registerMediaButtonReceiver(context);
            return true;
        }
        AppUtils.logError("Couldn't get Audio Focus! (Result was: " + result + ")");
        return false;
    }

    public void releaseFocus(final Context context) {
        abandonFocus(context, false);
    }

    public void setCallback(AudioFocusCallback callback) {
        this.callback = callback;
    }


    public interface AudioFocusCallback {
        void onTransientLoss();
        void onFocusRegained();
        void onFocusLost();
    }
}
