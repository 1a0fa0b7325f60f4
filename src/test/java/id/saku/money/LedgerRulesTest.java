/*
 * Checks the ledger rules through CloudLedgerRepository and LedgerStore. Each test seeds a ledger
 * through TestSupport, either in SQLite at a starting revision or in Capacitor storage, and reads
 * the stored result back the same way. Repository calls return a Kotlin Result as a plain Object,
 * and failure() turns it into the user-facing error message or null. The seeded ledger already
 * holds one transaction, so added records start at index 1 and every count below starts from that
 * one.
 */
package id.saku.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.YearMonth;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LedgerRulesTest {
    /**
     * A single shared INSTANCE, so what one call writes is what the next call in the same test
     * reads.
     */
    private final CloudLedgerRepository repository = CloudLedgerRepository.INSTANCE;
    private Context context;

    @Before
    public void setUp() {
        TestSupport.installStandIns();
        context = TestSupport.context();
    }

    /** The failure's message when the Object is a Result failure, else null. */
    private static String failure(Object result) throws Exception {
        // A Kotlin Result reaches Java either as the success value itself or as an instance of
        // Result$Failure, so any other class counts as success and yields null.
        if (!result.getClass().getName().equals("kotlin.Result$Failure")) return null;
        // The Throwable is read by reflection from the failure's field named exception, and its
        // message is what the tests compare.
        Field exception = result.getClass().getDeclaredField("exception");
        exception.setAccessible(true);
        return ((Throwable) exception.get(result)).getMessage();
    }

    @Test
    public void sqliteSaveBumpsRevisionMarksDirtyAndSchedulesTheSync() throws Exception {
        // Seeds the SQLite ledger at revision 7, so one successful save should raise it to 8.
        TestSupport.sqliteLedger(TestSupport.ledger(), 7);
        assertNull(failure(repository.addTransaction(context, "expense", 1000, "Tea", "Cash", "")));
        LedgerStore.Snapshot snapshot = LedgerStore.INSTANCE.loadSnapshot(context, "u1");
        assertEquals(8, snapshot.getRevision());
        assertEquals("Tea", snapshot.getLedger().getJSONArray("transactions").getJSONObject(1).getString("name"));
        // The cloud state is kept apart from the SQLite revision: after one change it is dirty
        // with changeVersion 1, and getLedgerRevision reports that counter, 1, not the SQLite
        // revision 8.
        JSONObject cloud = new JSONObject(TestSupport.storage("saku-cloud-state-v1"));
        assertTrue(cloud.getBoolean("dirty"));
        assertEquals(1, cloud.getLong("changeVersion"));
        assertEquals(1, repository.getLedgerRevision(context));
        // getPendingJob returns null when nothing is scheduled, so this line passes only if the
        // save left a job pending under this id.
        assertEquals(1396788053, context.getSystemService(JobScheduler.class).getPendingJob(1396788053).getId());
        // The Capacitor copy is not touched while the SQLite ledger exists.
        assertNull(TestSupport.storage("saku-ledger-v3-u1"));
    }

    @Test
    public void sqliteSaveKeepsEditedFieldsAndRefusesAStaleRevisionAndDuplicateIds() throws Exception {
        TestSupport.sqliteLedger(TestSupport.ledger(), 7);
        JSONObject ledger = TestSupport.currentLedger();
        ledger.getJSONArray("pockets").getJSONObject(0).put("budget", 750000);
        // Passing 7, the revision the caller last read, lets this save through and moves the
        // ledger to 8.
        LedgerStore.INSTANCE.saveLedger(context, "u1", ledger, 7);
        assertEquals(750000, LedgerStore.INSTANCE.loadSnapshot(context, "u1").getLedger().getJSONArray("pockets").getJSONObject(0).getLong("budget"));
        try {
            // The same expected revision 7 now differs from the stored 8, so the save is refused
            // rather than overwriting the newer copy.
            LedgerStore.INSTANCE.saveLedger(context, "u1", ledger, 7);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Ledger changed on this device. Try again.", e.getMessage());
        }
        // The seeded ledger already has a transaction t0, so this one collides even though the
        // expected revision 8 is current.
        ledger.getJSONArray("transactions").put(new JSONObject().put("id", "t0"));
        try {
            LedgerStore.INSTANCE.saveLedger(context, "u1", ledger, 8);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Duplicate transaction ID", e.getMessage());
        }
        // Neither refused save changed the revision, which stays at 8.
        assertEquals(8, LedgerStore.INSTANCE.loadSnapshot(context, "u1").getRevision());
        // markSynced reports true and records 8 as the synced revision.
        assertTrue(LedgerStore.INSTANCE.markSynced(context, "u1", 8));
        assertEquals(8, LedgerStore.INSTANCE.loadSnapshot(context, "u1").getSyncedRevision());
    }

    @Test
    public void addTransactionChecksAmountAccountPocketAndCard() throws Exception {
        TestSupport.capacitorLedger(TestSupport.ledger());
        String amount = "Enter a whole rupiah amount greater than zero";
        // Amounts must lie in 1 through 1,000,000,000,000: 0 and 1,000,000,000,001 get the same
        // message, while exactly 1,000,000,000,000 is accepted.
        assertEquals(amount, failure(repository.addTransaction(context, "expense", 0, "", "Cash", "")));
        assertEquals(amount, failure(repository.addTransaction(context, "expense", 1_000_000_000_001L, "", "Cash", "")));
        // The income is saved, but the pocket p1 passed with it is dropped, leaving an empty
        // pocketId.
        assertNull(failure(repository.addTransaction(context, "income", 1_000_000_000_000L, "", "Cash", "p1")));
        assertEquals("", TestSupport.transactions().get(1).getString("pocketId"));
        // Each check below fails alone while the other arguments stay valid, so each message is
        // tied to one field.
        assertEquals("Choose a valid account", failure(repository.addTransaction(context, "expense", 10, "", "Gopay", "")));
        assertEquals("Choose a valid pocket", failure(repository.addTransaction(context, "expense", 10, "", "Cash", "p9")));
        assertEquals("Transaction direction is invalid", failure(repository.addTransaction(context, "transfer", 10, "", "Cash", "")));
        assertEquals("Description must be 100 characters or fewer", failure(repository.addTransaction(context, "expense", 10, "x".repeat(101), "Cash", "")));
        // A description of one space is accepted, and the saved name comes out as "Food" for
        // pocket p1 rather than blank.
        assertNull(failure(repository.addTransaction(context, "expense", 10, " ", "Cash", "p1")));
        assertEquals("Food", TestSupport.transactions().get(2).getString("name"));
        // An income never becomes a card purchase, whatever the payment id names.
        assertNull(failure(repository.addTransaction(context, "income", 10, "Refund", "c1", "")));
        assertEquals("", TestSupport.transactions().get(3).optString("kind"));
        // The payment id c1 is saved on the income as the account name Visa.
        assertEquals("Visa", TestSupport.transactions().get(3).getString("account"));
    }

    @Test
    public void transferNeedsTheMoneyInTheSourceAccountAndCardPurchasesDoNotSpendIt() throws Exception {
        JSONObject ledger = TestSupport.ledger();
        ledger.getJSONArray("transactions").put(new JSONObject().put("id", "t1").put("amount", 900000).put("type", "expense")
            .put("kind", "card_purchase").put("account", "BCA"));
        TestSupport.capacitorLedger(ledger);
        // Moving 1,000,000 out succeeds despite the 900,000 card purchase on that account, and a
        // further 1 then fails, so the card purchase did not reduce the money held there.
        assertNull(failure(repository.transfer(context, 1_000_000, "BCA", "Cash")));
        assertEquals("The source account does not have enough money", failure(repository.transfer(context, 1, "BCA", "Cash")));
        assertEquals("Choose two different accounts", failure(repository.transfer(context, 1, "Cash", "Gopay")));
        // The seeded transaction and the card purchase make 2, and the one successful transfer
        // adds 2 records for a total of 4; refused calls add none.
        assertEquals(4, TestSupport.transactions().size());
    }

    @Test
    public void favoritesAreIdempotentForFifteenSecondsAndChecked() throws Exception {
        TestSupport.capacitorLedger(TestSupport.ledger());
        // The last argument is the current time in milliseconds, which decides whether a repeat
        // reuses the earlier transaction.
        WidgetFavoriteAdd first = (WidgetFavoriteAdd) repository.useFavorite(context, "f1", 100_000);
        WidgetFavoriteAdd repeat = (WidgetFavoriteAdd) repository.useFavorite(context, "f1", 114_999);
        // A new transaction appears at exactly 15,000 ms, only 1 ms after the repeat at 14,999 ms,
        // so the window runs from the first use.
        WidgetFavoriteAdd later = (WidgetFavoriteAdd) repository.useFavorite(context, "f1", 115_000);
        assertEquals(first.getTransactionId(), repeat.getTransactionId());
        assertEquals(false, repeat.getCreated());
        assertNotEquals(first.getTransactionId(), later.getTransactionId());
        // 1 seeded plus 2 created; the repeat wrote nothing.
        assertEquals(3, TestSupport.transactions().size());
        assertTrue(repository.deleteTransaction(context, later.getTransactionId()));
        assertEquals(2, TestSupport.transactions().size());

        assertEquals("Favorite is no longer available", failure(repository.useFavorite(context, "f9", 0)));
        JSONObject ledger = TestSupport.ledger();
        ledger.getJSONArray("favorites").put(new JSONObject().put("id", "f2").put("name", "Bill").put("amount", 5)
            .put("type", "income").put("cardId", "c1").put("account", "Visa"));
        ledger.getJSONArray("favorites").put(new JSONObject().put("id", "f3").put("name", "Zero").put("amount", 0).put("type", "expense"));
        TestSupport.capacitorLedger(ledger);
        // f2, an income with cardId c1, is refused with the card message.
        assertEquals("Favorite card is no longer available", failure(repository.useFavorite(context, "f2", 0)));
        assertEquals("Favorite amount is invalid", failure(repository.useFavorite(context, "f3", 0)));
        // Listed with amount 0 although useFavorite refuses it.
        assertEquals(3, repository.listFavorites(context).size());
    }

    @Test
    public void summarizeCountsWeekMonthBudgetSplitsAndPocketTransfers() throws Exception {
        LocalDate today = LocalDate.now();
        String month = YearMonth.now().toString();
        JSONObject ledger = TestSupport.ledger();
        ledger.getJSONArray("pockets").put(new JSONObject().put("id", "p2").put("name", "Fun").put("budget", 100000)
            .put("budgets", new JSONObject().put(month, 200000)));
        // p3's createdMonth lies in the future, so its 900,000 is not part of the remaining
        // budget.
        ledger.getJSONArray("pockets").put(new JSONObject().put("id", "p3").put("name", "Later").put("budget", 900000).put("createdMonth", "9999-01"));
        JSONArray transactions = ledger.getJSONArray("transactions");
        transactions.put(new JSONObject().put("id", "a").put("amount", 40000).put("type", "expense").put("date", today.toString()).put("pocketId", "p1"));
        // Only the split's ownAmount, 30,000, is the user's share of b.
        transactions.put(new JSONObject().put("id", "b").put("amount", 100000).put("type", "expense").put("date", today.minusDays(6).toString())
            .put("pocketId", "p2").put("split", new JSONObject().put("ownAmount", 30000)));
        transactions.put(new JSONObject().put("id", "c").put("amount", 7000).put("type", "expense").put("date", today.minusDays(7).toString()).put("pocketId", "p1"));
        transactions.put(new JSONObject().put("id", "d").put("amount", 50000).put("type", "expense").put("kind", "card_purchase").put("date", today.toString()).put("pocketId", "p1"));
        transactions.put(new JSONObject().put("id", "e").put("amount", 60000).put("type", "expense").put("kind", "account_transfer").put("date", today.toString()));
        transactions.put(new JSONObject().put("id", "f").put("amount", 1.5).put("type", "expense").put("date", today.toString()));
        ledger.put("pocketTransfers", new JSONArray().put(new JSONObject().put("month", month).put("amount", 250000).put("fromPocketId", "p2").put("toPocketId", "p1")));
        TestSupport.capacitorLedger(ledger);

        MonthlySummary summary = repository.summarize(context);
        // 1,000,000 - 40,000 - 100,000 - 7,000 - 60,000 = 793,000; the card purchase d and the
        // non-whole amount f are not subtracted.
        assertEquals(1_000_000 - 40000 - 100000 - 7000 - 60000, summary.getTotal());
        // Today counts a and d, 90,000; the account transfer e and the 1.5 in f are not counted.
        assertEquals(40000 + 50000, summary.getTodayTotal());
        // The week is today and the six days before: a, b's share 30,000 and d give 120,000, while
        // c, exactly seven days back, falls outside.
        assertEquals(40000 + 30000 + 50000, summary.getWeekTotal());
        // c counts toward the budget only when seven days ago is still this month, so spentP1 is
        // 90,000 or 97,000.
        long spentP1 = 40000 + 50000 + (today.minusDays(7).getMonth() == today.getMonth() ? 7000 : 0);
        // p1: 500,000 + 250,000 moved in; p2: 200,000 this month - 250,000 moved out, overspent, adds 0.
        long budgetP1 = 750000 - spentP1;
        // With spentP1 at 90,000 the remaining budget is 750,000 - 90,000 = 660,000.
        assertEquals(budgetP1, summary.getBudgetRemaining());
    }
}
