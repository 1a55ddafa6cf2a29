/*
 * Starts StationListActivity from a launched MainActivity so the station data is already loaded.
 * It exercises the activity's toolbar: the sort toggle with its toasts, search with suggestions,
 * and how search hides and restores the now-playing sheet. A final back press must close the
 * search without finishing the activity.
 */
package com.lorlalor.radyokulesi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.lorlalor.radyokulesi.fragment.nowplaying.NowPlayingDriver.first;
import static com.lorlalor.radyokulesi.fragment.nowplaying.NowPlayingDriver.names;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.fragment.nowplaying.NowPlayingFragment;
import com.lorlalor.radyokulesi.host.HostRunner;
import com.lorlalor.radyokulesi.manager.PlayingManager;
import com.lorlalor.radyokulesi.manager.SessionManager;
import com.lorlalor.radyokulesi.model.Station;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 9 (issue 13): StationListActivity, started by an explicit intent once the app has its data. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StationListActivityTest {

    @Test
    public void listWithItsOwnSearchSortOrderAndNowPlayingSheet() {
        MainActivity main = HostRunner.launchMain().get();

        main.startActivity(new Intent(main, StationListActivity.class));
        // startActivity only records the intent in the shadow, so the activity is built from that
        // recorded intent and receives exactly what MainActivity sent.
        StationListActivity a = Robolectric.buildActivity(StationListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = a.findViewById(android.R.id.list);
        Toolbar toolbar = a.findViewById(R.id.action_bar);
        // The eight rows and the toolbar menu appear asynchronously; both are awaited, up to 5 s,
        // before any menu item is used.
        assertTrue(HostRunner.runUntil(() -> list.getCount() == 8 && toolbar.getMenu().size() > 0, 5000));
        // The now-playing sheet must be a NowPlayingFragment placed in its container by the
        // activity itself.
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.nowplaying_container) instanceof NowPlayingFragment);

        List<String> byName = List.of("Anadolu Türkü", "Başkent Haber", "Ege Pop", "Gece Caz", "Kule FM", "Kule Klasik HD", "Kule Rock", "Sessiz Radyo");
        List<String> byHits = List.of("Kule FM", "Anadolu Türkü", "Kule Rock", "Ege Pop", "Kule Klasik HD", "Başkent Haber", "Gece Caz", "Sessiz Radyo");
        // Two toggles visit both sort orders whatever order is in effect at the start. After each
        // toggle, the order read from SessionManager selects the expected names and toast. byHits
        // is the popularity order.
        for (int i = 0; i < 2; i++) {
            toolbar.getMenu().performIdentifierAction(R.id.action_sorting_mode, 0);
            boolean popularity = SessionManager.getSortOrder() == SessionManager.StationSortOrder.Popularity;
            assertEquals(popularity ? byHits : byName, names(list));
            assertEquals(a.getString(popularity ? R.string.sort_by_popularity_toast : R.string.sort_by_name_toast), ShadowToast.getTextOfLatestToast());
        }

        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        assertTrue(a.searchView.isSearchOpen());
        // The now-playing container is hidden while search is open; it must be VISIBLE again after
        // a suggestion is picked.
        assertEquals(View.GONE, a.findViewById(R.id.nowplaying_container).getVisibility());
        EditText field = first(a.searchView, EditText.class);
        ListView suggestions = first(a.searchView, ListView.class);
        field.setText("caz");
        // Waits for an attached row as well as a count, because performItemClick below passes
        // child 0.
        assertTrue(HostRunner.runUntil(() -> suggestions.getCount() > 0 && suggestions.getChildCount() > 0, 5000));
        assertEquals("Gece Caz", ((Station) suggestions.getItemAtPosition(0)).getName());
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        assertFalse(a.searchView.isSearchOpen());
        assertEquals("Gece Caz", PlayingManager.getCurrentStation().getName());
        assertEquals(View.VISIBLE, a.findViewById(R.id.nowplaying_container).getVisibility());
        // The sheet shows the station name later than PlayingManager changes, so the TextView is
        // polled for up to 5 s.
        assertTrue(HostRunner.runUntil(() -> "Gece Caz".contentEquals(((TextView) a.findViewById(R.id.text_station_name)).getText()), 5000));

        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        field.setText("zzxq");
        // Submitting a query with no match shows the no-results toast and leaves the search open
        // for the back press.
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Sonuç bulunamadı. Aramanızı gözden geçirip tekrar deneyin.", ShadowToast.getTextOfLatestToast());
        a.onBackPressed(); // closes the search first
        assertFalse(a.searchView.isSearchOpen());
        // The back press was taken by the open search, so the activity must not be finishing.
        assertFalse(a.isFinishing());
    }
}
