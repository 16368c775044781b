/*
 * Drives the push receiver directly with hand-built custom and notification messages. It then
 * checks, through a JsBridge wrapped around MainActivity, what the page side sees: listener
 * events, the pending-message cache, per-chat unread counts and posted notifications. startApp
 * builds a fresh bridge before each test, and forgetDatabase clears the database singleton
 * afterwards so rows never carry over between tests. Listeners are always posted before the push
 * they wait for, and awaitReply then collects the event. The last test builds the keep-alive
 * service and checks its foreground notification.
 */
package com.brasania.translator;

import static com.brasania.translator.JsBridge.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The Robolectric application serves both as the receiver's context and as the source of the
     * NotificationManager whose shadow records posted notifications.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The receiver's callbacks are called as plain methods, with no service lifecycle around them.
     */
    private final TrJPushReceiver receiver = new TrJPushReceiver();
    private JsBridge js;

    @Before
    public void startApp() {
        js = new JsBridge(new Intent(context, MainActivity.class));
    }

    /** The cache is a process-wide singleton; each test gets the database of its own app. */
    @After
    public void forgetDatabase() throws Exception {
        // The field name must match the declared static field, or every test fails in teardown
        // with NoSuchFieldException; the null target in set marks a static field.
        Field instance = TrPushMessageDB.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Only extra is filled in; the message field stays null.
     */
    private void customPush(String extra) {
        CustomMessage message = new CustomMessage();
        message.extra = extra;
        receiver.onMessage(context, message);
    }

    /**
     * consumePendingMessages drains the cache, so each call returns only rows added since the
     * previous call.
     */
    private JSONArray pendingMessages() throws Exception {
        return js.call("TrPushCache", "consumePendingMessages", options()).getJSONObject("data").getJSONArray("messages");
    }

    @Test
    public void customPushIsCachedCountedForwardedAndNotified() throws Exception {
        // post returns the callback id that awaitReply later waits on; the listener must exist
        // before the push so the event has somewhere to go.
        String listener = js.post("TrJPush", "addListener", options("eventName", "dataReceived"));
        customPush("{\"bridge_id\":\"7\",\"message_id\":102,\"content\":\"hola\",\"title\":\"Ana\",\"body\":\"hola\",\"unread_count\":\"3\"}");
        JSONObject event = js.awaitReply(listener).getJSONObject("data");
        assertEquals("7", event.getString("bridge_id"));
        assertEquals("Ana", event.getString("title"));
        // The notification id is recomputed the same way the receiver is expected to build it,
        // from "bridge_" plus the chat id, giving one notification slot per chat.
        Notification posted = shadowOf(context.getSystemService(NotificationManager.class))
            .getNotification(("bridge_7").hashCode());
        assertEquals("tr_messages", posted.getChannelId());
        assertEquals("Ana", shadowOf(posted).getContentTitle().toString());

        customPush("{\"group_id\":\"9\",\"message_id\":101,\"translated_content\":\"hello\"}");
        JSONArray messages = pendingMessages();
        assertEquals(2, messages.length());
        // Message 101 comes first although it was pushed second, so pending messages come back
        // ordered by id: pushes 102 then 101 give [101, 102].
        assertEquals(101, messages.getJSONObject(0).getLong("id"));
        assertEquals(9, messages.getJSONObject(0).getLong("group_id"));
        assertEquals("hola", messages.getJSONObject(1).getString("content"));

        // Message 102 was already consumed, yet pushing it again adds no row, so the cache
        // remembers ids it has seen even after draining.
        customPush("{\"bridge_id\":\"7\",\"message_id\":102,\"content\":\"hola\"}");
        assertEquals(0, pendingMessages().length());

        JSONObject unreads = js.call("TrJPush", "consumePendingUnreads", options()).getJSONObject("data").getJSONObject("unreads");
        // Chat keys are "b_" or "g_" plus the id; the first push's unread_count of 3 plus one for
        // the repeated 102 without a count gives 4, and group 9, never given a count, has 1.
        assertEquals(4, unreads.getInt("b_7"));
        assertEquals(1, unreads.getInt("g_9"));
        // Unreads drain too: a second call returns an empty object.
        assertEquals(0, js.call("TrJPush", "consumePendingUnreads", options()).getJSONObject("data").getJSONObject("unreads").length());
    }

    @Test
    public void customPushWithBadJsonOrNoChatIsDropped() throws Exception {
        // One extra is not JSON and the other names neither bridge_id nor group_id; both must
        // leave no cache row and no notification.
        customPush("not json");
        customPush("{\"message_id\":5,\"content\":\"hola\"}");
        assertEquals(0, pendingMessages().length());
        assertEquals(0, shadowOf(context.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void arrivedNotificationIsCachedAndForwarded() throws Exception {
        String listener = js.post("TrJPush", "addListener", options("eventName", "dataReceived"));
        NotificationMessage message = new NotificationMessage();
        // Notification pushes carry the same keys in notificationExtras; the string "2" becomes
        // the count 2 under g_4.
        message.notificationExtras = "{\"group_id\":\"4\",\"message_id\":300,\"content\":\"hi\",\"unread_count\":\"2\"}";
        receiver.onNotifyMessageArrived(context, message);

        assertEquals("4", js.awaitReply(listener).getJSONObject("data").getString("group_id"));
        assertEquals(300, pendingMessages().getJSONObject(0).getLong("id"));
        assertEquals(2, js.call("TrJPush", "consumePendingUnreads", options()).getJSONObject("data")
            .getJSONObject("unreads").getInt("g_4"));
    }

    @Test
    public void tappedNotificationOpensMainActivityWhichHandsTheChatToJs() throws Exception {
        NotificationMessage message = new NotificationMessage();
        // bridge_id is a JSON number here but comes out as the string "12" in both the intent
        // extra and the event.
        message.notificationExtras = "{\"bridge_id\":12,\"unread_count\":\"5\"}";
        receiver.onNotifyMessageOpened(context, message);
        // getNextStartedActivity takes the intent off the shadow's queue, so each started activity
        // is seen once.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("12", opened.getStringExtra("bridge_id"));

        // A tap that cold-starts the app: the event waits for the listener.
        JsBridge coldStart = new JsBridge(new Intent(opened));
        // The event is built from the launch intent before any listener exists and is delivered
        // once one is added.
        String listener = coldStart.post("TrJPush", "addListener", options("eventName", "notificationOpened"));
        JSONObject event = coldStart.awaitReply(listener).getJSONObject("data");
        assertEquals("12", event.getString("bridge_id"));
        assertEquals("5", event.getString("unread_count"));

        // A tap while the app runs.
        listener = js.post("TrJPush", "addListener", options("eventName", "notificationOpened"));
        // newIntent runs onNewIntent on the live activity, the path for a tap while the app is in
        // front.
        js.controller.newIntent(new Intent(opened));
        assertEquals("12", js.awaitReply(listener).getJSONObject("data").getString("bridge_id"));
    }

    @Test
    public void notificationSoundAlwaysResolves() throws Exception {
        // Only the success flag is checked, not whether a sound was played.
        assertTrue(js.call("TrNotificationSound", "play", options()).getBoolean("success"));
    }

    @Test
    public void keepAliveServiceRunsInTheForegroundWithItsOngoingNotification() {
        // create() runs onCreate, so the foreground notification checked below must be started
        // there.
        Service service = Robolectric.buildService(TrKeepAliveService.class).create().get();
        ShadowService shadow = shadowOf(service);
        Notification notification = shadow.getLastForegroundNotification();
        assertEquals(9001, shadow.getLastForegroundNotificationId());
        assertEquals("tr_keepalive", notification.getChannelId());
        // The notification must carry FLAG_ONGOING_EVENT, and its channel must have minimum
        // importance.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(NotificationManager.IMPORTANCE_MIN, context.getSystemService(NotificationManager.class)
            .getNotificationChannel("tr_keepalive").getImportance());
    }
}
