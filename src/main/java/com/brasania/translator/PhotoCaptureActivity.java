/*
 * Runs a full-screen CameraX capture screen that returns one JPEG to its caller. After the camera
 * permission is granted it binds a preview and an ImageCapture use case; the shutter writes a temp
 * file in the cache dir, then the preview is swapped for the decoded photo with Retake and Send
 * buttons. Send downsizes the photo to at most 1600 px on its longest side at JPEG quality 70,
 * then finishes with RESULT_OK and path, size and mime extras. outputFile is the shared state: it
 * is set while a capture is in flight or on show, and it is cleared by a capture error or a
 * retake.
 */
package com.brasania.translator;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * PhotoCaptureActivity — cámara con preview in-app + confirmación antes de enviar.
 *
 * - Fase de confirmación: muestra la foto capturada con botones Repetir / Enviar
 * - Devuelve RESULT_OK con path + size + mime en los extras del Intent
 *
 * Flow: live preview, capture to a cache file, confirm or retake, then return a compressed
 * JPEG path to the caller.
 */
public class PhotoCaptureActivity extends AppCompatActivity {

    private static final String TAG = "PhotoCaptureActivity";
    /**
     * Matched in onRequestPermissionsResult so that only this activity's own request starts the
     * camera or cancels it.
     */
    private static final int PERM_REQUEST_CODE = 1002;
    private static final String[] REQUIRED_PERMS =
        new String[]{ Manifest.permission.CAMERA };

    /**
     * Keys of the result Intent's extras: the JPEG's absolute path, its length in bytes as a long,
     * and the fixed type "image/jpeg".
     */
    public static final String RESULT_PATH = "path";
    public static final String RESULT_SIZE = "size";
    public static final String RESULT_MIME = "mime";

    private PreviewView previewView;
    private ImageView photoPreview;
    private FrameLayout btnShutter;
    private TextView btnClose;
    private TextView btnFlip;
    private LinearLayout captureControls;
    private LinearLayout confirmControls;
    private TextView btnRetake;
    private TextView btnSend;

