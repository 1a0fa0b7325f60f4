-- The ledger database (saku-ledgerSQLite.db) that the web app creates and LedgerStore reads and writes.
CREATE TABLE IF NOT EXISTS ledger_meta (
    user_id TEXT PRIMARY KEY,
    data_json TEXT NOT NULL,
    revision INTEGER NOT NULL DEFAULT 0,
    synced_revision INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS ledger_transaction (
    user_id TEXT NOT NULL,
    transaction_id TEXT NOT NULL,
    position INTEGER NOT NULL,
    payload TEXT NOT NULL,
    UNIQUE (user_id, transaction_id)
);
