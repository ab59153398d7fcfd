/*
 * Gives page JavaScript one interface for notifications, sign-in, haptics and the status bar; each
 * @JavascriptInterface method either reads and writes through static VidoNotificationHelper calls
 * or forwards to the held MainActivity. Notification state combines two separate checks: a stored
 * user master switch and the system post-notifications permission. Turning the switch on, or
 * syncing user data while it is on, also starts VidoBackgroundNotifyService.
 */
package com.melvatec.app;

import android.webkit.JavascriptInterface;

import org.json.JSONObject;

public class VidoAndroidBridge {

    private final MainActivity activity;

    public VidoAndroidBridge(MainActivity a) {
        activity = a;
    }

    @JavascriptInterface
    public boolean isSupported() {
        return true;
    }

    @JavascriptInterface
    public boolean hasPermission() {
        return VidoNotificationHelper.hasPostNotificationsPermission(activity);
    }

    @JavascriptInterface
    public boolean isEnabled() {
        return VidoNotificationHelper.isUserMasterEnabled(activity);
    }

    @JavascriptInterface
    public String getPermissionState() {
        // The master switch is checked first, so a user who turned notifications off gets
        // "disabled" even when the system permission is granted; otherwise a missing permission
        // maps to "prompt".
        if (!VidoNotificationHelper.isUserMasterEnabled(activity)) return "disabled";
        return VidoNotificationHelper.hasPostNotificationsPermission(activity) ? "granted" : "prompt";
    }

    @JavascriptInterface
    public void requestPermission() {
        if (activity == null) return;
        activity.requestAndroidNotificationPermissionFromJs();
    }

    @JavascriptInterface
    public void setNotificationsEnabled(boolean on) {
        if (activity == null) return;
        VidoNotificationHelper.setUserMasterEnabled(activity, on);
        if (on) {
            // Only turning on starts the service; turning off does not stop it here, and only the
            // stored flag changes.
            VidoBackgroundNotifyService.ensureStarted(activity);
        }
    }

    @JavascriptInterface
    public void syncUserAndPrefs(String json) {
        if (activity == null) return;
        VidoNotificationHelper.saveUserAndPrefsJson(activity, json);
        // The JSON is saved whether or not notifications are enabled, but the service is started
        // only when the master switch is on.
        if (VidoNotificationHelper.isUserMasterEnabled(activity)) {
            VidoBackgroundNotifyService.ensureStarted(activity);
        }
    }

    @JavascriptInterface
    public void showNotification(String json) {
        // Null, empty or whitespace-only payloads are dropped before any parsing.
        if (activity == null || json == null || json.trim().isEmpty()) {
            return;
        }
        // Malformed JSON or any failure while showing the alert is caught here, so the page gets
        // no error back.
        try {
            JSONObject o = new JSONObject(json);
            VidoNotificationHelper.showHighPriorityAlert(activity, o);
        } catch (Exception ignored) {
        }
    }

    @JavascriptInterface
    public void cancelNotification(String tag) {
        if (activity == null) return;
        VidoNotificationHelper.cancelNotificationByTag(activity, tag);
    }

    @JavascriptInterface
    public boolean hasNativeGoogleAuth() {
        return true;
    }

    @JavascriptInterface
    public void openGoogleAuth(String authUrl) {
        if (activity == null) return;
        // A blank URL, or one containing /api/auth/google, goes to native sign-in with an empty
        // mode; any other URL opens in a custom tab.
        if (authUrl == null || authUrl.trim().isEmpty() || authUrl.contains("/api/auth/google")) {
            activity.startNativeGoogleSignIn("");
            return;
        }
        activity.openGoogleAuthCustomTab(authUrl);
    }

    @JavascriptInterface
    public void performHaptic(String pattern) {
        if (activity == null) return;
        activity.performNativeHapticFromJs(pattern);
    }

    @JavascriptInterface
    public void syncObsidianStatusBar(String colorHex) {
        if (activity == null) return;
        activity.syncObsidianStatusBarColor(colorHex);
    }
}
