package com.iab.omid.library.vungle.utils;

import android.webkit.WebView;

import java.util.Set;

/**
 * Forwards its arguments unchanged to x0.e_2 and keeps no state.
 */
public class i_2 {
    public void a(WebView webView, String jsSrc) {
        x0.e_2.i(webView, jsSrc);
    }

    public void a(WebView webView, String jsSrc, Set<String> vendorKeys, x0.e_2.a_2 injectionResultReceiver) {
        x0.e_2.a(webView, jsSrc, vendorKeys, injectionResultReceiver);
    }
}
