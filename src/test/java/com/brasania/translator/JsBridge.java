package com.brasania.translator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test helper: starts MainActivity as Android does and calls the app's plugins the way its JS
 * does, through the MessageHandler that the bridge gives the WebView, reading the bridge's replies
 * (window.Capacitor.fromNative(...)) off the WebView.
 */
final class JsBridge {
    private static final String REPLY = "window.Capacitor.fromNative(";
    /**
     * Static, so ids never repeat across helpers in one run, and a stale reply cannot match a new
     * call.
     */
    private static int nextCallbackId;

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private final WebView webView;
    private final MessageHandler handler;

    JsBridge(Intent intent) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        // Gives Robolectric's WebView a current package, so the bridge's WebView version check
        // finds one.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        // The bridge registers its MessageHandler under this name, and JS posts messages through
        // it.
        handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    /** Calls plugin.method(options) and returns the reply: {success, data} or {success, error}. */
    JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        return awaitReply(post(plugin, method, options));
    }

    /** Starts a call without waiting, e.g. addListener, whose events come back under its id. */
    String post(String plugin, String method, JSONObject options) throws Exception {
        String callbackId = String.valueOf(++nextCallbackId);
        handler.postMessage(new JSONObject().put("callbackId", callbackId).put("pluginId", plugin)
            .put("methodName", method).put("options", options).toString());
        return callbackId;
    }

    /** Waits for the next reply under callbackId; each reply is taken once. */
    JSONObject awaitReply(String callbackId) throws Exception {
        // Plugins may reply from background threads, so the loop polls the looper and sleeps, for
        // up to 20 s.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only the last evaluated script is visible; a reply overwritten by a later one before
            // this poll is missed.
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(REPLY)) {
                // Drops the prefix and the closing parenthesis to leave the JSON argument.
                JSONObject reply = new JSONObject(js.substring(REPLY.length(), js.length() - 1));
                if (callbackId.equals(reply.getString("callbackId"))) {
                    // Evaluating an empty script replaces the last one, so the same reply is never
                    // returned twice.
                    webView.evaluateJavascript("", null);
                    return reply;
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("No reply to call " + callbackId);
    }

    static JSONObject options(Object... keysAndValues) throws Exception {
        JSONObject options = new JSONObject();
        // Takes key, value pairs; an odd count throws on the missing last value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            options.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return options;
    }
}
