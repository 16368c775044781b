package com.brasania.translator;

import android.util.Log;

import com.otaliastudios.transcoder.Transcoder;
import com.otaliastudios.transcoder.TranscoderListener;
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;

/**
 * Compresses a recorded video to an MP4 of at most 720 px on its short side, on the transcoder's
 * own background thread.
 */
public final class VideoCompressor {

    private static final String TAG = "VideoCompressor";

    /**
     * Called once per compress call, with the written output or with the reason it was not made.
     */
    public interface CompressCallback {
        void onSuccess(File out);

        void onError(Exception e);
    }

    private VideoCompressor() {}

    /**
     * Exactly one callback method runs for each call. Out is written by the transcoder and deleted
     * again on every path except success.
     */
    public static void compress(File in, File out, CompressCallback callback) {
        // atMost(720) limits the short side and keeps the aspect ratio, so 1920x1080 becomes
        // 1280x720. The output is capped at 2 Mb/s and 30 fps.
        Transcoder.into(out.getAbsolutePath())
            .addDataSource(in.getAbsolutePath())
            .setVideoTrackStrategy(DefaultVideoStrategy.atMost(720).bitRate(2_000_000L).frameRate(30).build())
            .setListener(new TranscoderListener() {
                @Override
                public void onTranscodeProgress(double progress) {}

                @Override
                public void onTranscodeCompleted(int successCode) {
                    // SUCCESS_NOT_NEEDED writes no output, so the caller keeps the original.
                    if (successCode == Transcoder.SUCCESS_NOT_NEEDED) {
                        out.delete();
                        callback.onError(new IOException("Video needs no compression"));
                    } else {
                        Log.i(TAG, "Compressed " + in.length() + " -> " + out.length() + " bytes");
                        callback.onSuccess(out);
                    }
                }

                @Override
                public void onTranscodeCanceled() {
                    // A cancelled run may leave a partial file, so it is removed.
                    out.delete();
                    callback.onError(new CancellationException("Compression cancelled"));
                }

                @Override
                public void onTranscodeFailed(Throwable exception) {
                    out.delete();
                    // The callback takes an Exception, so an Error or another Throwable is
                    // wrapped.
                    callback.onError(exception instanceof Exception
                        ? (Exception) exception : new RuntimeException(exception));
                }
            })
            .transcode();
    }
}
