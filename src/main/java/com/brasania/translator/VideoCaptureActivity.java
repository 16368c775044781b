/*
 * Records a clip with CameraX and lets the user watch it on a loop before sending or retaking it.
 * Once both permissions are granted, startCamera fetches the camera provider asynchronously and
 * bindCamera binds a preview plus an HD recorder. The record button toggles startRecording and
 * stopRecording, and the recorder's Finalize event calls onRecordingFinalized, which either
 * returns to the camera after an empty failure or switches to review. The fields recording
 * (non-null only while recording), outputFile (the current take) and the timer state are shared by
 * all these steps, and all of them run on the main thread.
 */
package com.brasania.translator;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

/**
 * VideoCaptureActivity — records a clip with an in-app preview, then lets the user review it
 * before sending.
 *
 * - Stops by itself after the maxDuration extra (seconds)
 * - Returns RESULT_OK with path + size of the .mp4 in the Intent extras
 */
public class VideoCaptureActivity extends AppCompatActivity {

    private static final String TAG = "VideoCaptureActivity";
    /**
     * Only a result carrying this code is handled in onRequestPermissionsResult; other codes go
     * only to super.
     */
    private static final int PERM_REQUEST_CODE = 1003;
    private static final String[] REQUIRED_PERMS =
        new String[]{ Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };

    /**
     * Read once in onCreate; an intent without it gets a 20-second limit.
     */
    public static final String EXTRA_MAX_DURATION = "maxDuration";
    public static final String RESULT_PATH = "path";
    public static final String RESULT_SIZE = "size";

    private PreviewView previewView;
    private FrameLayout videoPreviewContainer;
    private VideoView videoPreview;
    private FrameLayout btnRecord;
    private View recordInner;
    private TextView timerText;
    private TextView btnClose;
    private TextView btnFlip;
    private LinearLayout recordControls;
    private LinearLayout confirmControls;
    private TextView btnRetake;
    private TextView btnSend;

    /**
     * Replaced on every bind, and null until the provider has bound once, which startRecording
     * checks.
     */
    private VideoCapture<Recorder> videoCapture;
    private ProcessCameraProvider cameraProvider;
    /**
     * Non-null only while a take is running; the record and flip buttons decide by it, and
     * stopRecording and cancelAndFinish reset it.
     */
    private Recording recording;
    /**
     * Temp .mp4 in the cache dir for the current take. Retake, cancel and an empty failed take
     * delete it; confirmSend reports it.
     */
    private File outputFile;
    private boolean useFrontCamera = false;
    private int maxDuration;
    /**
     * Seconds since startRecording reset it to zero, advanced only by timerTick.
     */
    private int elapsedSeconds;
    /**
     * Main-looper handler, so timerTick may update views and stop the recording directly.
     */
    private final Handler timerHandler = new Handler(Looper.getMainLooper());

    /**
     * Ticks once a second while recording; stops the recording when maxDuration is reached.
     */
    private final Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            // With maxDuration 20, the 20th tick comes about 20 s after the start, sets 20 and
            // stops without reposting; a maxDuration of 0 or less stops at the first tick, after 1
            // s.
            elapsedSeconds++;
            timerText.setText(formatTime(elapsedSeconds));
            if (elapsedSeconds >= maxDuration) {
                stopRecording();
            } else {
                timerHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the display awake through a take that may run for the whole maxDuration.
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_video_capture);
        maxDuration = getIntent().getIntExtra(EXTRA_MAX_DURATION, 20);

        previewView = findViewById(R.id.previewView);
        videoPreviewContainer = findViewById(R.id.videoPreviewContainer);
        videoPreview = findViewById(R.id.videoPreview);
        btnRecord = findViewById(R.id.btnRecord);
        recordInner = findViewById(R.id.recordInner);
        timerText = findViewById(R.id.timerText);
        btnClose = findViewById(R.id.btnClose);
        btnFlip = findViewById(R.id.btnFlip);
        recordControls = findViewById(R.id.recordControls);
        confirmControls = findViewById(R.id.confirmControls);
        btnRetake = findViewById(R.id.btnRetake);
        btnSend = findViewById(R.id.btnSend);

        btnClose.setOnClickListener(v -> cancelAndFinish());
        btnRecord.setOnClickListener(v -> {
            // The recording field alone decides the mode, so one tap starts and the next stops.
            if (recording == null) startRecording(); else stopRecording();
        });
        btnFlip.setOnClickListener(v -> {
            // The lens cannot change in the middle of a recording.
            if (recording != null) return;
            useFrontCamera = !useFrontCamera;
            startCamera();
        });
        btnRetake.setOnClickListener(v -> retake());
        btnSend.setOnClickListener(v -> confirmSend());

