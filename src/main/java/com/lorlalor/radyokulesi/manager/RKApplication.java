/*
 * Application subclass that does one-time start-up work in onCreate in a fixed order. It throws
 * when AppUtils.isNotProBrand() is false, stores the application context in a static field,
 * applies the saved night mode, initializes analytics user properties and starts AppStarter. Last,
 * it initializes the Facebook SDK, but only if the manifest holds a usable app id. The remaining
 * overrides only log memory and termination events before delegating to the base class.
 */
package com.lorlalor.radyokulesi.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.lorlalor.radyokulesi.AppDefaults;
import com.lorlalor.radyokulesi.AppUtils;

import app.analytics.AnalyticsUserProperties;
import base.BaseApplication;
import app.verdict.AppStarter;

public class RKApplication extends BaseApplication {

    /**
     * Null until onCreate runs. AdConsentManager reads it through getAppContext, so a caller that
     * runs earlier gets null.
     */
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Checks if the app has a facebook app id
     * defined in the manifest.
     *
     * @param context the context used to read the manifest meta-data.
     * @return true if the app has a facebook app id, false otherwise.
     */
    public static boolean hasFacebookAppId(Context context) {
        // A NameNotFoundException is printed and treated as having no id.
        try {
            ApplicationInfo app;
            app = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            if (bundle != null) {
                String applicationId = bundle.getString("com.facebook.sdk.ApplicationId");
                // The id counts only when it is present, non-empty and not the literal "NOT_SET".
                if (applicationId != null && !applicationId.isEmpty() && !applicationId.equals("NOT_SET"))
                    return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Initializes the Facebook SDK, if a valid Facebook app id is
     * defined in the manifest.
     */
    public void initFacebookSdk(Context context) {
        // Returning here leaves the Facebook SDK uninitialized, so advertiser ID collection and
        // app activation are skipped.
        if (!hasFacebookAppId(context)) {
            AppUtils.logWarning("[RKApplication] Will not initialize Facebook SDK, because no valid Facebook App ID found in manifest.");
            return;
        }

        FacebookSdk.setAdvertiserIDCollectionEnabled(true);
        AppEventsLogger.activateApp(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.logDebug("[RKApplication] Application onCreate...");

        // Check flavors
        if (!AppUtils.isNotProBrand()) {
            // Throwing here stops start-up before the context, night mode, analytics or AppStarter
            // are set up.
            throw new IllegalStateException("[RKApplication] Invalid distribution channel (huawei) for app flavor (" + AppDefaults.defaultKule + "). Please check your build configuration.");
        }
        AppUtils.logDebug("[RKApplication] This is app brand: " + AppDefaults.defaultKule + " ("+getPackageName()+"), from dist channel: huawei");

        // Stored before the steps below; analytics initialization receives this value directly.
        RKApplication.appContext = getApplicationContext();

        // LocalDataManager non-repeating tasks:

        // Night mode is initialized once at application launch.
        LocalDataManager.NightMode.NightModeSetting nightModeSetting = LocalDataManager.getNightModeSetting(getApplicationContext());
        AppUtils.logDebug("[RKApplication][NightMode]: Night mode setting at launch: " + nightModeSetting);
        LocalDataManager.applyNightMode(this, nightModeSetting, true);

        AnalyticsUserProperties.initialize(appContext);

        AppStarter.start(getApplicationContext());

        // Initialize FB SDK
        initFacebookSdk(appContext);
    }

    @Override
    public void onLowMemory() {
        AppUtils.logWarning("[RKApplication] Application got low memory warning!");
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        AppUtils.logWarning("[RKApplication] Application onTerminate");
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        AppUtils.logWarning("[RKApplication] App got trim memory! Level "+level);
        super.onTrimMemory(level);
    }



}
