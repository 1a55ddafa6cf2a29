/*
 * Holds process-wide session state in static fields: station sort order, last search text, the
 * sleep timer, the analytics handle, the device id and throttling timestamps. onApplicationLaunch
 * must run once before the rest; it sets the device id, restores the cached init response, gets
 * analytics, re-arms any saved alarm and then marks the session initialized. onMainActivityResume
 * registers the device only when more than 5 minutes have passed since the last mark, and
 * refreshes init only after more than 30. Wake-up alarms go through AlarmManager with one shared
 * PendingIntent, are saved by LocalDataManager and are paired with enabling or disabling the boot
 * receiver. State changes are announced as named message events.
 */
package com.lorlalor.radyokulesi.manager;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.analytics.AnalyticsUserProperties;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.API.InitResponse;
import com.lorlalor.radyokulesi.API.ServiceManager;
import com.lorlalor.radyokulesi.API.UncalculatedInitResponse;
import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.activity.OffTimerSelectorActivity;
import com.lorlalor.radyokulesi.model.Station;

import java.util.Date;
import java.util.Locale;

/**
 * An application state manager..
 * It stores information about the application state
 * since its last init.
 */
public class SessionManager {

    /***************************************************/
    /***** Members.*************************************/
    /***************************************************/

    public enum StationSortOrder { Name, Popularity };
    /**
     * Starts as Name and changes only through toggleSortOrder, which swaps between the two values.
     */
    private static StationSortOrder sortOrder = StationSortOrder.Name;

    // The last search query string used.
    private static CharSequence lastSearch = null;

    public static final LogBagManager logBag = new LogBagManager();

    // This timer call will be executed when the off timer fires
    private static Runnable offTimerTask;

    // An object to measure off timer ticks
    private static Handler offTimerHandler;

    // The time (since epoch) at which the off timer will be fired
    private static long offTimerEndTime;

    /**
     * Null until onApplicationLaunch; logAnalyticsEvent checks for that, while logShareEvent
     * relies on its catch.
     */
    private static FirebaseAnalytics analytics;

    /**
     * 0 means the first warning shows at once, since now minus 0 is far over the 2-minute gap.
     */
    private static long lastBatteryWarningTime = 0;

    /**
     * 0 makes device registration due on the first resume.
     */
    private static long lastDeviceRegistrationTime = 0;

    /**
     * 0 makes an init refresh due on the first resume.
     */
    private static long lastInitRefreshTime = 0;

    /**
     * Set true only as the last step of onApplicationLaunch; a second launch call throws
     * AssertionError.
     */
    private static boolean initialized = false;

    private static String initiator;

    /**
     * Cached on first read, so later changes to the default locale are not picked up.
     */
    private static String language;


    /***************************************************/
    /***** Public methods.******************************/
    /***************************************************/

    public static StationSortOrder getSortOrder() { return sortOrder; }

    public static CharSequence getLastSearch(){ return lastSearch; }

    public static void setLastSearch(CharSequence lastSearch) {
        AppUtils.logWarning("Last station search string saved as '" + lastSearch + "'");
        SessionManager.lastSearch = lastSearch;
    }

    public static long getOffTimerEndTime(){
        // Epoch millis when the timer will fire, -1 after it fires or is cancelled, and 0 if no
        // timer has been started yet; isOffTimerActive is the reliable check.
        return SessionManager.offTimerEndTime;
    }

    public static void startOffTimer(Context context, int delaySeconds){
        AppUtils.logDebug("Setting off timer to " + delaySeconds + " secs...");
        // Only the application context goes into the task, so a pending timer does not keep the
        // caller's context.
        Context applicationContext = context.getApplicationContext();
        // A no-argument Handler binds to the calling thread's Looper, so this must be called on a
        // thread that has one, normally the main thread.
        SessionManager.offTimerHandler = new Handler();
        SessionManager.offTimerTask = () -> onOffTimerFired(delaySeconds, applicationContext);

        // Multiplying by 1000L does the math in long, e.g. 3600 s gives 3,600,000 ms, and the end
        // time is now plus that.
        long delayMillis = delaySeconds * 1000L;
        SessionManager.offTimerEndTime = System.currentTimeMillis() + delayMillis;
        SessionManager.offTimerHandler.postDelayed(SessionManager.offTimerTask, delayMillis);

        AppUtils.postMessageEvent("EVENT_OFFTIMER_STATE_CHANGED");
    }

