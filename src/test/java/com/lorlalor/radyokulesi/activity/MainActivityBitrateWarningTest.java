/*
 * Checks the warning shown when playback moves to station 5, flagged as very high bitrate, using
 * launch and play from NowPlayingDriver. tapFlagged plays station 1 first, taps the flagged row
 * and waits for the warning dialog, whose title must name that station. The tests then accept it,
 * decline it, cancel it or replace it with another station and check the player's state; the last
 * one sends the station while the screen is paused and expects a toast instead of a dialog.
 */
package com.lorlalor.radyokulesi.activity;

import static com.lorlalor.radyokulesi.fragment.nowplaying.NowPlayingDriver.*;
import static org.junit.Assert.*;

import android.text.Html;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.host.HostRunner;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.manager.PlayingManager;
import com.lorlalor.radyokulesi.manager.PlayingManager.PlayerState;
import com.lorlalor.radyokulesi.model.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityBitrateWarningTest {
    /**
     * A station id, compared with Station.getId, not a row position.
     */
    private static final int HD = 5; // flagged very high bitrate

    /** Plays another station, taps the flagged station's row and returns the warning shown for it. */
    private static AlertDialog tapFlagged(MainActivity a) {
        play(a, 1);
        ListView list = a.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++)
            if (((Station) list.getItemAtPosition(i)).getId() == HD) list.performItemClick(null, i, i);
        // Waits up to 10000 ms for an AlertDialog to be the latest dialog and to be showing.
        assertTrue(HostRunner.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 10000));
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        String title = ((TextView) warning.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
        assertEquals(a.getString(R.string.stationNameVeryHighBitrateWarning, DataManager.getStationById(HD).getName()), title);
        return warning;
    }

    @Test
    public void playAnywayKeepsPlaying() {
        MainActivity a = launch().get();
        AlertDialog warning = tapFlagged(a);
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(HostRunner.runUntil(() -> !warning.isShowing(), 2000));
        // The condition is never true, so this only waits two seconds, giving a late stop time to
        // happen before the state is read.
        HostRunner.runUntil(() -> false, 2000);
        assertEquals(PlayerState.PLAYING, PlayingManager.getState());
        assertEquals(HD, PlayingManager.getCurrentStation().getId());
    }

    @Test
    public void dismissingOrCancellingStops() {
        MainActivity a = launch().get();
        tapFlagged(a).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getState() == PlayerState.STOPPED, 5000));

        // cancel acts like the back key or a touch outside the dialog, not like a button.
        tapFlagged(a).cancel();
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getState() == PlayerState.STOPPED, 5000));
    }

    @Test
    public void anotherStationClosesTheWarningAndPlays() {
        MainActivity a = launch().get();
        AlertDialog warning = tapFlagged(a);
        play(a, 1);
        // Starting another station closes the warning at once, before any looper time passes.
        assertFalse(warning.isShowing());
        HostRunner.runUntil(() -> false, 1000);
        assertEquals(PlayerState.PLAYING, PlayingManager.getState());
    }

    @Test
    public void aToastWhenTheScreenIsNotShown() {
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        play(a, 1);
        c.pause();
        // Counts the dialogs shown so far, so the end can prove no new one was added.
        int dialogs = ShadowDialog.getShownDialogs().size();
        PlayingManager.setStation(DataManager.getStationById(HD), true, false); // e.g. from the notification or a media button
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getState() == PlayerState.PLAYING, 15000));
        // The string resource holds HTML markup; fromHtml reduces it to the plain text the toast
        // shows.
        String text = Html.fromHtml(a.getString(R.string.message_switched_to_a_very_high_bitrate_station, DataManager.getStationById(HD).getName())).toString();
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
