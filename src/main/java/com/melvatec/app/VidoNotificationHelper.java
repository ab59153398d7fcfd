/*
 * Posts the app's local notifications and keeps the state they depend on in one private
 * SharedPreferences file: the user's identity, per-category switches, a device id, a pull cursor
 * and a rolling list of seen notification ids. saveUserAndPrefsJson fills that state from a JSON
 * string. pollServerOnce reads it, fetches notifications newer than the cursor over HTTP and hands
 * each item to showHighPriorityAlert. showHighPriorityAlert checks permission, the category switch
 * and the seen id before posting, and cancelNotificationByTag rebuilds the same tag-derived id to
 * remove a notification. Platform and network failures are caught and discarded, so they end
 * silently.
 */
package com.melvatec.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Android yerel bildirim katmanı.
 * - Bildirim kanallarını ve kullanıcı tercihlerini yönetir.
 * - Bildirimler yüksek önemli kanala yazılır.
 * - Sunucudan yeni bildirimleri çeker.
 */
public final class VidoNotificationHelper {

    /**
     * Channel settings are stored by the system under these ids; once a channel exists, changing
     * its sound, vibration or importance in ensureChannels has no effect unless the id changes.
     */
    public static final String CHANNEL_HIGH_PRIORITY_ID = "melvatec_high_priority";
    public static final String CHANNEL_ALERTS_ID = "melvatec_alerts";
    /**
     * Every method here reads and writes this one file; getPrefs opens it through the application
     * context, so any caller context reaches the same file.
     */
    public static final String PREFS_NAME = "vido_native_notify_prefs";
    public static final String EXTRA_NOTIF_URL = "extra_vido_notif_url";
    public static final String EXTRA_NOTIF_JSON = "extra_vido_notif_json";

    private static final String PULL_API_URL = "https://social-app.example/api/social/notifications/pull";

    private VidoNotificationHelper() {}

    /**
     * Does nothing below API 26, where channels do not exist. Repeated calls are harmless because
     * creating a channel with an existing id keeps the user's settings, which is why
     * showHighPriorityAlert can call it before every post.
     */
    public static void ensureChannels(Context context) {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            AudioAttributes audioAttrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            NotificationChannel high = new NotificationChannel(
                    CHANNEL_HIGH_PRIORITY_ID,
                    "Melvatec Anlık Bildirimler",
                    NotificationManager.IMPORTANCE_HIGH
            );
            high.setDescription("Mesaj, Görüntülü Çağrı, Hediye, Beğeni, Yorum ve Takip yüksek öncelikli kilit ekranı bildirimleri");
            high.enableLights(true);
            high.setLightColor(Color.parseColor("#FE2C55"));
            high.enableVibration(true);
            // Millisecond pattern that starts with a delay: no delay, 250 ms on, 120 ms off, 250
            // ms on.
            high.setVibrationPattern(new long[]{0, 250, 120, 250});
            high.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            high.setShowBadge(true);
            high.setSound(soundUri, audioAttrs);
            nm.createNotificationChannel(high);

            NotificationChannel alerts = new NotificationChannel(
                    CHANNEL_ALERTS_ID,
                    "Melvatec Bildirimleri",
                    NotificationManager.IMPORTANCE_HIGH
            );
            alerts.setDescription("Mesaj, Özel Teklif, Beğeni, Yorum, Hediye, Takip ve Canlı Yayın bildirimleri");
            alerts.enableLights(true);
            alerts.setLightColor(Color.parseColor("#EC4899"));
            alerts.enableVibration(true);
            alerts.setVibrationPattern(new long[]{0, 200, 100, 200});
            alerts.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            alerts.setShowBadge(true);
            alerts.setSound(soundUri, audioAttrs);
            nm.createNotificationChannel(alerts);
        } catch (Exception ignored) {}
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored id or creates "and_" plus the first 16 hex digits of a dash-free random
     * UUID, 20 characters in all. apply() updates the in-memory preferences at once, so a second
     * call in the same process gets the same id before the disk write finishes.
     */
    public static String ensureDeviceId(SharedPreferences prefs) {
        String id = prefs.getString("device_id", "");
        if (id != null && !id.isEmpty()) return id;
        id = "and_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        prefs.edit().putString("device_id", id).apply();
        return id;
    }

