/*
 * Tests RKMediaBrowserService as a car uses it: a MediaBrowserCompat client binds to the service,
 * subscribes to the root, category and genre lists, searches, and plays a station through the
 * session that MediaSessionManager holds. Before each test, the stub server's fresh-install init
 * answer is written to the app's Checksum file. Deliveries are counted per parent id, so the tests
 * can see when the service sends a list again.
 */
package com.lorlalor.radyokulesi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.session.MediaSessionCompat;

import com.lorlalor.radyokulesi.API.ServiceManager;
import com.lorlalor.radyokulesi.host.HostRunner;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.MediaSessionManager;
import com.lorlalor.radyokulesi.manager.PlayingManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** A car (a MediaBrowserCompat client) browses the stations and plays one through the shared session. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RKMediaBrowserServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Holds the last children delivered for each parent id, written by the subscription callbacks
     * in load.
     */
    private final Map<String, List<MediaItem>> loaded = new HashMap<>();
    /**
     * Counts deliveries per parent id, so a rise past the count taken before an action shows the
     * list was sent again.
     */
    private final Map<String, Integer> loads = new HashMap<>();
    /**
     * Kept so disconnect can destroy the bound service after the browser has gone.
     */
    private ServiceController<RKMediaBrowserService> service;
    private MediaBrowserCompat browser;

    /** The app ran once before (its init data is on disk), then the car connects. */
    @Before
    public void connect() throws IOException {
        // Fetches the init answer for seq=FRESH_INSTALL straight from the stub server and saves
        // the raw bytes under the name Checksum in the files directory.
        try (InputStream in = new URL(HostRunner.server().baseUrl() + "get.php?act=init&seq=FRESH_INSTALL").openStream()) {
            Files.write(app.getFilesDir().toPath().resolve("Checksum"), in.readAllBytes());
        }
        // The intent carries the MediaBrowserService action and names this service explicitly; its
        // component is reused to point the client at the same service.
        Intent bind = new Intent("android.media.browse.MediaBrowserService").setClassName(app, RKMediaBrowserService.class.getName());
        service = HostRunner.bindable(RKMediaBrowserService.class, bind);
        browser = new MediaBrowserCompat(app, bind.getComponent(), new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        assertTrue(HostRunner.runUntil(browser::isConnected, 5000));
    }

    @After
    public void disconnect() {
        // Stops the active player service before the browser service is destroyed, so a station
        // played in one test is not still playing in the next.
        browser.disconnect();
        PlayingManager.quitActivePlayerService();
        service.destroy();
    }

    @Test
    public void browsesRootListsGenresAndSearch() {
        assertEquals("MediaBrowserServiceElement.ROOT", browser.getRoot());
        assertTrue(browser.getExtras().getBoolean("android.media.browse.SEARCH_SUPPORTED"));
        // The root holds exactly these four categories, in this order.
        assertEquals(List.of("MediaBrowserServiceCategory.FAVORITES", "MediaBrowserServiceCategory.RECENTS",
                "MediaBrowserServiceCategory.POPULAR", "MediaBrowserServiceCategory.GENRES"), ids(load(browser.getRoot())));

        // The order is not by id, since 8 comes before 7.
        assertEquals(List.of("1", "2", "3", "4", "5", "6", "8", "7"), ids(load("MediaBrowserServiceCategory.POPULAR"))); // by hits
        List<MediaItem> genres = load("MediaBrowserServiceCategory.GENRES");
        // TAG_4 comes first, so the sort follows the English names and not the tag numbers.
        assertEquals(List.of("TAG_4", "TAG_6", "TAG_5", "TAG_1", "TAG_2", "TAG_3"), ids(genres)); // by name in English
        assertTrue(genres.get(0).isBrowsable());
        // A genre's subtitle is its station count followed by the localized stations string; TAG_4
        // holds two stations, 5 and 8.
        assertEquals("2 " + app.getString(R.string.stations), genres.get(0).getDescription().getSubtitle().toString());
        List<MediaItem> classical = load("TAG_4");
        assertEquals(List.of("5", "8"), ids(classical));
        assertTrue(classical.get(0).isPlayable());
        assertEquals("Kule Klasik HD", classical.get(0).getDescription().getTitle().toString());
        // Each playable item records in its extras the list it was browsed from, and those extras
        // are passed along with play requests.
        assertEquals("TAG_4", classical.get(0).getDescription().getExtras().getString("MediaBrowserServiceStationMediaItemExtrasKey.LIST_ID"));

        List<MediaItem> found = new ArrayList<>();
        browser.search("kule rock", null, new MediaBrowserCompat.SearchCallback() {
            @Override
            public void onSearchResult(String query, Bundle extras, List<MediaItem> items) {
                found.addAll(items);
            }
        });
        assertTrue(HostRunner.runUntil(() -> !found.isEmpty(), 5000));
        // The first search result for "kule rock" must be station 3.
        assertEquals("3", found.get(0).getMediaId());
    }

    @Test
    public void playsABrowsedStationThroughTheSharedSession() throws ReflectiveOperationException {
        // Reads MediaSessionManager's static mediaSession field by reflection, to compare its
        // token with the one the browser received.
        java.lang.reflect.Field shared = MediaSessionManager.class.getDeclaredField("mediaSession");
        shared.setAccessible(true);
        MediaSessionCompat session = (MediaSessionCompat) shared.get(null);
        assertEquals(session.getSessionToken(), browser.getSessionToken());

        // The second item of TAG_4 is station 8, because that genre lists 5 then 8.
        MediaItem item = load("TAG_4").get(1);
        HostRunner.sessionCommand(session, "onPlayFromMediaId", item.getMediaId(), item.getDescription().getExtras());
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getState() == PlayingManager.PlayerState.PLAYING, 20000));
        assertEquals(8, PlayingManager.getCurrentStation().getId());
        // The active stations become the browsed genre's list, 5 and 8.
        assertEquals(List.of(5, 8), ids(RKMediaBrowserService.getActiveStations()));
        // Playing station 8 puts it first in the recents list.
        assertEquals("8", load("MediaBrowserServiceCategory.RECENTS").get(0).getMediaId());

        HostRunner.sessionCommand(session, "onNext"); // next in the browsed genre, wrapping round
        // From 8, the last station of [5, 8], next wraps round to 5.
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getCurrentStation().getId() == 5, 5000));
    }

    @Test
    public void listsRefreshWhenFavouritesOrInitDataChange() {
        // Makes sure station 6 is not a favourite yet, so adding it is a change the service has to
        // report.
        if (LocalDataManager.isFavorite(app, 6)) LocalDataManager.removeFavorite(app, 6);
        load("MediaBrowserServiceCategory.FAVORITES");
        LocalDataManager.addFavorite(app, 6);
        // The favourites subscription from load stays open, so a second delivery means the list
        // was sent again after the add.
        assertTrue(HostRunner.runUntil(() -> loads.get("MediaBrowserServiceCategory.FAVORITES") == 2, 5000));
        assertTrue(ids(loaded.get("MediaBrowserServiceCategory.FAVORITES")).contains("6"));

        load(browser.getRoot());
        ServiceManager.fetchInit(app); // the server answers "move along"; the lists are sent again
        // Root goes from one delivery to two, and favourites from two to three, counting the
        // earlier loads in this test.
        assertTrue(HostRunner.runUntil(() -> loads.get(browser.getRoot()) == 2 && loads.get("MediaBrowserServiceCategory.FAVORITES") == 3, 10000));
        assertTrue(DataManager.hasStations());
    }

    @Test
    public void favouritesCanBeTheFirstListACarOpens() {
        // nothing has read the favourites yet, as in a process the car started
        ReflectionHelpers.setStaticField(LocalDataManager.class, "favoriteIds", null);
        ReflectionHelpers.setStaticField(LocalDataManager.class, "favoriteStations", null);
        // load asserts a delivery within 5 s, so this passes only if the favourites list can be
        // built while both favourite caches are null.
        load("MediaBrowserServiceCategory.FAVORITES");
    }

    /** Subscribes to parentId as a car does; every later refresh is recorded too. */
    private List<MediaItem> load(String parentId) {
        // The count taken before subscribing makes a repeated load of the same id wait for a new
        // delivery instead of accepting an old one.
        int before = loads.getOrDefault(parentId, 0);
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaItem> children) {
                loaded.put(id, children);
                // Counts every delivery, including later refreshes of a subscription that stays
                // open.
                loads.merge(id, 1, Integer::sum);
            }
        });
        assertTrue(HostRunner.runUntil(() -> loads.getOrDefault(parentId, 0) > before, 5000));
        // Returns the latest children stored for the id, which may already come from a later
        // refresh.
        return loaded.get(parentId);
    }

    private static List<String> ids(List<MediaItem> items) {
        List<String> ids = new ArrayList<>();
        for (MediaItem item : items) ids.add(item.getMediaId());
        return ids;
    }

    /**
     * An overload for the Station list from getActiveStations; it gives numeric ids instead of
     * media id strings.
     */
    private static List<Integer> ids(ArrayList<com.lorlalor.radyokulesi.model.Station> stations) {
        List<Integer> ids = new ArrayList<>();
        for (com.lorlalor.radyokulesi.model.Station s : stations) ids.add(s.getId());
        return ids;
    }
}
