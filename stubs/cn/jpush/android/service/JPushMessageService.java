/*
 * Stand-in for the JPush Android SDK's JPushMessageService, which no registry here serves.
 * It holds only the callbacks that the app overrides; the real SDK calls them when a push arrives.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageService extends Service {

    public void onMessage(Context context, CustomMessage customMessage) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
