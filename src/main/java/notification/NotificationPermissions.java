/*
 * Checks for and requests permission to post notifications. From API 33 (TIRAMISU) onward, the
 * POST_NOTIFICATIONS runtime permission decides. On older versions, hasNotificationPermission
 * falls back to whether notifications are enabled for the app, and requestNotificationPermission
 * returns true without asking.
 */
package notification;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lorlalor.radyokulesi.AppUtils;

public class NotificationPermissions {

    public static boolean hasNotificationPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                    == PackageManager.PERMISSION_GRANTED;
        } else {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
    }

    public static boolean requestNotificationPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            AppUtils.logDebug("[PokeNotification] We need the POST_NOTIFICATIONS permission, requesting it from the user...");
            // Request the permission to post notifications
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.POST_NOTIFICATIONS"}, 1001);
            // false means a request has been started; the user's answer arrives later in the
            // activity's permission result callback under request code 1001.
            return false;
        } else {
            return true;
        }
    }

}
