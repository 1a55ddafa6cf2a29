/*
 * Keeps one process-wide MediaSessionCompat that several owner classes share. acquireToken records
 * the caller in activeOwners, builds the session on first need and returns its token. releaseOwner
 * tears the session down once no owner is left. The session callback turns transport controls and
 * media-button intents into widget action strings for
 * PlayerService.MediaButtonIntentReceiver.sendWidgetAction, and turns play-from-id and
 * play-from-search requests into PlayingManager calls. The package-private setters push active
 * state, metadata and playback state into the current session and only log an error when there is
 * none, so they take effect only between an acquire and the final release.
 */
package com.lorlalor.radyokulesi.manager;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.RKMediaBrowserService;
import com.lorlalor.radyokulesi.model.Station;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import me.xdrop.fuzzywuzzy.model.BoundExtractedResult;

public class MediaSessionManager {

    /**
     * Null until the first acquireToken and again after the last owner is released; every other
     * method checks it before use.
     */
    private static MediaSessionCompat mediaSession = null;
    /**
     * Owners are tracked by class, not by instance, so two acquires from the same class count once
     * and a single release from that class removes it.
     */
    private static final Set<Class<?>> activeOwners = new HashSet<>();

    public static MediaSessionCompat.Token acquireToken(final Context context, Class<?> ownerClass) {

        // The owner is registered before the null check, so the call that creates the session is
        // counted like any later one.
        activeOwners.add(ownerClass);

        AppUtils.logInfo("[MediaSession](Lifecycle): getMediaSession called by "+ownerClass.getSimpleName()+" mediaSessionActiveOwners: "+activeOwners);

        if (mediaSession == null){
            AppUtils.logDebug("[MediaSession](Lifecycle): MediaSessionCompat object was not in place. Instantiating...");

            //Media Session
            ComponentName mediaButtonComponentName = new ComponentName(context, PlayerService.MediaButtonIntentReceiver.class);
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setClass(context, PlayerService.MediaButtonIntentReceiver.class);
            // FLAG_IMMUTABLE exists only from API 23 (M), so older devices pass no flags at all.
            PendingIntent mediaButtonPendingIntent = PendingIntent.getBroadcast(context, 0, mediaButtonIntent,Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

            // The callback set next captures the context of this first call, so later acquires
            // made with other contexts keep using that one.
            mediaSession = new MediaSessionCompat(context, "RK_MEDIA_SESSION", mediaButtonComponentName, mediaButtonPendingIntent);
            mediaSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public void onSkipToPrevious() {
                    RKMediaBrowserService.logInfo("MediaSessionCallback.onSkipToPrevious");
                    // Previous maps to the REWIND action and next to FORWARD; these transport
                    // callbacks always report the AndroidAutoOrOtherMediaBrowser source, whoever
                    // owns the session.
                    PlayerService.MediaButtonIntentReceiver.sendWidgetAction(context, PlayerService.MediaButtonIntentReceiver.ButtonSource.AndroidAutoOrOtherMediaBrowser, "PLAYER_WIDGET_BUTTON_EVENT_REWIND");
                    super.onSkipToPrevious();
                }

                @Override
                public void onStop() {
                    RKMediaBrowserService.logInfo("MediaSession.Callback.onStop");
                    PlayerService.MediaButtonIntentReceiver.sendWidgetAction(context, PlayerService.MediaButtonIntentReceiver.ButtonSource.AndroidAutoOrOtherMediaBrowser, "PLAYER_WIDGET_BUTTON_EVENT_STOP");
                    super.onStop();
                }

                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                    AppUtils.logVerbose("[ButCont] Media button event captured by MediaSessionCompat.Callback.onMediaButtonEvent: "+mediaButtonEvent+" session:"+ mediaSession);
                    KeyEvent event;
                    // Only ACTION_MEDIA_BUTTON intents are mapped, and a recognized key is
                    // consumed by returning true, so super never handles it.
                    if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                        event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        String action = PlayerService.MediaButtonIntentReceiver.mapKeyEventToAction(event);
                        if(action != null){
                            // The source depends on ownership: while RKMediaBrowserService holds
                            // the session the button counts as Android Auto or another browser,
                            // otherwise as Other.
                            PlayerService.MediaButtonIntentReceiver.ButtonSource bs = isBrowserOwner()?PlayerService.MediaButtonIntentReceiver.ButtonSource.AndroidAutoOrOtherMediaBrowser : PlayerService.MediaButtonIntentReceiver.ButtonSource.Other;
                            PlayerService.MediaButtonIntentReceiver.sendWidgetAction(context, bs, action);
                            return true;
                        }else{
                            // event may be null here, and the log then prints a placeholder
                            // instead of calling getKeyCode.
                            AppUtils.logError("MediaSessionCompat.Callback.onMediaButtonEvent: Unrecognized Media Button event. Keycode was: "+(event!=null?event.getKeyCode():"<NULL EVENT WITH MEDIA SESSION OPEN>"));
                        }
                    }
                    // Unmapped keys and intents with other actions fall through to the library's
                    // default handling.
                    return super.onMediaButtonEvent(mediaButtonEvent);
                }

                // Sends the same STOP widget action as onStop().
                @Override
                public void onPause() {
                    RKMediaBrowserService.logInfo("MediaSession.Callback.onPause");
                    PlayerService.MediaButtonIntentReceiver.sendWidgetAction(context, PlayerService.MediaButtonIntentReceiver.ButtonSource.AndroidAutoOrOtherMediaBrowser, "PLAYER_WIDGET_BUTTON_EVENT_STOP");
                    super.onPause();
                }

                @Override
                public void onPlay() {
                    RKMediaBrowserService.logInfo("MediaSession.Callback.onPlay (or pause if the state was loading)");
                    // Play sends the PLAY_PAUSE toggle rather than a plain play action.
                    PlayerService.MediaButtonIntentReceiver.sendWidgetAction(context, PlayerService.MediaButtonIntentReceiver.ButtonSource.AndroidAutoOrOtherMediaBrowser, "PLAYER_WIDGET_BUTTON_EVENT_PLAY_PAUSE");
                    super.onPlay();
                }

                // mediaId must be a decimal station id. A non-numeric id or an unknown station is
                // only logged, and super.onPlayFromMediaId runs on every path, failures included.
                @Override
                public void onPlayFromMediaId(String mediaId, Bundle extras) {
                    try {
                        // Example: mediaId "42" looks up station 42; "abc" throws
                        // NumberFormatException and goes straight to the catch.
                        Station station = DataManager.getStationById(Integer.parseInt(mediaId));
                        if (station != null) {
                            AppUtils.logDebug("[MediaBrowserService][NextPrev] MediaSession.Callback.onPlayFromMediaId: called with mediaId: " + mediaId + ", station found is: " + station + " extras: " + extras + ")");
                            // The browser service gets the id and extras before PlayingManager
                            // switches to the station.
                            RKMediaBrowserService.activateFromExtras(mediaId, extras);
                            PlayingManager.setStation(station, true, false);
                        } else {
                            AppUtils.logError("MediaSession.Callback.onPlayFromMediaId: called with mediaId: " + mediaId + ", BUT NO STATION COULD BE FOUND! (extras: " + extras + ")");
                        }
                    } catch (NumberFormatException nfe) {
                        AppUtils.logError("MediaSessionCompat.Callback.onPlayFromMediaId: WEIRD! mediaId could not be parsed to an integer: " + mediaId + " extras: " + extras);
                    }
                    super.onPlayFromMediaId(mediaId, extras);
                }

                @Override
                public void onPlayFromSearch(String query, Bundle extras) {
                    RKMediaBrowserService.logInfo("MediaSessionCallback.onPlayFromSearch:(query:"+query+") extras: "+extras);
                    String extraLogInfo = "";
                    if (query != null && !query.isEmpty()) {
                        // A query was given; take the best matching station.
                        ArrayList<BoundExtractedResult<Station>> results = DataManager.searchStations(query, 1, null);
                        // A null or empty result list leaves playback untouched and is only
                        // recorded as Queried-NoResults in the analytics event.
                        if(results != null && results.size()>0){
                            Station station = results.get(0).getReferent();
                            AppUtils.logDebug("MediaSessionCallback.onPlayFromSearch: found station based on query ("+query+"): "+station);
                            PlayingManager.setStation(station, true, false);
                            extraLogInfo = "Queried-FoundResults";
                        }else{
                            extraLogInfo = "Queried-NoResults";
                        }
                    }else {
                        extraLogInfo = "NoQuery-PlayMostRecentStation";
                        // No query; play the most recent station.
                        if (PlayingManager.getCurrentStation() != null) { // there's a current station. Play it.
                            // A current station that is already playing is left alone; a stopped
                            // one is restarted with beginPlayingCurrentStation(false).
                            if(!PlayingManager.isPlaying()){
                                PlayingManager.beginPlayingCurrentStation(false);
                            }
                        } else { // there's no current station. Look into the local data for previous stations.
                            PlayingManager.retrieveAndBeginPlayingMostRecentStation(context, "MediaSessionCallback.onPlayFromSearch with empty query (Android Auto/Other MediaBrowser)");
                        }
                    }
                    // One analytics event is sent on every path, with result holding one of the
                    // three labels set above; query may be null or empty here.
                    AppUtils.sendAnalyticsEvent(context, "External_Search", new String[]{"source", "query", "result"},
                            new String[]{"MediaSessionCallback.onPlayFromSearch", query, extraLogInfo});
                    super.onPlayFromSearch(query, extras);
                }

                @Override
                public void onSkipToNext() {
                    RKMediaBrowserService.logInfo("MediaSessionCallback.onSkipToNext");
                    PlayerService.MediaButtonIntentReceiver.sendWidgetAction(context, PlayerService.MediaButtonIntentReceiver.ButtonSource.AndroidAutoOrOtherMediaBrowser, "PLAYER_WIDGET_BUTTON_EVENT_FORWARD");
                    super.onSkipToNext();
                }
            });

            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
        }

        // When the session already exists, the context passed in is not used.
        return mediaSession.getSessionToken();
    }

    /**
     * True while RKMediaBrowserService holds the session; onMediaButtonEvent uses it to pick the
     * ButtonSource.
     */
    public static boolean isBrowserOwner(){
        return activeOwners.contains(RKMediaBrowserService.class);
    }

    /**
     * When the last owner leaves, setActive(false) and release() are called and the reference is dropped, so the
     * next acquireToken builds a new session with new callbacks. Releasing a class that never
     * acquired changes nothing. With no session, the owner set is not touched.
     */
    public static void releaseOwner(Class<?> ownerClass) {

        if (mediaSession != null) {
            activeOwners.remove(ownerClass);

            AppUtils.logInfo("[MediaSession](Lifecycle): " + ownerClass.getSimpleName() + " releasing ownership of MediaSession... (remaining mediaSessionActiveOwners:"+activeOwners+")");

            // The size is checked after removal. Example: with owners {A, B}, releasing A keeps
            // the session and releasing B then destroys it.
            if (activeOwners.size() == 0) {
                AppUtils.logDebug("[MediaSession](Lifecycle): MediaSession has no owners left! Destroying MediaSessionCompat...");
                // Deactivate, release and drop the reference in that order, so later setters log
                // an error instead of touching a released session.
                mediaSession.setActive(false);
                mediaSession.release();
                mediaSession = null;
            }
        }else{
            AppUtils.logWarning("[MediaSession](Lifecycle): releaseMediaSession called but there is not MediaSession in place!");
        }
    }

    /**
     * setActive is called only when isActive() differs from the requested value, so repeating the same value does
     * nothing here.
     */
    static void setActive(Context context, boolean active){
        if (mediaSession != null) {
            if (mediaSession.isActive() != active) {  //do this only if state changed
                mediaSession.setActive(active);
                AppUtils.logVerbose("[MediaSession]: setActive:"+active);
            }
        }else{
            AppUtils.logError("[MediaSession]: setActive:"+active+" called bu there is not MediaSession in place!");
        }
    }

    /**
     * The station name is published as the artist, and title and art are set only when nowPlaying
     * is non-null, so without track information no logo is sent either; a recycled bitmap is
     * skipped.
     */
    static void setMetadata(String stationName, String nowPlaying, Bitmap stationLogo) {
        if (mediaSession != null) {
            AppUtils.logVerbose("[MediaSession]: setMetadata:"+stationName+", "+nowPlaying);
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, stationName);
            if (nowPlaying != null) { //if we have track information
                builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, nowPlaying);
                if (!stationLogo.isRecycled())
                    builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, stationLogo);
            }
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1000);
            mediaSession.setMetadata(builder.build());
        }else{
            AppUtils.logError("[MediaSession]: setMetaData:"+stationName+" called bu there is not MediaSession in place!");
        }
    }

    static void setPlaybackState(boolean allowSkipping, PlayingManager.PlayerState playerState) {
        if (mediaSession != null) {
            AppUtils.logVerbose("[MediaSession]: setPlaybackState:"+playerState);
            PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
            int st;
            // LOADING maps to BUFFERING, PLAYING to PLAYING, ERROR to ERROR, and every other
            // PlayerState to STOPPED.
            switch(playerState){
                case LOADING:
                    st = PlaybackStateCompat.STATE_BUFFERING;
                    break;
                case PLAYING:
                    st = PlaybackStateCompat.STATE_PLAYING;
                    break;
                case ERROR:
                    st = PlaybackStateCompat.STATE_ERROR;
                    break;
                default:
                    st = PlaybackStateCompat.STATE_STOPPED;
            }

            // Position is reported as unknown and speed is 1 only while playing; for example
            // LOADING gives BUFFERING with speed 0.
            builder.setState(st, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, st==PlaybackStateCompat.STATE_PLAYING ? 1 : 0);
            // Without allowSkipping no actions are set, so controllers see no play, pause, skip,
            // media-id or search actions advertised for this state.
            if (allowSkipping) {
                builder.setActions(PlaybackStateCompat.ACTION_PAUSE
                                | PlaybackStateCompat.ACTION_PLAY
                                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                                | PlaybackStateCompat.ACTION_PLAY_PAUSE
                                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                                | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                );
            }
            mediaSession.setPlaybackState(builder.build());
        }else{
            AppUtils.logError("[MediaSession]: setPlaybackState:"+playerState+" called bu there is not MediaSession in place!");
        }
    }

}
