/*
 * Tests NowPlayingFragment's mini player in MainActivity. It covers name, logo, status, progress
 * and button icons across loading, playing and stopped, and favorite toggling. It also covers the
 * station menu's filters, sleep, share, error report and links entries, and catching up on a
 * station change delivered while the fragment is detached. For the first test the instance
 * subscribes itself to EventBus, so onEvent can record whether the loading indicator was visible
 * during LOADING. That state is over by the time play returns.
 */
package com.lorlalor.radyokulesi.fragment.nowplaying;

import static com.lorlalor.radyokulesi.fragment.nowplaying.NowPlayingDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.activity.OffTimerSelectorActivity;
import com.lorlalor.radyokulesi.host.HostRunner;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.MessageEvent;
import com.lorlalor.radyokulesi.manager.PlayingManager;
import com.lorlalor.radyokulesi.manager.PlayingManager.PlayerState;
import com.lorlalor.radyokulesi.model.Station;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NowPlayingFragmentTest {
    /**
     * Assigned before registration and read by onEvent. The flag only ever goes from false to
     * true.
     */
    private ProgressBar loadingIndicator;
    private boolean indicatorShownWhileLoading;

    /**
     * EventBus calls this for each MessageEvent while the instance is registered, and it records a
     * sighting when the player is LOADING and the indicator is shown.
     */
    @Subscribe
    public void onEvent(MessageEvent event) {
        if (PlayingManager.getState() == PlayerState.LOADING && loadingIndicator.isShown()) indicatorShownWhileLoading = true;
    }

    /**
     * Returns the resource id the view's drawable was created from, read through its Robolectric
     * shadow.
     */
    private static int icon(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void miniPlayerShowsAndControlsTheStation() {
        MainActivity a = launch().get();
        TextView name = a.findViewById(R.id.text_station_name);
        TextView status = a.findViewById(R.id.text_playing_status);
        ImageView logo = a.findViewById(R.id.image_station_logo);
        ImageButton play = a.findViewById(R.id.button_play);
        ImageButton favorite = a.findViewById(R.id.button_favorite);
        ProgressBar progress = a.findViewById(R.id.progressbar);
        loadingIndicator = a.findViewById(R.id.progress_loading);
        // Registration must come before play so LOADING events are seen; unregistering right after
        // play stops later events from reaching onEvent.
        EventBus.getDefault().register(this);

        Station s = play(a, 4); // a station no other test here plays, so it starts from loading
        EventBus.getDefault().unregister(this);
        assertTrue("loading indicator while loading", indicatorShownWhileLoading);
        assertEquals(s.getName(), name.getText().toString());
        // The logo arrives later than the name and counts as loaded once it is a BitmapDrawable.
        assertTrue(HostRunner.runUntil(() -> logo.getDrawable() instanceof BitmapDrawable, 5000));
        // Playing means the status equals PlayingManager's PLAYING label and the progress bar is
        // at its maximum.
        assertTrue(HostRunner.runUntil(() -> status.getText().toString()
                .equals(PlayingManager.getStateLabel(a, PlayerState.PLAYING)) && progress.getProgress() == progress.getMax(), 5000));
        assertEquals(R.drawable.ic_pause_black_24dp, icon(play));

        favorite.performClick();
        assertTrue(LocalDataManager.isFavorite(a, 4));
        assertEquals(R.drawable.ic_favorite_24dp, icon(favorite));
        favorite.performClick();
        assertFalse(LocalDataManager.isFavorite(a, 4));

        // Stopping must reset progress to 0 and switch the status and icon. Tapping the logo then
        // starts playback again.
        play.performClick();
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getState() == PlayerState.STOPPED
                && status.getText().toString().equals(a.getString(R.string.player_state_stopped)) && progress.getProgress() == 0, 5000));
        assertEquals(R.drawable.ic_play_arrow_black_24dp, icon(play));
        logo.performClick();
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getState() == PlayerState.PLAYING, 15000));
    }

    /**
     * Checks the station menu's entries and then uses each one in turn: genre and province
     * filters, sleep, share and error report.
     */
    @Test
    public void stationMenuFiltersSleepsReportsAndShares() {
        MainActivity a = launch().get();
        Station s = play(a, 1); // Pop, İstanbul, links
        ListView list = a.findViewById(android.R.id.list);
        String pop = a.getString(R.string.app_station_filter_title, "Pop");
        String istanbul = a.getString(R.string.app_station_filter_title, s.getProvinceName());
        ListView items = openMenu(a, R.id.button_station_menu);
        // Station 1 has links, and its menu has six items. The genre and province entries are told
        // apart by title and checked by icon.
        assertEquals(6, items.getCount());
        for (int i = 0; i < items.getCount(); i++) {
            MenuItem item = (MenuItem) items.getItemAtPosition(i);
            String title = item.getTitle().toString();
            if (title.equals(pop)) assertEquals(R.drawable.ic_category_black_24dp, shadowOf(item.getIcon()).getCreatedFromResId());
            if (title.equals(istanbul)) assertEquals(R.drawable.ic_location_city_black_24dp, shadowOf(item.getIcon()).getCreatedFromResId());
        }
        closeMenu(items);

        // The list counts are compared with genre 1 and province 34, the ids this station's Pop
        // and province entries filter by.
        pick(a, R.id.button_station_menu, pop);
        assertEquals(DataManager.getStationsByGenre(1).size(), list.getCount());
        pick(a, R.id.button_station_menu, istanbul);
        assertEquals(DataManager.getStationsByProvince(34).size(), list.getCount());

        pick(a, R.id.button_station_menu, a.getString(R.string.app_station_options_sleep));
        assertEquals(OffTimerSelectorActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        pick(a, R.id.button_station_menu, a.getString(R.string.app_station_options_share));
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(s.getName()));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(DataManager.buildStoreUrl(1)));

        // The report count taken here lets the new report be read by its index once the local
        // server receives it.
        int reports = HostRunner.server().failReports().size();
        pick(a, R.id.button_station_menu, a.getString(R.string.app_station_options_report_error));
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        Button send = report.getButton(AlertDialog.BUTTON_POSITIVE);
        // Send starts disabled, and a click on it leaves the dialog open.
        assertFalse(send.isEnabled());
        send.performClick();
        assertTrue(report.isShowing());
        // Choosing row 1 enables send. The server then receives msg UserReport::interruptions with
        // the station's name and stream URL, and a thank-you toast names the station.
        report.getListView().performItemClick(null, 1, 1);
        assertTrue(send.isEnabled());
        send.performClick();
        assertFalse(report.isShowing());
        assertTrue(HostRunner.runUntil(() -> HostRunner.server().failReports().size() > reports, 5000));
        Map<String, String> sent = HostRunner.server().failReports().get(reports);
        assertEquals("UserReport::interruptions", sent.get("msg"));
        assertEquals(s.getName(), sent.get("station"));
        assertEquals(s.getUrl(), sent.get("url"));
        assertEquals(a.getString(R.string.app_station_fail_report_thanks_text, s.getName()), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The links entry must be missing for a station without links and must open the links dialog
     * for one that has them.
     */
    @Test
    public void stationMenuOffersLinksOnlyForStationsThatHaveThem() {
        MainActivity a = launch().get();
        String links = a.getString(R.string.app_station_options_external_links);
        play(a, 3); // Kule Rock: no links
        ListView items = openMenu(a, R.id.button_station_menu);
        for (int i = 0; i < items.getCount(); i++)
            assertNotEquals(links, ((MenuItem) items.getItemAtPosition(i)).getTitle().toString());
        closeMenu(items);
        // For station 6, picking the entry adds the dialog fragment under the tag
        // random_seek_fragment.
        play(a, 6);
        pick(a, R.id.button_station_menu, links);
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("random_seek_fragment"));
    }

    /**
     * Detaching destroys the fragment's view. The station change is delivered while detached, and
     * reattaching must then show the new station's name.
     */
    @Test
    public void withoutItsViewTheSheetWaitsAndCatchesUpWhenTheViewComesBack() {
        MainActivity a = launch().get();
        NowPlayingFragment f = fragment(a);
        a.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
        Station s = play(a, 2);
        // This is called directly while the fragment has no view, so the update must wait until
        // the view comes back.
        f.onEventMainThread(new MessageEvent("EVENT_STATION_CHANGED"));
        a.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
        assertEquals(s.getName(), ((TextView) a.findViewById(R.id.text_station_name)).getText().toString());
    }
}
