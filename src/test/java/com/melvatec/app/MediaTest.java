/*
 * Drives the share interface that the page sees as VidoShareBridge through four paths. Incoming
 * ACTION_SEND media is copied into the cache, announced to the page and read back in base64
 * slices. Gallery saves stream base64 chunks into a cache file and then into a MediaStore row.
 * Studio hand-offs send a cached transfer through the FileProvider. The last test covers the error
 * strings these methods return. Content streams are registered on Robolectric's content resolver
 * shadow and the studio package on its package manager shadow, so the app reads and writes these
 * instead of real storage.
 */
package com.melvatec.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.TestHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    private static final String STUDIO = "com.melvatec.studio";
    /**
     * 33 bytes: slices of 7 come back as 7, 7, 7, 7 and 5 bytes, and the gallery test splits them
     * into 12 and 21.
     */
    private static final byte[] BYTES = "0123456789abcdefghij-shared-bytes".getBytes();

    /**
     * Builds an explicit share intent to MainActivity; a null stream gives an intent with no
     * EXTRA_STREAM, which the ignored-intent case relies on.
     */
    private static Intent share(String mime, Uri stream) {
        Intent send = new Intent(Intent.ACTION_SEND).setType(mime).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (stream != null) {
            // Registering the stream makes the app's open of this URI return BYTES, so the copied
            // file's size and content can be compared with them.
            Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(stream, new ByteArrayInputStream(BYTES));
            send.putExtra(Intent.EXTRA_STREAM, stream);
        }
        return send;
    }

    /**
     * Installs a package with a launcher activity and nothing more, so the studio counts as
     * installed but has no activity for a share or a link.
     */
    private static void installStudio() {
        ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo studio = new PackageInfo();
        studio.packageName = STUDIO;
        pm.installPackage(studio);
        ComponentName main = new ComponentName(STUDIO, STUDIO + ".MainActivity");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    @Test
    public void sharedMediaIsCopiedAnnouncedReadInSlicesAndCleared() throws Exception {
        // The caption is padded with spaces, and the announced caption is expected to be trimmed.
        Intent send = share("video/webm", Uri.parse("content://com.example.gallery/media/1")).putExtra(Intent.EXTRA_TEXT, " my trip ");
        // Resolving with the component cleared checks that the manifest's share filter, and not
        // only the explicit class, routes video/webm to MainActivity.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
            .resolveActivity(new Intent(send).setComponent(null), 0).activityInfo.name);
        MainActivity activity = App.launch(send).get();
        // The page load is reported before waiting, because the ready call is looked for among the
        // scripts evaluated after launch.
        TestHost.pageLoaded(activity.getBridge());
        App.await(() -> App.script(activity, "vidoOnNativeSharedVideoReady(") != null);
        // The literal passed to the page function is itself JSON text, so it is parsed a second
        // time into the metadata object.
        JSONObject meta = new JSONObject(App.argument(activity, "window.vidoOnNativeSharedVideoReady"));
        assertTrue(meta.getBoolean("ready"));
        assertEquals(BYTES.length, meta.getLong("size"));
        assertEquals("video/webm", meta.getString("mime"));
        assertEquals(".webm", meta.getString("ext"));
        assertEquals("my trip", meta.getString("caption"));

        VidoShareBridge bridge = App.js(activity, "VidoShareBridge");
        // The pending metadata that the bridge returns must equal what the page was told.
        assertEquals(meta.toString(), new JSONObject(bridge.getPendingSharedVideoMeta()).toString());
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        // Each read asks for 7 bytes at the offset already read (0, 7, 14, 21, 28, then 33); at 33
        // the bridge returns an empty string, which ends the loop.
        for (String slice; !(slice = bridge.readSharedVideoChunkBase64(read.size(), 7)).isEmpty(); ) {
            read.write(Base64.decode(slice, Base64.DEFAULT));
        }
        assertArrayEquals(BYTES, read.toByteArray());
        // Exactly one copy with this prefix is expected in the cache directory, so a second share
        // or a leftover file would fail the count.
        File[] copies = activity.getCacheDir().listFiles((dir, name) -> name.startsWith("vido_shared_import_"));
        assertEquals(1, copies.length);
        // Clearing deletes the cached copy and resets the metadata to the not-ready object.
        bridge.clearSharedVideo();
        assertFalse(copies[0].exists());
        assertEquals("{\"ready\":false}", bridge.getPendingSharedVideoMeta());
    }

    @Test
    public void sharedMediaExtensionFollowsTheMimeAndOtherIntentsAreIgnored() throws Exception {
        // Later shares reach the running activity through newIntent, as a share does when the app
        // is already open.
        ActivityController<MainActivity> controller = App.launch(App.launcher());
        VidoShareBridge bridge = App.js(controller.get(), "VidoShareBridge");
        // Each MIME type pairs with the extension the app is expected to use; HEIC maps to .jpg
        // and 3GPP to .mp4.
        String[][] cases = {{"image/png", ".png"}, {"image/webp", ".webp"}, {"image/heic", ".jpg"},
            {"video/quicktime", ".mov"}, {"video/3gpp", ".mp4"}};
        for (String[] c : cases) {
            controller.newIntent(share(c[0], Uri.parse("content://com.example.gallery/" + c[1])));
            // The copy finishes off the main thread, so the test waits until the metadata holds
            // this case's extension; no two consecutive cases share one.
            App.await(() -> bridge.getPendingSharedVideoMeta().contains(c[1]));
            assertEquals(c[1], new JSONObject(bridge.getPendingSharedVideoMeta()).getString("ext"));
        }
        // Cleared first, so any of the next three intents that produced media would turn the
        // metadata ready again.
        bridge.clearSharedVideo();
        controller.newIntent(share("text/plain", Uri.parse("content://com.example.gallery/t")));
        controller.newIntent(share("video/mp4", null));
        controller.newIntent(share("video/mp4", Uri.parse("content://com.example.gallery/m")).setAction(Intent.ACTION_SEND_MULTIPLE));
        // There is no condition to wait for when nothing must happen, so a fixed pause gives
        // background work time to show up.
        Thread.sleep(300);
        assertEquals("{\"ready\":false}", bridge.getPendingSharedVideoMeta());
    }

    @Test
    public void gallerySaveWritesTheChunksToTheMediaStore() {
        MainActivity activity = App.launch(App.launcher()).get();
        VidoShareBridge bridge = App.js(activity, "VidoShareBridge");
        ShadowContentResolver resolver = Shadows.shadowOf(activity.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Registered where the test expects the first insert's row, so the bytes the app writes to
        // that row collect in saved.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1"), saved);

        String id = bridge.beginGallerySave("my clip (1).mp4", "video/mp4");
        // Gallery save ids have the form gs_ followed by two digit groups joined by an underscore.
        assertTrue(id.matches("gs_[0-9]+_[0-9]+"));
        // Two chunks, 12 bytes and then 21, are appended; the saved file must be their
        // concatenation.
        assertTrue(bridge.appendGallerySaveChunk(id, Base64.encodeToString(Arrays.copyOf(BYTES, 12), Base64.NO_WRAP)));
        assertTrue(bridge.appendGallerySaveChunk(id, Base64.encodeToString(Arrays.copyOfRange(BYTES, 12, BYTES.length), Base64.NO_WRAP)));
        assertTrue(bridge.commitGallerySave(id, "my clip (1).mp4", "video/mp4"));

        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        // Spaces and parentheses become underscores: "my clip (1).mp4" turns into
        // "my_clip__1_.mp4", and the dot is kept.
        assertEquals("my_clip__1_.mp4", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("video/mp4", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Movies/Melvatec", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The row's IS_PENDING flag is set back to 0 by an update once the bytes are written.
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertArrayEquals(BYTES, saved.toByteArray());
        // The staging file named after the id is removed from the cache after the commit.
        assertFalse(new File(activity.getCacheDir(), id + ".tmp").exists());

        // With an empty name and MIME type the save is treated as a JPEG photo, with an image row,
        // the Pictures folder and a generated name.
        String photo = bridge.beginGallerySave("", "");
        assertTrue(bridge.appendGallerySaveChunk(photo, "AAEC"));
        assertTrue(bridge.commitGallerySave(photo, "", ""));
        values = resolver.getInsertStatements().get(1).getContentValues();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(1).getUri());
        assertEquals("image/jpeg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Pictures/Melvatec", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("melvatec_[0-9]+\\.jpg"));
    }

    @Test
    public void studioHandOffSendsTheTransferThroughTheFileProvider() throws Exception {
        MainActivity activity = App.launch(App.launcher()).get();
        VidoShareBridge bridge = App.js(activity, "VidoShareBridge");
        // Installation is looked up on each call, so the result changes once the package is
        // installed.
        assertFalse(bridge.isMelvatecStudioInstalled());
        installStudio();
        assertTrue(bridge.isMelvatecStudioInstalled());

        // Studio transfer ids have the form vst_ followed by two digit groups.
        String photo = bridge.beginStudioMediaTransfer("image/png", "sunset.png");
        assertTrue(photo.matches("vst_[0-9]+_[0-9]+"));
        assertTrue(bridge.appendStudioEditChunk(photo, Base64.encodeToString(BYTES, Base64.NO_WRAP)));
        // "OK" is returned at once; nextStarted then runs the main looper until the start shows
        // up, so the launch may be posted.
        assertEquals("OK", bridge.launchMelvatecStudioMedia(photo, "story", "image/png"));
        Intent send = App.nextStarted(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(STUDIO, send.getPackage());
        assertEquals("image/png", send.getType());
        assertEquals("story", send.getStringExtra("vido_studio_mode"));
        // The receiver gets read access through the grant flag, and the URI is carried in both
        // EXTRA_STREAM and ClipData.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The URI names the cached transfer file under the app's FileProvider authority, with the
        // extension taken from the PNG type.
        assertEquals("content://com.melvatec.app.fileprovider/cache/" + photo + ".png", uri.toString());
        assertEquals(uri, send.getClipData().getItemAt(0).getUri());

        // An edit transfer takes only a file name; its launch is expected to send video/mp4 in
        // editor mode.
        String clip = bridge.beginStudioEditTransfer("clip.mp4");
        bridge.appendStudioEditChunk(clip, "AAEC");
        assertEquals("OK", bridge.launchMelvatecStudioWithTransfer(clip));
        send = App.nextStarted(activity);
        assertEquals("video/mp4", send.getType());
        assertEquals("editor", send.getStringExtra("vido_studio_mode"));

        // The templates screen opens through a custom-scheme URI, whereas effects opens the
        // studio's launcher activity with a mode extra.
        assertEquals("OK", bridge.openMelvatecStudioScreen("templates"));
        assertEquals(Uri.parse("vidoararstudio://templates"), App.nextStarted(activity).getData());
        assertEquals("OK", bridge.openMelvatecStudioScreen("effects"));
        Intent launch = App.nextStarted(activity);
        assertEquals(STUDIO, launch.getComponent().getPackageName());
        assertEquals("effects", launch.getStringExtra("vido_studio_mode"));

        // Studio takes neither the share nor the import link. The page calls off the UI thread,
        // so a launch failure would surface from the looper.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The call is made from another thread, as the page's calls are; joining before idling
        // makes sure anything it posted is queued when the looper runs.
        Thread page = new Thread(() -> bridge.launchMelvatecStudioWithTransfer(clip));
        page.start();
        page.join();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void transfersAnswerErrorsForBadIdsMissingBytesAndAbsentStudio() {
        MainActivity activity = App.launch(App.launcher()).get();
        VidoShareBridge bridge = App.js(activity, "VidoShareBridge");
        // A transfer that has been begun but has no bytes yet.
        String empty = bridge.beginStudioMediaTransfer("video/mp4", "a.mp4");
        // Ids that carry path segments, and a null id, are rejected as invalid before anything
        // else is looked at.
        assertEquals("ERR:invalid_id", bridge.launchMelvatecStudioMedia("vst_../x", "editor", "video/mp4"));
        assertEquals("ERR:invalid_id", bridge.launchMelvatecStudioWithTransfer(null));
        // The missing-file answer comes although the studio is also absent, so the file check runs
        // before the install check.
        assertEquals("ERR:missing_file", bridge.launchMelvatecStudioMedia(empty, "editor", "video/mp4"));
        assertFalse(bridge.appendStudioEditChunk("vst_1/../2", "AAEC"));
        // After one chunk the same transfer gets past the file check and stops at NOT_INSTALLED.
        assertTrue(bridge.appendStudioEditChunk(empty, "AAEC"));
        assertEquals("NOT_INSTALLED", bridge.launchMelvatecStudioMedia(empty, "editor", "video/mp4"));
        assertEquals("NOT_INSTALLED", bridge.openMelvatecStudioScreen("templates"));

        String save = bridge.beginGallerySave("a.jpg", "image/jpeg");
        assertFalse(bridge.appendGallerySaveChunk("gs_1/../x", "AAEC"));
        // Chunks that are not valid base64, or that are empty, are refused.
        assertFalse(bridge.appendGallerySaveChunk(save, "@@not base64@@"));
        assertFalse(bridge.appendGallerySaveChunk(save, ""));
        // The commit fails because no chunk was accepted for this save.
        assertFalse(bridge.commitGallerySave(save, "a.jpg", "image/jpeg"));
        // Ids with path segments and ids that were never begun fail the commit.
        assertFalse(bridge.commitGallerySave("../gs_1", "a.jpg", "image/jpeg"));
        assertFalse(bridge.commitGallerySave("gs_404", "a.jpg", "image/jpeg"));
    }
}
