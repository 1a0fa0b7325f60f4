/*
 * Robolectric tests for the three home-screen widgets (quick entry, favorites and snapshot), their
 * cleanup when deleted, their redraw on a configuration change, and the HomeWidget bridge plugin.
 * Most tests seed a ledger for user u1 through TestSupport, create a widget with the shadow
 * AppWidgetManager, read back the rendered view, and click it. They then idle the main looper so
 * the click's work finishes before checking transactions, widget preferences or toasts. The last
 * two tests also start MainActivity, because the configuration change and the plugin calls go
 * through the running app.
 */
package id.saku.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;
import java.util.HashSet;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Shadow of the application's AppWidgetManager: createWidget makes the provider render the
     * given layout, and getViewFor returns the view last drawn for that id, so it must be read
     * again after each redraw.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        TestSupport.installStandIns();
        widgets = shadowOf(AppWidgetManager.getInstance(TestSupport.context()));
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the view
     * has no such id.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts, so GONE and INVISIBLE both read as hidden.
     */
    private static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void quickEntryButtonsOpenTheSheetInTheirMode() {
        TestSupport.capacitorLedger(TestSupport.ledger());
        int id = widgets.createWidget(QuickEntryWidgetProvider.class, R.layout.widget_quick_entry);
        View view = widgets.getViewFor(id);
        assertTrue(shown(view, R.id.quick_row));
        assertFalse(shown(view, R.id.quick_empty));
        // The click starts an activity on the test context, and getNextStartedActivity removes
        // that intent from the shadow's queue as it returns it.
        view.findViewById(R.id.quick_transfer).performClick();
        Intent started = shadowOf(TestSupport.context()).getNextStartedActivity();
        assertEquals(QuickEntryActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("transfer", started.getStringExtra("mode"));
    }

    @Test
    public void quickEntryWithoutLedgerShowsOnlyTheLabelThatOpensTheApp() {
        // No ledger is stored here, so the provider draws the empty label instead of the button
        // row.
        int id = widgets.createWidget(QuickEntryWidgetProvider.class, R.layout.widget_quick_entry);
        View view = widgets.getViewFor(id);
        assertFalse(shown(view, R.id.quick_row));
        view.findViewById(R.id.quick_empty).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(TestSupport.context()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void favoriteTapAddsOnceShowsUndoAndUndoDeletes() {
        TestSupport.capacitorLedger(TestSupport.ledger());
        int id = widgets.createWidget(FavoritesWidgetProvider.class, R.layout.widget_favorites);
        View view = widgets.getViewFor(id);
        // The seeded ledger has one favorite (Coffee, 25000), so only the first slot is shown and
        // its amount reads as Rp 25 rb.
        assertEquals("Coffee · Rp 25 rb", text(view, R.id.favorite_1));
        assertFalse(shown(view, R.id.favorite_2));
        assertFalse(shown(view, R.id.favorites_undo_row));

        // Two taps, each followed by an idle; the ledger starts with one transaction (Salary), so
        // a count of 2 afterwards means the second tap added nothing.
        view.findViewById(R.id.favorite_1).performClick();
        TestSupport.idle();
        view.findViewById(R.id.favorite_1).performClick();
        TestSupport.idle();
        List<JSONObject> transactions = TestSupport.transactions();
        assertEquals(2, transactions.size());
        assertEquals("Coffee", transactions.get(1).optString("name"));
        // The view is fetched again because the tap redrew the widget; the old view still lacks
        // the undo row.
        view = widgets.getViewFor(id);
        assertTrue(shown(view, R.id.favorites_undo_row));
        assertEquals("Added Coffee", text(view, R.id.favorites_last));

        // Undo removes the Coffee transaction, bringing the count back to 1, and the redraw hides
        // the undo row.
        view.findViewById(R.id.favorites_undo).performClick();
        TestSupport.idle();
        assertEquals(1, TestSupport.transactions().size());
        assertFalse(shown(widgets.getViewFor(id), R.id.favorites_undo_row));
    }

    @Test
    public void favoriteWhoseAccountIsGoneShowsTheFailure() {
        JSONObject ledger = TestSupport.ledger();
        // Removes index 1, "Cash", which is the account the Coffee favorite uses.
        ledger.optJSONArray("accounts").remove(1);
        TestSupport.capacitorLedger(ledger);
        int id = widgets.createWidget(FavoritesWidgetProvider.class, R.layout.widget_favorites);
        widgets.getViewFor(id).findViewById(R.id.favorite_1).performClick();
        TestSupport.idle();
        assertEquals("Favorite account is no longer available", ShadowToast.getTextOfLatestToast());
        assertEquals(1, TestSupport.transactions().size());
    }

    @Test
    public void snapshotShowsTheSummaryAndThePrivacyFlagMasksEveryAmount() {
        TestSupport.capacitorLedger(TestSupport.ledger());
        int id = widgets.createWidget(SnapshotWidgetProvider.class, R.layout.widget_snapshot);
        View view = widgets.getViewFor(id);
        // Amounts use dots as thousands separators: 1000000 is drawn as Rp 1.000.000.
        assertEquals("Rp 1.000.000", text(view, R.id.snapshot_balance_value));
        assertEquals("Rp 0", text(view, R.id.snapshot_income_value));
        assertEquals("Rp 500.000", text(view, R.id.snapshot_total_value));

        // Privacy is kept per widget under "privacy:<id>"; refreshAllWidgets redraws so the flag
        // takes effect, and all four amounts become bullets.
        CloudLedgerRepository.INSTANCE.widgetPreferences(TestSupport.context()).edit().putBoolean("privacy:" + id, true).commit();
        WidgetUpdater.INSTANCE.refreshAllWidgets(TestSupport.context());
        view = widgets.getViewFor(id);
        for (int value : new int[] {R.id.snapshot_balance_value, R.id.snapshot_income_value, R.id.snapshot_expense_value, R.id.snapshot_total_value}) {
            assertEquals("••••", text(view, value));
        }
    }

    @Test
    public void snapshotWithoutLedgerShowsTheEmptyState() {
        // With no ledger stored, the snapshot shows its empty block and hides the content block.
        View view = widgets.getViewFor(widgets.createWidget(SnapshotWidgetProvider.class, R.layout.widget_snapshot));
        assertTrue(shown(view, R.id.snapshot_empty));
        assertFalse(shown(view, R.id.snapshot_content));
    }

    @Test
    public void deletingAWidgetClearsItsPreferences() {
        int id = widgets.createWidget(FavoritesWidgetProvider.class, R.layout.widget_favorites);
        android.content.SharedPreferences preferences = CloudLedgerRepository.INSTANCE.widgetPreferences(TestSupport.context());
        // Seeds both per-widget keys so the test can show that deletion removes each of them, not
        // just one.
        preferences.edit().putBoolean("privacy:" + id, true).putString("lastId:" + id, "x").commit();
        // The broadcast is aimed at the provider component with the widget id as the extra; the
        // idle lets the receiver run before the checks.
        TestSupport.context().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .setComponent(new ComponentName(TestSupport.context(), FavoritesWidgetProvider.class))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        TestSupport.idle();
        assertFalse(preferences.contains("privacy:" + id));
        assertNull(preferences.getString("lastId:" + id, null));
    }

    @Test
    public void configurationChangeRedrawsTheWidgets() {
        TestSupport.capacitorLedger(TestSupport.ledger());
        int id = widgets.createWidget(QuickEntryWidgetProvider.class, R.layout.widget_quick_entry);
        try (ActivityController<MainActivity> app = TestSupport.startApp()) {
            // The stored appearance is set to dark before the night-mode change, and the test
            // expects the redraw to give the quick-entry title this colour.
            TestSupport.storage("saku-appearance-v1", "dark");
            Configuration night = new Configuration(app.get().getResources().getConfiguration());
            night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
            app.configurationChange(night);
            assertEquals(0xFFEDF3ED, ((TextView) widgets.getViewFor(id).findViewById(R.id.quick_title)).getCurrentTextColor());
        }
    }

    @Test
    public void homeWidgetPluginListsSetsOptionsRefreshesAndReportsTheRevision() throws Exception {
        TestSupport.capacitorLedger(TestSupport.ledger());
        int id = widgets.createWidget(FavoritesWidgetProvider.class, R.layout.widget_favorites);
        try (ActivityController<MainActivity> app = TestSupport.startApp()) {
            // Posts bridge messages the way the web app's JavaScript does and returns each reply
            // as JSON with success, data or error.
            TestSupport.WebApp web = new TestSupport.WebApp(app.get().getBridge());
            // setWidgetOptions stores the favorite ids and the privacy flag for this widget and
            // redraws it, so the favorite label's amount is masked.
            assertTrue(web.call("HomeWidget", "setWidgetOptions", "{\"appWidgetId\":" + id + ",\"favorites\":[\"f1\"],\"privacy\":true}").getBoolean("success"));
            assertEquals("Coffee · ••••", text(widgets.getViewFor(id), R.id.favorite_1));
            JSONObject widget = web.call("HomeWidget", "getWidgets", "{}").getJSONObject("data").getJSONArray("widgets").getJSONObject(0);
            assertEquals("favorites", widget.getString("kind"));
            assertEquals(id, widget.getInt("appWidgetId"));
            assertEquals("[\"f1\"]", widget.getJSONArray("favorites").toString());
            assertTrue(widget.getBoolean("privacy"));

            // The ledger seeded in Capacitor storage reads as revision 0; one addTransaction
            // raises it to 1.
            assertEquals(0, web.call("HomeWidget", "getLedgerRevision", "{}").getJSONObject("data").getLong("revision"));
            CloudLedgerRepository.INSTANCE.addTransaction(TestSupport.context(), "expense", 1000, "Tea", "Cash", "");
            assertEquals(1, web.call("HomeWidget", "getLedgerRevision", "{}").getJSONObject("data").getLong("revision"));
            // The favorites set by the plugin are kept in widget preferences under
            // "favorites:<id>".
            assertEquals(new HashSet<>(java.util.Arrays.asList("f1")),
                CloudLedgerRepository.INSTANCE.widgetPreferences(TestSupport.context()).getStringSet("favorites:" + id, null));
            TestSupport.storage("saku-appearance-v1", "dark");
            // refresh redraws with the dark appearance stored just before, so the favorites title
            // takes the dark colour.
            assertTrue(web.call("HomeWidget", "refresh", "{}").getBoolean("success"));
            assertEquals(0xFFEDF3ED, ((TextView) widgets.getViewFor(id).findViewById(R.id.favorites_title)).getCurrentTextColor());
        }
    }
}
