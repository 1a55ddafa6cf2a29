package com.lorlalor.radyokulesi.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.lorlalor.radyokulesi.API.ServiceManager;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.manager.LocalDataManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import ads.AdConfig;
import ads.BannerAd;

public class WebViewActivity extends AppCompatActivity {

    private WebView webView;
    private ProgressBar progressBar;
    private String title;
    /**
     * Defaults to true when the extra is absent; even then, the disclaimer appears only while
     * LocalDataManager reports it as not yet shown.
     */
    private boolean showContentDisclaimerAlertIfFirstTime;
    /**
     * Non-null only while a banner is attached; createBannerAd, hideBannerAd and onDestroy keep it
     * in step with the container.
     */
    private BannerAd bannerAd;
    private boolean showBanner;
    /**
     * Holds the normalized url; null means the intent had no url extra, and onResume then finishes
     * the activity.
     */
    private String url;
    /**
     * When true, shouldInterceptRequest answers audio and video requests with the placeholder body
     * instead of letting them load.
     */
    private boolean blockMediaRequests;
    private ViewGroup bannerParentView;

    /**
     * Returns at once if a banner exists, so repeated calls keep a single ad. BannerAd.create
     * returns null for an unknown setting; the field is still assigned, so it stays null and the
     * next resume tries again. Setting the container's minimum height to the ad height reserves
     * its space in the layout.
     */
    private void createBannerAd(ViewGroup.LayoutParams layoutParams) {
        if (this.bannerAd != null) {
            return;
        }
        int bannerSetting = DataManager.getBannerSetting();
        if (this.bannerParentView == null) {
            // setupViews assigns bannerParentView, so it must run before any banner is created.
            throw new AssertionError("no banner parent view in layout?");
        }
        BannerAd newBannerAd = BannerAd.create(bannerSetting);
        this.bannerAd = newBannerAd;
        if (newBannerAd == null) {
            AppUtils.logError("UNKNOWN BANNER AD TYPE " + bannerSetting + " COULDN'T INITIALIZE AD BANNER.");
            return;
        }
        newBannerAd.attach(this, BannerAd.BannerPlacement.Detail, this.bannerParentView, layoutParams);
        this.bannerParentView.setMinimumHeight(this.bannerAd.getHeight(this));
    }

