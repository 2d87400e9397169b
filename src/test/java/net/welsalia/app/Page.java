/*
 * The page's part, for the tests and for Start: starts the activity that the manifest's launcher
 * intent names, as Robolectric (the host) starts it, posts calls to the bridge's androidBridge
 * interface and reads the answers that come back through the WebView's evaluateJavascript.
 */
package net.welsalia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import java.security.MessageDigest;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

final class Page {

    final ActivityController<? extends Activity> controller;
    final BridgeActivity activity;
    private final WebView webView;
    private int callbackId;

    Page() throws Exception {
        // The host's WebView package; Capacitor's bridge checks its version.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        activity = (BridgeActivity) controller.get();
        webView = activity.getBridge().getWebView();
    }

    /** Posts a call as the page does and waits for its answer. */
    JSONObject call(String method, String options) throws Exception {
        return answer(post(method, options), 20000);
    }

    /** Posts a call as the page does; returns its callbackId. */
    String post(String method, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"AppUpdater\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** The message of an error answer. */
    static String error(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getString("message");
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** The answer to callbackId id that reaches the page within millis, or null. */
    JSONObject answer(String id, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return null;
    }
}
