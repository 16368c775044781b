package com.brasania.translator;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * MediaStorePlugin
 *
 * Guarda archivos en MediaStore (carpetas .../TR) y los abre con apps externas.
 * Devuelve la URI content:// del archivo guardado.
 */
@CapacitorPlugin(
    name = "MediaStore"
)
public class MediaStorePlugin extends Plugin {

    private static final String TAG = "MediaStorePlugin";

    /**
     * Guarda un archivo base64 en MediaStore (Pictures/TR, Movies/TR, Music/TR o Downloads/TR).
     * Devuelve la URI content:// para poder abrirlo con un reproductor externo.
     */
    @PluginMethod
    public void saveToGallery(PluginCall call) {
        // filename and mimeType fall back to defaults when absent; data has no default, so the
        // check below rejects a missing or empty payload before any MediaStore row exists.
        String base64Data = call.getString("data");
        String filename = call.getString("filename", "file.bin");
        String mime = call.getString("mimeType", "application/octet-stream");

        if (base64Data == null || base64Data.isEmpty()) {
            call.reject("Missing base64 data");
            return;
        }

        try {
            // Malformed base64 makes decode throw IllegalArgumentException, which the outer catch
            // reports as "Save failed: ...".
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);

            // Decide carpeta destino según MIME y elige Uri válido
            String topType = mime.split("/")[0];
            // The folder is chosen from the text before the first slash: "audio/mpeg" gives
            // "audio", while "application/pdf" falls to the Downloads branch. A MIME with no slash
            // yields the whole string.
            Uri collection;
            String relDir;

            if ("image".equals(topType)) {
                collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                relDir = Environment.DIRECTORY_PICTURES + "/TR";
            } else if ("video".equals(topType)) {
                collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                relDir = Environment.DIRECTORY_MOVIES + "/TR";
            } else if ("audio".equals(topType)) {
                // relDir is only written into the row on Q and later (RELATIVE_PATH below), so on
                // older versions it has no effect and the row takes the collection's default
                // location.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    relDir = Environment.DIRECTORY_MUSIC + "/TR";
                } else {
                    // En <=Android 9, para audio usamos Downloads
                    collection = MediaStore.Files.getContentUri("external");
                    relDir = Environment.DIRECTORY_DOWNLOADS + "/TR";
                }
            } else {
                // Otros tipos → Downloads/TR
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                    relDir = Environment.DIRECTORY_DOWNLOADS + "/TR";
                } else {
                    collection = MediaStore.Files.getContentUri("external");
                    relDir = Environment.DIRECTORY_DOWNLOADS + "/TR";
                }
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);

            // IS_PENDING = 1 keeps the new row hidden from other apps until the bytes are in;
            // older versions set neither column.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relDir);
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            }

            ContentResolver resolver = getContext().getContentResolver();
            // insert returns null when the provider cannot create a row; nothing exists yet, so
            // there is nothing to delete.
            Uri uri = resolver.insert(collection, values);
            if (uri == null) {
                call.reject("Failed to create MediaStore entry");
                return;
            }

            // try-with-resources closes the stream before the catch runs, so the delete there acts
            // on a closed row. The early return on a null stream also skips the pending-flag
            // update.
            try (OutputStream out = resolver.openOutputStream(uri)) {
                if (out == null) {
                    resolver.delete(uri, null, null);
                    call.reject("Failed to open output stream");
                    return;
                }
                out.write(bytes);
                out.flush();
            } catch (Exception e) {
                // A failed write removes the pending row, which would otherwise stay orphaned.
                resolver.delete(uri, null, null);
                // Rethrowing hands the error to the outer catch, which logs and rejects, so each
                // failure settles the call once.
                throw e;
            }

            // values is cleared and reused so the update touches only IS_PENDING, which makes the
            // finished file visible.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
            }

            Log.i(TAG, "Saved to MediaStore: " + uri.toString());

            JSObject ret = new JSObject();
            ret.put("uri", uri.toString());
            call.resolve(ret);

        } catch (Exception e) {
            Log.e(TAG, "saveToGallery failed", e);
            call.reject("Save failed: " + e.getMessage(), e);
        }
    }

    /**
     * Copia un archivo (por URI de origen) a MediaStore (Pictures/TR, Movies/TR o Downloads/TR)
     * y devuelve la URI content:// de destino.
     */
    @PluginMethod
    public void saveFromFile(PluginCall call) {
        String srcUriString = call.getString("uri");
        String filename = call.getString("filename", "file.bin");
        String mime = call.getString("mimeType", "application/octet-stream");

        if (srcUriString == null || srcUriString.isEmpty()) {
            call.reject("Missing uri");
            return;
        }

        try {
            Uri srcUri = Uri.parse(srcUriString);
            String topType = mime.split("/")[0];
            Uri collection;
            String relDir;

            if ("image".equals(topType)) {
                collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                relDir = Environment.DIRECTORY_PICTURES + "/TR";
            } else if ("video".equals(topType)) {
                collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                relDir = Environment.DIRECTORY_MOVIES + "/TR";
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                    relDir = Environment.DIRECTORY_DOWNLOADS + "/TR";
                } else {
                    collection = MediaStore.Files.getContentUri("external");
                    relDir = Environment.DIRECTORY_DOWNLOADS + "/TR";
                }
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relDir);
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            }

            ContentResolver resolver = getContext().getContentResolver();
            Uri dstUri = resolver.insert(collection, values);
            if (dstUri == null) {
                call.reject("Failed to create MediaStore entry");
                return;
            }

            // openInputStream throws if the source cannot be opened; that reaches the catch below,
            // which deletes the destination row. Both streams are closed before the catch runs.
            try (InputStream in = resolver.openInputStream(srcUri);
                 OutputStream out = resolver.openOutputStream(dstUri)) {
                if (in == null || out == null) {
                    resolver.delete(dstUri, null, null);
                    call.reject("Failed to open streams");
                    return;
                }
                // The copy streams in 8192-byte chunks rather than loading the whole file. read
                // may return fewer bytes than the buffer holds, so only len bytes are written each
                // pass; -1 marks the end.
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
            } catch (Exception e) {
                // A source that cannot be read, or a failed copy, removes the pending row, which
                // would otherwise stay orphaned.
                resolver.delete(dstUri, null, null);
                throw e;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(dstUri, values, null, null);
            }

            Log.i(TAG, "Saved from file to MediaStore: " + dstUri.toString());

            JSObject ret = new JSObject();
            ret.put("uri", dstUri.toString());
            call.resolve(ret);

        } catch (Exception e) {
            Log.e(TAG, "saveFromFile failed", e);
            call.reject("Save failed: " + e.getMessage(), e);
        }
    }

    /**
     * Abre un archivo usando la URI (content:// o file://) con la app externa del sistema.
     */
    @PluginMethod
    public void openFile(PluginCall call) {
        String uriStr = call.getString("uri");
        String mimeType = call.getString("mimeType", "application/octet-stream");

        if (uriStr == null || uriStr.isEmpty()) {
            call.reject("Missing uri");
            return;
        }

        try {
            Uri uri = Uri.parse(uriStr);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
            // Resolves once the viewer is launched, not when it closes.
            call.resolve();
        } catch (ActivityNotFoundException e) {
            // A fixed code, rather than the exception text, lets the web side tell "no app can
            // open this" apart from other failures.
            call.reject("NO_APP_FOUND");
        } catch (Exception e) {
            Log.e(TAG, "openFile failed", e);
            call.reject("Open failed: " + e.getMessage(), e);
        }
    }
}