    /**
     * On Android 13 and later both the runtime POST_NOTIFICATIONS grant and the app-level switch
     * must hold; earlier versions only have the switch. A null context gives false, but an
     * exception from the checks gives true.
     */
    public static boolean hasPostNotificationsPermission(Context context) {
        if (context == null) return false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED
                        && NotificationManagerCompat.from(context).areNotificationsEnabled();
            }
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * A missing key or a null context counts as enabled, the same default isCategoryAllowed and
     * pollServerOnce use.
     */
    public static boolean isUserMasterEnabled(Context context) {
        if (context == null) return true;
        return getPrefs(context).getBoolean("pref_enabled", true);
    }

    public static void setUserMasterEnabled(Context context, boolean enabled) {
        if (context == null) return;
        getPrefs(context).edit().putBoolean("pref_enabled", enabled).apply();
    }

    /**
     * Blank or unparsable input changes nothing, because parsing happens before any edit and a
     * JSON error is caught.
     */
    public static void saveUserAndPrefsJson(Context context, String userJson) {
        if (context == null || userJson == null || userJson.trim().isEmpty()) return;
        try {
            JSONObject root = new JSONObject(userJson);
            SharedPreferences prefs = getPrefs(context);
            SharedPreferences.Editor ed = prefs.edit();

            // The device id is written through its own editor, so it exists as soon as a user is
            // saved.
            ensureDeviceId(prefs);

            String userId = root.optString("userId", "").trim();
            // Leading at-signs are removed before trimming, so "@@ali" is stored as "ali".
            String username = root.optString("username", "").replaceFirst("^@+", "").trim();
            String email = root.optString("email", "").trim();
            String lang = root.optString("appLang", "").trim();

            // Empty fields are skipped rather than written, so a partial JSON keeps earlier
            // values; these keys are never cleared here.
            if (!userId.isEmpty()) ed.putString("user_id", userId);
            if (!username.isEmpty()) ed.putString("username", username);
            if (!email.isEmpty()) ed.putString("email", email);
            if (!lang.isEmpty()) ed.putString("app_lang", lang);

            // Without a prefs object the stored switches stay as they are; with one, each missing
            // flag is reset to true.
            JSONObject prefsObj = root.optJSONObject("prefs");
            if (prefsObj != null) {
                ed.putBoolean("pref_enabled", prefsObj.optBoolean("enabled", true));
                ed.putBoolean("pref_messages", prefsObj.optBoolean("messages", true));
                ed.putBoolean("pref_offers", prefsObj.optBoolean("offers", true));
                ed.putBoolean("pref_likes_comments", prefsObj.optBoolean("likesComments", true));
                ed.putBoolean("pref_gifts_follows", prefsObj.optBoolean("giftsFollows", true));
            }

            // The cursor is seeded 90 seconds in the past only when none is stored; a cursor
            // already moved by pollServerOnce is kept.
            if (prefs.getLong("last_pull_cursor_ms", 0) <= 0) {
                ed.putLong("last_pull_cursor_ms", System.currentTimeMillis() - 90_000L);
            }
            ed.apply();
        } catch (Exception ignored) {}
    }

    /**
     * The master switch is checked first, then the first matching group wins, in the order
     * messages, offers, likes and comments, gifts and follows; a group matches on either category
     * or type. Example: type call_invite with category messages uses pref_messages, because that
     * test runs first. Items matching no group are allowed, and null arguments count as empty.
     */
    public static boolean isCategoryAllowed(SharedPreferences prefs, String type, String category) {
        if (!prefs.getBoolean("pref_enabled", true)) return false;
        String cat = category == null ? "" : category.trim();
        String t = type == null ? "" : type.trim();

        if ("messages".equals(cat) || "dm".equals(t)) return prefs.getBoolean("pref_messages", true);
        if ("offers".equals(cat) || "offer_new".equals(t) || "offer_accepted".equals(t)
                || "offer_rejected".equals(t) || "private_video_offer".equals(t)
                || "call_invite".equals(t)) {
            return prefs.getBoolean("pref_offers", true);
        }
        if ("likesComments".equals(cat) || "video_like".equals(t) || "video_comment".equals(t)) {
            return prefs.getBoolean("pref_likes_comments", true);
        }
        if ("giftsFollows".equals(cat) || "gift".equals(t) || "follow".equals(t)
                || "live_invite".equals(t)) {
            return prefs.getBoolean("pref_gifts_follows", true);
        }
        return true;
    }

