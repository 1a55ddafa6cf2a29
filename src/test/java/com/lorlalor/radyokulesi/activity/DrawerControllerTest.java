/*
 * Drives the main screen's navigation drawer in Robolectric and checks what each entry does: the
 * sleep timer and its countdown title, setting, firing and cancelling the wake alarm, the night
 * mode popup in the drawer header, the social links dialog, the about link and the exit button.
 * Each test calls launch, which stores the controller that tearDown hands back to
 * HostRunner.closeMain. The host draws no frames, so settle steps the drawer's slide by hand, and
 * tapDrawerItem waits for the drawer to close only for items that close it. Dialogs are driven
 * through the latest one Robolectric recorded, and popup menu items are found by searching every
 * window root through reflection.
 */
package com.lorlalor.radyokulesi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;
import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.host.HostRunner;
import com.lorlalor.radyokulesi.manager.BootBroadcastReceiver;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.PlayingManager;
import com.lorlalor.radyokulesi.manager.SessionManager;
import com.lorlalor.radyokulesi.model.Station;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

/** The drawer's jobs (issue 15 items 1, 2, 4, 5) and the screens it opens (issue 9). */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DrawerControllerTest {
    /**
     * Set by launch; the night mode test reads it again after a theme change, because get then
     * returns the recreated activity rather than the first one.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        HostRunner.closeMain(controller);
    }

    private MainActivity launch() {
        // The notification permission is granted before the activity is built, so the app finds it
        // already held when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        controller = HostRunner.launchMain();
        return controller.get();
    }

    private static void idle() {
        // Runs every task on the paused main looper that is due now, without moving the looper
        // clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the drawer until it is open (or closed); the host draws no frames, so this runs its scroll steps. */
    private static void settle(DrawerLayout drawer, boolean open) {
        // Each poll runs one computeScroll step of the drawer and then checks its state, so the
        // condition both moves and tests the drawer; the assert fails if the wanted state is not
        // reached within the 3000 ms limit.
        assertTrue("drawer settles", HostRunner.runUntil(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START) == open;
        }, 3000));
        // Runs whatever the last scroll step left queued on the main looper.
        idle();
    }

    private static DrawerLayout openDrawer(MainActivity main) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        settle(drawer, true);
        return drawer;
    }

    /** Opens the drawer and taps the item; the drawer closes if the item asks it to. */
    private static void tapDrawerItem(MainActivity main, int id) {
        // Because && binds tighter than ||, the alarm item counts as closing only while no alarm
        // is stored; with an alarm stored it asks in a dialog, as the sleep timer item does, and
        // the drawer stays open, so waiting for a close would fail the settle assert. The value is
        // read before the tap, from the alarm state the tap acts on.
        boolean closes = id == R.id.action_about || id == R.id.action_options
                || id == R.id.action_alarm_set && LocalDataManager.getAlarm(main) == null;
        DrawerLayout drawer = openDrawer(main);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        if (closes) settle(drawer, false);
        idle();
    }

    private static String drawerTitle(MainActivity main, int id) {
        // The drawer is opened first so the title is read as the open drawer shows it.
        openDrawer(main);
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id).getTitle().toString();
    }

    private static Intent nextStarted(MainActivity main, Class<?> type) {
        // Takes the next queued start from the shadow; the helper expects one, since a null intent
        // would make getComponent throw.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static AlertDialog latestDialog() {
        // The cast fails if the latest dialog is not an androidx AlertDialog, which is the type
        // every caller here expects.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        // The idle lets the click's handling and the dialog's dismissal run before the caller
        // checks their effect.
        latestDialog().getButton(button).performClick();
        idle();
    }

    /** The selector's picker: "+" once per 5 minutes, then OK (or Cancel with no steps). */
    private static void pickSleepTime(Intent selector, int fiveMinuteSteps) {
        // The selector is built from the intent the main screen sent, and setup takes it through
        // create, start and resume so its picker dialog is showing.
        OffTimerSelectorActivity screen = Robolectric.buildActivity(OffTimerSelectorActivity.class, selector).setup().get();
        for (int i = 0; i < fiveMinuteSteps; i++)
            latestDialog().findViewById(mobi.upod.timedurationpicker.R.id.increase_button).performClick();
        // With zero steps the picker is cancelled, so no timer is set; two steps would pick ten
        // minutes. Either way the selector must finish.
        press(fiveMinuteSteps > 0 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen.isFinishing());
    }

    private static void playFirstStation(MainActivity main) {
        ListView list = main.findViewById(android.R.id.list);
        // Clicks row 0 with its view and id as a tap would, then waits up to 20000 ms for the
        // player to report PLAYING.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getState() == PlayingManager.PlayerState.PLAYING, 20000));
    }


    @Test
    public void sleepTimerFromDrawerCountsDownAndStopsPlayback() {
        MainActivity main = launch();
        playFirstStation(main);

        // No timer runs yet, so the item opens the selector instead of asking, and the drawer
        // stays open.
        tapDrawerItem(main, R.id.action_sleepmode_toggle);
        // One "+" step picks five minutes.
        pickSleepTime(nextStarted(main, OffTimerSelectorActivity.class), 1);
        assertTrue(SessionManager.isOffTimerActive());

        String first = drawerTitle(main, R.id.action_sleepmode_toggle);
        // The condition is never true, so the call only lets 1.5 seconds pass.
        HostRunner.runUntil(() -> false, 1500); // the countdown reads the wall clock
        String later = drawerTitle(main, R.id.action_sleepmode_toggle);
        // Right after a five-minute pick the remaining time must start with 00:04 or 00:05, such
        // as 00:04:59.
        assertTrue(first, first.matches(main.getString(R.string.action_sleepmode_active) + " - 00:0[45]:\\d\\d"));
        // Both titles share the label and a fixed-width HH:MM:SS, so string order matches time
        // order: 00:04:57 sorts before 00:04:59, which shows the countdown went down.
        assertTrue(later + " after " + first, later.compareTo(first) < 0);

        // Moves the looper clock five minutes ahead and runs all that falls due, which covers what
        // was left of the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(PlayingManager.PlayerState.STOPPED, PlayingManager.getState());
        assertEquals("Zzz...", ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.action_sleepmode_inactive) + " - " + main.getString(R.string.sleepmode_inactive_text),
                drawerTitle(main, R.id.action_sleepmode_toggle));
    }

    @Test
    public void sleepTimerOpensFromMenuAndFullScreenButtonAndCancellingAsksFirst() {
        MainActivity main = launch();
        playFirstStation(main);

        main.findViewById(R.id.button_station_menu).performClick();
        idle();
        // The argument is a menu item id, not a position, since clickPopupItem matches
        // MenuItem.getItemId.
        clickPopupItem(1); // "sleep", then the picker cancelled
        pickSleepTime(nextStarted(main, OffTimerSelectorActivity.class), 0);

        main.findViewById(R.id.nowPlayingFullScreenButtonClock).performClick();
        // The full-screen clock button opens the same selector; two steps set a ten-minute timer.
        pickSleepTime(nextStarted(main, OffTimerSelectorActivity.class), 2);
        assertTrue(SessionManager.isOffTimerActive());

        tapDrawerItem(main, R.id.action_sleepmode_toggle);
        assertNull("asks instead of opening the selector", shadowOf(main).getNextStartedActivity());
        // Declining keeps the timer, so the next tap must ask again.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(SessionManager.isOffTimerActive());
        tapDrawerItem(main, R.id.action_sleepmode_toggle);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(SessionManager.isOffTimerActive());
        assertEquals(main.getString(R.string.sleep_timer_cancelled_toast), ShadowToast.getTextOfLatestToast());
        // Eleven minutes passes the ten the timer was set for; playback still going shows that
        // cancelling left no stop behind.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertEquals(PlayingManager.PlayerState.PLAYING, PlayingManager.getState());
    }

    @Test
    public void alarmSetFromDrawerShowsThereAndPlaysItsStationAtItsTime() {
        MainActivity main = launch();
        tapDrawerItem(main, R.id.action_alarm_set);
        AlarmSetActivity screen = Robolectric.buildActivity(AlarmSetActivity.class, nextStarted(main, AlarmSetActivity.class)).setup().get();
        // Two hours ahead, so even after the picker drops the seconds the trigger is still more
        // than an hour away, as the later check requires.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, 2);
        TimePicker time = screen.findViewById(R.id.alarm_time_picker);
        time.setHour(at.get(Calendar.HOUR_OF_DAY));
        time.setMinute(at.get(Calendar.MINUTE));
        ((Spinner) screen.findViewById(R.id.alarm_station_spinner)).setSelection(1);
        // Read at the same index as the spinner row chosen, so the test relies on the spinner
        // listing stations in DataManager's order.
        Station station = DataManager.getStations().get(1);
        screen.findViewById(R.id.alarm_set_button).performClick();
        assertTrue(screen.isFinishing());

        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms(screen).peekNextScheduledAlarm();
        // The trigger time, formatted in the default time zone, must match the hour and minute
        // that were picked.
        assertEquals(String.format("%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)),
                new java.text.SimpleDateFormat("HH:mm").format(alarm.getTriggerAtMs()));
        assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() > 60 * 60 * 1000L);
        assertTrue(BootBroadcastReceiver.isReceiverEnabled(context));
        assertEquals(main.getString(R.string.action_alarm_active) + " - " + String.format("%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)),
                drawerTitle(main, R.id.action_alarm_set));

        // Destroying the screen makes the alarm start playback with no activity running.
        controller.pause().stop().destroy(); // the user left the app
        // Sends the alarm's PendingIntent by hand, as the alarm manager would when it falls due.
        fire(alarm.operation);
        assertTrue(HostRunner.runUntil(() -> PlayingManager.getState() == PlayingManager.PlayerState.PLAYING, 20000));
        assertEquals(station.getId(), PlayingManager.getCurrentStation().getId());
        // Firing uses the alarm up: it is no longer stored and the boot receiver is turned off
        // again.
        assertNull("the alarm is used up", LocalDataManager.getAlarm(context));
        assertFalse(BootBroadcastReceiver.isReceiverEnabled(context));
    }

    /** The alarms set through this context (the host keeps one list per context, a device one in all). */
    static ShadowAlarmManager alarms(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    static void fire(PendingIntent operation) {
        try {
            // send throws CanceledException if the PendingIntent was cancelled, which is turned
            // into a test failure.
            operation.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        // The idle delivers what the send queued, and the HostRunner call then brings up services
        // requested meanwhile, so playback can start before the caller polls for it.
        idle();
        HostRunner.startRequestedServices();
    }

    @Test
    public void cancellingTheAlarmAsksFirst() {
        MainActivity main = launch();
        Context context = RuntimeEnvironment.getApplication();
        // Stores and schedules an alarm for the first station one hour (3600000 ms) ahead straight
        // through SessionManager, so the drawer item finds one already set.
        SessionManager.scheduleAlarm(main, new LocalDataManager.Alarm(DataManager.getStations().get(0), System.currentTimeMillis() + 3600000));
        ShadowAlarmManager alarms = alarms(main);

        tapDrawerItem(main, R.id.action_alarm_set);
        assertNull("asks instead of opening the alarm screen", shadowOf(main).getNextStartedActivity());
        // Declining keeps both the stored alarm and the scheduled one.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(LocalDataManager.getAlarm(context));
        assertNotNull(alarms.peekNextScheduledAlarm());

        tapDrawerItem(main, R.id.action_alarm_set);
        // Confirming removes the stored alarm, unschedules it and turns off the boot receiver.
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(LocalDataManager.getAlarm(context));
        assertNull(alarms.peekNextScheduledAlarm());
        assertFalse(BootBroadcastReceiver.isReceiverEnabled(context));
        assertEquals(main.getString(R.string.info_alarm_cancelled), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.action_alarm_active) + " - " + main.getString(R.string.sleepmode_inactive_text),
                drawerTitle(main, R.id.action_alarm_set));
    }

    @Test
    public void nightModeFromDrawerHeaderIsSavedAppliedAndRecreatesTheScreen() {
        MainActivity main = launch();
        // The header button opens a popup in its own window, which clickPopupItem then searches
        // for the always-dark item.
        main.findViewById(R.id.nav_drawer_night_mode_button).performClick();
        idle();
        clickPopupItem(R.id.action_night_mode_on);
        // Changing the mode recreates the activity, so this waits up to 3000 ms for the controller
        // to hold a new instance; the result is checked just below.
        HostRunner.runUntil(() -> controller.get() != main, 3000);

        assertEquals(LocalDataManager.NightMode.NightModeSetting.ALWAYS_DARK, LocalDataManager.getNightModeSetting(RuntimeEnvironment.getApplication()));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        MainActivity recreated = controller.get();
        assertTrue("recreated", recreated != main);
        assertTrue(LocalDataManager.NightMode.isNightModeActive(recreated));
        // In night mode the header button is shown at alpha 0.3, checked to within 0.001.
        assertEquals(0.3f, recreated.findViewById(R.id.nav_drawer_night_mode_button).getAlpha(), 0.001f);

        recreated.findViewById(R.id.nav_drawer_night_mode_button).performClick();
        idle();
        clickPopupItem(R.id.action_night_mode_auto);
        HostRunner.runUntil(() -> controller.get() != recreated, 3000);
        assertEquals(LocalDataManager.NightMode.NightModeSetting.AUTOMATIC, LocalDataManager.getNightModeSetting(RuntimeEnvironment.getApplication()));
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        assertTrue(controller.get() != recreated);
    }

    @Test
    public void socialLinksAboutAndExit() {
        MainActivity main = launch();
        tapDrawerItem(main, R.id.action_random_seek);
        // The social links dialog is found under the tag random_seek_fragment, the same name as
        // the drawer item that opens it.
        DialogFragment social = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("random_seek_fragment");
        assertTrue(social instanceof app.radio.SocialLinksDialogFragment);
        social.requireDialog().findViewById(R.id.social_button_instagram).performClick();
        idle();
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(main.getString(R.string.instagram_url), link.getDataString());
        // Following a link also removes the dialog.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("random_seek_fragment"));

        tapDrawerItem(main, R.id.action_about);
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, about.getAction());
        // About opens the app's store page by package name.
        assertEquals("appmarket://details?id=com.lorlalor.radyokulesi", about.getDataString());

        playFirstStation(main);
        openDrawer(main);
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The close button sits in the drawer header, the first header view, not in the menu.
        nav.getHeaderView(0).findViewById(R.id.nav_drawer_close).performClick();
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(PlayingManager.PlayerState.STOPPED, PlayingManager.getState());
        assertFalse(PlayingManager.isPlaying());
        // Exit stops playback and starts MainActivity again with an intent that, delivered through
        // newIntent to the running instance, makes it finish.
        Intent terminate = nextStarted(main, MainActivity.class);
        controller.newIntent(terminate);
        assertTrue(main.isFinishing());
    }

    /** Taps the item of the popup menu now showing (androidx PopupMenu draws a list in its own window). */
    static void clickPopupItem(int id) {
        try {
            // WindowManagerGlobal is not public API, so it is reached by reflection; it lists
            // every window root, including the popup's own window, which lies outside the
            // activity's view tree.
            Class<?> globalType = Class.forName("android.view.WindowManagerGlobal");
            Object global = globalType.getMethod("getInstance").invoke(null);
            for (String name : (String[]) globalType.getMethod("getViewRootNames").invoke(global)) {
                // The first root holding the item wins; the looper is idled so the click's effect
                // has run when the caller continues.
                if (clickMenuItem((View) globalType.getMethod("getRootView", String.class).invoke(global, name), id)) {
                    idle();
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            // A reflective failure, like a search that finds no item in any root, fails the test.
            throw new AssertionError(e);
        }
        throw new AssertionError("no popup item " + id);
    }

    private static boolean clickMenuItem(View view, int id) {
        // A ListView with an adapter is searched through its adapter items and its children are
        // not visited; any other ViewGroup is searched child by child, depth first.
        if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                // Only adapter items that are MenuItems with a matching id count; the click passes
                // the row view at the same index, its position and its id.
                if (item instanceof MenuItem && ((MenuItem) item).getItemId() == id)
                    return list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                if (clickMenuItem(group.getChildAt(i), id)) return true;
        }
        // Plain views and lists without the item end the branch with false, so the caller moves on
        // to the next child or root.
        return false;
    }
}
