/*
 * Runs as a WorkManager job that posts a reminder notification for a station, reading station id,
 * name, title and body from input data written by PokeNotificationScheduler. doWork first
 * schedules the next reminder with the iteration raised by one, unless the cap is reached, and
 * then calls showNotification. showNotification creates the channel, builds a notification whose
 * tap opens MainActivity with the station id, blocks on Glide for a circle-cropped logo, clears
 * the app's notifications and posts the new one if permission is granted. Every return is
 * Result.success(), so no path asks WorkManager to retry.
 */
package com.lorlalor.radyokulesi.manager.localnotifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.manager.LocalDataManager;

import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestOptions;
import notification.NotificationPermissions;

import java.util.concurrent.ExecutionException;

public class InactivityPokeNotificationWorker extends  Worker{
    /**
     * Stored from the constructor; doWork reads the input data from it.
     */
    private final WorkerParameters workerParams;

    public InactivityPokeNotificationWorker(Context context, WorkerParameters params) {
        super(context, params);
        workerParams = params;
    }

    /**
     * Workers running with iterations 0 to 4 queue a follow-up; one running with iteration 5 or
     * higher posts without rescheduling.
     */
    private final int maxIterations = 5;

    private void createNotificationChannel(Context context) {
        // Channels exist only from API 26 (O). Creating a channel with an existing id does not
        // duplicate it, so this runs before every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.inactivitynotif_channelname);
            String description = context.getString(R.string.inactivitynotif_channeldescription);
            // Must equal the channel id given to the builder in showNotification, so the
            // notification targets the channel created here.
            final String id = "com.example.radyokulesi.remindernotifchannel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if(notificationManager != null) notificationManager.createNotificationChannel(channel);
        }
    }

    private Result showNotification(final int stationId, String messageTitle, String messageBody){
        Context context = getApplicationContext();

        createNotificationChannel(context);

        final String ACTION_RADYOKULESI_INACTIVITY_POKE = "com.example.RadyoKulesi.InactivityPoke";

        // The type, subtype and station_id extras are what MainActivity receives when the
        // notification is tapped.
        final Intent intent = (new Intent(context, MainActivity.class)).setAction(ACTION_RADYOKULESI_INACTIVITY_POKE)
                .putExtra("type", "play_station")
                .putExtra("subtype", "Inactivity Poke Notification")
                .putExtra("station_id", stationId);
        final int requestCode = 0;
        // With FLAG_UPDATE_CURRENT and a fixed request code 0, each new poke overwrites the extras
        // of an earlier pending intent, so a tap carries the latest station.
        final int flags =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT;
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, flags);

        final String ofollNotificationChannelID = "com.example.radyokulesi.remindernotifchannel";

        final NotificationCompat.Builder fallakBuilder =
                new NotificationCompat.Builder(context, ofollNotificationChannelID)
                        .setSmallIcon(R.drawable.ofollnotif)
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);

        // A result of 0 means the station has no bundled logo, and the generic round logo is
        // loaded instead.
        int logoResId = LocalDataManager.getStationLogoResIdById(context, stationId);

        RequestBuilder<Bitmap> ofollLogoRequest =
                Glide.with(getApplicationContext())
                        .asBitmap()
                        .load(logoResId != 0 ? logoResId : R.drawable.rk_logo_round);

        FutureTarget<Bitmap> futureBitmapTarget =
                ofollLogoRequest
                        .apply(
                                new RequestOptions()
                                        .apply(RequestOptions.circleCropTransform()))
                        .submit();

        try {
            // get() blocks until Glide finishes, which is allowed because Worker.doWork runs on a
            // background thread; on failure or interruption the notification goes out without a
            // large icon.
            Bitmap fallakLogoBitmap = futureBitmapTarget.get();
            if (!fallakLogoBitmap.isRecycled()) {
                fallakBuilder.setLargeIcon(fallakLogoBitmap);
            }

        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        // The Glide request is cleared only after the large icon has been handed to the builder.
        Glide.with(getApplicationContext()).clear(futureBitmapTarget);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // cancelAll removes every notification this app is showing, not only earlier pokes, before
        // the new one is posted.
        notificationManager.cancelAll();

        // doWork has already rescheduled, so reminders keep being scheduled while the permission
        // is missing. The skip returns the same Result.success() as a posted notification.
        if (!NotificationPermissions.hasNotificationPermission(context)) {
            AppUtils.logWarning("[PokeNotification] Skipping notification: POST_NOTIFICATIONS permission not granted.");
            return Result.success();
        }

        try {
            // The id is the station id offset by 123499; for example station 7 posts as 123506.
            notificationManager.notify(stationId + 123499, fallakBuilder.build());
        } catch (SecurityException se) {
            AppUtils.logError("[PokeNotification] SecurityException while trying to show inactivity poke notification. (Message: " + se.getMessage() + ")");
        }

        return Result.success();
    }

    @Override
    public Result doWork() {

        // Missing parameters end the work as success, so nothing is retried or rescheduled.
        if (workerParams == null) {
            AppUtils.logError("[PokeNotification] Worker started with missing parameters!");
            return Result.success();
        } else {
            final Data inputData = workerParams.getInputData();

            int stationId = inputData.getInt(PokeNotificationScheduler.KeyStationId, 0);
            String stationName = inputData.getString(PokeNotificationScheduler.KeyStationName);
            // Without a non-zero station id and a station name the job ends quietly, with no
            // notification and no further poke.
            if (stationId != 0 && stationName != null) {

                String messageBody = inputData.getString(PokeNotificationScheduler.KeyMessageBody);
                String messageTitle = inputData.getString(PokeNotificationScheduler.KeyMessageTitle);

                AppUtils.logDebug("[PokeNotification] InactivityPokeNotificationWorker: doWork woke up to show inactivity notification. Station:" + stationName);

                // The iteration this job was scheduled with; a missing key reads as 0.
                int nextIteration = inputData.getInt(PokeNotificationScheduler.KeyInactivityIteration, 0);

                // Reschedule the next poke until the maximum iteration count is reached
                if (PokeNotificationScheduler.isTestMode() || nextIteration < maxIterations) {
                    // Rescheduling comes before any notification work. Example: a job running with
                    // iteration 2 schedules iteration 3, which waits 30 + 3 * 10 = 60 days.
                    PokeNotificationScheduler.schedule(getApplicationContext(), stationName, stationId, nextIteration + 1);
                }

                return showNotification(stationId, messageTitle, messageBody);
            }else{
                return Result.success();
            }
        }
    }
}
