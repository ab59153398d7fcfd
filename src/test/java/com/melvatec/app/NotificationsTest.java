/*
 * Covers the notification side: the page interface VidoAndroidNotify for permission state, the
 * master switch and user sync, and VidoNotificationHelper for parsing the saved user, per-category
 * filtering, the seen-id record, posting and cancelling. It also covers polling from the
 * background service, the job and the boot receiver, against a node stub server started once for
 * the class. Finally it checks how notification taps and raw push extras reach the page's
 * deep-link handler. Robolectric gives each test a fresh application, so the prefs start empty
 * while the server and its URL are shared by all tests.
 */
package com.melvatec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.getcapacitor.TestHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Must equal the job id the app schedules, because pending jobs are looked up by it.
     */
    private static final int JOB_ID = 20261114;
    /**
     * Started once for the class and shared by every test; stopped in stopServer.
     */
    private static Process server;
    private static String pullUrl;

    private Application app;
    private SharedPreferences prefs;
    private ShadowNotificationManager notifications;

    /** Starts the stub pull server of stubs/ on a free loopback port. */
    @BeforeClass
    public static void startServer() throws Exception {
        // Two items for the user id that backgroundWithUser syncs: p1 without a tag and p2 with
        // the tag like_9.
        File items = File.createTempFile("notifications", ".json");
        items.deleteOnExit();
        Files.write(items.toPath(), ("{\"ada\":[{\"id\":\"p1\",\"type\":\"gift\",\"title\":\"Gift\",\"body\":\"A rose\",\"url\":\"/gifts\"},"
            + "{\"id\":\"p2\",\"type\":\"video_like\",\"title\":\"Like\",\"body\":\"Liked\",\"url\":\"/v/9\",\"tag\":\"like_9\"}]}")
            .getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the stub pick a free port; node must be on the path and the working
        // directory must hold stubs/.
        server = new ProcessBuilder("node", "stubs/notify-pull-server.js", items.getPath(), "0").start();
        // The first line the stub prints, "listening on " and the port, is read to learn which
        // port it chose.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
        pullUrl = "http://127.0.0.1:" + line.replace("listening on ", "").trim() + "/api/social/notifications/pull";
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Taken from the helper, so the test reads and writes the same preferences file the app
        // uses.
        prefs = VidoNotificationHelper.getPrefs(app);
        notifications = Shadows.shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
    }

    private void grant() {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private JobScheduler jobs() {
        return app.getSystemService(JobScheduler.class);
    }

    /** A user synced through the page, the permission granted, the app in the background. */
    private ActivityController<MainActivity> backgroundWithUser(String pullApiUrl) {
        grant();
        ActivityController<MainActivity> controller = App.launch(App.launcher());
        VidoAndroidBridge bridge = App.js(controller.get(), "VidoAndroidNotify");
        bridge.syncUserAndPrefs("{\"userId\":\"ada\",\"username\":\"@ada\",\"appLang\":\"en\"}");
        // apply updates the in-memory preferences at once, so the app sees the URL without waiting
        // for the disk write.
        prefs.edit().putString("pull_api_url", pullApiUrl).apply();
        // Pausing sends the app to the background, which schedules the poll job, as a later test
        // asserts.
        controller.pause();
        return controller;
    }

    @Test
    public void settingsBridgeReportsStateAndStoresSwitchAndUser() {
        MainActivity activity = App.launch(App.launcher()).get();
        VidoAndroidBridge bridge = App.js(activity, "VidoAndroidNotify");
        // Before the grant the state is "prompt", and it is "prompt" again while the system has
        // notifications disabled; the user's own switch turned off gives "disabled".
        assertEquals("prompt", bridge.getPermissionState());
        grant();
        assertTrue(bridge.hasPermission());
        assertEquals("granted", bridge.getPermissionState());
        notifications.setNotificationsEnabled(false);
        assertEquals("prompt", bridge.getPermissionState());
        notifications.setNotificationsEnabled(true);

        bridge.setNotificationsEnabled(false);
        assertFalse(bridge.isEnabled());
        assertEquals("disabled", bridge.getPermissionState());
        // Turning the switch off starts no service; turning it on starts the background service
        // and schedules the job.
        assertNull(Shadows.shadowOf(app).getNextStartedService());
        bridge.setNotificationsEnabled(true);
        assertTrue(prefs.getBoolean("pref_enabled", false));
        assertEquals(VidoBackgroundNotifyService.class.getName(), Shadows.shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(jobs().getPendingJob(JOB_ID));

        long before = System.currentTimeMillis();
        // The username has its leading '@' characters stripped, and the prefs object sets each
        // category toggle.
        bridge.syncUserAndPrefs("{\"userId\":\"u7\",\"username\":\"@@bob\",\"email\":\"bob@example.org\",\"appLang\":\"en\","
            + "\"prefs\":{\"enabled\":true,\"messages\":false,\"offers\":true,\"likesComments\":false,\"giftsFollows\":true}}");
        assertEquals("u7", prefs.getString("user_id", ""));
        assertEquals("bob", prefs.getString("username", ""));
        assertEquals("bob@example.org", prefs.getString("email", ""));
        assertEquals("en", prefs.getString("app_lang", ""));
        assertFalse(prefs.getBoolean("pref_messages", true));
        assertFalse(prefs.getBoolean("pref_likes_comments", true));
        // A device id of the form and_ plus 16 hex digits is generated when none is stored.
        assertTrue(prefs.getString("device_id", "").matches("and_[0-9a-f]{16}"));
        long cursor = prefs.getLong("last_pull_cursor_ms", 0);
        // The cursor is seeded 90 seconds before the sync, so it must fall between the start time
        // and the current time, each minus 90,000 ms.
        assertTrue(cursor >= before - 90_000L && cursor <= System.currentTimeMillis() - 90_000L);
    }

    @Test
    public void savedUserAndPrefsKeepStoredValuesWhereTheJsonIsSilentOrBad() {
        prefs.edit().putString("user_id", "u1").putBoolean("pref_offers", false).putLong("last_pull_cursor_ms", 42L).apply();
        // Null, blank, malformed and array input all leave the stored user alone, and no device id
        // is created.
        for (String bad : new String[] {null, " ", "{not json", "[1]"}) {
            VidoNotificationHelper.saveUserAndPrefsJson(app, bad);
        }
        assertEquals("u1", prefs.getString("user_id", ""));
        assertEquals("", prefs.getString("device_id", ""));

        // A blank userId does not replace the stored one, and without a prefs object the toggles
        // and the cursor of 42 stay as they were.
        VidoNotificationHelper.saveUserAndPrefsJson(app, "{\"userId\":\"  \",\"email\":\"a@b.c\"}");
        assertEquals("u1", prefs.getString("user_id", ""));
        assertFalse("no prefs object keeps the toggles", prefs.getBoolean("pref_offers", true));
        assertEquals(42L, prefs.getLong("last_pull_cursor_ms", 0));

        VidoNotificationHelper.saveUserAndPrefsJson(app, "{\"prefs\":{\"messages\":false}}");
        // Once a prefs object is present, a toggle it omits goes back to true.
        assertTrue("a toggle the prefs object omits is reset", prefs.getBoolean("pref_offers", false));
        assertFalse(prefs.getBoolean("pref_messages", true));
    }

    @Test
    public void requestPermissionPromptsThenRefreshesOrOpensSettings() {
        ActivityController<MainActivity> controller = App.launch(App.launcher());
        MainActivity activity = controller.get();
        TestHost.pageLoaded(activity.getBridge());
        VidoAndroidBridge bridge = App.js(activity, "VidoAndroidNotify");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The channels are deleted so that their re-creation after the grant can be observed.
        nm.deleteNotificationChannel(VidoNotificationHelper.CHANNEL_HIGH_PRIORITY_ID);
        nm.deleteNotificationChannel(VidoNotificationHelper.CHANNEL_ALERTS_ID);
        // Cleared so that the refreshBadgeUI script found later can only come from the grant.
        App.scripts(activity).clear();

        // The request may be posted from the bridge to the activity, so the test waits until the
        // shadow records it.
        bridge.requestPermission();
        App.await(() -> Shadows.shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        grant();
        // Robolectric does not answer permission requests, so the result is delivered by hand
        // after granting.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED});
        App.await(() -> App.script(activity, "refreshBadgeUI") != null);
        assertNotNull(nm.getNotificationChannel(VidoNotificationHelper.CHANNEL_HIGH_PRIORITY_ID));
        assertNotNull(nm.getNotificationChannel(VidoNotificationHelper.CHANNEL_ALERTS_ID));
        assertEquals(VidoBackgroundNotifyService.class.getName(), Shadows.shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Once the system has notifications disabled, the request opens the app's notification
        // settings for this package instead of prompting.
        notifications.setNotificationsEnabled(false);
        bridge.requestPermission();
        App.await(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        Intent settings = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.melvatec.app", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void showNotificationPostsOnceOnTheHighPriorityChannelAndCancelRemovesIt() throws Exception {
        grant();
        MainActivity activity = App.launch(App.launcher()).get();
        VidoAndroidBridge bridge = App.js(activity, "VidoAndroidNotify");
        String json = "{\"id\":\"n1\",\"type\":\"dm\",\"title\":\"Ada\",\"body\":\"Hello\",\"url\":\"/inbox/ada\",\"tag\":\"dm_ada\"}";
        // The repeated id posts once, and blank or broken JSON is ignored, so one notification
        // remains.
        bridge.showNotification(json);
        bridge.showNotification(json);
        bridge.showNotification(" ");
        bridge.showNotification("{broken");
        assertEquals(1, notifications.size());
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals(VidoNotificationHelper.CHANNEL_HIGH_PRIORITY_ID, n.getChannelId());
        assertEquals("Ada", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap intent targets MainActivity and carries both the URL and the full notification
        // JSON.
        Intent tap = Shadows.shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("/inbox/ada", tap.getStringExtra(VidoNotificationHelper.EXTRA_NOTIF_URL));
        assertEquals("n1", new JSONObject(tap.getStringExtra(VidoNotificationHelper.EXTRA_NOTIF_JSON)).getString("id"));

        VidoNotificationHelper.getPrefs(app).edit().putBoolean("pref_messages", false).apply();
        // An item whose category is messages is dropped while that toggle is off.
        bridge.showNotification("{\"id\":\"n2\",\"category\":\"messages\",\"title\":\"Muted\"}");
        assertEquals(1, notifications.size());

        // Cancelling by the tag dm_ada removes the notification posted under that tag.
        bridge.cancelNotification("dm_ada");
        assertEquals(0, notifications.size());
    }

    @Test
    public void categoriesFollowTheirTogglesAndTheMasterSwitch() {
        prefs.edit().putBoolean("pref_messages", false).putBoolean("pref_offers", true)
            .putBoolean("pref_likes_comments", false).putBoolean("pref_gifts_follows", false).apply();
        // With messages, likes and comments, and gifts and follows off and offers on, each kind is
        // allowed or blocked as asserted; an explicit category is judged before the type.
        assertFalse(VidoNotificationHelper.isCategoryAllowed(prefs, "dm", ""));
        assertFalse("the category wins over the type", VidoNotificationHelper.isCategoryAllowed(prefs, "offer_new", "messages"));
        assertTrue(VidoNotificationHelper.isCategoryAllowed(prefs, "call_invite", null));
        assertFalse(VidoNotificationHelper.isCategoryAllowed(prefs, "video_comment", ""));
        assertFalse(VidoNotificationHelper.isCategoryAllowed(prefs, "live_invite", ""));
        assertFalse(VidoNotificationHelper.isCategoryAllowed(prefs, "", "giftsFollows"));
        assertTrue("unknown kinds pass", VidoNotificationHelper.isCategoryAllowed(prefs, "system", "news"));
        // The master switch blocks even kinds that no toggle covers.
        prefs.edit().putBoolean("pref_enabled", false).apply();
        assertFalse(VidoNotificationHelper.isCategoryAllowed(prefs, "system", "news"));
    }

    @Test
    public void seenIdsDedupeWholeEntriesAndTrimToTheNewest() {
        // Ids are stored between pipes, so "12" does not match inside "123", while " 12 " is
        // trimmed and then matches "12".
        assertTrue(VidoNotificationHelper.markSeenAndShouldDisplay(prefs, "123"));
        assertTrue("no match inside a longer id", VidoNotificationHelper.markSeenAndShouldDisplay(prefs, "12"));
        assertFalse(VidoNotificationHelper.markSeenAndShouldDisplay(prefs, " 12 "));
        // A pipe inside an id is stored as an underscore, so "a_b" then counts as seen.
        assertTrue(VidoNotificationHelper.markSeenAndShouldDisplay(prefs, "a|b"));
        assertFalse(VidoNotificationHelper.markSeenAndShouldDisplay(prefs, "a_b"));
        // 600 entries of 8 characters would need 4,801, which is over the 3,600-character cap, so
        // the oldest are dropped and "123" is forgotten.
        for (int i = 0; i < 600; i++) {
            VidoNotificationHelper.markSeenAndShouldDisplay(prefs, String.format("id-%04d", i));
        }
        String seen = prefs.getString("seen_ids_pipe", "");
        assertTrue(seen.length() <= 3600 && seen.startsWith("|id-") && seen.endsWith("|id-0599|"));
        assertTrue("old ids are forgotten", VidoNotificationHelper.markSeenAndShouldDisplay(prefs, "123"));
        assertFalse(VidoNotificationHelper.markSeenAndShouldDisplay(prefs, "id-0599"));
    }

    @Test
    public void backgroundServicePollsTheServerAndPostsEachItem() {
        backgroundWithUser(pullUrl);
        long seeded = prefs.getLong("last_pull_cursor_ms", 0);
        // Creating the service starts polling; the test waits for the two stub items to be posted.
        ServiceController<VidoBackgroundNotifyService> service = Robolectric.buildService(VidoBackgroundNotifyService.class).create();
        App.await(() -> notifications.size() == 2);
        service.destroy();
        // Each item is posted under its tag, or its id when it has none, with the number
        // abs(key.hashCode() % 100000) + 2000.
        assertEquals("Gift", notifications.getNotification("p1", Math.abs("p1".hashCode() % 100000) + 2000).extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(notifications.getNotification("like_9", Math.abs("like_9".hashCode() % 100000) + 2000));
        // A successful poll moves the cursor past its seeded value.
        assertTrue(prefs.getLong("last_pull_cursor_ms", 0) > seeded);
        assertNotNull("destroy hands polling to the job", jobs().getPendingJob(JOB_ID));
    }

    @Test
    public void jobPollsAndSchedulesTheNextWhileBootAndPauseScheduleIt() {
        backgroundWithUser(pullUrl);
        assertNotNull("onPause schedules the job", jobs().getPendingJob(JOB_ID));
        // Cleared so that the pending job found afterwards must come from the job's own
        // rescheduling.
        jobs().cancelAll();
        VidoNotifyJobService job = Robolectric.buildService(VidoNotifyJobService.class).create().get();
        // true means the work goes on in the background; the shadow marks the job finished once
        // jobFinished is called.
        assertTrue(job.onStartJob(null));
        ShadowJobService shadow = Shadows.shadowOf(job);
        App.await(shadow::getIsJobFinished);
        assertEquals(2, notifications.size());
        assertNotNull(jobs().getPendingJob(JOB_ID));

        jobs().cancelAll();
        // The boot broadcast schedules the job again after the jobs were cleared.
        new VidoBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(jobs().getPendingJob(JOB_ID));
    }

    @Test
    public void pollSkipsAndKeepsTheCursorWhenItMayNotOrCannotFetch() {
        // Each poll below is skipped or fails: a URL other than the stub's pull path, an
        // unreachable port, the call with true, the master switch off, and no stored user. The
        // cursor and the posted notifications must stay unchanged.
        backgroundWithUser(pullUrl + "/missing");
        long cursor = prefs.getLong("last_pull_cursor_ms", 0);
        VidoNotificationHelper.pollServerOnce(app, false);
        prefs.edit().putString("pull_api_url", "http://127.0.0.1:1/api/social/notifications/pull").apply();
        VidoNotificationHelper.pollServerOnce(app, false);
        prefs.edit().putString("pull_api_url", pullUrl).apply();
        VidoNotificationHelper.pollServerOnce(app, true);
        VidoNotificationHelper.setUserMasterEnabled(app, false);
        VidoNotificationHelper.pollServerOnce(app, false);
        VidoNotificationHelper.setUserMasterEnabled(app, true);
        prefs.edit().remove("user_id").remove("username").apply();
        VidoNotificationHelper.pollServerOnce(app, false);
        assertEquals(cursor, prefs.getLong("last_pull_cursor_ms", 0));
        assertEquals(0, notifications.size());
    }

    @Test
    public void notificationTapAndRawPushExtrasReachThePageDeepLinkOnce() throws Exception {
        grant();
        ActivityController<MainActivity> first = App.launch(App.launcher());
        // The first launch posts a notification, so its saved tap intent can start a second
        // activity as a real tap would.
        App.<VidoAndroidBridge>js(first.get(), "VidoAndroidNotify").showNotification("{\"id\":\"n9\",\"title\":\"Hi\",\"url\":\"/v/9\"}");
        Intent tap = Shadows.shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
        String json = tap.getStringExtra(VidoNotificationHelper.EXTRA_NOTIF_JSON);

        ActivityController<MainActivity> controller = App.launch(tap);
        MainActivity activity = controller.get();
        TestHost.pageLoaded(activity.getBridge());
        App.await(() -> App.script(activity, "handleNativeDeepLink(") != null);
        // The notification JSON reaches handleNativeDeepLink unchanged, and the extra is removed
        // from the intent, so it is delivered once.
        assertEquals(json, App.argument(activity, "handleNativeDeepLink"));
        assertFalse(activity.getIntent().hasExtra(VidoNotificationHelper.EXTRA_NOTIF_JSON));
        // The page's answer is played through the script's callback.
        App.script(activity, "handleNativeDeepLink(").getValue().onReceiveValue("\"HANDLED\"");

        // Raw push extras that include google.message_id are turned into a payload; the URL
        // defaults to "/" when the push carries none.
        Intent push = new Intent(app, MainActivity.class).putExtra("google.message_id", "m1")
            .putExtra("fromUsername", "ada").putExtra("type", "dm").putExtra("offerId", "o5");
        // Cleared so that the handler call found next can only come from the push.
        App.scripts(activity).clear();
        controller.newIntent(push);
        App.await(() -> App.script(activity, "handleNativeDeepLink(") != null);
        JSONObject payload = new JSONObject(App.argument(activity, "handleNativeDeepLink"));
        assertEquals("o5", payload.getString("offerId"));
        assertEquals("ada", payload.getString("fromUsername"));
        assertEquals("/", payload.getString("url"));
        assertFalse(activity.getIntent().hasExtra("offerId"));
    }
}
