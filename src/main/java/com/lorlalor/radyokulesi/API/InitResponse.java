/*
 * Holds the decoded init data: station, tag and province group lists, ad and alert maps, and
 * numeric server settings, which Gson maps from JSON keys. After parsing, ServiceManager checks
 * isValid and then calls init, which stores the fetch sequence and prepares each station's genres.
 * The object is then applied as the app's current data. Most getters pass values straight through,
 * while a few turn integer or text flags into booleans.
 */
package com.lorlalor.radyokulesi.API;

import lawfulness.LawfulnessSettings;

import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.model.ProvinceGroup;
import com.lorlalor.radyokulesi.model.Station;
import com.lorlalor.radyokulesi.model.Tag;

import java.util.ArrayList;
import java.util.HashMap;

import com.google.gson.annotations.SerializedName;

public class InitResponse {
    @SerializedName("prov_groups")
    ArrayList<ProvinceGroup> provinceGroups;

    @SerializedName("sau")
    public HashMap<String, String> serverAdUnits;

    @SerializedName("art")
    public HashMap<String, String> launchAlertData;

    @SerializedName("conset")
    public HashMap<String, String> adConsentSettings;

    @SerializedName("adown")
    public int serverSettingAdmobAccountOwner;

    @SerializedName("interstitial_interval")
    public int serverSettingInterstitialInterval;

    @SerializedName("interstitial_m_period")
    public int serverSettingInterstitialMercyPeriod;

    @SerializedName("interstitials")
    public int serverSettingInterstitials;

    @SerializedName("banners")
    public int serverSettingBanners;

    @SerializedName("detail_banners")
    public int serverSettingDetailScreenBanners;

    @SerializedName("setting_disable_null_event_restart")
    public int serverSettingInactiveMediaSessionRestartsViaMediaButtonsReceivedWithNullEventAreDisabled;

    @SerializedName("setting_inactivity_notifs")
    public int serverSettingInactivityNotificationsEnabled;

    @SerializedName("setting_disable_logos_in_search")
    public int serverSettingDisableLogosInSearch;

    @SerializedName("setting_pbnsa_override")
    public String serverSettingPlaybackNotificationSetActionsOverride;

    ArrayList<Tag> tags;

    @SerializedName("store_url") public String storeUrl;

    @SerializedName("ssamp") public Integer serverSettingSelectedForFeatureSampling;

    @SerializedName("lawset") public LawfulnessSettings lawfulnessSettings;

    ArrayList<Station> stations;

    /**
     * It has no SerializedName, so Gson would fill it from a sequence key; init then overwrites it
     * with the sequence of the fetch.
     */
    private String sequence;

    public ArrayList<ProvinceGroup> getProvinceGroups() {
        return provinceGroups;
    }

    public String getSequence() {
        return sequence;
    }

    public int getServerSettingAdmobAccountOwner() {
        return serverSettingAdmobAccountOwner;
    }

    public int getServerSettingBanners() {
        return serverSettingBanners;
    }

    public int getServerSettingDetailScreenBanners() {
        return serverSettingDetailScreenBanners;
    }

    /**
     * Only exactly 1 counts as true, so 0, 2 or a missing key (which leaves the default 0) all
     * give false.
     */
    public boolean getServerSettingDisableLogosInSearch() {
        return serverSettingDisableLogosInSearch == 1;
    }

    public int getServerSettingInactiveMediaSessionRestartsViaMediaButtonsReceivedWithNullEventAreDisabled() {
        return serverSettingInactiveMediaSessionRestartsViaMediaButtonsReceivedWithNullEventAreDisabled;
    }

    public int getServerSettingInactivityNotificationsEnabled() {
        return serverSettingInactivityNotificationsEnabled;
    }

    public int getServerSettingInterstitialInterval() {
        return serverSettingInterstitialInterval;
    }

    public int getServerSettingInterstitialMercyPeriod() {
        return serverSettingInterstitialMercyPeriod;
    }

    public int getServerSettingInterstitials() {
        return serverSettingInterstitials;
    }

    /**
     * Three-state result: "0" gives false, "1" gives true, and anything else gives null, including
     * a missing value or longer text such as "10".
     */
    public Boolean getServerSettingPlaybackNotificationSetActionsOverride() {
        if (serverSettingPlaybackNotificationSetActionsOverride == null || serverSettingPlaybackNotificationSetActionsOverride.length() != 1)
            return null;
        switch (serverSettingPlaybackNotificationSetActionsOverride.toLowerCase()) {
            case "0":
                return false;
            case "1":
                return true;
            default:
                return null;
        }
    }

    /**
     * The Integer is null when the key is absent. The null check comes first so unboxing can't
     * throw, and only 1 yields true.
     */
    public boolean getServerSettingSelectedForFeatureSampling() {
        return serverSettingSelectedForFeatureSampling != null && serverSettingSelectedForFeatureSampling == 1;
    }

    public ArrayList<Station> getStations() {
        return stations;
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public ArrayList<Tag> getTags() {
        return tags;
    }

    /**
     * All three lists must be present and non-empty. For example, a response with stations and
     * tags but an empty prov_groups array is rejected, and ServiceManager then retries instead of
     * saving it.
     */
    public boolean isValid() {
        return stations != null && stations.size() > 0 && tags != null && tags.size() > 0 && provinceGroups != null && provinceGroups.size() > 0;
    }

    /**
     * Call only after isValid has passed, because the loop dereferences stations and would throw
     * on a null list.
     */
    public void init(String sequence) {
        this.sequence = sequence;
        for (Station station : stations)
            station.initGenres();

        AppUtils.logDebug("Successfully inited InitResponse with sequence '" + sequence + "'");
    }

    @Override
    public String toString() {
        return "InitResponse: Tags:" + tags + "\nStations: " + stations;
    }
}
