/*
 * Robolectric tests of the app's start: the splash timing on the first and on later launches, back
 * during the splash, MainActivity's plugins, notification channel and service, and the start
 * overlay. launch() builds SplashActivity with a paused choreographer so that time moves only when
 * a test advances the main looper, and JsBridge builds MainActivity. The overlay test also shows
 * how a screen captured in onStop carries over to the next start.
 */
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
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.robolectric.RuntimeEnvironment;

import com.getcapacitor.Bridge;
import com.getcapacitor.WebViewListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private ActivityController<SplashActivity> launch() {
        // The splash's rings loop forever: frames come only as the clock moves.
        ShadowChoreographer.setPaused(true);
        // With a 16 ms frame delay, each 16 ms clock step delivers exactly one frame.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // The launcher intent resolves to the app's entry activity, as a tap on the home screen
        // would.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup();
    }

    @Test
    public void firstLaunchShowsSplashThenMainAfter4800msAndLaterLaunchesGoStraightToMain() {
        ActivityController<SplashActivity> splash = launch();
        assertNotNull(splash.get().findViewById(R.id.ring2));
        // At 4700 ms nothing has started yet; the next 100 ms passes the 4800 ms mark and
        // MainActivity starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4700));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(MainActivity.class.getName(),
            shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        // Once it has left, the rings end their cycle and stop (frames come one per clock step).
        View ring = splash.get().findViewById(R.id.ring1);
        // 250 frames of 16 ms cover 4000 ms; if the scale is unchanged one frame later, the
        // animation has stopped.
        for (int frame = 0; frame < 250; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        float scale = ring.getScaleX();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        assertEquals(scale, ring.getScaleX(), 0f);

        // The second launch shares the application state left by the first and must forward to
        // MainActivity at once, without any clock advance.
        ActivityController<SplashActivity> again = launch();
        assertEquals(MainActivity.class.getName(),
            shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.get().isFinishing());
    }

    @Test
    public void backDuringTheSplashLeavesWithoutOpeningMainLater() {
        ActivityController<SplashActivity> splash = launch();
        // Back goes through the dispatcher, then the activity is destroyed; 5000 ms passes the
        // 4800 ms mark, so a delayed start would have shown.
        splash.get().getOnBackPressedDispatcher().onBackPressed();
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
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
        // TrKeepAliveService.start in onCreate shows up as the next started service.
        assertEquals(TrKeepAliveService.class.getName(),
            shadowOf(js.activity).getNextStartedService().getComponent().getClassName());
    }

    /**
     * The overlay is added last to the decor view, so the last child is the view on top.
     */
    private static View topOfDecor(MainActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        return decor.getChildAt(decor.getChildCount() - 1);
    }

    @Test
    public void overlayShowsTheSkeletonUntilThePageLoadsAndTheLastScreenOnTheNextStart() throws Exception {
        JsBridge js = new JsBridge(new Intent(context, MainActivity.class));
        View skeleton = topOfDecor(js.activity);
        // On a first start no screen has been saved yet, so the overlay is the LinearLayout
        // skeleton.
        assertTrue(skeleton instanceof LinearLayout);
        WebView webView = js.activity.getBridge().getWebView();
        // What the bridge's WebViewClient does once the page has loaded fully (progress 100).
        Method listeners = Bridge.class.getDeclaredMethod("getWebViewListeners");
        listeners.setAccessible(true);
        for (Object listener : (List<?>) listeners.invoke(js.activity.getBridge())) {
            ((WebViewListener) listener).onPageLoaded(webView);
        }
        // Idling lets any work that the dismissal posts to the main looper finish before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(skeleton.getParent());

        // Pausing and stopping runs onStop, whose capture writes last_screen.jpg to the files dir.
        js.controller.pause().stop();
        assertTrue(new File(context.getFilesDir(), "last_screen.jpg").exists());
        // A new MainActivity now starts with the saved screen as an ImageView instead of the
        // skeleton.
        assertTrue(topOfDecor(new JsBridge(new Intent(context, MainActivity.class)).activity) instanceof ImageView);
    }
}
