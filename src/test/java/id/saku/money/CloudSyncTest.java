/*
 * Robolectric tests for the background cloud sync job, run against a local stub API server whose
 * URL goes into saku.syncUrl. Each test saves a session the server accepts and clears the
 * foreground flag. It then seeds the ledger and the saku-cloud-state-v1 record in web storage and
 * runs WidgetCloudSyncJob as the system would. Afterwards it checks the server's request log,
 * stored ledger and spreadsheet grid, and the state written back. The tests cover single and
 * chunked uploads, conflicts, token refresh, sheet batching, early exits and the GoogleAuth
 * plugin's scheduling.
 */
package id.saku.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import java.lang.reflect.Field;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowJobService;
import stubs.CloudApiServer;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    private CloudApiServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.installStandIns();
        context = TestSupport.context();
        // The job backs off while this flag is set, as a later test shows, so every test starts
        // with it off.
        MainActivity.isStarted = false;
        server = new CloudApiServer("access-1", "refresh-1");
        System.setProperty("saku.syncUrl", server.url());
        // This pair matches what the server expects, so requests authenticate until a test expires
        // a token.
        SecureSessionStore.INSTANCE.save(context, new SessionTokens("access-1", "refresh-1"));
    }

    @After
    public void tearDown() {
        server.close();
        System.clearProperty("saku.syncUrl");
    }

    /** Starts the job as the system does and waits for jobFinished; returns whether it asked to be rescheduled. */
    private static boolean runJob() throws Exception {
        WidgetCloudSyncJob job = Robolectric.setupService(WidgetCloudSyncJob.class);
        Field unsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        // allocateInstance creates a JobParameters without running any constructor, giving
        // onStartJob an argument to receive.
        JobParameters params = (JobParameters) ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(JobParameters.class);
        // onStartJob must return true, meaning the work continues elsewhere and ends with
        // jobFinished.
        assertTrue(job.onStartJob(params));
        ShadowJobService shadow = shadowOf(job);
        // Polls every 20 ms for up to one minute before failing.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!shadow.getIsJobFinished()) {
            if (System.currentTimeMillis() > deadline) fail("the sync job did not finish");
            Thread.sleep(20);
        }
        return shadow.getIsRescheduleNeeded();
    }

    private static JSONObject state() throws Exception {
        return new JSONObject(TestSupport.storage("saku-cloud-state-v1"));
    }

    private static void dirty(String extra) {
        // Describes a signed-in user u1 with unsynced changes at revision 0. extra is spliced
        // before the closing brace, so it must start with a comma.
        TestSupport.storage("saku-cloud-state-v1", "{\"user\":{\"id\":\"u1\"},\"dirty\":true,\"revision\":0" + extra + "}");
    }

    @Test
    public void dirtyLedgerIsUploadedWithOnePutAndTheSheetIsPushed() throws Exception {
        TestSupport.capacitorLedger(TestSupport.ledger());
        dirty("");
        server.linkSpreadsheet("https://sheets.example/s1");
        // One PUT based on revision 0 carries the whole ledger, and the job does not ask to be
        // rescheduled. The state moves to revision 1 with dirty and sheetPending cleared. The
        // linked sheet's tabs get a header row followed by the data.
        assertFalse(runJob());
        assertEquals(1, server.requests.stream().filter(r -> r.startsWith("PUT /v2/sync?baseRevision=0")).count());
        assertEquals(TestSupport.ledger().toString(), server.ledger().toString());
        JSONObject state = state();
        assertEquals(1, state.getInt("revision"));
        assertFalse(state.getBoolean("dirty"));
        assertFalse(state.getBoolean("sheetPending"));
        assertEquals("https://sheets.example/s1", state.getString("spreadsheetUrl"));
        assertNotNull(state.optString("lastSyncedAt", null));
        List<List<String>> transactions = server.grid.get("Transactions");
        assertEquals("id", transactions.get(0).get(0));
        assertEquals("t0", transactions.get(1).get(0));
        assertEquals("1000000", transactions.get(1).get(4));
        assertEquals("BCA", server.grid.get("Accounts").get(1).get(0));
    }

    @Test
    public void largeSqliteLedgerIsUploadedInChunksAndMarkedSynced() throws Exception {
        JSONObject ledger = TestSupport.ledger();
        // Adds 2,500 transactions to the base ledger's one, for 2,501 in total.
        for (int i = 0; i < 2500; i++) {
            ledger.getJSONArray("transactions").put(new JSONObject().put("id", "bulk-" + i).put("name", "Groceries at the market " + i)
                .put("amount", 1000 + i).put("type", "expense").put("date", "2026-11-01").put("account", "Cash").put("pocketId", "p1"));
        }
        // This ledger is kept in SQLite, and after the upload its snapshot reports synced revision
        // 5.
        TestSupport.sqliteLedger(ledger, 4);
        LedgerStore.INSTANCE.saveLedger(context, "u1", TestSupport.currentLedger(), 4);
        // The state carries no dirty flag, yet the upload still happens: the job starts a chunked
        // session and sends a chunk with index=1.
        TestSupport.storage("saku-cloud-state-v1", "{\"user\":{\"id\":\"u1\"},\"revision\":0}");
        assertFalse(runJob());
        assertTrue(server.requests.contains("POST /v2/sync/start"));
        assertEquals(1, server.requests.stream().filter(r -> r.startsWith("PUT /v2/sync/chunk?") && r.contains("index=1")).count());
        assertEquals(2501, server.ledger().getJSONArray("transactions").length());
        LedgerStore.Snapshot snapshot = LedgerStore.INSTANCE.loadSnapshot(context, "u1");
        assertEquals(5, snapshot.getSyncedRevision());
        assertFalse(state().getBoolean("dirty"));
    }

    @Test
    public void conflictPullsTheRemoteCopyAndMarksSyncedOnlyWhenItMatches() throws Exception {
        // Two remote saves put the server at revision 2 while the local copy is dirty at revision
        // 0. The job fetches the remote manifest, and because the remote copy matches, it clears
        // dirty at revision 2. The first round runs with uncompressed responses.
        server.encoding = "identity";
        server.putLedger(TestSupport.ledger());
        server.putLedger(TestSupport.ledger());
        TestSupport.sqliteLedger(TestSupport.ledger(), 3);
        dirty("");
        assertFalse(runJob());
        assertTrue(server.requests.contains("GET /v2/sync?format=manifest"));
        JSONObject state = state();
        assertFalse(state.getBoolean("dirty"));
        assertEquals(2, state.getInt("revision"));
        assertEquals(3, LedgerStore.INSTANCE.loadSnapshot(context, "u1").getSyncedRevision());

        // The second round uses gzip responses and a remote copy with one extra account. Because
        // the copies no longer match, dirty stays set, the server stays at revision 3, and the
        // local ledger keeps its two accounts.
        server.encoding = "gzip";
        JSONObject other = TestSupport.ledger();
        other.getJSONArray("accounts").put("Jago");
        server.putLedger(other);
        dirty("");
        assertFalse(runJob());
        assertTrue(state().getBoolean("dirty"));
        assertEquals(3, server.revision());
        assertEquals(2, TestSupport.currentLedger().getJSONArray("accounts").length());
    }

    @Test
    public void staleAccessTokenIsRefreshedOnceAndTheRotatedTokensAreSaved() throws Exception {
        TestSupport.capacitorLedger(TestSupport.ledger());
        dirty("");
        // The server rejects the current access token. The job must refresh exactly once, store
        // the rotated pair and then upload, leaving the server at revision 1.
        server.expireAccessToken();
        assertFalse(runJob());
        String[] tokens = server.tokens();
        SessionTokens saved = SecureSessionStore.INSTANCE.load(context);
        assertEquals(tokens[0], saved.getAccessToken());
        assertEquals(tokens[1], saved.getRefreshToken());
        assertNotEquals("refresh-1", saved.getRefreshToken());
        assertEquals(1, server.requests.stream().filter(r -> r.equals("POST /v1/auth/refresh")).count());
        assertEquals(1, server.revision());

        // getSession hands the web app the rotated refresh token rather than the one saved in
        // setUp.
        try (ActivityController<MainActivity> app = TestSupport.startApp()) {
            TestSupport.WebApp web = new TestSupport.WebApp(app.get().getBridge());
            assertEquals(tokens[1], web.call("GoogleAuth", "getSession", "{}").getJSONObject("data").getString("refreshToken"));
        }
    }

    @Test
    public void sheetBatchesResumeFromTheServerCursorAndRefreshOnceOn428() throws Exception {
        server.linkSpreadsheet("https://sheets.example/s1");
        JSONObject ledger = TestSupport.ledger();
        // With the header row and the two base accounts, these 70 give 73 sheet rows, the last
        // being Account 69.
        for (int i = 0; i < 70; i++) ledger.getJSONArray("accounts").put("Account " + i);
        TestSupport.capacitorLedger(ledger);
        dirty("");
        // The expired sheet session makes a batch fail with 428, after which the job refreshes
        // once and continues from the server's cursor.
        server.expireSheetSession();
        assertFalse(runJob());
        assertEquals(1, server.requests.stream().filter(r -> r.equals("POST /v2/sheets/refresh")).count());
        // 73 account rows (header included) go in two batches of at most 64 rows.
        assertEquals(73, server.grid.get("Accounts").size());
        assertEquals("Account 69", server.grid.get("Accounts").get(72).get(0));
        assertFalse(state().getBoolean("sheetPending"));

        // A deleted account becomes a blank row; an unchanged sheet sends nothing.
        ledger.getJSONArray("accounts").remove(71);
        // Index 71 is the last account, Account 69, so row 72 is the one blanked. The edited
        // ledger goes straight into web storage under saku-ledger-v3-u1.
        TestSupport.storage("saku-ledger-v3-u1", ledger.toString());
        dirty(",\"revision\":1");
        // Only this second run's requests are counted. Exactly one batch is sent, since every
        // other row is unchanged.
        int before = server.requests.size();
        assertFalse(runJob());
        List<String> after = server.requests.subList(before, server.requests.size());
        assertEquals(1, after.stream().filter(r -> r.equals("POST /v2/sheets/batch")).count());
        assertEquals(java.util.Arrays.asList(""), server.grid.get("Accounts").get(72));
    }

    @Test
    public void noSessionNoUserForegroundOrAccountSwitchEndOrReschedule() throws Exception {
        TestSupport.capacitorLedger(TestSupport.ledger());
        dirty("");
        // In the foreground the job stops and asks to be rescheduled.
        MainActivity.isStarted = true;
        assertTrue(runJob());
        MainActivity.isStarted = false;

        // A blank user id ends the job without rescheduling, and so does a missing session;
        // neither run reaches the server.
        TestSupport.storage("saku-cloud-state-v1", "{\"user\":{\"id\":\" \"},\"dirty\":true}");
        assertFalse(runJob());
        SecureSessionStore.INSTANCE.clear(context);
        dirty("");
        assertFalse(runJob());
        assertTrue(server.requests.isEmpty());

        SecureSessionStore.INSTANCE.save(context, new SessionTokens("access-1", "refresh-1"));
        server.expireAccessToken();
        // The account switches while the session is being refreshed.
        server.requests.clear();
        // Spins up to 30 s until the refresh request appears, then switches the stored user to u2.
        // The job must ask to be rescheduled and upload nothing, leaving the server at revision 0.
        Thread switcher = new Thread(() -> {
            long deadline = System.currentTimeMillis() + 30_000;
            while (!server.requests.contains("POST /v1/auth/refresh") && System.currentTimeMillis() < deadline) Thread.onSpinWait();
            TestSupport.storage("saku-cloud-state-v1", "{\"user\":{\"id\":\"u2\"}}");
        });
        switcher.start();
        assertTrue(runJob());
        switcher.join();
        assertEquals(0, server.revision());
    }

    @Test
    public void googleAuthKeepsTheSessionAndSchedulesOrCancelsTheSync() throws Exception {
        SecureSessionStore.INSTANCE.clear(context);
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        try (ActivityController<MainActivity> app = TestSupport.startApp()) {
            TestSupport.WebApp web = new TestSupport.WebApp(app.get().getBridge());
            // A blank access token is not saved, so no job is scheduled and getSession returns no
            // tokens.
            assertFalse(web.call("GoogleAuth", "setSession", "{\"accessToken\":\" \",\"refreshToken\":\"r\"}").getBoolean("success"));
            assertNull(jobs.getPendingJob(1396788053));
            assertFalse(web.call("GoogleAuth", "getSession", "{}").toString().contains("accessToken"));
            // A valid session schedules a persisted job for WidgetCloudSyncJob on any network
            // type. signOut then cancels that job and empties the store.
            assertTrue(web.call("GoogleAuth", "setSession", "{\"accessToken\":\"a\",\"refreshToken\":\"r\"}").getBoolean("success"));
            JobInfo job = jobs.getPendingJob(1396788053);
            assertEquals(WidgetCloudSyncJob.class.getName(), job.getService().getClassName());
            assertTrue(job.isPersisted());
            assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
            assertEquals("a", web.call("GoogleAuth", "getSession", "{}").getJSONObject("data").getString("accessToken"));
            assertTrue(web.call("GoogleAuth", "signOut", "{}").getBoolean("success"));
            assertNull(jobs.getPendingJob(1396788053));
            assertNull(SecureSessionStore.INSTANCE.load(context));
        }
    }
}
