/*
 * Exposes MainActivity operations to JavaScript in a WebView; each method only forwards its
 * arguments and returns the activity's result. The calls serve three flows: reading a pending
 * shared video in chunks and then clearing it, saving a file to the gallery through begin, append
 * and commit calls, and passing media to a separate Studio app and launching it. Only methods
 * annotated with JavascriptInterface can be called from the page, and those calls run on a WebView
 * background thread, not the UI thread.
 */
package com.melvatec.app;

import android.webkit.JavascriptInterface;

/** Paylaşılan video, galeriye kaydetme ve Studio aktarımları için JavaScript köprüsü. */
public class VidoShareBridge {

    private final MainActivity activity;

    public VidoShareBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String getPendingSharedVideoMeta() {
        return activity.getPendingSharedVideoMetaJson();
    }

    @JavascriptInterface
    public String readSharedVideoChunkBase64(double offsetDouble, int maxBytes) {
        long offset = (long) offsetDouble;
        return activity.readSharedVideoSliceBase64(offset, maxBytes);
    }

    @JavascriptInterface
    public void clearSharedVideo() {
        activity.clearPendingSharedVideo();
    }

    @JavascriptInterface
    public String beginGallerySave(String fileName, String mimeType) {
        return activity.beginNativeGallerySave(fileName, mimeType);
    }

    @JavascriptInterface
    public boolean appendGallerySaveChunk(String transferId, String base64Chunk) {
        return activity.appendNativeGallerySaveChunk(transferId, base64Chunk);
    }

    @JavascriptInterface
    public boolean commitGallerySave(String transferId, String fileName, String mimeType) {
        return activity.commitNativeGallerySave(transferId, fileName, mimeType);
    }

    @JavascriptInterface
    public boolean isMelvatecStudioInstalled() {
        return activity.isMelvatecStudioPackageInstalled();
    }

    @JavascriptInterface
    public String beginStudioEditTransfer(String videoId) {
        return activity.beginNativeStudioEditTransfer(videoId);
    }

    @JavascriptInterface
    public String beginStudioMediaTransfer(String kind, String preferredName) {
        // The activity method takes the preferred name before the kind, the reverse of this
        // method's order.
        return activity.beginNativeStudioMediaTransfer(preferredName, kind);
    }

    @JavascriptInterface
    public boolean appendStudioEditChunk(String transferId, String base64Chunk) {
        return activity.appendNativeStudioEditChunk(transferId, base64Chunk);
    }

    @JavascriptInterface
    public String launchMelvatecStudioWithTransfer(String videoId) {
        return activity.launchMelvatecStudioEditIntent(videoId);
    }

    @JavascriptInterface
    public String launchMelvatecStudioMedia(String videoId, String screen, String kind) {
        // The arguments are reordered for the activity, which takes kind before screen.
        return activity.launchMelvatecStudioMediaIntent(videoId, kind, screen);
    }

    @JavascriptInterface
    public String openMelvatecStudioScreen(String screen) {
        return activity.openMelvatecStudioScreenNative(screen);
    }
}
