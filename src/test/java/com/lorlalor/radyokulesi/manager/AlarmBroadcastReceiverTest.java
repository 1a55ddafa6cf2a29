/*
 * Checks what happens when an alarm goes off for a station whose stream the stub server does not
 * serve. The player ends in ERROR, the saved alarm is cleared and the boot receiver is disabled,
 * and a fallback ringtone plays only if the shadow media player can open it.
 * ringSilentStationAlarm runs the shared steps in order: schedule the alarm, fire its pending
 * intent, run the main looper, start the requested service, then wait for ERROR. The two tests
 * differ only in whether the default ringtone has media info registered.
 */
package com.lorlalor.radyokulesi.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;

import com.google.gson.Gson;
import com.lorlalor.radyokulesi.host.HostRunner;
import com.lorlalor.radyokulesi.model.Station;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The alarm at its time when the station's stream fails (issue 15 item 2): the fallback ringtone. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AlarmBroadcastReceiverTest {
    /**
     * Every MediaPlayer created during the test, collected by the shadow's create listener so the
     * assertions can ask whether any of them is really playing.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @After
    public void tearDown() {
        // The alarm started a player service whose state lives in PlayingManager's statics, so it
        // is quit here before the next test runs.
        PlayingManager.quitActivePlayerService();
    }

    /** Sets an alarm on a station whose stream the server does not have, and lets it go off. */
    private Context ringSilentStationAlarm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Registered before the alarm fires, so the fallback ringtone's player is collected as
        // well.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Station 7, with a URL under the stub server's stream base.
        Station silent = new Gson().fromJson("{\"id\":7,\"name\":\"Sessiz Radyo\",\"tags\":[1],\"url\":\""
                + HostRunner.server().streamBaseUrl() + "/sessiz-radyo\"}", Station.class);
        // One minute (60000 ms) ahead, so the alarm is in the future when it is stored and
        // scheduled.
        SessionManager.scheduleAlarm(context, new LocalDataManager.Alarm(silent, System.currentTimeMillis() + 60000));
        // Fires the alarm at once, without waiting for its time, by sending the pending intent the
        // shadow AlarmManager recorded.
        shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation.send();
        // Runs the broadcast that the pending intent delivered.
        shadowOf(Looper.getMainLooper()).idle();
        // Lets the service start requested by the receiver take effect before the wait on the
        // player state.
        HostRunner.startRequestedServices();
        // Allows up to 20 s for the stream request to fail against the server.
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getState() == PlayingManager.PlayerState.ERROR, 20000));
        assertEquals(7, PlayingManager.getCurrentStation().getId());
        // One more second of looper time lets whatever follows the ERROR state run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull("the alarm is used up", LocalDataManager.getAlarm(context));
        // With no alarm left, there is nothing to re-arm after a reboot.
        assertFalse(BootBroadcastReceiver.isReceiverEnabled(context));
        return context;
    }

    @Test
    public void alarmOnAFailingStreamRingsTheFallbackRingtone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Registers the default ringtone as a 2000 ms clip with no preparation delay, so the
        // shadow player can open and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Settings.System.DEFAULT_RINGTONE_URI), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The device's alarm volume is up, every other stream's is down.
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        ringSilentStationAlarm();
        // The check passes if any player created during the alarm is playing; it does not pick out
        // which one.
        assertTrue("the ringtone plays on the alarm stream", players.stream().anyMatch(p -> shadowOf(p).isReallyPlaying()));
    }

    @Test
    public void withNoRingtoneToFallBackOnTheFailedAlarmEndsQuietly() throws Exception {
        // Unlike the test above, no media info is registered for the ringtone, so the shadow
        // player has nothing it can play.
        ringSilentStationAlarm();
        // Ten more seconds of looper time show that nothing starts playing later either.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(players.stream().anyMatch(p -> shadowOf(p).isReallyPlaying()));
        // The player stays in ERROR; it does not fall back to STOPPED.
        assertEquals(PlayingManager.PlayerState.ERROR, PlayingManager.getState());
    }
}
