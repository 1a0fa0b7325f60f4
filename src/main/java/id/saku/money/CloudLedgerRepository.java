/*
 * Reads and edits a signed-in user's money ledger, which is stored as JSON in Android shared
 * preferences or through LedgerStore. Each method that reads or changes the ledger first calls
 * loadCloudState. That call needs a non-blank user id in the cloud state and a version 3 ledger.
 * useFavorite, addTransaction and transfer check their input against the ledger's accounts,
 * pockets and cards, build transaction objects, and pass them to appendTransactions.
 * deleteTransaction instead rewrites the transactions array. saveLedger then persists the ledger,
 * marks the cloud state dirty, bumps a revision counter and schedules a sync. useFavorite,
 * addTransaction and transfer catch every Throwable and return it as a Kotlin failure result.
 */
package id.saku.money;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields of its own; state lives in two preference files and LedgerStore. The constructor
 * is private, so synchronized methods lock the single INSTANCE and read-modify-write cycles on the
 * ledger do not interleave.
 */
public final class CloudLedgerRepository {
    /**
     * Cap on the size of the transactions array, checked by appendTransactions against existing
     * plus new entries.
     */
    private static final int MAX_TOTAL_TRANSACTIONS = 100000;
    // Exclusive upper bound for amounts stored in the ledger.
    private static final long MAX_LOCAL_LEDGER_VALUE = 1000000000001L;
    /**
     * Window in milliseconds during which useFavorite returns the earlier transaction instead of
     * adding another. It is compared against the caller's now, which by default is elapsed
     * realtime.
     */
    private static final long IDEMPOTENCY_WINDOW_MS = 15000L;

    public static final CloudLedgerRepository INSTANCE = new CloudLedgerRepository();

    private CloudLedgerRepository() {
    }

    /**
     * Returns null when the cloud state key is missing or is not valid JSON, the user id is blank,
     * neither store holds a ledger, or the ledger's version is not 3. The returned ledger is the
     * live parsed object, and callers change it in place before saving.
     */
    public final synchronized WidgetData loadCloudState(Context context) {
        SharedPreferences storage = capacitorStorage(context);
        String cloudJson = storage.getString("saku-cloud-state-v1", null);
        if (cloudJson == null) {
            return null;
        }
        JSONObject cloud;
        try {
            cloud = new JSONObject(cloudJson);
        } catch (Throwable e) {
            cloud = null;
        }
        if (cloud == null) {
            return null;
        }
        JSONObject user = cloud.optJSONObject("user");
        String userId = user == null ? "" : user.optString("id");

        if (userId == null || StringsKt.isBlank(userId)) {
            return null;
        }
        // The LedgerStore snapshot is preferred. Its revision is still passed on when it exists
        // but its ledger is null and the legacy copy is used.
        LedgerStore.Snapshot storedSnapshot = LedgerStore.INSTANCE.loadSnapshot(context, userId);
        JSONObject ledger = storedSnapshot == null ? null : storedSnapshot.getLedger();
        if (ledger == null) {
            // Fall back to the ledger kept in Capacitor storage.
            String legacyLedger = storage.getString("saku-ledger-v3-" + userId, null);
            if (legacyLedger != null) {
                try {
                    ledger = new JSONObject(legacyLedger);
                } catch (Throwable e) {
                    ledger = null;
                }
            }
        }
        if (ledger == null) {
            return null;
        }
        // optInt yields 0 when version is missing, so unversioned ledgers are rejected too.
        if (ledger.optInt("version") != 3) {
            return null;
        }
        // Accounts, pockets and cards are parsed once with blank entries dropped, and the mutators
        // check against these lists rather than the raw JSON.
        List<String> accounts = parseStringList(ledger.optJSONArray("accounts"));
        List<WidgetChoice> pockets = parseNamedItems(ledger.optJSONArray("pockets"));
        List<WidgetChoice> cards = parseNamedItems(ledger.optJSONArray("creditCards"));
        return new WidgetData(
                userId,
                ledger,
                accounts,
                pockets,
                cards,
                storedSnapshot == null ? null : storedSnapshot.getRevision()
        );
    }

