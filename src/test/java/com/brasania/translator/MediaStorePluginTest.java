/*
 * Calls the MediaStore plugin's saveToGallery, saveFromFile and openFile through JsBridge, as the
 * page's JS would, on a fresh MainActivity built before each test. Rows that the plugin writes are
 * read back through the content resolver and compared byte for byte. Rejections are checked
 * through their message strings.
 */
package com.brasania.translator;

import static com.brasania.translator.JsBridge.options;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MediaStorePluginTest {

    private JsBridge js;

    @Before
    public void startApp() {
        js = new JsBridge(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /**
     * Reads the whole row that a returned content URI points to.
     */
    private byte[] read(String uri) throws Exception {
        try (InputStream in = js.activity.getContentResolver().openInputStream(Uri.parse(uri))) {
            return in.readAllBytes();
        }
    }

    /**
     * Asserts that the call failed and returns the rejection's message.
     */
    private static String error(JSONObject reply) throws Exception {
        assertFalse(reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    @Test
    public void saveToGalleryWritesTheDecodedBytesToANewRowOfTheMimeTypesCollection() throws Exception {
        byte[] bytes = "picture bytes".getBytes(StandardCharsets.UTF_8);
        // With mimeType image/png, the returned URI must lie under the Images collection.
        JSONObject reply = js.call("MediaStore", "saveToGallery", options(
            "data", Base64.encodeToString(bytes, Base64.DEFAULT), "filename", "a.png", "mimeType", "image/png"));
        String uri = reply.getJSONObject("data").getString("uri");
        assertTrue(uri, uri.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        assertArrayEquals(bytes, read(uri));

        // No filename this time, and audio/mpeg must select the Audio collection, so the
        // collection follows mimeType.
        reply = js.call("MediaStore", "saveToGallery", options("mimeType", "audio/mpeg",
            "data", Base64.encodeToString(bytes, Base64.DEFAULT)));
        assertTrue(reply.toString(), reply.getJSONObject("data").getString("uri")
            .startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));

        // Without data, the call is rejected with this message.
        assertEquals("Missing base64 data", error(js.call("MediaStore", "saveToGallery", options("filename", "a.png"))));
    }

    @Test
    public void saveFromFileCopiesTheSourceIntoTheGallery() throws Exception {
        File source = File.createTempFile("clip", ".mp4");
        Files.write(source.toPath(), "video bytes".getBytes(StandardCharsets.UTF_8));
        JSONObject reply = js.call("MediaStore", "saveFromFile", options(
            "uri", Uri.fromFile(source).toString(), "filename", "clip.mp4", "mimeType", "video/mp4"));
        String uri = reply.getJSONObject("data").getString("uri");
        assertTrue(uri, uri.startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()));
        assertArrayEquals(Files.readAllBytes(source.toPath()), read(uri));

        assertEquals("Missing uri", error(js.call("MediaStore", "saveFromFile", options())));
    }

    @Test
    public void openFileStartsAViewerOrRejectsWhenNoAppHandlesIt() throws Exception {
        // By default Robolectric records the started activity, so the ACTION_VIEW intent and its
        // type can be read back.
        JSONObject reply = js.call("MediaStore", "openFile", options("uri", "content://media/external/file/7", "mimeType", "application/pdf"));
        assertTrue(reply.getBoolean("success"));
        Intent view = shadowOf(js.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());

        // checkActivities(true) makes startActivity fail when no app resolves the intent, which
        // drives the plugin's NO_APP_FOUND rejection.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("NO_APP_FOUND", error(js.call("MediaStore", "openFile", options("uri", "content://media/external/file/7"))));
        assertEquals("Missing uri", error(js.call("MediaStore", "openFile", options())));
    }
}
