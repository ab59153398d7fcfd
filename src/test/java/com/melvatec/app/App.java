package com.melvatec.app;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.ValueCallback;

import com.getcapacitor.TestHost;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

/** Launches the app as Android does and plays the page's part in its scripts. */
final class App {

    private App() {}

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        return TestHost.launch(MainActivity.class, intent);
    }

    /** The object that the page sees under this name. */
    @SuppressWarnings("unchecked")
    static <T> T js(MainActivity activity, String name) {
        return (T) Shadows.shadowOf(activity.getBridge().getWebView()).getJavascriptInterface(name);
    }

    static List<Map.Entry<String, ValueCallback<String>>> scripts(MainActivity activity) {
        return ((TestHost.ShadowPageWebView) Shadow.extract(activity.getBridge().getWebView())).scripts;
    }

    /** The newest evaluated script that holds the fragment, or null. */
    static Map.Entry<String, ValueCallback<String>> script(MainActivity activity, String fragment) {
        Map.Entry<String, ValueCallback<String>> found = null;
        for (Map.Entry<String, ValueCallback<String>> e : scripts(activity)) {
            if (e.getKey().contains(fragment)) found = e;
        }
        return found;
    }

    /** The string that the app passed, as a JavaScript literal, to the page function fn. */
    static String argument(MainActivity activity, String fn) throws Exception {
        String script = script(activity, fn + "(").getKey();
        int start = script.indexOf(fn + "(") + fn.length() + 1;
        int end = start + 1;
        while (script.charAt(end) != '"') end += script.charAt(end) == '\\' ? 2 : 1;
        return new JSONObject("{\"a\":" + script.substring(start, end + 1) + "}").getString("a");
    }

    /** The next activity that the app starts, once it has. */
    static Intent nextStarted(MainActivity activity) {
        await(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds, for work that other threads finish. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
