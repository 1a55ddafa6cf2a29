package hotchemi.android.rate;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.lorlalor.radyokulesi.R;

/**
 * Stand-in for hotchemi's android-rate AppRate. The served 1.0.1 has no way to hand the "rate
 * now" action to the app (setCustomRateAction here), so this is a small replacement with the
 * members the app calls. monitor() counts launches and notes the first one; the dialog shows
 * when the launches, the days since the first launch and the days since the dialog last showed
 * all reach their settings (or always, in debug). "Rate now" runs the app's action and "never"
 * ends the prompts; "later", or leaving the dialog, waits the remind interval.
 */
public final class AppRate {
    private static final String PREFS = "stubs_app_rate";
    private static final String KEY_INSTALL_DATE = "install_date";
    private static final String KEY_LAUNCH_TIMES = "launch_times";
    private static final String KEY_SHOWN_DATE = "shown_date";
    private static final String KEY_AGREE_SHOW = "agree_show";
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    private static AppRate instance;

    private final SharedPreferences prefs;
    private int installDays = 10;
    private int launchTimes = 10;
    private int remindInterval = 1;
    private boolean showLaterButton = true;
    private boolean debug;
    private Runnable rateAction;
    private OnClickButtonListener listener;

    private AppRate(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized AppRate with(Context context) {
        if (instance == null) {
            instance = new AppRate(context.getApplicationContext());
        }
        return instance;
    }

    public AppRate setInstallDays(int installDays) {
        this.installDays = installDays;
        return this;
    }

    public AppRate setLaunchTimes(int launchTimes) {
        this.launchTimes = launchTimes;
        return this;
    }

    public AppRate setRemindInterval(int remindInterval) {
        this.remindInterval = remindInterval;
        return this;
    }

    public AppRate setShowLaterButton(boolean showLaterButton) {
        this.showLaterButton = showLaterButton;
        return this;
    }

    public AppRate setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public AppRate setCustomRateAction(Runnable rateAction) {
        this.rateAction = rateAction;
        return this;
    }

    public AppRate setOnClickButtonListener(OnClickButtonListener listener) {
        this.listener = listener;
        return this;
    }

    /** Call once per launch. */
    public void monitor() {
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(KEY_INSTALL_DATE)) {
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1).apply();
    }

    /** Shows the dialog when its conditions are met; true if it showed. */
    public static boolean showRateDialogIfMeetsConditions(Activity activity) {
        AppRate appRate = with(activity);
        boolean show = appRate.debug || appRate.shouldShowRateDialog();
        if (show) {
            appRate.showRateDialog(activity);
        }
        return show;
    }

    private boolean shouldShowRateDialog() {
        long now = System.currentTimeMillis();
        return prefs.getBoolean(KEY_AGREE_SHOW, true)
                && prefs.getInt(KEY_LAUNCH_TIMES, 0) >= launchTimes
                && now - prefs.getLong(KEY_INSTALL_DATE, now) >= installDays * DAY_MILLIS
                && now - prefs.getLong(KEY_SHOWN_DATE, 0) >= remindInterval * DAY_MILLIS;
    }

    private void showRateDialog(Activity activity) {
        prefs.edit().putLong(KEY_SHOWN_DATE, System.currentTimeMillis()).apply();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.stubs_rate_title)
                .setMessage(R.string.stubs_rate_message)
                .setPositiveButton(R.string.stubs_rate_now, this::onButtonClicked)
                .setNegativeButton(R.string.stubs_rate_never, this::onButtonClicked);
        if (showLaterButton) {
            builder.setNeutralButton(R.string.stubs_rate_later, this::onButtonClicked);
        }
        builder.show();
    }

    private void onButtonClicked(DialogInterface dialog, int which) {
        if (which != DialogInterface.BUTTON_NEUTRAL) {
            prefs.edit().putBoolean(KEY_AGREE_SHOW, false).apply();
        }
        if (which == DialogInterface.BUTTON_POSITIVE && rateAction != null) {
            rateAction.run();
        }
        if (listener != null) {
            listener.onClickButton(which);
        }
    }
}
