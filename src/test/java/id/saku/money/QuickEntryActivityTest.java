/*
 * Opens QuickEntryActivity the way the quick-entry widget does, with a "mode" extra, and drives it
 * through its real views. save walks the view tree to fill the amount and description fields, set
 * each spinner and click Save. The tests then read the saved JSON rows from TestSupport. setUp
 * gives every test the same ledger, which starts with one transaction. In it, spinner position 1
 * is Cash and pocket p1, position 2 on the account spinner is the Visa card, and positions 0 and 1
 * in transfer mode are BCA and Cash.
 */
package id.saku.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class QuickEntryActivityTest {
    @Before
    public void setUp() {
        TestSupport.installStandIns();
        // The ledger is set before any activity opens, so each sheet reads the same accounts,
        // cards and pockets.
        TestSupport.capacitorLedger(TestSupport.ledger());
    }

    /** The sheet as the quick-entry widget opens it. */
    private static ActivityController<QuickEntryActivity> open(String mode) {
        // setup() creates, starts and resumes the activity, so the views exist before save looks
        // for them.
        return Robolectric.buildActivity(QuickEntryActivity.class,
            new Intent(TestSupport.context(), QuickEntryActivity.class).putExtra("mode", mode)).setup();
    }

    /**
     * Pre-order, depth-first, so list indices follow layout order. save relies on this to treat
     * the first EditText as the amount and the second as the description.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** Fills the sheet (amount, description, then each spinner's position) and presses Save. */
    private static View save(QuickEntryActivity sheet, String amount, String description, int... positions) {
        View root = sheet.getWindow().getDecorView();
        List<EditText> fields = views(root, EditText.class);
        fields.get(0).setText(amount);
        // A null description leaves that field untouched, which the transfer cases use.
        if (description != null) fields.get(1).setText(description);
        List<Spinner> spinners = views(root, Spinner.class);
        // Positions go to spinners in tree order, and any spinner without a given position keeps
        // its default.
        for (int i = 0; i < positions.length; i++) spinners.get(i).setSelection(positions[i]);
        // Every button whose text is exactly "Save" is clicked. Nothing fails if no such button
        // exists, so later assertions catch that case.
        for (Button button : views(root, Button.class)) if (button.getText().toString().equals("Save")) button.performClick();
        return root;
    }

    private static JSONObject last() {
        List<JSONObject> transactions = TestSupport.transactions();
        // New rows are appended, so the last one is the row just saved.
        return transactions.get(transactions.size() - 1);
    }

    @Test
    public void savesAnExpenseIntoAPocketAndRemembersTheChoices() {
        try (ActivityController<QuickEntryActivity> sheet = open("expense")) {
            // "12.500" is read with a dot as thousands mark, which gives 12500.
            save(sheet.get(), "12.500", "Lunch", 1, 1);
            assertTrue(sheet.get().isFinishing());
        }
        JSONObject saved = last();
        assertEquals(12500, saved.optLong("amount"));
        assertEquals("Lunch", saved.optString("name"));
        assertEquals("Cash", saved.optString("account"));
        assertEquals("p1", saved.optString("pocketId"));
        // A fresh sheet must restore both last choices, which shows they outlive the previous
        // activity.
        try (ActivityController<QuickEntryActivity> sheet = open("expense")) {
            List<Spinner> spinners = views(sheet.get().getWindow().getDecorView(), Spinner.class);
            assertEquals(1, spinners.get(0).getSelectedItemPosition());
            assertEquals(1, spinners.get(1).getSelectedItemPosition());
        }
    }

    @Test
    public void savesACardPurchaseDueNextMonth() {
        try (ActivityController<QuickEntryActivity> sheet = open("expense")) {
            // An empty description falls back to "Quick expense". Choosing the card makes a card
            // purchase whose first due month is one month after the current month.
            save(sheet.get(), "300000", "", 2, 0);
        }
        JSONObject saved = last();
        assertEquals("card_purchase", saved.optString("kind"));
        assertEquals("c1", saved.optString("cardId"));
        assertEquals("Visa", saved.optString("account"));
        assertEquals(YearMonth.now().plusMonths(1).toString(), saved.optString("firstDueMonth"));
        assertEquals("Quick expense", saved.optString("name"));
    }

    @Test
    public void savesAnIncome() {
        try (ActivityController<QuickEntryActivity> sheet = open("income")) {
            // Income mode fills only the first spinner, and it is saved with the default name
            // "Quick income".
            save(sheet.get(), "50000", "", 1);
        }
        assertEquals("income", last().optString("type"));
        assertEquals("Quick income", last().optString("name"));
    }

    @Test
    public void savesATransferWithBothLegsSharingItsId() {
        try (ActivityController<QuickEntryActivity> sheet = open("transfer")) {
            save(sheet.get(), "200.000", null, 0, 1);
            assertTrue(sheet.get().isFinishing());
        }
        List<JSONObject> transactions = TestSupport.transactions();
        // Index 0 is the ledger's existing transaction, so the two legs of this 200000 transfer
        // sit at indexes 1 and 2.
        JSONObject debit = transactions.get(1);
        JSONObject credit = transactions.get(2);
        assertEquals("BCA", debit.optString("account"));
        assertEquals("expense", debit.optString("type"));
        assertEquals("Cash", credit.optString("account"));
        assertEquals(debit.optString("transferId"), credit.optString("transferId"));
    }

    @Test
    public void aBadEntryShowsTheMessageAndStaysOpen() {
        // Each row is amount, from position, to position and the expected message. An empty amount
        // fails; so does the same account twice; so does 2,000,000, more than the source holds.
        String[][] cases = {
            {"", "0", "1", "Enter a whole rupiah amount greater than zero"},
            {"1000", "0", "0", "Choose two different accounts"},
            {"2.000.000", "0", "1", "The source account does not have enough money"},
        };
        for (String[] entry : cases) {
            try (ActivityController<QuickEntryActivity> sheet = open("transfer")) {
                View root = save(sheet.get(), entry[0], null, Integer.parseInt(entry[1]), Integer.parseInt(entry[2]));
                assertFalse(sheet.get().isFinishing());
                boolean shown = false;
                for (TextView view : views(root, TextView.class)) {
                    // The message must be in a visible TextView. Hidden text with the same words
                    // does not count.
                    shown |= view.getVisibility() == View.VISIBLE && view.getText().toString().equals(entry[3]);
                }
                assertTrue(entry[3], shown);
            }
        }
        // Only the ledger's starting transaction remains, so no failed entry saved anything.
        assertEquals(1, TestSupport.transactions().size());
    }
}
