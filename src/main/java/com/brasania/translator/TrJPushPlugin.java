package com.brasania.translator;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;

/**
 * Capacitor plugin — hands push events and the unread counts that TrJPushReceiver keeps to JS.
 */
@CapacitorPlugin(name = "TrJPush")
public class TrJPushPlugin extends Plugin {

    /**
     * The loaded instance, through which the push receiver reaches JS; null while no bridge runs.
     */
    private static volatile TrJPushPlugin instance;

    @Override
    public void load() {
        // The most recently loaded plugin wins; the static methods reach JS through it.
        instance = this;
    }

    @Override
    protected void handleOnDestroy() {
        // Cleared only while it still points here, so a stale plugin's destroy cannot clear the
        // one a newer bridge loaded.
        if (instance == this) instance = null;
    }

    /**
     * Sends a push's routing fields to JS listeners. Without a loaded plugin the event is dropped;
     * the message itself still reaches JS through the SQLite cache.
     */
    public static void fireDataReceived(JSObject data) {
        TrJPushPlugin plugin = instance;
        if (plugin != null) {
            plugin.notifyListeners("dataReceived", data);
        }
    }

    /**
     * A tapped notification can cold-start the app, so the event is kept until a listener takes it.
     */
    public void fireNotificationOpened(JSObject data) {
        // The third argument keeps the event until a listener is added, so JS still gets a tap
        // that started the app before its listener existed.
        notifyListeners("notificationOpened", data, true);
    }

    /**
     * Returns the per-chat unread counts (keys b_&lt;bridge_id&gt; and g_&lt;group_id&gt;) and clears
     * them in the same step, so a second call returns only counts saved in between.
     */
    @PluginMethod
    public void consumePendingUnreads(PluginCall call) {
        // The receiver writes the counts to this same preferences file.
        SharedPreferences prefs = getContext().getSharedPreferences("tr_pending_unreads", Context.MODE_PRIVATE);
        JSObject unreads = new JSObject();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            unreads.put(entry.getKey(), entry.getValue());
        }
        // Cleared only after every entry has been copied into the reply.
        prefs.edit().clear().apply();
        JSObject ret = new JSObject();
        ret.put("unreads", unreads);
        call.resolve(ret);
    }
}
