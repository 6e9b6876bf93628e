/*
 * Application that Robolectric runs for these tests: on creation it registers a WebView package
 * with ShadowWebView and installs the in-memory AndroidKeyStore provider, before any app code
 * looks for either.
 */
package com.rallavio.iptv;

import android.app.Application;
import android.content.pm.PackageInfo;

import androidkeystore.AndroidKeyStore;

import org.robolectric.shadows.ShadowWebView;

/** Robolectric host set-up: the WebView package that Capacitor checks for, and the AndroidKeyStore stand-in. */
public class TestApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        AndroidKeyStore.install();
    }
}
