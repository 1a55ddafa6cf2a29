/*
 * Keeps the app's playback state in static fields shared by the UI, PlayerService and
 * RandomSeeker: the current station, player state, stream metadata, active service and any random
 * seek. setStation swaps the station, posts EVENT_STATION_CHANGED and saves it as last played,
 * then optionally calls beginPlayingCurrentStation. That call starts PlayerService in the
 * foreground when none is registered, or reuses the registered one. The service side reports back
 * through setActivePlayerService, setState and setCurrentMetadata, and the last two post message
 * events for listeners. Next and previous stations are found by wrapping around whichever list
 * resolveStationList or the fallbacks supply.
 */
package com.lorlalor.radyokulesi.manager;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.RKMediaBrowserService;
import com.lorlalor.radyokulesi.model.Station;

import java.util.ArrayList;

public class PlayingManager {

    public enum PlayerState {
        STOPPED,
        LOADING,
        PLAYING,
        ERROR
    }

    /**
     * Changed only through setState, which skips unchanged values and posts
     * EVENT_PLAYING_STATE_CHANGED.
     */
    static PlayerState state = PlayerState.STOPPED;

    /**
     * Compared by reference in setStation, so an equal but distinct Station object counts as a
     * change.
     */
    static Station currentStation;

    static ArrayList<Station> stationList; //A default station list in case there is no active station list for RKMediaBrowserService.

    /**
     * Registered through setActivePlayerService; while null, playback starts a new foreground
     * service and stop requests only log a warning.
     */
    private static PlayerService activePlayerService;

    private static boolean interstitialsAllowed; //Must be set false when playback is not triggered by the user, but for example by pressing some media button or an Android Auto interaction.

    /**
     * Reset to false on every station change and set by markVeryHighBitrateNoticeShown, so the
     * warning shows once per selected station.
     */
    private static boolean veryHighBitrateNoticeShown = false;

    private static Intent playerIntent;

    /**
     * Cleared on station change and whenever the state leaves PLAYING, so getStateLabel then falls
     * back to a state string.
     */
    private static String currentMetadata;

    /**
     * Replaced through setRandomSeek, which stops the previous seeker first.
     */
    private static RandomSeeker randomSeek;

    private static boolean adShowing;

    /**
     * Only selects the station; beginPlayback is false, so the allowsInterstitial argument goes
     * unused and interstitialsAllowed keeps its last value.
     */
    public static void playStation(Station station) {
        setStation(station, false, false);
    }

    /**
     * The station must be non-null because it is dereferenced for logging. Reselecting the same
     * object skips the change event, the service notification and saving, but playback still
     * begins when beginPlayback is true.
     */
    public static void setStation(Station station, boolean beginPlayback, boolean allowsInterstitial) {

        AppUtils.logDebug("Set new station: " + station.getName() + " (#" + station.getId() + ") " + station.getUrl());

        if (currentStation != station) {
            currentMetadata = null; // clean up the old, if there is any.

            currentStation = station;
            veryHighBitrateNoticeShown = false;

            MessageEvent.post("EVENT_STATION_CHANGED", PlayingManager.class);

            if (activePlayerService != null && !beginPlayback) {
                //Making sure PlayerService is aware of station-change. (To update the notification, etc)
                //This must only happen if we are not about to tell PlayerService to play a station.
                activePlayerService.onStationChanged();
            }

            // When getAppContext returns null the station is not persisted and only a warning is
            // logged.
            Context context = RKApplication.getAppContext();

            if (context != null) {
                LocalDataManager.saveLastPlayedStation(context, currentStation);
            } else {
                AppUtils.logWarning("Couldn't save last played station because there is no sharedContext set. Probably MainActivity is not created yet. (e.g. Playing in response to an alarm while app is not running)");
            }

        }

        if (beginPlayback) {
            beginPlayingCurrentStation(allowsInterstitial);
        }
    }

    /**
     * Builds the PlayerService intent and starts it as a foreground service; the extra asks the
     * new service to begin playing at once.
     */
    private static void startPlayerService(boolean mustStartPlayingImmediately) {
        AppUtils.logDebug("PlayingManager:startPlayerService");
        Context context = RKApplication.getAppContext();

        playerIntent = new Intent(context, PlayerService.class);

        if (mustStartPlayingImmediately) {
            playerIntent.putExtra("IntentExtraMustStartPlayingImmediately", true);
        }

        ContextCompat.startForegroundService(context, playerIntent);
    }

