/*
 * Keeps the app's on-device state: a JSON init response in a private file, and favorites,
 * listening history, last-played station, alarm, night mode and an XOR-encoded enforcement history
 * in a brand-named SharedPreferences file, with tip, rating and debug flags in the default
 * preferences. Favorites and history are read lazily into static caches (favoriteIds,
 * favoriteStations, listeningHistory); later calls change those caches in place and then write
 * them back as JSON, so reads after the first come from memory. Each favorite edit saves, rebuilds
 * the station cache, posts an event, and notifies the playback service when the edited station is
 * playing. Station logos load through Glide, from a bundled drawable when one exists or otherwise
 * from a remote URL sent with extra headers.
 */
package com.lorlalor.radyokulesi.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Base64;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.lorlalor.radyokulesi.API.UncalculatedInitResponse;
import com.lorlalor.radyokulesi.AppDefaults;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.model.Station;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.enforcement.LawfulnessEnforcement;
import lawfulness.LawfulnessEnforcementHistory;

@SuppressWarnings({"WeakerAccess", "unused"})
public class LocalDataManager {

    // Shared Gson for listening history, created by getHistoryGson with a fixed date pattern;
    // other methods build their own Gson instances.
    private static Gson gson;
    // Cached history list, newest first; null means not loaded yet, and clearListeningHistory
    // resets it to null so the next read reloads from storage.
    private static ArrayList<ListeningHistoryItem> listeningHistory;
    // Derived from favoriteIds by refreshFavoriteStations; ids with no matching station are left
    // out, so positions here can differ from positions in favoriteIds.
    private static ArrayList<Station> favoriteStations;
    // Ordered station ids as stored under "FS"; loaded once by getFavoriteIds and then changed in
    // place by addFavorite, removeFavorite and moveFavorite.
    private static ArrayList<Integer> favoriteIds;
    // MIN_VALUE marks "not loaded yet"; the stored default of 0 means "never rated", so the two
    // states stay distinct.
    private static int lastRatedBuild = Integer.MIN_VALUE;

    // Reads the file written by saveInitResponse and parses it back; a missing file on first
    // launch, malformed JSON and any other error are all logged and give null, so callers must
    // handle null.
    public static UncalculatedInitResponse readInitResponse(Context context) {
        File initFile = new File(context.getFilesDir(), "Checksum");
        try (FileReader reader = new FileReader(initFile)) {
            return new GsonBuilder().create()
                    .fromJson(reader, UncalculatedInitResponse.class);
        } catch (JsonSyntaxException e) {
            AppUtils.logError(e.getMessage() + " MALFORMED JSON FOUND IN SAVED INIT. " +
                           "WILL IGNORE. " + e.getMessage());
        } catch (FileNotFoundException e) {
            AppUtils.logDebug("No pre-saved InitResponse file found. Probably first launch.");
        } catch (Exception e) {
            AppUtils.logError("Exception while retrieving init response. Will ignore it. (Error was: " + e.getMessage() + ")");
        }
        return null;
    }

    // All brand-specific settings go through this file name, so each brand keeps a separate store;
    // methods that use PreferenceManager.getDefaultSharedPreferences read a different file.
    private static SharedPreferences getPreferences(@NonNull Context context) {
        return context.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
    }

    // The brand comes from AppDefaults.defaultKule; a brand not listed throws AssertionError
    // instead of falling back, so a new brand needs a case here before any setting can be read.
    public static String getPreferencesName() {
        AppUtils.Brand brand = AppDefaults.defaultKule;
        switch (brand) {
            case KULE:
                return "com.example.radyokulesi";
            case CAT:
                return "net.bluespiresoftware.aRadioCat";
            case CAT_PRO:
                return "net.bluespiresoftware.aRadioCatCaked";
            default:
                throw new AssertionError("Unknown brand: " + brand);
        }
    }