    // Default-argument bridge: uses the elapsed realtime when no timestamp is passed.
    public static Object useFavorite$default(
            CloudLedgerRepository repository,
            Context context,
            String favoriteId,
            long now,
            int mask,
            Object marker
    ) {
        // When bit 4 of the mask is set, now is treated as omitted and the passed value is
        // ignored.
        return repository.useFavorite(context, favoriteId, (mask & 4) != 0 ? SystemClock.elapsedRealtime() : now);
    }

    /**
     * Adds one transaction copied from a saved favorite. Returns a WidgetFavoriteAdd whose flag is
     * true only when a new transaction was written, or a failure result for any thrown error.
     */
    public final synchronized Object useFavorite(Context context, String favoriteId, long now) {
        try {
            WidgetData state = loadCloudState(context);
            if (state == null) {
                throw new IllegalStateException("Open Saku to sign in");
            }
            JSONObject favorite = findById(state.getLedger().optJSONArray("favorites"), favoriteId);
            if (favorite == null) {
                throw new IllegalStateException("Favorite is no longer available");
            }
            // The key joins the user id and the favorite id, so each user's favorite keeps its own
            // time and stored transaction id.
            String idempotencyKey = state.getUserId() + ":" + favoriteId;
            SharedPreferences preferences = widgetPreferences(context);
            // Long.MIN_VALUE means the favorite has never been used, and the createdAt >= 0 test
            // below then skips the window.
            long createdAt = preferences.getLong("favoriteAt:" + idempotencyKey, Long.MIN_VALUE);
            String previousId = preferences.getString("favoriteId:" + idempotencyKey, "");
            String resolvedPreviousId = previousId == null ? "" : previousId;
            // A repeated tap shortly after the first returns the transaction already created.
            if (createdAt >= 0 && now >= createdAt && now - createdAt < IDEMPOTENCY_WINDOW_MS) {
                return new WidgetFavoriteAdd(resolvedPreviousId, false);
            }

            // parseAmount accepts zero, so the positive check below is needed separately.
            Long parsedAmount = parseAmount(favorite.opt("amount"));
            if (parsedAmount == null) {
                throw new IllegalStateException("Favorite amount is invalid");
            }
            long amount = parsedAmount;
            if (amount <= 0) {
                throw new IllegalArgumentException("Favorite amount is invalid");
            }
            String name = StringsKt.trim((CharSequence) favorite.optString("name")).toString();
            if (StringsKt.isBlank(name) || name.length() > 100) {
                throw new IllegalArgumentException("Favorite name is invalid");
            }
            String type = favorite.optString("type");
            if (!"expense".equals(type) && !"income".equals(type)) {
                throw new IllegalArgumentException("Favorite direction is invalid");
            }
            String cardId = favorite.optString("cardId");
            String account = favorite.optString("account");
            // Pocket ids apply only to expenses; an income favorite's pocket is dropped.
            String pocketId = "expense".equals(type) ? favorite.optString("pocketId") : "";
            // A favorite with a card must be an expense, the card must still exist, and the
            // favorite's account must equal the card's current name. Without a card, the account
            // must be one of the ledger's accounts.
            if (!StringsKt.isBlank(cardId)) {
                JSONObject card = findById(state.getLedger().optJSONArray("creditCards"), cardId);
                if (!"expense".equals(type) || card == null || !card.optString("name").equals(account)) {
                    throw new IllegalArgumentException("Favorite card is no longer available");
                }
            } else if (!state.getAccounts().contains(account)) {
                throw new IllegalArgumentException("Favorite account is no longer available");
            }
            if (!StringsKt.isBlank(pocketId) && findById(state.getLedger().optJSONArray("pockets"), pocketId) == null) {
                throw new IllegalArgumentException("Favorite pocket is no longer available");
            }
            String transactionId = UUID.randomUUID().toString();
            // date is the ISO yyyy-MM-dd form of today in the default time zone.
            JSONObject transaction = new JSONObject()
                    .put("id", transactionId)
                    .put("name", name)
                    .put("amount", amount)
                    .put("type", type)
                    .put("date", LocalDate.now().toString())
                    .put("pocketId", pocketId)
                    .put("account", account)
                    .put("note", "")
                    .put("verified", false);
            // A card expense is recorded as a single-instalment purchase whose first due month is
            // the next calendar month, in yyyy-MM form.
            if (!StringsKt.isBlank(cardId)) {
                transaction.put("kind", "card_purchase")
                        .put("cardId", cardId)
                        .put("installments", 1)
                        .put("firstDueMonth", YearMonth.now().plusMonths(1).toString());
            }
            // The ledger is saved before the idempotency record, so a later tap within the window
            // gets this new id.
            appendTransactions(context, state, CollectionsKt.listOf(transaction));
            // commit writes synchronously, and a false return is turned into a failure result.
            if (!preferences.edit()
                    .putLong("favoriteAt:" + idempotencyKey, now)
                    .putString("favoriteId:" + idempotencyKey, transactionId)
                    .commit()) {
                throw new IllegalStateException("Check failed.");
            }
            return new WidgetFavoriteAdd(transactionId, true);
        } catch (Throwable e) {
            return ResultKt.createFailure(e);
        }
    }