    private static void onOffTimerFired(int delaySeconds, Context context){
        // Stops playback only if something is playing, then resets the timer fields to the same
        // inactive state cancelOffTimer leaves.
        if (PlayingManager.isPlaying()){
            PlayingManager.stopPlaying();
        }

        AppUtils.logDebug("Off timer tick! (after " + delaySeconds + " secs)");
        Toast.makeText(context, "Zzz...", Toast.LENGTH_SHORT).show();
        SessionManager.offTimerHandler = null;
        SessionManager.offTimerTask = null;
        SessionManager.offTimerEndTime = -1;
        AppUtils.postMessageEvent("EVENT_OFFTIMER_STATE_CHANGED");
    }

    private static void setSortOrder(StationSortOrder sortOrder) {
        SessionManager.sortOrder = sortOrder;
        AppUtils.logDebug("Station sorting order set to " + sortOrder);
        // Observers of this event re-sort or refresh their station lists.
        AppUtils.postMessageEvent("EVENT_STATION_SORTING_ORDER_CHANGED");
    }

    public static void markDeviceRegistered(){
        // Resets the 5-minute registration window checked by isDeviceRegistrationDue.
        lastDeviceRegistrationTime = System.currentTimeMillis();
    }

    public static void markInitRefreshed(){
        // Resets the 30-minute window checked by isInitRefreshDue.
        lastInitRefreshTime = System.currentTimeMillis();
    }

