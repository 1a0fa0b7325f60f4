/*
 * Turns the title and text of a payment-app notification into a parsed transaction, or null when
 * it is not one. parseNotification looks up per-package rules, joins title and text, and rejects
 * failed, cancelled or promotional messages. It then pulls the amount and any balance with
 * parseAmounts, picks a direction from keyword patterns and extracts a merchant name.
 * parseCancelledAmount runs the same joining and amount parsing for cancelled or reversed
 * messages. The class holds no mutable state.
 */
package id.saku.money;

import kotlin.jvm.functions.Function1;

import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import kotlin.sequences.SequencesKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;

public final class NotificationParser {

    /**
     * Per-package rules; wallet only decides whether a top-up counts as income (true) or expense
     * (false).
     */
    private static final class AppRules {
        private final boolean wallet;

        public AppRules(boolean wallet) {
            this.wallet = wallet;
        }

        public final boolean isWallet() {
            return this.wallet;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof AppRules)) {
                return false;
            }
            AppRules that = (AppRules) other;
            return this.wallet == that.wallet;
        }

        @Override
        public int hashCode() {
            return Boolean.hashCode(this.wallet);
        }

        @Override
        public String toString() {
            return "AppRules(wallet=" + this.wallet + ")";
        }
    }

    public static final NotificationParser INSTANCE = new NotificationParser();

    /**
     * Only packages listed here are parsed; any other package makes both public parse methods
     * return null.
     */
    private static final Map appRulesByPackage = MapsKt.mapOf(
            TuplesKt.to("com.bca", new AppRules(false)),
            TuplesKt.to("com.bca.mybca.omni.android", new AppRules(false)),
            TuplesKt.to("com.jago.digitalBanking", new AppRules(false)),
            TuplesKt.to("id.co.bankbkemobile.digitalbank", new AppRules(false)),
            TuplesKt.to("com.gojek.gopay", new AppRules(true)),
            TuplesKt.to("com.gojek.app", new AppRules(true)),
            TuplesKt.to("id.dana", new AppRules(true)));

    /**
     * Requires an Rp, Rp. or IDR prefix, and group 1 is a number that starts and ends with a
     * digit, e.g. "Rp 50.000" gives "50.000".
     */
    private static final Regex amountPattern = new Regex("(?i)\\b(?:Rp\\.?|IDR)\\s?(\\d[\\d.,]*\\d|\\d)");

    /**
     * Anchored at the end and run on the text before an amount, so it matches only when a balance
     * word, up to three more words and an optional colon or linking word come right before that
     * amount; the lookbehinds stop "isi saldo" and "top up saldo" from counting.
     */
    private static final Regex balancePattern = new Regex("(?i)(?<!isi\\s)(?<!top\\s?-?up\\s)\\b(?:sisa\\s+)?(?:saldo|balance)(?:\\s+\\p{L}+){0,3}\\s*(?::|adalah|menjadi|jadi)?\\s*$");

    private static final Regex failurePattern = new Regex("(?i)\\b(?:gagal|dibatalkan|batal|expired|kedaluwarsa|kadaluarsa|ditolak|tertunda|pending|menunggu|sedang\\s+diproses|diproses|failed|declined)\\b");

    private static final Regex promoPattern = new Regex("(?i)\\b(?:otp|kode\\s+verifikasi|promo|diskon|voucher|hingga|s\\.?d\\.?|dapatkan|nikmati|tagihan\\s+akan|jatuh\\s+tempo|limit|pengingat)\\b");

    private static final Regex incomingPattern = new Regex("(?i)\\b(?:masuk|diterima|menerima|kamu\\s+terima|anda\\s+terima|kredit|refund|pengembalian|cashback\\s+(?:diterima|masuk)|uang\\s+dari|dana\\s+dari|kiriman\\s+dari|received|credited|refunded|incoming)\\b");

    private static final Regex topUpPattern = new Regex("(?i)\\b(?:top\\s?-?up|isi\\s+saldo)\\b");

    private static final Regex outgoingPattern = new Regex("(?i)\\b(?:pembayaran|bayar|dibayar|pembelian|beli|transfer|kirim|dikirim|debit|qris|tarik\\s+tunai|transaksi|keluar|paid|payment|purchase|transaction|sent|spent|spending|debited|transferred)\\b");

    /**
     * Used by both public methods: it selects messages for parseCancelledAmount and rejects them
     * in parseNotification.
     */
    private static final Regex cancelledPattern = new Regex("(?i)\\b(?:cancell?ed|reversed)\\b");

    /**
     * Captures the words after a preposition, up to the next period, comma, exclamation mark or
     * newline, as a merchant candidate.
     */
    private static final Regex recipientPattern = new Regex("(?i)\\b(?:di|ke|kepada|dari|untuk|at|to|from)\\s+([^.,!\\n]+)");

    /**
     * Matches the first part of a candidate that is not part of the name (an amount, an "at ...
     * category" tail or a connector word), so replacing the match with nothing cuts the candidate
     * there.
     */
    private static final Regex merchantTailPattern = new Regex("(?i)\\s+(?:(?:rp\\.?|idr)\\s?\\d|at\\s+[^.]*\\bcategory\\b|(?:sebesar|senilai|pada|tgl|tanggal|berhasil|sukses|telah|sudah|dengan|pakai|via|menggunakan|ref|no\\.?|ke\\s+(?:rekening|akun|saldo|nomor|kamu|anda|kantong))\\b).*$");

    /**
     * Rejects candidates that start with a generic word for an account, the balance, a currency or
     * the reader.
     */
    private static final Regex nonMerchantPattern = new Regex("(?i)^(?:rekening|akun|saldo|nomor|rp|idr|kamu|anda)\\b");

    /**
     * The negative lookahead skips a top-up followed directly by an amount or a status word, so
     * only a named target is captured.
     */
    private static final Regex topUpRecipientPattern = new Regex("(?i)\\b(?:top\\s?-?up|isi\\s+saldo)\\s+(?!rp|idr|\\d|berhasil|sukses|sebesar|senilai)([^.,!\\n]+)");

    private NotificationParser() {
    }

    /**
     * Returns the transaction amount with the balance. Returns null when a prefixed amount fits
     * neither number format, when two amounts follow a balance phrase, when no transaction
     * amount remains, or when different transaction amounts remain.
     */
    private final Pair parseAmounts(String message) {
        Long amount;
        Iterator it = amountPattern.findAll(message, 0).iterator();
        Collection amounts = new ArrayList();
        Long balance = null;
        while (it.hasNext()) {
            MatchResult matchResult = (MatchResult) it.next();
            String digits = StringsKt.trimEnd(matchResult.getGroupValues().get(1), '.', ',');
            // An IDR amount is tried first in the comma-thousands, dot-cents form; Rp amounts, and
            // IDR amounts that fail that form, go to the dot format.
            if (StringsKt.startsWith(matchResult.getValue(), "IDR", true)) {
                amount = parseCommaDecimal(digits);
            } else {
                amount = null;
            }
            // A prefixed number that fits neither format aborts the whole parse instead of being
            // skipped.
            if (amount == null && (amount = parseDotAmount(digits)) == null) {
                return null;
            }
            // Only the text before this match is tested, so a balance word that appears later does
            // not affect earlier amounts.
            String before = message.substring(0, matchResult.getRange().getFirst());
            Intrinsics.checkNotNullExpressionValue(before, "substring(...)");
            // An amount introduced by a balance phrase is the balance, not the transaction amount.
            if (balancePattern.containsMatchIn(before)) {
                if (balance != null) {
                    return null;
                }
                balance = amount;
            } else {
                amounts.add(amount);
            }
        }
        // Repeats of one amount collapse to a single value: "Bayar Rp50.000, total Rp50.000.
        // Saldo: Rp120.000" yields 50000 with balance 120000. Two different non-balance amounts
        // yield null.
        Long transactionAmount = (Long) CollectionsKt.singleOrNull(CollectionsKt.distinct(amounts));
        if (transactionAmount != null) {
            return TuplesKt.to(transactionAmount, balance);
        }
        return null;
    }

    /**
     * Picks a merchant name from the joined message, or returns an empty string when nothing
     * qualifies. For "Pembayaran QRIS di Toko Maju Rp25.000 berhasil", the scan captures "Toko
     * Maju Rp25" after "di", and the tail pattern cuts that to "Toko Maju".
     */
    private final String extractMerchant(String message) {
        String merchant;
        // Everything from a balance word onward is dropped first, so balance text cannot become
        // the merchant; "isi saldo" is kept because it names a top-up.
        String withoutBalance = new Regex("(?i)(?<!isi\\s)\\b(?:sisa\\s+)?saldo\\b.*$").replace(message, "");
        Function1 clean = new Function1() {
            @Override
            public final Object invoke(Object value) {
                Intrinsics.checkNotNullParameter(value, "value");
                // Cleaning cuts the tail and trims, then strips trailing punctuation and a
                // trailing word "category".
                String trimmed = StringsKt.trim((CharSequence) merchantTailPattern.replace((String) value, "")).toString();
                String stripped = StringsKt.trimEnd(trimmed, '.', ',', '!');
                return new Regex("(?i)\\s+category$").replace(stripped, "");
            }
        };
        MatchResult topUpMatch = topUpRecipientPattern.find(withoutBalance, 0);
        List groups;
        String group;
        // A top-up target takes priority, and once the top-up pattern matches, its cleaned text is
        // used even if empty; the preposition scan runs only when no top-up phrase matched.
        if (topUpMatch == null || (groups = topUpMatch.getGroupValues()) == null || (group = (String) groups.get(1)) == null
                || (merchant = (String) clean.invoke(group)) == null) {
            Iterator candidates = SequencesKt.map(recipientPattern.findAll(withoutBalance, 0), new Function1() {
                @Override
                public final Object invoke(Object it) {
                    Intrinsics.checkNotNullParameter(it, "it");
                    return (String) clean.invoke(((MatchResult) it).getGroupValues().get(1));
                }
            }).iterator();
            while (true) {
                if (!candidates.hasNext()) {
                    merchant = null;
                    break;
                } else {
                    String candidate = (String) candidates.next();
                    // The first candidate that is non-empty, does not start with a digit and does
                    // not start with a generic account word wins; later candidates are not
                    // examined.
                    if (candidate.length() > 0 && !Character.isDigit(StringsKt.first(candidate)) && !nonMerchantPattern.containsMatchIn(candidate)) {
                        merchant = candidate;
                        break;
                    }
                }
            }
        }
        return merchant == null ? "" : StringsKt.take(merchant, 60);
    }

    /**
     * Joins with ". " so that a capture starting in the title stops at the title's end. It then
     * collapses every run of whitespace, newlines included, to one space and trims both ends.
     */
    private final String combineTitleAndText(String title, String text) {
        String combined = title + ". " + text;
        return StringsKt.trim((CharSequence) new Regex("\\s+").replace(combined, " ")).toString();
    }

    /**
     * Returns the transaction amount of a cancelled or reversed message from a listed package,
     * ignoring any balance, or null. A message with promotional or incoming wording, such as a
     * refund, returns null. parseNotification rejects every message this method can accept.
     */
    public final Long parseCancelledAmount(String packageName, String title, String text) {
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(text, "text");
        if (!appRulesByPackage.containsKey(packageName)) {
            return null;
        }
        String combined = combineTitleAndText(title, text);
        if (cancelledPattern.containsMatchIn(combined) && !promoPattern.containsMatchIn(combined) && !incomingPattern.containsMatchIn(combined)) {
            Pair parsed = parseAmounts(combined);
            if (parsed != null) {
                return (Long) parsed.getFirst();
            }
            return null;
        }
        return null;
    }

    /**
     * Accepts only comma-grouped thousands with exactly two decimals: "1,234.56" rounds to 1235,
     * while "1234.56" and "1,234.5" return null.
     */
    public final Long parseCommaDecimal(String printed) {
        Intrinsics.checkNotNullParameter(printed, "printed");
        Regex regex = new Regex("\\d{1,3}(?:,\\d{3})*\\.\\d{2}");
        if (!regex.matches(printed)) {
            return null;
        }
        List parts = StringsKt.split(StringsKt.replace(printed, ",", "", false), new String[]{"."}, false, 0);
        String whole = (String) parts.get(0);
        String cents = (String) parts.get(1);
        // Cents are rounded half up to a whole amount.
        Long value = Long.valueOf(Long.parseLong(whole) + (Integer.parseInt(cents) < 50 ? 0 : 1));
        long longValue = value.longValue();
        // Keeps only results from 1 to one trillion inclusive, so "0.49", which rounds to 0,
        // returns null.
        if (1 <= longValue && longValue < 1000000000001L) {
            return value;
        }
        return null;
    }

    public final ParsedNotification parseNotification(String packageName, String title, String text, long occurredAt) {
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(text, "text");
        AppRules appRules = (AppRules) appRulesByPackage.get(packageName);
        if (appRules == null) {
            return null;
        }
        String combined = combineTitleAndText(title, text);
        // Failure, cancellation or promotional wording rejects the message before any amount is
        // parsed, even when an amount is present.
        if (failurePattern.containsMatchIn(combined) || cancelledPattern.containsMatchIn(combined) || promoPattern.containsMatchIn(combined)) {
            return null;
        }
        Pair parsed = parseAmounts(combined);
        if (parsed == null) {
            return null;
        }
        long amount = ((Number) parsed.getFirst()).longValue();
        Long balance = (Long) parsed.getSecond();
        String direction;
        // Top-up wording is checked before the incoming and outgoing keywords: a top-up from a
        // wallet package is income, and from any other listed package it is an expense.
        if (topUpPattern.containsMatchIn(combined)) {
            direction = appRules.isWallet() ? "income" : "expense";
        } else if (incomingPattern.containsMatchIn(combined) && !new Regex("(?i)\\b(?:transfer|kirim)\\s+ke\\b|\\b(?:sent|transferred|paid)\\b").containsMatchIn(combined)) {
            direction = "income";
        } else {
            // A message with an amount but no direction keyword is not treated as a transaction.
            if (!outgoingPattern.containsMatchIn(combined)) {
                return null;
            }
            direction = "expense";
        }
        return new ParsedNotification(amount, direction, extractMerchant(combined), balance, occurredAt);
    }

    /**
     * Accepts a plain number, dot-grouped thousands or comma-grouped thousands, each only with
     * zero cents. "50000", "50.000,00" and "50,000.00" all give 50000, while "50,000" and "50.5"
     * return null.
     */
    public final Long parseDotAmount(String printed) {
        String digits;
        Intrinsics.checkNotNullParameter(printed, "printed");
        String trimmed = StringsKt.trim((CharSequence) printed).toString();
        if (new Regex("\\d+(?:,00)?").matches(trimmed)) {
            digits = StringsKt.removeSuffix(trimmed, ",00");
        } else if (new Regex("\\d{1,3}(?:\\.\\d{3})+(?:,00)?").matches(trimmed)) {
            digits = StringsKt.replace(StringsKt.removeSuffix(trimmed, ",00"), ".", "", false);
        } else if (new Regex("\\d{1,3}(?:,\\d{3})+\\.00").matches(trimmed)) {
            digits = StringsKt.replace(StringsKt.removeSuffix(trimmed, ".00"), ",", "", false);
        } else {
            return null;
        }
        // toLongOrNull yields null on overflow, so an overlong digit run returns null instead of
        // throwing; the range check then keeps 1 to one trillion.
        Long value = StringsKt.toLongOrNull(digits);
        if (value != null) {
            long longValue = value.longValue();
            if (1 <= longValue && longValue < 1000000000001L) {
                return value;
            }
        }
        return null;
    }
}