    /**
     * Not synchronized itself, but loadCloudState is. Skips entries that are not objects, have no
     * valid amount, or have a blank id or trimmed name. Type and account are not checked, so a
     * listed favorite may still fail in useFavorite. Returns an empty list when loadCloudState
     * yields null.
     */
    public final List<WidgetFavorite> listFavorites(Context context) {
        WidgetData state = loadCloudState(context);
        if (state == null) return CollectionsKt.emptyList();
        JSONArray favorites = state.getLedger().optJSONArray("favorites");
        if (favorites == null) return CollectionsKt.emptyList();

        List<WidgetFavorite> items = new ArrayList<>();
        int count = favorites.length();

        for (int index = 0; index < count; index++) {
            JSONObject item = favorites.optJSONObject(index);
            if (item == null) continue;
            Long maybeAmount = parseAmount(item.opt("amount"));
            if (maybeAmount == null) continue;
            long validAmount = maybeAmount;
            String favoriteId = item.optString("id");
            String name = StringsKt.trim((CharSequence) item.optString("name")).toString();
            if (favoriteId == null || StringsKt.isBlank(favoriteId) || StringsKt.isBlank(name)) continue;
            items.add(new WidgetFavorite(favoriteId, name, validAmount));
        }
        return Collections.unmodifiableList(items);
    }