    /**
     * Seen ids are kept as one string such as |a|b|c|, and each id is matched with pipes around
     * it, so "ab" does not match inside |xab|. Pipes inside an id become underscores so it stays a
     * single token. Synchronized so two callers cannot read the same old string and lose an id. A
     * blank id is never recorded and always displays.
     */
    public static synchronized boolean markSeenAndShouldDisplay(SharedPreferences prefs, String id) {
        if (id == null || id.trim().isEmpty()) return true;
        String clean = id.trim().replace("|", "_");
        String token = "|" + clean + "|";
        String seen = prefs.getString("seen_ids_pipe", "|");
        if (seen != null && seen.contains(token)) return false;
        StringBuilder sb = new StringBuilder(seen == null ? "|" : seen);
        sb.append(clean).append("|");
        // Past 3600 characters, the oldest ids are cut at the first pipe in the last 2400
        // characters and a leading pipe is restored. Example: at 3610 characters the search starts
        // at 1210; if the next pipe is at 1215, characters 0 to 1215 are removed, leaving 2395.
        if (sb.length() > 3600) {
            int first = sb.indexOf("|", sb.length() - 2400);
            if (first >= 0) sb.delete(0, first + 1).insert(0, "|");
        }
        prefs.edit().putString("seen_ids_pipe", sb.toString()).apply();
        return true;
    }

