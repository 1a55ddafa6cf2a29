/*
 * Checks the rate prompt across launches in one test: the first launch plays a station without it,
 * then eight more launches that only create and destroy the screen, with the install date moved
 * back four days in the rating library's preferences, lead to a tenth launch whose playback brings
 * the prompt. Accepting it must open the store page, mark the current build as rated and leave
 * playback running. launchAndPlay reports a prompt only for a showing dialog that is new since
 * before the play and carries the rate title.
 */
package com.lorlalor.radyokulesi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.host.HostRunner;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.PlayingManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The rate prompt (issue 15 item 6), in a process of its own: the rating library keeps its
 * counts from the first launch on.
 */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityRatePromptTest {

    @After
    public void tearDown() {
        // Each test ends with the player service quit, whatever state playback is in.
        PlayingManager.quitActivePlayerService();
    }

    /** A launch where the user plays the first station; true if the rate prompt came with it. */
    private static boolean launchAndPlay(ActivityController<MainActivity> controller) {
        MainActivity main = controller.setup().get();
        // Waits up to 20000 ms for station data before any row is tapped.
        assertTrue(HostRunner.runUntil(DataManager::hasStations, 20000));
        // The dialog that was latest before the tap, so an older dialog does not count as the
        // prompt.
        Dialog before = ShadowDialog.getLatestDialog();
        ListView list = main.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getState() == PlayingManager.PlayerState.PLAYING, 20000));
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != before && latest.isShowing() && main.getString(R.string.stubs_rate_title)
                .equals(((TextView) latest.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void ratePromptComesWithPlaybackOnceItsConditionsAreMet() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, HostRunner.launcherIntent());
        assertFalse("not at the first launch", launchAndPlay(first));
        PlayingManager.stopPlaying();
        first.pause().stop().destroy();

        // Eight launches later, with the app installed four days ago (as the rating library keeps it),
        // the tenth launch is the one.
        RuntimeEnvironment.getApplication().getSharedPreferences("stubs_app_rate", 0).edit()
                .putLong("install_date", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
        // Four days is 345,600,000 ms; each create and destroy counts as one launch, so together
        // with the first launch these make nine.
        for (int i = 0; i < 8; i++) Robolectric.buildActivity(MainActivity.class, HostRunner.launcherIntent()).create().destroy();
        ActivityController<MainActivity> tenth = Robolectric.buildActivity(MainActivity.class, HostRunner.launcherIntent());
        assertTrue(launchAndPlay(tenth));

        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The store intent comes from the tenth launch's activity, the one showing the prompt.
        Intent store = shadowOf(tenth.get()).getNextStartedActivity();
        assertEquals("appmarket://details?id=com.lorlalor.radyokulesi", store.getDataString());
        assertTrue(LocalDataManager.isCurrentBuildRated(RuntimeEnvironment.getApplication()));
        // Accepting the prompt leaves playback running.
        assertEquals(PlayingManager.PlayerState.PLAYING, PlayingManager.getState());
        tenth.pause().stop().destroy();
    }
}
