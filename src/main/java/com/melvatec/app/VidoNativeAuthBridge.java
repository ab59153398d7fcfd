/*
 * Gives page JavaScript a fixed platform report and two Google sign-in entry points, native
 * sign-in and a custom-tab OAuth fallback; both pass the page's mode string to MainActivity
 * unchanged.
 */
package com.melvatec.app;

import android.webkit.JavascriptInterface;

public class VidoNativeAuthBridge {

    private final MainActivity activity;

    public VidoNativeAuthBridge(MainActivity a) {
        activity = a;
    }

    @JavascriptInterface
    public boolean isSupported() {
        return true;
    }

    @JavascriptInterface
    public String getPlatform() {
        return "android";
    }

    @JavascriptInterface
    public void signInWithGoogle(String mode) {
        if (activity == null) return;
        activity.startNativeGoogleSignIn(mode);
    }

    @JavascriptInterface
    public void openFallbackGoogleOAuth(String mode) {
        if (activity == null) return;
        activity.launchDirectGoogleOAuthCustomTab(mode);
    }
}