    /**
     * Not reference-counted, and the 3500 ms timeout releases it without an explicit release call.
     */
    private static void acquireBriefWakeLock(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            PowerManager.WakeLock wl = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "melvatec:alert_wake");
            wl.setReferenceCounted(false);
            wl.acquire(3500L);
        } catch (Exception ignored) {}
    }

    /** Bildirimi çekmecede sesli/titreşimli gösterir */
    public static void showHighPriorityAlert(Context context, JSONObject payload) {
        // Permission and category are checked before the id is recorded as seen, so a notification
        // blocked by a switch is not marked seen and can still appear if it arrives again after
        // the switch is turned back on.
        if (context == null || payload == null) return;
        Context app = context.getApplicationContext();
        ensureChannels(app);
        if (!hasPostNotificationsPermission(app)) return;

        SharedPreferences prefs = getPrefs(app);
        String id = payload.optString("id", "").trim();
        // A payload without a type counts as a direct message and so falls under the messages
        // switch.
        String type = payload.optString("type", "dm").trim();
        String cat = payload.optString("category", "").trim();

        if (!isCategoryAllowed(prefs, type, cat)) return;
        if (!id.isEmpty() && !markSeenAndShouldDisplay(prefs, id)) return;

        String title = payload.optString("title", "Melvatec").trim();
        String body = payload.optString("body", "").trim();
        String url = payload.optString("url", "/").trim();
        // The tag falls back to the id, or to a millisecond timestamp when there is no id, and it
        // decides which earlier notification a new one replaces.
        String tag = payload.optString("tag", id.isEmpty() ? ("vido_" + System.currentTimeMillis()) : id).trim();
        if (title.isEmpty()) title = "Melvatec";

        acquireBriefWakeLock(app);

        try {
            Intent intent = new Intent(app, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(EXTRA_NOTIF_URL, url);
            intent.putExtra(EXTRA_NOTIF_JSON, payload.toString());
            // Intent equality compares data but ignores extras, so a data URI per tag keeps
            // intents for different notifications apart.
            intent.setData(Uri.parse("melvatec://notify/" + Uri.encode(tag)));

            // Deriving the request code from tag plus url separates PendingIntents, and
            // FLAG_UPDATE_CURRENT makes a matching one carry the new extras instead of stale ones.
            PendingIntent pi = PendingIntent.getActivity(
                    app,
                    Math.abs((tag + url).hashCode()),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            Bitmap large = null;
            try {
                large = BitmapFactory.decodeResource(app.getResources(), R.mipmap.ic_launcher);
            } catch (Exception ignored) {}

            boolean isCall = "offer_new".equals(type) || "private_video_offer".equals(type) || "call_invite".equals(type);
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // From API 26 on, the channel decides sound, vibration and importance; the builder's
            // sound, vibrate, priority and defaults only apply on older versions.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(app, CHANNEL_HIGH_PRIORITY_ID)
                    .setSmallIcon(R.drawable.ic_stat_melvatec)
                    .setColor(Color.parseColor("#EC4899"))
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body).setBigContentTitle(title))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(isCall ? NotificationCompat.CATEGORY_CALL : NotificationCompat.CATEGORY_MESSAGE)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setSound(sound)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS)
                    .setVibrate(new long[]{0, 200, 100, 200})
                    .setContentIntent(pi);

            if (large != null) builder.setLargeIcon(large);

            // The id is the tag's hash modulo 100000, made positive, plus 2000, so it falls
            // between 2000 and 101999. Example: hash -123456789 gives remainder -56789, absolute
            // value 56789, id 58789. A notification is keyed by tag and id together, so a repeated
            // tag replaces the earlier one.
            NotificationManagerCompat.from(app).notify(
                    tag,
                    Math.abs(tag.hashCode() % 100000) + 2000,
                    builder.build()
            );
        } catch (Exception ignored) {}
    }

    /**
     * Cancellation matches only when both tag and id are equal, so the id has to be computed
     * exactly as showHighPriorityAlert computes it.
     */
    public static void cancelNotificationByTag(Context context, String tag) {
        if (context == null || tag == null || tag.isEmpty()) return;
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(tag, Math.abs(tag.hashCode() % 100000) + 2000);
            }
        } catch (Exception ignored) {}
    }

    /** Sunucudan yeni bildirimleri bir kez çeker; uygulama ön plandaysa atlanır */
    public static void pollServerOnce(Context context, boolean appInForeground) {
        // Blocks the calling thread for up to the connect and read timeouts; the job service calls
        // it from a worker thread. It stops early in the foreground, with the master switch off,
        // without permission, or when userId, username and email are all empty.
        if (context == null || appInForeground) return;
        Context app = context.getApplicationContext();
        SharedPreferences prefs = getPrefs(app);
        if (!prefs.getBoolean("pref_enabled", true)) return;
        if (!hasPostNotificationsPermission(app)) return;

        String userId = prefs.getString("user_id", "");
        String username = prefs.getString("username", "");
        String email = prefs.getString("email", "");
        if ((userId == null || userId.isEmpty()) && (username == null || username.isEmpty())
                && (email == null || email.isEmpty())) return;

        String deviceId = ensureDeviceId(prefs);
        String lang = prefs.getString("app_lang", "tr");
        long since = prefs.getLong("last_pull_cursor_ms", 0L);
        // Same 90-second fallback as the seed in saveUserAndPrefsJson, but it is not saved here.
        if (since <= 0) since = System.currentTimeMillis() - 90_000L;

        HttpURLConnection conn = null;
        try {
            StringBuilder url = new StringBuilder(prefs.getString("pull_api_url", PULL_API_URL)).append("?mode=delta");
            url.append("&userId=").append(URLEncoder.encode(userId == null ? "" : userId, StandardCharsets.UTF_8.name()));
            url.append("&username=").append(URLEncoder.encode(username == null ? "" : username, StandardCharsets.UTF_8.name()));
            url.append("&email=").append(URLEncoder.encode(email == null ? "" : email, StandardCharsets.UTF_8.name()));
            url.append("&deviceId=").append(URLEncoder.encode(deviceId, StandardCharsets.UTF_8.name()));
            url.append("&lang=").append(URLEncoder.encode(lang == null ? "tr" : lang, StandardCharsets.UTF_8.name()));
            url.append("&since=").append(since);

            conn = (HttpURLConnection) new URL(url.toString()).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");

            // A status other than 200 leaves the cursor unchanged, so the next poll asks again
            // from the same point.
            if (conn.getResponseCode() != 200) return;

            BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) body.append(line);
            br.close();

            JSONObject resp = new JSONObject(body.toString());
            if (!resp.optBoolean("ok", false)) return;

            // The cursor moves to server time minus one second before any item is shown, so
            // consecutive requests overlap by a second; repeated items that carry an id are then
            // dropped by markSeenAndShouldDisplay. A missing serverTime falls back to the device
            // clock, and zero or below leaves the cursor alone.
            long serverTime = resp.optLong("serverTime", System.currentTimeMillis());
            if (serverTime > 0) {
                prefs.edit().putLong("last_pull_cursor_ms", serverTime - 1000L).apply();
            }

            JSONArray items = resp.optJSONArray("notifications");
            if (items == null || items.length() == 0) return;

            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                showHighPriorityAlert(app, item);
            }
        } catch (Exception ignored) {
        } finally {
            // Runs on every exit once the connection is opened, including the early returns and
            // caught errors.
            if (conn != null) {
                try { conn.disconnect(); } catch (Exception ignored) {}
            }
        }
    }
}
