/*
 * Launches video and photo capture activities and hands the saved file's path, size and MIME type
 * back to JavaScript. A recorded video is returned at once, and a compressed copy is then made in
 * the background into a cache temp file. The volatile fields carry that compression's outcome to
 * getCompressedVideo, which polls them on its own thread. It is meant to be called after record
 * resolves. Called before any recording, it waits the full timeout and returns an empty path with
 * size 0. Photo capture has no background step.
 */
package com.brasania.translator;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

@CapacitorPlugin(name = "VideoRecorder")
public class VideoRecorderPlugin extends Plugin {
    private static final String TAG = "VideoRecorderPlugin";

    @PluginMethod
    public void record(PluginCall call) {
        // Defaults to 20 when JS omits maxDuration. The value is passed unchanged to the capture
        // activity as an extra.
        int maxDuration = call.getInt("maxDuration", 20);

        Intent intent = new Intent(getContext(), VideoCaptureActivity.class);
        intent.putExtra("maxDuration", maxDuration);
        // The callback is found by this string, so renaming handleVideoResult breaks result
        // delivery.
        startActivityForResult(call, intent, "handleVideoResult");
    }

    // ── Background compression ────────────────────────────────────────────────
    // Compression starts immediately when video is recorded.
    // getCompressedVideo() waits for it to finish (with timeout).
    private volatile File pendingCompressedFile = null;
    /**
     * Becomes true on success or on failure, so it only ends the wait in getCompressedVideo.
     * pendingCompressedFile tells which outcome occurred.
     */
    private volatile boolean compressDone = false;
    private volatile boolean compressFailed = false;
    private volatile String originalPath = null;

    // Called with the capture activity's result — starts compression in background
    @ActivityCallback
    private void handleVideoResult(PluginCall call, ActivityResult result) {
        if (call == null) return;

        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.reject("cancelled");
            return;
        }

        Intent data = result.getData();
        String path = data.getStringExtra("path");
        long size = data.getLongExtra("size", 0L);

        // A size of 0 or less is treated the same as a missing file.
        if (path == null || size <= 0) {
            call.reject("Video file not found");
            return;
        }

        Log.i(TAG, "Video recorded: " + path + " size=" + size);
        // The state is shared by the whole plugin and reset on every recording; a compression still
        // pending from an earlier recording is ignored when it ends, since originalPath has moved on.
        originalPath = path;
        compressDone = false;
        compressFailed = false;
        pendingCompressedFile = null;

        // Immediately respond to JS with original path — compression happens in background
        JSObject ret = new JSObject();
        ret.put("path", path);
        ret.put("size", size);
        ret.put("mimeType", "video/mp4");
        // Resolving before compression means JS gets the original right away. That file stays in
        // place until getCompressedVideo returns a compressed copy.
        call.resolve(ret);

        // Start compression in background
        File raw = new File(path);
        try {
            // If the temp file cannot be created, the catch below marks compression as done.
            // Waiters then return the original at once instead of waiting 60 s.
            File out = File.createTempFile("vid_c_", ".mp4", getContext().getCacheDir());
            VideoCompressor.compress(raw, out, new VideoCompressor.CompressCallback() {
                @Override public void onSuccess(File compressed) {
                    // An earlier recording's copy is no longer asked for.
                    if (!path.equals(originalPath)) { compressed.delete(); return; }
                    Log.i(TAG, "Background compress done: " + compressed.getAbsolutePath()
                            + " size=" + compressed.length());
                    pendingCompressedFile = compressed;
                    // Set after pendingCompressedFile, so a poller that sees compressDone true
                    // also sees the file, given both are volatile.
                    compressDone = true;
                }
                @Override public void onError(Exception e) {
                    // A stale error is dropped so it cannot mark the current recording as failed.
                    if (!path.equals(originalPath)) return;
                    Log.w(TAG, "Background compress failed, will use original", e);
                    compressFailed = true;
                    compressDone = true;
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "Cannot create temp file for compression", e);
            compressFailed = true;
            compressDone = true;
        }
    }

    // Called by JS to get the compressed file
    // (waits up to 60s for compression to finish)
    @PluginMethod
    public void getCompressedVideo(final PluginCall call) {
        // The sleep loop runs off the plugin's calling thread so it does not block it.
        new Thread(() -> {
            // Wait up to 60s for background compression to finish
            int waited = 0;
            // 600 checks of 100 ms give the 60 s limit. An interrupted sleep is swallowed and
            // still counts as one check.
            while (!compressDone && waited < 600) {
                try { Thread.sleep(100); } catch (InterruptedException ignored) {}
                waited++;
            }

            JSObject ret = new JSObject();

            // The exists check falls back to the original if the compressed file is gone. After a
            // success the original is deleted, so a repeat call still returns the compressed file.
            if (pendingCompressedFile != null && pendingCompressedFile.exists()) {
                // Delete original
                if (originalPath != null) {
                    File orig = new File(originalPath);
                    if (orig.exists()) orig.delete();
                }
                ret.put("path", pendingCompressedFile.getAbsolutePath());
                ret.put("size", pendingCompressedFile.length());
                ret.put("compressed", true);
            } else {
                // Compression failed or timed out — return original
                ret.put("path", originalPath != null ? originalPath : "");
                // File.length gives 0 for a missing file, so a deleted original reports size 0.
                ret.put("size", originalPath != null ? new File(originalPath).length() : 0L);
                ret.put("compressed", false);
            }
            ret.put("mimeType", "video/mp4");
            call.resolve(ret);
        }, "GetCompressedVideo").start();
    }

    @PluginMethod
    public void takePhoto(PluginCall call) {
        Intent intent = new Intent(getContext(), PhotoCaptureActivity.class);
        startActivityForResult(call, intent, "handlePhotoResult");
    }

    @ActivityCallback
    private void handlePhotoResult(PluginCall call, ActivityResult result) {
        if (call == null) return;

        // A cancel or missing data rejects with "cancelled". This matches the video flow.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Intent data = result.getData();
            String path = data.getStringExtra("path");
            long size = data.getLongExtra("size", 0L);
            String mime = data.getStringExtra("mime");

            if (path == null || size <= 0) {
                call.reject("Photo file not found");
                return;
            }
            Log.i(TAG, "Photo captured: " + path + " size=" + size);
            JSObject ret = new JSObject();
            ret.put("path", path);
            ret.put("size", size);
            // If the activity gives no MIME type, JPEG is assumed.
            ret.put("mimeType", mime != null ? mime : "image/jpeg");
            call.resolve(ret);
        } else {
            call.reject("cancelled");
        }
    }
}
