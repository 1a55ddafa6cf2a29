package com.iab.omid.library.vungle.utils;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import java.util.Set;

/**
 * Forwards its arguments unchanged to WebViewCompat and keeps no state.
 */
public class i_2 {
    public void a(WebView webView, String jsSrc) {
        WebViewCompat.removeWebMessageListener(webView, jsSrc);
    }

    public void a(WebView webView, String jsSrc, Set<String> vendorKeys, WebViewCompat.WebMessageListener injectionResultReceiver) {
        WebViewCompat.addWebMessageListener(webView, jsSrc, vendorKeys, injectionResultReceiver);
    }
}
