/*
 * Opens the options screen through the main screen's drawer and taps each check box and the
 * ducking list. It checks that every value the screen writes is what LocalDataManager reads back.
 * It then restarts the main activity to see the stored start-up choices take effect. Navigation
 * goes from the drawer item, through the drawer's closing animation, to the recorded start intent.
 * From that intent the test builds an OptionsActivity whose content fragment is the preference
 * screen. The controller field holds whichever main activity is live, so tearDown can close it.
 */
package com.lorlalor.radyokulesi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.navigation.NavigationView;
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

import java.util.function.Predicate;

/** The options screen (issue 9 item 3, issue 15 item 3): what it sets is what the code reads. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OptionsActivityTest {
    /**
     * Set by launch and replaced by the relaunch near the end, so it always refers to the most
     * recently launched main activity.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // JUnit runs this after every test, including a failed one, so a main activity left open
        // by an assertion failure still gets closed.
        HostRunner.closeMain(controller);
    }

    private MainActivity launch() {
        controller = HostRunner.launchMain();
        return controller.get();
    }

    /**
     * Builds the options activity from the given intent and returns the fragment placed in
     * android.R.id.content. The cast assumes that is where the screen puts its preference
     * fragment.
     */
    private static PreferenceFragmentCompat options(Intent intent) {
        OptionsActivity screen = Robolectric.buildActivity(OptionsActivity.class, intent).setup().get();
        return (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Each check box: shown as the code reads it with nothing stored, and read back flipped after a tap. */
    private static void tapAndReadBack(PreferenceFragmentCompat options, String key, Predicate<Context> reader) {
        // The readers get the application context, not the options activity, the same context the
        // main activity's code would see.
        Context context = RuntimeEnvironment.getApplication();
        CheckBoxPreference box = options.findPreference(key);
        // The box's state before any tap is what the screen shows with nothing stored, so it must
        // match the reader's default; a mismatch means the screen and the code disagree.
        boolean shown = box.isChecked();
        assertEquals(key + " default", shown, reader.test(context));
        // A click on a CheckBoxPreference toggles it and persists the new value, so the reader
        // must now return the opposite of what was shown.
        box.performClick();
        assertEquals(key, !shown, reader.test(context));
    }

    @Test
    public void settingsFromTheDrawersOptionsAreReadBackByTheCodeThatUsesThem() {
        MainActivity main = launch();
        Context context = RuntimeEnvironment.getApplication();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.action_options, 0);
        // The drawer closes with an animation that computeScroll steps forward, so polling for up
        // to 3000 ms advances it until the drawer reports closed. The started intent is read only
        // after this and a looper idle.
        HostRunner.runUntil(() -> { drawer.computeScroll(); return !drawer.isDrawerOpen(GravityCompat.START); }, 3000);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(OptionsActivity.class.getName(), started.getComponent().getClassName());

        PreferenceFragmentCompat options = options(started);
        // Each call pairs a preference key with the LocalDataManager method that reads it. Some
        // keys come from string resources and two are literals.
        tapAndReadBack(options, main.getString(R.string.debug_flag_2100_enabled), LocalDataManager::isAutoPlayOnStartupEnabled);
        tapAndReadBack(options, "setting_start_with_favorites", LocalDataManager::isStartWithFavoritesEnabled);
        tapAndReadBack(options, main.getString(R.string.debug_flag_2113_enabled), LocalDataManager::isWakeLockEnabled);
        tapAndReadBack(options, main.getString(R.string.debug_flag_2122_enabled), LocalDataManager::shouldStopOnBecomingNoisy);
        tapAndReadBack(options, main.getString(R.string.debug_flag_2121_enabled), LocalDataManager::isQuitWithAppEnabled);
        tapAndReadBack(options, "setting_suppress_notices", LocalDataManager::isNoticeSuppressed);

        ListPreference ducking = options.findPreference(main.getString(R.string.debug_flag_2120_enabled));
        // The list stores its choice as a string. The value shown with nothing stored is "0", and
        // the next assertion ties it to ducking not being disabled.
        assertEquals("0", ducking.getValue());
        assertEquals(false, LocalDataManager.isDuckingDisabled(context));
        ducking.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking position 1 picks the list's second entry. The idle that follows lets the
        // dialog's click handler store the value before it is read back.
        choices.getListView().performItemClick(choices.getListView().getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("keep playing at full volume", LocalDataManager.isDuckingDisabled(context));

        // The next start opens the favourites and plays the last station by itself.
        LocalDataManager.saveLastPlayedStation(context, DataManager.getStations().get(2));
        // The first main activity is fully destroyed before the relaunch, so the new launch reads
        // the stored settings as a fresh start would.
        controller.pause().stop().destroy();
        MainActivity next = launch();
        // The relaunch's selected tab and its autoplay follow the check boxes flipped above. The
        // station saved just before must be the one playing, with up to 20 s allowed for it to
        // reach PLAYING.
        assertEquals(21996, next.lastSelectedTab);
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getState() == PlayingManager.PlayerState.PLAYING, 20000));
        assertEquals(DataManager.getStations().get(2).getId(), PlayingManager.getCurrentStation().getId());
    }
}