    /**
     * Returns the new transaction id or a failure result. The amount must lie between 1 and
     * 1000000000000 inclusive; 0 and 1000000000001 both fail before the ledger is read.
     */
    public final synchronized Object addTransaction(
            Context context,
            String mode,
            long amount,
            String name,
            String paymentId,
            String pocketId
    ) {
        try {
            if (amount < 1 || amount >= MAX_LOCAL_LEDGER_VALUE) {
                throw new IllegalArgumentException("Enter a whole rupiah amount greater than zero");
            }
            WidgetData state = loadCloudState(context);
            if (state == null) {
                throw new IllegalStateException("Open Saku to sign in");
            }
            if (!"expense".equals(mode) && !"income".equals(mode)) {
                throw new IllegalArgumentException("Transaction direction is invalid");
            }
            // The payment id may name a credit card; its name then is the account.
            WidgetChoice card = null;
            // A card match wins over an account with the same text, because the account check
            // below runs only when no card matched.
            for (WidgetChoice candidate : state.getCards()) {
                if (candidate.getId().equals(paymentId)) {
                    card = candidate;
                    break;
                }
            }
            String account = card == null ? paymentId : card.getName();
            if (card == null && !state.getAccounts().contains(account)) {
                throw new IllegalArgumentException("Choose a valid account");
            }
            // Income ignores pocketId entirely, and a blank pocketId on an expense means no
            // pocket.
            if ("expense".equals(mode) && !StringsKt.isBlank(pocketId)) {
                List<WidgetChoice> pockets = state.getPockets();
                boolean validPocket = false;

                if (pockets != null && !pockets.isEmpty()) {
                    for (WidgetChoice pocket : pockets) {
                        if (pocket.getId().equals(pocketId)) {
                            validPocket = true;
                            break;
                        }
                    }
                }

                if (!validPocket) {
                    throw new IllegalArgumentException("Choose a valid pocket");
                }
            }
            // The description is trimmed first, so a whitespace-only name takes the default below.
            String trimmedDescription = StringsKt.trim((CharSequence) name).toString();
            String resolvedName;
            if (StringsKt.isBlank(trimmedDescription)) {
                if ("income".equals(mode)) {
                    resolvedName = "Quick income";
                } else {
                    String pocketName = null;

                    // An expense with no description takes the chosen pocket's name. When pocketId
                    // matches no pocket, for example when it is blank, it falls back to Quick
                    // expense.
                    for (WidgetChoice pocket : state.getPockets()) {
                        if (pocket.getId().equals(pocketId)) {
                            pocketName = pocket.getName();
                            break;
                        }
                    }

                    resolvedName = pocketName != null ? pocketName : "Quick expense";
                }
            } else {
                resolvedName = trimmedDescription;
            }
            // The limit is checked after defaults are applied, so a pocket name longer than 100
            // characters fails here as well.
            if (resolvedName.length() > 100) {
                throw new IllegalArgumentException("Description must be 100 characters or fewer");
            }
            String id = UUID.randomUUID().toString();
            JSONObject transaction = new JSONObject()
                    .put("id", id)
                    .put("name", resolvedName)
                    .put("amount", amount)
                    .put("type", mode)
                    .put("date", LocalDate.now().toString())
                    .put("pocketId", "income".equals(mode) ? "" : pocketId)
                    .put("account", account)
                    .put("note", "")
                    .put("verified", false);
            // Card fields are added only to expenses, using the same single-instalment, next-month
            // shape as useFavorite.
            if ("expense".equals(mode) && card != null) {
                transaction.put("kind", "card_purchase")
                        .put("cardId", card.getId())
                        .put("installments", 1)
                        .put("firstDueMonth", YearMonth.now().plusMonths(1).toString());
            }
            appendTransactions(context, state, CollectionsKt.listOf(transaction));
            return id;
        } catch (Throwable e) {
            return ResultKt.createFailure(e);
        }
    }

