package com.brasania.translator;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;

/**
 * Capacitor plugin — drains buffered push messages from SQLite.
 */
@CapacitorPlugin(name = "TrPushCache")
public class TrPushCachePlugin extends Plugin {

    /**
     * Returns every unconsumed message and marks it consumed in the same step. A second call
     * returns only messages that arrived in between.
     */
    @PluginMethod
    public void consumePendingMessages(PluginCall call) {
        try {
            TrPushMessageDB db = TrPushMessageDB.getInstance(getContext());
            JSONArray messages = db.consumeMessages();
            JSObject ret = new JSObject();
            ret.put("messages", messages);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Failed to consume push messages", e);
        }
    }

    /**
     * Kept so JS callers can still call it. It resolves at once without touching the database.
     */
    @PluginMethod
    public void clearPendingMessages(PluginCall call) {
        // No-op: consumePendingMessages already marks messages as consumed.
        call.resolve();
    }
}
