/*
 * Abstract base for playback backends. A subclass creates its player in initialize, which the
 * constructor runs before it stores the listener, and it reports start, title changes and errors
 * back through PlaybackListener. The assert helpers throw AssertionError when a call arrives in
 * the wrong lifecycle state.
 */
package com.lorlalor.radyokulesi.manager;

import android.content.Context;
import android.net.Uri;

abstract class PlaybackEngine {

    public interface PlaybackListener{
        void onPlaybackError(boolean recoverable);
        void onTitleChanged(String title);
        void onPlaybackStarted();
    }

    protected PlaybackListener listener;

    protected void assertPrepared(boolean expected, String action){
        // expected=true requires the prepared state, so a failure reads "Can't setVolume if not
        // prepared for playback."
        if (expected != isPrepared()) throw new AssertionError("Can't " + action + " if " + (expected ? "not" : "already") + " prepared for playback.");
    }

    protected void assertInitialized(boolean expected, String action){
        // Mirrors assertPrepared, e.g. expected=false while initialized gives "Can't X if already
        // initialized."
        if (expected != isInitialized()) throw new AssertionError("Can't " + action + " if " + (expected ? "not" : "already") + " initialized.");
    }

    abstract boolean beginPlaying(String uri);
    abstract void prepareForPlayback();
    abstract void cleanupAfterPlayback();
    abstract void setVolume(int value);
    abstract void stopPlaying();
    abstract void initialize(Context context);
    abstract void destroy();
    abstract boolean isInitialized();
    abstract boolean isPrepared();

    PlaybackEngine(Context context, PlaybackListener listener){
        initialize(context);
        this.listener = listener;
    }

    static Uri parseUri(String url){
        final Uri rv = Uri.parse(url);
        // Turns a null parse result into an IllegalArgumentException naming the input.
        if (rv == null) throw new IllegalArgumentException("Uri.parse returned null for " + url);
        return rv;
    }

}
