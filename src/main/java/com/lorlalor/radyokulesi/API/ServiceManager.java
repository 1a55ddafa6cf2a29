/*
 * Sends the app's server requests through one shared Retrofit interface: init data fetches with
 * retries, device registration, play-failure reports, batched log uploads and verdict requests.
 * fetchInit sends the stored init sequence, and a 2xx body goes to a background task. That task
 * either keeps the loaded data for a move-along reply, or decodes, validates, saves and applies a
 * full response. Failed init fetches go through onInitFetchFailure, which schedules another
 * fetchInit and, once more than ten consecutive attempts have been made, moves the shared
 * interface onto alternate hosts. An interceptor adds a cached set of common headers to every
 * request.
 */
package com.lorlalor.radyokulesi.API;

import app.verdict.VerdictRetriever;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorlalor.radyokulesi.AppDefaults;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.manager.LogBagManager;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.SessionManager;
import com.lorlalor.radyokulesi.manager.DataManager;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceManager {
    /**
     * Receives the outcome of a verdict request; fetchLawfulnessVerdict calls exactly one of the
     * two methods per request.
     */
    public interface LawfulnessApiCallback {
        void onSuccess(LawfulnessApiResponse apiResponse);
        void onFailure(Throwable error);
    }

    /**
     * Number of consecutive init fetches allowed on the regular base URL before onInitFetchFailure
     * starts rotating through alternate hosts.
     */
    private static final int REGULAR_DOMAIN_ATTEMPT_LIMIT = 10;

    /**
     * Retry delays in milliseconds: 5 s while no stations are loaded, 15 s once stations exist,
     * and 30 s for device registration.
     */
    private static final long RETRY_ON_FAILURE_DELAY_INIT_FETCH_FIRST = 5000;
    private static final long RETRY_ON_FAILURE_DELAY_INIT_FETCH = 15000;
    private static final long RETRY_ON_FAILURE_DELAY_DEVICE_REGISTER = 30000;

    /**
     * A radyokulesi.server system property overrides the brand-based URL. makeBaseUrl still runs
     * as the default argument, and the value is fixed when the class loads.
     */
    private static final String BASE_URL = System.getProperty("radyokulesi.server", makeBaseUrl());

    /**
     * Shared by every call. servicesInterface(String) replaces it, so an alternate host chosen
     * during init retries stays in use for all later requests until another override rebuilds it.
     */
    private static API servicesInterface;
    /**
     * Set once real headers have been built. It stays null while only a fallback device id is
     * available, so each request rebuilds the map until then.
     */
    private static HashMap<String, String> _commonRequestHeadersCache = null;

    /**
     * Counts consecutive init fetches. It is incremented at the start of each fetchInit and reset
     * to 0 on any 2xx response with a body, even if that body later fails validation.
     */
    private static int NUMBER_OF_INIT_FETCH_ATTEMPTS = 0;

    /**
     * Decodes an init response off the main thread and applies it in onPostExecute on the main
     * thread. It holds the context weakly so a pending task does not keep it alive.
     */
    private static class HandleInitResponseTask extends AsyncTask<UncalculatedInitResponse, Integer, InitResponse> {
        private final WeakReference<Context> mContext;

        HandleInitResponseTask(Context context) {
            mContext = new WeakReference<>(context);
        }

        @Override
        protected final InitResponse doInBackground(UncalculatedInitResponse... initResponses) {
            final Context context = mContext.get();
            if (context == null) {
                AppUtils.logError("INIT HANDLER COULDN'T GET CONTEXT. ABORTING.");
                return null;
            }

            UncalculatedInitResponse receivedInitResponse = initResponses[0];
            // A move-along reply is only usable if stations are already loaded. Otherwise the
            // stored sequence is replaced by a recovery marker, so the retried fetch sends that
            // marker instead of the old sequence.
            if (receivedInitResponse.isMoveAlongServerResponse()) {
                if (DataManager.hasStations())
                    return new UnchangedInitResponse(receivedInitResponse.getSequence());
                else {
                    AppUtils.sendAnalyticsEvent(context, "INVALID_MOVEALONG", new String[]{"Sequence"}, new String[]{receivedInitResponse.getSequence()});
                    AppUtils.logError("[FI] SERVER RETURNED MOVEALONG, BUT LOCAL INIT DATA IS NOT READY, OR VALID. This is very serious as it means server is ISSUING MOVEALONGS FOR UNELIGIBLE CLIENTS.");
                    DataManager.setInitSequence("RECOVER_INVALID_MOVEALONG");
                    ServiceManager.onInitFetchFailure(context);
                    return null;
                }
            }

            // A null decoded string counts as a failed fetch and triggers the usual retry.
            String jsonString = receivedInitResponse.getCalculatedResponseString();
            if (jsonString == null) {
                AppUtils.logError("[FI] Error while calculating init response. Could not decode string from server.");
                ServiceManager.onInitFetchFailure(context);
                return null;
            }
            InitResponse servedInitResponse;
            try {
                Gson gson = new GsonBuilder().create();

                servedInitResponse = gson.fromJson(jsonString, InitResponse.class);
                // The recovery sequence is stored before throwing, so the retry scheduled in the
                // catch block sends it. Gson parse errors land in the same catch.
                if (servedInitResponse == null || !servedInitResponse.isValid()) {
                    AppUtils.sendAnalyticsEvent(context, "BAD_INIT_UPDATE", new String[]{"Sequence"}, new String[]{receivedInitResponse.getSequence()});
                    DataManager.setInitSequence("RECOVER_BAD_INIT_UPDATE");
                    throw new Exception("INIT RESPONSE FOUND TO BE INVALID. WILL NOT SAVE IT AND RETRY FROM SERVER. This is very serious as it means server IS DISTRIBUTING INVALID INIT DATA.");
                }
                servedInitResponse.init(receivedInitResponse.getSequence());
            } catch (Exception e) {
                AppUtils.logError("[FI] Error while calculating init response: " + e.getMessage());
                ServiceManager.onInitFetchFailure(context);
                return null;
            }

            // Saved only after parsing, validation and init succeed, so invalid data is never
            // written. The raw received response is saved, not the decoded object.
            LocalDataManager.saveInitResponse(context, receivedInitResponse);

            return servedInitResponse;
        }

        @Override
        protected void onPostExecute(InitResponse initResponse) {
            // Null means the failure was already handled in doInBackground, so nothing is applied.
            if (initResponse != null) {
                SessionManager.markInitRefreshed();

                String seq = initResponse.getSequence();
                Context context = mContext.get();
                // An unchanged reply reapplies the current data but keeps the favorite stations
                // cache. Only a full update clears that cache, and it does so before applying the
                // new data.
                if (initResponse instanceof UnchangedInitResponse) {
                    AppUtils.logWarning("[FI] Fetch init with client seq '" + seq + "' got unchanged init response from server. Current init data is up-to-date and will not be updated.");
                    DataManager.applyInitResponse(initResponse);
                    if (context != null)
                        AppUtils.sendAnalyticsEvent(context, "Init_Fetch", new String[]{"Type", "Sequence"}, new String[]{"Movealong", seq});
                } else {
                    LocalDataManager.clearFavoriteStationsCache();
                    DataManager.applyInitResponse(initResponse);
                    if (context != null)
                        AppUtils.sendAnalyticsEvent(context, "Init_Fetch", new String[]{"Type", "Sequence"}, new String[]{"Full", seq});
                }
                if (context != null) {
                    AppUtils.logDebug("[RestartServiceWithMediaButton] setAndSaveInactiveMediaSessionRestartsViaMediaButtonsReceivedWithNullEventAreDisabled server sent: " + initResponse.getServerSettingInactiveMediaSessionRestartsViaMediaButtonsReceivedWithNullEventAreDisabled());
                    // Any value above 0 disables the restarts; 0 or a negative value enables them.
                    LocalDataManager.setMediaSessionRestartDisabled(context, initResponse.getServerSettingInactiveMediaSessionRestartsViaMediaButtonsReceivedWithNullEventAreDisabled() > 0);
                }
            }

            super.onPostExecute(initResponse);
        }
    }

    /**
     * Each call counts as an attempt before the request is sent, so onInitFetchFailure sees this
     * attempt's number when choosing the next URL.
     */
    public static void fetchInit(final Context context) {
        NUMBER_OF_INIT_FETCH_ATTEMPTS++;

        API api = servicesInterface();

        Callback<UncalculatedInitResponse> callback = new Callback<UncalculatedInitResponse>() {
            @Override
            public void onResponse(Call<UncalculatedInitResponse> call, Response<UncalculatedInitResponse> response) {
                AppUtils.logDebug("[FI] Got init response: " + response.code());
                // A 2xx with an empty body has nothing to handle and is retried like an error.
                if (response.isSuccessful() && response.body() != null) {
                    // response.body() is read twice here; a Retrofit Response keeps its parsed
                    // body, so both reads return the same object.
                    new HandleInitResponseTask(context).execute(response.body());
                    NUMBER_OF_INIT_FETCH_ATTEMPTS = 0;
                } else {
                    AppUtils.logError("[FI] Server sent non-OK code or no body: " + response.code());
                    ServiceManager.onInitFetchFailure(context);
                }
            }

            @Override
            public void onFailure(Call<UncalculatedInitResponse> call, Throwable t) {
                AppUtils.logError("[FI] Error while fetching init: " + t.getMessage());
                ServiceManager.onInitFetchFailure(context);
            }
        };

        // Sending the stored sequence lets the server reply with a move-along instead of full
        // data.
        String seq = DataManager.getInitSequence();
        Call<UncalculatedInitResponse> call = api.getInit(seq);
        AppUtils.logDebug("[FI] Began fetching init... (Seq sent: " + seq + ") (Attempt: " + NUMBER_OF_INIT_FETCH_ATTEMPTS + ")");
        call.enqueue(callback);
    }

    /**
     * Maps the retry request onto form fields, sending attemptCount as times_retried and clientId
     * as device_id. A 2xx reply with a body goes to onSuccess without calling isValid. A null
     * body, a non-2xx code or a transport error goes to onFailure.
     */
    public static void fetchLawfulnessVerdict(VerdictRetriever.RetryRequest retryRequest, final LawfulnessApiCallback callback) {
        servicesInterface()
                .sendLawfulnessTokenForVerdict(
                        retryRequest.enforcement.getPurpose(), retryRequest.attemptCount,
                        retryRequest.token, retryRequest.requestHash, retryRequest.packageName,
                        retryRequest.appBrand, retryRequest.appVersion, retryRequest.systemVersion,
                        retryRequest.deviceModel, retryRequest.clientId
                ).enqueue(new Callback<LawfulnessApiResponse>() {
            @Override
            public void onResponse(Call<LawfulnessApiResponse> call, Response<LawfulnessApiResponse> response) {
                if (response.isSuccessful()) {
                    LawfulnessApiResponse result = response.body();
                    AppUtils.logVerbose("InteAPI: Server response successful (HTTP " + response.code() + ")");
                    if (result != null)
                        callback.onSuccess(result);
                    else {
                        AppUtils.logError("InteAPI: Server response was successful but body is null.");
                        callback.onFailure(new Exception("Server response was successful but body is null."));
                    }
                } else
                    callback.onFailure(new Exception("Server returned HTTP error: " + response.code() + " " + response.message()));
            }

            @Override
            public void onFailure(Call<LawfulnessApiResponse> call, Throwable t) {
                AppUtils.logError("InteAPI: Error sending token to server: " + t.getMessage());
                callback.onFailure(t);
            }
        });
    }

    /**
     * Chooses the base URL by brand, and Brand.CAT and Brand.CAT_PRO are each checked before any
     * other case.
     */
    private static String makeBaseUrl() {
        if (AppDefaults.defaultKule == AppUtils.Brand.CAT)
            return "https://auth.host-alpha.com.example/1.3/";
        if (AppDefaults.defaultKule == AppUtils.Brand.CAT_PRO)
            return "https://auth.host-alpha.com.example/android/catp/1.0/";

        if (Arrays.asList("playstore").contains("huawei")) {
            return "https://m.host-beta.com.example/android/v3.4/";
        }

        return "https://web.host-gamma.com.example/android/v3.4/";
    }

    /**
     * Inserts the index before every ".com" in BASE_URL; for example, index 2 turns a.com/x/ into
     * a2.com/x/.
     */
    private static String makeRenegadeBaseUrl(int domainIndex) { // host.com -> host2.com, host3.com, ...
        return BASE_URL.replace(".com", domainIndex + ".com");
    }

    public static String makeExternalStationLogoUrl() {
        // Url to fetch a station logo image from.
        return BASE_URL + "external_image.php";
    }

    public static String makeMetadataServiceUrl() {
        // Url to fetch metadata from.
        return BASE_URL + "metaurl.php";
    }

    /**
     * Built on first use and then returned as the same map for the rest of the process. If
     * SessionManager.getDeviceId throws, a random fallback id is used and the map is not cached,
     * so the next call tries the real id again.
     */
    public static HashMap<String, String> getCommonRequestHeaders() {
        if (_commonRequestHeadersCache != null) {
            AppUtils.logDebug("getCommonRequestHeaders: Returning cached common request headers.");
            return _commonRequestHeadersCache;
        }

        AppUtils.logError("getCommonRequestHeaders: Building common request headers...");
        boolean hasCache = true;

        String deviceId;
        try {
            deviceId = SessionManager.getDeviceId();
        } catch (Exception e) {
            AppUtils.logError("getCommonRequestHeaders: Error while getting device id for service call header.");
            // nextInt(999999) gives 0 to 999998, so the suffix lies between 1000000 and 1999998
            // and always has seven digits.
            deviceId = "NAVAIL" + (new Random().nextInt(999999) + 1000000);
            hasCache = false;
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("X-User-Agent", AppUtils.getBrandName(false));
        map.put("X-App-Version", AppUtils.getAppVersionName());
        map.put("X-System-Version", AppUtils.getOsVersionString());
        //noinspection ConstantConditions
        map.put("X-App-DistChannel", "huawei".replaceAll(".+?_", ""));
        map.put("X-Card", "YOUR_X_CARD_VALUE");
        map.put("X-Device-Id", deviceId);
        map.put("X-Device-Model", AppUtils.getDeviceModel());
        map.put("X-Device-Language", SessionManager.getLanguage());

        // Headers built with a fallback device id are not cached
        if (hasCache)
            _commonRequestHeadersCache = map;

        return map;
    }

    /**
     * Serializes the whole batch as {"hits": [...]} JSON into one data form field. Exactly one of
     * onSuccess or onFailure runs, and onSuccess runs only for a 2xx status.
     */
    public static void sendLogBag(final ArrayList<LogBagManager.LogEntry> hits, final Runnable onSuccess, final Runnable onFailure) {
        API api = servicesInterface();

        HashMap<String, Object> parameters = new HashMap<>();
        Map<String, List<LogBagManager.LogEntry>> map = new HashMap<>();
        map.put("hits", hits);

        Gson gson = new Gson();
        String data = gson.toJson(map);
        parameters.put("data", data);

        // This loop only logs each entry, because the payload is already built above.
        for (int i = 0, len = hits.size(); i < len; i++) {
            LogBagManager.LogEntry hit = hits.get(i);
            AppUtils.logVerbose("Adding hit entry for #" + hit.stationId + " (" + hit.date + ") to logbag data pack...");
        }

        Call<GenericResponse> call = api.sendLogBag(parameters);
        call.enqueue(new Callback<GenericResponse>() {
            @Override
            public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                if (response.isSuccessful()) {
                    AppUtils.logDebug("LogBag: Delivered successfully.");
                    onSuccess.run();
                } else {
                    AppUtils.logDebug("LogBag: Delivery failed with status code " + response.code());
                    onFailure.run();
                }
            }

            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                AppUtils.logDebug("LogBag: Delivery failed: " + t.getMessage());
                onFailure.run();
            }
        });
    }

    /**
     * Schedules the next fetchInit and, past the attempt limit, may first rebuild the shared
     * interface on an alternate host.
     */
    private static void onInitFetchFailure(final Context context) {
        long delayInit = RETRY_ON_FAILURE_DELAY_INIT_FETCH_FIRST;
        if (DataManager.hasStations())
            delayInit = RETRY_ON_FAILURE_DELAY_INIT_FETCH;

        AppUtils.logDebug("[FI] Scheduling init fetch retry after " + (delayInit / 1000) + " secs...");

        // Past ten attempts, an attempt number whose remainder by 3 is 2 stays on BASE_URL, and
        // the other two use an alternate index that rises every ten attempts. For example, attempt
        // 11 uses BASE_URL, 12 and 13 use index 1, 20 uses BASE_URL, and 21 and 22 use index 2.
        if (NUMBER_OF_INIT_FETCH_ATTEMPTS > REGULAR_DOMAIN_ATTEMPT_LIMIT) { // initiate renegade mode
            String urlForThisAttempt = BASE_URL;
            if (NUMBER_OF_INIT_FETCH_ATTEMPTS % 3 < 2) {
                int firstIndex = REGULAR_DOMAIN_ATTEMPT_LIMIT;
                int alternateNum = (int) Math.floor((NUMBER_OF_INIT_FETCH_ATTEMPTS - firstIndex) / 10.0) + 1;
                urlForThisAttempt = makeRenegadeBaseUrl(alternateNum);
            }

            servicesInterface(urlForThisAttempt);
            AppUtils.logError("[At renegade mode] Attempt:" + NUMBER_OF_INIT_FETCH_ATTEMPTS + " baseUrl:" + urlForThisAttempt);
        }

        // There is no cap on retries, since each failure schedules one more fetch.
        AppUtils.runDelayed(() -> ServiceManager.fetchInit(context), delayInit);
    }

    /**
     * Retries registration every 30 s with the same token, with no attempt limit.
     */
    private static void onDeviceRegisterFailure(final Context context, final String token) {
        long delayDeviceRegister = RETRY_ON_FAILURE_DELAY_DEVICE_REGISTER;

        AppUtils.logDebug("Scheduling device registration retry after " + (delayDeviceRegister / 1000) + " secs...");
        AppUtils.runDelayed(() -> ServiceManager.registerDevice(context, token), delayDeviceRegister);
    }

    /**
     * Gathers device details and sends them with the push token. If the device id can't be read,
     * registration is dropped without retry. A non-2xx reply or a transport error retries via
     * onDeviceRegisterFailure, and only a 2xx marks the device registered.
     */
    public static void registerDevice(final Context context, final String token) {
        String osVersion = AppUtils.getOsVersionString();
        String appVersion = AppUtils.getAppVersionName();

        String deviceId;
        try {
            deviceId = SessionManager.getDeviceId();
        } catch (Exception e) {
            AppUtils.logError("Error while getting device id. SessionManager might not be initialized." +
                    "This happens when registerDevice is called by onTokenRefresh of RKFirebaseInstanceIdService." +
                    "Cancelling device register at this time to avoid a crash. " +
                    "(Error is: " + e.getMessage() + ")");
            return;
        }

        String deviceModel = AppUtils.getDeviceModel();
        String cpuArchitecture = AppUtils.getCpuAbi();

        int[] screenSize = AppUtils.getScreenSize(context);
        // Locale.US keeps ASCII digits; for example, {1080, 1920} becomes 1080x1920.
        String screenSizeReadable = String.format(Locale.US, "%dx%d", screenSize[0], screenSize[1]);

        API api = servicesInterface();

        Callback<GenericResponse> callback = new Callback<GenericResponse>() {
            @Override
            public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                AppUtils.logDebug("Device registry successful.");
                if (response.isSuccessful())
                    SessionManager.markDeviceRegistered();
                else {
                    AppUtils.logError("Device Reg: Server sent non-OK code: " + response.code());
                    ServiceManager.onDeviceRegisterFailure(context, token);
                }
            }

            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                AppUtils.logError("Error while registering device: " + t.getMessage());
                ServiceManager.onDeviceRegisterFailure(context, token);
            }
        };

        AppUtils.logDebug("Registering device... " + token);

        // A null token, or one that fails to encode, leaves this null, and Retrofit leaves a null
        // query value out of the URL.
        String pushToken = null;
        if (token != null) {
            try {
                pushToken = URLEncoder.encode(token, "utf-8");
            } catch (UnsupportedEncodingException e) {
                AppUtils.logError("ERROR WHILE URL ENCODING PUSH TOKEN " + e.getMessage());
            }
        }

        @SuppressWarnings("ConstantConditions")
        String distributionChannel = "huawei".replaceAll(".+?_", "");
        Call<GenericResponse> call = api.registerDevice(deviceId, pushToken, appVersion, osVersion, deviceModel, screenSizeReadable, cpuArchitecture, distributionChannel);
        call.enqueue(callback);
    }

    /**
     * Reports a stream that failed to play. The analytics event is logged before the request is
     * sent, and the outcome is only logged, with no retry.
     */
    public static void sendPlayingFail(String stationStreamUrl, final String station, String message) {
        API api = servicesInterface();
        Call<GenericResponse> call = api.sendPlayFail(stationStreamUrl, station, message);
        Callback<GenericResponse> callback = new Callback<GenericResponse>() {
            @Override
            public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                if (response.isSuccessful()) {
                    AppUtils.logDebug("Sent play fail successfully: (" + station + " - " + message + ")");
                } else
                    AppUtils.logError("Error while sending fail: " + response.code());
            }

            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                AppUtils.logError("Error while sending fail: " + t.getMessage());
            }
        };

        SessionManager.logAnalyticsEvent("Play Fail", station, message);

        call.enqueue(callback);
    }

    // INTERNAL FUNCTIONS

    private static API servicesInterface() {
        //noinspection ConstantConditions
        return servicesInterface(null);
    }

    /**
     * Builds a new Retrofit interface when none exists or an override URL is given, and otherwise
     * returns the shared one. An override replaces the shared instance.
     */
    private static API servicesInterface(String overrideBaseUrl) {
        if (servicesInterface == null || overrideBaseUrl != null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> {
                        Request original = chain.request();
                        Request.Builder builder = original.newBuilder();

                        HashMap<String, String> commonRequestHeaders = getCommonRequestHeaders();
                        for (String key : commonRequestHeaders.keySet()) {
                            String headerValue = commonRequestHeaders.get(key);
                            if (headerValue != null)
                                builder.addHeader(key, headerValue);
                        }

                        // Keeps the original method and body so form POSTs are sent unchanged.
                        builder.method(original.method(), original.body());
                        return chain.proceed(builder.build());
                    })
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl((overrideBaseUrl == null) ? BASE_URL : overrideBaseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build();

            AppUtils.logDebug("Creating retrofit adapter with baseUrl: " + retrofit.baseUrl());
            servicesInterface = retrofit.create(API.class);
        }

        return servicesInterface;
    }
}
