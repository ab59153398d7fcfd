package com.melvatec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import com.getcapacitor.TestHost;
import com.google.android.gms.auth.api.signin.SignInAnswer;
import com.google.android.gms.common.api.Status;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * The scheme and host accepted as the OAuth return. Other hosts, and https URLs, are ignored
     * by the activity.
     */
    private static final String CALLBACK = "melvatec://auth-callback?code=abc&state=s1";

    /**
     * Waits until a started-for-result intent is queued, removes it, and checks the sign-in
     * request code of 9001.
     */
    private static ShadowActivity.IntentForResult awaitSignInIntent(MainActivity activity) {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        App.await(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(9001, started.requestCode);
        return started;
    }

    /**
     * Takes the next started intent and checks that it is a VIEW intent carrying the Custom Tabs
     * session extra, which marks a Custom Tab launch.
     */
    private static Intent awaitCustomTab(MainActivity activity) {
        Intent tab = App.nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        return tab;
    }

    @Test
    public void nativeSignInDeliversTheIdTokenToThePage() throws Exception {
        MainActivity activity = App.launch(App.launcher()).get();
        TestHost.pageLoaded(activity.getBridge());
        App.<VidoNativeAuthBridge>js(activity, "VidoNativeAuth").signInWithGoogle("web-client.apps.googleusercontent.com");
        ShadowActivity.IntentForResult signIn = awaitSignInIntent(activity);
        Shadows.shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, SignInAnswer.account("id-token-1"));
        // The page is already loaded, so the token is passed to the page as soon as the result is
        // handled.
        App.await(() -> App.script(activity, "onVidoNativeGoogleToken(") != null);
        assertEquals("id-token-1", App.argument(activity, "window.onVidoNativeGoogleToken"));
    }

    @Test
    public void openGoogleAuthRoutesAndSignInResultsMapToErrorCodes() throws Exception {
        ActivityController<MainActivity> controller = App.launch(App.launcher());
        MainActivity activity = controller.get();
        VidoAndroidBridge notify = App.js(activity, "VidoAndroidNotify");

        // The app's own auth endpoint, an empty string and null all start native sign-in. Only an
        // outside URL, at the end, opens a Custom Tab.
        notify.openGoogleAuth("https://melvatec.example/api/auth/google?next=/");
        ShadowActivity.IntentForResult signIn = awaitSignInIntent(activity);
        Shadows.shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, SignInAnswer.account("early-token"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The token came back before the page loaded, so the script call waits for pageLoaded.
        assertNull("held until the page loads", App.script(activity, "onVidoNativeGoogleToken("));
        TestHost.pageLoaded(activity.getBridge());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("early-token", App.argument(activity, "window.onVidoNativeGoogleToken"));

        notify.openGoogleAuth("");
        signIn = awaitSignInIntent(activity);
        // A blank token becomes error code 10 with reason id_token_empty.
        Shadows.shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, SignInAnswer.account(" "));
        ShadowLooper.idleMainLooper();
        assertTrue(App.script(activity, "onVidoNativeGoogleError(").getKey().contains("(10,\"id_token_empty\")"));

        notify.openGoogleAuth(null);
        signIn = awaitSignInIntent(activity);
        // A cancelled result passes the status code from the extra, here 12501, through to the
        // page.
        Shadows.shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED,
            new Intent().putExtra("googleSignInStatus", new Status(12501)));
        ShadowLooper.idleMainLooper();
        assertTrue(App.script(activity, "onVidoNativeGoogleError(").getKey().contains("(12501,"));

        notify.openGoogleAuth("https://accounts.example.com/o/oauth2/auth?client_id=x");
        assertEquals(Uri.parse("https://accounts.example.com/o/oauth2/auth?client_id=x"), awaitCustomTab(activity).getData());
    }

    @Test
    public void browserOAuthOpensACustomTabAndHandsTheCallbackToThePage() {
        ActivityController<MainActivity> controller = App.launch(App.launcher());
        MainActivity activity = controller.get();
        // Surrounding spaces are trimmed from the URL. The tab toolbar uses the same 0xFF0B0812
        // that the bars fall back to.
        App.<VidoNativeAuthBridge>js(activity, "VidoNativeAuth").openFallbackGoogleOAuth(" https://accounts.example.com/o/oauth2/auth ");
        Intent tab = awaitCustomTab(activity);
        assertEquals(Uri.parse("https://accounts.example.com/o/oauth2/auth"), tab.getData());
        assertEquals(0xFF0B0812, tab.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));

        TestHost.pageLoaded(activity.getBridge());
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(CALLBACK));
        controller.newIntent(back);
        // The activity clears the intent's data, so the same callback cannot be handled twice.
        assertNull("captured once", back.getData());
        App.await(() -> App.script(activity, "vidoHandleNativeGoogleCallback(") != null);
        String handler = "window.vidoHandleNativeGoogleCallback";
        // A "WAIT" reply makes the activity call the handler again after about 400 ms. A "HANDLED"
        // reply stops the retries and drops the callback. Clearing the recorded scripts between
        // replies means each lookup sees only new calls.
        App.script(activity, handler).getValue().onReceiveValue("\"WAIT\"");
        App.scripts(activity).clear();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        App.script(activity, handler).getValue().onReceiveValue("\"HANDLED\"");
        App.scripts(activity).clear();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull("kept until handled, then dropped", App.script(activity, handler));

        // A different host and an https URL are not callbacks. Neither reaches the handler, and
        // the non-callback intent keeps its data.
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("melvatec://auth-other?code=abc"));
        controller.newIntent(other);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://auth-callback/?code=abc")));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(App.script(activity, handler));
        assertEquals("melvatec://auth-other?code=abc", other.getDataString());
    }

    @Test
    public void authCallbackAtLaunchReachesThePageOnceLoaded() throws Exception {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse(CALLBACK)).addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest must route a BROWSABLE VIEW of the callback to MainActivity as singleTask,
        // so a returning browser reuses the running activity.
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0).activityInfo;
        assertEquals(MainActivity.class.getName(), target.name);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.launchMode);
        launch.setClassName(target.packageName, target.name);
        MainActivity activity = App.launch(launch).get();
        TestHost.pageLoaded(activity.getBridge());
        ShadowLooper.idleMainLooper();
        assertEquals(CALLBACK, App.argument(activity, "window.vidoHandleNativeGoogleCallback"));
    }
}
