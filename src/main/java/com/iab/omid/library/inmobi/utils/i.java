/*
 * The two-argument a removes the web message listener registered on the WebView under
 * jsObjectName; the four-argument a registers listener under that name for pages matching
 * allowedOriginRules.
 */
package com.iab.omid.library.inmobi.utils;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import java.util.Set;

/**
 * Forwards its arguments unchanged to WebViewCompat and keeps no state.
 */
public class i {
    public void a(WebView webView, String jsObjectName) {
        WebViewCompat.removeWebMessageListener(webView, jsObjectName);
    }

    public void a(WebView webView, String jsObjectName, Set<String> allowedOriginRules, WebViewCompat.WebMessageListener listener) {
        WebViewCompat.addWebMessageListener(webView, jsObjectName, allowedOriginRules, listener);
    }
}
