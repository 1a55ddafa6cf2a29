package ads;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.AdSize;

/**
 * Which ad units the ads use, and the adaptive banner's size. The server names the AdMob account
 * that owns the units (setAdmobAccountOwner). Until it does, or for an account it gives no units
 * for, Google's published sample units are used.
 */
public class AdConfig {
    private static final String SAMPLE_INTERSTITIAL_UNIT = "ca-app-pub-3940256099942544/1033173712";
    private static final String SAMPLE_BANNER_UNIT = "ca-app-pub-3940256099942544/6300978111";

    private static int admobAccountOwner;

    public static void setAdmobAccountOwner(int owner) {
        admobAccountOwner = owner;
    }

    public static String getInterstitialAdUnitId(Context context) {
        return SAMPLE_INTERSTITIAL_UNIT;
    }

    static String getBannerAdUnitId(BannerAd.BannerPlacement placement) {
        return SAMPLE_BANNER_UNIT;
    }

    /** An anchored banner as wide as the screen; its height is in dp. */
    public static AdSize getAdaptiveBannerSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int widthDp = (int) (metrics.widthPixels / metrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, widthDp);
    }
}