    /**
     * Moves money between two distinct ledger accounts by appending a debit and a credit that
     * share one transferId. Returns that transferId or a failure result.
     */
    public final synchronized Object transfer(Context context, long amount, String from, String to) {
        try {
            if (amount < 1 || amount >= MAX_LOCAL_LEDGER_VALUE) {
                throw new IllegalArgumentException("Enter a whole rupiah amount greater than zero");
            }
            WidgetData state = loadCloudState(context);
            if (state == null) {
                throw new IllegalStateException("Open Saku to sign in");
            }
            if (from.equals(to)
                    || !state.getAccounts().contains(from)
                    || !state.getAccounts().contains(to)) {
                throw new IllegalArgumentException("Choose two different accounts");
            }
            // The balance is recomputed from the source account's transactions. With income 500000
            // and expense 200000 it is 300000, so a transfer of 400000 is refused and one of
            // 300000 is allowed.
            long available = accountBalance(state.getLedger(), from);
            if (available < amount) {
                throw new IllegalArgumentException("The source account does not have enough money");
            }
            String transferId = UUID.randomUUID().toString();
            String today = LocalDate.now().toString();
            // Both legs carry kind account_transfer, which summarize leaves out of spending. In
            // its net total the two legs cancel, since one subtracts and the other adds the same
            // amount.
            JSONObject debit = new JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("transferId", transferId)
                    .put("kind", "account_transfer")
                    .put("name", "Transfer to " + to)
                    .put("amount", amount)
                    .put("type", "expense")
                    .put("date", today)
                    .put("pocketId", "")
                    .put("account", from)
                    .put("note", "")
                    .put("verified", false);
            JSONObject credit = new JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("transferId", transferId)
                    .put("kind", "account_transfer")
                    .put("name", "Transfer from " + from)
                    .put("amount", amount)
                    .put("type", "income")
                    .put("date", today)
                    .put("pocketId", "")
                    .put("account", to)
                    .put("note", "")
                    .put("verified", false);
            // Both legs go through one append and one save, and the limit check covers both, so
            // one leg is never written alone.
            appendTransactions(context, state, CollectionsKt.listOf(debit, credit));
            return transferId;
        } catch (Throwable e) {
            return ResultKt.createFailure(e);
        }
    }

