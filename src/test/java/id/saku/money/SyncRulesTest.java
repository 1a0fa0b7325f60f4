/*
 * Checks SheetDiffExporter, CloudSyncScheduler.jsonEquals and SecureSessionStore. buildDiff
 * returns a Pair: the first element is the list of range updates, each with range, before and
 * after; the second holds a count per tab name. Sheet row 1 is always the header, so data index i
 * lands on row i + 2. The session test installs a keystore provider before saving, and it looks at
 * the raw shared preferences to check what was actually written.
 */
package id.saku.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import java.util.List;
import kotlin.Pair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {
    private final SheetDiffExporter exporter = SheetDiffExporter.instance;

    private static JSONObject accounts(int count, String prefix) throws Exception {
        JSONArray accounts = new JSONArray();
        // Each account is written as a bare string, prefix plus index, which becomes one cell in
        // column A.
        for (int i = 0; i < count; i++) accounts.put(prefix + i);
        return new JSONObject().put("accounts", accounts);
    }

    @SuppressWarnings("unchecked")
    private List<JSONObject> ranges(JSONObject previous, JSONObject current) throws Exception {
        Pair<?, ?> diff = exporter.buildDiff(previous, current);
        // Only the range list is kept. The per-tab counts are read directly in the deletion test.
        return (List<JSONObject>) diff.getFirst();
    }

    @Test
    public void changedRowsGoInChunksOf64RowsAndAbout110000Bytes() throws Exception {
        List<JSONObject> ranges = ranges(null, accounts(100, "A"));
        // Eight tabs send their header; Accounts sends 101 rows in two chunks.
        assertEquals("'Accounts'!A1:A64", ranges.get(2).getString("range"));
        // 100 accounts plus the header make 101 rows: 64 in the first chunk, then rows 65 to 101.
        // Seven other header ranges bring the total to 9.
        assertEquals("'Accounts'!A65:A101", ranges.get(3).getString("range"));
        assertEquals(9, ranges.size());

        JSONObject wide = accounts(3, "x".repeat(40_000));
        // The previous header is unchanged, so the update starts at row 2. Two 40,000-character
        // rows fit under the byte limit and a third does not, so it gets its own range.
        List<JSONObject> bySize = ranges(accounts(0, ""), wide);
        assertEquals("'Accounts'!A2:A3", bySize.get(0).getString("range"));
        assertEquals("'Accounts'!A4:A4", bySize.get(1).getString("range"));
    }

    @Test
    public void deletionsBecomeBlankRowsAndUnchangedRowsSplitRuns() throws Exception {
        JSONObject previous = accounts(4, "A");
        JSONObject current = accounts(4, "A");
        // Index 1 changes to "B1", which is sheet row 3. Removing index 3 empties row 5, and the
        // unchanged row 4 between them keeps the two as separate ranges.
        current.getJSONArray("accounts").put(1, "B1").remove(3);
        List<JSONObject> ranges = ranges(previous, current);
        assertEquals(2, ranges.size());
        assertEquals("'Accounts'!A3:A3", ranges.get(0).getString("range"));
        assertEquals("[[\"A1\"]]", ranges.get(0).getJSONArray("before").toString());
        assertEquals("'Accounts'!A5:A5", ranges.get(1).getString("range"));
        assertEquals("[[\"\"]]", ranges.get(1).getJSONArray("after").toString());
        // Accounts reports 5 rows, the header plus four, because the deleted row is written as a
        // blank rather than dropped.
        assertEquals(5, ((JSONObject) exporter.buildDiff(previous, current).getSecond()).getInt("Accounts"));
    }

    @Test
    public void formulaLikeCellsAreQuotedAndNumbersLoseTheirFraction() throws Exception {
        JSONObject data = new JSONObject().put("accounts", new JSONArray().put("=SUM(A1)").put("+62").put("Cash"))
            .put("transactions", new JSONArray().put(new JSONObject().put("id", "t").put("amount", 12.0).put("split",
                new JSONObject().put("url", "a/b"))));
        // Index 0 of each tab is its header, so the data rows start at index 1.
        List<?> accounts = (List<?>) exporter.extractSheets(data).get("Accounts");
        // Text starting with "=" or "+" gets a leading apostrophe, so the sheet shows it as text
        // and does not evaluate it.
        assertEquals("'=SUM(A1)", ((List<?>) accounts.get(1)).get(0));
        assertEquals("'+62", ((List<?>) accounts.get(2)).get(0));
        List<?> transaction = (List<?>) ((List<?>) exporter.extractSheets(data).get("Transactions")).get(1);
        // 12.0 becomes "12". The column at index 8, not set in this data, comes out as "false",
        // and the nested object is written as compact JSON text.
        assertEquals("12", transaction.get(4));
        assertEquals("false", transaction.get(8));
        assertEquals("{\"url\":\"a/b\"}", transaction.get(15));
    }

    @Test
    public void aRowTooLargeForSheetsAbortsTheDiff() throws Exception {
        try {
            // One 120,000-character cell is larger than any allowed chunk, so buildDiff throws and
            // returns no partial diff.
            exporter.buildDiff(null, accounts(1, "x".repeat(120_000)));
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("A Accounts row is too large for Google Sheets", e.getMessage());
        }
    }

    @Test
    public void jsonEqualsIgnoresKeyOrderButNotArrayOrderOrNumberText() throws Exception {
        CloudSyncScheduler scheduler = CloudSyncScheduler.INSTANCE;
        // Key order does not matter at any depth, and null values compare equal.
        assertTrue(scheduler.jsonEquals("{\"b\":1,\"a\":{\"y\":[1,2],\"x\":null}}", new JSONObject("{\"a\":{\"x\":null,\"y\":[1,2]},\"b\":1}")));
        assertFalse(scheduler.jsonEquals("{\"a\":[1,2]}", new JSONObject("{\"a\":[2,1]}")));
        // Numbers are compared by value, so 1 and 1.5 differ. Text that is not JSON returns false
        // rather than throwing.
        assertFalse(scheduler.jsonEquals("{\"a\":1}", new JSONObject("{\"a\":1.5}")));
        assertFalse(scheduler.jsonEquals("not json", new JSONObject()));
    }

    @Test
    public void sessionStoreRefusesBlankTokensAndClearsUnreadableData() throws Exception {
        // Installs a keystore provider in the test JVM before any save or load.
        stubs.AndroidKeyStoreProvider.install();
        Context context = TestSupport.context();
        try {
            // A refresh token of only whitespace is refused, and because nothing is saved, load
            // still returns null.
            SecureSessionStore.INSTANCE.save(context, new SessionTokens("a", " "));
            fail();
        } catch (IllegalArgumentException expected) {
            assertNull(SecureSessionStore.INSTANCE.load(context));
        }
        SecureSessionStore.INSTANCE.save(context, new SessionTokens("a", "r\nwith newline"));
        assertEquals("r\nwith newline", SecureSessionStore.INSTANCE.load(context).getRefreshToken());
        String stored = context.getSharedPreferences("saku_secure_session", 0).getString("tokens", "");
        // The token round-trips with its newline intact, but the saved preference never holds it
        // as plain text.
        assertFalse(stored.contains("with newline"));
        context.getSharedPreferences("saku_secure_session", 0).edit().putString("tokens", "AAAA").commit();
        // Text that cannot be read back gives null, and the "tokens" key is deleted so the next
        // load starts empty.
        assertNull(SecureSessionStore.INSTANCE.load(context));
        assertFalse(context.getSharedPreferences("saku_secure_session", 0).contains("tokens"));
    }
}
