/*
 * Drives playback through the real MainActivity, PlayerService and the stub server's streams. The
 * tests check the events PlayingManager posts, the foreground notification, error retries, next
 * and previous navigation, and the stream title. Each test starts from freshProcess, which resets
 * the static state of PlayingManager, the LocalDataManager caches, the log bag, the browser list
 * and the audio focus manager. Each ends with quit, which stops the player service and destroys
 * the launched screen. The static helpers at the end are shared with PlayerControlsTest; field and
 * setField reach private fields by reflection, searching up the class chain, so the tests can read
 * locks and the media session.
 */
package com.lorlalor.radyokulesi.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.RKMediaBrowserService;
import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.fragment.nowplaying.NowPlayingDriver;
import com.lorlalor.radyokulesi.host.HostRunner;
import com.lorlalor.radyokulesi.model.Station;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Playing a station, a failing stream, stop / next / previous and the now-playing title (issue 12, items 1-4). */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlaybackTest {
    /**
     * Events in the order they arrive; a state-change event is stored as the name of the state
     * read when it is handled.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        freshProcess();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        // Unregistering first keeps events posted while the service shuts down out of the list.
        quit();
    }

    @Subscribe
    public void onEvent(MessageEvent e) {
        // Storing the state name instead of the generic message lets a test check the order
        // LOADING then PLAYING.
        events.add(e.getMessage().equals("EVENT_PLAYING_STATE_CHANGED") ? PlayingManager.getState().name() : e.getMessage());
    }

    @Test
    public void playsAStationFromTheList() throws Exception {
        MainActivity a = launch().get();
        ListView list = a.findViewById(android.R.id.list);
        Station station = (Station) list.getAdapter().getItem(0);
        // Taps row 0, the first station shown.
        list.performItemClick(null, 0, 0);
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getState() == PlayingManager.PlayerState.PLAYING, 15000));

        events.removeIf("EVENT_METADATA_UPDATED"::equals); // a stream title may come before or after PLAYING
        // Slices the list from the station change to PLAYING, which ignores anything posted
        // earlier, such as during launch.
        assertEquals(List.of("EVENT_STATION_CHANGED", "LOADING", "PLAYING"), events.subList(events.indexOf("EVENT_STATION_CHANGED"), events.indexOf("PLAYING") + 1));
        PlayerService service = service();
        // The service is still in the foreground while playing.
        assertFalse(shadowOf(service).isForegroundStopped());
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The notification uses the player channel and the media style, shows the station name,
        // and has rewind, play/pause and forward actions; dismissing it quits.
        assertEquals("com.lorlalor.radyokulesi.playernotifchannel", n.getChannelId());
        assertEquals("android.app.Notification$MediaStyle", n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(station.getName(), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(List.of("PLAYER_WIDGET_BUTTON_EVENT_REWIND", "PLAYER_WIDGET_BUTTON_EVENT_PLAY_PAUSE", "PLAYER_WIDGET_BUTTON_EVENT_FORWARD"),
                List.of(action(n.actions[0].actionIntent), action(n.actions[1].actionIntent), action(n.actions[2].actionIntent)));
        assertEquals("PLAYER_WIDGET_BUTTON_EVENT_QUIT", action(n.deleteIntent));

        // The second start must not add a second history entry or a second hit, which the checks
        // below confirm.
        service.onPlaybackStarted(); // the engine again, after buffering: the same play
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals(List.of(station.getId()), ids(LocalDataManager.getHistoryStations(ctx, false)));
        assertEquals(station.getId(), LocalDataManager.getLastPlayedStationId(ctx, -1));
        // The hit count before the round, so only the new hits are compared.
        int hits = HostRunner.server().hits().size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // the log bag's round
        assertTrue(HostRunner.runUntil(() -> HostRunner.server().hits().size() > hits, 5000));
        // Exactly one hit for the station, even though playback started twice.
        assertEquals(List.of(station.getId()), HostRunner.server().hits().subList(hits, HostRunner.server().hits().size()).stream().map(h -> h.stationId()).toList());
    }

    @Test
    public void aStreamThatFailsEndsInErrorAndIsReported() throws Exception {
        MainActivity a = launch().get();
        // The report count before playing, so the wait sees only a new report.
        int reports = HostRunner.server().failReports().size();
        Station station = play(a, 7); // its stream is not on the server
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getState() == PlayingManager.PlayerState.ERROR, 15000));

        assertTrue(HostRunner.runUntil(() -> HostRunner.server().failReports().size() > reports, 5000));
        Map<String, String> report = HostRunner.server().failReports().get(HostRunner.server().failReports().size() - 1);
        // Only these three fields of the latest report are compared; any other fields are ignored.
        assertEquals(Map.of("url", station.getUrl(), "station", station.getName(), "msg", "ANDROID FAIL"),
                Map.of("url", report.get("url"), "station", report.get("station"), "msg", report.get("msg")));
        PlayerService service = service();
        // On error the service leaves the foreground and releases the Wi-Fi lock.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(wifiLock(service).isHeld());
        // The notification text shows the unavailable string instead of a stream title.
        assertEquals(a.getString(R.string.player_state_unavailable),
                String.valueOf(shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT)));
        // A station that never played is not recorded in the history.
        assertTrue(LocalDataManager.getHistoryStations(a, false).isEmpty());
    }

    /** A fresh station is tried 3 more times while online, one that had played 21 more times; then ERROR. */
    @Test
    public void retriesAsTheCodeCountsThem() throws Exception {
        launch();
        // Built directly and not started, so the test calls its error and start callbacks by hand
        // while no real stream runs.
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        PlayingManager.setStation(DataManager.getStationById(7), true, false); // LOADING; the looper does not run, so the engine's own events wait
        // A station that never played and is online: the first error plus 3 retries, so 4 calls
        // reach ERROR.
        assertEquals(4, errorsUntilError(service, true));

        // Each beginPlayingCurrentStation starts the count again, since every block below gets its
        // full number of errors.
        PlayingManager.beginPlayingCurrentStation(false);
        service.onPlaybackStarted();
        // After onPlaybackStarted the station counts as played: 1 + 21 = 22 calls.
        assertEquals(22, errorsUntilError(service, true));

        PlayingManager.beginPlayingCurrentStation(false);
        assertEquals(1, errorsUntilError(service, false)); // the audio sink can't start: no retry

        // A null active network stands for being offline.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        PlayingManager.beginPlayingCurrentStation(false);
        assertEquals(1, errorsUntilError(service, true)); // offline, never played: no retry
        PlayingManager.beginPlayingCurrentStation(false);
        service.onPlaybackStarted();
        assertEquals(22, errorsUntilError(service, true)); // offline, but it had played
    }

    @Test
    public void stopsAndMovesToTheNextAndPreviousStation() throws Exception {
        MainActivity a = launch().get();
        ListAdapter shown = ((ListView) a.findViewById(android.R.id.list)).getAdapter();
        Station first = (Station) shown.getItem(0), second = (Station) shown.getItem(1);
        play(a, first.getId());
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getState() == PlayingManager.PlayerState.PLAYING, 15000));

        // With the first row playing, the next station is the second row, as the same object.
        assertSame(second, PlayingManager.getNextStation(false));
        PlayingManager.setStation(second, true, false);
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getState() == PlayingManager.PlayerState.PLAYING, 15000));
        assertSame(second, PlayingManager.getCurrentStation());
        // From the second station, previous goes back to the first.
        assertSame(first, PlayingManager.getPreviousStation(false));

        PlayingManager.stopPlaying();
        // Lets 300 ms pass for the stop to be handled.
        HostRunner.runUntil(() -> false, 300);
        assertEquals(PlayingManager.PlayerState.STOPPED, PlayingManager.getState());
        PlayerService service = service();
        assertTrue(shadowOf(service).isForegroundStopped());
        // Stopping takes the service out of the foreground, but the service does not stop itself.
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertFalse(wifiLock(service).isHeld());
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The notification keeps the station's name and shows the play icon on the middle action.
        assertEquals(second.getName(), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.notification_ic_play, n.actions[1].getIcon().getResId());
    }

    /** The media browser's list when asked for, else the list on screen, else the favourites, else all stations. */
    @Test
    public void nextAndPreviousFollowTheActiveList() throws Exception {
        ActivityController<MainActivity> screen = launch();
        screen.pause().stop().destroy(); // the screen would set its own list again
        Context ctx = RuntimeEnvironment.getApplication();
        ArrayList<Station> all = DataManager.getStations();

        // The first three stations serve as the list on screen.
        ArrayList<Station> shown = new ArrayList<>(all.subList(0, 3));
        PlayingManager.setStationList(shown);
        PlayingManager.playStation(shown.get(2));
        // Playing index 2, the last: next wraps to index 0 and previous is index 1.
        assertSame(shown.get(0), PlayingManager.getNextStation(false));
        assertSame(shown.get(1), PlayingManager.getPreviousStation(false));
        // For a station outside the list, next is the list's first station and previous is its
        // last.
        PlayingManager.playStation(all.get(5)); // not in the list
        assertSame(shown.get(0), PlayingManager.getNextStation(false));
        assertSame(shown.get(2), PlayingManager.getPreviousStation(false));

        // Activates a browser list that getNextStation(true) follows.
        RKMediaBrowserService.activateList("TAG_1");
        ArrayList<Station> browsed = RKMediaBrowserService.getActiveStations();
        PlayingManager.playStation(browsed.get(0));
        assertSame(browsed.get(1), PlayingManager.getNextStation(true));
        int i = shown.indexOf(browsed.get(0));
        // With false the screen list still decides: if the browsed station sits at i in it, next
        // is (i + 1) % 3, otherwise the list's first station.
        assertSame(i < 0 ? shown.get(0) : shown.get((i + 1) % 3), PlayingManager.getNextStation(false));

        // With no screen list the favourites are used, so they are emptied and set to exactly
        // stations 4 and 1, in that order.
        PlayingManager.setStationList(null);
        for (int id : new ArrayList<>(LocalDataManager.getFavoriteIds(ctx)))
            LocalDataManager.removeFavorite(ctx, id);
        LocalDataManager.addFavorite(ctx, all.get(4).getId());
        LocalDataManager.addFavorite(ctx, all.get(1).getId());
        PlayingManager.playStation(all.get(4));
        // With only two favourites, the one other favourite is both next and previous.
        assertSame(all.get(1), PlayingManager.getNextStation(false));
        assertSame(all.get(1), PlayingManager.getPreviousStation(false));

        LocalDataManager.removeFavorite(ctx, all.get(4).getId());
        LocalDataManager.removeFavorite(ctx, all.get(1).getId());
        // With no favourites left, the neighbours come from the full list by index: 5 and 3 around
        // 4.
        assertSame(all.get(5), PlayingManager.getNextStation(false));
        assertSame(all.get(3), PlayingManager.getPreviousStation(false));
    }

    @Test
    public void theStreamTitleReachesTheNotificationAndTheMediaSession() throws Exception {
        MainActivity a = launch().get();
        Station station = play(a, 1);
        // Waits until a stream title has arrived.
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getCurrentMetadata() != null, 15000));

        String title = PlayingManager.getCurrentMetadata();
        // The title the stub stream sends for station 1.
        assertEquals("Kule Band - Ilk Sarki", title);
        assertTrue(events.contains("EVENT_METADATA_UPDATED"));
        Notification n = shadowOf(service()).getLastForegroundNotification();
        assertEquals(title, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The session's stored metadata, read by reflection: the title is the stream title and the
        // artist is the station name.
        MediaMetadataCompat meta = (MediaMetadataCompat) field(sessionImpl(), "mMetadata");
        assertEquals(title, meta.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals(station.getName(), meta.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
    }

    /**
     * Calls onPlaybackError until the state is ERROR and returns the number of calls, counting the
     * one that reached ERROR; it stops at 100 if ERROR never comes.
     */
    private static int errorsUntilError(PlayerService service, boolean retryable) {
        int errors = 0;
        while (PlayingManager.getState() != PlayingManager.PlayerState.ERROR && errors < 100) {
            service.onPlaybackError(retryable);
            errors++;
        }
        return errors;
    }

    private static String action(android.app.PendingIntent p) {
        // The action of the intent the PendingIntent wraps.
        return shadowOf(p).getSavedIntent().getAction();
    }

    private static List<Integer> ids(List<Station> stations) {
        return stations.stream().map(Station::getId).toList();
    }

    // ---- shared with the other tests of this package ----

    private static ActivityController<MainActivity> screen;

    /** What a new process starts with: no station, stopped, no player service, no station lists, nothing cached. */
    static void freshProcess() throws Exception {
        // The decoder lookup cache is static and would otherwise carry over from the previous
        // test.
        MediaCodecUtil.clearDecoderInfoCache();
        // Static caches outlive a test within one JVM, so they are nulled as a new process would
        // have them.
        for (String cache : new String[]{"listeningHistory", "favoriteStations", "favoriteIds"})
            setField(LocalDataManager.class, cache, null);
        LocalDataManager.getFavoriteIds(RuntimeEnvironment.getApplication()); // as the launch does
        ((List<?>) field(SessionManager.logBag, "entries")).clear();
        PlayingManager.currentStation = null;
        PlayingManager.state = PlayingManager.PlayerState.STOPPED;
        PlayingManager.stationList = null;
        PlayingManager.setActivePlayerService(null);
        // Resets the retry counter, the active browser list and the audio focus manager, so the
        // next test does not inherit them.
        PlayerService.retryCount = 0;
        RKMediaBrowserService.clearActiveList();
        setField(AudioFocusManager.class, "instance", null);
    }

    static void quit() throws Exception {
        // Null when nothing has played or the service has already quit.
        PlayerService service = service();
        if (service != null) {
            // onDestroy is called directly because the shadow service only records that it
            // stopped.
            service.quitService();
            service.onDestroy();
        }
        // Skips a screen that is already destroyed, such as the one
        // nextAndPreviousFollowTheActiveList tears down itself.
        if (screen != null && !screen.get().isDestroyed())
            screen.pause().stop().destroy();
        screen = null;
    }

    /** MainActivity from the launcher, with the station data loaded. */
    static ActivityController<MainActivity> launch() {
        // Kept in the static field so quit can tear it down.
        screen = NowPlayingDriver.launch();
        return screen;
    }

    /** Taps the station in the main list. */
    static Station play(MainActivity a, int stationId) {
        ListView list = a.findViewById(android.R.id.list);
        // A linear search by id over the adapter; the row index is passed as both the position and
        // the row id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Station s = (Station) list.getAdapter().getItem(i);
            if (s.getId() == stationId) {
                list.performItemClick(null, i, i);
                return s;
            }
        }
        // Fails the test when the station is not shown.
        throw new AssertionError("station " + stationId + " is not in the list");
    }

    static PlayerService service() throws Exception {
        // The service PlayingManager currently holds, or null once it has quit.
        return (PlayerService) field(PlayingManager.class, "activePlayerService");
    }

    static android.net.wifi.WifiManager.WifiLock wifiLock(PlayerService service) throws Exception {
        return (android.net.wifi.WifiManager.WifiLock) field(service, "wifiLock");
    }

    /** The app's one media session, as the system sees it (Robolectric's MediaController is not linked to it). */
    static Object sessionImpl() throws Exception {
        return field(field(MediaSessionManager.class, "mediaSession"), "mImpl");
    }

    static Object field(Object owner, String name) throws Exception {
        // A Class argument means a static field read with a null receiver; any other object means
        // an instance field on that object's class chain. For example, field(PlayingManager.class,
        // "activePlayerService") is static, and field(service, "wifiLock") reads the service
        // instance.
        return find(owner instanceof Class<?> c ? c : owner.getClass(), name).get(owner instanceof Class<?> ? null : owner);
    }

    static void setField(Class<?> type, String name, Object value) throws Exception {
        // Static fields only, since the receiver is always null.
        find(type, name).set(null, value);
    }

    private static Field find(Class<?> type, String name) throws NoSuchFieldException {
        // getDeclaredField sees only fields declared on the exact class, so the loop moves up the
        // superclasses until one declares the field.
        for (Class<?> t = type; t != null; t = t.getSuperclass()) {
            try {
                Field f = t.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // declared higher up
            }
        }
        // No class in the chain declares the field.
        throw new NoSuchFieldException(name);
    }
}