    /**
     * Computes totals for today, the seven days ending today, and the current month, or returns
     * null when loadCloudState yields null. Only loadCloudState is synchronized.
     */
    public final MonthlySummary summarize(Context context) {
        WidgetData state = loadCloudState(context);
        if (state == null) {
            return null;
        }
        LocalDate today = LocalDate.now();
        // weekStart is six days back, and both ends of the window are inclusive, so it spans seven
        // dates.
        LocalDate weekStart = today.minusDays(6);
        String month = YearMonth.from(today).toString();
        JSONArray transactions = state.getLedger().optJSONArray("transactions");
        if (transactions == null) {
            transactions = new JSONArray();
        }
        // total is the net of every transaction with a valid amount except card purchases,
        // whatever its date. Income adds, and any other type subtracts.
        long total = 0;
        long todayTotal = 0;
        long weekTotal = 0;
        Map<String, Long> spentByPocket = new LinkedHashMap<>();
        int count = transactions.length();
        for (int index = 0; index < count; index++) {
            JSONObject transaction = transactions.optJSONObject(index);
            if (transaction == null) continue;
            Long maybeAmount = parseAmount(transaction.opt("amount"));
            if (maybeAmount == null) continue;
            long value = maybeAmount;
            String type = transaction.optString("type");
            String kind = transaction.optString("kind");
            if (!"card_purchase".equals(kind)) {
                total += "income".equals(type) ? value : -value;
            }
            // Only expenses count as spending, minus payments, transfers and adjustments. A
            // card_purchase expense therefore counts here even though it was left out of total.
            if (!"expense".equals(type)) continue;

            if ("card_payment".equals(kind)
                    || "account_transfer".equals(kind)
                    || "balance_adjustment".equals(kind)) {
                continue;
            }

            // A split expense counts only the user's own share.
            JSONObject split = transaction.optJSONObject("split");
            // An ownAmount that parseAmount rejects falls back to the full amount. A transaction
            // whose date cannot be parsed is dropped from the date-based totals after it has
            // already changed total.
            Long maybeOwnAmount = parseAmount(split == null ? null : split.opt("ownAmount"));
            long spendingAmount = maybeOwnAmount == null ? value : maybeOwnAmount;
            LocalDate localDate;
            try {
                localDate = LocalDate.parse(transaction.optString("date"));
            } catch (Throwable e) {
                localDate = null;
            }
            if (localDate == null) {
                continue;
            }
            LocalDate date = localDate;
            if (date.equals(today)) {
                todayTotal += spendingAmount;
            }
            if (!date.isBefore(weekStart) && !date.isAfter(today)) {
                weekTotal += spendingAmount;
            }
            // This month's spending is grouped by pocketId, with expenses that have no pocket
            // gathered under the empty-string key.
            if (YearMonth.from(date).toString().equals(month)) {
                String pocketId = transaction.optString("pocketId");
                Long prev = spentByPocket.get(pocketId);

                spentByPocket.put(
                        pocketId,
                        (prev == null ? 0L : prev) + spendingAmount
                );
            }
        }

        // transferDeltas holds this month's net moves between pockets: the source pocket loses the
        // amount and the destination gains it.
        Map<String, Long> transferDeltas = new LinkedHashMap<>();
        JSONArray transfers = state.getLedger().optJSONArray("pocketTransfers");
        if (transfers == null) {
            transfers = new JSONArray();
        }

        int transferCount = transfers.length();

        for (int index = 0; index < transferCount; index++) {
            JSONObject transfer = transfers.optJSONObject(index);
            if (transfer == null) continue;
            if (!transfer.optString("month").equals(month)) continue;

            Long maybeTransferAmount = parseAmount(transfer.opt("amount"));
            if (maybeTransferAmount == null) continue;

            long value = maybeTransferAmount;
            String fromPocketId = transfer.optString("fromPocketId");
            String toPocketId = transfer.optString("toPocketId");
            Long prevFrom = transferDeltas.get(fromPocketId);

            transferDeltas.put(
                    fromPocketId,
                    (prevFrom == null ? 0L : prevFrom) - value
            );

            Long prevTo = transferDeltas.get(toPocketId);

            transferDeltas.put(
                    toPocketId,
                    (prevTo == null ? 0L : prevTo) + value
            );
        }

        JSONArray pockets = state.getLedger().optJSONArray("pockets");
        if (pockets == null) {
            pockets = new JSONArray();
        }

        long budgetRemaining = 0;
        int pocketCount = pockets.length();

        for (int index = 0; index < pocketCount; index++) {
            JSONObject pocket = pockets.optJSONObject(index);
            if (pocket == null) continue;
            // createdMonth is compared as text, and yyyy-MM strings sort by date, so pockets
            // created after this month are skipped. A missing createdMonth reads as the empty
            // string, sorts first and is never skipped.
            if (pocket.optString("createdMonth").compareTo(month) > 0) continue;

            // A per-month budget overrides the pocket's default budget.
            JSONObject budgets = pocket.optJSONObject("budgets");
            Long maybeBudget = parseAmount(budgets == null ? null : budgets.opt(month));
            if (maybeBudget == null) {
                maybeBudget = parseAmount(pocket.opt("budget"));
            }

            // A pocket with neither a monthly nor a default budget counts as budget 0.
            long budget = maybeBudget == null ? 0L : maybeBudget;
            String pocketId = pocket.optString("id");
            Long transferDelta = transferDeltas.get(pocketId);

            long effectiveBudget = budget + (
                    transferDelta == null
                            ? 0L
                            : transferDelta
            );
            Long spent = spentByPocket.get(pocketId);
            long available = effectiveBudget - (
                    spent == null
                            ? 0L
                            : spent
            );
            // An overspent pocket adds zero rather than lowering the sum. For example, budget
            // 500000 plus a 100000 transfer in, minus 700000 spent, gives -100000, which is
            // clamped to 0.
            budgetRemaining += RangesKt.coerceAtLeast(available, 0L);
        }

        return new MonthlySummary(total, todayTotal, weekTotal, budgetRemaining);
    }

