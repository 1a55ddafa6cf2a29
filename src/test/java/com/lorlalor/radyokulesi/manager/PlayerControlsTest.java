/*
 * Exercises the controls around PlayerService once a station is playing: audio focus changes,
 * noisy-audio broadcasts, media button intents and their key mapping, notification actions, media
 * session callbacks, wake and Wi-Fi locks, and task removal. Each test is wrapped in
 * PlaybackTest's freshProcess and quit, and uses its reflection helpers to read private player,
 * session and lock fields. Settings are written straight into the default SharedPreferences under
 * string-resource keys before the behaviour they control is triggered. playing launches
 * MainActivity and waits until the chosen station reaches PLAYING, which is the starting point of
 * most tests.
 */
package com.lorlalor.radyokulesi.manager;

import static com.lorlalor.radyokulesi.manager.PlaybackTest.field;
import static com.lorlalor.radyokulesi.manager.PlaybackTest.launch;
import static com.lorlalor.radyokulesi.manager.PlaybackTest.play;
import static com.lorlalor.radyokulesi.manager.PlaybackTest.service;
import static com.lorlalor.radyokulesi.manager.PlaybackTest.sessionImpl;
import static com.lorlalor.radyokulesi.manager.PlaybackTest.wifiLock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.preference.PreferenceManager;

