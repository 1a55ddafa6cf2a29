package ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.lorlalor.radyokulesi.AppUtils;

/**
 * One AdMob banner in a container. Made for the server's banner type, attached with the caller's
 * layout params (or full width), paused and resumed with its screen. Detaching removes it from
 * its container and destroys it; destroy alone leaves it in place.
 */
public class BannerAd {
    public enum BannerPlacement {
        List,
        Detail
    }

    /** Null for the adaptive banner, whose size depends on the screen. */
    private final AdSize fixedSize;
    private AdSize adSize;
    private AdView adView;

    private BannerAd(AdSize fixedSize) {
        this.fixedSize = fixedSize;
    }

    /** Banner types: 1 the adaptive banner, 2 the standard 320x50 one. Any other type gives null. */
    public static BannerAd create(int adType) {
        switch (adType) {
            case 1:
                return new BannerAd(null);
            case 2:
                return new BannerAd(AdSize.BANNER);
            default:
                return null;
        }
    }

    public void attach(Activity activity, BannerPlacement placement, ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
        adSize = fixedSize != null ? fixedSize : AdConfig.getAdaptiveBannerSize(activity);
        adView = new AdView(activity);
        adView.setAdSize(adSize);
        adView.setAdUnitId(AdConfig.getBannerAdUnitId(placement));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                AppUtils.logWarning("BannerAd: " + placement + " banner failed to load: " + loadAdError.getMessage());
            }
        });
        parent.addView(adView, layoutParams != null ? layoutParams
                : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        adView.loadAd(new AdRequest.Builder().build());
    }

    /** The banner's height in pixels; known once attached. */
    public int getHeight(Context context) {
        return adSize.getHeightInPixels(context);
    }

    public View getAdView() {
        return adView;
    }

    public void detach(Activity activity, ViewGroup parent) {
        if (adView != null) {
            parent.removeView(adView);
            destroy();
        }
    }

    public void destroy() {
        if (adView != null) {
            adView.destroy();
        }
    }

    public void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void resume() {
        if (adView != null) {
            adView.resume();
        }
    }
}