    /**
     * Delegates to the registered service; with none registered the call only logs.
     */
    public static void stopPlaying() {

        if (activePlayerService != null) {
            activePlayerService.stopPlaying();
        } else {
            AppUtils.logWarning("WEIRD: PlayingManager stopPlaying called but there is no activePlayerService");
        }
    }

    /**
     * Silently dropped when no service is registered.
     */
    protected static void sendMessageToService(String msg) {
        if (activePlayerService != null) {
            activePlayerService.updateForeground(msg);
        }
    }

    /**
     * Stores the interstitial permission for this play order, then throws AssertionError if no
     * station is set; otherwise it starts a new service or tells the registered one to play, and
     * logs a Play analytics event either way.
     */
    public static void beginPlayingCurrentStation(boolean allowsPlayInterstitials) {
        interstitialsAllowed = allowsPlayInterstitials;
        AppUtils.logDebug("Trigr: allows -- " + interstitialsAllowed);

        if (currentStation == null) {
            throw new AssertionError("Called beginPlayingCurrentStation but " + "no station was set.");
        }

        if (activePlayerService == null) {
            AppUtils.logDebug("No PlayerService found. Starting anew...");
            startPlayerService(true);
        } else {
            AppUtils.logDebug("Reusing existing PlayerService for playback.");
            activePlayerService.startPlayingCurrentStation();
        }

        SessionManager.logAnalyticsEvent("Play", currentStation.getName(), null);
    }

    /**
     * The high-bitrate warning is due only for a very-high-bitrate station whose notice is not
     * yet shown, and never during a random seek.
     */
    public static boolean shouldShowHighBitrateWarning() {
        return currentStation != null
                && currentStation.isFlaggedVeryHighBitrate()
                && !veryHighBitrateNoticeShown
                && !isRandomSeekActive();
    }

    /**
     * Reports the flag stored by the latest beginPlayingCurrentStation; the log line is emitted on
     * each false read.
     */
    public static boolean isInterstitialsAllowed() {
        if (!interstitialsAllowed) {
            AppUtils.logDebug("This play order does not allow interstitials (bc it was started via remote buttons, etc).");
        }

        return interstitialsAllowed;
    }

    /**
     * Returns the media browser's active list when requested and available, otherwise the list
     * from setStationList; the result can still be null, which findAdjacentStation handles.
     */
    private static ArrayList<Station> resolveStationList(boolean useExtendedStationList) {
        ArrayList<Station> currentStationListToBrowse = null;

        if (useExtendedStationList) {
            currentStationListToBrowse = RKMediaBrowserService.getActiveStations();
        }

        if (currentStationListToBrowse == null) {
            currentStationListToBrowse = stationList;
        }

        return currentStationListToBrowse;
    }

    /**
     * Stops without playing the fallback station and drops the reference, so isRandomSeekActive
     * becomes false.
     */
    static void finishRandomSeek() {
        AppUtils.logWarning("PlayingManager ordered to finish random seek. (Probably due to media button press)");

        if (isRandomSeekActive()) {
            randomSeek.stop(false);
            randomSeek = null;
        }
    }

    public static ArrayList<Station> getStationList() {
        return stationList;
    }

    /**
     * Maps a state to display text; PLAYING prefers the current stream metadata, and ERROR
     * distinguishes an offline device from an unavailable stream.
     */
    public static String getStateLabel(Context context, PlayerState state) {
        switch (state) {
            case STOPPED:
                return context.getString(R.string.player_state_stopped);

            case LOADING:
                return context.getString(R.string.player_state_loading);

            case PLAYING:
                if (currentMetadata != null) {
                    return currentMetadata;
                } else {
                    return context.getString(R.string.player_state_playing);
                }

            case ERROR:
                if (AppUtils.isNetworkConnected(context)) {
                    return context.getString(R.string.player_state_unavailable);
                } else {
                    return context.getString(R.string.player_state_internet_missing);
                }

            default:
                throw new AssertionError("invalid state " + state);
        }
    }

    public static String getCurrentMetadata() {
        return currentMetadata;
    }

