/*
 * Robolectric tests that drive the AppLock and AppUpdate plugins through the running activity's
 * bridge. Each test starts the app on a connected Wi-Fi network and serves a fresh temporary
 * directory over local HTTPS. That server's SSL context becomes the default, and its URL goes into
 * the saku.updateUrl property; all of this is undone afterwards. The lock tests steer the shadowed
 * biometric manager and prompt, and check the window's FLAG_SECURE and the stored lock setting.
 * The update tests build real signed archives with keytool, aapt and apksigner, publish them, and
 * check validation, the metered-network rule, the installer intent, mismatch handling and
 * cancelling.
 */
package id.saku.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.WindowManager;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowNetworkInfo;
import stubs.StaticFileServer;

@RunWith(RobolectricTestRunner.class)
public class AppLockAndUpdateTest {
    private ActivityController<MainActivity> app;
    private TestSupport.WebApp web;
    private File hosted;
    private StaticFileServer host;

    /**
     * The socket factory and the update URL both come from the server, so they are set only after
     * it exists.
     */
    @Before
    public void setUp() throws Exception {
        app = TestSupport.startApp();
        network(ConnectivityManager.TYPE_WIFI);
        web = new TestSupport.WebApp(app.get().getBridge());
        hosted = Files.createTempDirectory("updates").toFile();
        host = new StaticFileServer(hosted, true);
        HttpsURLConnection.setDefaultSSLSocketFactory(host.sslContext().getSocketFactory());
        System.setProperty("saku.updateUrl", host.url());
    }

