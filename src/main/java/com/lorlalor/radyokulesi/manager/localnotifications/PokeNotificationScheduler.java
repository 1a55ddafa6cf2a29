/*
 * Queues the one-time WorkManager job that runs InactivityPokeNotificationWorker. The job's input
 * data holds station id, name, a randomly chosen title, the formatted message and an iteration
 * count, under the public Key constants the worker reads back. schedule cancels every job with the
 * poke tag and enqueues the new one as unique work with REPLACE, so only the newest poke stays
 * queued. The delay grows with the iteration, and getWorkManager tries a manual default
 * initialization before scheduling is given up.
 */
package com.lorlalor.radyokulesi.manager.localnotifications;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.Data;

import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.R;

import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class PokeNotificationScheduler {

    /**
     * Key strings shared with the worker; the worker reads queued data back under these exact
     * names.
     */
    public static final String KeyStationId = "KeyStationId";
    public static final String KeyStationName = "KeyStationName";
    public static final String KeyMessageBody = "KeyMessageBody";
    public static final String KeyMessageTitle = "KeyMessageTitle";
    public static final String KeyInactivityIteration = "KeyInactivityIteration";

    private static void cancelWork(WorkManager workManager){
        AppUtils.logWarning("[PokeNotification] cancelAllScheduledNotifications");
        // Cancels by tag, so every job added with this tag goes, whatever its unique name.
        if(workManager != null) workManager.cancelAllWorkByTag("pokeNotificationWork");
    }

    public static void cancelAllScheduled(Context context){
        cancelWork(getWorkManager(context));
    }

    // Test mode (short delays, unlimited rescheduling); disabled.
    static boolean isTestMode(){
        return false;
    }

    private static String getRandomTitle(final Context context){
        final int titleIds [] = {
                R.string.poke_notification_header_1,
                R.string.poke_notification_header_2,
                R.string.poke_notification_header_3_pubg
        };

        // A new Random on each call picks one of the three header strings with equal chance.
        return context.getString(titleIds[new Random().nextInt(titleIds.length)]);
    }

    private static WorkManager getWorkManager(Context context){
        try {
            // getInstance throws IllegalStateException when WorkManager is not initialized; the
            // handler then initializes it with a default Configuration and tries once more.
            return WorkManager.getInstance(context);
        } catch (IllegalStateException ise) {
            AppUtils.logError("[PokeNotification] WorkManager init failed. " + ise.getMessage() + " TRYING TO RECOVER USING MANUAL INIT...");
            try {
                // initialize manually with a default configuration, then retry
                WorkManager.initialize(context, new Configuration.Builder().build());
                return WorkManager.getInstance(context);
            } catch (Exception e) {
                AppUtils.logError("[PokeNotification] WorkManager RECOVERY MANUAL INIT FAILED! " + ise.getMessage());
                // Null signals that WorkManager is unavailable: schedule logs and gives up, and
                // cancelWork skips the cancel.
                return null;
            }
        }
    }

    private static int computeDelay(int iteration){
        // Example: iteration 0 gives 30 and iteration 5 gives 80; schedule pairs the number with
        // DAYS, or with HOURS in test mode.
        return isTestMode() ? 1 : 30 + (iteration * 10);
    }

    public static void schedule(Context context, String stationName, int stationId, int iteration){
        String title = getRandomTitle(context);

        // The station name fills the placeholder in the poke message string.
        final String messageBody = context.getString(R.string.poke_notification_message, stationName);

        Data data = new Data.Builder()
                .putInt(PokeNotificationScheduler.KeyStationId, stationId)
                .putString(PokeNotificationScheduler.KeyStationName, stationName)
                .putString(PokeNotificationScheduler.KeyMessageTitle, title)
                .putString(PokeNotificationScheduler.KeyMessageBody, messageBody)
                .putInt(PokeNotificationScheduler.KeyInactivityIteration, iteration)
                .build();

        int delay = computeDelay(iteration);

        TimeUnit delayTimeUnit = isTestMode() ? TimeUnit.HOURS : TimeUnit.DAYS;

        final OneTimeWorkRequest work =
                new OneTimeWorkRequest.Builder(InactivityPokeNotificationWorker.class)
                        .setInitialDelay(delay, delayTimeUnit)
                        .setInputData(data)
                        .addTag("pokeNotificationWork")
                        .build();

        WorkManager workManager = getWorkManager(context);
        if(workManager != null) {
            // Cancelling by tag and then enqueueing with REPLACE under one unique name both drop
            // an earlier pending poke before this request is queued.
            cancelWork(workManager);    //cancel previously scheduled poke work
            WorkManager.getInstance(context).beginUniqueWork("PokeNotificationUniqueWork", ExistingWorkPolicy.REPLACE, work).enqueue();

            AppUtils.logDebug(
                    String.format(
                            Locale.US,
                            "[PokeNotification] PokeNotification: Inactivity poke notification %s scheduled. (Station:%s) Scheduled time of firing: %d %s",
                            data.getString(PokeNotificationScheduler.KeyStationName),
                            work,
                            delay,
                            delayTimeUnit));
        }else{
            AppUtils.logError("[PokeNotification] InactivityPokeNotificationScheduler couldn't initialize WorkManager! PokeNotification scheduling aborted.");
        }
    }
}
