/*
 * Hosts a Capacitor WebView app and adds native services that the page reaches through JavaScript
 * bridge objects: Google sign-in, browser OAuth in Custom Tabs, notification permission, gallery
 * saves, media handoff to a companion studio package, haptics and system bar colors. Incoming
 * intents (auth callback links, notification taps and share sends) are parked in pending fields.
 * Flush methods deliver them once onPageLoaded sets webPageReady, retrying on the main Handler
 * until the page's JS handler answers HANDLED or a retry cap runs out. Large media crosses the
 * bridge as Base64 chunks appended to cache files keyed by generated ids, which are then committed
 * to MediaStore or shared through FileProvider. A replacement WebChromeClient maps page camera,
 * microphone and location requests onto Android runtime permission launchers, keeping at most one
 * media request waiting.
 */
package com.melvatec.app;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.WebViewListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * getBridge() from BridgeActivity supplies the WebView and client hooks used below; most WebView
 * access null-checks the bridge and its WebView before use.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Server client id that startNativeGoogleSignIn uses when the page passes null or a blank
     * string; it is then handed to requestIdToken like any page-supplied id.
     */
    private static final String DEFAULT_WEB_CLIENT_ID =
        "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

    /**
     * Matched in onActivityResult so the sign-in result goes to handleNativeGoogleSignInResult
     * instead of to BridgeActivity's own handling.
     */
    private static final int RC_GOOGLE_SIGN_IN = 9001;

    /** Obsidyen zemin (#0B0812). */
    private static final int OBSIDIAN_COLOR = Color.parseColor("#0B0812");
    /**
     * Static and volatile so isAppInForeground can be read from threads other than main; set true
     * in onCreate and onResume and false at the start of onPause.
     */
    private static volatile boolean sIsForeground = false;
    /**
     * Time of the last fallback back press; a second press within 2000 ms of it finishes the
     * activity.
     */
    private long fallbackLastBackMs = 0L;

    /** Açılışta WebView üzerine konan logo katmanı (#0B0812 zemin). */
    private View launchBrandOverlay = null;
    /**
     * Makes dismissLaunchBrandOverlay act once, although the 2 s timer, onPageCommitVisible and
     * onPageLoaded all call it.
     */
    private boolean launchOverlayDismissed = false;
    /**
     * Set only by onPageLoaded and not reset afterwards; the flush methods, the token dispatch and
     * the badge refresh wait or skip until it is true.
     */
    private boolean webPageReady = false;
    /**
     * Holds either a JSON string built from notification extras or a bare URL, and is cleared only
     * when the page reports HANDLED for this same value.
     */
    private String pendingDeepLinkPayload = null;

    /** Yakalanan {@code melvatec://auth-callback} adresi. */
    private String pendingAuthCallbackUri = null;

    /**
     * Cache copy of the last shared media file, with its MIME, extension and caption below;
     * volatile because the copy thread writes these and the main thread and bridge callers read
     * them.
     */
    private volatile File pendingSharedVideoFile = null;
    private volatile String pendingSharedVideoMime = "video/mp4";
    private volatile String pendingSharedVideoExt = ".mp4";
    private volatile String pendingSharedVideoCaption = "";

    /**
     * Maps transfer ids to their cache files; a concurrent map because the begin, append and
     * launch steps need not run on the same thread.
     */
    private final Map<String, File> studioTransferFiles = new ConcurrentHashMap<>();

    /**
     * Main-looper Handler used for every retry, the overlay timer and fade, and the gift audio
     * release timers.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Android izni beklenen WebView kamera/mikrofon ve konum istekleri. */
    private PermissionRequest pendingWebPermissionRequest = null;
    /**
     * WebView resources to grant once mediaPermLauncher returns; set together with
     * pendingWebPermissionRequest and cleared together with it.
     */
    private String[] pendingGrantableResources = null;
    /**
     * Geolocation callback and origin waiting on geoPermLauncher; a newer prompt overwrites both
     * before the first result arrives.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Receives the Android result for a waiting WebView media request; the pending fields are
     * cleared first so the next page request can be queued.
     */
    private final ActivityResultLauncher<String[]> mediaPermLauncher =
        registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), grants -> {
            PermissionRequest req = pendingWebPermissionRequest;
            String[] grantable = pendingGrantableResources;
            pendingWebPermissionRequest = null;
            pendingGrantableResources = null;
            if (req == null) return;
            // grants holds only the Android permissions that were missing. Example: the page asks
            // for video and audio capture, only CAMERA was missing, and the user allows it, so
            // grants is {CAMERA: true} and both capture resources are granted.
            boolean anyDenied = false;
            for (Boolean ok : grants.values()) {
                if (ok == null || !ok) { anyDenied = true; break; }
            }
            // Tüm Android izinleri verildiyse istenen kaynakları grant et, yoksa reddet.
            final boolean shouldGrant = !anyDenied && grantable != null && grantable.length > 0;
            // WebView PermissionRequest is answered on the UI thread; a request that is no longer
            // valid throws, and the exception is swallowed.
            runOnUiThread(() -> {
                try {
                    if (shouldGrant) {
                        req.grant(grantable);
                    } else {
                        req.deny();
                    }
                } catch (Exception ignored) {}
            });
        });

    /**
     * Location result: either the fine or the coarse permission is enough to allow the origin.
     */
    private final ActivityResultLauncher<String[]> geoPermLauncher =
        registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), grants -> {
            GeolocationPermissions.Callback cb = pendingGeoCallback;
            String origin = pendingGeoOrigin;
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
            if (cb == null || origin == null) return;
            boolean ok = false;
            if (grants != null) {
                Boolean f = grants.get(Manifest.permission.ACCESS_FINE_LOCATION);
                Boolean c = grants.get(Manifest.permission.ACCESS_COARSE_LOCATION);
                ok = Boolean.TRUE.equals(f) || Boolean.TRUE.equals(c);
            }
            // The third argument, retain=false, keeps WebView from remembering the decision, so
            // the next geolocation prompt comes back through onGeolocationPermissionsShowPrompt.
            try { cb.invoke(origin, ok, false); } catch (Exception ignored) {}
        });

    /** POST_NOTIFICATIONS izni sonucu (Android 13+). */
    private final ActivityResultLauncher<String> postNotifPermLauncher =
        registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            if (Boolean.TRUE.equals(granted)) {
                VidoNotificationHelper.ensureChannels(MainActivity.this);
                VidoBackgroundNotifyService.ensureStarted(MainActivity.this);
            }
            notifyWebViewPermissionRefresh();
        });

    /**
     * Read by code outside the activity that needs to know whether the UI is showing; the answer
     * follows the last onCreate, onResume or onPause.
     */
    public static boolean isAppInForeground() {
        return sIsForeground;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The androidx splash screen has to be installed before super.onCreate, which is why it
        // comes first.
        SplashScreen.installSplashScreen(this);

        super.onCreate(savedInstanceState);

        sIsForeground = true;

        // Ses tuşlarını medya akışına bağla.
        try {
            setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        } catch (Exception ignored) {}

        VidoNotificationHelper.ensureChannels(this);

        // Colors the window and task card before the WebView is set up, so no default background
        // shows between the splash and the page.
        applyObsidianWindowAndTaskBranding();

        // Returns early if the bridge or its WebView is missing, so it relies on super.onCreate
        // having built them.
        configureFastObsidianWebView();
        // Added after the WebView setup, so the overlay is the last child of the content root and
        // draws on top of the WebView.
        attachSeamlessLaunchBrandOverlay();
        // At launch webPageReady is still false, so these only park data; delivery happens in
        // onPageLoaded.
        captureAuthDeepLinkIntent(getIntent());
        captureNotificationIntent(getIntent());
        captureSharedVideoIntent(getIntent());

        // The background service starts only when posting is allowed and the user's master
        // notification switch is on.
        if (VidoNotificationHelper.hasPostNotificationsPermission(this)
            && VidoNotificationHelper.isUserMasterEnabled(this)) {
            VidoBackgroundNotifyService.ensureStarted(this);
        }

        // Geri tuşu önce JS işleyicisine gider.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // Back presses go through the JS-first handler instead of the default activity finish.
            @Override
            public void handleOnBackPressed() {
                dispatchVidoSmartBack();
            }
        });
    }

    /**
     * Refreshes the page's badge UI after a return to the app, for example from the notification
     * settings screen that requestAndroidNotificationPermissionFromJs opens.
     */
    @Override
    public void onResume() {
        super.onResume();
        sIsForeground = true;
        notifyWebViewPermissionRefresh();
    }

    /**
     * Marks the app as backgrounded before scheduling the notification job, which runs about 12 s
     * later when notifications are allowed and enabled.
     */
    @Override
    public void onPause() {
        sIsForeground = false;
        if (VidoNotificationHelper.hasPostNotificationsPermission(this)
            && VidoNotificationHelper.isUserMasterEnabled(this)) {
            VidoNotifyJobService.scheduleNextJob(this, 12000L);
        }
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, and the capture methods below strip the
        // handled data from it.
        setIntent(intent);
        captureAuthDeepLinkIntent(intent);
        captureNotificationIntent(intent);
        captureSharedVideoIntent(intent);
        // Flushes start at attempt 0 because the page is usually loaded already by now; shared
        // media is flushed by its own copy thread once the copy is done.
        flushPendingAuthCallbackToWebView(0);
        flushPendingDeepLinkToWebView(0);
    }

    // ═══════════════════════════════════════════════════
    //  Native Google Sign-In (WebView bypass)
    // ═══════════════════════════════════════════════════

    /**
     * Web istemcisinden çağrılır: native Google oturumu açar, ID token'ı JS'e iletir.
     */
    public void startNativeGoogleSignIn(String webClientIdFromJs) {
        // Null or blank input falls back to DEFAULT_WEB_CLIENT_ID; other input is trimmed before
        // use.
        final String serverClientId = (webClientIdFromJs == null || webClientIdFromJs.trim().isEmpty())
            ? DEFAULT_WEB_CLIENT_ID
            : webClientIdFromJs.trim();

        // Builds the sign-in client and starts its intent on the UI thread; failures are reported
        // to the page with code -2 (build) or -1 (launch).
        runOnUiThread(() -> {
            try {
                GoogleSignInOptions.Builder optBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestProfile();
                if (!serverClientId.isEmpty()) {
                    optBuilder.requestIdToken(serverClientId);
                }
                GoogleSignInOptions signInOptions = optBuilder.build();
                GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, signInOptions);
                // Signs out first so a cached account is not reused silently and the account
                // chooser appears again; the sign-in intent starts only after signOut completes.
                googleSignInClient.signOut().addOnCompleteListener(this, task -> {
                    try {
                        startActivityForResult(googleSignInClient.getSignInIntent(), RC_GOOGLE_SIGN_IN);
                    } catch (Exception e) {
                        dispatchNativeGoogleErrorToJs(-1, e.getMessage() != null ? e.getMessage() : "launch_failed");
                    }
                });
            } catch (Exception e) {
                dispatchNativeGoogleErrorToJs(-2, e.getMessage() != null ? e.getMessage() : "init_failed");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_GOOGLE_SIGN_IN) {
            handleNativeGoogleSignInResult(data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * getResult throws ApiException on failure or cancel, and its status code is passed to the
     * page unchanged; a success without an ID token is reported as code 10, "id_token_empty".
     */
    private void handleNativeGoogleSignInResult(Intent data) {
        try {
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            String idToken = account != null ? account.getIdToken() : null;
            if (idToken == null || idToken.trim().isEmpty()) {
                dispatchNativeGoogleErrorToJs(10, "id_token_empty");
                return;
            }
            dispatchNativeGoogleTokenToJs(idToken.trim(), 0);
        } catch (ApiException e) {
            dispatchNativeGoogleErrorToJs(
                e.getStatusCode(),
                e.getMessage() != null ? e.getMessage() : ("ApiException:" + e.getStatusCode())
            );
        } catch (Exception e) {
            dispatchNativeGoogleErrorToJs(-3, e.getMessage() != null ? e.getMessage() : "unknown_result_error");
        }
    }

    /**
     * Waits for the page by retrying every 200 ms; after attempt 24 (about 5 s) the token is
     * dropped without any error callback.
     */
    private void dispatchNativeGoogleTokenToJs(String idToken, int attempt) {
        if (idToken == null || idToken.isEmpty()) return;
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView == null || !webPageReady) {
            if (attempt < 25) {
                mainHandler.postDelayed(() -> dispatchNativeGoogleTokenToJs(idToken, attempt + 1), 200);
            }
            return;
        }
        // JSONObject.quote turns the token into an escaped, double-quoted JS string literal, so
        // its characters cannot break the injected script.
        final String quoted = JSONObject.quote(idToken);
        mainHandler.post(() -> {
            try {
                webView.evaluateJavascript(
                    "if(window.onVidoNativeGoogleToken){window.onVidoNativeGoogleToken(" + quoted + ");}",
                    null
                );
            } catch (Exception ignored) {}
        });
    }

    /**
     * Error codes the page can receive: -1 launch failed, -2 client setup failed, -3 unexpected
     * result error, 10 empty token, or an ApiException status code. Unlike the token path it does
     * not wait for webPageReady and does not retry.
     */
    private void dispatchNativeGoogleErrorToJs(int code, String message) {
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView == null) return;
        final String safe = JSONObject.quote(message == null ? "" : message);
        mainHandler.post(() -> {
            try {
                webView.evaluateJavascript(
                    "if(window.onVidoNativeGoogleError){window.onVidoNativeGoogleError(" + code + "," + safe + ");}",
                    null
                );
            } catch (Exception ignored) {}
        });
    }

    /** Web istemcisinden çağrılır: adres varsa Custom Tab açar, yoksa native oturum başlatır. */
    public void openGoogleAuthCustomTab(String authUrl) {
        // A null or blank URL falls back to native sign-in with the default client id.
        if (authUrl == null || authUrl.trim().isEmpty()) {
            startNativeGoogleSignIn("");
        } else {
            launchDirectGoogleOAuthCustomTab(authUrl);
        }
    }

    /** Custom Tab + {@code melvatec://auth-callback} akışı (tarayıcı OAuth). */
    public void launchDirectGoogleOAuthCustomTab(String googleAuthUrl) {
        // Opens the OAuth URL in a Custom Tab colored like the app; the provider then redirects to
        // the auth-callback link, which captureAuthDeepLinkIntent picks up.
        if (googleAuthUrl == null || googleAuthUrl.trim().isEmpty()) return;
        final String url = googleAuthUrl.trim();
        runOnUiThread(() -> {
            Uri uri = Uri.parse(url);
            try {
                CustomTabColorSchemeParams colorParams = new CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(OBSIDIAN_COLOR)
                    .setNavigationBarColor(OBSIDIAN_COLOR)
                    .setSecondaryToolbarColor(OBSIDIAN_COLOR)
                    .build();
                CustomTabsIntent ctb = new CustomTabsIntent.Builder()
                    .setDefaultColorSchemeParams(colorParams)
                    .setShowTitle(true)
                    .setUrlBarHidingEnabled(true)
                    .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                    .build();
                try {
                    // Pins the tab to the browser package named here when it is installed and
                    // enabled; getApplicationInfo throws if it is absent, and the tab then uses
                    // the default provider.
                    if (getPackageManager().getApplicationInfo("com.android.chrome", 0).enabled) {
                        ctb.intent.setPackage("com.android.chrome");
                    }
                } catch (Exception ignored) {}
                ctb.launchUrl(this, uri);
            } catch (Exception e) {
                // If building or launching the Custom Tab throws, the URL is opened with a plain
                // ACTION_VIEW intent instead.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception ignored) {}
            }
        });
    }

    /**
     * Matches scheme and host case-insensitively and clears the intent's data, so a later
     * getIntent or capture pass does not see the same callback again.
     */
    private void captureAuthDeepLinkIntent(Intent intent) {
        if (intent == null) return;
        try {
            Uri u = intent.getData();
            if (u == null) return;
            if ("melvatec".equalsIgnoreCase(u.getScheme()) && "auth-callback".equalsIgnoreCase(u.getHost())) {
                pendingAuthCallbackUri = u.toString();
                intent.setData(null);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Retries in two stages that share one attempt counter: up to 25 tries 250 ms apart while the
     * page is not ready, then 300 ms retries while attempt < 20 whenever the JS function is not
     * yet defined. Example: if the page becomes ready at attempt 22, a WAIT answer is not retried,
     * because 22 is not below 20.
     */
    private void flushPendingAuthCallbackToWebView(int attempt) {
        if (pendingAuthCallbackUri == null || pendingAuthCallbackUri.isEmpty()) return;
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView == null || !webPageReady) {
            if (attempt < 25) {
                mainHandler.postDelayed(() -> flushPendingAuthCallbackToWebView(attempt + 1), 250);
            }
            return;
        }
        final String snapshot = pendingAuthCallbackUri;
        final String quoted = JSONObject.quote(snapshot);
        mainHandler.post(() -> {
            try {
                webView.evaluateJavascript(
                    "(function(){try{if(typeof window.vidoHandleNativeGoogleCallback==='function'){"
                        + "window.vidoHandleNativeGoogleCallback(" + quoted + ");return 'HANDLED';}"
                        + "return 'WAIT';}catch(e){return 'ERR';}})()",
                    r -> {
                        // evaluateJavascript hands back the result JSON-encoded (for example
                        // "\"HANDLED\""), so the quotes are stripped before comparing.
                        String rr = r != null ? r.replace("\"", "").trim() : "";
                        if ("HANDLED".equals(rr)) {
                            // Clears the field only if no newer callback replaced it while the
                            // script ran.
                            if (snapshot.equals(pendingAuthCallbackUri)) pendingAuthCallbackUri = null;
                        } else if (attempt < 20) {
                            mainHandler.postDelayed(() -> flushPendingAuthCallbackToWebView(attempt + 1), 300);
                        }
                    }
                );
            } catch (Exception ignored) {}
        });
    }

    /**
     * On Android 13+ a missing POST_NOTIFICATIONS grant opens the runtime prompt. Otherwise, if
     * the helper still reports no permission, the app's notification settings page (API 26+) or
     * app details page opens; with permission in place only the badge UI is refreshed.
     */
    public void requestAndroidNotificationPermissionFromJs() {
        runOnUiThread(() -> {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                        postNotifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                        return;
                    }
                }
                if (!VidoNotificationHelper.hasPostNotificationsPermission(this)) {
                    Intent intent = new Intent();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                    } else {
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                    }
                    startActivity(intent);
                    return;
                }
                notifyWebViewPermissionRefresh();
            } catch (Exception ignored) {}
        });
    }

    /**
     * Asks the page's push manager to redraw its badge UI; skipped until the page has loaded.
     */
    private void notifyWebViewPermissionRefresh() {
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView == null || !webPageReady) return;
        mainHandler.post(() -> {
            try {
                webView.evaluateJavascript(
                    "(function(){try{if(window.VidoPushManager&&window.VidoPushManager.refreshBadgeUI){"
                        + "window.VidoPushManager.refreshBadgeUI();}}catch(e){}})()",
                    null
                );
            } catch (Exception ignored) {}
        });
    }

    /**
     * Takes the payload from three sources, first match wins: the helper's JSON extra, the
     * helper's URL extra, or raw message data extras. Consumed extras are removed so the same
     * intent does not replay the navigation.
     */
    private void captureNotificationIntent(Intent intent) {
        if (intent == null) return;
        try {
            String deepJson = intent.getStringExtra(VidoNotificationHelper.EXTRA_NOTIF_JSON);
            String deepUrl = intent.getStringExtra(VidoNotificationHelper.EXTRA_NOTIF_URL);
            if (deepJson != null && !deepJson.trim().isEmpty()) {
                pendingDeepLinkPayload = deepJson;
                intent.removeExtra(VidoNotificationHelper.EXTRA_NOTIF_JSON);
                intent.removeExtra(VidoNotificationHelper.EXTRA_NOTIF_URL);
                return;
            }
            if (deepUrl != null && !deepUrl.trim().isEmpty()) {
                pendingDeepLinkPayload = deepUrl;
                intent.removeExtra(VidoNotificationHelper.EXTRA_NOTIF_URL);
                return;
            }
            Bundle extras = intent.getExtras();
            if (extras == null) return;
            String payloadUrl = extras.getString("url", "");
            String messageId = extras.getString("google.message_id", extras.getString("message_id", ""));
            String payloadType = extras.getString("type", "");
            String videoId = extras.getString("videoId", "");
            String offerId = extras.getString("offerId", "");
            String liveRoomId = extras.getString("liveRoomId", "");
            String fromUsername = extras.getString("fromUsername", "");
            // Raw extras count as a deep link only with a url, videoId, offerId, liveRoomId, or a
            // message id together with fromUsername. Example: extras holding only
            // google.message_id and type yield no payload.
            boolean hasDeepLinkHint = (payloadUrl != null && !payloadUrl.trim().isEmpty())
                || (videoId != null && !videoId.isEmpty())
                || (offerId != null && !offerId.isEmpty())
                || (liveRoomId != null && !liveRoomId.isEmpty())
                || (messageId != null && !messageId.isEmpty() && fromUsername != null && !fromUsername.isEmpty());
            if (!hasDeepLinkHint) return;
            JSONObject payload = new JSONObject();
            payload.put("id", extras.getString("id", ""));
            payload.put("type", payloadType != null ? payloadType : "");
            // A missing or empty url becomes "/" so the page always has a route to fall back to.
            payload.put("url", payloadUrl != null && !payloadUrl.isEmpty() ? payloadUrl : "/");
            payload.put("fromId", extras.getString("fromId", ""));
            payload.put("fromUsername", fromUsername != null ? fromUsername : "");
            payload.put("videoId", videoId != null ? videoId : "");
            payload.put("offerId", offerId != null ? offerId : "");
            payload.put("liveRoomId", liveRoomId != null ? liveRoomId : "");
            pendingDeepLinkPayload = payload.toString();
            intent.removeExtra("url");
            intent.removeExtra("videoId");
            intent.removeExtra("offerId");
            intent.removeExtra("liveRoomId");
            intent.removeExtra("google.message_id");
        } catch (Exception ignored) {}
    }

    /**
     * Same two-stage retry as the auth flush: up to 20 tries 350 ms apart for page readiness, then
     * 400 ms retries while attempt < 15 until the push manager's handler exists.
     */
    private void flushPendingDeepLinkToWebView(int attempt) {
        if (pendingDeepLinkPayload == null || pendingDeepLinkPayload.isEmpty()) return;
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView == null || !webPageReady) {
            if (attempt < 20) {
                mainHandler.postDelayed(() -> flushPendingDeepLinkToWebView(attempt + 1), 350);
            }
            return;
        }
        final String snapshot = pendingDeepLinkPayload;
        final String quoted = JSONObject.quote(snapshot);
        mainHandler.post(() -> {
            try {
                webView.evaluateJavascript(
                    "(function(){try{if(window.VidoPushManager&&typeof window.VidoPushManager.handleNativeDeepLink==='function'){"
                        + "window.VidoPushManager.handleNativeDeepLink(" + quoted + ");return 'HANDLED';}"
                        + "return 'WAIT';}catch(e){return 'ERR';}})()",
                    r -> {
                        String rr = r != null ? r.replace("\"", "").trim() : "";
                        if ("HANDLED".equals(rr)) {
                            if (snapshot.equals(pendingDeepLinkPayload)) pendingDeepLinkPayload = null;
                        } else if (attempt < 15) {
                            mainHandler.postDelayed(() -> flushPendingDeepLinkToWebView(attempt + 1), 400);
                        }
                    }
                );
            } catch (Exception ignored) {}
        });
    }

    private void captureSharedVideoIntent(Intent intent) {
        try {
            if (intent == null) return;
            if (!Intent.ACTION_SEND.equals(intent.getAction())) return;
            final String mime = intent.getType();
            if (mime == null) return;
            String lowerMime = mime.toLowerCase(Locale.ROOT);
            if (!lowerMime.startsWith("video/") && !lowerMime.startsWith("image/")) return;
            Uri streamUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
                : (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (streamUri == null) {
                ClipData clip = intent.getClipData();
                if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0) != null) {
                    streamUri = clip.getItemAt(0).getUri();
                }
            }
            if (streamUri == null) return;
            String caption = intent.getStringExtra(Intent.EXTRA_TEXT);
            // Aynı paylaşım tekrar işlenmesin.
            intent.setAction(Intent.ACTION_MAIN);
            intent.removeExtra(Intent.EXTRA_STREAM);
            // The MIME is trimmed but keeps its case, and the copy runs on a background thread.
            captureSharedVideoFromUri(streamUri, mime.trim(), caption);
        } catch (Exception ignored) {}
    }

    /**
     * Chooses the extension from the MIME. Examples: image/png gives .png, image/heic gives .jpg,
     * video/webm gives .webm, video/quicktime gives .mov, and other video types give .mp4.
     */
    private void captureSharedVideoFromUri(final Uri streamUri, final String mime, final String captionExtra) {
        new Thread(() -> {
            try {
                String lowerMime = mime.toLowerCase(Locale.ROOT);
                String ext = ".mp4";
                if (lowerMime.startsWith("image/")) {
                    ext = lowerMime.contains("png") ? ".png" : (lowerMime.contains("webp") ? ".webp" : ".jpg");
                } else if (lowerMime.contains("webm")) {
                    ext = ".webm";
                } else if (lowerMime.contains("quicktime") || lowerMime.contains("mov")) {
                    ext = ".mov";
                }
                // Deletes the previous pending copy first, so the cache holds at most the latest
                // share.
                File oldPending = pendingSharedVideoFile;
                if (oldPending != null && oldPending.exists()) {
                    try { oldPending.delete(); } catch (Exception ignored) {}
                }
                // The millisecond timestamp keeps the name from colliding with the file that was
                // just deleted.
                File outFile = new File(getCacheDir(), "vido_shared_import_" + System.currentTimeMillis() + ext);
                try (InputStream in = getContentResolver().openInputStream(streamUri);
                     FileOutputStream out = new FileOutputStream(outFile)) {
                    if (in == null) { outFile.delete(); return; }
                    byte[] buf = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    out.flush();
                } catch (Exception e) {
                    outFile.delete();
                    // Rethrown to the outer catch, which swallows it; the partial copy is deleted
                    // first so nothing half-written is published.
                    throw e;
                }
                // An empty copy is never published to the page, and is deleted.
                if (!outFile.exists() || outFile.length() <= 0) { outFile.delete(); return; }
                pendingSharedVideoFile = outFile;
                pendingSharedVideoMime = mime;
                pendingSharedVideoExt = ext;
                pendingSharedVideoCaption = captionExtra != null ? captionExtra.trim() : "";
                // The flush touches the WebView, so it is posted to the main thread; the pending
                // fields are all set before this post.
                mainHandler.post(() -> flushPendingSharedVideoToWebView(0));
            } catch (Exception ignored) {}
        }, "VidoShareMediaCopy").start();
    }

    /**
     * First step of a gallery save: begin, then append chunks, then commit. The id has the form
     * gs_<millis>_<0 to 100000> and names an empty cache file; an empty string signals failure.
     */
    public String beginNativeGallerySave(String fileName, String mime) {
        try {
            String saveId = "gs_" + System.currentTimeMillis() + "_" + Math.round(Math.random() * 100000.0);
            File tmp = new File(getCacheDir(), saveId + ".tmp");
            if (tmp.exists()) tmp.delete();
            tmp.createNewFile();
            return saveId;
        } catch (Exception e) {
            return "";
        }
    }

    public boolean appendNativeGallerySaveChunk(String saveId, String chunkB64) {
        // The pattern allows only the gs_ prefix, digits and underscores, so the derived file name
        // stays inside getCacheDir().
        if (saveId == null || !saveId.matches("^gs_[0-9_]+$") || chunkB64 == null || chunkB64.isEmpty()) {
            return false;
        }
        File tmp = new File(getCacheDir(), saveId + ".tmp");
        if (!tmp.exists()) {
            return false;
        }
        try {
            byte[] data = Base64.decode(chunkB64, Base64.DEFAULT);
            // Opened in append mode, so chunks must arrive in file order; a failed decode or write
            // returns false but leaves earlier chunks in place.
            try (FileOutputStream fos = new FileOutputStream(tmp, true)) {
                fos.write(data);
                fos.flush();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Publishes the assembled temp file to shared storage. A blank MIME defaults to image/jpeg,
     * and unsafe name characters become underscores. Example: "my clip (1).mp4" becomes
     * "my_clip__1_.mp4".
     */
    public boolean commitNativeGallerySave(String saveId, String fileName, String mime) {
        if (saveId == null || !saveId.matches("^gs_[0-9_]+$")) {
            return false;
        }
        File tmp = new File(getCacheDir(), saveId + ".tmp");
        if (!tmp.exists() || tmp.length() <= 0) {
            return false;
        }
        String resolvedMime = (mime != null && !mime.trim().isEmpty()) ? mime.trim() : "image/jpeg";
        boolean isImage = resolvedMime.toLowerCase(Locale.ROOT).startsWith("image/");
        String displayName;
        if (fileName != null && !fileName.trim().isEmpty()) {
            displayName = fileName.replaceAll("[^a-zA-Z0-9._-]", "_");
        } else {
            displayName = "melvatec_" + System.currentTimeMillis() + (isImage ? ".jpg" : ".mp4");
        }
        try {
            // On Android 10+ the row is inserted with IS_PENDING=1 so the gallery hides it until
            // the bytes are written, and is cleared to 0 afterwards; failed writes delete the row.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, resolvedMime);
                values.put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    (isImage ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES) + "/Melvatec"
                );
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = resolver.insert(
                    isImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    values
                );
                if (uri == null) {
                    tmp.delete();
                    return false;
                }
                try (InputStream in = new FileInputStream(tmp); OutputStream os = resolver.openOutputStream(uri)) {
                    if (os == null) {
                        tmp.delete();
                        resolver.delete(uri, null, null);
                        return false;
                    }
                    byte[] buf = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                    os.flush();
                } catch (Exception e) {
                    resolver.delete(uri, null, null);
                    throw e;
                }
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, done, null, null);
            } else {
                // Before Android 10 the file is written straight into a subfolder of the public
                // Pictures or Movies directory, which replaces any file of the same name, and is
                // then media-scanned so the gallery lists it.
                File dir = Environment.getExternalStoragePublicDirectory(
                    isImage ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES
                );
                File vidoDir = new File(dir, "Melvatec");
                if (!vidoDir.exists()) vidoDir.mkdirs();
                File out = new File(vidoDir, displayName);
                try (InputStream in = new FileInputStream(tmp); FileOutputStream fos = new FileOutputStream(out)) {
                    byte[] buf = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
                    fos.flush();
                }
                MediaScannerConnection.scanFile(this, new String[] { out.getAbsolutePath() }, new String[] { resolvedMime }, null);
            }
            // The temp file is deleted on both the success and the failure path, so a save id
            // cannot be committed twice.
            try {
                tmp.delete();
            } catch (Exception ignored) {}
            return true;
        } catch (Exception e) {
            try {
                tmp.delete();
            } catch (Exception ignored) {}
            return false;
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is not visible to this app,
     * which is reported as not installed.
     */
    public boolean isMelvatecStudioPackageInstalled() {
        try {
            getPackageManager().getPackageInfo("com.melvatec.studio", 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Infers the MIME from the file name's extension, ignoring case: "clip.JPEG" gives image/jpeg,
     * "a.png" gives image/png, and anything else gives video/mp4.
     */
    public String beginNativeStudioEditTransfer(String fileName) {
        String lowerName = fileName != null ? fileName.toLowerCase(Locale.ROOT) : "";
        String mime = lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg")
            ? "image/jpeg"
            : (lowerName.endsWith(".png") ? "image/png" : "video/mp4");
        return beginNativeStudioMediaTransfer(fileName, mime);
    }

    /**
     * Creates an empty cache file for a studio transfer and records it under an id of the form
     * vst_<millis>_<0 to 100000>; an empty string signals failure.
     */
    public String beginNativeStudioMediaTransfer(String fileName, String mime) {
        try {
            String normalizedMime = mime != null && !mime.trim().isEmpty() ? mime.trim().toLowerCase(Locale.ROOT) : "video/mp4";
            // image/png gets .png, every other image type gets .jpg, and everything else gets
            // .mp4. launchMelvatecStudioEditIntent later reads the MIME back from this extension.
            String ext = normalizedMime.startsWith("image/")
                ? (normalizedMime.contains("png") ? ".png" : ".jpg")
                : ".mp4";
            String transferId = "vst_" + System.currentTimeMillis() + "_" + Math.round(Math.random() * 100000.0);
            File outFile = new File(getCacheDir(), transferId + ext);
            if (outFile.exists()) outFile.delete();
            outFile.createNewFile();
            studioTransferFiles.put(transferId, outFile);
            return transferId;
        } catch (Exception e) {
            return "";
        }
    }

    public boolean appendNativeStudioEditChunk(String transferId, String chunkB64) {
        if (transferId == null || !transferId.matches("^vst_[0-9_]+$") || chunkB64 == null || chunkB64.isEmpty()) {
            return false;
        }
        // An id missing from the map is looked up as <id>.mp4 in the cache, so it fails unless
        // that file exists.
        File outFile = studioTransferFiles.get(transferId);
        if (outFile == null) {
            outFile = new File(getCacheDir(), transferId + ".mp4");
        }
        if (!outFile.exists()) {
            return false;
        }
        try {
            byte[] data = Base64.decode(chunkB64, Base64.DEFAULT);
            try (FileOutputStream fos = new FileOutputStream(outFile, true)) {
                fos.write(data);
                fos.flush();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The MIME comes from the recorded file's extension, which beginNativeStudioMediaTransfer
     * chose; an unknown id defaults to video/mp4 and then fails inside
     * launchMelvatecStudioMediaIntent.
     */
    public String launchMelvatecStudioEditIntent(String transferId) {
        File src = transferId != null ? studioTransferFiles.get(transferId) : null;
        String mime;
        if (src != null) {
            String lowerName = src.getName().toLowerCase(Locale.ROOT);
            mime = lowerName.endsWith(".png")
                ? "image/png"
                : (lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg") ? "image/jpeg" : "video/mp4");
        } else {
            mime = "video/mp4";
        }
        return launchMelvatecStudioMediaIntent(transferId, mime, "editor");
    }

    /**
     * Returns ERR:invalid_id, ERR:missing_file, NOT_INSTALLED, ERR:<message>, or OK. OK only means
     * the launch was posted to the UI thread, not that the studio accepted it.
     */
    public String launchMelvatecStudioMediaIntent(String transferId, String mimeFromCall, String modeFromCall) {
        if (transferId == null || !transferId.matches("^vst_[0-9_]+$")) return "ERR:invalid_id";
        File src = studioTransferFiles.get(transferId);
        if (src == null) src = new File(getCacheDir(), transferId + ".mp4");
        if (!src.exists() || src.length() <= 0) return "ERR:missing_file";
        if (!isMelvatecStudioPackageInstalled()) return "NOT_INSTALLED";
        // A blank MIME argument is inferred from the file name, where only .jpg counts as an
        // image.
        String mime = mimeFromCall != null && !mimeFromCall.trim().isEmpty()
            ? mimeFromCall.trim()
            : (src.getName().toLowerCase(Locale.ROOT).endsWith(".jpg") ? "image/jpeg" : "video/mp4");
        final String mode = modeFromCall != null && !modeFromCall.trim().isEmpty() ? modeFromCall.trim() : "editor";
        // mediaKind is used only by the fallback import link.
        final String mediaKind = mime.toLowerCase(Locale.ROOT).startsWith("image/") ? "photo" : "video";
        try {
            // The authority must match the FileProvider declared for this app, or getUriForFile
            // throws and the method returns ERR:<message>.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", src);
            try {
                // Grants read access to the studio package directly, in addition to the intent
                // flag below.
                grantUriPermission("com.melvatec.studio", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored) {}
            runOnUiThread(() -> {
                try {
                    // Prefer ACTION_SEND; fall back to the vidoararstudio:// import link.
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType(mime);
                    send.setPackage("com.melvatec.studio");
                    send.putExtra(Intent.EXTRA_STREAM, uri);
                    send.putExtra("vido_studio_mode", mode);
                    // FLAG_GRANT_READ_URI_PERMISSION covers the intent's data and ClipData, not
                    // its extras, so the URI is repeated in ClipData for the grant to reach
                    // EXTRA_STREAM.
                    send.setClipData(ClipData.newRawUri("", uri));
                    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(send);
                } catch (Exception e) {
                    // Fallback when the explicit send throws: an ACTION_VIEW import link that
                    // carries the encoded mode and content URI; a failure here is swallowed.
                    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "vidoararstudio://import?type=" + mediaKind + "&mode=" + Uri.encode(mode) + "&uri=" + Uri.encode(uri.toString())
                    ));
                    view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    try { startActivity(view); } catch (Exception ignored) {}
                }
            });
            return "OK";
        } catch (Exception e) {
            return "ERR:" + e.getMessage();
        }
    }

    /**
     * "templates" (any case) opens the studio's templates link; other modes start its launcher
     * activity with the mode as an extra, and a failed templates launch retries with the launcher.
     */
    public String openMelvatecStudioScreenNative(String modeFromJs) {
        if (!isMelvatecStudioPackageInstalled()) return "NOT_INSTALLED";
        final String mode = modeFromJs != null && !modeFromJs.trim().isEmpty() ? modeFromJs.trim() : "editor";
        try {
            runOnUiThread(() -> {
                try {
                    if ("templates".equalsIgnoreCase(mode)) {
                        Intent deep = new Intent(Intent.ACTION_VIEW, Uri.parse("vidoararstudio://templates"));
                        deep.setPackage("com.melvatec.studio");
                        deep.putExtra("vido_studio_mode", "templates");
                        deep.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(deep);
                        return;
                    }
                    Intent launch = getPackageManager().getLaunchIntentForPackage("com.melvatec.studio");
                    if (launch != null) {
                        launch.putExtra("vido_studio_mode", mode);
                        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(launch);
                    }
                } catch (Exception e) {
                    Intent launch = getPackageManager().getLaunchIntentForPackage("com.melvatec.studio");
                    if (launch != null) {
                        launch.putExtra("vido_studio_mode", mode);
                        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(launch);
                    }
                }
            });
            return "OK";
        } catch (Exception e) {
            return "ERR:" + e.getMessage();
        }
    }

    /**
     * Example of a ready answer:
     * {"ready":true,"size":1048576,"mime":"video/mp4","ext":".mp4","caption":""}; a missing or
     * empty file gives {"ready":false}.
     */
    public String getPendingSharedVideoMetaJson() {
        try {
            File f = pendingSharedVideoFile;
            if (f == null || !f.exists() || f.length() <= 0) return "{\"ready\":false}";
            JSONObject o = new JSONObject();
            o.put("ready", true);
            o.put("size", f.length());
            o.put("mime", pendingSharedVideoMime != null ? pendingSharedVideoMime : "video/mp4");
            o.put("ext", pendingSharedVideoExt != null ? pendingSharedVideoExt : ".mp4");
            o.put("caption", pendingSharedVideoCaption != null ? pendingSharedVideoCaption : "");
            return o.toString();
        } catch (Exception ignored) {}
        return "{\"ready\":false}";
    }

    /**
     * Reads one Base64 slice for the page to rebuild the file piece by piece. Example: size
     * 1,000,000, offset 983,040 and maxBytes 65,536 give want = min(65,536, 16,960) = 16,960. An
     * empty string means end of file, bad arguments or a read error.
     */
    public String readSharedVideoSliceBase64(long offset, int maxBytes) {
        File f = pendingSharedVideoFile;
        if (f == null || !f.exists() || offset < 0 || maxBytes <= 0) return "";
        long size = f.length();
        if (offset >= size) return "";
        int want = (int) Math.min(maxBytes, size - offset);
        if (want <= 0) return "";
        byte[] buf = new byte[want];
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            raf.seek(offset);
            int read = 0;
            while (read < want) {
                int n = raf.read(buf, read, want - read);
                if (n <= 0) break;
                read += n;
            }
            if (read <= 0) return "";
            // NO_WRAP leaves out line breaks, so the string can be decoded in JS as is.
            return Base64.encodeToString(buf, 0, read, Base64.NO_WRAP);
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * Called when the page is done with the share; deletes the cache copy and resets the file and
     * caption, leaving the MIME and extension fields as they were.
     */
    public void clearPendingSharedVideo() {
        File f = pendingSharedVideoFile;
        pendingSharedVideoFile = null;
        pendingSharedVideoCaption = "";
        if (f != null && f.exists()) {
            try { f.delete(); } catch (Exception ignored) {}
        }
    }

    /**
     * Announces the shared file with its metadata JSON: up to 30 tries 250 ms apart waiting for
     * the page, then 300 ms retries while attempt < 25 until the handler returns "HANDLED". The
     * file stays pending until clearPendingSharedVideo.
     */
    private void flushPendingSharedVideoToWebView(int attempt) {
        File f = pendingSharedVideoFile;
        if (f == null || !f.exists() || f.length() <= 0) return;
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView == null || !webPageReady) {
            if (attempt < 30) {
                mainHandler.postDelayed(() -> flushPendingSharedVideoToWebView(attempt + 1), 250);
            }
            return;
        }
        String meta = getPendingSharedVideoMetaJson();
        String quoted = JSONObject.quote(meta);
        mainHandler.post(() -> {
            try {
                webView.evaluateJavascript(
                    "(function(){try{if(typeof window.vidoOnNativeSharedVideoReady==='function'){"
                        + "return String(window.vidoOnNativeSharedVideoReady(" + quoted + "));}"
                        + "return 'WAIT';}catch(e){return 'ERR';}})()",
                    r -> {
                        String rr = r != null ? r.replace("\"", "").trim() : "";
                        if (!"HANDLED".equals(rr) && attempt < 25) {
                            mainHandler.postDelayed(() -> flushPendingSharedVideoToWebView(attempt + 1), 300);
                        }
                    }
                );
            } catch (Exception ignored) {}
        });
    }

    /** JS'ten çağrılan dokunsal tepki. */
    public void performNativeHapticFromJs(String style) {
        runOnUiThread(() -> {
            try {
                View v = getWindow() != null ? getWindow().getDecorView() : null;
                if (v != null) {
                    String s = style != null ? style.trim().toLowerCase(Locale.ROOT) : "light";
                    int fb = HapticFeedbackConstants.KEYBOARD_TAP;
                    if ("heavy".equals(s) || "match".equals(s)) {
                        fb = HapticFeedbackConstants.LONG_PRESS;
                    } else if ("medium".equals(s) || "gift".equals(s)) {
                        fb = HapticFeedbackConstants.VIRTUAL_KEY;
                    }
                    v.performHapticFeedback(fb, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                }
            } catch (Exception ignored) {}
        });
    }

    /** Durum/gezinme çubuğu ve zemin rengini verilen renge eşitler. */
    public void syncObsidianStatusBarColor(String hex) {
        runOnUiThread(() -> {
            try {
                int color = OBSIDIAN_COLOR;
                if (hex != null && !hex.trim().isEmpty()) {
                    color = Color.parseColor(hex.trim());
                }
                Window window = getWindow();
                if (window != null) {
                    window.getDecorView().setBackgroundColor(color);
                    window.setStatusBarColor(color);
                    window.setNavigationBarColor(color);
                    View content = findViewById(android.R.id.content);
                    if (content != null) {
                        content.setBackgroundColor(color);
                    }
                    if (getBridge() != null && getBridge().getWebView() != null && getBridge().getWebView().getParent() instanceof View) {
                        ((View) getBridge().getWebView().getParent()).setBackgroundColor(color);
                    }

                    // Determine if status bar and navigation bar icons should be dark or light based on the background brightness
                    double brightness = (0.299 * (Color.red(color) / 255.0)) +
                                        (0.587 * (Color.green(color) / 255.0)) +
                                        (0.114 * (Color.blue(color) / 255.0));
                    // Luma threshold for icon contrast. Example: #0B0812 gives (0.299·11 + 0.587·8
                    // + 0.114·18) / 255 ≈ 0.039, so light icons stay; white gives 1.0 above 0.55,
                    // so dark icons are requested.
                    boolean isLightColor = brightness > 0.55;
                    WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView());
                    controller.setAppearanceLightStatusBars(isLightColor);
                    controller.setAppearanceLightNavigationBars(isLightColor);
                }
            } catch (Exception ignored) {}
        });
    }

    /** Pencere ve görev kartı için obsidyen zemin. */
    private void applyObsidianWindowAndTaskBranding() {
        try {
            Window window = getWindow();
            if (window != null) {
                WindowCompat.setDecorFitsSystemWindows(window, false);
                window.getDecorView().setBackgroundColor(OBSIDIAN_COLOR);
                window.setStatusBarColor(OBSIDIAN_COLOR);
                window.setNavigationBarColor(OBSIDIAN_COLOR);
            }
            View root = findViewById(android.R.id.content);
            if (root != null) {
                root.setBackgroundColor(OBSIDIAN_COLOR);
            }
        } catch (Exception ignored) {}
        try {
            // Android 13+ builds the task card with a resource icon; older versions need a decoded
            // Bitmap passed to the deprecated constructor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ActivityManager.TaskDescription td = new ActivityManager.TaskDescription.Builder()
                        .setLabel("melvatec")
                        .setIcon(R.mipmap.ic_launcher)
                        .setPrimaryColor(OBSIDIAN_COLOR)
                        .build();
                setTaskDescription(td);
            } else {
                Bitmap launcherBmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                setTaskDescription(new ActivityManager.TaskDescription("melvatec", launcherBmp, OBSIDIAN_COLOR));
            }
        } catch (Exception ignored) {}
    }

    /**
     * WebView: HW katmanı, inset'ler, ayarlar, JS köprüleri ve istemciler.
     */
    private void configureFastObsidianWebView() {
        // Everything below needs the bridge's WebView; without it, none of the bridges, clients or
        // listeners are installed.
        if (getBridge() == null || getBridge().getWebView() == null) return;
        WebView webView = getBridge().getWebView();

        webView.setBackgroundColor(OBSIDIAN_COLOR);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        if (webView.getParent() instanceof View) {
            ((View) webView.getParent()).setBackgroundColor(OBSIDIAN_COLOR);
        }
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Sistem çubukları / notch / klavye insetlerini WebView margin olarak uygula.
        try {
            // Applies system bar and cutout insets as WebView margins, taking the bottom as the
            // larger of the navigation bar and keyboard. Example: nav 48 px and keyboard 800 px
            // give a bottom margin of 800.
            ViewCompat.setOnApplyWindowInsetsListener(webView, (v, insetsCompat) -> {
                Insets sys = insetsCompat.getInsets(
                        WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                Insets ime = insetsCompat.getInsets(WindowInsetsCompat.Type.ime());
                int bottomInset = Math.max(sys.bottom, ime.bottom);
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) lp;
                    // Layout params are reset only when a margin changed, so repeated inset passes
                    // do not trigger a needless relayout.
                    if (mp.topMargin != sys.top
                            || mp.bottomMargin != bottomInset
                            || mp.leftMargin != sys.left
                            || mp.rightMargin != sys.right) {
                        mp.topMargin = sys.top;
                        mp.bottomMargin = bottomInset;
                        mp.leftMargin = sys.left;
                        mp.rightMargin = sys.right;
                        v.setLayoutParams(mp);
                    }
                }
                // CONSUMED stops the insets from reaching the WebView's children, so the page is
                // not inset a second time.
                return WindowInsetsCompat.CONSUMED;
            });
            ViewCompat.requestApplyInsets(webView);
        } catch (Exception ignored) {}

        try {
            // Her yeni sürüm kodunda WebView önbelleğini bir kez temizle.
            long vcode;
            // getLongVersionCode exists from API 28; older versions read the int versionCode
            // field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                vcode = getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
            } else {
                vcode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            }
            SharedPreferences sp = getSharedPreferences("vido_webview_prefs", MODE_PRIVATE);
            // The stored default of -1 never equals a real version code, so the cache is also
            // cleared on the first launch.
            if (sp.getLong("last_cleared_vcode", -1L) != vcode) {
                webView.clearCache(true);
                sp.edit().putLong("last_cleared_vcode", vcode).apply();
            }
        } catch (Exception ignored) {}

        // Uzun basmayı yut; metin alanlarında varsayılan davranış kalsın.
        webView.setOnLongClickListener(v -> {
            try {
                WebView.HitTestResult hit = webView.getHitTestResult();
                // Returning false for text fields keeps their normal selection and paste menu;
                // returning true elsewhere consumes the long press.
                if (hit != null && hit.getType() == WebView.HitTestResult.EDIT_TEXT_TYPE) {
                    return false;
                }
            } catch (Exception ignored) {}
            return true;
        });

        WebSettings wset = webView.getSettings();
        wset.setDomStorageEnabled(true);
        wset.setDatabaseEnabled(true);
        wset.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Lets page media start without a user tap, which in-page autoplay and sound effects
        // depend on.
        wset.setMediaPlaybackRequiresUserGesture(false);
        wset.setJavaScriptCanOpenWindowsAutomatically(true);
        wset.setSupportZoom(false);
        wset.setBuiltInZoomControls(false);
        wset.setDisplayZoomControls(false);

        // Each bridge is registered in its own try so one failing constructor does not stop the
        // rest; the second argument is the global JS name the page calls.
        try {
            webView.addJavascriptInterface(new VidoAndroidBridge(this), "VidoAndroidNotify");
        } catch (Exception ignored) {}
        try {
            webView.addJavascriptInterface(new VidoNativeAuthBridge(this), "VidoNativeAuth");
        } catch (Exception ignored) {}
        try {
            webView.addJavascriptInterface(new VidoShareBridge(this), "VidoShareBridge");
        } catch (Exception ignored) {}
        try {
            webView.addJavascriptInterface(new VidoFcmBridge(this), "VidoFcmNative");
        } catch (Exception ignored) {}
        try {
            webView.addJavascriptInterface(
                new VidoGiftAudioBridge(this, mainHandler),
                "VidoGiftNativeAudio"
            );
        } catch (Exception ignored) {}

        // /models/mediapipe/* ve /gifts/ar/* isteklerini doğrudan assets/public'ten sun.
        try {
            if (getBridge() != null) {
                // Replaces Capacitor's WebViewClient with a subclass that serves two path prefixes
                // from app assets and passes every other request to the Capacitor handling.
                getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view,
                            WebResourceRequest request) {
                        if (request == null || request.getUrl() == null) {
                            return super.shouldInterceptRequest(view, request);
                        }
                        String path = request.getUrl().getPath();
                        boolean isMediapipe = path != null && path.startsWith("/models/mediapipe/");
                        boolean isGiftAr    = path != null && path.startsWith("/gifts/ar/");
                        boolean isArModel   = isMediapipe || isGiftAr;
                        if (!isArModel) {
                            return super.shouldInterceptRequest(view, request);
                        }
                        try {
                            // Paths map onto assets under public, so /models/mediapipe/x.wasm is
                            // read from public/models/mediapipe/x.wasm; a missing asset throws and
                            // falls back to the normal handler.
                            String assetPath = "public" + path;
                            InputStream is = getAssets().open(assetPath);
                            String mimeType = "application/octet-stream";
                            // WebAssembly streaming compile expects the application/wasm type;
                            // unknown extensions fall back to application/octet-stream.
                            if (path.endsWith(".wasm")) {
                                mimeType = "application/wasm";
                            } else if (path.endsWith(".mjs") || path.endsWith(".js")) {
                                mimeType = "text/javascript";
                            } else if (path.endsWith(".webp")) {
                                mimeType = "image/webp";
                            } else if (path.endsWith(".png")) {
                                mimeType = "image/png";
                            }
                            HashMap<String, String> headers = new HashMap<>();
                            // The CORS header lets these files be fetched from the page's origin,
                            // and the one-year immutable header lets WebView cache them.
                            headers.put("Access-Control-Allow-Origin", "*");
                            headers.put("Cache-Control", "public, max-age=31536000, immutable");
                            return new WebResourceResponse(mimeType, "UTF-8", 200, "OK", headers, is);
                        } catch (Exception e) {
                            return super.shouldInterceptRequest(view, request);
                        }
                    }
                });
            }
        } catch (Exception ignored) {}

        // Kamera/mikrofon/konum izinlerini Android izinlerine bağlayan chrome client; geri kalanı önceki istemciye devredilir.
        final WebChromeClient baseChrome = webView.getWebChromeClient();
        // A 1x1 transparent poster replaces WebView's default poster image for videos that have
        // not started.
        final Bitmap transparentPosterBmp =
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        webView.setWebChromeClient(new WebChromeClient() {
            /** Şeffaf 1x1 video posteri. */
            @Override
            public Bitmap getDefaultVideoPoster() {
                return transparentPosterBmp;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                if (request == null) return;
                final List<String> requested = Arrays.asList(request.getResources());
                final List<String> grantable = new ArrayList<>();
                final List<String> needAndroidPermission = new ArrayList<>();

                if (requested.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                    grantable.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        needAndroidPermission.add(Manifest.permission.CAMERA);
                    }
                }
                if (requested.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                    grantable.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {
                        needAndroidPermission.add(Manifest.permission.RECORD_AUDIO);
                    }
                }

                // Desteklenen kaynak yoksa isteği reddet.
                if (grantable.isEmpty()) {
                    runOnUiThread(() -> {
                        try { request.deny(); } catch (Exception ignored) {}
                    });
                    return;
                }

                final String[] grantableArr = grantable.toArray(new String[0]);

                // With every needed Android permission already held, the request is granted at
                // once without a prompt.
                if (needAndroidPermission.isEmpty()) {
                    runOnUiThread(() -> {
                        try { request.grant(grantableArr); } catch (Exception ignored) {}
                    });
                } else if (pendingWebPermissionRequest != null) {
                    // Android shows one prompt at a time, so a request made while another waits is
                    // denied rather than replacing the waiting one.
                    runOnUiThread(() -> {
                        try { request.deny(); } catch (Exception ignored) {}
                    });
                } else {
                    // The request waits in the pending fields until mediaPermLauncher's callback
                    // answers it.
                    pendingWebPermissionRequest = request;
                    pendingGrantableResources = grantableArr;
                    mediaPermLauncher.launch(needAndroidPermission.toArray(new String[0]));
                }
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                if (baseChrome != null) {
                    return baseChrome.onShowFileChooser(view, filePathCallback, fileChooserParams);
                }
                return super.onShowFileChooser(view, filePathCallback, fileChooserParams);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                if (baseChrome != null) return baseChrome.onJsAlert(view, url, message, result);
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                if (baseChrome != null) return baseChrome.onJsConfirm(view, url, message, result);
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                if (baseChrome != null) return baseChrome.onJsPrompt(view, url, message, defaultValue, result);
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                if (callback == null) return;
                boolean hasCoarse = ContextCompat.checkSelfPermission(
                    MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED;
                boolean hasFine = ContextCompat.checkSelfPermission(
                    MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED;
                if (hasCoarse || hasFine) {
                    callback.invoke(origin, true, false);
                    return;
                }
                pendingGeoOrigin = origin;
                pendingGeoCallback = callback;
                geoPermLauncher.launch(new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                });
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage msg) {
                if (baseChrome != null) {
                    return baseChrome.onConsoleMessage(msg);
                }
                return super.onConsoleMessage(msg);
            }
        });

        // Sayfa görünür/yüklü olunca logo katmanını kaldır ve bekleyen verileri ilet.
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                dismissLaunchBrandOverlay();
            }

            @Override
            public void onPageLoaded(WebView view) {
                webPageReady = true;
                dismissLaunchBrandOverlay();
                notifyWebViewPermissionRefresh();
                flushPendingAuthCallbackToWebView(0);
                flushPendingDeepLinkToWebView(0);
                flushPendingSharedVideoToWebView(0);
            }
        });
    }

    /**
     * Açılışta dokunulmaz logo katmanı; 2 sn sonra ya da sayfa görünür olunca soluklaşıp kalkar.
     */
    private void attachSeamlessLaunchBrandOverlay() {
        ViewGroup root = findViewById(android.R.id.content);
        if (root == null) return;
        FrameLayout fl = new FrameLayout(this);
        fl.setBackgroundColor(OBSIDIAN_COLOR);
        fl.setClickable(false);
        fl.setFocusable(false);

        ImageView iv = new ImageView(this);
        iv.setImageResource(R.drawable.splash);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setBackgroundColor(OBSIDIAN_COLOR);

        FrameLayout.LayoutParams ivLp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.CENTER
        );
        fl.addView(iv, ivLp);

        ViewGroup.LayoutParams rootLp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        root.addView(fl, rootLp);
        launchBrandOverlay = fl;

        // Sayfa görünür olmasa da 2 sn sonra kaldır.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissLaunchBrandOverlay();
            }
        }, 2000L);
    }

    /**
     * The flag is set before the post, so repeated calls start only one 140 ms fade, after which
     * the view is detached and the field cleared.
     */
    private void dismissLaunchBrandOverlay() {
        if (launchOverlayDismissed) return;
        launchOverlayDismissed = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final View v = launchBrandOverlay;
                if (v == null) return;
                v.animate()
                    .alpha(0f)
                    .setDuration(140)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            if (v.getParent() instanceof ViewGroup) {
                                ((ViewGroup) v.getParent()).removeView(v);
                            }
                            launchBrandOverlay = null;
                        }
                    })
                    .start();
            }
        });
    }

    /**
     * Geri tuşu: önce JS işleyicisi; işlenmezse WebView geçmişi, ana sayfada çift basışla çıkış.
     */
    @Override
    public void onBackPressed() {
        dispatchVidoSmartBack();
    }

    /**
     * The page's handler decides first: "double_press_exit" finishes the activity; NO_HANDLER, ERR
     * or an empty answer go to the native fallback; any other value means the page handled the
     * press.
     */
    private void dispatchVidoSmartBack() {
        final WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView == null) {
            handleNativeDoubleBackFallback(null);
            return;
        }
        webView.evaluateJavascript(
            "(function(){try{if(typeof window.vidoHandleHardwareBack==='function'){return String(window.vidoHandleHardwareBack('android_native'));}return 'NO_HANDLER';}catch(e){return 'ERR';}})()",
            new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    String res = value != null ? value.replace("\"", "").trim() : "";
                    if ("double_press_exit".equals(res)) {
                        MainActivity.this.finish();
                        return;
                    }
                    if ("NO_HANDLER".equals(res) || "ERR".equals(res) || res.isEmpty()) {
                        MainActivity.this.handleNativeDoubleBackFallback(webView);
                    }
                }
            });
    }

    private void handleNativeDoubleBackFallback(WebView webView) {
        if (webView != null && webView.canGoBack()) {
            String url = webView.getUrl();
            boolean atHomeShell = url != null
                    && (url.matches("^https?://[^/]+/?(#.*)?$")
                    || url.matches("^https?://[^/]+/index\\.html(#.*)?$"));
            if (!atHomeShell) {
                webView.goBack();
                return;
            }
        }
        long now = System.currentTimeMillis();
        // A second press within 2000 ms of the previous one exits; otherwise the time is stored
        // and a hint toast is shown, in Turkish when the default locale language is tr.
        if (now - fallbackLastBackMs <= 2000L) {
            finish();
            return;
        }
        fallbackLastBackMs = now;
        Toast.makeText(
            this,
            "tr".equalsIgnoreCase(Locale.getDefault() != null ? Locale.getDefault().getLanguage() : "tr")
                ? "Çıkmak için geri tuşuna tekrar basın"
                : "Press back again to exit",
            Toast.LENGTH_SHORT
        ).show();
    }

    /**
     * Plays short sound effects from app assets with at most six players alive; each player is
     * released on completion, on error, or by a timer after its capped duration.
     */
    public static final class VidoGiftAudioBridge {
        private final MainActivity activity;
        private final Handler uiHandler;
        private final List<MediaPlayer> activePlayers = Collections.synchronizedList(new ArrayList<MediaPlayer>());

        public VidoGiftAudioBridge(MainActivity activity, Handler uiHandler) {
            this.activity = activity;
            this.uiHandler = uiHandler;
        }

        /**
         * The completion listener, error listener, timer and stopAll can all reach the same
         * player, so exceptions from stopping or releasing twice are swallowed.
         */
        private void safeRelease(MediaPlayer player) {
            if (player == null) return;
            activePlayers.remove(player);
            try {
                if (player.isPlaying()) player.stop();
            } catch (Exception ignored) {}
            try {
                player.reset();
                player.release();
            } catch (Exception ignored) {}
        }

        @JavascriptInterface
        public boolean playAssetSfx(String assetPath, float volume, int durationMs) {
            if (assetPath == null || assetPath.trim().isEmpty()) return false;
            // Leading slashes are dropped so "/sfx/hit.mp3" becomes the asset path "sfx/hit.mp3".
            // openFd works only on assets stored uncompressed; otherwise it throws and the method
            // returns false.
            String clean = assetPath.trim().replaceAll("^/+", "");
            try {
                AssetFileDescriptor afd = activity.getAssets().openFd(clean);
                // Releases the oldest players first until fewer than six remain, making room for
                // the new one.
                while (activePlayers.size() >= 6) {
                    safeRelease(activePlayers.remove(0));
                }
                MediaPlayer player = new MediaPlayer();
                AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
                player.setAudioAttributes(attrs);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                // Volume is clamped to 0.05..1, so 0 plays at 0.05 and 1.5 plays at 1.
                float amp = Math.max(0.05f, Math.min(1f, volume));
                player.setVolume(amp, amp);
                player.setOnCompletionListener(this::safeRelease);
                player.setOnErrorListener((mp, what, extra) -> {
                    safeRelease(mp);
                    return true;
                });
                player.prepare();
                activePlayers.add(player);
                player.start();
                // Duration cap: 0 or less becomes 6000 ms, 100 becomes 400, 60000 becomes 30000;
                // the player is released 120 ms after the cap even if it is still playing.
                final int cap = Math.max(400, Math.min(30000, durationMs > 0 ? durationMs : 6000));
                uiHandler.postDelayed(() -> safeRelease(player), cap + 120L);
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }

        @JavascriptInterface
        public void stopAll() {
            // A synchronizedList locks on itself, so holding that lock keeps other list calls out
            // while it is copied and cleared; the copy is then released one by one.
            synchronized (activePlayers) {
                List<MediaPlayer> copy = new ArrayList<>(activePlayers);
                activePlayers.clear();
                for (MediaPlayer player : copy) {
                    safeRelease(player);
                }
            }
        }
    }
}
