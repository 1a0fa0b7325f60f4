/*
 * Feeds payment notifications to SakuNotificationListener as the system would, then checks what
 * NotificationCapture keeps in NotificationInbox and the summary notification that counts pending
 * items. setUp allowlists two packages with account labels. The tests vary package, wording, post
 * time and the paused flag to show which notifications become items and how repeats and reversals
 * are merged. They also check how the NotificationCapture plugin reports and edits the inbox and
 * allowlist through the bridge. The summary is looked up by its notification id 4100, and its
 * absence means nothing is pending.
 */
package id.saku.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationCaptureTest {
    private SakuNotificationListener listener;
    private ShadowNotificationManager notifications;
    private long now;

    @Before
    public void setUp() {
        TestSupport.installStandIns();
        // Granted so the summary notification can be posted.
        shadowOf(TestSupport.context()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // setupService creates the service and runs its onCreate, so onNotificationPosted can then
        // be called directly.
        listener = Robolectric.setupService(SakuNotificationListener.class);
        notifications = shadowOf(TestSupport.context().getSystemService(NotificationManager.class));
        // Only allowlisted packages are captured, and each item gets the account name mapped to
        // its package here.
        NotificationCapture.INSTANCE.setAppFilter(TestSupport.context(), "id.dana", "DANA");
        NotificationCapture.INSTANCE.setAppFilter(TestSupport.context(), "com.bca", "BCA");
        now = System.currentTimeMillis();
    }

    /** Posts a notification to the listener as the system does. */
    private void post(String packageName, String title, String text, long postTime) {
        Notification notification = new Notification.Builder(TestSupport.context(), "bank").setContentTitle(title).setContentText(text).build();
        // The explicit postTime lets a test order notifications, as the reversal case needs.
        listener.onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null, 0, 0, notification,
            Process.myUserHandle(), null, postTime));
    }

    private List<?> inbox() throws Exception {
        return NotificationInbox.instance.getStore(TestSupport.context()).load();
    }

    private String summaryText() {
        Notification summary = notifications.getNotification(4100);
        // Returns null when no summary is posted, so callers can assert that it was cancelled.
        return summary == null ? null : summary.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void allowedPaymentBecomesAnEncryptedInboxItemWithTheSummaryNotification() throws Exception {
        // The expected item has amount 25,000 and balance 150,000 from the dotted rupiah figures,
        // the text between "ke" and "berhasil" as merchant, and the allowlist's account label.
        post("id.dana", "Pembayaran berhasil", "Pembayaran Rp 25.000 ke Kopi Kenangan berhasil. Saldo kamu Rp 150.000", now);
        InboxItem item = (InboxItem) inbox().get(0);
        assertEquals("DANA", item.getAccount());
        assertEquals(25000, item.getAmount());
        assertEquals("expense", item.getDirection());
        assertEquals("Kopi Kenangan", item.getRawMerchant());
        assertEquals(Long.valueOf(150000), item.getBalance());
        assertEquals(32, item.getItemId().length());
        String stored = TestSupport.context().getSharedPreferences("saku_notification_inbox", 0).getString("items", "");
        // The stored inbox is non-empty yet does not contain the merchant text, so items are not
        // kept as plain text.
        assertFalse(stored.isEmpty() || stored.contains("Kopi"));

        Notification summary = notifications.getNotification(4100);
        assertEquals("saku_inbox", summary.getChannelId());
        assertEquals(R.drawable.ic_notification, summary.getSmallIcon().getResId());
        assertEquals("1 transaction to review", summaryText());
        assertEquals(Uri.parse("saku://review"), shadowOf(summary.contentIntent).getSavedIntent().getData());
        assertEquals("Balance", TestSupport.context().getSystemService(NotificationManager.class).getNotificationChannel("saku_inbox").getName().toString());

        // Posting the same payment again adds no item; the income that follows does, making 2.
        post("id.dana", "Pembayaran berhasil", "Pembayaran Rp 25.000 ke Kopi Kenangan berhasil. Saldo kamu Rp 150.000", now);
        post("id.dana", "Dana masuk", "Kamu menerima Rp 100.000 dari Budi", now + 1);
        assertEquals(2, inbox().size());
        assertEquals("2 transactions to review", summaryText());
    }

    @Test
    public void reversalRemovesTheMatchingExpenseAndZeroPendingRemovesTheNotification() throws Exception {
        post("com.bca", "BCA", "Transaksi QRIS Rp 40.000 di Toko Maju", now - 1000);
        // The second text repeats the first with "reversed" appended. It removes the expense
        // posted 1,000 ms earlier instead of adding an item, and with nothing pending the summary
        // is cancelled.
        post("com.bca", "BCA", "Transaksi QRIS Rp 40.000 di Toko Maju reversed", now);
        assertTrue(inbox().isEmpty());
        assertNull(notifications.getNotification(4100));
    }

    @Test
    public void pausedUnlistedPromoFailedAndUnreadableMessagesStoreNothing() throws Exception {
        // The first two packages have no allowlist entry. The promo, the failed payment and the
        // message with no amount come from an allowed package, and the last post arrives after
        // pausing.
        post("com.gojek.gopay", "GoPay", "Pembayaran Rp 10.000 ke Warung berhasil", now);
        post("com.example.shop", "Shop", "Pembayaran Rp 10.000 ke Warung berhasil", now);
        post("id.dana", "Promo", "Dapatkan diskon Rp 10.000 hingga akhir bulan", now);
        post("id.dana", "DANA", "Pembayaran Rp 10.000 ke Warung gagal", now);
        post("id.dana", "DANA", "Pembayaran ke Warung berhasil", now);
        NotificationCapture.INSTANCE.setPaused(TestSupport.context(), true);
        post("id.dana", "DANA", "Pembayaran Rp 10.000 ke Warung berhasil", now);
        assertTrue(inbox().isEmpty());
        assertNull(notifications.getNotification(4100));
    }

    @Test
    public void pluginReportsAndEditsTheInboxAndTheAllowlist() throws Exception {
        // Lists the app's listener as enabled, which status reports as granted.
        Settings.Secure.putString(TestSupport.context().getContentResolver(), "enabled_notification_listeners",
            "id.saku.money/id.saku.money.SakuNotificationListener");
        PackageInfo dana = new PackageInfo();
        dana.packageName = "id.dana";
        // Installs the allowlisted package so that status marks it installed.
        shadowOf(TestSupport.context().getPackageManager()).installPackage(dana);
        post("id.dana", "DANA", "Pembayaran Rp 25.000 ke Kopi Kenangan berhasil", now - 5000);
        post("id.dana", "DANA", "Kamu menerima Rp 100.000 dari Budi", now);
        try (ActivityController<MainActivity> app = TestSupport.startApp()) {
            TestSupport.WebApp web = new TestSupport.WebApp(app.get().getBridge());
            JSONObject status = web.call("NotificationCapture", "status", "{}").getJSONObject("data");
            assertTrue(status.getBoolean("granted"));
            assertFalse(status.getBoolean("paused"));
            JSONArray apps = status.getJSONArray("apps");
            // Seven apps are listed: the allowlisted one sits at index 6 with its account label,
            // and index 2 is neither installed nor labelled.
            assertEquals(7, apps.length());
            JSONObject danaApp = apps.getJSONObject(6);
            assertEquals("id.dana", danaApp.getString("packageName"));
            assertTrue(danaApp.getBoolean("installed"));
            assertEquals("DANA", danaApp.getString("account"));
            assertFalse(apps.getJSONObject(2).getBoolean("installed"));
            assertEquals("", apps.getJSONObject(2).getString("account"));

            // Reading the inbox also requests exactly one listener rebind.
            int rebinds = ShadowNotificationListenerService.getRebindRequestCount();
            JSONArray items = web.call("NotificationCapture", "inbox", "{}").getJSONObject("data").getJSONArray("items");
            assertEquals(rebinds + 1, ShadowNotificationListenerService.getRebindRequestCount());
            assertEquals(2, items.length());
            // The earlier expense comes first, then the income, whose text has no balance, so its
            // balance is null.
            assertEquals("expense", items.getJSONObject(0).getString("direction"));
            assertEquals("income", items.getJSONObject(1).getString("direction"));
            assertTrue(items.getJSONObject(1).isNull("balance"));

            // removeInbox takes a list of ids; removing one leaves 1 item and updates the summary
            // text.
            web.call("NotificationCapture", "removeInbox", "{\"ids\":[\"" + items.getJSONObject(0).getString("id") + "\"]}");
            assertEquals(1, inbox().size());
            assertEquals("1 transaction to review", summaryText());
            // clearInbox empties the store and cancels the summary.
            web.call("NotificationCapture", "clearInbox", "{}");
            assertTrue(inbox().isEmpty());
            assertNull(notifications.getNotification(4100));

            JSONObject unknown = web.call("NotificationCapture", "setApp", "{\"packageName\":\"com.example\",\"account\":\"X\"}");
            assertEquals("Unknown app", unknown.getJSONObject("error").getString("message"));
            // An account of only spaces removes the package's mapping rather than saving a blank
            // label.
            web.call("NotificationCapture", "setApp", "{\"packageName\":\"id.dana\",\"account\":\"  \"}");
            web.call("NotificationCapture", "setPaused", "{\"paused\":true}");
            NotificationCapture.Allowlist allowlist = NotificationCapture.INSTANCE.loadAllowlist(TestSupport.context());
            assertFalse(allowlist.getAccounts().containsKey("id.dana"));
            assertTrue(allowlist.getPaused());

            web.call("NotificationCapture", "openSettings", "{}");
            assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app.get()).getNextStartedActivity().getAction());
            // With activity checks on, starting an intent that nothing resolves would throw, so
            // the app details screen is registered first for openAutostart to open.
            shadowOf(TestSupport.context()).checkActivities(true);
            Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", "id.saku.money", null));
            ResolveInfo settings = new ResolveInfo();
            settings.activityInfo = new ActivityInfo();
            settings.activityInfo.packageName = "com.android.settings";
            settings.activityInfo.name = "com.android.settings.AppDetails";
            shadowOf(TestSupport.context().getPackageManager()).addResolveInfoForIntent(details, settings);
            assertTrue(web.call("NotificationCapture", "openAutostart", "{}").getBoolean("success"));
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app.get()).getNextStartedActivity().getAction());
        }
    }
}
