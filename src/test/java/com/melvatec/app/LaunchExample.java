package com.melvatec.app;

import android.webkit.WebView;

import com.getcapacitor.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app on Robolectric, the device's stand-in here, with the launcher intent, and prints
 * what came up. It does only the host's part: the WebView package, the service-worker controller
 * (robolectric.properties) and the page load. README: mvn -q test -Dtest=LaunchExample
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

    @Test
    public void start() {
        MainActivity activity = App.launch(App.launcher()).get();
        TestHost.pageLoaded(activity.getBridge());
        ShadowLooper.idleMainLooper();
        WebView webView = activity.getBridge().getWebView();
        System.out.println("started:       " + activity.getComponentName().flattenToShortString()
            + (activity.isFinishing() ? " (finishing)" : " (resumed)"));
        System.out.printf("status bar:    #%06X%n", activity.getWindow().getStatusBarColor() & 0xFFFFFF);
        System.out.println("page:          " + webView.getUrl());
        for (String name : new String[] {"VidoAndroidNotify", "VidoNativeAuth", "VidoShareBridge", "VidoFcmNative", "VidoGiftNativeAudio"}) {
            Object bridge = Shadows.shadowOf(webView).getJavascriptInterface(name);
            System.out.println("window." + name + " = " + (bridge == null ? "missing" : bridge.getClass().getSimpleName()));
        }
        System.out.println("page was told: " + Shadows.shadowOf(webView).getLastEvaluatedJavascript());
    }
}
