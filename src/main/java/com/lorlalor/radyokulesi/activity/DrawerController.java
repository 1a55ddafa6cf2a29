/*
 * Connects the navigation drawer's toggle, header buttons and menu items to session and local
 * data. The constructor builds the ActionBarDrawerToggle, binds the close-app and night-mode
 * header buttons, tints and sizes the arrow indicator, and registers on the EventBus. Opening the
 * drawer refreshes the sleep-timer and alarm titles, and while the off timer runs it also starts a
 * one-second Handler ticker that rewrites the timer title; closing the drawer stops the ticker.
 * Selections that open another screen are stored in pendingAction and run only once the drawer has
 * finished closing, and onEvent keeps the titles and ticker in step with state changes made
 * elsewhere.
 */
package com.lorlalor.radyokulesi.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.LocalDataManager.Alarm;
import com.lorlalor.radyokulesi.manager.LocalDataManager.NightMode;
import com.lorlalor.radyokulesi.manager.LocalDataManager.NightMode.NightModeSetting;
import com.lorlalor.radyokulesi.manager.MessageEvent;
import com.lorlalor.radyokulesi.manager.SessionManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.radio.SocialLinksDialogFragment;

/**
 * Drawer menüsünü kontrol eder.
 */
public class DrawerController {

    /**
     * Kept for the ticker and EventBus handlers, which have no context argument of their own, and
     * for the fragment manager used by the social links dialog.
     */
    private final AppCompatActivity activity;

    private final DrawerLayout drawerLayout;
    private final ActionBarDrawerToggle drawerToggle;
    private final Menu menu;

    /**
     * Assigned in the constructor; stays null if the header lookup throws, and
     * onNightModeButtonClick uses it as the popup anchor.
     */
    private ImageButton nightModeButton;

    /**
     * Doubles as the "ticker running" flag: it is non-null only between startTicker and
     * stopTicker, which is how startTicker avoids setting up a second ticker.
     */
    private Handler tickerHandler;
    private Runnable tickerRunnable;

    /**
     * Set by onDrawerItemSelected and consumed once by onDrawerClosed; if two selections happen
     * before a close, only the last one is kept.
     */
    private Runnable pendingAction;