    /**
     * Rebuilds the transactions array without every entry whose id matches, so duplicate ids are
     * all removed, and non-object entries are left out as well. Returns false without saving when
     * loadCloudState yields null, the array is missing, or nothing matched. JSON and storage
     * errors propagate as exceptions.
     */
    public final synchronized boolean deleteTransaction(Context context, String transactionId) throws JSONException {
        WidgetData state = loadCloudState(context);
        if (state == null) {
            return false;
        }
        JSONArray transactions = state.getLedger().optJSONArray("transactions");
        if (transactions == null) {
            return false;
        }
        JSONArray remaining = new JSONArray();
        boolean removed = false;
        int count = transactions.length();
        for (int index = 0; index < count; index++) {
            JSONObject item = transactions.optJSONObject(index);
            if (item == null) continue;
            if (item.optString("id").equals(transactionId)) {
                removed = true;
            } else {
                remaining.put(item);
            }
        }
        if (!removed) {
            return false;
        }
        state.getLedger().put("transactions", remaining);
        saveLedger(context, state);
        return true;
    }

    /**
     * Adds to the ledger held by state in place and then persists it through saveLedger.
     */
    private void appendTransactions(
            Context context,
            WidgetData state,
            List<JSONObject> newTransactions
    ) throws JSONException {
        JSONArray transactions = state.getLedger().optJSONArray("transactions");
        if (transactions == null) {
            transactions = new JSONArray();
            state.getLedger().put("transactions", transactions);
        }
        // Checked before any entry is added, so an oversized batch leaves the ledger untouched.
        // For example, 99999 existing entries plus a two-leg transfer makes 100001, and the whole
        // transfer is refused.
        if (transactions.length() + newTransactions.size() > MAX_TOTAL_TRANSACTIONS) {
            throw new IllegalArgumentException("Transaction limit reached");
        }
        for (JSONObject item : newTransactions) {
            transactions.put(item);
        }
        saveLedger(context, state);
    }

    /**
     * Re-reads the cloud state instead of reusing the copy from loadCloudState. The write path
     * depends on whether state carries a SQLite revision.
     */
    private void saveLedger(Context context, WidgetData state) throws JSONException {
        SharedPreferences storage = capacitorStorage(context);
        String rawCloud = storage.getString("saku-cloud-state-v1", null);
        if (rawCloud == null) {
            throw new IllegalStateException("Open Saku to sign in");
        }
        // Mark the cloud state dirty so the next sync uploads the change.
        JSONObject cloud = new JSONObject(rawCloud);
        // changeVersion starts from 0 when absent, so the first save records 1.
        cloud.put("dirty", true).put("changeVersion", cloud.optLong("changeVersion", 0) + 1);
        // With a revision, the cloud flag is committed first, then the ledger goes to LedgerStore
        // with that revision, as two separate writes.
        if (state.getSqliteRevision() != null) {
            if (!storage.edit().putString("saku-cloud-state-v1", cloud.toString()).commit()) {
                throw new IllegalStateException("Check failed.");
            }
            LedgerStore.INSTANCE.saveLedger(
                    context,
                    state.getUserId(),
                    state.getLedger(),
                    state.getSqliteRevision()
            );
        } else {
            // Without a revision, the legacy ledger key and the cloud state are written in a
            // single commit.
            if (!storage.edit()
                    .putString("saku-ledger-v3-" + state.getUserId(), state.getLedger().toString())
                    .putString("saku-cloud-state-v1", cloud.toString())
                    .commit()) {
                throw new IllegalStateException("Check failed.");
            }
        }
        SharedPreferences widgetStorage = widgetPreferences(context);
        // apply writes in the background. The counter rises by one per save and is read back
        // through getLedgerRevision, and a sync is then scheduled.
        widgetStorage
                .edit()
                .putLong("ledgerRevision", widgetStorage.getLong("ledgerRevision", 0) + 1)
                .apply();
        CloudSyncScheduler.INSTANCE.schedule(context);
    }

    /**
     * Returns 0 until saveLedger has stored a counter in these preferences.
     */
    public final long getLedgerRevision(Context context) {
        return widgetPreferences(context).getLong("ledgerRevision", 0);
    }

    public final SharedPreferences widgetPreferences(Context context) {
        return context.getSharedPreferences("SakuWidgets", Context.MODE_PRIVATE);
    }

