package com.brasania.translator;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * ShareReceiverPlugin — Capacitor plugin for receiving shared content from Android Share Sheet.
 *
 * Listens for ACTION_SEND / ACTION_SEND_MULTIPLE intents, copies shared files to app cache,
 * and forwards the data to the WebView via a Capacitor event.
 */
@CapacitorPlugin(name = "ShareReceiver")
public class ShareReceiverPlugin extends Plugin {

    private static final String TAG = "ShareReceiver";
    private static final String EVENT_NAME = "shareReceived";

    /**
     * Stores the most recent shared data so the front-end can retrieve it
     * on its next poll (via getSharedData) independently of event delivery timing.
     */
    private JSObject pendingShareData = null;

    /**
     * A cold start through the share sheet delivers the intent here rather than to
     * handleOnNewIntent.
     */
    @Override
    public void load() {
        // Check if app was launched via share intent (cold start)
        handleIntent(getActivity().getIntent());
    }

    /**
     * Called when a new intent arrives while the app is running.
     */
    @Override
    protected void handleOnNewIntent(Intent intent) {
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        if (action == null) return;

        if (Intent.ACTION_SEND.equals(action)) {
            handleSendIntent(intent);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            handleSendMultipleIntent(intent);
        }
    }

    // ==================== Single Share ====================
    private void handleSendIntent(Intent intent) {
        // Intents without a MIME type are ignored completely.
        String type = intent.getType();
        if (type == null) return;

        JSObject data = new JSObject();
        JSArray files = new JSArray();

        // Text sharing
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        // Text is only treated as plain text when the type is text/plain. Text that arrives with a
        // file is handled below as "mixed".
        if (type.equals("text/plain") && text != null) {
            data.put("type", "text");
            data.put("text", text);
            data.put("files", files);
            deliverShareData(data);
            // Clearing the action and extras stops handleIntent from delivering the same share
            // again when this intent is read later, for example after the activity is recreated.
            intent.setAction(null);
            intent.removeExtra(Intent.EXTRA_TEXT);
            intent.removeExtra(Intent.EXTRA_STREAM);
            return;
        }

        // File sharing (image, audio, video, document)
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri != null) {
            JSObject fileInfo = copyUriToCache(uri, type);
            if (fileInfo != null) {
                // Files that fail to copy are left out, so the list can be shorter than the number
                // of URIs that were shared.
                files.put(fileInfo);
            }
        }

        // Check if text is also present (e.g., share with message)
        if (text != null && text.trim().length() > 0) {
            data.put("type", "mixed");
            data.put("text", text);
        } else {
            data.put("type", "media");
        }
        data.put("files", files);
        deliverShareData(data);

