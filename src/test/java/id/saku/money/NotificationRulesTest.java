/*
 * Checks the notification parser's amount, balance, direction, filter and merchant rules, the
 * redactor and the inbox record store, using fixed message strings. Each parser test goes through
 * parse or amount, which fix the timestamp and, for amount, the package and title, so that only
 * the message text varies. The Store fixture wires EncryptedRecordStore to a codec that returns
 * its input, one string field as storage and a clock the test moves. That lets the store tests
 * advance time and corrupt the stored text directly.
 */
package id.saku.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** NotificationParser, SensitiveTextRedactor and EncryptedRecordStore on real-looking messages. */
public class NotificationRulesTest {
    private final NotificationParser parser = NotificationParser.INSTANCE;

    private ParsedNotification parse(String packageName, String title, String text) {
        // The timestamp is always 1, so a result depends only on the package, title and text
        // passed in.
        return parser.parseNotification(packageName, title, text, 1L);
    }

    private Long amount(String text) {
        ParsedNotification parsed = parse("com.bca", "BCA", text);
        // A rejected notification comes back as null, so an assertNull on amount covers both "no
        // amount found" and "whole message discarded".
        return parsed == null ? null : parsed.getAmount();
    }

    @Test
    public void amountFormats() {
        assertEquals(Long.valueOf(1500000), amount("Transaksi Rp 1.500.000 di Toko"));
        // Dot as the thousands mark with a ",00" fraction gives the same 1500000 as the plain
        // dotted form above.
        assertEquals(Long.valueOf(1500000), amount("Transaksi Rp1.500.000,00 di Toko"));
        // Comma thousands with a dot fraction are rounded: 1,234.50 becomes 1235, while 1,234.49
        // below becomes 1234.
        assertEquals(Long.valueOf(1235), amount("Payment IDR 1,234.50 at Shop"));
        assertEquals(Long.valueOf(1234), amount("Payment IDR 1,234.49 at Shop"));
        assertEquals(Long.valueOf(1234), amount("Payment Rp 1,234.00 at Shop"));
        // The dot after "Rp" and the trailing dot after 10000 are not read as separators, so the
        // amount stays 10000.
        assertEquals(Long.valueOf(10000), amount("Transaksi Rp. 10000. di Toko"));
        // "Rp 1.50" gives no amount. So do a number with no currency marker and a zero amount.
        assertNull(amount("Transaksi Rp 1.50 di Toko"));
        assertNull(amount("Transaksi 10.000 di Toko"));
        assertNull(amount("Transaksi Rp 0 di Toko"));
        // The same amount in title and text is one amount; two different ones are not read.
        assertEquals(10000, parse("com.bca", "Rp 10.000", "Transaksi Rp 10.000 di Toko").getAmount());
        assertNull(amount("Transaksi Rp 10.000 dan Rp 2.500 di Toko"));
    }

    @Test
    public void balancePhrase() {
        ParsedNotification parsed = parse("com.bca", "BCA", "Transaksi Rp 40.000 di Toko. Sisa saldo anda: Rp 960.000");
        // The "Sisa saldo" figure is kept apart as the balance, so 960000 does not compete with
        // the 40000 amount.
        assertEquals(40000, parsed.getAmount());
        assertEquals(Long.valueOf(960000), parsed.getBalance());
        // Two balance phrases plus a transaction figure leave the message with no amount at all.
        assertNull(amount("Saldo Rp 5.000 dan saldo Rp 6.000 setelah transaksi Rp 1.000"));
        // "isi saldo" is a top-up, not a balance.
        assertEquals(50000, parse("id.dana", "DANA", "Isi saldo Rp 50.000 berhasil").getAmount());
    }

    @Test
    public void directionByAppKindAndWords() {
        // The same "Top up" wording reads as income for this package but as expense for the next
        // one, whose text names a target after "ke".
        assertEquals("income", parse("id.dana", "DANA", "Top up Rp 50.000 berhasil").getDirection());
        assertEquals("expense", parse("com.bca", "BCA", "Top up Rp 50.000 ke GoPay berhasil").getDirection());
        assertEquals("income", parse("com.bca", "BCA", "Dana masuk Rp 75.000 dari Budi").getDirection());
        // "ke" marks this as expense even though "diterima" also appears.
        assertEquals("expense", parse("com.bca", "BCA", "Transfer ke Budi Rp 75.000 diterima").getDirection());
        assertEquals("expense", parse("com.jago.digitalBanking", "Jago", "Pembayaran QRIS Rp 12.000 di Warung").getDirection());
        // There is no transaction wording, so the parser returns null instead of a notification
        // with an undecided direction.
        assertNull(parse("com.bca", "BCA", "Info Rp 12.000 untuk kamu"));
        // This package is not handled, and the parser returns null even though the wording is a
        // payment.
        assertNull(parse("com.example", "Bank", "Pembayaran Rp 12.000 di Warung"));
    }

    @Test
    public void promoFailureAndCancelFilters() {
        // Promotions, one-time codes, failures, pending payments and reversals are each discarded
        // by the normal parse.
        assertNull(amount("Dapatkan cashback hingga Rp 50.000 untuk transaksi QRIS"));
        assertNull(amount("Kode OTP untuk transaksi Rp 50.000 adalah 123456"));
        assertNull(amount("Transaksi Rp 50.000 gagal"));
        assertNull(amount("Pembayaran Rp 50.000 sedang diproses"));
        assertNull(amount("Transaksi Rp 50.000 reversed. Saldo kamu Rp 150.000"));
        // The reversal that parse dropped above still yields its 50000 here, and the later balance
        // figure is ignored.
        assertEquals(Long.valueOf(50000), parser.parseCancelledAmount("com.bca", "BCA", "Transaksi Rp 50.000 reversed. Saldo kamu Rp 150.000"));
        // A message that also mentions a refund is not treated as a cancellation, and neither is a
        // plain purchase on the next line.
        assertNull(parser.parseCancelledAmount("com.bca", "BCA", "Refund Rp 50.000 masuk, transaksi reversed"));
        assertNull(parser.parseCancelledAmount("com.bca", "BCA", "Transaksi Rp 50.000 di Toko"));
    }