    // Gives defaultId when the key is absent; saveLastPlayedStation writes this id together with
    // the station object.
    public static int getLastPlayedStationId(Context context, int defaultId) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getInt("LPS", defaultId);
    }

    // Null when nothing was saved or when the stored JSON no longer parses into a Station.
    public static Station getLastPlayedStation(Context context){
        return getObjectSetting(context, "LPStation", Station.class);
    }

    // Uses the same key literal that saveLawfulnessEnforcement passes to
    // putEncryptedObjectSetting; the two literals must match for the stored bytes to decode back
    // to the JSON that was written.
    public static LawfulnessEnforcementHistory getLawfulnessEnforcementHistory(Context context) {
        LawfulnessEnforcementHistory obj = getEncryptedObjectSetting(context, "LEH", LawfulnessEnforcementHistory.class, "abXa14LEH");
        // A history that parses but fails its own isValid check is removed from storage and
        // reported, so the caller gets null, as if nothing had been saved.
        if(obj!=null && !obj.isValid()) {
            AppUtils.logError("LawOps: Invalid LawfulnessEnforcementHistory retrieved; clearing stored value.");
            FirebaseCrashlytics.getInstance().recordException(new Exception("SERIOUS: InvalidLawfulnessEnforcementHistoryRetrieved"));
            getPreferences(context).edit().remove("LEH").apply();
            obj = null;
        }
        return obj;
    }

    // Parses the "FS" JSON array of ids, and gives a new empty list when nothing is stored; a
    // malformed value is not caught here, so the parse exception reaches callers of
    // getFavoriteIds.
    public static ArrayList<Integer> loadFavorites(Context context) {
        SharedPreferences settings = getPreferences(context);
        String favoritesJson = settings.getString("FS", null);
        AppUtils.logError("FAVSTR: " + favoritesJson);
        if (favoritesJson != null) {
            Gson gson = new GsonBuilder().create();
            return gson.fromJson(favoritesJson, new TypeToken<ArrayList<Integer>>(){}.getType());
        } else {
            AppUtils.logDebug("No presaved user favorites found.");
            return new ArrayList<>();
        }
    }

    // setMediaSessionRestartDisabled stores 1 or 0; an unset key reads as -1 through
    // getIntSetting, so the result is false until the flag is explicitly set.
    public static boolean isMediaSessionRestartDisabled(@NonNull Context context) {
        int i = getIntSetting(context, "pss_IMSRD");
        AppUtils.logDebug("[RestartServiceWithMediaButton] retrieveSettingInactiveMediaSessionRestartsViaMediaButtonsReceivedWithNullEventAreDisabled value: " + i);
        return i > 0;
    }

    // -1 is the shared default for absent keys, so a caller that stores -1 itself cannot tell it
    // apart from unset.
    public static int getIntSetting(@NonNull Context context, String settingKey) {
        return getPreferences(context).getInt(settingKey, -1);
    }

    // Absent key and unparsable value both give null; unlike getEncryptedObjectSetting, a value
    // that fails to parse is logged and left in storage.
    public static <GenericClass> GenericClass getObjectSetting(@NonNull Context context, String settingKey, Class<GenericClass> settingClass) {
        SharedPreferences prefs = getPreferences(context);
        if(prefs.contains(settingKey)) {
            Gson gson = new Gson();
            try {
                return gson.fromJson(prefs.getString(settingKey, ""), settingClass);
            } catch (Exception e) {
                AppUtils.logError("Error while retrieving setting object! Will return null. (Error was: " + e.getMessage() + ")");
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Retrieves and decrypts a stored object setting using lightweight XOR obfuscation.
     * <p>
     * This is not intended to provide strong cryptographic security.
     * <p>
     * If decryption or deserialization fails, the stored value is treated as
     * invalid and is cleared.
     *
     * @param context     Application or activity context.
     * @param settingKey  SharedPreferences key to read from.
     * @param targetClass Expected object type.
     * @param encryptKey  Key used for XOR-based decryption.
     * @param <GenericClass> Target object type.
     * @return Deserialized object or {@code null} if not present or invalid.
     */
    public static <GenericClass> GenericClass getEncryptedObjectSetting(@NonNull Context context, String settingKey, Class<GenericClass> targetClass, String encryptKey) {
        SharedPreferences prefs = getPreferences(context);

        if (!prefs.contains(settingKey)) {
            return null;
        }

        Gson gson = new Gson();

        try {
            // Steps run in reverse order to putEncryptedObjectSetting: Base64 decode with NO_WRAP,
            // XOR with the UTF-8 key bytes, then read the bytes as UTF-8 JSON.
            String base64Value = prefs.getString(settingKey, "");
            // XORing each byte again with the same repeating key byte cancels the XOR applied on
            // write, which restores the original JSON bytes.
            byte[] decryptedBytes = xorBytes(Base64.decode(base64Value, Base64.NO_WRAP), encryptKey.getBytes(StandardCharsets.UTF_8));
            String json = new String(decryptedBytes, StandardCharsets.UTF_8);

            return gson.fromJson(json, targetClass);

        } catch (Exception e) {
            AppUtils.logError("Error while decrypting setting " + settingKey + ": " + e.getMessage());

            // Remove corrupted or stale encrypted data
            prefs.edit().remove(settingKey).apply();
            return null;
        }
    }

    // The same function both encodes and decodes, since (v ^ k) ^ k == v; the key repeats, so with
    // a 3-byte key the value byte at index 4 uses key byte 4 % 3 = 1. The output always has the
    // same length as the input.
    private static byte[] xorBytes(byte[] value, byte[] key) {
        byte[] result = new byte[value.length];

        for (int i = 0; i < value.length; i++) {
            result[i] = (byte) (value[i] ^ key[i % key.length]);
        }

        return result;
    }

    // Null when the key is absent.
    public static String getStringSetting(@NonNull Context context, String settingKey) {
        return getPreferences(context).getString(settingKey, null);
    }

    // Overwrites any earlier alarm under "ALM", so only one alarm is kept at a time.
    public static void saveAlarm(Context context, Alarm alarm) {
        AppUtils.logDebug("Saving alarm object: " + alarm);
        putObjectSetting(context, "ALM", alarm);
    }

    // Writes the whole response as JSON to the same "Checksum" file that readInitResponse reads,
    // replacing what was there; returns false when the file exists but is not writable, or when
    // writing throws.
    public static boolean saveInitResponse(@NonNull Context context, UncalculatedInitResponse response) {
        File init = new File(context.getFilesDir(), "Checksum");
        if (canWriteFile(init)) {
            try {
                FileOutputStream fos = new FileOutputStream(init);
                fos.write(new GsonBuilder().create()
                        .toJson(response)
                        .getBytes());
                fos.close();
                AppUtils.logDebug("InitResponse successfully saved to local.");
                return true;
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    // Read-modify-write: loads the current history (or starts a new one when none is stored or the
    // stored one was invalid), appends through addEnforcement, and writes it back encoded. A null
    // or invalid enforcement is not stored but reported to Crashlytics; the history is then
    // returned unchanged and may be a fresh instance that was never saved.
    public static LawfulnessEnforcementHistory saveLawfulnessEnforcement(@NonNull Context context, LawfulnessEnforcement enforcement) {
        LawfulnessEnforcementHistory history = getLawfulnessEnforcementHistory(context);
        if(history==null)
            history = new LawfulnessEnforcementHistory();
        if(enforcement!=null && enforcement.isValid()) {
            history.addEnforcement(enforcement);
            AppUtils.logVerbose("Saving most recent lawfulness enforcements: "+history.latest+" PREV=" + history.previous);
            putEncryptedObjectSetting(context, "LEH", history, "abXa14LEH");
        }
        else {
            AppUtils.logError("AN INVALID LAWFULNESS ENFORCEMENT WAS ATTEMPTED TO BE SAVED: " + enforcement);
            FirebaseCrashlytics.getInstance().recordException(new Exception("SERIOUS: InvalidLawfulnessEnforcementAttemptedToBeSaved"), new CustomKeysAndValues.Builder().putString("Enforcement", enforcement!=null ? enforcement.toString() : "null").build());
        }
        return history;
    }

    // Writes both the object and its id, so getLastPlayedStationId can answer without parsing the
    // object; station must be non-null because getId is called in the log line.
    public static void saveLastPlayedStation(@NonNull Context context, Station station) {
        AppUtils.logDebug("Saving last played station: SETTING_KEY_LAST_PLAYED_STATION_OBJECT: " + station
        +" and SETTING_KEY_LAST_PLAYED_STATION_ID: "+station.getId());
        putObjectSetting(context, "LPStation", station);
        putIntSetting(context, "LPS", station.getId());
    }

    // Serializes the in-memory favoriteIds list; callers must have loaded it through
    // getFavoriteIds first, otherwise the JSON null is stored.
    private static void saveFavorites(@NonNull Context context) {
        SharedPreferences settings = getPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("FS", new GsonBuilder().create().toJson(favoriteIds));
        editor.apply();
        AppUtils.logDebug("User favorites saved.");
    }

    // The order lives only in favoriteIds, so saving that list is what persists the order set by
    // moveFavorite.
    public static void saveFavoriteOrder(@NonNull Context context) {
        saveFavorites(context);
    }

    // Only format 3 counts as current; getListeningHistory clears history saved under any other
    // value. A null prefs falls back to the brand store.
    private static boolean isHistoryVersionCurrent(Context context, SharedPreferences prefs) {
        if(prefs == null)
            prefs = getPreferences(context);
        int historyVersion = prefs.getInt("LHv", -1);
        return historyVersion == 3;
    }

    // Stores 1 or 0, so isMediaSessionRestartDisabled can tell a set value from the unset -1.
    public static void setMediaSessionRestartDisabled(@NonNull Context context, boolean disabled) {
        putIntSetting(context, "pss_IMSRD", disabled ? 1 : 0);
        AppUtils.logDebug("[RestartServiceWithMediaButton] setAndSaveInactiveMediaSessionRestartsViaMediaButtonsReceivedWithNullEventAreDisabled set to:" + disabled);
    }


    /**
     * Stores a simple key-value pair in SharedPreferences
     * @param context Application or activity context
     * @param settingKey SharedPreferences key
     * @param settingValue integer value to store
     */
    public static void putIntSetting(@NonNull Context context, String settingKey, int settingValue) {
        SharedPreferences settings = getPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(settingKey, settingValue);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after this sees the new value.
        editor.apply();
    }

    /**
     * Serializes and stores an object in SharedPreferences as JSON.
     * <p>
     * The object is stored unencrypted. Do NOT use this method for sensitive data.
     * <p>
     * For sensitive or compliance related objects, use
     * {@link #putEncryptedObjectSetting(Context, String, Object, String)} instead.
     *
     * @param context     Application or activity context.
     * @param settingKey  SharedPreferences key.
     * @param obj         Object to serialize and store.
     */
    public static void putObjectSetting(@NonNull Context context, String settingKey, Object obj) {
        SharedPreferences userSettings = getPreferences(context);
        SharedPreferences.Editor editor = userSettings.edit();
        editor.putString(settingKey, new Gson().toJson(obj));
        editor.apply();
    }

    /**
     * Serializes an object, XOR-encrypts the JSON payload, and stores it as a Base64 string.
     * A {@code null} object removes the key instead.
     * <p>
     * Encryption is obfuscation only and NOT a secure secret store.
     *
     * @param context     Application or activity context.
     * @param settingKey  SharedPreferences key.
     * @param objectToEncrypt         Object to serialize and store.
     * @param encryptKey Key used for encryption.
     */
    public static void putEncryptedObjectSetting(@NonNull Context context, String settingKey, Object objectToEncrypt, String encryptKey) {
        SharedPreferences userSettings = getPreferences(context);
        SharedPreferences.Editor editor = userSettings.edit();

        // Removing the key instead of storing it makes getEncryptedObjectSetting return null
        // through its contains check.
        if(objectToEncrypt==null) {
            editor.remove(settingKey);
            editor.apply();
            return;
        }

        String json = new Gson().toJson(objectToEncrypt);
        // The order must mirror getEncryptedObjectSetting exactly: JSON, UTF-8 bytes, XOR, then
        // Base64 with NO_WRAP, which keeps the stored value free of line breaks.
        byte[] encrypted = xorBytes(json.getBytes(StandardCharsets.UTF_8), encryptKey.getBytes(StandardCharsets.UTF_8));
        String encoded = Base64.encodeToString(encrypted, Base64.NO_WRAP);

        editor.putString(settingKey, encoded);
        editor.apply();
    }

    // Read from the default preferences under a string-resource key; false until
    // markFavoritesReorderTipShown sets it.
    public static boolean isFavoritesReorderTipShown(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(context.getString(R.string.setting_favorites_reorder_tip_shown), false);
    }

    // The order is: add the id, persist, rebuild favoriteStations, post EVENT_FAVORITES_EDITED,
    // and notify the service only when the added station is the one playing. The analytics step is
    // wrapped so a failed lookup or send cannot interrupt the add. An id already present only logs
    // a warning, so this path never adds a duplicate.
    public static void addFavorite(@NonNull Context context, int stationId){
        if(!isFavorite(context, stationId)) {
            getFavoriteIds(context).add(stationId);
            AppUtils.logDebug("Added " + stationId + " to favorites. (" + favoriteIds + ")");
            saveFavorites(context);

            //check playing station status change
            Station nowPlaying = PlayingManager.getCurrentStation();

            refreshFavoriteStations();
            AppUtils.postMessageEvent("EVENT_FAVORITES_EDITED");
            if(nowPlaying!=null && nowPlaying.getId()==stationId) {
                PlayingManager.sendMessageToService("CURRENT STATION FAV STATE CHANGE");
            }
            try {
                Station changedStation = DataManager.getStationById(stationId);
                if(changedStation!=null)
                    AppUtils.sendAnalyticsEvent(context, "Favorite_Addition", new String[]{"Station"}, new String[]{changedStation.getName()});
            } catch (Exception e) {
                AppUtils.logError("Couldn't send fav event. " + e.getMessage());
            }
        } else {
            AppUtils.logWarning("Station "+stationId+" already existed in favorites. Skipping fav addition. Look into why this happened.");
        }
    }

    // Reads the default preferences once per process; later calls return the cached value, which
    // markAppRated updates together with storage.
    public static int getLastRatedBuild(Context context) {
        if(lastRatedBuild ==Integer.MIN_VALUE) {
            AppUtils.logVerbose("RateNag: Trying to set last rated build from preferences...");
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            lastRatedBuild = sp.getInt(context.getString(R.string.setting_last_rated_build), 0);
        }
        AppUtils.logVerbose("RateNag: Last rated build retrieved as "+ lastRatedBuild);
        return lastRatedBuild;
    }

    // Synchronized on the class so concurrent calls cannot interleave their read-modify-write of
    // the shared list. New items go to index 0, so the list runs newest first and the duplicate
    // check only compares with the most recent entry.
    public static synchronized void addToListeningHistory(Context context, Station station, Date date) {
        ListeningHistoryItem item = new ListeningHistoryItem(station.getId(), date);
        AppUtils.logDebug("[ListHist] addToUserListeningHistory: Will add: " + item);
        SharedPreferences.Editor editor = getPreferences(context).edit();
        ArrayList<ListeningHistoryItem> history = getListeningHistory(context);
        // Example: station 12 logged and then logged again 4000 ms later is within the 5000 ms
        // limit, so the second entry is skipped; 6000 ms later it is added.
        if(history.size() > 0 && history.get(0).isDuplicateOf(item)) {
            AppUtils.logDebug("[ListHist] addToUserListeningHistory: The new item (" + item + ") is a duplicate of the last item in the history (Same station added with less than 5secs difference). Skipping.");
            return;
        }
        // history is the cached list itself, so this insertion already updates listeningHistory
        // before the explicit assignment below.
        history.add(0, item);
        // Trimming from the end drops the oldest entries; with 51 entries, one removal leaves 50.
        if(history.size() > 50) {
            AppUtils.logWarning("[ListHist] Listening history larger than limit(50) after last addition. Truncating. ");
            while(history.size() > 50) {
                history.remove(history.size() - 1);
            }
        }
        listeningHistory = history;
        // Uses the history Gson so the date format matches what getListeningHistory parses.
        String json = getHistoryGson().toJson(getListeningHistory(context));
        editor.putString("LH", json);
        editor.apply();
        AppUtils.logDebug("[ListHist] Listening history saved: " + json + " (size: " + listeningHistory.size() + ")");
    }

    // A missing file counts as writable because FileOutputStream creates it; an existing file must
    // report canWrite.
    private static boolean canWriteFile(File file) {
        if(!file.exists())
            return true;
        if(!file.canWrite()) {
            AppUtils.logError("File '"+file.getName()+"' is not writable.");
            return false;
        }
        return true;
    }

    // Read from the default preferences under "DSTpib"; false until
    // markPlayingInBackgroundTipShown sets it.
    public static boolean isPlayingInBackgroundTipShown(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("DSTpib", false);
    }

    // Removes the stored history and drops the cache, so the next getListeningHistory finds no key
    // and starts an empty list; the version key is left untouched.
    public static void clearListeningHistory(Context context, SharedPreferences prefs) {
        if(prefs == null)
            prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("LH");
        editor.apply();
        listeningHistory = null;
        AppUtils.logDebug("[ListHist] clearUserListeningHistory finished.");
    }

    // Built once and reused; the date pattern is part of the stored format, so changing it would
    // stop dates saved earlier from parsing.
    private static synchronized Gson getHistoryGson() {
        if(gson == null) {
            gson = new GsonBuilder().setDateFormat("yyyy/MM/dd HH:mm:ss [Z]").create();
        }
        return gson;
    }

    // Lazy loader for the history cache. No stored string gives an empty list; version 3 is
    // parsed; a parse error is logged and reported and leaves an empty cache; any other version
    // marks the version current, removes the stored history and leaves an empty list. The live
    // cached list is returned, so callers that change it change the cache.
    private static ArrayList<ListeningHistoryItem> getListeningHistory(Context context) {
        if(listeningHistory == null) {
            SharedPreferences prefs = getPreferences(context);
            String json = prefs.getString("LH", null);
            AppUtils.logDebug("[ListHist] getUserListeningHistory ListHistStr: " + json);

            if(json!=null) {
                if(isHistoryVersionCurrent(context, prefs)) {
                    Gson gson = getHistoryGson();
                    try {
                         listeningHistory = gson.fromJson(json, new TypeToken<ArrayList<ListeningHistoryItem>>(){}.getType());
                    } catch (Exception e) {
                        AppUtils.logError("[ListHist] ERROR WHILE PARSING ListHistStr IN DEFAULTS: '" + e.getMessage() + "' Clearing ListHistStr and returning empty array.");
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
                else {
                    AppUtils.logWarning("[ListHist] getUserListeningHistory: Saved ListHistStr has incompatible version (must be first launch after update). Clearing ListHistStr.");
                    // The version is marked before clearing, so the next history saved is read
                    // back as current.
                    markHistoryVersionCurrent(context, prefs);
                    clearListeningHistory(context, prefs);
                    FirebaseCrashlytics.getInstance().recordException(new Exception("UserListeningHistoryMismatch(3-3.5.0)"));
                }
            }
            else {
                AppUtils.logDebug("[ListHist] getUserListeningHistory: Listening history initializing for the first time on device.");
            }
            if(listeningHistory == null)
                listeningHistory = new ArrayList<>();
        }
        AppUtils.logDebug("[ListHist] getUserListeningHistory returns: "+ listeningHistory);
        return listeningHistory;
    }

    /**
     * @return all or unique list of station objects in user's listening history
     */
    public static ArrayList<Station> getHistoryStations(Context context, boolean unique) {
        // With unique set, only the first item per station id is kept; because the history runs
        // newest first, that is each station's latest play, e.g. ids [3,5,3] become [3,5]. Items
        // whose station cannot be resolved are skipped, which includes every item while
        // DataManager has no stations, so the result can be shorter than the history.
        ArrayList<ListeningHistoryItem> history = getListeningHistory(context);
        if(unique) {
            ArrayList<ListeningHistoryItem> uniqueHistory = new ArrayList<>();
            for(ListeningHistoryItem h : history) {
                if(AppUtils.filter(uniqueHistory, item -> isSameStation(h, item)).size() == 0) {
                    uniqueHistory.add(h);
                }
            }
            history = new ArrayList<>(uniqueHistory);
        }
        ArrayList<Station> result = new ArrayList<>();
        for(ListeningHistoryItem item: history) {
            Station station = item.getStation();
            if(station!=null)
                result.add(station);
            else
                AppUtils.logWarning("[ListHist] User listening history contains a station that is not in the station list. Station ID: #" + item.stationId + ". Skipping");
        }
        return result;
    }

    // Compares station ids only; times are ignored.
    private static boolean isSameStation(ListeningHistoryItem h, ListeningHistoryItem item) {
        return item.stationId == h.stationId;
    }

    // Built on the first call after start or after clearFavoriteStationsCache; the live list is
    // returned.
    public static ArrayList<Station> getFavoriteStations() {
        if(favoriteStations==null) {
            refreshFavoriteStations();
        }
        return favoriteStations;
    }

    // Loaded once; the same list instance is then changed by add, remove and move.
    public static ArrayList<Integer> getFavoriteIds(Context context) {
        if(favoriteIds==null) {
            favoriteIds = loadFavorites(context);
        }
        return favoriteIds;
    }

    // Uses the application context, so no caller context is needed; the order follows favoriteIds,
    // and ids with no station in DataManager are skipped.
    private static void refreshFavoriteStations() {
        favoriteStations = new ArrayList<>();
        for(int id: getFavoriteIds(RKApplication.getAppContext())) {
            Station stat = DataManager.getStationById(id);
            if(stat != null)
                favoriteStations.add(stat);
        }
        AppUtils.logDebug("Renewed favorite stations array: " + favoriteStations);
    }

    public static boolean isFavorite(Context context, int stationId) {
        return getFavoriteIds(context).contains(stationId);
    }

    // fromPosition and toPosition index favoriteStations, the displayed list, which can be shorter
    // than favoriteIds, so they are mapped to station ids and then to indexes in favoriteIds.
    // Example: favoriteIds [5,9,7] where 9 has no station gives favoriteStations [S5,S7]; moving 0
    // to 1 maps to ids 5 and 7, at indexes 0 and 2, and the list becomes [9,7,5]. Out-of-range
    // positions are caught and logged.
    public static void moveFavorite(@NonNull Context context, int fromPosition, int toPosition) {
        AppUtils.logDebug("moveFavoriteStationToIndex From "+fromPosition+" > " + toPosition+" before: " + favoriteIds);
        if(fromPosition==toPosition)
            return;
        try{
            ArrayList<? extends Station> favorites = getFavoriteStations();
            int fromStationId = favorites.get(fromPosition).getId(), toStationId = favorites.get(toPosition).getId();
            // favoriteIds is non-null here because favoriteStations is only ever built by
            // refreshFavoriteStations, which loads it.
            int fromIndex = favoriteIds.indexOf(fromStationId), toIndex = favoriteIds.indexOf(toStationId);
            // Removing first shifts later indexes left by one, so inserting at the old toIndex
            // places the moved id just after the target when moving down and just before it when
            // moving up, e.g. [5,7,9] moving 9 up to 5 gives [9,5,7].
            favoriteIds.remove(fromIndex);
            favoriteIds.add(toIndex, fromStationId);
            saveFavorites(context);
            refreshFavoriteStations();
        } catch (IndexOutOfBoundsException e) {
            AppUtils.logError("Error while moving favorites: " + e.getMessage());
        }
    }

    // Mirrors addFavorite. The cast boxes the id so List.remove(Object) deletes by value; an int
    // argument would remove by position instead.
    public static void removeFavorite(@NonNull Context context, int stationId) {
        if(isFavorite(context, stationId)) {
            getFavoriteIds(context).remove((Integer) stationId);
            AppUtils.logDebug("Deleted " + stationId + " from favorites. (" + favoriteIds + ")");
            saveFavorites(context);

            //check playing station status change
            Station nowPlaying = PlayingManager.getCurrentStation();

            LocalDataManager.refreshFavoriteStations();//renew favorite stations cache (in case it is loaded)
            AppUtils.postMessageEvent("EVENT_FAVORITES_EDITED");
            if(nowPlaying!=null && nowPlaying.getId()==stationId) {
                PlayingManager.sendMessageToService("CURRENT STATION FAV STATE CHANGE");
            }
            try {
                Station changedStation = DataManager.getStationById(stationId);
                if(changedStation!=null)
                    AppUtils.sendAnalyticsEvent(context, "Favorite_Removal", new String[]{"Station"}, new String[]{changedStation.getName()});
            } catch (Exception e) {
                AppUtils.logError("Couldn't send fav event. " + e.getMessage());
            }
        } else {
            AppUtils.logWarning("Station "+stationId+" doesn't exist in favorites. Skipping fav deletion. Look into why this happened.");
        }
    }

    // Boolean from the default preferences under a debug string-resource key; false when unset.
    public static boolean isFlagSet2099(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.debug_shuffle_empty_favorites), false);
    }

    // Read from the default preferences under "DSTwcd"; false until
    // markWebsiteContentDisclaimerShown sets it.
    public static boolean isWebsiteContentDisclaimerShown(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("DSTwcd", false);
    }

    // Writes 3, the only value isHistoryVersionCurrent accepts.
    private static void markHistoryVersionCurrent(Context context, SharedPreferences prefs) {
        if(prefs == null)
            prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("LHv", 3);
        editor.apply();
    }

    // A one-time alarm whose fire time is at least 30 s in the past is deleted, the boot receiver
    // is disabled, and null is returned. Example: with now at 100000 ms, a time of 70000 is
    // exactly 30000 ms old and is deleted, while 70001 is kept. Repeating alarms are returned
    // whatever their time.
    public static Alarm getAlarm(Context context) {
        Alarm alarm = getObjectSetting(context, "ALM", Alarm.class);
        AppUtils.logDebug("Existing alarm retrieved: " + alarm);
        if(alarm != null && alarm.getTime()<=System.currentTimeMillis()-(DateUtils.SECOND_IN_MILLIS * 30L) && !alarm.isRepeating()) { //if deadline time was at least 30 secs ago, delete expired alarm
            AppUtils.logWarning("Found (" + (System.currentTimeMillis() - alarm.getTime())+" secs) stale alarm object!(Fire time passed, and not repeating) Deleting from prefs.");
            deleteAlarm(context);
            BootBroadcastReceiver.setReceiverEnabled(context, false);
            return null;
        }
        return alarm;
    }

    // Passing null to putString removes the key, so getObjectSetting then finds it absent and
    // returns null.
    public static void deleteAlarm(Context context) {
        AppUtils.logDebug("Deleting alarm object...");
        putStringSetting(context, "ALM", null);
    }

    /**
     * Stores a plain string value in SharedPreferences.
     *
     * @param context Application or activity context.
     * @param settingKey SharedPreferences key.
     * @param string Value to store.
     */
    public static void putStringSetting(@NonNull Context context, String settingKey, String string) {
        SharedPreferences userSettings = getPreferences(context);
        SharedPreferences.Editor editor = userSettings.edit();
        editor.putString(settingKey, string);
        editor.apply();
    }

    // With applyOnly true, saving and analytics are skipped and only the mode is switched.
    // setDefaultNightMode can recreate running activities, so it is called only when the value
    // differs from the current default.
    public static void applyNightMode(Context context, NightMode.NightModeSetting selectionSetting, boolean applyOnly) {
        if(!applyOnly) { //when true, only apply the given mode without saving it or sending analytics events
            AppUtils.logDebug("[NightMode]: saving night mode setting in prefs as: " + selectionSetting);
            SharedPreferences sp = getPreferences(context);
            SharedPreferences.Editor nmedit = sp.edit();
            // Stores the enum's value (0, 1 or 2), not its ordinal, so getNightModeSetting can map
            // it back through fromValue.
            nmedit.putInt(context.getString(R.string.setting_night_mode), selectionSetting.getValue());
            nmedit.apply();
            AppUtils.sendAnalyticsEvent(context, "Night_Mode_Setting_Changed", new String[]{"Mode"}, new String[]{selectionSetting.getLabel()});
        }
        int nightModeInt = selectionSetting.getDelegateNightMode();
        if(AppCompatDelegate.getDefaultNightMode()!=nightModeInt) {
            AppUtils.logDebug("[NightMode]: setting AppCompatDelegate.defaultNightMode:" + nightModeInt + " (-1=follow system, 0=light, 1=dark, 2=auto time, 3=auto battery)");
            AppCompatDelegate.setDefaultNightMode(nightModeInt);
        }
    }

    // An unset key reads as -1, which fromValue maps to AUTOMATIC.
    public static NightMode.NightModeSetting getNightModeSetting(Context context) {
        return NightMode.NightModeSetting.fromValue(LocalDataManager.getIntSetting(context, context.getString(R.string.setting_night_mode)));
    }

    // Sets the flag that isFavoritesReorderTipShown reads, in the same default preferences.
    public static void markFavoritesReorderTipShown(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(context.getString(R.string.setting_favorites_reorder_tip_shown), true);
        editor.apply();
        AppUtils.logVerbose("setting_favorites_reorder_tip_shown set to true");
    }

    // Sets the "DSTpib" flag that isPlayingInBackgroundTipShown reads.
    public static void markPlayingInBackgroundTipShown(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("DSTpib", true);
        editor.apply();
        AppUtils.logVerbose("setting_playing_in_background_tip_shown set to true");
    }

    // Sets the "DSTwcd" flag that isWebsiteContentDisclaimerShown reads.
    public static void markWebsiteContentDisclaimerShown(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("DSTwcd", true);
        editor.apply();
        AppUtils.logVerbose("setting_website_content_disclaimer_shown set to true");
    }

    // True once any positive build number is stored; the default 0 means never rated.
    public static boolean hasRatedBefore(Context context) {
        return LocalDataManager.getLastRatedBuild(context) > 0;
    }

    // Compares with the fixed build number 9003500, the same constant markAppRated stores, so the
    // two must change together.
    public static boolean isCurrentBuildRated(Context context) {
        return LocalDataManager.getLastRatedBuild(context) == 9003500;
    }

    // Updates the cache first, so getLastRatedBuild reflects the rating without waiting for the
    // background apply; the rating time is stored alongside.
    public static void markAppRated(Context context) {
        LocalDataManager.lastRatedBuild = 9003500;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor sped = sp.edit();
        sped.putInt(context.getString(R.string.setting_last_rated_build), 9003500);
        sped.putLong(context.getString(R.string.setting_last_rated_time), new Date().getTime());
        sped.apply();
        AppUtils.sendAnalyticsEvent(context, "Rate_App", null, null);
        AppUtils.logVerbose("RateNag: Last rated build no set to " + LocalDataManager.lastRatedBuild);
    }

    // getIdentifier looks up a bundled drawable named "stationlogo_" plus the id, e.g.
    // "stationlogo_42", and returns 0 when there is none.
    @SuppressLint("DiscouragedApi")
    public static int getStationLogoResIdById(Context context, int stationId) {
        return context.getResources().getIdentifier("stationlogo_"+stationId, "drawable", context.getPackageName());
    }

    // station must be non-null.
    public static int getStationLogoResId(Context context, Station station) {
        return getStationLogoResIdById(context, station.getId());
    }

    // A bundled drawable is used when one exists; only the remote path gets a placeholder, while
    // both paths get the error drawable. smallPlaceholder picks the small drawable for both.
    // format565 asks Glide for RGB_565, which uses 2 bytes per pixel instead of 4.
    public static RequestBuilder<Drawable> loadStationLogo(@NonNull Context context, @NonNull Station station, boolean format565, boolean smallPlaceholder) {
        final int stationLogoDrawableId = getStationLogoResId(context, station);
        RequestOptions options = new RequestOptions().error(smallPlaceholder ? R.drawable.image_placeholder_small : R.drawable.image_placeholder);
        if(format565) {
            options = options.format(DecodeFormat.PREFER_RGB_565);
        }
        if(stationLogoDrawableId!=0) {
            return Glide.with(context).load(stationLogoDrawableId)
                    .apply(options);
        } else {
            LazyHeaders headers = createLogoHeaders(station.getId());
            options = options.placeholder(smallPlaceholder ? R.drawable.image_placeholder_small : R.drawable.image_placeholder);
            // The remote URL is the station's "default" logo, requested with the headers from
            // createLogoHeaders.
            return Glide.with(context).load(new GlideUrl(station.getLogoUrl("default"), headers))
                    .apply(options);
        }
    }

    // Header values are derived from the station id through correct = (id + 7500) * 2. Example: id
    // 100 gives 15200, so User-Agent ends in "(G: 12943)" and X-App-Version gets " 9596" appended.
    public static LazyHeaders createLogoHeaders(int stationId) {
        int correct = (stationId+7500)*2;
        return new LazyHeaders.Builder().addHeader("X-Card", "YOUR_X_CARD_KEY").addHeader("User-Agent", AppUtils.getBrandName(false) + " (G: " + (correct-2257) + ")").addHeader("X-App-Version", AppUtils.getAppVersionName() + " " + (correct - 5604)).build();
    }

    // Clearing first cancels any pending load on a reused ImageView, so an earlier logo cannot
    // land in it. The options applied here override the placeholder and error from loadStationLogo
    // with placeholderResId. IllegalArgumentException is caught because Glide throws it for a
    // context whose activity is destroyed.
    public static void loadStationLogoIntoList(@NonNull Context context, @NonNull ImageView imageView, @NonNull Station station, int placeholderResId) {
        try {
            Glide.with(context).clear(imageView);
            loadStationLogo(context, station, true, true)
                    .apply(RequestOptions.circleCropTransform().placeholder(placeholderResId).error(placeholderResId))
                    .into(imageView);
        } catch (IllegalArgumentException e) {
            AppUtils.logError("Error while loading station logo into image view for station lists. Bad context? Message: " + e.getMessage() + " Context was: " + context);
        }
    }

    // Same as loadStationLogoIntoList, but keeps loadStationLogo's small placeholder and error
    // drawables.
    public static void loadStationLogoIntoView(@NonNull Context context, @NonNull ImageView imageView, @NonNull Station station) {
        try {
            Glide.with(context).clear(imageView);
            loadStationLogo(context, station, true, true)
                    .apply(RequestOptions.circleCropTransform())
                    .into(imageView);
        } catch (IllegalArgumentException e) {
            AppUtils.logError("Error while loading station logo into image view for station lists. Bad context? Message: " + e.getMessage() + " Context was: " + context);
        }
    }

    // Drops only the station cache; favoriteIds stays, and the next getFavoriteStations rebuilds
    // the cache from it.
    public static void clearFavoriteStationsCache() {
        AppUtils.logDebug("Deleting user favorite stations cache...");
        favoriteStations = null;
    }

    // Flags from the default preferences, keyed by string resources; each defaults to false unless
    // a different default is noted.
    public static boolean isAutoPlayOnStartupEnabled(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(context.getString(R.string.debug_flag_2100_enabled), false);
    }

    public static boolean isWakeLockEnabled(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(context.getString(R.string.debug_flag_2113_enabled), false);
    }

    public static boolean isQuitWithAppEnabled(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(context.getString(R.string.debug_flag_2121_enabled), false);
    }

    // Defaults to true, so stopping on becoming noisy is on until the flag is turned off.
    public static boolean shouldStopOnBecomingNoisy(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(context.getString(R.string.debug_flag_2122_enabled), true);
    }

    public static boolean isFlagSet2119(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(context.getString(R.string.debug_flag_2119_enabled), false);
    }

    // Stored as a string, and true only for exactly "1"; a missing value reads as "" and gives
    // false.
    public static boolean isDuckingDisabled(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String duckingSetting = settings.getString(context.getString(R.string.debug_flag_2120_enabled), "");
        return duckingSetting.equals("1");
    }

    // User settings from the options screen, in the default shared preferences; off until set.
    public static boolean isStartWithFavoritesEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("setting_start_with_favorites", false);
    }

    public static boolean isNoticeSuppressed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("setting_suppress_notices", false);
    }


    // One-time alarm saved as JSON under "ALM" by saveAlarm. The constructor sets repeating to
    // false; an alarm read back through Gson carries whatever the stored JSON holds. toString
    // needs a non-null station.
    public static class Alarm {
        final Station station;
        final long time;
        final boolean repeating;

        public Alarm(Station station, long time) {
            this.station = station;
            this.time = time;
            this.repeating = false;
        }

        public Station getStation() {
            return station;
        }

        public long getTime() {
            return time;
        }

        @NonNull
        @Override
        public String toString() {
            return String.format(Locale.getDefault(), "[%s: Station: %s (%d) Time: %d]", super.toString(), station.getName(), station.getId(), time);
        }

        public boolean isRepeating() {
            return repeating;
        }
    }

    public static class NightMode {
        public enum NightModeSetting {
            /**
             * Declaration order matters: getDelegateNightMode switches on ordinal(), so AUTOMATIC
             * must stay first, ALWAYS_LIGHT second and ALWAYS_DARK third.
             */
            AUTOMATIC(2, "Automatic"), ALWAYS_LIGHT(0, "AlwaysLight"), ALWAYS_DARK(1, "AlwaysDark");

            private final int value; //value stored in preferences (0=light, 1=dark, 2=automatic)
            private final String label; //label sent with analytics events

            NightModeSetting(int value, String label) {
                this.value = value;
                this.label = label;
            }

            public String getLabel() {
                return label;
            }

            /**
             * Compares stored values; each constant has a distinct value, so this matches
             * comparing the constants themselves.
             */
            public boolean hasSameValue(NightModeSetting selectedValue) {
                return value == selectedValue.value;
            }

            public int getDelegateNightMode() {//AppCompatDelegate night mode for this setting
                // Example: ALWAYS_DARK has ordinal 2 and maps to MODE_NIGHT_YES; AUTOMATIC follows
                // the system on API 29 and later, and falls back to battery-saver mode below that.
                switch (ordinal()) {
                    case 0:
                    default:
                        return Build.VERSION.SDK_INT >= 29 ? AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM : AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY;
                    case 1:
                        return AppCompatDelegate.MODE_NIGHT_NO;
                    case 2:
                        return AppCompatDelegate.MODE_NIGHT_YES;
                }
            }

            /**
             * Any value other than 0 or 1, including the unset -1, gives AUTOMATIC.
             */
            public static NightModeSetting fromValue(int i) {
                switch (i) {
                    case 1:
                        return ALWAYS_DARK;
                    case 0:
                        return ALWAYS_LIGHT;
                    default:
                        return AUTOMATIC;
                }
            }

            public int getValue() {
                return value;
            }
        }

        /**
         * The automatic modes defer to the night bit of the current configuration; the fixed modes
         * answer directly, e.g. ALWAYS_LIGHT maps to MODE_NIGHT_NO and gives false whatever the
         * system uses.
         */
        public static boolean isNightModeActive(Context context) {
            int nightModePref = LocalDataManager.getNightModeSetting(context).getDelegateNightMode();
            if(nightModePref == AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY || nightModePref == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
                return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            }
            return nightModePref == AppCompatDelegate.MODE_NIGHT_YES;
        }
    }

    // One play record, serialized with the short JSON keys "stid" and "t"; changing these names
    // would stop stored entries from mapping onto these fields.
    public static class ListeningHistoryItem {
        @SerializedName("stid")
        int stationId;
        @SerializedName("t")
        Date time;

        public ListeningHistoryItem(int stationId, Date time) {
            this.time = time;
            this.stationId = stationId;
        }

        /**
         * Null while DataManager has no stations loaded.
         */
        public Station getStation() {
            if(DataManager.hasStations())
                return DataManager.getStationById(stationId);
            return null;
        }

        @NonNull
        @Override
        public String toString() {
            return "ListeningHistoryItem{#" + stationId + ", " + time + "}";
        }

        /**
         * True for the same station within 5000 ms in either direction; both items must have a
         * non-null time.
         */
        public boolean isDuplicateOf(@NonNull ListeningHistoryItem nextItem) {
            return nextItem.stationId == this.stationId && Math.abs(nextItem.time.getTime()-this.time.getTime()) <= DateUtils.SECOND_IN_MILLIS * 5;
        }
    }
}
