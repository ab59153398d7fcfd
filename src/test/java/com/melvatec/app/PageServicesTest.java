/*
 * Robolectric tests that launch MainActivity and act as its web page would: they call the
 * JavaScript bridge objects, the WebView's chrome and web clients, and the back dispatcher, then
 * check the results through Robolectric shadows. JUnit builds a new instance for each test, so the
 * field initialisers give every test its own launched activity, WebView and empty answer log. The
 * helpers fake page-side permission requests, reply to Android permission prompts, send
 * intercepted GET requests, and snapshot the audio bridge's private player list. Work the code
 * posts to the main thread only runs once a test idles the main looper.
 */
package com.melvatec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.HapticFeedbackConstants;
import android.view.Window;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.view.WindowInsetsControllerCompat;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSystemVibrator;

@RunWith(RobolectricTestRunner.class)
public class PageServicesTest {

    private final MainActivity activity = App.launch(App.launcher()).get();
    private final WebView webView = activity.getBridge().getWebView();
    /**
     * Gathers permission grants, denials and geolocation callbacks in call order, so one list
     * assertion checks the whole sequence.
     */
    private final List<String> answers = new ArrayList<>();

    /**
     * Builds a page permission request from a fixed origin. grant logs "grant " plus only the
     * resources actually granted, comma-joined, so a dropped resource shows up as a shorter entry.
     * deny logs "deny".
     */
    private PermissionRequest pageAsks(String... resources) {
        return new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://localhost"); }
            @Override public String[] getResources() { return resources; }
            @Override public void grant(String[] granted) { answers.add("grant " + String.join(",", granted)); }
            @Override public void deny() { answers.add("deny"); }
        };
    }

    /**
     * Answers the activity's most recent Android permission prompt. Every requested permission
     * gets 0 (granted) or -1 (denied), and the same request code and permission array are passed
     * back. The activity must have requested permissions first. Idling afterwards runs any
     * callback the result handler posts.
     */
    private void androidAnswers(boolean granted) {
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, granted ? 0 : -1);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Calls the installed WebViewClient's interception directly, as a sub-frame GET with no
     * headers, and returns its response unchanged.
     */
    private WebResourceResponse request(String url) {
        return Shadows.shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
    }

    /**
     * Reads the private activePlayers field by reflection and copies it. The copy is a snapshot: a
     * later stopAll cannot empty a list a test is still holding, and two snapshots can be
     * compared.
     */
    @SuppressWarnings("unchecked")
    private static List<MediaPlayer> players(MainActivity.VidoGiftAudioBridge audio) throws Exception {
        Field f = MainActivity.VidoGiftAudioBridge.class.getDeclaredField("activePlayers");
        f.setAccessible(true);
        return new ArrayList<>((List<MediaPlayer>) f.get(audio));
    }

    @Test
    public void firebaseInitialisesFromThePageConfigOnly() {
        VidoFcmBridge fcm = App.js(activity, "VidoFcmNative");
        assertFalse(fcm.isFirebaseReady());
        // This config has no projectId or storageBucket, so it is rejected, as are a blank string
        // and malformed JSON. Only the complete config on the next line creates the default
        // FirebaseApp.
        assertFalse(fcm.initFirebaseDynamically("{\"googleAppId\":\"1:42:android:ab\",\"gcmSenderId\":\"42\",\"apiKey\":\"k\"}"));
        assertFalse(fcm.initFirebaseDynamically(" "));
        assertFalse(fcm.initFirebaseDynamically("{oops"));
        assertTrue(fcm.initFirebaseDynamically("{\"googleAppId\":\"1:42:android:ab\",\"gcmSenderId\":\"42\",\"apiKey\":\"k\",\"projectId\":\"melva\",\"storageBucket\":\"b\"}"));
        assertTrue(fcm.isFirebaseReady());
        assertEquals("melva", com.google.firebase.FirebaseApp.getInstance().getOptions().getProjectId());
        assertEquals("com.melvatec.app", fcm.getPackageName());
    }

    @Test
    public void giftSoundsPlayClampedCappedAtSixAndStop() throws Exception {
        // Every source reports a 60 s length, so the bridge's duration limits end playback before
        // the clip itself would.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        MainActivity.VidoGiftAudioBridge audio = App.js(activity, "VidoGiftNativeAudio");
        // A leading slash on the asset path is accepted. Volume 2.5 is clamped to 1 and volume 0
        // is raised to 0.05, as the assertions below show.
        assertTrue(audio.playAssetSfx("/sfx/pop.mp3", 2.5f, 100));
        assertTrue(audio.playAssetSfx("sfx/pop.mp3", 0f, 0));
        assertTrue(audio.playAssetSfx("sfx/pop.mp3", 0.5f, 50_000));
        List<MediaPlayer> first = players(audio);
        assertEquals(1f, Shadows.shadowOf(first.get(0)).getLeftVolume(), 0f);
        assertEquals(0.05f, Shadows.shadowOf(first.get(1)).getLeftVolume(), 0f);
        // Timings run from the three starts. The 100 ms request is still playing at 500 ms and has
        // ended by 600 ms. The 0 ms request has ended by 6,200 ms. The 50 s request is still
        // playing at 29,200 ms and has ended by 30,200 ms.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("100 ms is raised to 400", ShadowMediaPlayer.State.STARTED, Shadows.shadowOf(first.get(0)).getState());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(ShadowMediaPlayer.State.END, Shadows.shadowOf(first.get(0)).getState());
        ShadowLooper.idleMainLooper(5_600, TimeUnit.MILLISECONDS);
        assertEquals("0 means 6 s", ShadowMediaPlayer.State.END, Shadows.shadowOf(first.get(1)).getState());
        ShadowLooper.idleMainLooper(23_000, TimeUnit.MILLISECONDS);
        assertEquals("50 s is cut to 30", ShadowMediaPlayer.State.STARTED, Shadows.shadowOf(first.get(2)).getState());
        ShadowLooper.idleMainLooper(1_000, TimeUnit.MILLISECONDS);
        assertEquals(ShadowMediaPlayer.State.END, Shadows.shadowOf(first.get(2)).getState());

        // Seven 9 s plays leave six players tracked: the bridge keeps at most six.
        for (int i = 0; i < 7; i++) audio.playAssetSfx("sfx/pop.mp3", 1f, 9_000);
        List<MediaPlayer> seven = players(audio);
        assertEquals(6, seven.size());
        // A missing asset and a blank path both return false and leave the tracked list exactly as
        // it was.
        assertFalse(audio.playAssetSfx("sfx/missing.mp3", 1f, 0));
        assertFalse(audio.playAssetSfx(" ", 1f, 0));
        assertEquals(seven, players(audio));
        // stopAll empties the list and ends the players it held, including the newest.
        audio.stopAll();
        assertTrue(players(audio).isEmpty());
        assertEquals(ShadowMediaPlayer.State.END, Shadows.shadowOf(seven.get(5)).getState());
    }

    /** Records the feedback that reaches the device's vibrator, which Robolectric drops. */
    @Implements(className = "android.os.SystemVibrator")
    public static class ShadowHapticVibrator extends ShadowSystemVibrator {
        /**
         * Holds -1 until any feedback is recorded, so a test reading it sees either a real
         * constant or "none yet". It is static because Robolectric creates the shadow instance,
         * not the test.
         */
        static int last = -1;

        @Implementation
        protected void performHapticFeedback(int constant, boolean always, String reason, boolean fromIme) {
            last = constant;
        }
    }

    /**
     * The shadow is installed for this test only.
     */
    @Test
    @Config(shadows = ShadowHapticVibrator.class)
    public void hapticsMapPatternsAndBarColourFollowsBrightness() {
        VidoAndroidBridge notify = App.js(activity, "VidoAndroidNotify");
        // Pattern names mapped to expected constants. Unknown and null names fall back to
        // KEYBOARD_TAP, the same as "light". The looper is idled after each call because the
        // feedback is posted to the main thread.
        String[][] haptics = {{"heavy", "" + HapticFeedbackConstants.LONG_PRESS}, {"match", "" + HapticFeedbackConstants.LONG_PRESS},
            {"medium", "" + HapticFeedbackConstants.VIRTUAL_KEY}, {"gift", "" + HapticFeedbackConstants.VIRTUAL_KEY},
            {"light", "" + HapticFeedbackConstants.KEYBOARD_TAP}, {null, "" + HapticFeedbackConstants.KEYBOARD_TAP}};
        for (String[] h : haptics) {
            notify.performHaptic(h[0]);
            ShadowLooper.idleMainLooper();
            assertEquals(h[0], Integer.parseInt(h[1]), ShadowHapticVibrator.last);
        }

        Window window = activity.getWindow();
        // A controller built on the same window reads back the light-icon flags the bridge set.
        WindowInsetsControllerCompat bars = new WindowInsetsControllerCompat(window, window.getDecorView());
        // #8D8D8D counts as a light background, so both bars get dark icons. #8C8C8C, one step
        // darker, flips the status bar back.
        notify.syncObsidianStatusBar("#8D8D8D");
        ShadowLooper.idleMainLooper();
        assertEquals(Color.parseColor("#8D8D8D"), window.getStatusBarColor());
        assertEquals(Color.parseColor("#8D8D8D"), window.getNavigationBarColor());
        assertTrue(bars.isAppearanceLightStatusBars() && bars.isAppearanceLightNavigationBars());
        notify.syncObsidianStatusBar("#8C8C8C");
        ShadowLooper.idleMainLooper();
        assertFalse(bars.isAppearanceLightStatusBars());
        // An unparseable colour keeps the previous colour. An empty string resets the bars to
        // 0xFF0B0812.
        notify.syncObsidianStatusBar("not-a-colour");
        ShadowLooper.idleMainLooper();
        assertEquals(Color.parseColor("#8C8C8C"), window.getStatusBarColor());
        notify.syncObsidianStatusBar("");
        ShadowLooper.idleMainLooper();
        assertEquals(0xFF0B0812, window.getNavigationBarColor());
    }

    @Test
    public void cameraMicrophoneAndLocationPromptsFollowAndroidPermissions() {
        WebChromeClient chrome = Shadows.shadowOf(webView).getWebChromeClient();
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Camera is already granted, so video is granted alone and the MIDI sysex resource is left
        // out of the grant. Protected media ID on its own is denied.
        chrome.onPermissionRequest(pageAsks(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_MIDI_SYSEX));
        chrome.onPermissionRequest(pageAsks(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID));
        ShadowLooper.idleMainLooper();
        // Audio is not yet granted, so these prompt Android. A denial there denies the page; a
        // later grant passes only audio capture through.
        chrome.onPermissionRequest(pageAsks(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        androidAnswers(false);
        chrome.onPermissionRequest(pageAsks(PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        androidAnswers(true);
        assertEquals(List.of("grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, "deny", "deny",
            "grant " + PermissionRequest.RESOURCE_AUDIO_CAPTURE), answers);

        // A location prompt asks Android for fine and coarse location together. A denial answers
        // false and does not retain. With coarse already granted, the second prompt answers true
        // without asking, and still does not retain. Entries 4 and 5 follow the four media
        // answers.
        chrome.onGeolocationPermissionsShowPrompt("https://localhost", (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
        String[] asked = Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), List.of(asked));
        androidAnswers(false);
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt("https://localhost", (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
        assertEquals(List.of("https://localhost false false", "https://localhost true false"), answers.subList(4, 6));
    }

    /**
     * Each model or gift asset is served with a MIME type chosen by its extension, status 200, a
     * wildcard CORS header and a one-year immutable cache (31,536,000 s). A missing gift, or a
     * path outside those folders, gets the 404 that Capacitor's own handler returns.
     */
    @Test
    public void modelAndGiftAssetsAreServedWithTheirMimeAndCacheHeaders() {
        String[][] served = {{"/models/mediapipe/a.wasm", "application/wasm"}, {"/models/mediapipe/b.mjs", "text/javascript"},
            {"/gifts/ar/c.png", "image/png"}, {"/gifts/ar/d.webp", "image/webp"}, {"/gifts/ar/e.glb", "application/octet-stream"}};
        for (String[] s : served) {
            WebResourceResponse r = request("https://localhost" + s[0]);
            assertEquals(s[1], r.getMimeType());
            assertEquals(200, r.getStatusCode());
            assertEquals("*", r.getResponseHeaders().get("Access-Control-Allow-Origin"));
            assertEquals("public, max-age=31536000, immutable", r.getResponseHeaders().get("Cache-Control"));
        }
        for (String other : new String[] {"https://localhost/gifts/ar/missing.png", "https://localhost/sfx/pop.mp3"}) {
            assertEquals("Capacitor's own answer", 404, request(other).getStatusCode());
        }
    }

    @Test
    public void backAsksThePageThenHistoryThenDoublePressExits() {
        // The history reports it can go back, yet the page's answer decides. "handled" does
        // nothing, and "NO_HANDLER" on a non-home route goes back once, with no toast.
        Shadows.shadowOf(webView).setCanGoBack(true);
        webView.loadUrl("https://localhost/profile/ada");
        for (String answer : new String[] {"\"handled\"", "\"NO_HANDLER\""}) {
            activity.getOnBackPressedDispatcher().onBackPressed();
            App.script(activity, "vidoHandleHardwareBack").getValue().onReceiveValue(answer);
        }
        assertEquals(1, Shadows.shadowOf(webView).getGoBackInvocations());
        assertEquals(0, ShadowToast.shownToastCount());

        // All three URLs count as the home shell, including a dev-server index with a hash route.
        // The first press after an error answer only shows the toast. Each later press finishes,
        // and none of them goes back in history.
        String[] homes = {"https://localhost", "https://localhost/", "http://10.0.2.2:8080/index.html#/feed"};
        // This local array hides the answer log field.
        String[] answers = {"\"ERR\"", "\"\"", "\"NO_HANDLER\""};
        for (int i = 0; i < homes.length; i++) {
            webView.loadUrl(homes[i]);
            activity.getOnBackPressedDispatcher().onBackPressed();
            App.script(activity, "vidoHandleHardwareBack").getValue().onReceiveValue(answers[i]);
            assertEquals(i > 0, activity.isFinishing());
        }
        assertEquals("the home shell has no history to go back to", 1, Shadows.shadowOf(webView).getGoBackInvocations());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void pageMayExitAtOnce() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        // A "double_press_exit" answer finishes the activity on the first press.
        App.script(activity, "vidoHandleHardwareBack").getValue().onReceiveValue("\"double_press_exit\"");
        assertTrue(activity.isFinishing());
    }
}