    @Test
    public void merchantExtraction() {
        assertEquals("Kopi Kenangan", parse("id.dana", "DANA", "Pembayaran Rp 25.000 ke Kopi Kenangan berhasil").getRawMerchant());
        // After "Top up" the following name is taken as the merchant, even though the amount comes
        // after it.
        assertEquals("GoPay", parse("com.bca", "BCA", "Top up GoPay Rp 50.000 berhasil").getRawMerchant());
        // Phone and account numbers are not merchants; the next phrase is.
        assertEquals("BCA Digital", parse("com.bca", "BCA", "Kirim Rp 10.000 ke 0812 3456 7890 Budi. Dari BCA Digital").getRawMerchant());
        // "rekening" is skipped, and the "Di" phrase supplies the merchant.
        assertEquals("Toko", parse("com.bca", "BCA", "Transfer ke rekening Tabungan. Di Toko Rp 10.000").getRawMerchant());
        // The "at" phrase wins over the later "di" inside the balance sentence.
        assertEquals("Warung", parse("com.bca", "BCA", "Payment Rp 5.000 at Warung. Saldo di BCA Rp 9.000").getRawMerchant());
        // With no merchant phrase the result is an empty string, not null.
        assertEquals("", parse("com.bca", "BCA", "Pembayaran Rp 5.000 berhasil").getRawMerchant());
    }

    @Test
    public void redactorBlanksCardsAndLongNumbersButKeepsTheAmount() {
        SensitiveTextRedactor redactor = SensitiveTextRedactor.instance;
        // The masked card number is blanked out together with the space in front of it.
        assertEquals("Toko Kartu", redactor.redact("Toko Kartu xxxx 1234", 5000));
        // Both a starred card pattern and a ten-digit run are removed.
        assertEquals("Ref", redactor.redact("Ref 1234**5678 9876543210", 5000));
        // Repeated spaces collapse to one. The digits 150000 survive because they equal the amount
        // passed as the second argument.
        assertEquals("Bayar IDR150000,", redactor.redact("Bayar   IDR150000,", 150000));
        // Long text is cut to 60 characters.
        assertEquals(60, redactor.redact("a".repeat(80), 1).length());
    }

    /** A store on a plain codec and a clock the test moves. */
    private static final class Store {
        /**
         * Holds the store's persisted text. It is null when nothing is saved or after the store
         * clears unreadable data.
         */
        String stored;
        /**
         * A millisecond clock. 604_800_000 below is seven days in these units.
         */
        long now = 1_000_000_000L;
        /**
         * Encrypt and decrypt return their input, so the stored text is just the Base64 of the
         * record JSON, as the unreadable-data test writes by hand.
         */
        final EncryptedRecordStore records = new EncryptedRecordStore(new CryptoCodec() {
            @Override public byte[] encrypt(byte[] plain) { return plain; }
            @Override public byte[] decrypt(byte[] sealed) { return sealed; }
        }, () -> stored, value -> { stored = (String) value; return null; }, () -> now);
    }

    private static InboxItem item(String id, long occurredAt) {
        // Only the id and time differ between items, so the store rules tested here depend on
        // those two alone.
        return new InboxItem(id, "com.bca", "BCA", 1000, "expense", "Toko", null, occurredAt);
    }

    @Test
    public void storeKeepsSevenDaysAndTheNewest500() throws Exception {
        Store store = new Store();
        // One millisecond past seven days is refused (count 0), and exactly seven days is accepted
        // (count 1).
        assertEquals(0, store.records.append(item("old", store.now - 604_800_001L)));
        assertEquals(1, store.records.append(item("week", store.now - 604_800_000L)));
        // Appending the same id again leaves the count at 1, so ids are not duplicated.
        assertEquals(1, store.records.append(item("week", store.now)));
        for (int i = 0; i < 500; i++) store.records.append(item("n" + i, store.now + i));
        List<?> kept = store.records.load();
        // 501 distinct ids were appended, and load returns only 500.
        assertEquals(500, kept.size());
        assertEquals("n0", ((InboxItem) kept.get(0)).getItemId());
        // The clock moves seven days plus 250 ms, so the cutoff falls at the old now plus 250.
        // Items n0 to n249 are more than seven days old and go, and n250 to n499 stay, which is
        // 250 items.
        store.now += 604_800_000L + 250;
        assertEquals(250, store.records.load().size());
    }

    @Test
    public void storeDropsDataItCannotRead() throws Exception {
        Store store = new Store();
        store.stored = "not base64!";
        // Text that is not Base64 gives an empty list, and the stored value is cleared, not kept.
        assertEquals(0, store.records.load().size());
        assertNull(store.stored);
        store.stored = java.util.Base64.getEncoder().encodeToString("[{\"id\":\"x\"}]".getBytes());
        // A record holding only an id is unusable, so the result is empty and the stored value is
        // cleared as well.
        assertEquals(new ArrayList<>(), store.records.load());
        assertNull(store.stored);
    }
}
