package com.brasania.translator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start command (README), not a test: Robolectric stands in for the device. It sends the
 * launcher intent to SplashActivity, lets the clock run past the splash into MainActivity, and
 * writes a PNG of each screen that it reaches to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With the choreographer paused, frames come only as the clock advances, so run() steps it
        // in 16 ms frames.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // 3000 ms plus the 1800 ms below reaches the 4800 ms after which the splash starts
        // MainActivity.
        run(3000);
        save(splash, "1-splash.png");

        run(1800);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Robolectric only records the started intent, so MainActivity is built from it here.
        MainActivity main = new JsBridge(next).activity;
        run(500);
        save(main, "2-main.png");
    }

    /** Lets the clock run frame by frame, since each vsync comes as the clock advances. */
    private static void run(long millis) {
        // Rounds up to whole frames: 500 ms runs 32 steps (512 ms), 3000 runs 188 (3008 ms) and
        // 1800 runs 113 (1808 ms).
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor must already be laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory of the run.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written: " + new File(dir, name).getAbsolutePath());
    }
}