        // The camera binds only when CAMERA and RECORD_AUDIO are both held; otherwise binding
        // waits for the permission result.
        if (allPermissionsGranted()) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this, REQUIRED_PERMS, PERM_REQUEST_CODE);
        }
    }

    private boolean allPermissionsGranted() {
        // Returns false at the first permission not granted.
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
        if (requestCode == PERM_REQUEST_CODE) {
            // Rechecks the real grant state instead of reading grantResults; if either permission
            // is missing, the activity finishes as cancelled.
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
        // The listener runs on the main executor, so binding and cancelAndFinish touch views on
        // the UI thread; if the provider cannot be fetched, the activity finishes as cancelled.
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
        // Unbinding first makes a flip or a retake replace the earlier use cases rather than add
        // to them.
        provider.unbindAll();
        CameraSelector selector = useFrontCamera
            ? CameraSelector.DEFAULT_FRONT_CAMERA
            : CameraSelector.DEFAULT_BACK_CAMERA;

        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // A fresh recorder per bind keeps videoCapture pointing at the use case that is actually
        // bound.
        Recorder recorder = new Recorder.Builder()
            .setQualitySelector(QualitySelector.from(Quality.HD))
            .build();
        videoCapture = VideoCapture.withOutput(recorder);

        try {
            // Bound to this activity's lifecycle; any exception from binding ends the activity as
            // cancelled.
            provider.bindToLifecycle(this, selector, preview, videoCapture);
        } catch (Exception e) {
            Log.e(TAG, "bindToLifecycle failed", e);
            cancelAndFinish();
        }
    }

    // RECORD_AUDIO is granted before the camera starts, and without it the activity finishes.
    @SuppressLint("MissingPermission")
    private void startRecording() {
        // A tap on record before the camera has bound does nothing.
        if (videoCapture == null) return;
        try {
            // If the file cannot be created, recording stays null, so the button remains in start
            // mode.
            outputFile = File.createTempFile("video_", ".mp4", getCacheDir());
        } catch (Exception e) {
            Log.e(TAG, "Cannot create temp file", e);
            return;
        }
        FileOutputOptions opts = new FileOutputOptions.Builder(outputFile).build();
        // Only the Finalize event is handled, delivered on the main executor once the file is
        // closed.
        recording = videoCapture.getOutput()
            .prepareRecording(this, opts)
            .withAudioEnabled()
            .start(ContextCompat.getMainExecutor(this), event -> {
                if (event instanceof VideoRecordEvent.Finalize) {
                    onRecordingFinalized((VideoRecordEvent.Finalize) event);
                }
            });

        // The selected state marks the inner button as recording, and the flip button is hidden so
        // the lens cannot change mid-take.
        recordInner.setSelected(true);
        btnFlip.setVisibility(View.INVISIBLE);
        elapsedSeconds = 0;
        timerText.setText(formatTime(0));
        // The first tick comes one second after the start, showing 00:01.
        timerHandler.postDelayed(timerTick, 1000);
    }

    private void stopRecording() {
        // The pending tick is removed first so it cannot fire again; stop() ends the take
        // asynchronously and its Finalize event arrives later.
        timerHandler.removeCallbacks(timerTick);
        if (recording != null) {
            recording.stop();
            recording = null;
        }
        recordInner.setSelected(false);
    }

    private void onRecordingFinalized(VideoRecordEvent.Finalize event) {
        // A recording closed by cancelAndFinish has nothing left to show.
        if (isFinishing()) return;
        // A recording that wrote nothing usable goes back to the camera.
        if (event.hasError() && (outputFile == null || outputFile.length() == 0)) {
            // An error with bytes written still goes on to review; only a take with no usable file
            // is discarded here.
            Log.e(TAG, "Recording failed: " + event.getError(), event.getCause());
            deleteQuietly(outputFile);
            outputFile = null;
            // The camera is still bound, so the user can record again right away.
            btnFlip.setVisibility(View.VISIBLE);
            return;
        }
        showConfirmState();
    }

    private void showConfirmState() {
        previewView.setVisibility(View.GONE);
        recordControls.setVisibility(View.GONE);
        btnFlip.setVisibility(View.GONE);
        // The camera is released while the user reviews the clip; retake rebinds it.
        if (cameraProvider != null) cameraProvider.unbindAll();

        videoPreviewContainer.setVisibility(View.VISIBLE);
        confirmControls.setVisibility(View.VISIBLE);
        // Plays the saved file; looping is set once the player is prepared.
        videoPreview.setVideoURI(Uri.fromFile(outputFile));
        videoPreview.setOnPreparedListener(mp -> mp.setLooping(true));
        videoPreview.start();
    }

    private void retake() {
        // Playback stops before the file it reads is deleted.
        videoPreview.stopPlayback();
        videoPreviewContainer.setVisibility(View.GONE);
        confirmControls.setVisibility(View.GONE);
        deleteQuietly(outputFile);
        outputFile = null;

        timerText.setText(formatTime(0));
        previewView.setVisibility(View.VISIBLE);
        recordControls.setVisibility(View.VISIBLE);
        btnFlip.setVisibility(View.VISIBLE);
        // showConfirmState unbound the camera, so it is bound again here.
        startCamera();
    }

    private void confirmSend() {
        videoPreview.stopPlayback();
        Intent result = new Intent();
        // The send button is shown only after a finalized take with a file, and retake hides it
        // before clearing outputFile.
        result.putExtra(RESULT_PATH, outputFile.getAbsolutePath());
        result.putExtra(RESULT_SIZE, outputFile.length());
        setResult(RESULT_OK, result);
        finish();
    }

    private void cancelAndFinish() {
        timerHandler.removeCallbacks(timerTick);
        if (recording != null) {
            // close() ends the take at once; its later Finalize event is ignored by the
            // isFinishing check.
            recording.close();
            recording = null;
        }
        // deleteQuietly accepts null, so cancelling before any take is fine.
        deleteQuietly(outputFile);
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back from the review returns to the camera instead of leaving.
        if (confirmControls.getVisibility() == View.VISIBLE) {
            retake();
        } else {
            cancelAndFinish();
        }
    }

    private static String formatTime(int seconds) {
        // For 75 seconds this gives 01:15; Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private static void deleteQuietly(File f) {
        // Never throws; it only logs when an existing file cannot be deleted.
        if (f != null && f.exists() && !f.delete()) {
            Log.w(TAG, "Could not delete: " + f.getAbsolutePath());
        }
    }
}