    /**
     * Returns the next or previous on list.
     * <p>
     * Looks for the list in this order:<br>
     * 1. RKMediaBrowserService list if extended station list is set to true.<br>
     * 2. The list that has been last supplied to PlayingManager.setStationList()<br>
     * 3. The user's favorite list, or else the whole standard stations list (essentially a fallback, just in case)
     *
     * @param usesExtendedStationList true if the list should use RKMediaBrowserService's list,
     *                                false if should use the list last supplied to
     *                                setStationList().
     * @param goPrevious              true for the previous station, false for the next one.
     * @return The Station object
     */
    private static Station findAdjacentStation(boolean usesExtendedStationList,
                                               boolean goPrevious) {
        // This local shadows the static field with the same value, read through the getter.
        final Station currentStation = PlayingManager.getCurrentStation();

        AppUtils.logDebug(
                "[NextPrev] getNextPrev start: For currentStation: " + currentStation
                        + " (useMediaBrowserList: " + usesExtendedStationList + ")");

        ArrayList<Station> currentStationListToBrowse =
                resolveStationList(usesExtendedStationList);


        if (currentStationListToBrowse == null) {
            AppUtils.logWarning(
                    "[NextPrev] getNextPrev: there is no currentStationListToBrowse. Probably " +
                            "no mainActivity is in place. Trying to use a fallback list if the " +
                            "station data is ready...");

            // This is a fallback in case there is no currentStationListToBrowse set, probably
            // because no activity is running.
            if (!DataManager.hasStations()) {
                AppUtils.logWarning(
                        "[NextPrev] getNextPrev: Station data is not ready yet. Returning null.");
                return null;
            }

            // if there is a saved user-created favorite list try using it as the fallback.
            currentStationListToBrowse = LocalDataManager.getFavoriteStations();

            // An empty favorites list is treated the same as no list.
            if (currentStationListToBrowse != null && currentStationListToBrowse.size() > 0) {
                AppUtils.logWarning(
                        "[NextPrev] getNextPrev: Using the user favorite list (" + currentStationListToBrowse + ") as the fallback.");
            } else {
                AppUtils.logWarning(
                        "[NextPrev] getNextPrev: No favorite list found. Using all stations as " +
                                "the fallback.");
                currentStationListToBrowse = DataManager.getStations();
            }
        }

        // A null current station starts from index 0 as if it were present, so next yields index 1
        // and previous the last entry; a negative index means the station is not in the list.
        int currIndex =
                (currentStation == null) ? 0 : currentStation.findIndexInList(currentStationListToBrowse);
        boolean currentStationHasBeenRemoved = false;
        if (currIndex < 0) {
            // If it is not in the list (e.g. removed from favorites)
            // Handle the case in the else block.
            currIndex = 0;
            currentStationHasBeenRemoved = true;
        }

        int nextIndex;
        int stationListSize = currentStationListToBrowse.size();

        // Worked example for a list of 5: current at 4 goes next to 0 by wrap-around, current at 0
        // goes previous to 4; a station missing from the list goes next to 0 and previous to 4.
        if (currentStationHasBeenRemoved) {
            nextIndex = goPrevious ? stationListSize - 1 : 0;
        } else {
            if (goPrevious) {
                nextIndex = currIndex - 1;
                if (nextIndex < 0) {
                    nextIndex = stationListSize - 1;
                }
            } else {
                nextIndex = currIndex + 1;
                if (nextIndex >= stationListSize) {
                    nextIndex = 0;
                }
            }
        }

        Station adjacent;

        // An empty list makes every branch above produce index 0 or -1, both out of range, so the
        // exception is recorded to Crashlytics and null is returned.
        try {
            adjacent = currentStationListToBrowse.get(nextIndex);
        } catch (IndexOutOfBoundsException e) {
            adjacent = null;
            AppUtils.logError("[NextPrev] INDEX NOT FOUND " + nextIndex + " stationList size: " + currentStationListToBrowse.size() + " (current station: " + currentStation + "). Returning null.");
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return adjacent;
    }

    public static Station getNextStation(boolean isExtended) {
        return findAdjacentStation(isExtended, false);
    }

    public static Station getPreviousStation(boolean isExtended) {
        return findAdjacentStation(isExtended, true);
    }

    public static RandomSeeker getRandomSeek() {
        return randomSeek;
    }

    public static PlayerState getState() {
        return state;
    }

    public static Station getCurrentStation() {
        return currentStation;
    }

    /**
     * LOADING counts as playing, so callers treat a buffering stream as active.
     */
    public static boolean isPlaying() {
        return state == PlayerState.PLAYING || state == PlayerState.LOADING;
    }

    /**
     * True between pauseForInterstitial and resumeAfterInterstitial.
     */
    public static boolean isAdShowing() {
        return adShowing;
    }

    /**
     * True only while a seeker exists, is not stopped and has a timeout pending; see
     * RandomSeeker.isActive.
     */
    public static boolean isRandomSeekActive() {
        return randomSeek != null && randomSeek.isActive();
    }

    /**
     * Restarts only when playback is not already running, and passes false so
     * isInterstitialsAllowed reports false for the resumed play.
     */
    public static void resumeAfterInterstitial() {
        adShowing = false;
        if (!isPlaying()) {
            AppUtils.logDebug("Interstitial: is DISMISSED: Resuming play.");
            beginPlayingCurrentStation(false);
        }
    }

    /**
     * Sets the flag first, then stops through the service; with no registered service the stop
     * only logs, but the flag stays set until resumeAfterInterstitial.
     */
    public static void pauseForInterstitial() {
        AppUtils.logDebug("Interstitial: is ON: Pausing play.");
        adShowing = true;
        stopPlaying();
    }

    /**
     * With no registered service this only logs a warning.
     */
    public static void quitActivePlayerService() {
        if (activePlayerService == null) {
            AppUtils.logWarning("quitActivePlayerService with no active service in place");
            return;
        }

        activePlayerService.quitService();
    }


    /**
     * Begins playing the last played station, that is loaded from saved preferences.
     *
     * @param context         If there is no static sharedContext available, use this context.
     * @param playerSignature This value will be sent with the analytics events.
     */
    public static void retrieveAndBeginPlayingMostRecentStation(Context context, final String playerSignature) {
        AppUtils.logDebug("PlayingManager.retrieveAndBeginPlayingMostRecentStationIfExists: Trying... (context=" + context + ", sender=" + playerSignature + ")");

        // Falls back to the application context; if that is also null it reports a soft failure
        // and returns.
        if (context == null) {
            context = RKApplication.getAppContext();

            if (context == null) {
                AppUtils.reportSoftFailure("retrieveAndBeginPlayingMostRecentStationIfExists was given no context, and there is no sharedContext set. Aborting.");
                return;
            }
        }

        Station station = LocalDataManager.getLastPlayedStation(context);

        if (station == null) {
            //There is nothing to do: there is no previously played station.
            AppUtils.logDebug("PlayingManager.retrieveAndBeginPlayingMostRecentStationIfExists: SETTING_KEY_LAST_PLAYED_STATION_OBJECT does not exist in settings. (Probably the app is recently updated to 2.7.0) No station to play. Safely aborting.");

            // The sender is sent as the string "null" when no signature was given.
            AppUtils.sendAnalyticsEvent(context, "EmptyPlay", new String[]{"Result", "Sender"}, new String[]{"Failed: NoLastPlayedStationObject", (playerSignature == null ? "null" : playerSignature)});

            return;
        }

        AppUtils.logDebug("PlayingManager.retrieveAndBeginPlayingMostRecentStationIfExists: Found last played station: " + station.getName() + " (#" + station.getId() + ") " + station.getUrl());

        // Begins playback at once without allowing interstitials.
        setStation(station, true, false);


        AppUtils.sendAnalyticsEvent(context, "EmptyPlay", new String[]{"Result", "Sender"}, new String[]{"Success", (playerSignature == null ? "null" : playerSignature)});
    }

    protected static void setActivePlayerService(PlayerService service) {
        activePlayerService = service;
    }

    /**
     * Keeps the caller's list by reference; it is the second choice after the media browser list
     * in findAdjacentStation.
     */
    public static void setStationList(ArrayList<Station> stationList) {
        PlayingManager.stationList = stationList;
    }

    public static void markVeryHighBitrateNoticeShown() {
        veryHighBitrateNoticeShown = true;
    }

    /**
     * Posts EVENT_METADATA_UPDATED even when the value is unchanged or null.
     */
    protected static void setCurrentMetadata(String currentMetadata) {
        PlayingManager.currentMetadata = currentMetadata;

        AppUtils.postMessageEvent("EVENT_METADATA_UPDATED");
    }

    /**
     * Stops the previous seeker without its fallback before replacing it; passing null just stops
     * the current one.
     */
    public static void setRandomSeek(RandomSeeker randomSeek) {
        // Stop any existing random seek
        if (PlayingManager.randomSeek != null) {
            PlayingManager.randomSeek.stop(false);
        }

        PlayingManager.randomSeek = randomSeek;
    }

    /**
     * Does nothing but log when the state is unchanged; any state other than PLAYING clears
     * metadata before the event is posted.
     */
    protected static void setState(PlayerState state) {

        if (state != PlayingManager.state) {

            AppUtils.logDebug("Setting PlayingManager state: " + state);

            PlayingManager.state = state;

            if (state != PlayerState.PLAYING) {
                currentMetadata = null;
            }

            MessageEvent.post("EVENT_PLAYING_STATE_CHANGED", PlayingManager.class);
        } else {
            AppUtils.logDebug("PlayingManager setState: was already in the same state (" + state + ")");
        }
    }

}
