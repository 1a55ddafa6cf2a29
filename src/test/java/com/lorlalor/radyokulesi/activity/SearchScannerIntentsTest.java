/*
 * Drives MainActivity's search overlay, the random scanner dialog and incoming intents against the
 * test server's eight stations. Results are read from the static state in PlayingManager,
 * DataManager and LocalDataManager. Each test starts through launch, which waits until the options
 * menu exists and the list has rows, because search and scanner actions go through that menu. The
 * scanner tests open the dialog fragment tagged random_seek_fragment, start it, and wait for
 * playback before using its next, previous, done and cancel buttons. The intent tests push intents
 * through the controller's newIntent and check which station, if any, is current and playing.
 */
package com.lorlalor.radyokulesi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.host.HostRunner;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.PlayingManager;
import com.lorlalor.radyokulesi.manager.SessionManager;
import com.lorlalor.radyokulesi.model.Station;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static com.lorlalor.radyokulesi.fragment.nowplaying.NowPlayingDriver.first;
import static com.lorlalor.radyokulesi.fragment.nowplaying.NowPlayingDriver.names;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6-8 (issue 13): the search overlay, the random scanner dialog and the intents MainActivity handles. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchScannerIntentsTest {
    /**
     * Kept so that later newIntent calls reach the same activity instance the launch created.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity launch() {
        controller = HostRunner.launchMain();
        MainActivity a = controller.get();
        // optionsMenu stays null until the menu is created, and every search and scanner action is
        // performed through it. Both it and a filled list are awaited for up to 20 s.
        assertTrue(HostRunner.runUntil(() -> a.optionsMenu != null
                && ((ListView) a.findViewById(android.R.id.list)).getCount() > 0, 20000));
        return a;
    }

    /** Types into the search field and waits for the suggestions the filter publishes. */
    private static void type(EditText field, ListView suggestions, String text, int expectedCount) {
        // The filter publishes its results asynchronously, so the count is polled. The result of
        // runUntil is not checked here; the caller's next assertion on names or on submit
        // behaviour exposes a timeout.
        field.setText(text);
        HostRunner.runUntil(() -> suggestions.getCount() == expectedCount, 5000);
    }

    @Test
    public void searchSuggestsPlaysAndTogglesFavourites() {
        MainActivity a = launch();
        // Iterating over a copy lets removeFavorite change the stored favourites without
        // disturbing the loop.
        for (Integer id : new ArrayList<>(LocalDataManager.getFavoriteIds(a)))
            LocalDataManager.removeFavorite(a, id);
        a.optionsMenu.performIdentifierAction(R.id.action_search, 0);
        assertTrue(a.searchView.isSearchOpen());
        assertEquals(View.VISIBLE, a.findViewById(R.id.rkSearchContainer).getVisibility());
        EditText field = first(a.searchView, EditText.class);
        ListView suggestions = first(a.searchView, ListView.class);
        // The three names are expected in an order that is not alphabetical; it is the order they
        // have in the popularity list used by the station list tests.
        type(field, suggestions, "kule", 3);
        assertEquals(List.of("Kule FM", "Kule Rock", "Kule Klasik HD"), names(suggestions));

        // Row views are attached after the adapter count changes, so the three child views are
        // awaited before reaching into row 1.
        assertTrue(HostRunner.runUntil(() -> suggestions.getChildCount() == 3, 2000));
        // Row 1 is Kule Rock, which the assertions treat as id 3. Its star adds the favourite on
        // the first click and removes it on the second.
        ImageButton star = first(suggestions.getChildAt(1), ImageButton.class);
        star.performClick();
        assertTrue(LocalDataManager.isFavorite(a, 3));
        star.performClick();
        assertFalse(LocalDataManager.isFavorite(a, 3));

        // Tapping a suggestion makes it the current station and closes the overlay.
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        assertEquals("Kule FM", PlayingManager.getCurrentStation().getName());
        assertFalse(a.searchView.isSearchOpen());
        assertEquals(View.GONE, a.findViewById(R.id.rkSearchContainer).getVisibility());

        a.optionsMenu.performIdentifierAction(R.id.action_search, 0);
        type(field, suggestions, "ege", 2);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH); // submit plays the first suggestion
        assertEquals("Ege Pop", PlayingManager.getCurrentStation().getName());
        assertFalse(a.searchView.isSearchOpen());

        a.optionsMenu.performIdentifierAction(R.id.action_search, 0);
        // "zzxq" matches no station, so the awaited count is 0 and submitting has no first
        // suggestion to play.
        type(field, suggestions, "zzxq", 0);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Sonuç bulunamadı. Aramanızı gözden geçirip tekrar deneyin.", ShadowToast.getTextOfLatestToast());
        // With no match the overlay stays open and the previously chosen station remains current;
        // only the back press closes it.
        assertTrue(a.searchView.isSearchOpen());
        assertEquals("Ege Pop", PlayingManager.getCurrentStation().getName());
        a.onBackPressed();
        assertFalse(a.searchView.isSearchOpen());
    }

    /**
     * Opens the scanner from the options menu and waits up to 2 s for its dialog fragment. It then
     * presses start, waits up to 20 s for playback, and returns the dialog's root view for the
     * step buttons. The fragment is looked up again after the wait because the lookup inside the
     * lambda is not kept.
     */
    private static View scanner(MainActivity a) {
        a.optionsMenu.performIdentifierAction(R.id.action_random, 0);
        HostRunner.runUntil(() -> a.getSupportFragmentManager().findFragmentByTag("random_seek_fragment") != null, 2000);
        View root = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("random_seek_fragment")).getView();
        root.findViewById(R.id.randseek_start).performClick();
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getState() == PlayingManager.PlayerState.PLAYING, 20000));
        return root;
    }

    @Test
    public void randomScannerStepsAndDoneKeepsTheStation() {
        MainActivity a = launch();
        View root = scanner(a);
        Station firstPick = PlayingManager.getCurrentStation();
        root.findViewById(R.id.randseek_plain_next).performClick();
        // The comparisons are by reference: next must make PlayingManager hold a different Station
        // object, and prev must bring back the very same one.
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getCurrentStation() != firstPick, 3000));
        root.findViewById(R.id.randseek_plain_prev).performClick();
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getCurrentStation() == firstPick, 3000));
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getState() == PlayingManager.PlayerState.PLAYING, 20000));

        root.findViewById(R.id.randseek_plain_done).performClick();
        // The condition never holds, so this is a fixed 300 ms wait that gives the dialog time to
        // dismiss before its absence is checked.
        HostRunner.runUntil(() -> false, 300);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("random_seek_fragment"));
        assertNull(PlayingManager.getRandomSeek());
        assertEquals(firstPick, PlayingManager.getCurrentStation());
        assertEquals(PlayingManager.PlayerState.PLAYING, PlayingManager.getState());
        // The completion toast is built from the name of the station the scanner stopped on.
        assertEquals(a.getString(R.string.randomseek_message_completed, firstPick.getName()), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void randomScannerCancelReturnsToTheStationBefore() {
        MainActivity a = launch();
        Station before = DataManager.getStationById(6);
        // Station 6 is made current before the scan, so cancel has a known station to return to.
        PlayingManager.setStation(before, true, false);
        View root = scanner(a);
        // The scanner's first pick can be station 6 itself. Stepping once then ensures the current
        // station differs before cancel is tested.
        if (PlayingManager.getCurrentStation() == before) {
            root.findViewById(R.id.randseek_plain_next).performClick();
            assertTrue(HostRunner.runUntil(() -> PlayingManager.getCurrentStation() != before, 3000));
        }
        root.findViewById(R.id.randseek_plain_cancel).performClick();
        // Cancel must both stop playback and restore the station that was current before the scan.
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getState() == PlayingManager.PlayerState.STOPPED, 5000));
        assertEquals(before, PlayingManager.getCurrentStation());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("random_seek_fragment"));
        assertNull(PlayingManager.getRandomSeek());
    }

    @Test
    public void randomScannerSkipsAStationThatFails() {
        MainActivity a = launch();
        // Narrowing the list to one province leaves two stations. The scanner therefore picks only
        // between them and is bound to meet the failing one.
        a.onProvinceSelected(DataManager.findProvince(35), true); // İzmir: Ege Pop, and Sessiz Radyo whose stream is missing
        assertEquals(2, ((ListView) a.findViewById(android.R.id.list)).getCount());
        a.optionsMenu.performIdentifierAction(R.id.action_random, 0);
        HostRunner.runUntil(() -> a.getSupportFragmentManager().findFragmentByTag("random_seek_fragment") != null, 2000);
        ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("random_seek_fragment")).getView()
                .findViewById(R.id.randseek_start).performClick();
        // A one-element array because the lambda can only capture effectively final locals. It
        // records whether station 7 was ever seen in ERROR across the polls.
        boolean[] failed = {false};
        assertTrue(HostRunner.runUntil(() -> {
            // The OR-assignment keeps the flag once set, so success needs station 7's failure to
            // have been seen before station 4 plays. The 40 s limit covers a failure followed by a
            // step.
            failed[0] |= PlayingManager.getCurrentStation().getId() == 7 && PlayingManager.getState() == PlayingManager.PlayerState.ERROR;
            return failed[0] && PlayingManager.getCurrentStation().getId() == 4 && PlayingManager.getState() == PlayingManager.PlayerState.PLAYING;
        }, 40000));
    }

    @Test
    public void intentsForNoKnownStationPlayNothing() {
        MainActivity a = launch();
        if (PlayingManager.isPlaying())
            PlayingManager.stopPlaying();
        assertTrue(HostRunner.runUntil(() -> !PlayingManager.isPlaying(), 5000));
        // Station 2 is made current and played; none of the intents below may replace it.
        Station current = DataManager.getStationById(2);
        PlayingManager.playStation(current);
        // The paths are a non-numeric id, a missing id and the code for id 99. That code is (99 +
        // 1942) * 124 = 253084, and the formula in the next test maps it back to 99, an id not in
        // the eight stations.
        for (String path : new String[]{"/dinle/abc", "/dinle", "/dinle/" + (99 + 1942) * 124})
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://radyokulesi.net" + path)));
        // A voice search whose query matches no station name.
        controller.newIntent(new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, "zzxq"));
        // An explicit play_station request for id 99, which DataManager does not hold.
        controller.newIntent(new Intent(a, MainActivity.class).putExtra("type", "play_station").putExtra("station_id", 99));
        assertEquals(current, PlayingManager.getCurrentStation());
        assertFalse(PlayingManager.isPlaying());

        // a voice request with no words plays the station at hand
        controller.newIntent(new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH));
        assertEquals(current, PlayingManager.getCurrentStation());
        assertTrue(PlayingManager.isPlaying());
    }

    @Test
    public void intentsPlayTheirStationOrEndTheApp() {
        // an app link starts the app on its station: /dinle/<(id + 1942) * 124>
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://radyokulesi.net/dinle/" + (4 + 1942) * 124))
                .setClassName("com.lorlalor.radyokulesi", MainActivity.class.getName());
        // setup runs create through resume, so the link is handled during launch and station 4 is
        // already current and playing at the next line.
        controller = Robolectric.buildActivity(MainActivity.class, link).setup();
        MainActivity a = controller.get();
        assertEquals(4, PlayingManager.getCurrentStation().getId());
        assertTrue(PlayingManager.isPlaying());

        // "anadolu" matches the name of one station, Anadolu Türkü, which becomes current.
        Intent voice = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, "anadolu");
        controller.newIntent(voice);
        assertEquals("Anadolu Türkü", PlayingManager.getCurrentStation().getName());

        // Carries the same type and station_id extras as the unknown-id intent in the previous
        // test, but with the known id 6.
        Intent poke = new Intent(a, MainActivity.class).setAction("com.example.RadyoKulesi.InactivityPoke")
                .putExtra("type", "play_station").putExtra("subtype", "Inactivity Poke Notification").putExtra("station_id", 6);
        controller.newIntent(poke);
        assertEquals(6, PlayingManager.getCurrentStation().getId());
        assertTrue(PlayingManager.isPlaying());

        // terminateApp starts an activity. That recorded intent is delivered back to MainActivity,
        // which must then be finishing.
        SessionManager.terminateApp(a);
        Intent terminate = shadowOf(a).getNextStartedActivity();
        controller.newIntent(terminate);
        assertTrue(a.isFinishing());
    }
}
