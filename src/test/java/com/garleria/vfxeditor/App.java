package com.garleria.vfxeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app as the tests run it: MainActivity under Robolectric with the real Capacitor bridge, and
 * the web layer's part, calls posted to androidBridge as native-bridge.js posts them.
 */
public class App {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private int callbackId;

    private App(Intent intent) {
        // Robolectric reports no WebView package; the bridge reads its version.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Each test has a new data folder, but FileProvider keeps the roots it found first.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    public static App start() {
        return start(null);
    }

    public static App start(Intent intent) {
        return new App(intent);
    }

    public WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** Posts a call to MediaSaver and returns its callback id without waiting for the answer. */
    public String post(String method, JSONObject options) throws Exception {
        String id = String.valueOf(++callbackId);
        JSONObject message = new JSONObject().put("callbackId", id).put("pluginId", "MediaSaver")
                .put("methodName", method).put("options", options != null ? options : new JSONObject());
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge"))
                .postMessage(message.toString());
        drain();
        return id;
    }

    /** Runs the bridge's plugin thread and the main looper dry. */
    public void drain() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        activity.getBridge().execute(latch::countDown);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The answer to one call, waiting for the plugin's own worker threads too. */
    public JSONObject answer(String id) throws Exception {
        for (int i = 0; i < 1000; i++) {
            drain();
            String js = shadowOf(webView()).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No answer to call " + id);
    }

    /** Calls and returns the data of a success. */
    public JSONObject ok(String method, JSONObject options) throws Exception {
        JSONObject answer = answer(post(method, options));
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data") != null ? answer.getJSONObject("data") : new JSONObject();
    }

    /** Calls, expects a reject and returns its message. */
    public String rejected(String method, JSONObject options) throws Exception {
        return message(answer(post(method, options)));
    }

    public static String message(JSONObject answer) throws Exception {
        assertEquals(answer.toString(), false, answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    /** Answers the system file picker that the last call opened. */
    public void pick(int resultCode, Uri uri) {
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode,
                uri != null ? new Intent().setData(uri) : null);
    }

    /** What MediaStore receives for the first entry inserted into a collection. */
    public ByteArrayOutputStream gallery(Uri collection) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.withAppendedPath(collection, "1"), out);
        return out;
    }

    /** Options from name, value pairs. */
    public static JSONObject opts(Object... pairs) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
        return o;
    }
}
