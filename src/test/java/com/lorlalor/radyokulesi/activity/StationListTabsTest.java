/*
 * Exercises MainActivity's station list through its category tabs. It covers genre and province
 * grouping lists, back and chevron navigation out of a filter, scroll-to-top, play by tap, the
 * sort toggle, drag reordering of favourites and the favourites empty hint. Tabs are found by
 * integer tags. The assertions show 21995 listing all eight stations, 21996 the favourites, 21997
 * the genre groups and 21998 the province groups. Helpers tap tabs and rows and then wait a fixed
 * time so fragment swaps settle. Tests that depend on favourites clear LocalDataManager's list
 * first.
 */
package com.lorlalor.radyokulesi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.host.HostRunner;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.PlayingManager;
import com.lorlalor.radyokulesi.manager.SessionManager;
import com.lorlalor.radyokulesi.model.Station;

import app.stations.ProvinceAdapter;
import app.stations.TagAdapter;

import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2-5 (issue 13): tabs, genre and province lists, back order, sort order and drag, favourites, play by tap. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StationListTabsTest {

    private static MainActivity launch() {
        MainActivity a = HostRunner.launchMain().get();
        // Menu actions go through optionsMenu, which is null until created, so both it and a
        // filled list are awaited for up to 20 s.
        assertTrue(HostRunner.runUntil(() -> list(a).getCount() > 0 && a.optionsMenu != null, 20000));
        return a;
    }

    private static ListView list(MainActivity a) {
        return a.findViewById(android.R.id.list);
    }

    /**
     * Reads names from the adapter rather than the child views, so rows scrolled off screen are
     * included.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((Station) list.getAdapter().getItem(i)).getName());
        return names;
    }

    private static void tapTab(MainActivity a, int tag) {
        // The tab is clicked through its view, as a touch would, rather than selected in code.
        a.categoryTabs.findTabByTag(tag).view.performClick();
        HostRunner.runUntil(() -> false, 400); // the fragment swap and its touch lock (250 ms)
    }

    private static String tabText(MainActivity a, int tag) {
        // The title is read from the tab's custom view, where a chosen genre or province replaces
        // the default text.
        return ((TextView) a.categoryTabs.findTabByTag(tag).getCustomView().findViewById(R.id.a_tab_title)).getText().toString();
    }

    private static void tapRow(ListView list, int position) {
        // getView with no recycled view builds a fresh row to pass as the clicked view. The id
        // comes from the adapter, so the item listener receives the same values a real tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        // As in tapTab, a condition that never holds turns runUntil into a fixed 400 ms wait.
        HostRunner.runUntil(() -> false, 400);
    }

    private static void clearFavorites(MainActivity a) {
        for (Integer id : new ArrayList<>(LocalDataManager.getFavoriteIds(a)))
            LocalDataManager.removeFavorite(a, id);
    }

    @Test
    public void genreAndProvinceFiltersChangeTheTabAndBackWalksOut() {
        MainActivity a = launch();
        tapTab(a, 21997);
        assertTrue(a.isGroupingListShown());
        ListView groups = list(a);
        assertTrue(groups.getAdapter() instanceof TagAdapter);
        assertEquals(6, groups.getCount());
        int rock = -1;
        // Finds Rock by name in DataManager's tag list and uses that index as the adapter row.
        // This assumes the adapter rows follow the order of the tag list.
        for (int i = 0; i < groups.getCount(); i++)
            if (DataManager.getTags().get(i).getName().equals("Rock")) rock = i;
        View row = groups.getAdapter().getView(rock, null, groups);
        assertEquals("Rock", ((TextView) row.findViewById(R.id.stationNameView)).getText().toString());
        tapRow(groups, rock);
        assertFalse(a.isGroupingListShown());
        assertEquals(List.of("Kule Rock"), names(list(a)));
        // Choosing a genre retitles the genre tab with the genre's name; clearing the filter later
        // restores the tab_genres string.
        assertEquals("Rock", tabText(a, 21997));

        a.onBackPressed(); // filtered genre list -> its grouping list
        HostRunner.runUntil(() -> false, 400);
        assertTrue(a.isGroupingListShown());
        assertEquals(21997, a.categoryTabs.getSelectedTabTag());
        a.onBackPressed(); // grouping list -> all stations
        HostRunner.runUntil(() -> false, 400);
        assertFalse(a.isGroupingListShown());
        assertEquals(21995, a.categoryTabs.getSelectedTabTag());
        assertEquals(8, list(a).getCount());

        // a genre chosen elsewhere (the station menu) moves to its tab; tapping that tab again clears it
        a.onGenreSelected(DataManager.getTagById(4), true);
        HostRunner.runUntil(() -> false, 400);
        assertEquals(21997, a.categoryTabs.getSelectedTabTag());
        assertEquals(2, list(a).getCount());
        // Tapping the already selected genre tab drops the filter and shows the grouping list
        // again.
        tapTab(a, 21997);
        assertTrue(a.isGroupingListShown());
        assertEquals(a.getString(R.string.tab_genres), tabText(a, 21997));
        tapTab(a, 21995);

        tapTab(a, 21998);
        ListView provinces = list(a);
        assertTrue(provinces.getAdapter() instanceof ProvinceAdapter);
        assertEquals(6, provinces.getCount()); // a header row above each group's provinces
        // Row 0 is a header whose text is in stationNameLabel. Province rows carry
        // stationNameView, and the loop below skips rows that lack it.
        assertEquals("Turkey", ((TextView) provinces.getAdapter().getView(0, null, provinces).findViewById(R.id.stationNameLabel)).getText().toString());
        int ankara = -1;
        for (int i = 0; i < provinces.getCount(); i++) {
            View r = provinces.getAdapter().getView(i, null, provinces);
            TextView name = r.findViewById(R.id.stationNameView);
            if (name != null && name.getText().toString().equals("Ankara")) ankara = i;
        }
        // ankara > 0 confirms the match is a province row below the first header, not the header
        // itself.
        assertTrue(ankara > 0);
        tapRow(provinces, ankara);
        assertEquals(List.of("Anadolu Türkü", "Başkent Haber"), names(list(a)));
        assertEquals("Ankara", tabText(a, 21998));

        // the toolbar's chevron walks back the same way
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        ImageButton chevron = null;
        // The chevron is taken to be the last ImageButton among the toolbar's children; it walks
        // back from a filtered list to its grouping list.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) chevron = (ImageButton) toolbar.getChildAt(i);
        chevron.performClick();
        HostRunner.runUntil(() -> false, 400);
        assertTrue(a.isGroupingListShown());
        assertTrue(list(a).getAdapter() instanceof ProvinceAdapter);
    }

    @Test
    public void toolbarTapScrollsTheListToTheTop() {
        MainActivity a = launch();
        ListView list = list(a);
        // Position 7 is the last of the eight rows, so selecting it moves the first visible
        // position off 0 in the 640 dp tall configuration.
        list.setSelection(7);
        HostRunner.runUntil(() -> list.getFirstVisiblePosition() > 0, 2000);
        assertTrue(list.getFirstVisiblePosition() > 0);
        // A click on the toolbar itself, not on a menu item, must bring the list back to the top.
        // It is polled for up to 2 s because the scroll need not be instant.
        a.findViewById(R.id.toolbar).performClick();
        assertTrue(HostRunner.runUntil(() -> list.getFirstVisiblePosition() == 0, 2000));
    }

    @Test
    public void tappingARowPlaysItsStation() {
        MainActivity a = launch();
        ListView list = list(a);
        // The station is taken from the adapter before the tap, so after the tap the current
        // station can be compared with it directly.
        Station third = (Station) list.getAdapter().getItem(2);
        tapRow(list, 2);
        assertEquals(third, PlayingManager.getCurrentStation());
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getState() == PlayingManager.PlayerState.PLAYING, 20000));
    }

    @Test
    public void sortOrderResortsTheListAndFavouritesReorderByDragWithTheTipOnce() {
        MainActivity a = launch();
        tapTab(a, 21995);
        List<String> byName = List.of("Anadolu Türkü", "Başkent Haber", "Ege Pop", "Gece Caz", "Kule FM", "Kule Klasik HD", "Kule Rock", "Sessiz Radyo");
        List<String> byHits = List.of("Kule FM", "Anadolu Türkü", "Kule Rock", "Ege Pop", "Kule Klasik HD", "Başkent Haber", "Gece Caz", "Sessiz Radyo");
        for (int i = 0; i < 2; i++) {
            // Two toggles cover both orders, as in the station list activity test, but this screen
            // shows its own message strings.
            a.optionsMenu.performIdentifierAction(R.id.action_sorting_mode, 0);
            boolean popularity = SessionManager.getSortOrder() == SessionManager.StationSortOrder.Popularity;
            assertEquals(popularity ? byHits : byName, names(list(a)));
            assertEquals(a.getString(popularity ? R.string.message_sorting_mode_popularity : R.string.message_sorting_mode_alphabetical), ShadowToast.getTextOfLatestToast());
        }

        clearFavorites(a);
        // Added in the order 4, 1, 8. The favourites tab then lists Ege Pop, Kule FM, Gece Caz,
        // which is neither the name order nor the popularity order, so the list follows the stored
        // order.
        LocalDataManager.addFavorite(a, 4);
        LocalDataManager.addFavorite(a, 1);
        LocalDataManager.addFavorite(a, 8);
        tapTab(a, 21996);
        assertEquals(List.of("Ege Pop", "Kule FM", "Gece Caz"), names(list(a)));
        a.optionsMenu.performIdentifierAction(R.id.action_sorting_mode, 0); // the same item starts dragging here
        HostRunner.runUntil(() -> false, 400);
        // Waits 400 ms before checking sort mode, the same settle time the tab and row helpers
        // use.
        assertTrue(a.stationListFragment.isSortingActive());
        assertEquals(a.getString(R.string.dialog_favorites_reorder_sorting_mode), ShadowToast.getTextOfLatestToast());
        // In sort mode the floating button becomes the finish control and is visible; finishing
        // hides it again.
        View finish = a.findViewById(R.id.fab_favorites_list_search_stations);
        assertEquals(View.VISIBLE, finish.getVisibility());

        ((DragSortListView) list(a)).moveItem(0, 2); // what a drop of the first row onto the last does
        assertEquals(List.of("Kule FM", "Gece Caz", "Ege Pop"), names(list(a)));
        // The stored favourites follow the drop without waiting for finish: ids 4, 1, 8 become 1,
        // 8, 4.
        assertEquals(List.of(1, 8, 4), LocalDataManager.loadFavorites(a)); // saved at once
        finish.performClick();
        HostRunner.runUntil(() -> false, 400);
        assertFalse(a.stationListFragment.isSortingActive());
        assertEquals(a.getString(R.string.order_has_been_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, finish.getVisibility());

        // Reset clears the recorded toasts, so a null latest toast shows that no tip appeared on
        // the second entry into sort mode.
        ShadowToast.reset();
        a.optionsMenu.performIdentifierAction(R.id.action_sorting_mode, 0);
        assertTrue(a.stationListFragment.isSortingActive());
        assertNull("the reorder tip shows once", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // laid out and in touch mode, as a phone is after a tap
    public void favouritesAddAndRemoveWithTheEmptyHint() {
        MainActivity a = launch();
        clearFavorites(a);
        tapTab(a, 21996);
        assertEquals(0, list(a).getCount());
        View hint = a.findViewById(R.id.station_list_secondary_view);
        // With no favourites the list is empty and the secondary view carrying the hint is
        // VISIBLE.
        assertEquals(View.VISIBLE, hint.getVisibility());
        a.optionsMenu.performIdentifierAction(R.id.action_sorting_mode, 0); // nothing to reorder
        assertFalse(a.stationListFragment.isSortingActive());
        assertEquals(a.getString(R.string.dialog_favorites_reorder_not_enough_stations), ShadowToast.getTextOfLatestToast());

        tapTab(a, 21995);
        assertEquals(View.GONE, hint.getVisibility());
        Station first = (Station) list(a).getAdapter().getItem(0);
        star(list(a), 0).performClick();
        assertTrue(LocalDataManager.isFavorite(a, first.getId()));

        tapTab(a, 21996);
        assertEquals(List.of(first.getName()), names(list(a)));
        assertEquals(View.GONE, hint.getVisibility());
        star(list(a), 0).performClick();
        // A short fixed wait lets the favourites list refresh after the removal before the count
        // and hint are checked.
        HostRunner.runUntil(() -> false, 200);
        assertFalse(LocalDataManager.isFavorite(a, first.getId()));
        assertEquals(0, list(a).getCount());
        assertEquals(View.VISIBLE, hint.getVisibility());
    }

    /** The favourite star of a row on screen. */
    private static ImageButton star(ListView list, int position) {
        // Waits up to 2 s for the row to be attached. The child index subtracts the first visible
        // position because a ListView's children cover only the rows on screen.
        HostRunner.runUntil(() -> list.getChildCount() > position, 2000);
        return (ImageButton) first(list.getChildAt(position - list.getFirstVisiblePosition()), ImageButton.class);
    }

    /**
     * Depth-first search that returns v itself or its first descendant that is an instance of
     * type, and null when none is.
     */
    private static View first(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = first(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
