/*
 * Keeps the app's server-provided init data in static fields: station, tag and province lists, ad
 * units, the launch alert, and banner, interstitial and notification settings. applyInitResponse
 * replaces all of it when the server sends changed data. It ranks stations by hit count, re-sorts
 * tag and province names for the device language and clears the per-genre and per-province caches,
 * then posts EVENT_INIT_DATA_UPDATED. The getters, lookups and searchStations read the lists
 * stored here, so they depend on a changed response having been applied first.
 */
package com.lorlalor.radyokulesi.manager;

import app.verdict.AppStarter;

import fuzzy.FuzzySearch;

import me.xdrop.fuzzywuzzy.model.BoundExtractedResult;

import ads.AdConfig;

import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

import com.lorlalor.radyokulesi.API.InitResponse;
import com.lorlalor.radyokulesi.API.UnchangedInitResponse;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.model.Province;
import com.lorlalor.radyokulesi.model.ProvinceGroup;
import com.lorlalor.radyokulesi.model.Station;
import com.lorlalor.radyokulesi.model.Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class DataManager {

    private static ArrayList<Station> stations;
    private static ArrayList<Tag> tags;
    private static ArrayList<ProvinceGroup> provinceGroups;

    private static HashMap<String,String> serverAdUnits;
    private static HashMap<String,String> launchAlertData;

    private static String storeUrl;
    private static int bannerSetting;
    private static boolean detailScreenBannersEnabled;
    private static int inactivityNotificationsEnabled;
    private static boolean featureSamplingEnabled;
    private static boolean logosInSearchDisabled;
    private static Boolean playbackSetActionsOverride;
    private static int interstitialSetting;
    private static int interstitialMercyPeriod;
    private static int interstitialInterval;

    private static ArrayList<CharSequence> blockedTerms;

    /**
     * Per-id lists built on demand by the getters below; only applyInitResponse empties them,
     * after it has stored the new station list.
     */
    private static final SparseArray<ArrayList<Station>> stationsByGenre = new SparseArray<>();
    private static final SparseArray<ArrayList<Station>> stationsByProvince = new SparseArray<>();

    /**
     * Epoch milliseconds of the last interstitial; 0 means none has been shown in this process, so
     * the first interval check in mustShowInterstitial passes.
     */
    private static long lastInterstitialShownAt = 0;

    /**
     * Replaced by the sequence of each changed init response; an unchanged response leaves the
     * stored value as it is.
     */
    private static String initSequence = "FRESH_INSTALL";

    private static boolean isInProvince(int province, Station station) {
        return station.getProvinceId() == province;
    }


    private static int compareByHitCount(Station first, Station second) {
        // The arguments are compared in reverse, which sorts by descending hit count: a station
        // with 120 hits comes before one with 80.
        return second.getHitCount().compareTo(first.getHitCount());
    }

    private static void normalizeStationNames() {
        AppUtils.logDebug("Started station name normalization thread...");
        // Calls getCachedNormalizedName once for each station; searchStations matches against the
        // same accessor.
        for (Station station : stations) {
            station.getCachedNormalizedName();
        }
        AppUtils.logDebug("Station name normalization ended.");
    }


    public static String buildStoreUrl(Integer utmContent) {
        // When the server gave no URL, the website address is written into storeUrl, so later
        // calls return it without logging this warning again.
        if (TextUtils.isEmpty(storeUrl)) {
            AppUtils.logWarning("Store URL is empty, returning default store URL.");
            storeUrl = "https://radyokulesi.net";
        } else {
            // The store url has been returned by the server.
            if (storeUrl.contains("play.google.com")) {
                // A Play Store url is used as-is.
            } else {
                // Other urls are currently returned unchanged as well.
            }
        }
        AppUtils.logDebug("Store URL built: " + storeUrl);
        return storeUrl;
    }

    private static int compareTagNames(Tag t1, Tag t2) {
        return t1.getName().compareToIgnoreCase(t2.getName());
    }

    private static int compareProvinceNames(Province t1, Province t2) {
        return t1.getName().compareToIgnoreCase(t2.getName());
    }

    public static boolean shouldUseSetActionsForNotification() {
        boolean hardcodedValueForThisDevice = AppUtils.isSdkAtLeast(Build.VERSION_CODES.Q);
        // A server value, when present, overrides the device default, which is true on SDK Q or
        // newer. For example, on an Android 10 device an override of false gives false, and a null
        // override gives true.
        boolean verdict = playbackSetActionsOverride != null ? playbackSetActionsOverride : hardcodedValueForThisDevice;
        AppUtils.logDebug("mediaSessionShouldUseSetActionsForPlayerNotification: hardcodedValueForThisDevice:" + hardcodedValueForThisDevice + " serverOverride:" + playbackSetActionsOverride+ " VERDICT:" + verdict);
        return verdict;
    }

    public static boolean mustShowInterstitial(long waitingSince) {
        // Enough time has passed since the last interstitial was shown? In MS right now.
        long now = new Date().getTime();
        boolean enabled = isInterstitialEnabled();
        // The interval and the mercy period are in seconds, so they are multiplied by 1000L to
        // compare with millisecond times; the long literal keeps the product from overflowing int.
        boolean intervalCompleted = (now - lastInterstitialShownAt) > interstitialInterval * 1000L;

        // Enough time has passed since the playback was requested?
        boolean mercyElapsed = (waitingSince < (now - interstitialMercyPeriod * 1000L));
        AppUtils.logDebug("mustShowInterstitial: " + enabled + " " + intervalCompleted +" " + mercyElapsed);
        return enabled && intervalCompleted && mercyElapsed;
    }

    public static boolean isLogosInSearchDisabled() {
        return logosInSearchDisabled;
    }

    public static boolean isInactivityNotificationsEnabled() {
        // The server sends an int, and any non-zero value counts as enabled.
        return inactivityNotificationsEnabled != 0;
    }

    public static boolean isFeatureSamplingEnabled() {
        return featureSamplingEnabled;
    }

    public static void applyInitResponse(InitResponse initResponse) {
        // First find out if the server has sent a NEW set of init data.

        if (initResponse instanceof UnchangedInitResponse) {
            // Init data has not changed, no need to process anything.
            AppUtils.postMessageEvent("EVENT_INIT_DATA_UPDATED");
            return;
        }

        // Init data has been changed! Now we need to parse and process everything.
        DataManager.stations = initResponse.getStations();
        DataManager.tags = initResponse.getTags();
        DataManager.provinceGroups = initResponse.getProvinceGroups();

        DataManager.storeUrl = initResponse.getStoreUrl();
        DataManager.bannerSetting = initResponse.getServerSettingBanners();

        DataManager.interstitialSetting = initResponse.getServerSettingInterstitials();
        DataManager.interstitialInterval = initResponse.getServerSettingInterstitialInterval();
        DataManager.interstitialMercyPeriod = initResponse.getServerSettingInterstitialMercyPeriod();

        DataManager.serverAdUnits = initResponse.serverAdUnits;
        DataManager.launchAlertData = initResponse.launchAlertData;
        AppUtils.logDebug("Server ad units set: " + serverAdUnits);
        if (launchAlertData != null) {
            AppUtils.logDebug("Launch alert data set: " + launchAlertData);
        }

        AppUtils.logDebug("Interstitial settings set -- enabled:" + interstitialSetting + " interval:" + DataManager.interstitialInterval + " mercy:" + interstitialMercyPeriod);
        DataManager.inactivityNotificationsEnabled = initResponse.getServerSettingInactivityNotificationsEnabled();
        AppUtils.logDebug("serverSettingInactivityNotificationsEnabled set to " + inactivityNotificationsEnabled);

        AppUtils.logDebug("New banner ad type: " + bannerSetting);

        DataManager.detailScreenBannersEnabled = initResponse.getServerSettingDetailScreenBanners() != 0;
        AppUtils.logDebug("serverSettingDetailScreenBannersEnabled set to " + detailScreenBannersEnabled);

        DataManager.playbackSetActionsOverride = initResponse.getServerSettingPlaybackNotificationSetActionsOverride();
        AppUtils.logDebug("serverSettingPlaybackNotificationSetActionsOverride set to " + playbackSetActionsOverride);

        int adAccountOwner = initResponse.getServerSettingAdmobAccountOwner();
        AppUtils.logDebug("serverSettingAdmobAccountOwner found to be " + adAccountOwner);
        AdConfig.setAdmobAccountOwner(adAccountOwner);

        DataManager.featureSamplingEnabled = initResponse.getServerSettingSelectedForFeatureSampling();
        if (featureSamplingEnabled) {
            AppUtils.logDebug("LawOps: This device is selected for feature sampling.");
        }

        DataManager.logosInSearchDisabled = initResponse.getServerSettingDisableLogosInSearch();
        if (logosInSearchDisabled) {
            AppUtils.logDebug("Logos in search results are disabled by server setting.");
        }


        AdConsentManager.updateServerSettings(initResponse.adConsentSettings);
        AppStarter.applyLawfulnessSettings(initResponse.lawfulnessSettings);

        // Order the stations by hit count and set their popularity order.
        ArrayList<Station> stationListOrderedByHitCount = (ArrayList<Station>) stations.clone();
        Collections.sort(stationListOrderedByHitCount, (station, t1) -> compareByHitCount(station, t1));

        // Rank 0 is the most played station: hit counts of 50, 120 and 80 give ranks 2, 0 and 1.
        int popularityOrder = 0;
        for (Station station : stationListOrderedByHitCount) {
            station.setPopularityOrder(popularityOrder);
            popularityOrder++;
        }


        // We have sorted the station items according to hit counts, and set orders.
        // Now we will sort tag and province lists if necessary.
        sortByDeviceLocale();

        // Init cache maps may already be filled by data from old init (or made available
        // to the user somehow) so we'd better invalidate them now that data has changed.
        stationsByGenre.clear();
        stationsByProvince.clear();

        DataManager.setInitSequence(initResponse.getSequence());

        // Posted last, so listeners read the new lists and sequence, not the old caches.
        AppUtils.postMessageEvent("EVENT_INIT_DATA_UPDATED");

        // Normalize every station's name in the background so that they're ready when the user
        // makes a search.
        new Thread(() -> normalizeStationNames()).start();
    }

    public static void markInterstitialShown() {
        lastInterstitialShownAt = new Date().getTime();
        AppUtils.logDebug("setLastTimeInterstitialWasShownToNow: " + lastInterstitialShownAt);
    }

    public static void setInitSequence(String initSequence) {
        DataManager.initSequence = initSequence;
        AppUtils.logWarning("Local init sequence set to '" + initSequence + "'.");
    }

    private static void sortByDeviceLocale() {
        // So currently we have the init data sorted in the default language (tr).
        // If the user's language is something else, we will sort some parts according to that language.
        // This way, for example the province list will appear sorted for the user.

        if (!AppUtils.getMatchedLocale().equals(AppUtils.getDefaultLocale())) {
            AppUtils.logDebug("Device locale '" + AppUtils.getLanguageCode() + "' is different than the default, sorting tag and province lists according to this language...");

            // A list with zero or one tag needs no sorting; names are compared ignoring case.
            if (tags != null && tags.size() > 1) {
                // Tags are currently sorted in default (tr) locale, resort according to device language.
                Collections.sort(tags, (t1, t2) -> compareTagNames(t1, t2));
            }

            if (provinceGroups != null && provinceGroups.size() > 0) {
                // Only the provinces inside each group are reordered; the groups themselves keep
                // the order the server sent.
                for (ProvinceGroup provinceGroup : provinceGroups) {
                    // Province groups list is currently sorted in default (tr) locale, resort according to device language.
                    Collections.sort(provinceGroup.getProvinces(), (t1, t2) -> compareProvinceNames(t1, t2));
                }
            }
        } else {
            AppUtils.logDebug("Device locale '" + AppUtils.getLanguageCode() + "' either equals to tr, or is an unsupported one and defaults to tr. So we dont need to sort tags and provinces.");
        }
    }

    public static boolean hasStations() {
        return stations != null && stations.size() > 0;
    }

    public static boolean isBannerAdsEnabled() {
        return bannerSetting != 0;
    }

    public static boolean isDetailScreenBannersEnabled() {
        // Detail screen banners need both the global banner setting and their own server flag.
        return isBannerAdsEnabled() && detailScreenBannersEnabled;
    }

    public static int getBannerSetting() {
        return bannerSetting;
    }

    public static HashMap<String,String> getLaunchAlertData() {
        return launchAlertData;
    }

    public static String getInitSequence() {
        return initSequence;
    }

    public static ArrayList<ProvinceGroup> getProvinceGroups() {
        return provinceGroups;
    }

    public static Province findProvince(int id) {
        // Scans each group in order and returns the first province whose id matches, or null if
        // none does.
        for (ProvinceGroup provinceGroup : provinceGroups) {
            for (Province province : provinceGroup.getProvinces()) {
                if (province.getId() == id) {
                    return province;
                }
            }
        }
        return null;
    }

    public static String getServerAdUnit(String adUnitName) {
        if (serverAdUnits != null) {
            return serverAdUnits.get(adUnitName);
        }
        return null;
    }

    private static boolean hasId(int id, Station station) {
        return station.getId() == id;
    }


    public static Station getStationById(int id) {
        if (getStations() == null) {
            // Until a changed init response has been applied there is no list, so this reports a
            // soft failure and returns null instead of filtering.
            AppUtils.reportSoftFailure("getStationWithId called before station data is ready.");
            return null;
        }

        ArrayList<Station> matches = AppUtils.filter(getStations(), (t1) -> hasId(id, t1));

        // If several stations share the id, the first one in list order is returned.
        return matches.size() > 0 ? matches.get(0) : null;
    }

    public static ArrayList<Station> getStations() {
        return stations;
    }

    private static boolean hasGenre(int genreId, Station station) {
        return station.hasGenre(genreId);
    }

    public static ArrayList<Station> getStationsByGenre(int genreId) {
        // Filtered on the first request for this genre id and then reused until applyInitResponse
        // clears the cache.
        if (stationsByGenre.get(genreId) == null) {
            stationsByGenre.put(genreId, AppUtils.filter(getStations(), (t1) -> hasGenre(genreId, t1)));
        }
        return stationsByGenre.get(genreId);
    }

    public static ArrayList<Station> getStationsByProvince(int provinceId) {
        // Built and reused the same way as the genre cache, keyed by province id.
        if (stationsByProvince.get(provinceId) == null) {
            stationsByProvince.put(provinceId, AppUtils.filter(getStations(), (t1) -> isInProvince(provinceId, t1)));
        }
        return stationsByProvince.get(provinceId);
    }

    public static ArrayList<BoundExtractedResult<Station>> searchStations(CharSequence query, int max, ArrayList<Station> stationCollection) {
        // The blocked list is built on the first search and kept for the rest of the process.
        if (blockedTerms == null) {
            blockedTerms = new ArrayList<>();
            Collections.addAll(blockedTerms, new String[]{"g\u00f6t", "pkk", "fet\u00f6", "feto", "sikis", "fethullah",
                    "fetullah", "siki\u015f", "sex", "porno", "porn", "yarak", "yarrak", "amc\u0131k", "orospu"});
        }

        // A blocked term is matched by equality against the whole query, so a longer query that
        // only contains the term is still searched. Null, empty and blocked queries all return
        // null, not an empty list.
        if ((query == null) || TextUtils.isEmpty(query) || blockedTerms.contains(query)) {
            return null;
        }

        AppUtils.logDebug("getStationsMatchingSearchQuery filtering results for " + query + "...");

        // Copies the given collection, or all stations when none is given, so the sort below never
        // reorders the caller's list or the shared one.
        final ArrayList<Station> searchList = new ArrayList<>(stationCollection != null ? stationCollection : getStations());

        // The candidates go to the fuzzy search in order of descending hit count, most played
        // first.
        Collections.sort(searchList, (first, second) -> compareByHitCount(first, second));

        // The query is lower-cased and stripped of diacritics before it is matched against each
        // station's normalized name.
        final ArrayList<BoundExtractedResult<Station>> stationsInfo = (ArrayList<BoundExtractedResult<Station>>) FuzzySearch.findMatches(AppUtils.removeDiacritics(query.toString().toLowerCase()), searchList, Station::getCachedNormalizedName, 50);

        // Trims the results to max: 30 matches with a max of 10 return the first 10 in a new list,
        // and a result at or under max is returned as it is.
        if (stationsInfo.size() > max) {
            return new ArrayList<>(stationsInfo.subList(0, max));
        }
        return stationsInfo;
    }

    public static Tag getTagById(int id) {
        // Linear scan by id, returning null if no tag matches.
        for (Tag tag : tags) {
            if (tag.getId() == id) {
                return tag;
            }
        }
        return null;
    }

    public static ArrayList<Tag> getTags() {
        return tags;
    }

    public static boolean isInterstitialEnabled() {
        return interstitialSetting != 0;
    }
}
