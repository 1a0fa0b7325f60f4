/*
 * Stores each user's ledger in an SQLCipher database: one ledger_meta row holds the ledger's
 * non-transaction fields as data_json along with a revision and a synced_revision, and
 * ledger_transaction holds one row per transaction with its position. loadSnapshot rebuilds the
 * full ledger JSON and reads both revisions. saveLedger writes the ledger back only if the stored
 * revision still equals the one the caller read, then increments it, so callers load a Snapshot
 * and pass its revision back. markSynced records a synced revision, and saveSyncBase keeps a
 * separate full copy per user. Each call opens the database file and closes it before returning,
 * and none of them creates the file when it is absent.
 */
package id.saku.money;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.TuplesKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LedgerStore {
    /**
     * The single shared instance; the private constructor keeps other code from making more.
     */
    public static final LedgerStore INSTANCE = new LedgerStore();

    static { System.loadLibrary("sqlcipher"); }

    private LedgerStore() {}

    /**
     * Immutable result of loadSnapshot: the ledger JSON with its "transactions" array already
     * merged in, plus both revision counters read from the same ledger_meta row.
     */
    public static final class Snapshot {
        private final JSONObject ledger;
        private final long revision;
        private final long syncedRevision;

        public Snapshot(JSONObject ledger, long revision, long syncedRevision) {
            this.ledger = ledger;
            this.revision = revision;
            this.syncedRevision = syncedRevision;
        }

        public final JSONObject getLedger() { return ledger; }
        public final long getRevision() { return revision; }
        public final long getSyncedRevision() { return syncedRevision; }

        /**
         * Equal when both revisions match and the ledgers compare equal through
         * Intrinsics.areEqual.
         */
        @Override
        public boolean equals(Object other) { if (this == other) return true; if (!(other instanceof Snapshot)) return false; Snapshot snapshot = (Snapshot) other; return Intrinsics.areEqual(ledger, snapshot.ledger) && revision == snapshot.revision && syncedRevision == snapshot.syncedRevision; }

        @Override
        public int hashCode() { return 31 * (31 * ledger.hashCode() + Long.hashCode(revision)) + Long.hashCode(syncedRevision); }

        @Override
        public String toString() { return "Snapshot(ledger=" + ledger + ", revision=" + revision + ", syncedRevision=" + syncedRevision + ")"; }
    }

    /**
     * Returns null when the file is absent rather than letting openOrCreateDatabase create an
     * empty one. Each caller then decides the outcome: false, null, a silent return, or an
     * exception in saveLedger.
     */
    private SQLiteDatabase openDatabase(Context context) {
        File file = context.getDatabasePath("saku-ledgerSQLite.db");
        if (!file.exists()) {
            return null;
        }
        return SQLiteDatabase.openOrCreateDatabase(file, "", null, null);
    }

    /**
     * The UPDATE matches only while the stored revision still equals the argument. The SELECT
     * afterwards confirms that both columns hold it. For example, with revision 5 stored,
     * markSynced(..., 5) returns true; if a save has since moved it to 6, nothing is updated and
     * the result is false. The result is also false when there is no file or no row.
     */
    public final boolean markSynced(Context context, String userId, long revision) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(userId, "userId");
        SQLiteDatabase database = openDatabase(context);
        if (database == null) return false;
        // Records the failure so that closeFinally attaches any error from closing as a suppressed
        // exception instead of replacing the original one.
        Throwable thrown = null;
        try {
            database.execSQL("UPDATE ledger_meta SET synced_revision = ? WHERE user_id = ? AND revision = ?", new Object[]{revision, userId, revision});
            Cursor cursor = database.rawQuery("SELECT revision, synced_revision FROM ledger_meta WHERE user_id = ?", new String[]{userId});
            boolean changed = false;
            Throwable cursorThrown = null;
            try {
                if (cursor.moveToFirst() && cursor.getLong(0) == revision && cursor.getLong(1) == revision) {
                    changed = true;
                }
                return changed;
            } catch (Throwable t) {
                cursorThrown = t;
                throw t;
            } finally {
                CloseableKt.closeFinally(cursor, cursorThrown);
            }
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            CloseableKt.closeFinally(database, thrown);
        }
    }

    public final Snapshot loadSnapshot(Context context, String userId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(userId, "userId");
        SQLiteDatabase database = openDatabase(context);
        if (database == null) return null;
        Throwable thrown = null;
        try {
            Triple<String, Long, Long> row = null;
            Cursor cursor = database.rawQuery("SELECT data_json, revision, synced_revision FROM ledger_meta WHERE user_id = ?", new String[]{userId});
            Throwable cursorThrown = null;
            try {
                if (cursor.moveToFirst()) {
                    // All three columns are copied into the Triple before the cursor closes,
                    // because the cursor cannot be read after that.
                    row = new Triple<>(cursor.getString(0), cursor.getLong(1), cursor.getLong(2));
                }
            } catch (Throwable t) {
                cursorThrown = t;
                throw t;
            } finally {
                CloseableKt.closeFinally(cursor, cursorThrown);
            }
            // A missing ledger_meta row means no ledger for this user. It returns null without
            // querying the transactions.
            if (row == null) return null;
            // Malformed data_json makes this throw a checked JSONException. The catch below lets
            // it escape through rethrow even though the method does not declare it.
            JSONObject ledger = new JSONObject(row.getFirst());
            JSONArray transactions = new JSONArray();
            cursor = database.rawQuery("SELECT payload FROM ledger_transaction WHERE user_id = ? ORDER BY position", new String[]{userId});
            Throwable transactionsThrown = null;
            try {
                while (cursor.moveToNext()) {
                    // Each payload must parse as a JSON object. ORDER BY position restores the
                    // array order that saveLedger stored.
                    transactions.put(new JSONObject(cursor.getString(0)));
                }
            } catch (Throwable t) {
                transactionsThrown = t;
                throw t;
            } finally {
                CloseableKt.closeFinally(cursor, transactionsThrown);
            }
            // Replaces any "transactions" key already in data_json with the rows read from
            // ledger_transaction.
            ledger.put("transactions", transactions);
            return new Snapshot(ledger, row.getSecond(), row.getThird());
        } catch (Throwable t) {
            thrown = t;
            // rethrow never returns; writing throw before it lets the compiler treat this path as
            // ending here.
            throw rethrow(t);
        } finally {
            CloseableKt.closeFinally(database, thrown);
        }
    }

    /**
     * Every write happens inside one database transaction, so any exception before
     * setTransactionSuccessful rolls back all changes, including the revision increment.
     */
    public final void saveLedger(Context context, String userId, JSONObject ledger, long expectedRevision) throws JSONException {
        JSONArray transactions;
        LinkedHashMap<String, Pair<Integer, String>> existingEntries;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(userId, "userId");
        Intrinsics.checkNotNullParameter(ledger, "ledger");
        SQLiteDatabase database = openDatabase(context);
        if (database == null) throw new IllegalStateException("Open Saku to finish storage migration");
        Throwable thrown = null;
        try {
            database.beginTransaction();
            try {
                Cursor cursor = database.rawQuery("SELECT revision FROM ledger_meta WHERE user_id = ?", new String[]{userId});
                Throwable revisionThrown = null;
                Long currentRevision = null;
                try {
                    if (cursor.moveToFirst()) {
                        currentRevision = cursor.getLong(0);
                    }
                } catch (Throwable t) {
                    revisionThrown = t;
                    throw t;
                } finally {
                    CloseableKt.closeFinally(cursor, revisionThrown);
                }
                // Optimistic check. If a caller loaded revision 7 and another save has since
                // raised it to 8, passing 7 fails here and nothing is written. It also fails when
                // the user has no ledger_meta row.
                if (currentRevision == null || currentRevision != expectedRevision) {
                    throw new IllegalStateException("Ledger changed on this device. Try again.");
                }
                // Throws if "transactions" is absent or not an array. The transactions are
                // written as rows and the other fields to data_json.
                transactions = ledger.getJSONArray("transactions");
                // Maps each stored transaction_id to its (position, payload). It is compared
                // against the incoming array to skip rows that have not changed.
                existingEntries = new LinkedHashMap<>();
                cursor = database.rawQuery("SELECT transaction_id, position, payload FROM ledger_transaction WHERE user_id = ?", new String[]{userId});
                Throwable existingThrown = null;
                try {
                    while (cursor.moveToNext()) {
                        existingEntries.put(cursor.getString(0), TuplesKt.to(cursor.getInt(1), cursor.getString(2)));
                    }
                } catch (Throwable t) {
                    existingThrown = t;
                    throw t;
                } finally {
                    CloseableKt.closeFinally(cursor, existingThrown);
                }
                // Upsert only the transactions whose position or payload changed
                Set<String> ids = new LinkedHashSet<>();
                int length = transactions.length();
                for (int i = 0; i < length; i++) {
                    JSONObject transaction = transactions.getJSONObject(i);
                    // A transaction with no "id" string throws, and the whole save is rolled back.
                    String id = transaction.getString("id");
                    if (!ids.add(id)) {
                        throw new IllegalStateException("Duplicate transaction ID");
                    }
                    String payload = transaction.toString();
                    // Pair equality needs both the index and the serialized text to match.
                    // Inserting one transaction at index 0 therefore shifts every later index by
                    // one and rewrites all of those rows. The payload is compared as the exact
                    // toString text.
                    if (!Intrinsics.areEqual(existingEntries.get(id), TuplesKt.to(i, payload))) {
                        // ON CONFLICT(user_id, transaction_id) only works if those columns carry a
                        // unique constraint or primary key in the table.
                        database.execSQL("INSERT INTO ledger_transaction (user_id, transaction_id, position, payload) VALUES (?, ?, ?, ?) ON CONFLICT(user_id, transaction_id) DO UPDATE SET position = excluded.position, payload = excluded.payload", new Object[]{userId, id, i, payload});
                    }
                }
                // Stored transactions no longer present in the ledger are deleted
                List<String> removedIds = new ArrayList<>();
                for (String id : existingEntries.keySet()) {
                    if (!ids.contains(id)) {
                        removedIds.add(id);
                    }
                }
                for (String id : removedIds) {
                    database.execSQL("DELETE FROM ledger_transaction WHERE user_id = ? AND transaction_id = ?", new String[]{userId, id});
                }
                // A shallow copy of every other field, so the transactions are not serialized again.
                List<String> dataNames = new ArrayList<>();
                for (Iterator<String> keys = ledger.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!"transactions".equals(key)) dataNames.add(key);
                }
                // Copies only the named keys. Nested values are shared with the caller's ledger,
                // not duplicated.
                JSONObject data = new JSONObject(ledger, dataNames.toArray(new String[0]));
                database.execSQL("UPDATE ledger_meta SET data_json = ? WHERE user_id = ?", new String[]{data.toString(), userId});
                // Bumping the revision makes any Snapshot read before this save fail its next
                // saveLedger check. synced_revision stays behind until markSynced catches it up.
                database.execSQL("UPDATE ledger_meta SET revision = revision + 1 WHERE user_id = ?", new String[]{userId});
                // Reached only after every step succeeds; otherwise endTransaction below rolls
                // back.
                database.setTransactionSuccessful();
            } finally {
                // Commits if the transaction was marked successful, and rolls back otherwise.
                database.endTransaction();
            }
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            CloseableKt.closeFinally(database, thrown);
        }
    }

    /**
     * Creates ledger_sync_base on first use, then upserts one row per user holding the full
     * ledger, transactions included, as a single JSON string. It does nothing when the database
     * file is absent, and the two statements run outside any transaction.
     */
    public final void saveSyncBase(Context context, String userId, int revision, JSONObject ledger) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(userId, "userId");
        Intrinsics.checkNotNullParameter(ledger, "ledger");
        SQLiteDatabase database = openDatabase(context);
        if (database == null) return;
        Throwable thrown = null;
        try {
            database.execSQL("CREATE TABLE IF NOT EXISTS ledger_sync_base (user_id TEXT PRIMARY KEY, revision INTEGER NOT NULL, data_json TEXT NOT NULL)");
            database.execSQL("INSERT INTO ledger_sync_base (user_id, revision, data_json) VALUES (?, ?, ?) ON CONFLICT(user_id) DO UPDATE SET revision = excluded.revision, data_json = excluded.data_json", new Object[]{userId, revision, ledger.toString()});
        } catch (Throwable t) {
            thrown = t;
            throw t;
        } finally {
            CloseableKt.closeFinally(database, thrown);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        // The cast to T is unchecked and erased, so no cast happens at runtime. The declared
        // RuntimeException return type exists only so that callers can write throw rethrow(t).
        throw (T) e;
    }
}
