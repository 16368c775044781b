package com.brasania.translator;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageService;

import com.getcapacitor.JSObject;

import org.json.JSONObject;

/**
 * Custom JPush receiver.
 * <p>
 * Handles:
 * - Custom messages (transparent push, background)
 * - Notification messages (arrived)
 * - Notification messages (clicked / opened)
 */
public class TrJPushReceiver extends JPushMessageService {

    /**
     * Log tag shared by every message in this receiver.
     */
    private static final String TAG = "TrJPushReceiver";

    /**
     * Handles a custom (transparent) message. The JSON comes from extra when that is non-empty,
     * otherwise from the message body. Invalid JSON is logged and dropped, so no notification is
     * shown.
     */
    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        // 透传消息 — extra 为空时回退到 message 正文
        String extras = customMessage.extra;
        String message = customMessage.message;
        Log.i(TAG, "onMessage: content=" + message + " extra=" + extras);

        // An empty extra string counts as absent, the same as null, so the body is used instead.
        String data = (extras != null && !extras.isEmpty()) ? extras : message;
        if (data == null || data.isEmpty()) {
            Log.w(TAG, "onMessage: no data, skip");
            return;
        }

        // Any parse or handling failure is caught here, so one bad payload cannot crash the push
        // service callback.
        try {
            JSONObject payload = new JSONObject(data);
            handlePushData(context, payload);
        } catch (Exception e) {
            Log.e(TAG, "onMessage parse error", e);
        }
    }

    /**
     * The system has already shown this notification. The work here only caches the message and
     * forwards it to JS; no second notification is built.
     */
    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
        // 通知消息到达 — 预写 SQLite，并转发 JS
        Log.i(TAG, "onNotifyMessageArrived: " + notificationMessage.notificationTitle);
        String extrasStr = notificationMessage.notificationExtras;
        // Without extras there is nothing to cache or forward, so the arrival is only logged.
        if (extrasStr != null && !extrasStr.isEmpty()) {
            try {
                JSONObject payload = new JSONObject(extrasStr);
                // The inner try keeps a SQLite failure from stopping the JS forward and unread
                // save below. Only a JSON parse failure skips those steps.
                try {
                    String bridgeIdStr = payload.optString("bridge_id", "");
                    String groupIdStr = payload.optString("group_id", "");
                    long messageId = payload.optLong("message_id", 0);
                    String direction = payload.optString("direction", "");
                    String content = payload.optString("content", "");
                    String translatedContent = payload.optString("translated_content", "");
                    String msgType = payload.optString("msg_type", "text");
                    String senderWa = payload.optString("sender_wa", "");
                    long timestamp = payload.optLong("timestamp", System.currentTimeMillis());
                    // Rows are stored only with a positive message_id and at least one non-empty
                    // text. The id is the primary key, so 0 is treated as missing.
                    if (messageId > 0 && (!content.isEmpty() || !translatedContent.isEmpty())) {
                        int bridgeId = 0, groupId = 0;
                        // Non-numeric or empty ids fall back to 0, which matches the column
                        // default.
                        try { bridgeId = Integer.parseInt(bridgeIdStr); } catch (NumberFormatException ignored) {}
                        try { groupId = Integer.parseInt(groupIdStr); } catch (NumberFormatException ignored) {}
                        TrPushMessageDB.getInstance(context).insertMessage(
                            messageId, bridgeId, groupId, direction,
                            content, translatedContent, msgType, senderWa, timestamp);
                    }
                } catch (Exception sqliteErr) {
                    Log.w(TAG, "SQLite pre-write failed in onNotifyMessageArrived", sqliteErr);
                }
                // 转发 JS + 保存未读数
                forwardToJS(payload);
                // Unlike handlePushData, this forwards to JS before saving unread counts. The two
                // steps are independent and each catches its own errors.
                savePendingUnreads(context, payload);
            } catch (Exception e) {
                Log.w(TAG, "onNotifyMessageArrived parse extras error", e);
            }
        }
    }

    /**
     * Opens MainActivity with the target chat ids copied from the notification extras, when
     * present.
     */
    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
        Log.i(TAG, "onNotifyMessageOpened: " + notificationMessage.notificationTitle);

        String extrasStr = notificationMessage.notificationExtras;
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP reuses an
        // existing MainActivity instead of stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (extrasStr != null && !extrasStr.isEmpty()) {
            try {
                JSONObject payload = new JSONObject(extrasStr);
                // Extras are copied as strings, even when the JSON holds numbers, to match the
                // string extras that handlePushData puts on its intent.
                if (payload.has("bridge_id"))
                    intent.putExtra("bridge_id", payload.optString("bridge_id"));
                if (payload.has("group_id"))
                    intent.putExtra("group_id", payload.optString("group_id"));
                if (payload.has("unread_count"))
                    intent.putExtra("unread_count", payload.optString("unread_count"));
            } catch (Exception e) {
                Log.w(TAG, "parse extras error", e);
            }
        }

        // The activity is started even when the extras are missing or fail to parse, so a tap
        // always opens the app.
        context.startActivity(intent);
    }

    /**
     * Handle a push payload: write SQLite, update pending_unreads,
     * notify JS layer, create notification.
     */
    private void handlePushData(Context context, JSONObject payload) {
        // All fields default to empty strings. The checks below treat empty as absent.
        String bridgeId = payload.optString("bridge_id", "");
        String groupId = payload.optString("group_id", "");
        String title = payload.optString("title", "");
        String body = payload.optString("body", "");
        String unreadCount = payload.optString("unread_count", "");

        // A payload without any chat target cannot be routed, so it is dropped before any side
        // effects.
        if (bridgeId.isEmpty() && groupId.isEmpty()) {
            Log.w(TAG, "handlePushData: no bridge_id or group_id");
            return;
        }

        // 1. 写入 SQLite 缓存（JS 层通过 consumePendingMessages 读取）
        try {
            // Same caching rule as onNotifyMessageArrived: a positive id and some text are
            // required, and unparsable ids become 0.
            long messageId = payload.optLong("message_id", 0);
            String direction = payload.optString("direction", "");
            String content = payload.optString("content", "");
            String translatedContent = payload.optString("translated_content", "");
            String msgType = payload.optString("msg_type", "text");
            String senderWa = payload.optString("sender_wa", "");
            long timestamp = payload.optLong("timestamp", System.currentTimeMillis());
            if (messageId > 0 && (!content.isEmpty() || !translatedContent.isEmpty())) {
                int bridgeIdInt = 0;
                int groupIdInt = 0;
                try { bridgeIdInt = Integer.parseInt(bridgeId); } catch (NumberFormatException ignored) {}
                try { groupIdInt = Integer.parseInt(groupId); } catch (NumberFormatException ignored) {}
                TrPushMessageDB.getInstance(context).insertMessage(
                    messageId, bridgeIdInt, groupIdInt, direction, content,
                    translatedContent, msgType, senderWa, timestamp);
            }
        } catch (Exception sqliteErr) {
            // A failed pre-write is only logged. The unread count, JS event and notification still
            // go ahead.
            Log.w(TAG, "SQLite pre-write failed in handlePushData", sqliteErr);
        }

        // 2. 写入 SharedPreferences pending_unreads（用于未读数）
        savePendingUnreads(context, payload);

        // 3. 通知 JS 层
        forwardToJS(payload);

        // 4. 创建通知
        Intent intent = new Intent(context, MainActivity.class);
        // Extras put here are the same keys that onNotifyMessageOpened sets, so MainActivity reads
        // both paths the same way.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!bridgeId.isEmpty()) intent.putExtra("bridge_id", bridgeId);
        if (!groupId.isEmpty()) intent.putExtra("group_id", groupId);
        if (!unreadCount.isEmpty()) intent.putExtra("unread_count", unreadCount);

        // One id per bridge, or per group when there is no bridge. Later pushes for the same chat
        // replace its notification instead of stacking. Bridge takes priority when both ids are
        // present.
        int notifyId = !bridgeId.isEmpty()
                ? ("bridge_" + bridgeId).hashCode()
                : ("group_" + groupId).hashCode();
        // The request code equals notifyId, so each chat keeps its own PendingIntent.
        // UPDATE_CURRENT refreshes its extras, such as unread_count, on each push.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The "tr_messages" channel must already exist on API 26+, or the notification is not
        // shown. It is not created in this class.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "tr_messages")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title.isEmpty() ? "New message" : title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification is posted if the service lookup returns null, but the cache and JS steps
        // above have already run.
        if (notificationManager != null) {
            notificationManager.notify(notifyId, builder.build());
            Log.i(TAG, "notification created: bridge=" + bridgeId + " group=" + groupId);
        }
    }

    /**
     * Save unread count to SharedPreferences pending_unreads.
     */
    private void savePendingUnreads(Context context, JSONObject payload) {
        // Everything is inside one try. A non-numeric unread_count throws in parseInt, and then
        // nothing is applied, including any bridge update staged before the throw.
        try {
            String bridgeId = payload.optString("bridge_id", "");
            String groupId = payload.optString("group_id", "");
            String unreadCount = payload.optString("unread_count", "");
            SharedPreferences prefs = context.getSharedPreferences("tr_pending_unreads", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // With a server count, the stored value only rises, so a late or out-of-order push
            // cannot lower it. Example: stored 5, push says 3, value stays 5.
            if (!bridgeId.isEmpty() && !unreadCount.isEmpty()) {
                int current = prefs.getInt("b_" + bridgeId, 0);
                int newVal = Integer.parseInt(unreadCount);
                if (newVal > current) editor.putInt("b_" + bridgeId, newVal);
            } else if (!bridgeId.isEmpty()) {
                int current = prefs.getInt("b_" + bridgeId, 0);
                editor.putInt("b_" + bridgeId, current + 1);
            }
            // Group counts follow the same rules, under a separate "g_" key, so a payload with
            // both ids updates both.
            if (!groupId.isEmpty() && !unreadCount.isEmpty()) {
                int current = prefs.getInt("g_" + groupId, 0);
                int newVal = Integer.parseInt(unreadCount);
                if (newVal > current) editor.putInt("g_" + groupId, newVal);
            } else if (!groupId.isEmpty()) {
                int current = prefs.getInt("g_" + groupId, 0);
                editor.putInt("g_" + groupId, current + 1);
            }
            editor.apply();
        } catch (Exception e) {
            Log.w(TAG, "savePendingUnreads failed", e);
        }
    }

    /**
     * Forward push payload to JS layer via TrJPushPlugin.
     */
    private void forwardToJS(JSONObject payload) {
        // Only routing and display fields are forwarded. Message content reaches JS through the
        // SQLite cache instead.
        try {
            JSObject data = new JSObject();
            data.put("bridge_id", payload.optString("bridge_id", ""));
            data.put("group_id", payload.optString("group_id", ""));
            data.put("unread_count", payload.optString("unread_count", ""));
            data.put("title", payload.optString("title", ""));
            data.put("body", payload.optString("body", ""));
            TrJPushPlugin.fireDataReceived(data);
        } catch (Exception e) {
            Log.w(TAG, "forwardToJS failed", e);
        }
    }
}
