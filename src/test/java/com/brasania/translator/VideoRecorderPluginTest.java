/*
 * Runs the VideoRecorder plugin's takePhoto, record and getCompressedVideo calls through JsBridge
 * and answers the capture activities they start through ShadowActivity. capture posts the call and
 * pumps the main looper until an activity for result appears. It then checks which activity was
 * started, keeps its intent in lastStarted, delivers the chosen result and waits for the plugin's
 * reply. The last test checks that both capture activities end cancelled when the camera
 * permission is refused.
 */
package com.brasania.translator;

import static com.brasania.translator.JsBridge.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoRecorderPluginTest {

    private JsBridge js;
    /**
     * Set by capture so tests can read the extras the plugin sent, such as maxDuration.
     */
    private Intent lastStarted;

    @Before
    public void startApp() {
        js = new JsBridge(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Calls the method, then answers the capture activity that it starts as that activity would. */
    private JSONObject capture(String method, JSONObject options, Class<?> expected,
                               int resultCode, Intent result) throws Exception {
        String callbackId = js.post("VideoRecorder", method, options);
        ShadowActivity.IntentForResult started = null;
        // The plugin may start the activity only after background work, so each round idles the
        // main looper; 2000 rounds of 5 ms wait about 10 seconds. If nothing starts, started stays
        // null and the next line fails.
        for (int i = 0; i < 2000 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(js.activity).getNextStartedActivityForResult();
            Thread.sleep(5);
        }
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
        lastStarted = started.intent;
        // receiveResult delivers the result as if the started activity had finished; result may be
        // null, as in the cancel cases.
        shadowOf(js.activity).receiveResult(started.intent, resultCode, result);
        return js.awaitReply(callbackId);
    }

    private static Intent result(File file) {
        // Mimics the capture activities' result: the absolute path and, as a long, the size.
        return new Intent().putExtra("path", file.getAbsolutePath()).putExtra("size", file.length());
    }

    private static File file(String suffix, int bytes) throws Exception {
        File f = File.createTempFile("capture", suffix);
        // The bytes are all zero; only the length matters here.
        Files.write(f.toPath(), new byte[bytes]);
        return f;
    }

    private static String error(JSONObject reply) throws Exception {
        // A rejection has success false and its text under error.message.
        assertFalse(reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    @Test
    public void takePhotoResolvesWithTheCapturedPhotoOrRejects() throws Exception {
        File photo = file(".jpg", 1200);
        JSONObject data = capture("takePhoto", options(), PhotoCaptureActivity.class, Activity.RESULT_OK, result(photo))
            .getJSONObject("data");
        assertEquals(photo.getAbsolutePath(), data.getString("path"));
        // The size comes from the result extra, 1200 here.
        assertEquals(1200, data.getLong("size"));
        assertEquals("image/jpeg", data.getString("mimeType"));

        // A zero-byte photo counts as missing, even though the file exists.
        assertEquals("Photo file not found", error(capture("takePhoto", options(), PhotoCaptureActivity.class,
            Activity.RESULT_OK, result(file(".jpg", 0)))));
        // RESULT_CANCELED with no data rejects with "cancelled".
        assertEquals("cancelled", error(capture("takePhoto", options(), PhotoCaptureActivity.class,
            Activity.RESULT_CANCELED, null)));
    }

    @Test
    public void recordResolvesWithTheClipAndGetCompressedVideoFallsBackToItWhenCompressionFails() throws Exception {
        File clip = file(".mp4", 64);
        JSONObject data = capture("record", options(), VideoCaptureActivity.class, Activity.RESULT_OK, result(clip))
            .getJSONObject("data");
        // Without a maxDuration option, the capture activity is asked for 20.
        assertEquals(20, lastStarted.getIntExtra("maxDuration", 0));
        assertEquals(clip.getAbsolutePath(), data.getString("path"));
        assertEquals("video/mp4", data.getString("mimeType"));

        // 64 zero bytes hold no video track, so the transcoder makes nothing of them.
        data = js.call("VideoRecorder", "getCompressedVideo", options()).getJSONObject("data");
        // Compression fails on this clip, so the reply reports compressed false, points back at
        // the original path, and the original is kept.
        assertFalse(data.getBoolean("compressed"));
        assertEquals(clip.getAbsolutePath(), data.getString("path"));
        assertTrue(clip.exists());

        // The reply to this cancelled call is not checked; only the maxDuration of 5 passed to the
        // activity matters.
        capture("record", options("maxDuration", 5), VideoCaptureActivity.class, Activity.RESULT_CANCELED, null);
        assertEquals(5, lastStarted.getIntExtra("maxDuration", 0));
        // RESULT_OK with no path extra rejects with "Video file not found".
        assertEquals("Video file not found", error(capture("record", options(), VideoCaptureActivity.class,
            Activity.RESULT_OK, new Intent())));
    }

    @Test
    public void captureActivitiesEndCancelledWhenACameraPermissionIsRefused() {
        for (Class<? extends AppCompatActivity> type : new Class[]{PhotoCaptureActivity.class, VideoCaptureActivity.class}) {
            // setup() runs the lifecycle through resume, during which the activity asks for its
            // permissions.
            AppCompatActivity activity = Robolectric.buildActivity(type).setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CAMERA));
            // A new int array holds 0, which equals PERMISSION_GRANTED, so it must be filled with
            // PERMISSION_DENIED.
            int[] refused = new int[request.requestedPermissions.length];
            Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
            // On refusal, the activity must finish with RESULT_CANCELED, which the plugin reads as
            // a cancel.
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        }
    }
}
