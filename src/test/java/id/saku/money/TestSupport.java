package id.saku.money;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as a phone would, with the stand-ins installed, and talks to its bridge as the web app does. */
final class TestSupport {
    private TestSupport() {}

    static Context context() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /** The host gaps (no keystore, no WebView package) are covered before MainActivity starts. */
    static void installStandIns() {
        stubs.AndroidKeyStoreProvider.install();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.102";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    static ActivityController<MainActivity> startApp() {
        installStandIns();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void storage(String key, String value) {
        context().getSharedPreferences("CapacitorStorage", 0).edit().putString(key, value).commit();
    }

    /** The web app's side of the bridge: posts messages as JavaScript does and records every reply. */
    static final class WebApp extends MessageHandler {
        private final List<JSONObject> replies = new ArrayList<>();
        private final AtomicInteger ids = new AtomicInteger();

        WebApp(Bridge bridge) {
            super(bridge, bridge.getWebView(), null);
        }

        @Override
        public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult error) {
            try {
                JSONObject reply = new JSONObject().put("callbackId", call.getCallbackId()).put("success", error == null);
                if (ok != null) reply.put("data", new JSONObject(ok.toString()));
                if (error != null) reply.put("error", new JSONObject(error.toString()));
                synchronized (replies) {
                    replies.add(reply);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** Sends the call and returns its callback id without waiting. */
        String send(String plugin, String method, String options) {
            String id = String.valueOf(ids.incrementAndGet());
            postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
            return id;
        }

        JSONObject call(String plugin, String method, String options) {
            return await(send(plugin, method, options));
        }

        /** The first reply for the callback id, waiting up to 30 s while the main looper runs. */
        JSONObject await(String id) {
            long deadline = System.currentTimeMillis() + 30_000;
            while (System.currentTimeMillis() < deadline) {
                idle();
                for (JSONObject reply : replies(id)) return reply;
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            fail("no reply to call " + id);
            return null;
        }

        List<JSONObject> replies(String id) {
            List<JSONObject> found = new ArrayList<>();
            synchronized (replies) {
                for (JSONObject reply : replies) if (reply.optString("callbackId").equals(id)) found.add(reply);
            }
            return found;
        }

        /** Registers a listener as the web app's addListener does; its events arrive under the returned id. */
        String listen(String plugin, String event) {
            return send(plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
        }
    }
}