    /**
     * Null until the first bind completes, so the shutter does nothing before the camera is ready.
     */
    private ImageCapture imageCapture;
    private ProcessCameraProvider cameraProvider;
    /**
     * Doubles as a busy flag: takePhoto refuses to start while it is non-null.
     */
    private File outputFile;
    private boolean useFrontCamera = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_photo_capture);

        previewView = findViewById(R.id.previewView);
        photoPreview = findViewById(R.id.photoPreview);
        btnShutter = findViewById(R.id.btnShutter);
        btnClose = findViewById(R.id.btnClose);
        btnFlip = findViewById(R.id.btnFlip);
        captureControls = findViewById(R.id.captureControls);
        confirmControls = findViewById(R.id.confirmControls);
        btnRetake = findViewById(R.id.btnRetake);
        btnSend = findViewById(R.id.btnSend);

        btnClose.setOnClickListener(v -> cancelAndFinish());
        btnShutter.setOnClickListener(v -> takePhoto());
        // Flipping toggles the lens and goes through the async provider lookup again; bindCamera
        // unbinds the previous camera before binding the new one.
        btnFlip.setOnClickListener(v -> {
            useFrontCamera = !useFrontCamera;
            startCamera();
        });
        btnRetake.setOnClickListener(v -> retake());
        btnSend.setOnClickListener(v -> confirmSend());

        if (allPermissionsGranted()) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this, REQUIRED_PERMS, PERM_REQUEST_CODE);
        }
    }

    private boolean allPermissionsGranted() {
        for (String perm : REQUIRED_PERMS) {
            if (ContextCompat.checkSelfPermission(this, perm)
                != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permissions are rechecked with checkSelfPermission instead of reading grantResults; a
        // refusal ends the activity with RESULT_CANCELED.
        if (requestCode == PERM_REQUEST_CODE) {
            if (allPermissionsGranted()) {
                startCamera();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> future =
            ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor because CameraX binding must happen on the main
        // thread; a failed provider lookup cancels the activity.
        future.addListener(() -> {
            try {
                cameraProvider = future.get();
                bindCamera(cameraProvider);
            } catch (ExecutionException | InterruptedException e) {
                Log.e(TAG, "Camera init failed", e);
                cancelAndFinish();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void bindCamera(ProcessCameraProvider provider) {
        // Unbinding first stops a flip or a retake from stacking a second set of use cases on the
        // provider.
        provider.unbindAll();
        CameraSelector selector = useFrontCamera
            ? CameraSelector.DEFAULT_FRONT_CAMERA
            : CameraSelector.DEFAULT_BACK_CAMERA;

        Preview preview = new Preview.Builder()
            .setTargetAspectRatio(AspectRatio.RATIO_16_9)
            .build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // The target rotation comes from the current display, so the saved file's EXIF orientation
        // matches how the device was held; the rotation is applied later from that tag.
        imageCapture = new ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .setTargetAspectRatio(AspectRatio.RATIO_16_9)
            .setTargetRotation(previewView.getDisplay().getRotation())
            .build();

        try {
            // Binding to this activity's lifecycle makes the camera stop and start with the
            // activity; a bind failure cancels instead of leaving a blank preview.
            provider.bindToLifecycle(this, selector, preview, imageCapture);
        } catch (Exception e) {
            Log.e(TAG, "bindToLifecycle failed", e);
            cancelAndFinish();
        }
    }

    private void takePhoto() {
        // A capture still in flight, or one on show, keeps its file: a second tap is ignored.
        if (imageCapture == null || outputFile != null) return;
        try {
            outputFile = File.createTempFile("photo_", ".jpg", getCacheDir());
        } catch (Exception e) {
            Log.e(TAG, "Cannot create temp file", e);
            return;
        }
        ImageCapture.OutputFileOptions opts =
            new ImageCapture.OutputFileOptions.Builder(outputFile).build();
        imageCapture.takePicture(opts, ContextCompat.getMainExecutor(this),
            new ImageCapture.OnImageSavedCallback() {
                @Override
                public void onImageSaved(@NonNull ImageCapture.OutputFileResults results) {
                    // The callback already runs on the main executor; runOnUiThread then runs
                    // showConfirmState on the UI thread as well.
                    runOnUiThread(() -> showConfirmState());
                }
                @Override
                public void onError(@NonNull ImageCaptureException e) {
                    Log.e(TAG, "Photo capture failed", e);
                    // Deleting and clearing the file frees the busy flag, so the next shutter tap
                    // can try again.
                    deleteQuietly(outputFile);
                    outputFile = null;
                }
            });
    }

    private void showConfirmState() {
        // Ocultar preview de cámara, mostrar la foto tomada
        previewView.setVisibility(View.GONE);
        captureControls.setVisibility(View.GONE);
        // Unbinding releases the camera while the user reviews the photo; retake binds it again.
        if (cameraProvider != null) cameraProvider.unbindAll();

        photoPreview.setVisibility(View.VISIBLE);
        confirmControls.setVisibility(View.VISIBLE);

        // Decodes a display-sized, EXIF-rotated bitmap; if decoding yields null, the ImageView
        // shows nothing but the buttons still work.
        Bitmap bmp = loadBitmapForPreview(outputFile.getAbsolutePath());
        photoPreview.setImageBitmap(bmp);
    }

    private void retake() {
        photoPreview.setImageBitmap(null);
        photoPreview.setVisibility(View.GONE);
        confirmControls.setVisibility(View.GONE);
        deleteQuietly(outputFile);
        outputFile = null;

        previewView.setVisibility(View.VISIBLE);
        captureControls.setVisibility(View.VISIBLE);
        startCamera();
    }

    private void confirmSend() {
        // Comprimir antes de entregar; si falla se entrega el original
        File compressed = compressPhoto(outputFile, 1600, 70);
        File delivered = compressed != null ? compressed : outputFile;

        Intent result = new Intent();
        result.putExtra(RESULT_PATH, delivered.getAbsolutePath());
        result.putExtra(RESULT_SIZE, delivered.length());
        result.putExtra(RESULT_MIME, "image/jpeg");
        setResult(RESULT_OK, result);
        finish();
    }

    private File compressPhoto(File original, int maxSide, int quality) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            // Reads only the dimensions. If the file cannot be decoded, outWidth and outHeight
            // stay -1, the loop below never runs, the full decode returns null and the method
            // returns null.
            BitmapFactory.decodeFile(original.getAbsolutePath(), opts);

            int w = opts.outWidth;
            int h = opts.outHeight;
            int inSample = 1;
            // This finds a power-of-two step that leaves the longest side at or under twice
            // maxSide. Example with maxSide 1600 (limit 3200): a 4000x3000 photo gives 4000 >
            // 3200, so inSample becomes 2; 2000 ≤ 3200 stops the loop, and it decodes at
            // 2000x1500.
            while (Math.max(w, h) / inSample > maxSide * 2) {
                inSample *= 2;
            }
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = inSample;

            Bitmap bmp = BitmapFactory.decodeFile(original.getAbsolutePath(), opts);
            if (bmp == null) return null;

            // Rotar según EXIF
            ExifInterface exif = new ExifInterface(original.getAbsolutePath());
            // Only the three pure rotations are applied; any other orientation value leaves the
            // pixels as decoded.
            int orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int degrees = 0;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:  degrees = 90;  break;
                case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
            }
            if (degrees != 0) {
                Matrix m = new Matrix();
                m.postRotate(degrees);
                Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0,
                    bmp.getWidth(), bmp.getHeight(), m, true);
                bmp.recycle();
                bmp = rotated;
            }

            // Escalar al máximo si excede
            int bw = bmp.getWidth(), bh = bmp.getHeight();
            if (bw > maxSide || bh > maxSide) {
                float scale = (float) maxSide / Math.max(bw, bh);
                Bitmap scaled = Bitmap.createScaledBitmap(bmp,
                    Math.round(bw * scale), Math.round(bh * scale), true);
                bmp.recycle();
                bmp = scaled;
            }

            // The original is deleted only after the compressed file is written, so any earlier
            // failure still leaves a file to deliver. The compressed file stays in the cache dir
            // for the caller to use.
            File out = File.createTempFile("photo_compressed_", ".jpg", getCacheDir());
            FileOutputStream fos = new FileOutputStream(out);
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.flush();
            fos.close();
            bmp.recycle();

            deleteQuietly(original);
            return out;
        } catch (IOException e) {
            Log.w(TAG, "compressPhoto failed, using original", e);
            return null;
        }
    }

    /**
     * Deletes any capture before finishing, so a cancelled session leaves no temp file behind.
     */
    private void cancelAndFinish() {
        deleteQuietly(outputFile);
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // While reviewing a photo, Back acts as Retake and returns to the live preview instead of
        // leaving the screen.
        if (confirmControls.getVisibility() == View.VISIBLE) {
            retake();
        } else {
            cancelAndFinish();
        }
    }

    private Bitmap loadBitmapForPreview(String path) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            // The subsample limit is twice the screen's longer side: on a 1080x2400 screen the
            // limit is 4800, so a 4000x3000 photo decodes at full size.
            int maxSide = Math.max(
                getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels);
            int w = opts.outWidth, h = opts.outHeight;
            int inSample = 1;
            while (Math.max(w, h) / inSample > maxSide * 2) inSample *= 2;
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = inSample;
            Bitmap bmp = BitmapFactory.decodeFile(path, opts);
            if (bmp == null) return null;

            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int degrees = 0;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:  degrees = 90;  break;
                case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
            }
            if (degrees != 0) {
                Matrix m = new Matrix();
                m.postRotate(degrees);
                Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0,
                    bmp.getWidth(), bmp.getHeight(), m, true);
                bmp.recycle();
                return rotated;
            }
            return bmp;
        } catch (Exception e) {
            Log.w(TAG, "loadBitmapForPreview failed", e);
            // On any exception it falls back to a plain full-size decode with no EXIF rotation,
            // which may itself return null.
            return BitmapFactory.decodeFile(path);
        }
    }

    /**
     * Accepts null and missing files; a failed delete is only logged, never thrown.
     */
    private static void deleteQuietly(File f) {
        if (f != null && f.exists() && !f.delete()) {
            Log.w(TAG, "Could not delete: " + f.getAbsolutePath());
        }
    }
}
