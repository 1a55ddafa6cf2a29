/*
 * Reads and switches whether this boot receiver is enabled in the PackageManager, and at boot asks
 * SessionManager to reschedule the alarm saved in preferences. The two static helpers write and
 * read the component setting, so boot delivery follows the last value written by
 * setReceiverEnabled. onReceive acts only on ACTION_BOOT_COMPLETED, and its outcome is only
 * logged.
 */
package com.lorlalor.radyokulesi.manager;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.lorlalor.radyokulesi.AppUtils;

import java.util.Objects;

public class BootBroadcastReceiver extends BroadcastReceiver {

    /**
     * Reports true only for an explicit ENABLED setting; the default, every disabled variant and
     * any unknown value all count as disabled.
     */
    public static boolean isReceiverEnabled(Context context) {
        ComponentName receiverName = new ComponentName(context, BootBroadcastReceiver.class);
        PackageManager pm = context.getPackageManager();
        int status = pm.getComponentEnabledSetting(receiverName);

        boolean isReceiverEnabled;
        switch (status) {
            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                AppUtils.logDebug("BootBroadcastReceiver was asked for its current state: ENABLED.");
                isReceiverEnabled = true;
                break;

            case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT: //This means react by default, which is DISABLED.
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED:
                AppUtils.logDebug("BootBroadcastReceiver was asked for its current state: DISABLED.)");
                isReceiverEnabled = false;
                break;

            // Unknown codes are logged as errors and treated as disabled rather than thrown.
            default: {
                AppUtils.logError("UNEXPECTED VALUE FROM getComponentEnabledSetting: " + status);
                isReceiverEnabled = false;
                break;
            }
        }

        return isReceiverEnabled;
    }

    /**
     * DONT_KILL_APP keeps the running process alive while the component state changes; the new
     * setting stays in effect until it is written again.
     */
    public static void setReceiverEnabled(Context context, boolean enable) {
        ComponentName receiverName = new ComponentName(context, BootBroadcastReceiver.class);
        PackageManager pm = context.getPackageManager();

        if (enable) {
            pm.setComponentEnabledSetting(receiverName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);

            AppUtils.logDebug("BootBroadcastReceiver: Set state to ENABLED. Listening for boot events.");
        } else {
            pm.setComponentEnabledSetting(receiverName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            AppUtils.logDebug("BootBroadcastReceiver: Set state to DISABLED. Not listening for "
                    + "boot events.");
        }
    }

    // Monitor boot-up time.
    @Override
    public void onReceive(Context context, Intent intent) {
        // Objects.equals tolerates a null action; any other action is ignored.
        if (Objects.equals(intent.getAction(), Intent.ACTION_BOOT_COMPLETED)) {
            AppUtils.logDebug("BootBroadcastReceiver: started at boot time.");

            // A false result is only logged as a warning; nothing is retried.
            if (SessionManager.rescheduleSavedAlarm(context)) {
                AppUtils.logDebug("BootBroadcastReceiver: Found and successfully rescheduled an " +
                        "alarm.");
            } else {
                AppUtils.logWarning("BootBroadcastReceiver got boot event, but there was no alarm" +
                        " to reschedule in prefs.(It might have gone stale while the device was " +
                        "off)");
            }

            AppUtils.logDebug("BootBroadcastReceiver: Exit.");
        }
    }
}