    /**
     * Replaces the active network with a connected one of the given type. TYPE_MOBILE is what
     * makes getStatus report metered further down.
     */
    private static void network(int type) {
        shadowOf(TestSupport.context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        host.close();
        app.close();
        System.clearProperty("saku.updateUrl");
    }

    /**
     * Feeds the given value to the shadowed biometric manager, with plain authentication off, then
     * asks the plugin for its status. It returns available and reason joined by a colon, so an
     * available status with an empty reason gives true:.
     */
    private String reason(int answer) {
        ShadowBiometricManager biometrics = org.robolectric.shadow.api.Shadow.extract(TestSupport.context().getSystemService(android.hardware.biometrics.BiometricManager.class));
        biometrics.setCanAuthenticate(false);
        biometrics.setAuthenticatorType(answer);
        JSONObject status = web.call("AppLock", "status", "{}").optJSONObject("data");
        return status.optBoolean("available") + ":" + status.optString("reason");
    }

    @Test
    public void appLockStatusReportsTheReasonForEachAnswer() {
        // A device credential alone counts as available with no reason. Each error answer maps to
        // its own reason string.
        assertEquals("true:", reason(android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL));
        assertEquals("false:none_enrolled", reason(android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED));
        assertEquals("false:unavailable", reason(android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE));
        assertEquals("false:unsupported", reason(android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED));
    }

    @Test
    public void authenticateShowsThePromptAndResolvesItsOutcome() throws Exception {
        // send returns a handle without waiting, because the reply only comes once the prompt
        // below is completed.
        String first = web.send("AppLock", "authenticate", "{\"title\":\"Open Saku\"}");
        awaitPrompt();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(web.await(first).getJSONObject("data").getBoolean("authenticated"));

        String second = web.send("AppLock", "authenticate", "{}");
        awaitPrompt();
        // An error completes the call with authenticated false and passes the error's message
        // through unchanged.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Cancelled by user");
        JSONObject reply = web.await(second).getJSONObject("data");
        assertFalse(reply.getBoolean("authenticated"));
        assertEquals("Cancelled by user", reply.getString("message"));
    }

    /**
     * Polls up to 2000 times, 5 ms apart, idling the main looper each time, until the plugin has
     * shown a prompt. The assert fails the test if none appeared.
     */
    private static void awaitPrompt() throws InterruptedException {
        for (int i = 0; i < 2000 && ShadowBiometricPrompt.getCurrentPrompt() == null; i++) {
            TestSupport.idle();
            Thread.sleep(5);
        }
        assertTrue(ShadowBiometricPrompt.getCurrentPrompt() != null);
    }

    @Test
    public void setSecureAddsAndClearsFlagSecure() {
        web.call("AppLock", "setSecure", "{\"secure\":true}");
        assertTrue((app.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        web.call("AppLock", "setSecure", "{\"secure\":false}");
        assertEquals(0, app.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * The lock setting is read from the web storage key saku-app-lock-v1. With nothing stored it
     * reads as disabled.
     */
    @Test
    public void appLockStateReadsTheSavedSetting() {
        AppLockState state = AppLockState.INSTANCE;
        assertFalse(state.isAppLockEnabled(TestSupport.context()));
        TestSupport.storage("saku-app-lock-v1", "{\"enabled\":true}");
        assertTrue(state.isAppLockEnabled(TestSupport.context()));
        TestSupport.storage("saku-app-lock-v1", "{\"enabled\":false}");
        assertFalse(state.isAppLockEnabled(TestSupport.context()));
        // Malformed JSON also reads as disabled rather than throwing.
        TestSupport.storage("saku-app-lock-v1", "{enabled");
        assertFalse(state.isAppLockEnabled(TestSupport.context()));
    }

    // --- AppUpdate ---

    private static File tools;

    /**
     * Merges stderr into stdout and reads all output before waitFor, so a full pipe cannot stall
     * the tool. A nonzero exit throws with the command and its output.
     */
    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + ": " + output);
        return output;
    }

    /** A signing key, made once per run. */
    private static File keystore(String name) throws Exception {
        // tools is static, so all tests share one directory, and each named key is generated only
        // the first time it is asked for.
        if (tools == null) tools = Files.createTempDirectory("apk-tools").toFile();
        File store = new File(tools, name + ".p12");
        if (!store.exists()) {
            // An RSA 2048 key in PKCS12, valid for two days, whose alias and common name are both
            // the given name.
            run("keytool", "-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=" + name,
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit");
        }
        return store;
    }

    /** A real, signed archive: aapt writes the manifest, apksigner signs it. */
    private static byte[] apk(String packageName, int versionCode, String signer) throws Exception {
        // tools must already exist here. Each test that builds an archive calls installedSigner
        // first, and that call creates the directory through keystore.
        File dir = Files.createTempDirectory(tools.toPath(), "apk").toFile();
        // The manifest carries only the package, the version code and SDK levels. Package and
        // version code are the values the mismatch test varies.
        Files.writeString(new File(dir, "AndroidManifest.xml").toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
            + packageName + "\" android:versionCode=\"" + versionCode + "\"><uses-sdk android:minSdkVersion=\"31\" android:targetSdkVersion=\"34\"/><application/></manifest>");
        // aapt links against framework resources at a fixed path and writes an unsigned archive.
        // apksigner then signs it with the named key, with v4 signing off so no separate signature
        // file is written.
        run("aapt", "package", "-f", "-M", dir + "/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", dir + "/unsigned.apk");
        run("apksigner", "sign", "--ks", keystore(signer).getPath(), "--ks-pass", "pass:changeit", "--v4-signing-enabled", "false",
            "--out", dir + "/signed.apk", dir + "/unsigned.apk");
        return Files.readAllBytes(new File(dir, "signed.apk").toPath());
    }

    /** The installed app is signed with the "saku" key. */
    private static void installedSigner() throws Exception {
        java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
        try (java.io.InputStream in = new java.io.FileInputStream(keystore("saku"))) {
            keys.load(in, "changeit".toCharArray());
        }
        // The saku certificate becomes the installed package's only signer. Archives signed with
        // that key match it, and those signed with the other key do not.
        Signature signer = new Signature(keys.getCertificate("saku").getEncoded());
        shadowOf(TestSupport.context().getPackageManager()).getInternalMutablePackageInfo("id.saku.money").signingInfo =
            new SigningInfo(3, Collections.singletonList(signer), Collections.emptyList(), Collections.emptyList());
    }

    /** Puts the archive on the update host as saku-<name>.apk and returns its SHA-256. */
    private String publish(int name, byte[] apk) throws Exception {
        // Writes saku-<name>.apk, replacing any earlier file of that name, so a test can republish
        // under the same URL.
        Files.write(new File(hosted, "saku-" + name + ".apk").toPath(), apk);
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte give a 64-character digest.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * Builds the downloadAndInstall request, whose URL names saku-<versionCode>.apk on the test
     * host. extra is spliced in raw before the closing brace, so it must start with a comma, as in
     * ,"allowMetered":true.
     */
    private String update(int versionCode, int bytes, String sha256, String extra) {
        return "{\"url\":\"" + host.url() + "/saku-" + versionCode + ".apk\",\"bytes\":" + bytes + ",\"sha256\":\"" + sha256
            + "\",\"versionCode\":" + versionCode + extra + "}";
    }

    @Test
    public void getStatusReportsTheBuildAndNetwork() throws Exception {
        shadowOf(TestSupport.context().getPackageManager()).setCanRequestPackageInstalls(false);
        JSONObject status = web.call("AppUpdate", "getStatus", "{}").getJSONObject("data");
        // 17 and 2.5.0 are the installed build's version, so updates here use 18 and up, and 17
        // itself is rejected below.
        assertEquals(17, status.getInt("versionCode"));
        assertEquals("2.5.0", status.getString("versionName"));
        assertFalse(status.getBoolean("metered"));
        assertFalse(status.getBoolean("canInstallPackages"));
    }

    @Test
    public void downloadsChecksAndOpensTheInstaller() throws Exception {
        installedSigner();
        byte[] apk = apk("id.saku.money", 18, "saku");
        String sha = publish(18, apk);
        shadowOf(TestSupport.context().getPackageManager()).setCanRequestPackageInstalls(true);
        String events = web.listen("AppUpdate", "downloadProgress");
        // The checksum is sent uppercased and still accepted.
        JSONObject reply = web.call("AppUpdate", "downloadAndInstall", update(18, apk.length, sha.toUpperCase(), ""));
        assertEquals("installerOpened", reply.getJSONObject("data").getString("status"));
        List<JSONObject> progress = web.replies(events);
        // The last progress event reports the full archive length.
        assertEquals(apk.length, progress.get(progress.size() - 1).getJSONObject("data").getLong("bytes"));
        Intent installer = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The installer receives a content URI from the app's file provider for the cached
        // archive, with read permission granted.
        assertEquals("content://id.saku.money.fileprovider/updates/saku-18.apk", installer.getData().toString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void withoutInstallPermissionOpensTheUnknownSourcesSettings() throws Exception {
        installedSigner();
        byte[] apk = apk("id.saku.money", 19, "saku");
        String sha = publish(19, apk);
        shadowOf(TestSupport.context().getPackageManager()).setCanRequestPackageInstalls(false);
        JSONObject reply = web.call("AppUpdate", "downloadAndInstall", update(19, apk.length, sha, ""));
        assertEquals("permissionRequired", reply.getJSONObject("data").getString("status"));
        // The looper is idled before checking for the settings screen, because it opens only after
        // the reply.
        TestSupport.idle();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app.get()).getNextStartedActivity().getAction());
    }

    private String code(JSONObject reply) throws Exception {
        // Reduces a reply to ok or to its error code.
        return reply.getBoolean("success") ? "ok" : reply.optJSONObject("error").optString("code");
    }

    @Test
    public void invalidMetadataAndMeteredNetworksAreRejected() throws Exception {
        String sha = "a".repeat(64);
        // Each request breaks one rule: zero bytes, 200,000,001 bytes, a version not above the
        // installed 17, a 63-character checksum, plain http, and localhost in place of 127.0.0.1.
        // All of them must come back INVALID_UPDATE.
        for (String bad : new String[] {
            update(18, 0, sha, ""), update(18, 200_000_001, sha, ""), update(17, 10, sha, ""), update(18, 10, sha.substring(1), ""),
            update(18, 10, sha, "").replace("https://", "http://"), update(18, 10, sha, "").replace("127.0.0.1", "localhost")}) {
            assertEquals(bad, "INVALID_UPDATE", code(web.call("AppUpdate", "downloadAndInstall", bad)));
        }
        network(ConnectivityManager.TYPE_MOBILE);
        assertTrue(web.call("AppUpdate", "getStatus", "{}").getJSONObject("data").getBoolean("metered"));
        // On a metered network a download needs allowMetered. With it the request gets past that
        // check and then fails as UPDATE_FAILED, since this test published no archive with that
        // checksum.
        assertEquals("METERED_CONFIRMATION_REQUIRED", code(web.call("AppUpdate", "downloadAndInstall", update(18, 10, sha, ""))));
        assertEquals("UPDATE_FAILED", code(web.call("AppUpdate", "downloadAndInstall", update(18, 10, sha, ",\"allowMetered\":true"))));
    }

    @Test
    public void sizeChecksumPackageVersionAndSignerMismatchesFailAndLeaveNoFile() throws Exception {
        installedSigner();
        // This is where a verified download would be cached, and every failure must leave it
        // absent.
        File cached = new File(new File(TestSupport.context().getCacheDir(), "updates"), "saku-18.apk");
        byte[] good = apk("id.saku.money", 18, "saku");
        String sha = publish(18, good);
        // One request is one byte short of the real size; the other has the right size but a wrong
        // checksum.
        String[] cases = {update(18, good.length - 1, sha, ""), update(18, good.length, "b".repeat(64), "")};
        for (String bad : cases) {
            assertEquals("UPDATE_FAILED", code(web.call("AppUpdate", "downloadAndInstall", bad)));
            assertFalse(cached.exists());
        }
        // Each archive has a correct size and checksum but differs in package, in version (21
        // where 18 is asked for) or in signing key.
        byte[][] wrong = {apk("com.example.other", 18, "saku"), apk("id.saku.money", 21, "saku"), apk("id.saku.money", 18, "other")};
        for (byte[] archive : wrong) {
            // Republishing under 18 overwrites the file, so the request URL stays the same.
            String hash = publish(18, archive);
            assertEquals("UPDATE_FAILED", code(web.call("AppUpdate", "downloadAndInstall", update(18, archive.length, hash, ""))));
            assertFalse(cached.exists());
        }
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        // Two million bytes from a fixed seed give a download long enough to cancel partway
        // through, with identical content on every run.
        byte[] large = new byte[2_000_000];
        new Random(1).nextBytes(large);
        String sha = publish(18, large);
        // A cancel while the response is awaited makes the connection fail, and still reads as cancelled.
        host.pauseMillis = 2000;
        // A 2000 ms server pause with a 500 ms sleep makes the cancel arrive while the response is
        // still pending.
        String early = web.send("AppUpdate", "downloadAndInstall", update(18, 2_000_000, sha, ""));
        Thread.sleep(500);
        web.call("AppUpdate", "cancel", "{}");
        assertEquals("CANCELLED", code(web.await(early)));
        // With the shorter pause, the loop waits up to 2000 × 5 ms for the first progress event,
        // so the second cancel lands while the body is streaming.
        host.pauseMillis = 50;
        String events = web.listen("AppUpdate", "downloadProgress");
        String download = web.send("AppUpdate", "downloadAndInstall", update(18, 2_000_000, sha, ""));
        for (int i = 0; i < 2000 && web.replies(events).isEmpty(); i++) Thread.sleep(5);
        web.call("AppUpdate", "cancel", "{}");
        assertEquals("CANCELLED", code(web.await(download)));
        // Neither cancelled download leaves a cached file.
        assertFalse(new File(new File(TestSupport.context().getCacheDir(), "updates"), "saku-18.apk").exists());
    }
}
