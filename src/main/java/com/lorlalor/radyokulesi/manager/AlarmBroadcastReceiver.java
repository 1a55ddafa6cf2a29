/*
 * Wakes on an alarm broadcast and, when the broadcast carries a station id, starts PlayerService
 * for that station under the receiver's wake lock.
 */
package com.lorlalor.radyokulesi.manager;

import androidx.legacy.content.WakefulBroadcastReceiver;

import android.content.Context;
import android.content.Intent;

import com.lorlalor.radyokulesi.AppUtils;

public class AlarmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils.logDebug("AlarmBroadcastReceiver woke up with an intent: "+ intent);

        // A null intent or a missing extra both yield null, so the broadcast is then ignored.
        String stationId = intent == null ? null : intent.getStringExtra("IntentExtraStationId"); //gelen intenttan istasyon id sini alalım

        if (stationId != null) {
            AppUtils.logWarning("AlarmBroadcastReceiver received alarm start broadcast with station data. Starting PlayerService...");

            Intent startIntent = new Intent(context, PlayerService.class);
            startIntent.putExtra("IntentExtraStationId", stationId);
            // Tells the service it was started through startWakefulService, whose wake lock is
            // held until completeWakefulIntent is called.
            startIntent.putExtra("IntentExtraWakefulIntentMustBeCompleted", true);

            startWakefulService(context, startIntent);
        }
    }

}