    // Answers an intercepted request with a placeholder body so the WebView doesn't load it.
    private WebResourceResponse chokeRequest(WebResourceRequest webResourceRequest) {
        AppUtils.logInfo("[WebView] Choking request: " + webResourceRequest.getUrl());
        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("Loading...".getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Both the global ad setting and this launch's show_banner extra must be true.
     */
    private boolean shouldShowBanner() {
        return DataManager.isBannerAdsEnabled() && this.showBanner;
    }

    /**
     * Runs on every resume, so toggling ads in DataManager takes effect when the user returns to
     * the screen.
     */
    private void determineBannerContainerVisibility() {
        AppUtils.logDebug("WebViewActivityBanner: determineBannerContainerVisibility");
        if (shouldShowBanner()) {
            // For banner setting 1, the google_banner_ad_view is resized to the adaptive banner
            // height, which is converted from dp to pixels before the ad is created.
            if (DataManager.getBannerSetting() == 1) {
                View bannerView = this.bannerParentView.findViewById(R.id.google_banner_ad_view);
                ViewGroup.LayoutParams layoutParams = bannerView.getLayoutParams();
                int height = AdConfig.getAdaptiveBannerSize(this).getHeight();
                layoutParams.height = AppUtils.dpToPixels(this, height);
                bannerView.setLayoutParams(layoutParams);
                AppUtils.logDebug("WebViewActivityBanner: did set adaptive banner height to " + height);
            }
            // A banner is created only if none exists, so repeated resumes
            // don't stack ads.
            this.bannerParentView.setVisibility(View.VISIBLE);
            if (this.bannerAd == null) {
                setupBannerAdView();
            }
        } else {
            // The ad is detached first; GONE then drops the container from the layout so it takes
            // no space.
            hideBannerAd();
            this.bannerParentView.setVisibility(View.GONE);
        }
    }

    private boolean handleFacebookIntentUrl(String url) {
        if (url.startsWith("fb://")) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setPackage("com.facebook.katana");
            tryStartingRedirectedIntent(intent, getString(R.string.service_not_available, "Facebook"));
            return true;
        }
        return false;
    }

    private boolean handleWhatsAppIntentUrl(String url) {
        if (url.startsWith("whatsapp://")) {
            Uri uri = Uri.parse(url);
            String phone = uri.getQueryParameter("phone");
            if (phone != null) {
                AppUtils.logDebug("[WebView] handleWhatsAppIntentUrl: Found phone number in whatsapp:// url: " + phone);
                return openWhatsAppConversation(phone);
            }
            if (url.contains("channel")) {
                String lastPathSegment = uri.getLastPathSegment();
                if (lastPathSegment != null) {
                    AppUtils.logDebug("[WebView] handleWhatsAppIntentUrl: Found channel code in whatsapp:// url: " + lastPathSegment);
                    return openWhatsAppLink(url);
                }
            }
            AppUtils.logError("[WebView] handleWhatsAppIntentUrl: Couldn't handle whatsapp:// url: " + url);
            return false;
        }
        return false;
    }

    /**
     * The top padding is replaced, not added, and the bottom takes the larger of its current
     * padding and the inset, so repeated inset passes don't grow either one. For example, a bottom
     * padding of 8 with a 48 px bar gives 48. Turning off clip-to-padding lets content draw under
     * the padded strips. The same insets are returned so child views still receive them.
     */
    private static WindowInsetsCompat applyWindowInsets(View toolbarView, final View bannerView, final View contentView, WindowInsetsCompat windowInsets) {
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        if (toolbarView != null) {
            toolbarView.setPadding(toolbarView.getPaddingLeft(), insets.top, toolbarView.getPaddingRight(), toolbarView.getPaddingBottom());
        }
        if (bannerView != null) {
            bannerView.setPadding(bannerView.getPaddingLeft(), bannerView.getPaddingTop(), bannerView.getPaddingRight(), Math.max(bannerView.getPaddingBottom(), insets.bottom));
            if (bannerView instanceof ViewGroup) {
                ((ViewGroup) bannerView).setClipToPadding(false);
            }
            bannerView.setBackgroundColor(bannerView.getContext().getColor(R.color.blackLowAlpha));
        }
        if (contentView instanceof ViewGroup) {
            ((ViewGroup) contentView).setClipToPadding(false);
        }
        return windowInsets;
    }

    /**
     * Finishes this activity instead of navigating up to a parent.
     */
    private void onNavigationClick(View view) {
        finish();
    }

    /**
     * The flag is stored right after show(), not when the dialog is dismissed, so leaving without
     * tapping OK still counts as shown.
     */
    private void showContentDisclaimerAlertIfNotShownBefore() {
        AppUtils.logDebug("[WebView] showContentDisclaimerAlertIfNotShownBefore");
        if (!LocalDataManager.isWebsiteContentDisclaimerShown(this)) {
            AppUtils.logDebug("[WebView] showing content disclaimer alert");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.content_disclaimer);
            builder.setIcon(R.drawable.alert_icon);
            builder.setMessage(Html.fromHtml(getString(R.string.content_disclaimer_text)));
            builder.setPositiveButton(R.string.ok, null);
            builder.create().show();
            LocalDataManager.markWebsiteContentDisclaimerShown(this);
        }
    }