    private SharedPreferences capacitorStorage(Context context) {
        return context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
    }

    /**
     * Skips blank entries and keeps order and duplicates. A null array gives an unmodifiable empty
     * list.
     */
    private List<String> parseStringList(JSONArray array) {
        List<String> values = new ArrayList<>();
        if (array == null) return Collections.unmodifiableList(values);
        int count = array.length();

        for (int index = 0; index < count; index++) {
            String value = array.optString(index);
            if (!StringsKt.isBlank(value)) {
                values.add(value);
            }
        }
        return Collections.unmodifiableList(values);
    }

    /**
     * Keeps, in array order, only object items whose id and name are both non-blank.
     */
    private List<WidgetChoice> parseNamedItems(JSONArray array) {
        List<WidgetChoice> values = new ArrayList<>();
        if (array == null) return Collections.unmodifiableList(values);
        int count = array.length();

        for (int index = 0; index < count; index++) {
            JSONObject item = array.optJSONObject(index);
            if (item == null) continue;

            String id = item.optString("id");
            String name = item.optString("name");

            if (!StringsKt.isBlank(id) && !StringsKt.isBlank(name)) {
                values.add(new WidgetChoice(id, name));
            }
        }
        return Collections.unmodifiableList(values);
    }

    /**
     * Returns the first object whose id matches, skipping non-objects. Returns null for a null
     * array or when nothing matches.
     */
    private JSONObject findById(JSONArray array, String id) {
        if (array == null) return null;
        int count = array.length();

        for (int index = 0; index < count; index++) {
            JSONObject item = array.optJSONObject(index);

            if (item == null) continue;
            if (item.optString("id").equals(id)) return item;
        }
        return null;
    }

    /**
     * Sums one account's transactions, with income as positive and any other type as negative.
     * Entries with an invalid amount are skipped, and the result can be negative.
     */
    private long accountBalance(JSONObject ledger, String account) {
        JSONArray transactions = ledger.optJSONArray("transactions");
        if (transactions == null) return 0;
        long balance = 0;
        int count = transactions.length();

        for (int index = 0; index < count; index++) {
            JSONObject item = transactions.optJSONObject(index);
            if (item == null || !item.optString("account").equals(account)) continue;

            // Card purchases are paid later and do not move the account balance.
            if ("card_purchase".equals(item.optString("kind"))) continue;

            Long maybeAmount = parseAmount(item.opt("amount"));
            if (maybeAmount != null) {
                long value = maybeAmount;
                balance += item.optString("type").equals("income") ? value : -value;
            }
        }
        return balance;
    }

    /**
     * Turns a JSON value into a whole amount. Returns null unless the result lies between 0 and
     * 1000000000000 inclusive.
     */
    private Long parseAmount(Object value) {
        Long maybeAmount;
        // NumericKinds picks the branch, each branch converts through the matching Number
        // accessor, and any other result yields null.
        switch (NumericKinds.numericKind(value, 0)) {
            case 0:
                maybeAmount = (long) ((Number) value).intValue();
                break;
            case 1:
                maybeAmount = (Long) value;
                break;
            case 2:
                // Keeps only finite whole doubles: NaN and infinities fail the MAX_VALUE test,
                // 12.5 fails the remainder test, and 12.0 becomes 12.
                double number = ((Number) value).doubleValue();
                maybeAmount = Math.abs(number) <= Double.MAX_VALUE
                        && number % 1 == 0
                        ? (long) number
                        : null;
                break;
            case 3:
                maybeAmount = ((Number) value).longValue();
                break;
            default:
                maybeAmount = null;
                break;
        }
        // Negatives are rejected here, so a negative stored amount counts as invalid wherever
        // amounts are read.
        return maybeAmount != null
                && maybeAmount >= 0
                && maybeAmount < MAX_LOCAL_LEDGER_VALUE
                ? maybeAmount
                : null;
    }
}
