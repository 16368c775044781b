package com.brasania.translator;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Plays the default notification sound.
 */
@CapacitorPlugin(name = "TrNotificationSound")
public class TrNotificationSoundPlugin extends Plugin {

    /**
     * Any playback error is ignored, and the call always resolves, so JS never sees a rejection.
     */
    @PluginMethod
    public void play(PluginCall call) {
        try {
            Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(getContext(), notificationUri);
            if (ringtone != null) ringtone.play();
        } catch (Exception ignored) {}
        call.resolve();
    }
}
