package com.brasania.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private ActivityController<SplashActivity> launch() {
        // The splash's rings loop forever: frames come only as the clock moves.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup();
    }

    @Test
    public void firstLaunchShowsSplashThenMainAfter4800msAndLaterLaunchesGoStraightToMain() {
        ActivityController<SplashActivity> splash = launch();
        assertNotNull(splash.get().findViewById(R.id.ring2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4700));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(MainActivity.class.getName(),
            shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        ActivityController<SplashActivity> again = launch();
        assertEquals(MainActivity.class.getName(),
            shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.get().isFinishing());
    }

    @Test
    public void mainActivityRegistersPluginsAndStartsThePushPipeline() {
        JsBridge js = new JsBridge(new Intent(context, MainActivity.class));
        for (String plugin : new String[]{"MediaStore", "ShareReceiver", "TrNotificationSound",
                "TrPushCache", "VideoRecorder", "TrJPush"}) {
            assertNotNull(plugin, js.activity.getBridge().getPlugin(plugin));
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
            manager.getNotificationChannel("tr_messages").getImportance());
        assertEquals(TrKeepAliveService.class.getName(),
            shadowOf(js.activity).getNextStartedService().getComponent().getClassName());
    }
}