    DrawerController(final AppCompatActivity activityParam, DrawerLayout drawerLayout, Toolbar toolbar, Menu menu) {
        this.drawerLayout = drawerLayout;
        this.menu = menu;
        activity = activityParam;

        // Passing null makes setMenuTitle rewrap each item's existing title in a SpannableString
        // without changing its text.
        for (int i = 0; i < menu.size(); i++) {
            setMenuTitle(menu.getItem(i), null);
        }

        this.drawerToggle = new ActionBarDrawerToggle(
                activityParam,
                this.drawerLayout, toolbar,
                R.string.drawer_open,
                R.string.drawer_close) {
            @Override public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                AppUtils.logDebug("Drawer menu opened");
                // Titles are recomputed on every open, so they show the current timer and alarm
                // state rather than the values from the previous open.
                updateMenuStatus(activityParam);
                // The ticker only runs when there is a countdown to show; an inactive timer keeps
                // a static title.
                if (SessionManager.isOffTimerActive()) {
                    startTicker();
                }
            }

            @Override public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                AppUtils.logDebug("Drawer menu closed");
                stopTicker();

                // Running the stored action here delays the launch until the drawer is fully
                // closed, and clearing it afterwards keeps a later close from repeating it.
                if (pendingAction != null) {
                    pendingAction.run();
                    pendingAction = null;
                }
            }
        };
        this.drawerLayout.addDrawerListener(drawerToggle);

        final NavigationView navigationView = drawerLayout.findViewById(R.id.nav_view);

        // Any failure while finding the header or the button is logged, and the constructor goes
        // on with the rest of its setup.
        try {
            ((ImageButton) navigationView.getHeaderView(0).findViewById(R.id.nav_drawer_close)).setOnClickListener(v -> showCloseAppDialog(activityParam, v));
        } catch (Exception e) {
            AppUtils.logError("Error while trying to bind to close app button in drawer layout: " + e.getMessage());
        }

        try {
            nightModeButton = navigationView.getHeaderView(0).findViewById(R.id.nav_drawer_night_mode_button);

            nightModeButton.setOnClickListener(v -> onNightModeButtonClick(activityParam, v));

            // The icon and its alpha are set from the current night mode and from whether the
            // stored setting is automatic.
            updateNightModeButton(activityParam, nightModeButton, NightMode.isNightModeActive(activityParam),
                    LocalDataManager.getNightModeSetting(activityParam).hasSameValue(NightModeSetting.AUTOMATIC));
        } catch (Exception e) {
            AppUtils.logError("Error while trying to bind to close app button in drawer layout: " + e.getMessage());
        }

        AppUtils.logDebug("Back button drawable setting...");
        final Resources r = activityParam.getResources();
        // mutate() gives this drawable its own state, so the SRC_IN colour filter does not tint
        // other uses of the same resource.
        final Drawable d = ResourcesCompat.getDrawable(r, R.drawable.ic_chevron_left_black_24dp, null)
                .mutate();
        d.setColorFilter(r.getColor(R.color.button_fg), PorterDuff.Mode.SRC_IN);

        this.drawerToggle.setHomeAsUpIndicator(d);
        final DrawerArrowDrawable indicator = this.drawerToggle.getDrawerArrowDrawable();
        // The three dimension resources are read as plain dp floats and converted to pixels before
        // being passed to the arrow drawable.
        indicator.setArrowHeadLength(AppUtils.dpToPixelsFloat(activityParam, ResourcesCompat.getFloat(r, R.dimen.indicator_length)));
        indicator.setArrowShaftLength(AppUtils.dpToPixelsFloat(activityParam, ResourcesCompat.getFloat(r, R.dimen.indicator_length_min)));
        indicator.setBarThickness(AppUtils.dpToPixelsFloat(activityParam, ResourcesCompat.getFloat(r, R.dimen.indicator_thickness)));

        // Syncs the indicator with the drawer's current open or closed state after the listener
        // and drawables are in place.
        this.drawerToggle.syncState();

        // From here until unregisterBus is called, onEvent receives posted MessageEvents.
        EventBus.getDefault().register(this);
    }

    private static void openAppRating(Context context) {
        AppUtils.openAppRating(context);
    }

    private static void runOnClick(Runnable onClick, View v) {
        onClick.run();
    }

    /**
     * Builds a themed popup anchored to the button's end edge and checks the item matching the
     * stored night mode setting before showing it.
     */
    private void showNightModeMenu(Context activityParam, ImageButton button) {
        final ContextThemeWrapper popupMenuContext = new ContextThemeWrapper(activityParam, R.style.ApplicationTheme_PopupOverlay);
        final PopupMenu popupMenu = new PopupMenu(popupMenuContext, button, Gravity.END);

        popupMenu.getMenuInflater().inflate(R.menu.night_mode_options, popupMenu.getMenu());

        final NightModeSetting currentSetting = LocalDataManager.getNightModeSetting(activityParam.getApplicationContext());
        popupMenu.getMenu().findItem(R.id.action_night_mode_auto).setChecked(currentSetting.hasSameValue(NightModeSetting.AUTOMATIC));
        popupMenu.getMenu().findItem(R.id.action_night_mode_on).setChecked(currentSetting.hasSameValue(NightModeSetting.ALWAYS_DARK));
        popupMenu.getMenu().findItem(R.id.action_night_mode_off).setChecked(currentSetting.hasSameValue(NightModeSetting.ALWAYS_LIGHT));

        AppUtils.logDebug("CHECKEDS Current night mode setting: " + currentSetting + ", checked states: auto=" + popupMenu.getMenu().findItem(R.id.action_night_mode_auto).isChecked() + ", always_night=" + popupMenu.getMenu().findItem(R.id.action_night_mode_on).isChecked() + ", always_light=" + popupMenu.getMenu().findItem(R.id.action_night_mode_off).isChecked());

        // Captured by the click listener so that choosing one option can uncheck the other two.
        final MenuItem[] nightModeMenuItems = new MenuItem[] {
                popupMenu.getMenu().findItem(R.id.action_night_mode_auto),
                popupMenu.getMenu().findItem(R.id.action_night_mode_on),
                popupMenu.getMenu().findItem(R.id.action_night_mode_off)
        };

        popupMenu.setOnMenuItemClickListener(menuItem -> onNightModeItemSelected(nightModeMenuItems, activityParam, button, menuItem));
        popupMenu.show();
    }

    private boolean onNightModeItemSelected(MenuItem[] nightModeMenuItems, Context activityParam, ImageButton button, MenuItem item) {
        AppUtils.logDebug("Night mode menu item pressed " + item);

        // Manual radio behaviour: after this loop only the clicked item is checked.
        for (MenuItem i : nightModeMenuItems) {
            i.setChecked(i == item);
        }

        int id = item.getItemId();

        final NightModeSetting wantedSetting;

        if (id == R.id.action_night_mode_on) {
            wantedSetting = NightModeSetting.ALWAYS_DARK;
        }
        else if (id == R.id.action_night_mode_off) {
            wantedSetting = NightModeSetting.ALWAYS_LIGHT;
        }
        else if (id == R.id.action_night_mode_auto) {
            wantedSetting = NightModeSetting.AUTOMATIC;
        }
        else {
            // An unrecognised id returns false, so the click counts as unhandled and no setting is
            // applied.
            AppUtils.logError("Unknown night mode menu item: " + item);
            return false;
        }

        // The setting is applied first, so the isNightModeActive read below comes after the
        // change.
        LocalDataManager.applyNightMode(activityParam, wantedSetting, false);

        updateNightModeButton(activityParam, button,
                NightMode.isNightModeActive(activityParam), wantedSetting.hasSameValue(NightModeSetting.AUTOMATIC));

        // Recreating the activity makes it reload with the newly applied theme; a plain Context
        // skips this step.
        if (activityParam instanceof AppCompatActivity) {
            ((AppCompatActivity) activityParam).recreate();
        }

        return true;
    }

    private void updateAlarmMenuItem(String label) {
        // The title is always "<active label> - <label>", even when the label is the inactive text
        // passed in by updateAlarmMenuItemText.
        final String text = drawerLayout.getContext().getString(R.string.action_alarm_active) + " - " + label;
        setMenuTitle(menu.findItem(R.id.action_alarm_set), text);
    }

    private void updateNightModeButton(Context context, ImageButton button, boolean isNightModeActive, boolean isAutomatic) {
        // The trailing comment's values: automatic at night gives 0.15, automatic in daytime gives
        // 0.25, and any manual setting gives 0.3.
        button.setImageDrawable(ContextCompat.getDrawable(context, isNightModeActive ? R.drawable.ic_night_mode : R.drawable.ic_day_mode));
        // dimmer in automatic mode
        button.setAlpha(isAutomatic ? (isNightModeActive ? 0.15F : 0.25F) : 0.3F);
    }

    private void updateOffTimerMenuItem(String label, Boolean isActive) {
        // isActive chooses between the active and inactive string resources, and the label is
        // added after " - ".
        final String title = drawerLayout.getContext().getString(
                isActive
                        ? R.string.action_sleepmode_active
                        : R.string.action_sleepmode_inactive)
                + " - " + label;

        setMenuTitle(menu.findItem(R.id.action_sleepmode_toggle), title);
    }

    private void startTicker() {
        // Calling this a second time while a ticker exists only logs; it never posts a second
        // runnable.
        if (tickerHandler == null) {
            AppUtils.logDebug("Setting up ticker update timer...");
            // The Handler posts to the looper of the thread that calls startTicker.
            tickerHandler = new Handler();
            tickerRunnable = new Runnable() {
                @Override
                public void run() {
                    updateOffTimerItem(activity);

                    // Example: with 2500 ms left, ticks run at 0, 1000, 2000 and 3000 ms, and at
                    // 3000 ms the remaining time is -500, so no further tick is posted; that last
                    // tick still refreshes the title.
                    if (SessionManager.getOffTimerEndTime() - System.currentTimeMillis() > 0L) {
                        tickerHandler.postDelayed(this, 1000);
                        AppUtils.logError("drawer timer ticked");
                    }
                }
            };
            tickerHandler.post(tickerRunnable);
        }
        else {
            AppUtils.logDebug("Uyku modu ticker timer already in place. Skipping setup. " + tickerHandler);
        }
    }

    private void updateAlarmMenuItemText(Context applicationContext) {
        final Alarm alarm = LocalDataManager.getAlarm(applicationContext);

        // With no stored alarm, the shared inactive text is shown instead of a formatted time.
        updateAlarmMenuItem(alarm == null ? applicationContext.getString(R.string.sleepmode_inactive_text) : formatAlarmLabel(alarm));
    }

    private void updateMenuStatus(Context applicationContext) {
        updateOffTimerItem(applicationContext);
        updateAlarmMenuItemText(applicationContext);
    }

    private void updateOffTimerItem(Context applicationContext) {
        final Boolean isOffTimerActive = SessionManager.isOffTimerActive();

        updateOffTimerMenuItem(
                isOffTimerActive ? getRemainingTimeText() : applicationContext.getString(R.string.sleepmode_inactive_text),
                isOffTimerActive);
    }

    private String getRemainingTimeText() {
        // Can be negative once the end time has passed; the value goes to formatDuration
        // unchanged.
        final long remainingTime = SessionManager.getOffTimerEndTime() - System.currentTimeMillis();
        return AppUtils.formatDuration(remainingTime);
    }

    private String formatAlarmLabel(Alarm alarm) {
        return AppUtils.formatTime(alarm.getTime());
    }

    private void setMenuTitle(MenuItem item, String title) {
        // A null title keeps the item's current text and only rewraps it.
        item.setTitle(new SpannableString(title == null ? item.getTitle() : title));
    }

    private void stopTicker() {
        if (tickerHandler != null) {
            AppUtils.logDebug("Cancelling drawer ticker update timer.");
            // Removes any queued tick, then nulls both fields so the next startTicker builds a
            // fresh pair.
            tickerHandler.removeCallbacks(tickerRunnable);
            tickerHandler = null;
            tickerRunnable = null;
        }
    }

    private static void onExitConfirmed(AppCompatActivity activity, DialogInterface dialog, int which) {
        SessionManager.terminateApp(activity);
    }

    private static void showCloseAppDialog(AppCompatActivity activity, View v) {

        // A null negative-button listener only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.notification_action_exit_application)
                .setMessage(R.string.action_exit_confirmation)
                .setPositiveButton(activity.getString(R.string.action_exit_application), (dialog, which) ->
                        onExitConfirmed(activity, dialog, which))
                .setNegativeButton(activity.getString(R.string.dialog_cancel), null)
                .setIcon(R.drawable.ic_close_app)
                .show();
    }

    private void onNightModeButtonClick(AppCompatActivity activity, View v) {
        showNightModeMenu(activity, nightModeButton);
    }

    private void onAlarmClearConfirmed(Context context, DialogInterface dialog, int which) {
        // After cancelling, the title is refreshed so the item shows the inactive text without the
        // drawer being reopened.
        SessionManager.cancelAlarm(context, true);

        Toast.makeText(context, R.string.info_alarm_cancelled, Toast.LENGTH_SHORT).show();
        updateAlarmMenuItemText(context);
    }

    private static void startAlarmActivity(Context context) {
        context.startActivity(new Intent(context, AlarmSetActivity.class));
    }

    private static void startOptionsActivity(Context context) {
        context.startActivity(new Intent(context, OptionsActivity.class));
    }

    void unregisterBus() {
        // Counterpart of the constructor's register call; without it, the bus keeps calling
        // onEvent on this instance.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Handles drawer menu item selection.
     *
     * @param activityParam context used for dialogs and started activities
     * @return always true
     */
    boolean onDrawerItemSelected(MenuItem menuItem, final Context activityParam) {
        // The sleep-timer toggle, the alarm-clear dialog and the social links dialog return while
        // the drawer stays open; every other id, unknown ones included, closes the drawer, and any
        // stored pendingAction runs after the close.
        final int id = menuItem.getItemId();

        AppUtils.logDebug("Drawer menu item pressed: " + menuItem);

        if (id == R.id.action_sleepmode_toggle) {
            // The drawer is left open; the timer state change comes back through onEvent, which
            // updates the title and starts or stops the ticker.
            SessionManager.toggleOffTimer(activityParam);
            return true;
        }
        else if (id == R.id.action_alarm_set) {
            // When an alarm already exists, tapping the item offers to clear it instead of opening
            // the alarm screen.
            if (LocalDataManager.getAlarm(activityParam) != null) {
                new AlertDialog.Builder(activityParam)
                        .setTitle(activityParam.getString(R.string.action_alarm))
                        .setMessage(activityParam.getString(R.string.dialog_alarm_clear_confirmation))
                        .setIcon(R.drawable.ic_alarm_off)
                        .setPositiveButton(activityParam.getString(R.string.dialog_ok_button), (dialog, which) ->
                                onAlarmClearConfirmed(activityParam, dialog, which))
                        .setNegativeButton(activityParam.getString(R.string.dialog_cancel), null)
                        .show();

                return true;
            }
            else {
                pendingAction = () -> startAlarmActivity(activityParam);
            }
        }
        else if (id == R.id.action_options) {
            pendingAction = () -> startOptionsActivity(activityParam);
        }
        else if (id == R.id.action_about) {
            pendingAction = () -> openAppRating(activityParam);
        }
        else if (id == R.id.action_random_seek) {
            showSocialLinksDialog();
            return true;
        }

        // Closing fires onDrawerClosed, which runs the action stored above.
        drawerLayout.closeDrawer(GravityCompat.START);

        return true;
    }

    private void showSocialLinksDialog() {
        if (activity != null)
        {
            final FragmentManager fm = activity.getSupportFragmentManager();
            // The tag lookup stops a second dialog from opening on a quick double tap.
            if (fm.findFragmentByTag("random_seek_fragment") == null)
                SocialLinksDialogFragment.newInstance().show(fm, "random_seek_fragment");
            else
                AppUtils.logError("Not showing social networks dialog, because it is probably already on and this is an accidental double tap.");
        }
    }

    void onDestroy() {
        stopTicker();
    }

    /**
     * Stops the ticker while the activity is paused; refreshDrawerState starts it again on resume
     * if the drawer is still open.
     */
    void onPause() {
        stopTicker();
    }

    /**
     * Refreshes the drawer menu to the current state if the drawer is open
     */
    void refreshDrawerState() {
        // The open check uses the nav_view child; a closed drawer leaves the titles and ticker
        // alone.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(drawerLayout.findViewById(R.id.nav_view))) {
            if (drawerLayout.getContext() != null)
                updateMenuStatus(drawerLayout.getContext());

            if (SessionManager.isOffTimerActive())
                startTicker();
        }
    }

    void setToggleEnabled(boolean enabled, final Runnable onClick) {
        // The flag is inverted: enabled=true hides the drawer indicator and shows the chevron set
        // as the home-as-up indicator in the constructor.
        drawerToggle.setDrawerIndicatorEnabled(!enabled);

        // A click listener is installed only when enabling with a non-null callback.
        if (enabled && onClick != null) {
            drawerToggle.setToolbarNavigationClickListener(v -> runOnClick(onClick, v));
        }
    }

    @Subscribe
    public void onEvent(MessageEvent event) {
        // Switches on the message string; any other message is ignored.
        switch (event.getMessage()) {
            case "EVENT_OFFTIMER_STATE_CHANGED":
                updateOffTimerItem(activity);

                // The ticker follows the timer state: running while the timer is active, stopped
                // otherwise.
                if (SessionManager.isOffTimerActive())
                    startTicker();
                else
                    stopTicker();

                break;
            case "EVENT_ALARM_STATE_CHANGED":
                updateAlarmMenuItemText(activity);

                break;
        }
    }
}
