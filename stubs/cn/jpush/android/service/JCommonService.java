/*
 * Stand-in for the JPush Android SDK's JCommonService, which no registry here serves:
 * a plain service that the app subclasses and declares in its manifest.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
