package com.brasania.translator;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.WebViewListener;

/**
 * Capacitor host activity: registers the app's plugins, shows the last-screen overlay until the
 * page has loaded, keeps the push pipeline running and hands notification taps to JS.
 */
public class MainActivity extends BridgeActivity {

    /**
     * String extras that TrJPushReceiver puts on the intent of a push notification.
     */
    private static final String[] NOTIFICATION_EXTRAS = {"bridge_id", "group_id", "unread_count"};

    /**
     * Shows a saved screen or a placeholder on top of the WebView until the first page load
     * dismisses it, and saves a new screen in onStop.
     */
    private final ScreenshotOverlay screenshotOverlay = new ScreenshotOverlay();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before the bridge is built in super.onCreate.
        registerPlugin(MediaStorePlugin.class);
        registerPlugin(ShareReceiverPlugin.class);
        registerPlugin(TrNotificationSoundPlugin.class);
        registerPlugin(TrPushCachePlugin.class);
        registerPlugin(VideoRecorderPlugin.class);
        registerPlugin(TrJPushPlugin.class);
        super.onCreate(savedInstanceState);

        screenshotOverlay.applyAsWindowBackground(this);
        screenshotOverlay.showOverlay(this);
        // Without a bridge no page-load listener is added, so nothing dismisses the overlay.
        if (bridge != null) {
            bridge.addWebViewListener(new WebViewListener() {
                @Override
                public void onPageLoaded(WebView webView) {
                    screenshotOverlay.dismiss();
                }
            });
        }

        createMessageChannel();
        TrKeepAliveService.start(this);
        // A tap that cold-starts the app arrives here through the launch intent; taps while the
        // activity exists come through onNewIntent.
        handleNotificationIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleNotificationIntent(intent);
    }

    /**
     * Leaving the foreground saves the screen that the next start shows until the page loads.
     */
    @Override
    public void onStop() {
        screenshotOverlay.capture(this);
        super.onStop();
    }

    /**
     * The channel that TrJPushReceiver posts message notifications on.
     */
    private void createMessageChannel() {
        // Called on every start; re-creating an existing channel leaves its importance as it is,
        // so a user's change to it survives.
        NotificationChannel channel = new NotificationChannel("tr_messages", "Messages",
                NotificationManager.IMPORTANCE_HIGH);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * A tapped push notification opens this activity with the chat's ids; they go to JS once, and
     * are removed so that a recreated activity does not hand them on again.
     */
    private void handleNotificationIntent(Intent intent) {
        // With no bridge the method returns before removing anything, so the extras stay on the
        // intent.
        if (intent == null || bridge == null) return;
        JSObject data = new JSObject();
        for (String key : NOTIFICATION_EXTRAS) {
            String value = intent.getStringExtra(key);
            if (value != null) {
                data.put(key, value);
                intent.removeExtra(key);
            }
        }
        PluginHandle handle = bridge.getPlugin("TrJPush");
        // A plain launch has none of the extras and fires no event.
        if (data.length() > 0 && handle != null) {
            ((TrJPushPlugin) handle.getInstance()).fireNotificationOpened(data);
        }
    }
}
