/*
 * Sends share intents to MainActivity through JsBridge and checks the data the ShareReceiver
 * plugin gives the page: a type of text, media or mixed, any text, and files copied into the
 * cache. A share arrives either as the launch intent or through controller.newIntent while the app
 * runs. The file helper writes UTF-8 text to a temp file and returns its file URI, so copies can
 * be compared byte for byte.
 */
package com.brasania.translator;

import static com.brasania.translator.JsBridge.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ShareReceiverPluginTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Uri file(String text) throws Exception {
        // Temp files lie outside the app's own storage, unlike the one rejected below, so they are
        // accepted as share sources.
        File f = File.createTempFile("share", ".bin");
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(f);
    }

    private Intent share(String action, String type) {
        // Callers add the extras; the explicit component makes the controller deliver the intent
        // to MainActivity.
        return new Intent(context, MainActivity.class).setAction(action).setType(type);
    }

    @Test
    public void textShareAtColdStartIsKeptForGetSharedData() throws Exception {
        // No listener exists at cold start, so the shared text must be held until getSharedData
        // asks for it.
        JsBridge js = new JsBridge(share(Intent.ACTION_SEND, "text/plain").putExtra(Intent.EXTRA_TEXT, "hola"));
        JSONObject data = js.call("ShareReceiver", "getSharedData", options()).getJSONObject("data");
        assertEquals("text", data.getString("type"));
        assertEquals("hola", data.getString("text"));
        // files is an array even when nothing was shared as a stream.
        assertEquals(0, data.getJSONArray("files").length());
    }

    @Test
    public void fileSharesWhileRunningReachTheListenerCopiedToTheCacheAndClearEmptiesIt() throws Exception {
        JsBridge js = new JsBridge(new Intent(context, MainActivity.class));
        String listener = js.post("ShareReceiver", "addListener", options("eventName", "shareReceived"));

        js.controller.newIntent(share(Intent.ACTION_SEND, "image/png").putExtra(Intent.EXTRA_STREAM, file("png bytes")));
        JSONObject data = js.awaitReply(listener).getJSONObject("data");
        assertEquals("media", data.getString("type"));
        JSONObject copied = data.getJSONArray("files").getJSONObject(0);
        assertEquals("image/png", copied.getString("mimeType"));
        // 9 is the UTF-8 length of "png bytes".
        assertEquals(9, copied.getLong("size"));
        // path is a web-view URL; stripping its prefix yields the copied file in the cache, which
        // is read back to prove the copy.
        File cached = new File(copied.getString("path").replace("https://localhost/_capacitor_file_", ""));
        assertEquals("png bytes", new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));

        // A file URI into the app's own storage is not copied out to the page.
        File secret = new File(context.getFilesDir(), "secret.txt");
        Files.write(secret.toPath(), "private".getBytes(StandardCharsets.UTF_8));
        js.controller.newIntent(share(Intent.ACTION_SEND, "text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(secret)));
        // A file under getFilesDir is refused, but the event still fires with an empty files
        // array.
        assertEquals(0, js.awaitReply(listener).getJSONObject("data").getJSONArray("files").length());

        // Several streams plus text make the share "mixed".
        js.controller.newIntent(share(Intent.ACTION_SEND_MULTIPLE, "*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(file("one"), file("two"))))
            .putExtra(Intent.EXTRA_TEXT, "both"));
        data = js.awaitReply(listener).getJSONObject("data");
        assertEquals("mixed", data.getString("type"));
        assertEquals("both", data.getString("text"));
        JSONArray files = data.getJSONArray("files");
        assertEquals(2, files.length());
        // The latest share replaces the stored one, and getSharedData returns it as the same JSON
        // string as the event, key order included.
        assertEquals(data.toString(), js.call("ShareReceiver", "getSharedData", options()).getJSONObject("data").toString());

        js.call("ShareReceiver", "clearSharedData", options());
        assertFalse(js.call("ShareReceiver", "getSharedData", options()).getJSONObject("data").has("type"));
        // The shared_files directory must still exist after clearing; only its contents are
        // removed, or listFiles would return null.
        assertEquals(0, new File(context.getCacheDir(), "shared_files").listFiles().length);
    }
}
