package com.lorlalor.radyokulesi.API;

import enforcement.LawfulnessEnforcement;

import r3.c_2;

/**
 * isValid() leaves purpose and timesRetried optional. Everything else, including the proposed
 * enforcement and the timestamp, must be non-null.
 */
public class LawfulnessApiResponse {
    @c_2("package_name")
    public String packageName;
    @c_2("proposed_enf")
    public LawfulnessEnforcement.Enforcement proposedEnforcement;
    @c_2("request_hash")
    public String requestHash;

    @c_2("purpose")
    public String purpose;
    @c_2("times_retried")
    public Integer timesRetried;
    @c_2("app_brand")
    public String appBrand;
    @c_2("app_version")
    public String appVersion;
    @c_2("system_version")
    public String systemVersion;
    @c_2("device_model")
    public String deviceModel;
    @c_2("device_id")
    public String deviceId;

    @c_2("timestamp")
    public String timestamp;

    public boolean isValid() {
        return (proposedEnforcement != null && requestHash != null && packageName != null && appBrand != null && appVersion != null && systemVersion != null && deviceModel != null && deviceId != null && timestamp != null);
    }
}
