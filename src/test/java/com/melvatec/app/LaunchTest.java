/*
 * Launches the app with the launcher intent and checks what a first start leaves behind: the
 * window painted in one colour, five page interfaces registered on the WebView, Capacitor's
 * clients installed, the WebView cache cleared, and the splash overlay taken down by its timer
 * without any page load. It also checks that the notification service was started. A second launch
 * in the same test shares the app's stored state, so it checks that the cache clear is not
 * repeated.
 */
package com.melvatec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;

import com.getcapacitor.BridgeWebViewClient;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchPaintsObsidianRegistersBridgesAndShowsOverlayUntilTimeout() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before launch, so the whole start-up runs with notification
        // permission already held.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = App.launch(App.launcher()).get();
        int obsidian = 0xFF0B0812;

        Window window = activity.getWindow();
        assertEquals(obsidian, window.getStatusBarColor());
        assertEquals(obsidian, window.getNavigationBarColor());
        assertEquals(obsidian, ((ColorDrawable) window.getDecorView().getBackground()).getColor());

        WebView webView = activity.getBridge().getWebView();
        ShadowWebView shadow = Shadows.shadowOf(webView);
        for (String name : new String[] {"VidoAndroidNotify", "VidoNativeAuth", "VidoShareBridge", "VidoFcmNative", "VidoGiftNativeAudio"}) {
            assertNotNull(name, shadow.getJavascriptInterface(name));
        }
        assertTrue(shadow.getWebViewClient() instanceof BridgeWebViewClient);
        assertNotNull(shadow.getWebChromeClient());
        assertTrue(shadow.wasClearCacheCalled());

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The overlay is taken to be the last child of the content view, so it must be added after
        // the web layout; its first child is the splash image.
        ViewGroup overlay = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        assertEquals(R.drawable.splash, Shadows.shadowOf(((ImageView) overlay.getChildAt(0)).getDrawable()).getCreatedFromResId());
        // Advancing the main looper's clock by 2.5 seconds fires the overlay's timer, because no
        // page load is ever reported here.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertNull(overlay.getParent());

        Intent service = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(VidoBackgroundNotifyService.class.getName(), service.getComponent().getClassName());
        // The second launch reads the marker that the first one stored, so its WebView must not
        // see a cache clear.
        WebView again = App.launch(App.launcher()).get().getBridge().getWebView();
        assertFalse("the cache is cleared once per version code", Shadows.shadowOf(again).wasClearCacheCalled());
    }
}
