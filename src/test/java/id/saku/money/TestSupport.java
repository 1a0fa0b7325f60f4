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

    static android.app.Application context() {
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
        ledgerDatabase().close();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void storage(String key, String value) {
        context().getSharedPreferences("CapacitorStorage", 0).edit().putString(key, value).commit();
    }

    static String storage(String key) {
        return context().getSharedPreferences("CapacitorStorage", 0).getString(key, null);
    }

    /** A version 3 ledger: accounts BCA and Cash, pocket Food, card Visa and a Coffee favorite, with BCA holding 1,000,000. */
    static JSONObject ledger() {
        try {
            return new JSONObject("{\"version\":3,\"accounts\":[\"BCA\",\"Cash\"],"
                + "\"pockets\":[{\"id\":\"p1\",\"name\":\"Food\",\"budget\":500000}],"
                + "\"creditCards\":[{\"id\":\"c1\",\"name\":\"Visa\"}],"
                + "\"favorites\":[{\"id\":\"f1\",\"name\":\"Coffee\",\"amount\":25000,\"type\":\"expense\",\"account\":\"Cash\",\"pocketId\":\"p1\"}],"
                + "\"transactions\":[{\"id\":\"t0\",\"name\":\"Salary\",\"amount\":1000000,\"type\":\"income\",\"date\":\"2026-12-01\",\"account\":\"BCA\",\"pocketId\":\"\"}]}");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs user u1 in and keeps the ledger in Capacitor storage. */
    static void capacitorLedger(JSONObject ledger) {
        storage("saku-cloud-state-v1", "{\"user\":{\"id\":\"u1\"}}");
        storage("saku-ledger-v3-u1", ledger.toString());
    }

    /** Signs user u1 in and keeps the ledger in the SQLite ledger, built from the shipped schema, at the given revision. */
    static void sqliteLedger(JSONObject ledger, long revision) {
        storage("saku-cloud-state-v1", "{\"user\":{\"id\":\"u1\"}}");
        try (android.database.sqlite.SQLiteDatabase db = ledgerDatabase()) {
            org.json.JSONArray transactions = ledger.optJSONArray("transactions");
            JSONObject meta = new JSONObject(ledger.toString());
            meta.remove("transactions");
            db.execSQL("INSERT INTO ledger_meta (user_id, data_json, revision, synced_revision) VALUES (?, ?, ?, ?)", new Object[] {"u1", meta.toString(), revision, revision});
            for (int i = 0; transactions != null && i < transactions.length(); i++) {
                db.execSQL("INSERT INTO ledger_transaction (user_id, transaction_id, position, payload) VALUES (?, ?, ?, ?)",
                    new Object[] {"u1", transactions.getJSONObject(i).getString("id"), i, transactions.getJSONObject(i).toString()});
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The ledger database as the web app creates it, from the shipped schema. */
    static android.database.sqlite.SQLiteDatabase ledgerDatabase() {
        java.io.File file = context().getDatabasePath("saku-ledgerSQLite.db");
        file.getParentFile().mkdirs();
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            for (String statement : new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/assets/ledger-schema.sql"))).split(";")) {
                if (!statement.replaceAll("(?m)^--.*$", "").trim().isEmpty()) db.execSQL(statement);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return db;
    }

    /** The signed-in user's ledger as the app reads it. */
    static JSONObject currentLedger() {
        return CloudLedgerRepository.INSTANCE.loadCloudState(context()).getLedger();
    }

    static List<JSONObject> transactions() {
        List<JSONObject> found = new ArrayList<>();
        org.json.JSONArray array = currentLedger().optJSONArray("transactions");
        for (int i = 0; array != null && i < array.length(); i++) found.add(array.optJSONObject(i));
        return found;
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