        // Clean up to avoid re-processing
        intent.setAction(null);
        intent.removeExtra(Intent.EXTRA_TEXT);
        intent.removeExtra(Intent.EXTRA_STREAM);
    }

    // ==================== Multiple Share ====================
    private void handleSendMultipleIntent(Intent intent) {
        // For a multi-share the type may be wildcarded or null. copyUriToCache replaces it per
        // file with the resolver's type when one is available.
        String type = intent.getType();
        ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

        if (uris == null || uris.isEmpty()) return;

        JSObject data = new JSObject();
        JSArray files = new JSArray();

        for (Uri uri : uris) {
            JSObject fileInfo = copyUriToCache(uri, type);
            if (fileInfo != null) {
                files.put(fileInfo);
            }
        }

        // The type starts as "media" and is upgraded to "mixed" only when the text is not blank.
        data.put("type", "media");
        data.put("files", files);

        // Check if text is also present
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text != null && text.trim().length() > 0) {
            data.put("type", "mixed");
            data.put("text", text);
        }

        deliverShareData(data);

        // Clean up
        intent.setAction(null);
        intent.removeExtra(Intent.EXTRA_STREAM);
    }

    /**
     * Copy content from a URI (content:// scheme) to app cache directory.
     * Returns a JSObject with { path, name, mimeType, size } or null on failure.
     */
    private JSObject copyUriToCache(Uri uri, String mimeType) {
        try {
            // A file URI into this app's own storage would hand its private files to the page.
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                String appData = new File(getContext().getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
                if (new File(uri.getPath()).getCanonicalPath().startsWith(appData)) return null;
            }
            ContentResolver resolver = getContext().getContentResolver();

            // Detect MIME type (resolver's type takes precedence)
            String resolverType = resolver.getType(uri);
            // The resolver's per-URI type overrides the type on the intent. If neither is
            // available, the generic octet-stream type is used.
            if (resolverType != null) mimeType = resolverType;
            if (mimeType == null) {
                mimeType = "application/octet-stream";
            }

            // Query display name
            String fileName = null;
            // Zero means "unknown" here. It is replaced by the copied file's length after the
            // copy.
            long fileSize = 0;
            try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (nameIdx >= 0) fileName = cursor.getString(nameIdx);
                    if (sizeIdx >= 0) fileSize = cursor.getLong(sizeIdx);
                }
            }

            // Keep only the last path segment so the name cannot leave the cache directory
            if (fileName != null) fileName = new File(fileName).getName();

            // Fallback file name based on MIME type
            if (fileName == null || fileName.isEmpty()) {
                String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                if (ext == null) ext = "bin";
                // Example: with no display name and type image/png, the name becomes
                // "shared_<millis>.png". With an unknown type the extension is "bin".
                fileName = "shared_" + System.currentTimeMillis() + "." + ext;
            }

            // Copy to app cache directory
            File cacheDir = new File(getContext().getCacheDir(), "shared_files");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            // A display name already in the cache gets a numbered prefix, so no earlier copy is
            // overwritten; "name" keeps the display name.
            File outFile = new File(cacheDir, fileName);
            for (int n = 1; outFile.exists(); n++) outFile = new File(cacheDir, n + "_" + fileName);

            try (InputStream in = resolver.openInputStream(uri);
                 FileOutputStream out = new FileOutputStream(outFile)) {
                // By the time in is found to be null, the output file has already been created
                // empty and is left in place.
                if (in == null) return null;
                byte[] buffer = new byte[8192];
                int len;
                // The loop stops as soon as read returns 0 or less; end of stream is signalled by
                // -1.
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
            }

            // Falls back to the copied length when the provider reported no size or reported 0.
            if (fileSize == 0) fileSize = outFile.length();

            // Build Capacitor-compatible file URI: https://localhost/_capacitor_file_<absolutePath>
            String capacitorUri = "https://localhost/_capacitor_file_" + outFile.getAbsolutePath();

            JSObject fileInfo = new JSObject();
            fileInfo.put("path", capacitorUri);
            fileInfo.put("name", fileName);
            fileInfo.put("mimeType", mimeType);
            fileInfo.put("size", fileSize);

            Log.i(TAG, "Copied shared file: " + fileName + " (" + fileSize + " bytes, " + mimeType + ")");
            return fileInfo;

        } catch (Exception e) {
            Log.e(TAG, "Failed to copy shared URI: " + uri, e);
            return null;
        }
    }

    /**
     * Deliver share data to the front-end.
     * Stores data in pendingShareData (for polling via getSharedData) and fires the event
     * if listeners are already registered.
     */
    private void deliverShareData(JSObject data) {
        if (data == null) return;
        // Only the latest share is kept, and a newer share replaces any unread one. The data stays
        // until clearSharedData is called, even after an event has been fired.
        pendingShareData = data;
        if (this.hasListeners(EVENT_NAME)) {
            notifyListeners(EVENT_NAME, data);
            Log.i(TAG, "Delivered share data via event");
        } else {
            Log.i(TAG, "No listeners yet, stored as pending data (front-end will poll via getSharedData)");
        }
    }

    /**
     * Called by the front-end to retrieve the most recent shared data.
     *
     * Callback: call.resolve(shareData) or call.resolve({}) if no data.
     */
    @PluginMethod
    public void getSharedData(PluginCall call) {
        if (pendingShareData != null) {
            call.resolve(pendingShareData);
        } else {
            // Resolves with an empty object rather than rejecting, so callers have to check for
            // missing fields.
            call.resolve(new JSObject());
        }
    }

    /**
     * Called by the front-end to clear pending share data
     * after it has been consumed.
     */
    @PluginMethod
    public void clearSharedData(PluginCall call) {
        pendingShareData = null;
        // Also clean up any shared files in cache
        try {
            File cacheDir = new File(getContext().getCacheDir(), "shared_files");
            if (cacheDir.exists()) {
                File[] files = cacheDir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        // Every cached shared file is deleted, including ones from shares that are
                        // still pending or in use.
                        f.delete();
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to clean shared_files cache", e);
        }
        call.resolve();
    }
}