import com.google.android.exoplayer2.ExoPlayer;
import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.RKMediaBrowserService;
import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.host.HostRunner;
import com.lorlalor.radyokulesi.model.Station;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** Audio focus, noisy audio, media buttons, notification actions, the media session, locks and quitting (issue 12, items 5-8). */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayerControlsTest {
    /**
     * The application context, used for system services, broadcasts and preferences.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        PlaybackTest.freshProcess();
    }

    @After
    public void tearDown() throws Exception {
        PlaybackTest.quit();
    }

    /** Transient loss mutes unless ducking is off, gain restores, a duckable loss is ignored, loss stops. */
    @Test
    public void audioFocusMutesRestoresAndStops() throws Exception {
        playing(2);
        // The listener from the last focus request, which the player made when it started playing.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(ctx.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Volume 0 mutes the player without stopping it.
        assertEquals(0f, volume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, volume(), 0f);
        // With this setting at "1", neither of the two losses below changes the volume.
        setting(R.string.debug_flag_2120_enabled, "1");
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(1f, volume(), 0f);
        assertEquals(PlayingManager.PlayerState.PLAYING, PlayingManager.getState());

        // A permanent loss stops playback and abandons focus with the same listener.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(PlayingManager.PlayerState.STOPPED, PlayingManager.getState());
        assertSame(focus, shadowOf(ctx.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void becomingNoisyStopsUnlessTheSettingIsOff() throws Exception {
        playing(2);
        // With the setting at its default, becoming noisy stops playback.
        ctx.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getState() == PlayingManager.PlayerState.STOPPED, 2000));

        // With the setting false, the next noisy broadcast is ignored.
        setting(R.string.debug_flag_2122_enabled, false);
        PlayingManager.beginPlayingCurrentStation(false);
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getState() == PlayingManager.PlayerState.PLAYING, 15000));
        ctx.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // Lets 300 ms pass for the broadcast to be handled before checking that nothing changed.
        HostRunner.runUntil(() -> false, 300);
        assertEquals(PlayingManager.PlayerState.PLAYING, PlayingManager.getState());
    }

    /** A headset button with no current station (e.g. after the app was gone) plays the last played one. */
    @Test
    public void mediaButtonsPlayTheLastStationStopAndSkip() throws Exception {
        launch();
        PlaybackTest.quit(); // the screen is gone
        // The station is saved before the reset, which clears only in-memory state, so it survives
        // as stored data would.
        LocalDataManager.saveLastPlayedStation(ctx, DataManager.getStationById(3));
        PlaybackTest.freshProcess();
        // Addressed explicitly to the receiver class, so the broadcast reaches it directly.
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(ctx, PlayerService.MediaButtonIntentReceiver.class);

        LocalDataManager.setMediaSessionRestartDisabled(ctx, true);
        ctx.sendBroadcast(button); // no key: a session restart request, which the server setting refuses
        HostRunner.runUntil(() -> false, 300);
        assertNull(PlayingManager.getCurrentStation());
        LocalDataManager.setMediaSessionRestartDisabled(ctx, false);
        // With restarts allowed, the same intent without a key plays the saved station 3.
        ctx.sendBroadcast(button);
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getState() == PlayingManager.PlayerState.PLAYING, 15000));
        assertEquals(3, PlayingManager.getCurrentStation().getId());

        // Pause maps to the stop action (see mediaKeysMapToWidgetActions), so playback ends in
        // STOPPED.
        ctx.sendBroadcast(key(button, KeyEvent.KEYCODE_MEDIA_PAUSE));
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getState() == PlayingManager.PlayerState.STOPPED, 2000));
        // Computed before the key is pressed, to compare with where the key moves.
        Station next = PlayingManager.getNextStation(false);
        ctx.sendBroadcast(key(button, KeyEvent.KEYCODE_MEDIA_NEXT)); // stopped: moves without playing
        HostRunner.runUntil(() -> false, 300);
        assertSame(next, PlayingManager.getCurrentStation());
        assertEquals(PlayingManager.PlayerState.STOPPED, PlayingManager.getState());
        // The headset hook is play/pause, so from STOPPED it starts playing.
        ctx.sendBroadcast(key(button, KeyEvent.KEYCODE_HEADSETHOOK));
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getState() == PlayingManager.PlayerState.PLAYING, 15000));
    }

    @Test
    public void mediaKeysMapToWidgetActions() {
        // Each row pairs a key code with the suffix of the expected action, or null where the key
        // maps to no action.
        Object[][] keys = {
                {KeyEvent.KEYCODE_HEADSETHOOK, "PLAY_PAUSE"}, {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "PLAY_PAUSE"},
                {KeyEvent.KEYCODE_MEDIA_STOP, "STOP"}, {KeyEvent.KEYCODE_MEDIA_PAUSE, "STOP"},
                {KeyEvent.KEYCODE_MEDIA_PREVIOUS, "REWIND"}, {KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD, "REWIND"},
                {KeyEvent.KEYCODE_MEDIA_REWIND, "REWIND"}, {KeyEvent.KEYCODE_CHANNEL_DOWN, "REWIND"},
                {KeyEvent.KEYCODE_MEDIA_NEXT, "FORWARD"}, {KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD, "FORWARD"},
                {KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, "FORWARD"}, {KeyEvent.KEYCODE_CHANNEL_UP, "FORWARD"},
                {KeyEvent.KEYCODE_MEDIA_PLAY, "PLAY"}, {KeyEvent.KEYCODE_BUTTON_START, "PLAY"},
                {KeyEvent.KEYCODE_VOLUME_UP, null}};
        for (Object[] k : keys) {
            String action = PlayerService.MediaButtonIntentReceiver.mapKeyEventToAction(new KeyEvent(KeyEvent.ACTION_DOWN, (int) k[0]));
            // The key's name is the assertion message, so a failure names the row.
            assertEquals(KeyEvent.keyCodeToString((int) k[0]), k[1] == null ? null : "PLAYER_WIDGET_BUTTON_EVENT_" + k[1], action);
        }
        // Only key-down events map to actions; the matching key-up yields null.
        assertNull(PlayerService.MediaButtonIntentReceiver.mapKeyEventToAction(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
    }

    @Test
    public void notificationActionsSkipFavouritePauseAndQuit() throws Exception {
        // The station played first, and the one expected after it.
        Station first = playing(1), second = PlayingManager.getNextStation(false);
        PlayerService service = service();
        // actions[2] is forward, actions[0] is rewind and actions[1] is play/pause, in the order
        // PlaybackTest checks.
        send(notification(service).actions[2].actionIntent);
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getCurrentStation() == second && PlayingManager.getState() == PlayingManager.PlayerState.PLAYING, 15000));
        send(notification(service).actions[0].actionIntent);
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getCurrentStation() == first && PlayingManager.getState() == PlayingManager.PlayerState.PLAYING, 15000));

        // The broadcast toggles the current station, now the first one, into the favourites; the
        // second broadcast takes it out again.
        ctx.sendBroadcast(new Intent("PLAYER_WIDGET_BUTTON_EVENT_FAV_UNFAV"));
        HostRunner.runUntil(() -> false, 200);
        assertTrue(LocalDataManager.isFavorite(ctx, first.getId()));
        ctx.sendBroadcast(new Intent("PLAYER_WIDGET_BUTTON_EVENT_FAV_UNFAV"));
        HostRunner.runUntil(() -> false, 200);
        assertFalse(LocalDataManager.isFavorite(ctx, first.getId()));

        // Play/pause stops playback when playing and starts it when stopped.
        send(notification(service).actions[1].actionIntent);
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getState() == PlayingManager.PlayerState.STOPPED, 2000));
        send(notification(service).actions[1].actionIntent);
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getState() == PlayingManager.PlayerState.PLAYING, 15000));

        // The delete intent quits: the service stops itself, its notification is removed and
        // PlayingManager no longer holds it.
        send(notification(service).deleteIntent);
        assertTrue(HostRunner.runUntil(() -> shadowOf(service).isStoppedBySelf(), 2000));
        assertEquals(PlayingManager.PlayerState.STOPPED, PlayingManager.getState());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertNull(service());
    }

    @Test
    public void mediaSessionCallbacksDriveThePlayer() throws Exception {
        playing(2);
        // The session's callback and state, read from the support library's private fields.
        MediaSessionCompat.Callback session = (MediaSessionCompat.Callback) field(sessionImpl(), "mCallback");
        PlaybackStateCompat state = (PlaybackStateCompat) field(sessionImpl(), "mPlaybackState");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state.getState());
        // A bit test: skip-to-next is among the actions the session allows.
        assertEquals(PlaybackStateCompat.ACTION_SKIP_TO_NEXT, state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT);

        // Pause maps to a stop, not to a paused state, and the session reports STOPPED too.
        session.onPause();
        assertEquals(PlayingManager.PlayerState.STOPPED, PlayingManager.getState());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, ((PlaybackStateCompat) field(sessionImpl(), "mPlaybackState")).getState());
        session.onPlay();
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getState() == PlayingManager.PlayerState.PLAYING, 15000));
        session.onStop();
        assertEquals(PlayingManager.PlayerState.STOPPED, PlayingManager.getState());

        Bundle fromList = new Bundle();
        // The extras name the browser list the media id came from, so next and previous follow
        // that list.
        fromList.putString("MediaBrowserServiceStationMediaItemExtrasKey.LIST_ID", "TAG_1");
        // The media id is the station id as a string.
        session.onPlayFromMediaId("4", fromList);
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getState() == PlayingManager.PlayerState.PLAYING, 15000));
        assertEquals(4, PlayingManager.getCurrentStation().getId());
        ArrayList<Station> browsed = RKMediaBrowserService.getActiveStations();
        int at = PlayingManager.getCurrentStation().findIndexInList(browsed);
        session.onSkipToNext();
        // Skipping wraps modulo the list size; at the last index, next is index 0.
        assertSame(browsed.get((at + 1) % browsed.size()), PlayingManager.getCurrentStation());
        session.onSkipToPrevious();
        assertSame(browsed.get(at), PlayingManager.getCurrentStation());
        // Playback continues across the skips.
        assertTrue(PlayingManager.isPlaying());

        // With the stub data this search resolves to station 8, which is set at once, before it
        // reaches PLAYING.
        session.onPlayFromSearch("gece caz", null);
        assertEquals(8, PlayingManager.getCurrentStation().getId());
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getState() == PlayingManager.PlayerState.PLAYING, 15000));
    }

    /** The wake lock only with its setting, the Wi-Fi lock always, both while playing. */
    @Test
    public void locksAreHeldWhilePlaying() throws Exception {
        // Turns on the setting that lets the wake lock be taken.
        setting(R.string.debug_flag_2113_enabled, true);
        playing(2);
        PlayerService service = service();
        PowerManager.WakeLock wakeLock = (PowerManager.WakeLock) field(service, "wakeLock");
        assertTrue(wakeLock.isHeld());
        assertTrue(wifiLock(service).isHeld());
        // Stopping releases both locks.
        PlayingManager.stopPlaying();
        assertFalse(wakeLock.isHeld());
        assertFalse(wifiLock(service).isHeld());

        // With the setting off, a new playback takes only the Wi-Fi lock; the same wake lock
        // object is checked.
        setting(R.string.debug_flag_2113_enabled, false);
        PlayingManager.beginPlayingCurrentStation(false);
        assertFalse(wakeLock.isHeld());
        assertTrue(wifiLock(service).isHeld());
    }

    @Test
    public void quitsWithTheTaskOnlyWhenSet() throws Exception {
        playing(2);
        PlayerService service = service();
        // With the setting at its default, removing the task leaves playback running.
        service.onTaskRemoved(null);
        assertEquals(PlayingManager.PlayerState.PLAYING, PlayingManager.getState());
        assertFalse(shadowOf(service).isStoppedBySelf());

        // With the setting true, removing the task quits: playback stops, the service stops
        // itself, the notification goes, the lock is released and the session field is nulled.
        setting(R.string.debug_flag_2121_enabled, true);
        service.onTaskRemoved(null);
        assertEquals(PlayingManager.PlayerState.STOPPED, PlayingManager.getState());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertFalse(wifiLock(service).isHeld());
        assertNull(field(MediaSessionManager.class, "mediaSession"));
    }

    /** Launches the app and plays the station from its list until it plays. */
    private static Station playing(int stationId) {
        MainActivity a = launch().get();
        Station station = play(a, stationId);
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getState() == PlayingManager.PlayerState.PLAYING, 15000));
        return station;
    }

    private void setting(int key, Object value) {
        // A Boolean is stored with putBoolean, and anything else is cast to String, so another
        // type throws ClassCastException. commit writes synchronously, so the value is in place
        // before the next step.
        if (value instanceof Boolean b)
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(ctx.getString(key), b).commit();
        else
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(ctx.getString(key), (String) value).commit();
    }

    private static float volume() throws Exception {
        // The volume of the ExoPlayer held inside the service's streaming object.
        return ((ExoPlayer) field(field(service(), "streamingMethod"), "player")).getVolume();
    }

    private static Intent key(Intent button, int keyCode) {
        // Copying keeps the explicit receiver class; the ACTION_DOWN key event is the only action
        // that maps to a control.
        return new Intent(button).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private static Notification notification(PlayerService service) {
        // The foreground notification posted last, reread after each action to get its current
        // intents.
        return shadowOf(service).getLastForegroundNotification();
    }

    private static void send(PendingIntent intent) throws PendingIntent.CanceledException {
        intent.send();
    }
}
