/*
 * Declares the server's HTTP endpoints as a Retrofit interface. ServiceManager builds it against a
 * base URL, so each relative path below resolves under that URL, and each method returns a Call
 * that must be enqueued or executed.
 */
package com.lorlalor.radyokulesi.API;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface API {
    /**
     * ServiceManager sends the stored init sequence here. A reply may be a move-along one, which
     * keeps the data already loaded on the device.
     */
    @GET("get.php?act=init")
    Call<UncalculatedInitResponse> getInit(@Query("seq") String lastFetchedInitSequence);

    @GET("get.php?act=fail")
    Call<GenericResponse> sendPlayFail(@Query("url") String stationUrl, @Query("station") String currentStation, @Query("msg") String errorMessage);

    /**
     * Each map entry becomes one form-encoded field. sendLogBag puts the whole log batch, as JSON,
     * into a single data entry.
     */
    @FormUrlEncoded
    @POST("bag.php")
    Call<GenericResponse> sendLogBag(@FieldMap Map<String, Object> data);

    @GET("get.php?act=reg")
    Call<GenericResponse> registerDevice(@Query("i") String deviceId, @Query("t") String pushToken, @Query("appver") String version, @Query("sysver") String osVersion, @Query("device") String deviceModel, @Query("scr") String screenSize, @Query("arch") String cpuArch, @Query("dist") String distributionChannel);

    @FormUrlEncoded
    @POST("ia.php")
    Call<LawfulnessApiResponse> sendLawfulnessTokenForVerdict(@Field("purpose") String purpose, @Field("times_retried") Integer timesRetried, @Field("token") String token, @Field("request_hash") String requestHash, @Field("package_name") String packageName, @Field("app_brand") String appBrand, @Field("app_version") String appVersion, @Field("system_version") String systemVersion, @Field("device_model") String deviceModel, @Field("device_id") String deviceId);
}
