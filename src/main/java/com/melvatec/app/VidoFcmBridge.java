/*
 * Lets page JavaScript check for and set up Firebase at run time entirely through reflection, so
 * these methods also work when Firebase classes are absent, in which case any throwable yields
 * false. isFirebaseReady accepts an already initialized app, or initializes the default one when a
 * google_app_id string resource exists. initFirebaseDynamically tries that path first, then builds
 * FirebaseOptions from a JSON config supplied by the page and initializes with them.
 */
package com.melvatec.app;

import android.content.Context;
import android.content.res.Resources;
import android.webkit.JavascriptInterface;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONObject;

public class VidoFcmBridge {

    private final MainActivity activity;

    public VidoFcmBridge(MainActivity a) {
        activity = a;
    }

    @JavascriptInterface
    public boolean isFirebaseReady() {
        try {
            Context ctx = activity.getApplicationContext();
            Class<?> firebaseAppClass = Class.forName("com.google.firebase.FirebaseApp");

            Method getApps = firebaseAppClass.getMethod("getApps", Context.class);
            Object list = getApps.invoke(null, ctx);
            // getApps returns every initialized FirebaseApp, so a non-empty list means some app
            // already exists.
            if (list instanceof List && !((List<?>) list).isEmpty()) {
                return true;
            }

            Resources res = ctx.getResources();
            // getIdentifier returns 0 when the resource is missing, which skips
            // auto-initialization; a null return from initializeApp also falls through to false.
            int appIdResId = res.getIdentifier("google_app_id", "string", ctx.getPackageName());
            if (appIdResId != 0) {
                Method initApp = firebaseAppClass.getMethod("initializeApp", Context.class);
                Object app = initApp.invoke(null, ctx);
                if (app != null) {
                    return true;
                }
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @JavascriptInterface
    public boolean initFirebaseDynamically(String jsonConfig) {
        // The resource-based path is tried first, so the JSON config is read only when no app
        // exists and none can be made from resources.
        if (isFirebaseReady()) {
            return true;
        }
        if (jsonConfig == null || jsonConfig.trim().isEmpty()) {
            return false;
        }

        try {
            JSONObject config = new JSONObject(jsonConfig);
            // optString with an empty default, plus trim, turns missing or whitespace-only values
            // into empty strings that the check below rejects.
            String appId = config.optString("googleAppId", "").trim();
            String gcmSenderId = config.optString("gcmSenderId", "").trim();
            String apiKey = config.optString("apiKey", "").trim();
            String projectId = config.optString("projectId", "").trim();
            String storageBucket = config.optString("storageBucket", "").trim();

            // App id, sender id, API key and project id are required; the storage bucket is
            // optional and is set only when non-empty.
            if (appId.isEmpty() || gcmSenderId.isEmpty() || apiKey.isEmpty() || projectId.isEmpty()) {
                return false;
            }

            Context ctx = activity.getApplicationContext();

            Class<?> optionsBuilder = Class.forName("com.google.firebase.FirebaseOptions$Builder");
            // The reflection below mirrors creating a FirebaseOptions.Builder, calling its setters
            // and then build().
            Object builder = optionsBuilder.getDeclaredConstructor().newInstance();

            optionsBuilder.getMethod("setApplicationId", String.class).invoke(builder, appId);
            optionsBuilder.getMethod("setGcmSenderId", String.class).invoke(builder, gcmSenderId);
            optionsBuilder.getMethod("setApiKey", String.class).invoke(builder, apiKey);
            optionsBuilder.getMethod("setProjectId", String.class).invoke(builder, projectId);

            if (!storageBucket.isEmpty()) {
                optionsBuilder.getMethod("setStorageBucket", String.class).invoke(builder, storageBucket);
            }

            Object firebaseOptions = optionsBuilder.getMethod("build").invoke(builder);

            Class<?> firebaseAppClass = Class.forName("com.google.firebase.FirebaseApp");
            Class<?> optionsClass = Class.forName("com.google.firebase.FirebaseOptions");
            Method initializeAppWithOptions = firebaseAppClass.getMethod("initializeApp", Context.class, optionsClass);
            // Passing no app name makes this initialize the default app.
            Object app = initializeAppWithOptions.invoke(null, ctx, firebaseOptions);

            // A null result still counts as success if a fresh readiness check finds an app.
            return app != null || isFirebaseReady();
        } catch (Throwable err) {
            return false;
        }
    }

    @JavascriptInterface
    public String getPackageName() {
        return activity.getPackageName();
    }
}