    public static boolean canScheduleExactAlarms(Context context){
        // On API 31+ the system decides, and a missing AlarmManager counts as not allowed; older
        // versions always allow exact alarms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            return am != null && am.canScheduleExactAlarms();
        }
        return true;
    }

    public static void toggleOffTimer(Context context) {
        // When a timer runs, the user confirms before it is cancelled, and the negative button has
        // no listener so it only closes the dialog; otherwise the timer selector screen opens.
        if (isOffTimerActive()){
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.sleep_timer))
                    .setMessage(context.getString(R.string.sleep_timer_cancel_toast_explained))
                    .setIcon(R.drawable.ic_bedtime_24px)
                    .setPositiveButton(context.getString(R.string.yes), (dialog, which) -> onCancelOffTimerConfirmed(context, dialog, which))
                    .setNegativeButton(context.getString(R.string.no), null)
                    .show();
        }else{
            context.startActivity(new Intent(context, OffTimerSelectorActivity.class));
        }
    }

    private static void onCancelOffTimerConfirmed(Context context, DialogInterface dialog, int whichButton){
        // The dialog and button parameters only match the click listener signature.
        cancelOffTimer();
        Toast.makeText(context, R.string.sleep_timer_cancelled_toast, Toast.LENGTH_SHORT).show();
    }

    private static void cancelOffTimer() {
        AppUtils.logDebug("Off timer cancelled.");
        // removeCallbacks drops the pending task; with no timer active only the fields are reset
        // and the event is still posted.
        if (offTimerHandler != null) offTimerHandler.removeCallbacks(offTimerTask);
        offTimerHandler = null;
        offTimerTask = null;
        offTimerEndTime = -1;
        AppUtils.postMessageEvent("EVENT_OFFTIMER_STATE_CHANGED");
    }

    public static void showBatterySaverWarning(AppCompatActivity activity){
        if (isPowerSaveMode(activity)){

            long now = new Date().getTime();
            // Two minutes, 120,000 ms, between warnings: e.g. a warning at t suppresses one at
            // t+90 s but allows one at t+150 s.
            long DELAY_MILLIS = 2 * 60 * 1000;

            if (now - lastBatteryWarningTime > DELAY_MILLIS){
                lastBatteryWarningTime = now;
                AppUtils.logDebug("Showing battery saver warning...");
                AppUtils.logDebug("Device (with api level 21+) seems to be in power save mode. Showing warning toast.");
                Toast.makeText(activity, R.string.battery_saver_detected_toast, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @SuppressLint("ApplySharedPref")
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public static boolean scheduleAlarm(Context context, LocalDataManager.Alarm alarm) {
        // alarm must be non-null; its station is serialized into the intent.
        Station station = alarm.getStation();
        long timeMillis = alarm.getTime();
        AppUtils.logDebug("Began setting an alarm with Time: " + timeMillis + "(" + AppUtils.formatTime(timeMillis) + ") Station: " + station);
        final PendingIntent pendingIntent = createAlarmIntent(context, alarm);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Without an AlarmManager nothing is scheduled or saved and false is returned.
        if (alarmManager == null) return false;
        if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.M)){
            // RTC_WAKEUP is wall-clock time that wakes the device. This
            // call also fires while the device is in Doze.
            // Without the exact-alarm permission (API 31+) an exact alarm throws, so an inexact
            // one is set instead.
            if (canScheduleExactAlarms(context)) alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMillis, pendingIntent);
            else alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMillis, pendingIntent);
            AppUtils.logDebug("Setting alarm using (23+) setExactAndAllowWhileIdle()...");
        }else
        if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.KITKAT)){
            // On API 19–22, setExact is used because plain set may be delivered late on those
            // versions.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeMillis, pendingIntent);
            AppUtils.logDebug("Setting alarm using (19+) setExact()...");
        }else{
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeMillis, pendingIntent);
            AppUtils.logDebug("Setting alarm using (19-) set()...");
        }
        // The alarm is saved and the boot receiver enabled so rescheduleSavedAlarm can arm it
        // again after a reboot or relaunch.
        LocalDataManager.saveAlarm(context, alarm);
        BootBroadcastReceiver.setReceiverEnabled(context, true);

        return true;
    }

    /**
     * Deletes the saved alarm and disables the boot listener.
     * @param context parent application context
     */
    @SuppressLint("ApplySharedPref")
    static void cancelAllAlarms(Context context){
        LocalDataManager.deleteAlarm(context);
        BootBroadcastReceiver.setReceiverEnabled(context, false);
        // Unlike cancelAlarm, this posts EVENT_ALARM_STATE_CHANGED and does not call
        // AlarmManager.cancel.
        MessageEvent.post("EVENT_ALARM_STATE_CHANGED", LocalDataManager.class);
    }

    public static void cancelAlarm(Context context, boolean disableBootListener){
        LocalDataManager.deleteAlarm(context);
        // A PendingIntent built without extras still matches the scheduled one, because matching
        // ignores extras and the request code 0 and target are the same, so cancel removes the
        // alarm set by scheduleAlarm.
        PendingIntent pendingIntent = createAlarmIntent(context, null);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        // Also disable BootBroadcastReceiver if any.

        if (disableBootListener && BootBroadcastReceiver.isReceiverEnabled(context)) {
            // Only turned off when asked and currently on; rescheduleSavedAlarm passes false
            // because scheduleAlarm enables it again right after.
            BootBroadcastReceiver.setReceiverEnabled(context, false);
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    static boolean rescheduleSavedAlarm(Context context){
        // Returns true when a saved alarm was found and re-armed, false when none was saved.
        LocalDataManager.Alarm alarm = LocalDataManager.getAlarm(context);
        if (alarm != null){
            cancelAlarm(context, false);
            scheduleAlarm(context, alarm);
            AppUtils.logDebug("Found and rescheduled an alarm: " + alarm);
            return true;
        }else{
            AppUtils.logDebug("There seem to be no alarms to reschedule.");
            return false;
        }
    }

    private static PendingIntent createAlarmIntent(Context context, LocalDataManager.Alarm alarm){
        // Every alarm intent targets the same receiver with request code 0, so at most one alarm
        // PendingIntent exists and FLAG_UPDATE_CURRENT replaces its extras.
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        if (alarm != null) {
            Station station = alarm.getStation();
            String stationJson = new Gson().toJson(station);
            AppUtils.logDebug("Alarm station will be: " + station.getName() + " #" + station.getId());
            // The extra holds the full station JSON, not just the id.
            intent.putExtra("IntentExtraStationId", stationJson);
        }
        // FLAG_IMMUTABLE is added from API 23, where it is available; API 31+ requires a
        // mutability flag on every PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        else
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static boolean isPowerSaveMode(Context context){
        // Power save mode can only be queried from API 21, so older devices report false.
        if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)){
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return powerManager != null && powerManager.isPowerSaveMode();
        }
        return false;
    }

    public static boolean isOffTimerActive() {
        // Depends only on the handler, which is set by startOffTimer and nulled on fire or cancel.
        return offTimerHandler != null;
    }

    public static void terminateApp(Context context) {
        AppUtils.logWarning("TERMINATION");
        AppUtils.logWarning("Kill service...");
        // The player service is stopped first so playback ends before the activities close.
        PlayingManager.quitActivePlayerService();

        AppUtils.logWarning("Kill activities...");
        final Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP finishes any activities above MainActivity, and the extra tells MainActivity
        // to finish itself too.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        // Tell MainActivity that this is a termination call.
        intent.putExtra("STARTING_PARAM_APP_IS_BEING_TERMINATED", true);
        context.startActivity(intent);
    }

    public static void toggleSortOrder() {
        StationSortOrder currentOrder = getSortOrder();
        setSortOrder((currentOrder == StationSortOrder.Name ? StationSortOrder.Popularity : StationSortOrder.Name));
    }

    public static String getLanguage() {
        if (SessionManager.language == null)
            SessionManager.language = Locale.getDefault().getLanguage();
        return SessionManager.language;
    }

    public static void logAnalyticsEvent(String itemName, String itemCategory, String itemId){
        // itemName is required; category and id are added only when non-null, and the event is
        // sent as SELECT_CONTENT.
        AppUtils.logInfo("Sending analytics event: " + itemName + ' ' + itemCategory + ' ' + itemId);
        Bundle params = new Bundle();
        if (itemName != null){
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
            if (itemCategory != null)
                params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, itemCategory);
            if (itemId != null)
                params.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);

            if (analytics != null){
                AppUtils.logVerbose("Logging Firebase event: " + itemName + ' ' + itemCategory + ' ' + itemId);
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
            }else{
                AppUtils.logError("logAnalyticsEvent ERROR. firebaseAnalytics NOT INITIALIZED.");
            }
        }else{
            AppUtils.logError("Log event name must be nonnull. Aborting send.");
        }
    }

    public static void logShareEvent(String contentType) {
        // Any exception, including a null analytics handle before launch, is caught and only
        // logged.
        try {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, contentType);
            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "SHARE");
            analytics.logEvent(FirebaseAnalytics.Event.SHARE, params);
        } catch (Exception e) {
            AppUtils.logError("Exception while trying to log Firebase event: " + e.getMessage());
        }
    }

    public static boolean isCurrentBuildUnrated(Context context){
        return !LocalDataManager.isCurrentBuildRated(context);
    }

    public static boolean isInitialized(){
        return SessionManager.initialized;
    }

    private static boolean isInitRefreshDue(){
        long diff = System.currentTimeMillis() - SessionManager.lastInitRefreshTime;
        // Integer division to whole seconds; due only when strictly over 1800 s, e.g. 29 min (1740
        // s) is not due and 31 min (1860 s) is.
        diff /= 1000; // convert to seconds
        AppUtils.logVerbose(diff + " secs since last init refresh.");
        return diff > 60 * 30;
    }

    private static boolean isDeviceRegistrationDue(){
        long diff = System.currentTimeMillis() - lastDeviceRegistrationTime;
        diff /= 1000; // convert to seconds
        AppUtils.logVerbose(diff + " secs since last device registration.");
        // Due only when strictly over 300 s, e.g. 4 min (240 s) is not due and 6 min (360 s) is.
        return diff > 60 * 5;
    }

    /**
     * Set in onApplicationLaunch and never cleared.
     */
    private static String deviceId;

    public static String getDeviceId(){
        if (SessionManager.deviceId == null){
            // Any call before onApplicationLaunch fails here rather than returning null.
            throw new RuntimeException("device ID not ready yet");
        }
        return SessionManager.deviceId;
    }

    /***************************************************/
    /***** Event handlers *******************************/
    /***************************************************/

    public static void onApplicationLaunch(Context context, String initiator) {
        if (initialized){
            // This really should never happen ....................................
            throw new AssertionError("app launch executed multiple times");
        }else{
            String message = "SessionManager.onApplicationLaunch()... (Initiator: " + initiator + " - Context: " + context + ")";
            SessionManager.initiator = initiator;
            AppUtils.logDebug(message);
        }

        AppUtils.logDebug("getting device id...");
        // The device id is set before anything else so analytics user id and later calls can use
        // it.
        SessionManager.deviceId = AppUtils.getOrCreateDeviceId(context);
        AnalyticsUserProperties.setUserId(SessionManager.deviceId);
        AppUtils.logDebug(AppUtils.getDeviceInfoString(context));

        //// Read from cache and apply the last saved InitResponse.
        UncalculatedInitResponse savedUncalculated = LocalDataManager.readInitResponse(context);
        // A cached response that fails to parse or validate is logged and skipped, so launch goes
        // on without it; the stored sequence is passed to init before it is applied.
        if (savedUncalculated != null){
            String remoteSeq = savedUncalculated.getSequence();
            AppUtils.logDebug("Saved init data found (local sequence: '" + remoteSeq + "'). Restoring...");
            String calculatedResponseString = savedUncalculated.getCalculatedResponseString();
            try {
                Gson gson = new GsonBuilder().create();
                InitResponse savedCalculated = gson.fromJson(calculatedResponseString, InitResponse.class);
                if (savedCalculated != null && savedCalculated.isValid()){
                    savedCalculated.init(remoteSeq);
                    // final apply
                    DataManager.applyInitResponse(savedCalculated);
                    AppUtils.logDebug("Successfully restored saved init data.");
                }else{
                    throw new Exception("Calculated InitResponse could not pass validity test.");
                }
            } catch (Exception e) {
                AppUtils.logError("Error while calculating last saved init response: " + e.getMessage() + " Will ignore it.");
            }
        }

        //// Load the favorite station IDs.
        LocalDataManager.getFavoriteIds(context);

        // Analytics is obtained before logAnalyticsEvent runs below, so the launch event is
        // actually sent.
        analytics = FirebaseAnalytics.getInstance(context);

        //// Logs for Firebase Analytics
        AnalyticsUserProperties.setUserProperty(AnalyticsUserProperties.UserPropertyKey.DIST_CHANNEL, "huawei");
        AnalyticsUserProperties.setUserProperty(AnalyticsUserProperties.UserPropertyKey.LAUNCH_INITIATOR, initiator);

        // Cancels and re-arms any saved alarm so the system registration matches the saved one
        // after each launch.
        rescheduleSavedAlarm(context);

        logAnalyticsEvent("App Launch", null, null);

        // Set last, so a launch that throws partway stays uninitialized.
        SessionManager.initialized = true;
    }

    public static void onMainActivityResume(MainActivity activity){
        // Both checks compare against timestamps reset only by markDeviceRegistered and
        // markInitRefreshed, so repeated resumes before then make fresh requests.
        if (isDeviceRegistrationDue()){
            String pushToken = AppUtils.getPushToken();
            ServiceManager.registerDevice(activity.getApplicationContext(), pushToken);
        }else{
            AppUtils.logDebug("Device registration not found to be required.");
        }

        // Send an init request if the last request was
        // more than 30 minutes ago.
        if (isInitRefreshDue()){
            AppUtils.logDebug("Init refresh required.");
            ServiceManager.fetchInit(activity);
            // Shows progress for the init fetch just started.
            activity.setProgressBarVisible(true);
        }else{
            AppUtils.logDebug("Init refresh not found to be required.");
        }

        // The media button receiver is registered on every resume, with the application context.
        PlayerService.MediaButtonIntentReceiver.registerMediaButtonReceiver(activity.getApplicationContext());
    }
}
