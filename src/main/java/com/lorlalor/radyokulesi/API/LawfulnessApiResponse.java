/*
 * Decoded reply to a verdict request: it echoes the request's identifying fields and carries a
 * proposed enforcement and a timestamp.
 */
package com.lorlalor.radyokulesi.API;

import app.enforcement.LawfulnessEnforcement;

import com.google.gson.annotations.SerializedName;

public class LawfulnessApiResponse {
    @SerializedName("package_name")
    public String packageName;
    /**
     * Gson maps proposed_enf onto this enum type, and a value matching no constant is left null,
     * which makes isValid fail.
     */
    @SerializedName("proposed_enf")
    public LawfulnessEnforcement.Enforcement proposedEnforcement;
    @SerializedName("request_hash")
    public String requestHash;

    @SerializedName("purpose")
    public String purpose;
    @SerializedName("times_retried")
    public Integer timesRetried;
    @SerializedName("app_brand")
    public String appBrand;
    @SerializedName("app_version")
    public String appVersion;
    @SerializedName("system_version")
    public String systemVersion;
    @SerializedName("device_model")
    public String deviceModel;
    @SerializedName("device_id")
    public String deviceId;

    @SerializedName("timestamp")
    public String timestamp;

    /**
     * Every field must be present except purpose and timesRetried, which may be null. For example,
     * a reply missing only its timestamp is invalid.
     */
    public boolean isValid() {
        return (proposedEnforcement != null && requestHash != null && packageName != null && appBrand != null && appVersion != null && systemVersion != null && deviceModel != null && deviceId != null && timestamp != null);
    }
}