    /**
     * setDecorFitsSystemWindows(false) lets the window draw behind the system bars, and the
     * listener gives back room through padding. The views are looked up once and captured by the
     * lambda.
     */
    private void setupEdgeToEdge() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        View contentView = findViewById(android.R.id.content);
        final View toolbarView = findViewById(R.id.webview_toolbar);
        final View bannerView = findViewById(R.id.banner_ad_parent_view);
        ViewCompat.setOnApplyWindowInsetsListener(contentView,
                (view, windowInsets) -> WebViewActivity.applyWindowInsets(toolbarView, bannerView, view, windowInsets));
    }

    private void parseUrlFromIntent(Intent intent) {
        String stringExtra = intent.getStringExtra("url");
        this.url = stringExtra;
        if (stringExtra == null) {
            AppUtils.logError("[WebView] No URL provided in intent.");
            return;
        }
        if (!stringExtra.startsWith("http://") && !this.url.startsWith("https://")) {
            this.url = "http://" + this.url;
        }
    }

    /**
     * Reads the title field, so onCreate must set it from the extras first. A null or empty title
     * hides the toolbar title instead of showing a blank one.
     */
    private void setupViews() {
        this.bannerParentView = findViewById(R.id.banner_ad_parent_view);
        Toolbar toolbar = findViewById(R.id.webview_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                WebViewActivity.this.onNavigationClick(view);
            }
        });
        if (this.title != null && !this.title.isEmpty()) {
            getSupportActionBar().setTitle(this.title);
        } else {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    private boolean openWhatsAppConversation(String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "LoveNess");
        intent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
        intent.putExtra("jid", PhoneNumberUtils.stripSeparators(phoneNumber) + "@s.whatsapp.net");
        tryStartingRedirectedIntent(intent, getString(R.string.service_not_available, "WhatsApp"));
        return true;
    }

    private boolean openWhatsAppLink(String url) {
        if (url.startsWith("whatsapp://")) {
            AppUtils.logInfo("[WebView] handleWhatsAppIntentUrl: This is a whatsapp link: " + url + " Handling.");
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setPackage("com.whatsapp");
            tryStartingRedirectedIntent(intent, getString(R.string.service_not_available, "WhatsApp"));
            return true;
        }
        return false;
    }

    /**
     * Uses two checks. First, the MIME type is looked up from the URL's extension, and any audio/
     * or video/ type counts as media. Second, the path is matched against the extension list,
     * which catches extensions whose type isn't audio or video in the map. Using getPath leaves
     * out the query: "/live/stream.m3u8?token=x" has the path "/live/stream.m3u8" and is blocked.
     */
    private static boolean isMediaUrl(String url) {
        String mimeType;
        Uri uri = Uri.parse(url);
        String fileExtensionFromUrl = MimeTypeMap.getFileExtensionFromUrl(url);
        if (fileExtensionFromUrl != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtensionFromUrl);
        } else {
            mimeType = null;
        }
        String[] mediaExtensions = {"m3u8", "mpd", "mp4", "webm", "ogg", "flac", "opus", "wav", "mp3", "aac", "wma", "flv", "avi", "mov", "wmv", "mkv", "m4a", "m4v", "3gp", "m3u8", "ts", "pls"};
        String[] mediaMimePrefixes = {"audio/", "video/"};
        if (mimeType != null) {
            for (int i = 0; i < mediaMimePrefixes.length; i++) {
                String prefix = mediaMimePrefixes[i];
                if (mimeType.startsWith(prefix)) {
                    AppUtils.logError("[WebView] WebView will block " + url + " as it is found to be media. (mimeType: " + mimeType + ")");
                    return true;
                }
            }
        }
        String path = uri.getPath();
        // Matching is by extension after a dot, so a path such as "/posts" is not media.
        for (int i = 0; i < mediaExtensions.length; i++) {
            String extension = mediaExtensions[i];
            if (path != null && path.endsWith("." + extension)) {
                AppUtils.logError("[WebView] WebView will block " + url + " as it is found to be media. (path: " + path + ")");
                return true;
            }
        }
        return false;
    }

    /**
     * Always detaches the current banner first, so a new one replaces it instead of stacking. When
     * banners are off, it clears the minimum height set by createBannerAd so the empty container
     * can collapse.
     */
    private void setupBannerAdView() {
        hideBannerAd();
        AppUtils.logDebug("WebViewActivityBanner: setupBannerAdView");
        if (shouldShowBanner()) {
            createBannerAd(null);
        } else {
            ViewGroup viewGroup = this.bannerParentView;
            if (viewGroup != null) {
                viewGroup.setMinimumHeight(0);
            }
        }
    }

    private void loadUrl(String url) {
        AppUtils.logDebug("[WebView] loadUrl: " + url);
        // The headers from ServiceManager go with this top-level load request.
        this.webView.loadUrl(url, ServiceManager.getCommonRequestHeaders());
    }

    private void showToast(String message) {
        // The application context lets the toast outlive this activity.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the layout params the detached ad view had, or null when there was no ad. The detach
     * happens only when the container exists.
     */
    private ViewGroup.LayoutParams hideBannerAd() {
        ViewGroup.LayoutParams layoutParams;
        if (this.bannerAd != null) {
            if (this.bannerParentView != null) {
                layoutParams = this.bannerAd.getAdView().getLayoutParams();
                this.bannerAd.detach(this, this.bannerParentView);
                this.bannerAd = null;
            } else {
                layoutParams = null;
            }
            AppUtils.logDebug("WebViewActivityBanner: Banner ad scrapped.");
            return layoutParams;
        }
        return null;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        // The extras are read before setupViews, because setupViews uses the title.
        this.title = intent.getStringExtra("title");
        this.showContentDisclaimerAlertIfFirstTime = intent.getBooleanExtra("show_content_disclaimer_alert_if_first_time", true);
        this.blockMediaRequests = intent.getBooleanExtra("block_media_requests", false);
        this.showBanner = intent.getBooleanExtra("show_banner", false);
        setContentView(R.layout.activity_webview);
        this.webView = findViewById(R.id.web_view);
        this.progressBar = findViewById(R.id.loading_progress_bar);
        setupViews();
        // Edge-to-edge is set up only on Android 10 and later; older versions keep the default
        // fitting of system windows.
        if (AppUtils.AndroidQCheck.isAndroid10OrLater()) {
            setupEdgeToEdge();
        }
        parseUrlFromIntent(intent);
        // The URL is stored here but loaded in onResume, after the banner container has been
        // sized.
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String pageUrl, Bitmap bitmap) {
                WebViewActivity.this.progressBar.setVisibility(View.VISIBLE);
                AppUtils.logDebug("[WebView] onPageStarted: " + pageUrl);
            }

            @Override
            public void onPageFinished(WebView webView, String pageUrl) {
                WebViewActivity.this.progressBar.setVisibility(View.GONE);
                AppUtils.logDebug("[WebView] onPageFinished: " + pageUrl);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
                String uri = webResourceRequest.getUrl().toString();
                if (uri.startsWith("whatsapp://") && WebViewActivity.this.handleWhatsAppIntentUrl(uri)) {
                    return WebViewActivity.this.chokeRequest(webResourceRequest);
                }
                if (uri.startsWith("fb://") && WebViewActivity.this.handleFacebookIntentUrl(uri)) {
                    return WebViewActivity.this.chokeRequest(webResourceRequest);
                }
                if (WebViewActivity.this.blockMediaRequests && WebViewActivity.isMediaUrl(uri)) {
                    return WebViewActivity.this.chokeRequest(webResourceRequest);
                }
                return super.shouldInterceptRequest(webView, webResourceRequest);
            }

            @Override
            public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
                if (webView == WebViewActivity.this.webView) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        AppUtils.logError("[WebView] WebView render process gone: Did crash: " + renderProcessGoneDetail.didCrash() + ", Renderer priority: " + renderProcessGoneDetail.rendererPriorityAtExit());
                    } else {
                        AppUtils.logError("[WebView] WebView render process gone.");
                    }
                    WebViewActivity.this.finish();
                }
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The banner is detached before the WebView is destroyed; the field is nulled so no later
        // code reuses the ad.
        BannerAd currentBannerAd = this.bannerAd;
        if (currentBannerAd != null) {
            currentBannerAd.detach(this, this.bannerParentView);
            this.bannerAd = null;
        }
        this.webView.destroy();
        this.webView = null;
        AppUtils.logDebug("[WebView] WebViewActivity: onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        determineBannerContainerVisibility();
        String currentUrl = this.url;
        // A missing url ends the activity here rather than in onCreate, after the banner step
        // above has already run.
        if (currentUrl == null) {
            finish();
            return;
        }
        AppUtils.logDebug("[WebView] onResume: intentShowContentDisclaimerAlertIfFirstTime: " + this.showContentDisclaimerAlertIfFirstTime);
        if (this.showContentDisclaimerAlertIfFirstTime) {
            showContentDisclaimerAlertIfNotShownBefore();
        }
        // The page loads on the first resume only; later resumes keep the page the user went to.
        if (this.webView.getUrl() == null) {
            loadUrl(currentUrl);
        }
    }

    /**
     * The finally block finishes the activity in every case, so any redirect attempt, successful
     * or not, closes this screen. The toast goes through runOnUiThread because callers can run on
     * the WebView's worker thread. The analytics event records the title, url, error message and
     * intent.
     */
    private void tryStartingRedirectedIntent(Intent intent, String errorMessage) {
        try {
            startActivity(intent);
        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    WebViewActivity.this.showToast(errorMessage);
                }
            });
            AppUtils.logError("[WebView] tryStartingRedirectedIntent: Error while starting redirected intent: " + e.getMessage() + " Intent: " + this.title + ". Finishing webview activity gracefully.");
            AppUtils.sendAnalyticsEvent(getApplicationContext(), "WebView_RedirectedIntent_Error", new String[]{"Title", "OriginalUrl", "Error", "Intent"}, new String[]{this.title, this.url, e.getMessage(), intent.toString()});
        } finally {
            finish();
        }
    }
}
