package ads;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.AdSize;
import com.lorlalor.radyokulesi.manager.DataManager;

import java.util.Locale;

/**
 * Which ad units the ads use, and the adaptive banner's size. The server names the AdMob account
 * that owns the units (setAdmobAccountOwner, "adown") and lists ad units by name ("sau"); the
 * unit for a place is the one named "<place>_<account>", e.g. "interstitial_0", "banner_list_0",
 * "banner_detail_0". Where the server gives none, Google's published sample units are used.
 */
public class AdConfig {
    private static final String SAMPLE_INTERSTITIAL_UNIT = "ca-app-pub-3940256099942544/1033173712";
    private static final String SAMPLE_BANNER_UNIT = "ca-app-pub-3940256099942544/6300978111";

    private static int admobAccountOwner;

    public static void setAdmobAccountOwner(int owner) {
        admobAccountOwner = owner;
    }

    public static String getInterstitialAdUnitId(Context context) {
        return getAdUnitId("interstitial", SAMPLE_INTERSTITIAL_UNIT);
    }

    static String getBannerAdUnitId(BannerAd.BannerPlacement placement) {
        return getAdUnitId("banner_" + placement.name().toLowerCase(Locale.ROOT), SAMPLE_BANNER_UNIT);
    }

    private static String getAdUnitId(String place, String sampleUnit) {
        String serverUnit = DataManager.getServerAdUnit(place + "_" + admobAccountOwner);
        return serverUnit != null ? serverUnit : sampleUnit;
    }

    /** An anchored banner as wide as the screen; its height is in dp. */
    public static AdSize getAdaptiveBannerSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int widthDp = (int) (metrics.widthPixels / metrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, widthDp);
    }
}
