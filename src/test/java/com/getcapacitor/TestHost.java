package com.getcapacitor;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The device's part that Robolectric lacks: an installed WebView package, a service-worker
 * controller, a page whose answers to scripts a test plays (both shadows are registered in
 * robolectric.properties), and the page load, which Capacitor reports only at a progress of 100
 * that Robolectric never reaches.
 */
public final class TestHost {

    private TestHost() {}

    /** Starts the activity the way Android does: created, started, resumed and shown. */
    public static <T extends BridgeActivity> ActivityController<T> launch(Class<T> activity, Intent intent) {
        installWebView();
        return Robolectric.buildActivity(activity, intent).setup();
    }

    private static void installWebView() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    /** Tells the activity's WebView listeners that the page became visible and finished loading. */
    public static void pageLoaded(Bridge bridge) {
        WebView webView = bridge.getWebView();
        for (WebViewListener listener : bridge.getWebViewListeners()) {
            listener.onPageCommitVisible(webView, bridge.getAppUrl());
            listener.onPageLoaded(webView);
        }
    }

    /** Keeps every script the app evaluates, with its callback, so that a test can answer as the page. */
    @Implements(WebView.class)
    public static class ShadowPageWebView extends ShadowWebView {
        public final List<Map.Entry<String, ValueCallback<String>>> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            scripts.add(new AbstractMap.SimpleEntry<>(script, callback));
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
