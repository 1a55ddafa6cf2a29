package com.lorlalor.radyokulesi.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.model.Station;

/**
 * Class that receives our widget actions. Receives button event actions such as "play/pause"
 * from the app widget, and calls the appropriate PlayingManager functions associated with those
 * button events.
 *
 * Media button actions from other sources (e.g. Android Auto or other media browsers) are
 * also passed through {@link #handleMediaAction} to be handled by PlayingManager.
 */
public class WidgetActionReceiver extends BroadcastReceiver {

    /**
     * @return true if a random seek was finished.
     */
    private static boolean finishRandomSeekIfActive() {
        // Finish an active random seek:
        if (PlayingManager.isRandomSeekActive()) {
            // While a random seek is active, a play, pause or stop press only ends it and does
            // nothing else.
            PlayingManager.finishRandomSeek();
            return true;
        }
        return false;
    }

    /**
     * Handles the notification intents that are received here, regardless of their source type
     * (e.g. widget, or our mediabutton receiver, see class docs.)
     * @param context   usually optional, but required for some operations, for such as
     *                  getting the preferences for fav/unfav actions
     * @param action    one of the PLAYER_WIDGET_BUTTON_EVENT_* action strings.
     */
    public static void handleMediaAction(Context context, PlayerService.MediaButtonIntentReceiver.ButtonSource buttonSource, String action) {
        AppUtils.logDebug("didReceiveMediaAction: " + action + "(Source: " + buttonSource + " context: " + context + ")");
        // Unknown actions throw an AssertionError, so every action sent here needs a case. PLAY
        // and STOP are not in registerActions, so they only arrive through direct
        // handleMediaAction calls.
        switch (action) {
            case "PLAYER_WIDGET_BUTTON_EVENT_PLAY_PAUSE": {
                // The press that finishes the random seek is used up by it and does not also toggle
                // playback.
                if (finishRandomSeekIfActive()) {
                    return;
                }
                if (PlayingManager.getCurrentStation() != null) {
                    if (PlayingManager.isPlaying()) {
                        PlayingManager.stopPlaying();
                    } else {
                        PlayingManager.beginPlayingCurrentStation(false);
                    }
                } else {
                    // No station is set in PlayingManager, so the most recent station is
                    // retrieved and played.
                    PlayingManager.retrieveAndBeginPlayingMostRecentStation(context, "WidgetActionReceiver.didReceiveMediaAction(PLAY_PAUSE)");
                }
                break;
            }
            // Unlike PLAY_PAUSE, this never stops playback; pressing it while playing does
            // nothing.
            case "PLAYER_WIDGET_BUTTON_EVENT_PLAY": {
                if (finishRandomSeekIfActive()) {
                    return;
                }
                if (PlayingManager.getCurrentStation() != null) {
                    if (!PlayingManager.isPlaying())
                        PlayingManager.beginPlayingCurrentStation(false);
                } else {
                    PlayingManager.retrieveAndBeginPlayingMostRecentStation(context, "WidgetActionReceiver.didReceiveMediaAction(PLAY)");
                    // Same as the handling of PLAYER_WIDGET_BUTTON_EVENT_PLAY_PAUSE.
                }
                break;
            }
            case "PLAYER_WIDGET_BUTTON_EVENT_STOP": {
                if (finishRandomSeekIfActive()) {
                    return;
                }
                // With no current station, STOP does nothing.
                if (PlayingManager.getCurrentStation() != null) {
                    if (PlayingManager.isPlaying()) {
                        PlayingManager.stopPlaying();
                    }
                }
                break;
            }
            case "PLAYER_WIDGET_BUTTON_EVENT_QUIT": {
                // The result is ignored: QUIT always quits the player service, whether or not a
                // random seek was finished.
                finishRandomSeekIfActive();
                PlayingManager.quitActivePlayerService();
                break;
            }
            case "PLAYER_WIDGET_BUTTON_EVENT_FAV_UNFAV": {
                // The favorites are read and written through the context, so this action cannot
                // run without one.
                if (context == null) {
                    AppUtils.logError("didReceiveMediaAction called with null context, " +
                            "and an action that requires a non-null context! " +
                            "Check code.");
                    return;
                }
                // Get the current station from the playing manager.
                Station currentStation = PlayingManager.getCurrentStation();
                if (currentStation != null) {
                    // Need to check this because we can be in a situation without the use of a
                    // mainActivity, e.g. alarm.
                    if (DataManager.getStations() == null) {
                        // Without loaded station data the toggle is skipped, even though a current
                        // station exists.
                        AppUtils.logWarning("Stationis in DataManager not found while trying to fav/unfav station from notification." +
                                "Probably no mainActivity is in place (station might be set in response to alarm)");
                        return;
                    }
                    int stationId = currentStation.getId();
                    // Toggles, so two presses in a row leave the favorite state unchanged.
                    if (!LocalDataManager.isFavorite(context, stationId)) {
                        // Station is not a favorite, fav it.
                        LocalDataManager.addFavorite(context, stationId);
                    } else {
                        // Station is a favorite, unfav it.
                        LocalDataManager.removeFavorite(context, stationId);
                    }
                }
                break;
            }
            case "PLAYER_WIDGET_BUTTON_EVENT_REWIND":
            case "PLAYER_WIDGET_BUTTON_EVENT_FORWARD": {
                //skip to previous or next station
                finishRandomSeekIfActive();
                // Autoplay is decided before the station changes, because setStation changes the
                // state read here. The new station plays if we were playing, were in ERROR, or had
                // no station at all.
                Station station;

                // Whether the next will actually result in a playback start. Depends on the
                // previous state (e.g. if we were playing and the user changed the radio station
                // through this icon, we continue playing the next station.)
                boolean next_will_autoplay = PlayingManager.isPlaying() || PlayingManager.getState() == PlayingManager.PlayerState.ERROR || (PlayingManager.getCurrentStation() == null);
                AppUtils.logDebug("didReceiveMediaAction: The next/prev will autoplay: " + next_will_autoplay);
                // Only the AndroidAutoOrOtherMediaBrowser source sets this flag; widget broadcasts
                // arrive as Other.
                boolean fromBrowser = (buttonSource == PlayerService.MediaButtonIntentReceiver.ButtonSource.AndroidAutoOrOtherMediaBrowser);
                if (action.equals("PLAYER_WIDGET_BUTTON_EVENT_REWIND")) {
                    station = PlayingManager.getPreviousStation(fromBrowser);
                } else {
                    station = PlayingManager.getNextStation(fromBrowser);
                }
                if (station != null) {
                    PlayingManager.setStation(station, next_will_autoplay, false);
                } else {
                    //should never happen
                    AppUtils.logWarning("didReceiveMediaAction: next or previous station could not be found");
                }
                break;
            }
            default:
                throw new AssertionError("Wrong button event type");
        }
    }

    /**
     * Registers only the widget actions listed here; each one must have a case in
     * handleMediaAction, or it throws.
     */
    public void registerActions(Context context) {
        String[] actions = new String[]{
                "PLAYER_WIDGET_BUTTON_EVENT_REWIND",
                "PLAYER_WIDGET_BUTTON_EVENT_PLAY_PAUSE",
                "PLAYER_WIDGET_BUTTON_EVENT_FORWARD",
                "PLAYER_WIDGET_BUTTON_EVENT_FAV_UNFAV",
                "PLAYER_WIDGET_BUTTON_EVENT_QUIT"
        };
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // Since API 33, we need to supply an exported flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Not exported, so other apps cannot send these actions to this receiver on API 33 and
            // above.
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A switch on a null String throws a NullPointerException, so intents without an action
        // are dropped here.
        if (action != null) {
            AppUtils.logDebug("Got widget action: " + action);
            handleMediaAction(context, PlayerService.MediaButtonIntentReceiver.ButtonSource.Other, action);
        }
    }

}
