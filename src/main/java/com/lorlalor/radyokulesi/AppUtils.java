/*
 * Static helpers for an Android radio app: unit and screen queries, locale matching, date and
 * duration text, a persisted device ID, a diagnostic device-info string, analytics events,
 * caller-tagged logging into Crashlytics, and intents for rating, feedback mail and an in-app web
 * page. Most methods stand alone and take a Context for system services or resources. Shared state
 * is limited to the cached tablet flag and the lazily built time formatter. The log helpers read
 * the call stack to name their caller, and getDeviceInfoString gathers the device ID, versions,
 * screen data and settings into one report.
 */
package com.lorlalor.radyokulesi;

import app.analytics.Predicate;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.RoundedCorner;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lorlalor.radyokulesi.activity.WebViewActivity;
import com.lorlalor.radyokulesi.manager.SessionManager;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.MessageEvent;

import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class AppUtils {

    /**
     * Three-state cache for isTablet: -1 means not read yet, 1 tablet, 0 not a tablet; it is
     * filled on the first call and kept for the life of the process.
     */
    private static int tabletCache = -1;

    /**
     * Linear scan for the largest argument, so maxOf(3, 9, 4) gives 9; with no arguments the loop
     * never runs and the result is Integer.MIN_VALUE.
     */
    public static int maxOf(int... values) {
        int max = Integer.MIN_VALUE;
        for (int value : values) {
            if (value > max) {
                max = value;
            }
        }
        return max;
    }

    /**
     * MessageEvent subtype that also exposes a title and an alert message; its protected
     * constructor passes null as the base message.
     */
    public static class TitledMessageEvent extends MessageEvent {
        private String title;
        private String alertMessage;

        public String getAlertMessage() {
            return alertMessage;
        }

        public String getTitle() {
            return title;
        }

        protected TitledMessageEvent() {
            super(null);
        }
    }

    /**
     * Keeps the first startPos and last endPos characters joined by "...". Example: "abcdefgh"
     * with 2 and 3 gives "ab" + "..." + "fgh". Negative counts clamp to 0, so (0, 0) on a
     * non-empty string gives just "...". Null or empty input gives "". If the two counts together
     * reach the length, the input comes back unchanged.
     */
    public static String ellipsize(String input, int startPos, int endPos) {
        if (input == null || input.isEmpty()) return "";

        if (startPos < 0) startPos = 0;
        if (endPos < 0) endPos = 0;
        if ((startPos + endPos) >= input.length()) return input;

        return input.substring(0,startPos) + "..." + input.substring(input.length() - endPos);
    }

    /**
     * AppDefaults.defaultKule picks one of these values, which drives getBrandName, isNotProBrand
     * and isAdFree.
     */
    @SuppressWarnings("WeakerAccess")
    public enum Brand {
        KULE, CAT,
        CAT_PRO
    }

    /**
     * Mutates the given toast to sit at the bottom with a 250-pixel vertical offset, and returns
     * the same object so calls can be chained.
     */
    public static Toast positionToastAboveBottom(Toast t) {
        t.setGravity(Gravity.BOTTOM, 0, 250);
        return t;
    }

    /**
     * Builds a new list of the items whose predicate.apply is true, in their original order; the
     * input list is left as it was.
     */
    public static <T> ArrayList<T> filter(ArrayList<T> list, Predicate<T> predicate) {
        ArrayList<T> filtered = new ArrayList<>();
        for (T item : list) {
            if (predicate.apply(item)) filtered.add(item);
        }
        return filtered;
    }

    public static class AndroidQCheck {
        public static boolean isAndroid10OrLater() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q; // Android 10 (API 29)
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static String getCpuAbi() {
        // On API 21 and later the first entry of SUPPORTED_ABIS is the device's preferred ABI.
        // Older devices fall back to the single CPU_ABI field. TargetApi keeps lint quiet about
        // the guarded branch.
        return AppUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP) ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
    }

    public static boolean isNotProBrand() {
        // True for KULE and CAT, false only for CAT_PRO.
        return AppDefaults.defaultKule != Brand.CAT_PRO;
    }

    /**
     * Only the pro brand shows no ads.
     */
    public static boolean isAdFree(Context context) {
        // The result depends only on AppDefaults.defaultKule through isNotProBrand.
        return !isNotProBrand();
    }

    public static boolean isRtl(Context context) {
        boolean rtl;
        // A NullPointerException while reaching the configuration is treated as left-to-right.
        try {
            rtl = (context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
        } catch (NullPointerException ignored) {
            rtl = false;
        }
        return rtl;
    }

    public static boolean isScreenReaderOn(Context context) {
        // A screen reader is inferred from accessibility being enabled together with touch
        // exploration. A null manager counts as off.
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibilityManager == null) return false;

        boolean screenReaderOn = accessibilityManager.isEnabled() && accessibilityManager.isTouchExplorationEnabled();

        // An analytics event goes out on every call that finds a reader on, so repeated checks log
        // repeated events.
        if (screenReaderOn) {
            sendAnalyticsEvent(context, "Screen_Reader_On_Detected", null, null);
        }

        return screenReaderOn;
    }

    public static boolean isTablet(Context context) {
        // Resources are read only once. The first caller's context decides the answer, and later
        // calls ignore their context.
        if (tabletCache == -1) {
            boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);
            tabletCache = (isTablet) ? 1 : 0;
        }

        return (tabletCache == 1);
    }

    public static boolean isSdkAtLeast(int sdkVersion) {
        return android.os.Build.VERSION.SDK_INT >= sdkVersion;
    }

    public static float dpToPixelsFloat(Context context, float dp) {
        // Keeps the fraction. For example, 3 dp at density 1.5 gives 4.5.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int dpToPixels(Context context, int dp) {
        // The cast truncates toward zero, so 3 dp at density 1.5 gives 4, while 10 dp gives 15.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }


    public static void runDelayed(Runnable runnable, long delayInMils) {
        // Always posts to the main looper, so the runnable runs on the UI thread after at least
        // the delay, whatever thread calls this. The handler is not returned, so the post cannot
        // be cancelled from here.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayInMils);
    }

    /**
     * Index 0 of supportedLocales, which is "tr", is the fallback used by getMatchedLocale.
     */
    public static Locale getDefaultLocale() { return supportedLocales[0]; }

    public static String getBrandName(boolean shortVersion) {

        // Each Brand constant needs a case here; any value without one reaches the AssertionError.
        switch (AppDefaults.defaultKule) {
            case KULE:
                return (shortVersion) ? "RK" : "Radyo Kulesi";
            case CAT:
                return (shortVersion) ? "RC" : "Radyo Kedisi";
            case CAT_PRO:
                return (shortVersion) ? "RCP" : "Radyo Kedisi Pro";
            default:
                throw new AssertionError("Unknown brand: " + AppDefaults.defaultKule);
        }

    }

    public static int pxToDp(Context context, int px) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Divides pixels by density in float and rounds up. For example, 100 px at density 3.0 is
        // 33.33, which becomes 34.
        return (int) Math.ceil(px / displayMetrics.density);
    }

    public static String formatDateIstanbul(Date date, boolean showSeconds) {
        // A new formatter per call keeps SimpleDateFormat state unshared. The English locale and
        // Istanbul zone make the output independent of device settings, for example "2024-01-05
        // 14:30".
        SimpleDateFormat formatter = new SimpleDateFormat(showSeconds ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm",Locale.ENGLISH);
        formatter.setTimeZone(TimeZone.getTimeZone("Europe/Istanbul"));
        return formatter.format(date);
    }

    public static String formatTime(long timestamp) {
        try {
            // The shared formatter is built on first use with the default locale and time zone of
            // that moment; later changes to the locale do not reach it.
            if (timeFormat == null) {
                timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            }
            Date date = new Date(timestamp);
            return timeFormat.format(date);
        } catch (Exception e) {
            logError("Error while converting timestamp: " + e.getMessage());
            return "---";
        }
    }

    public static String formatDuration(long millis) {
        // Subtracts whole hours, then whole minutes, before taking seconds. For example, 3,723,500
        // ms becomes 1 h, 2 min and 3 s, with the 500 ms dropped, giving "01:02:03". Hours are not
        // capped at 24.
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis - TimeUnit.HOURS.toMillis(hours));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(minutes));
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    public static void reportSoftFailure(String errorMessage) {
        // Writes the log line and records a synthesized RuntimeException as a non-fatal
        // Crashlytics report, so the failure is tracked without crashing.
        logError("Util.softFail: ---> FAILURE: " + errorMessage);
        FirebaseCrashlytics.getInstance().recordException(new RuntimeException(errorMessage));
    }

    /**
     * Order matters: getMatchedLocale returns the first entry with the same language, and index 0
     * doubles as the default.
     */
    private static final Locale[] supportedLocales = new Locale[] {
            new Locale("tr"),
            new Locale("en"),
            new Locale("de"),
            new Locale("ar")
    };

    public static Locale getMatchedLocale() {
        // Only the language code is compared, so a device set to de_AT matches "de". A language
        // not in the list falls back to the first entry.
        Locale currentLocale = Locale.getDefault();

        for (Locale l : supportedLocales) {
            if (currentLocale.getLanguage().equals(l.getLanguage())) {
                return l;
            }
        }

        return getDefaultLocale();
    }

    public static String getAppVersionName() {
        // A fixed string, unlike getAppVersionCode, which reads the installed package.
        return "3.5.0";
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null ConnectivityManager or no active network both count as disconnected.
        NetworkInfo activeNetwork = (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    private static DateFormat timeFormat = null;

    // App version
    public static int getAppVersionCode(Context context) {
        // -1 is returned when the package lookup throws NameNotFoundException.
        int verCode = -1;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            verCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            logError("getAppVersionCode exception while getting versionCode!");
            e.printStackTrace();
        }
        return verCode;
    }

    /**
     * Reads the default display's metrics through WindowManager. A density of 2.0 means one dp
     * spans two pixels.
     */
    public static float getScreenDensity(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.density;
    }

    /**
     * Same lookup as getScreenDensity, returning the dots-per-inch bucket value instead of the
     * scale factor.
     */
    public static int getScreenDpi(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.densityDpi;
    }

    /**
     * Returns the ID stored under setting "UD" when present. Otherwise it hashes build-property
     * digits and system identifiers with MD5 into 32 uppercase hex characters, stores the result
     * and returns it. Any exception on that path switches to a random UUID.
     */
    public static String getOrCreateDeviceId(Context context) {
        String storedId = LocalDataManager.getStringSetting(context, "UD");
        if (storedId != null) {
            logDebug("Found previously generated Device ID: " + storedId);
            return storedId;
        }

        logDebug("New installation! Generating Device ID...");
        String deviceId = null;
        try {
            // One digit per build property: the last digit of its length
            String buildDigits = "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + Build.CPU_ABI.length() % 10
                    + Build.DEVICE.length() % 10 + Build.DISPLAY.length() % 10 + Build.HOST.length() % 10
                    + Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10
                    + Build.PRODUCT.length() % 10 + Build.TAGS.length() % 10 + Build.TYPE.length() % 10
                    + Build.USER.length() % 10;
            // Appends ANDROID_ID, the Wi-Fi MAC address and the Bluetooth address to the digits.
            // If any lookup throws, for example when getDefaultAdapter returns null on a device
            // without Bluetooth, control jumps to the catch and the random path.
            String combinedId = buildDigits + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                    + ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()
                    .getMacAddress() + BluetoothAdapter.getDefaultAdapter().getAddress();

            MessageDigest digest = MessageDigest.getInstance("MD5");
            if (digest != null) {
                digest.update(combinedId.getBytes(), 0, combinedId.length());
                byte[] hash = digest.digest();
                String hex = "";
                // Each byte becomes two hex digits. Values 0 to 15 get a leading zero, so 0x0A
                // yields "0a" rather than "a", keeping the 16-byte digest at 32 characters.
                for (byte hashByte : hash) {
                    int value = hashByte & 0xff;
                    if (value <= 15) {
                        hex = hex + "0";
                    }
                    hex = hex + Integer.toHexString(value);
                }
                deviceId = hex.toUpperCase();
            }
        } catch (Exception e) {
            logError("Error while generating device ID from device values: " + e.getMessage());
        }

        // A null here means the hash path threw. The UUID fallback has 36 lowercase characters
        // with hyphens, so it can be told apart from the hashed form.
        if (deviceId == null) {
            logWarning("Generating random device ID...");
            deviceId = UUID.randomUUID().toString();
        }

        logInfo("Generated new unique device ID for the device: " + deviceId);
        // Storing the ID makes every later call take the early-return branch with the same value.
        LocalDataManager.putStringSetting(context, "UD", deviceId);
        return deviceId;
    }

    /**
     * Builds a multi-line report: ID and versions; model with screen data; architecture, ABI and
     * OS version; a distribution line; and a settings signature. Calling it can create and store
     * the device ID as a side effect. Any exception gives "<NO DEVICE INFO>".
     */
    public static String getDeviceInfoString(Context context) {
        try {
            int[] screenSize = getScreenSize(context);

            // Produces text such as "1080x2340 - (440 dpi) Tablet:false".
            String screenSpec = String.format(Locale.US, "%dx%d - (%d dpi) Tablet:%b", screenSize[0], screenSize[1], AppUtils.getScreenDpi(context), isTablet(context));
            String platformSpec = String.format("%s - %s", System.getProperty("os.arch"), AppUtils.getCpuAbi());


            // Each setting is appended as key:value with "::" between pairs and none after the
            // last, for example "Signature: nm:...::ap:true::...::psm:false".
            String playbackConfigSignature = String.format("Signature: %s:%s::", "nm", LocalDataManager.getNightModeSetting(context));
            playbackConfigSignature += String.format("%s:%s::","ap", LocalDataManager.isAutoPlayOnStartupEnabled(context));
            playbackConfigSignature += String.format("%s:%s::","smkil", LocalDataManager.isQuitWithAppEnabled(context));
            playbackConfigSignature += String.format("%s:%s::","smunp", LocalDataManager.shouldStopOnBecomingNoisy(context));
            playbackConfigSignature += String.format("%s:%s::","dop", LocalDataManager.isDuckingDisabled(context));
            playbackConfigSignature += String.format("%s:%s::","ex", LocalDataManager.isFlagSet2099(context));
            playbackConfigSignature += String.format("%s:%s::","wl", LocalDataManager.isWakeLockEnabled(context));
            playbackConfigSignature += String.format("%s:%s", "psm", SessionManager.isPowerSaveMode(context));


            // The marker lands on the same line as the signature, after the psm pair.
            if (LocalDataManager.hasRatedBefore(context)) {
                // Mark this device as a VIP user
                playbackConfigSignature += " (*** VIP User ***)";
            }

            // Layout: "<id> - v<name> <code>", then "Model: ...", then the platform and OS line,
            // then "Dist: ...", then the signature, each ending with a newline.
            String deviceInfoString = getOrCreateDeviceId(context) + " - v" + AppUtils.getAppVersionName() + " " + AppUtils.getAppVersionCode(context)
                    + "\nModel: " + AppUtils.getDeviceModel() + " (" + screenSpec + ")\n" + platformSpec + " - " + getOsVersionString()
                    + "\nDist: " + getBrandName(false) + "-huawei\n" + playbackConfigSignature + "\n";

            logDebug("getDeviceInfoString: " + deviceInfoString);

            return deviceInfoString;
        } catch (Exception e) {
            logError("Error while getting device info string " + e.getMessage());
            return "<NO DEVICE INFO>";
        }
    }

    public static void postMessageEvent(String s) {
        // Wraps the text in a plain MessageEvent and posts it to the default EventBus, whose
        // subscribers receive it according to their own thread modes.
        MessageEvent messageEvent = new MessageEvent(s);
        org.greenrobot.eventbus.EventBus.getDefault().post(messageEvent);
    }

    public static String removeDiacritics(String input) {
        // Splits letters into base plus combining marks with NFD, then strips the marks, so "é"
        // becomes "e" and "ç" becomes "c". Letters with no decomposition, such as "ı", stay as
        // they are. Null input returns null.
        return (input == null) ? null : Normalizer.normalize(input, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Keys and values are paired by index, and the loop runs over keys.length. A pair with a null
     * side is skipped. Any exception, including a values array shorter than keys, is caught and
     * the event is not sent.
     */
    public static void sendAnalyticsEvent(Context context, String name, String[] keys, String[] values) {

        try {
            if (context == null || name == null) {
                logError("sendAnalyticsEvent params missing! context: " + context + " name: " + name);
                return;
            }

            // Spaces become underscores, and names are cut to their first 40 characters, so a
            // 45-character name loses its last 5.
            name = name.replace(" ", "_"); // Fix spaces
            name = name.substring(0, Math.min(40, name.length())); // Fix size limit

            Bundle bundle = new Bundle();
            for (int i = 0; keys != null && values != null && i < keys.length; i++) {
                String key = keys[i];
                String value = values[i];

                if (key == null || value == null) continue;

                // Keys and values get the same space replacement and 40-character cut as the name.
                key = key.replace(" ", "_"); // Fix spaces
                key = key.substring(0, Math.min(40, key.length())); // Fix size limit

                value = value.replace(" ", "_"); // Fix spaces
                value = value.substring(0, Math.min(40, value.length())); // Fix size limit

                bundle.putString(key, value);
            }
            FirebaseAnalytics.getInstance(context).logEvent(name, bundle);

            logDebug("sendAnalyticsEvent: " + name + " params: " + bundle);

        } catch (Exception e) {
            // Failures are only logged at debug level, so callers never see them.
            logDebug("sendAnalyticsEvent: Error while sending analytics event: " + e.getMessage());
        }

    }

    public static String getPushToken() {

        String deviceToken = null;
        try {
            // Returns null when the call throws, and the caller must handle that null.
            deviceToken = FirebaseInstanceId.getInstance().getToken();
            logDebug("Device push token found to be: " + deviceToken);
        } catch (Exception e) {
            logError("Error while getting device token for push: " + e.getMessage());
            e.printStackTrace();
        }

        return deviceToken;
    }

    public static String getOsVersionString() {
        // Gives the API level with the release name, for example "33 (13)".
        return String.format(Locale.US,"%d (%s)", Build.VERSION.SDK_INT, Build.VERSION.RELEASE);
    }

    public static String getDeviceModel() {
        final String manufacturer = Build.MANUFACTURER;
        final String modelName = Build.MODEL;
        // Avoids repeating the manufacturer when the model already starts with it; the check is
        // case-sensitive. For example, "Google" with "Pixel 7" gives "Google Pixel 7".
        return modelName.startsWith(manufacturer) ? modelName : manufacturer + " " + modelName;
    }

    public static int[] getScreenSize(Context context) {
        // Index 0 holds the width and index 1 the height, both in pixels of the default display.
        int[] sizeInfo = new int[2];

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        sizeInfo[0] = metrics.widthPixels;
        sizeInfo[1] = metrics.heightPixels;
        return sizeInfo;
    }

    public static int getBottomLeftCornerRadius(Context context) {
        // Rounded corners are queried only on API 31 and later. Older systems, or a display with
        // no bottom-left corner, give 0; otherwise the radius is in pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            RoundedCorner roundedCorner = context.getDisplay().getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT);
            if (roundedCorner != null) {
                return roundedCorner.getRadius();
            }
        }
        return 0;
    }

    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Frame 0 is getCallerTag, frame 1 the public log method, and frame 2 that method's caller.
     * The tag only names the right code when this is called exactly one level below a log method.
     * For example, it gives "AppUtils.getOrCreateDeviceId:303".
     */
    private static String getCallerTag() {
        // Get the stack trace
        StackTraceElement[] stackTrace = new Throwable().fillInStackTrace().getStackTrace();
        String interestedClass = stackTrace[2].getClassName();

        String className = interestedClass.substring(interestedClass.lastIndexOf('.') + 1);

        // Build the caller string
        return className + "." + stackTrace[2].getMethodName() + ":" + stackTrace[2].getLineNumber();
    }

    public static void logVerbose(String message) {
        logToCrashlytics(Log.VERBOSE, getCallerTag(), message);
    }

    public static void logDebug(String message) {
        logToCrashlytics(Log.DEBUG, getCallerTag(), message);
    }

    public static void logInfo(String message) {
        logToCrashlytics(Log.INFO, getCallerTag(), message);
    }

    public static void logWarning(String message) {
        logToCrashlytics(Log.WARN, getCallerTag(), message);
    }

    public static void logError(String message) {
        logToCrashlytics(Log.ERROR, getCallerTag(), message);
    }

    /**
     * Formats "priority/tag: text" with the numeric priority, for example "3/..." for DEBUG. The
     * line goes only to the Crashlytics breadcrumb log; logcat gets it, at error level, only when
     * Crashlytics throws.
     */
    private static void logToCrashlytics(int logPriority, String tag, String message) {
        try {
            String logMessage = String.format(Locale.US,"%d/%s: %s", logPriority, tag, message);

            FirebaseCrashlytics.getInstance().log(logMessage);
        } catch (Exception ex) {
            Log.e("LOGBEFORECRLYTS", String.format(Locale.US,"%d/%s: %s", logPriority, tag, message));
        }
    }

    /**
     * Used to start the native app-rating activity and redirect to the Play store if that fails.
     * @param context The context.
     */
    public static void openAppRating(Context context) {
        // Any exception while building or starting the store intent leads to the web store page.
        // The rated flag is set in finally, so it is recorded even if both launches fail; an
        // exception from the fallback launch still reaches the caller.
        try {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("appmarket://details?id=" + context.getPackageName()));
            if ("appmarket://details?id=".equals("market://details?id=")) {
                List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(rateIntent, 0);

                boolean playStoreFound = false;
                for (ResolveInfo otherApp: otherApps) {
                    if (otherApp.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                        ActivityInfo otherAppActivity = otherApp.activityInfo;
                        ComponentName componentName = new ComponentName(
                                otherAppActivity.applicationInfo.packageName,
                                otherAppActivity.name
                        );
                        rateIntent.setComponent(componentName);

                        playStoreFound = true;
                        break;
                    }
                }

                if (!playStoreFound) {
                    throw new Exception("Play Store app not found on device.");
                }
            }

            // NEW_TASK lets a non-Activity context start the intent, and NEW_DOCUMENT opens the
            // store as its own entry in recents.
            rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            context.startActivity(rateIntent);
        } catch (Exception anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
            AppUtils.logError("Error while starting app rating activity: " + anfe.getMessage() + " handled by redirecting to play store web url.");
        } finally {
            LocalDataManager.markAppRated(context);
        }
    }

    public static void sendFeedbackEmail(Activity activityContext, String problemDescription, String reportOriginPrefix) {
        // Address and chooser text come from string resources; the description becomes the subject
        // and the prefix becomes the body.
        final Intent emailIntent = de.cketti.mailto.EmailIntentBuilder.from(activityContext)
                .to(activityContext.getString(R.string.feedback_mail_to_address))
                .subject(problemDescription)
                .body(reportOriginPrefix)
                .build();

        try {
            // If no app can take the mail intent, startActivity throws, and the user sees a toast
            // positioned above the bottom instead.
            activityContext.startActivity(Intent.createChooser(emailIntent, activityContext.getString(R.string.feedback_send_chooser_title)));
        } catch (Exception anfe) {
            AppUtils.logError("Error while starting email activity: " + anfe.getMessage());

            Toast toast = Toast.makeText(activityContext, R.string.feedback_no_email_apps_open_issue, Toast.LENGTH_LONG);
            AppUtils.positionToastAboveBottom(toast);
            toast.show();
        }
    }

    /**
     * Text meant for logging, giving the pixel insets for system bars, navigation bars, keyboard
     * and system gestures. Null input returns "null insets".
     */
    public static String describeInsets(WindowInsetsCompat insets) {
        if (insets == null) {
            return "null insets";
        }

        Insets system =
                insets.getInsets(WindowInsetsCompat.Type.systemBars());

        Insets nav =
                insets.getInsets(WindowInsetsCompat.Type.navigationBars());

        Insets ime =
                insets.getInsets(WindowInsetsCompat.Type.ime());

        Insets gestures =
                insets.getInsets(WindowInsetsCompat.Type.systemGestures());

        return "Insets{" +
                "systemBars=" + system +
                ", navigationBars=" + nav +
                ", ime=" + ime +
                ", systemGestures=" + gestures +
                "}";
    }

    /**
     * Only builds the intent, so the caller must start it. The page settings travel as extras
     * under these string keys, and the receiving activity reads them by the same names.
     */
    public static Intent createWebViewIntent(Context context, String url, String title, boolean showBanner, boolean blockMediaRequests, boolean showContentDisclaimerAlertIfFirstTime) {
        final Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("show_banner", showBanner);
        intent.putExtra("block_media_requests", blockMediaRequests);
        intent.putExtra("show_content_disclaimer_alert_if_first_time", showContentDisclaimerAlertIfFirstTime);
        return intent;
    }
}
