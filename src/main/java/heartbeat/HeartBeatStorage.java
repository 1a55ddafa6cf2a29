package heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.heartbeatinfo.HeartBeatResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Heartbeats of one FirebaseApp, kept in its own preferences file: for each user agent the UTC
 * dates it was recorded on (once per day), and the date the last global heartbeat was sent.
 * Callers hold the controller's lock.
 */
class HeartBeatStorage {
    private static final String AGENT_PREFIX = "agent:";
    private static final String KEY_LAST_GLOBAL = "last-global";

    private final SharedPreferences prefs;

    HeartBeatStorage(Context context, String name) {
        prefs = context.getSharedPreferences("heartbeat-storage." + name, Context.MODE_PRIVATE);
    }

    List<HeartBeatResult> getHeartBeats() {
        List<HeartBeatResult> heartBeats = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getKey().startsWith(AGENT_PREFIX)) {
                @SuppressWarnings("unchecked")
                Set<String> dates = (Set<String>) entry.getValue();
                heartBeats.add(HeartBeatResult.create(entry.getKey().substring(AGENT_PREFIX.length()), new ArrayList<>(dates)));
            }
        }
        return heartBeats;
    }

    /** Drops the recorded heartbeats; the last global date stays. */
    void clear() {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(AGENT_PREFIX)) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    void storeHeartBeat(long millis, String userAgent) {
        String key = AGENT_PREFIX + userAgent;
        Set<String> dates = new HashSet<>(prefs.getStringSet(key, new HashSet<>()));
        dates.add(utcDate(millis));
        prefs.edit().putStringSet(key, dates).commit();
    }

    /** True unless a global heartbeat was already sent on the UTC day of millis. */
    boolean shouldSendGlobal(long millis) {
        return !utcDate(millis).equals(prefs.getString(KEY_LAST_GLOBAL, null));
    }

    void markSentGlobal() {
        prefs.edit().putString(KEY_LAST_GLOBAL, utcDate(System.currentTimeMillis())).commit();
    }

    private static String utcDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
