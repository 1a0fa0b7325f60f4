/*
 * Value holder for one user's ledger JSON, account names, pocket and card choices and an optional
 * SQLite revision, with equality, hashing and text form over all six fields. The lists and the
 * JSON object are kept exactly as passed, not copied, so changes made through the caller's
 * references show up here and alter hashCode.
 */
package id.saku.money;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import org.json.JSONObject;

public final class WidgetData {
    private final List<String> accounts;
    private final List<WidgetChoice> cards;
    private final JSONObject ledger;
    private final List<WidgetChoice> pockets;
    /**
     * Nullable, and the only field the constructor does not check for null.
     */
    private final Long sqliteRevision;
    private final String userId;

    public WidgetData(String userId, JSONObject ledger, List<String> accounts, List<WidgetChoice> pockets, List<WidgetChoice> cards, Long sqliteRevision) {
        Intrinsics.checkNotNullParameter(userId, "userId");
        Intrinsics.checkNotNullParameter(ledger, "ledger");
        Intrinsics.checkNotNullParameter(accounts, "accounts");
        Intrinsics.checkNotNullParameter(pockets, "pockets");
        Intrinsics.checkNotNullParameter(cards, "cards");
        this.userId = userId;
        this.ledger = ledger;
        this.accounts = accounts;
        this.pockets = pockets;
        this.cards = cards;
        this.sqliteRevision = sqliteRevision;
    }

    public final List<String> getAccounts() {
        return this.accounts;
    }

    public final List<WidgetChoice> getCards() {
        return this.cards;
    }

    public final JSONObject getLedger() {
        return this.ledger;
    }

    public final List<WidgetChoice> getPockets() {
        return this.pockets;
    }

    public final Long getSqliteRevision() {
        return this.sqliteRevision;
    }

    public final String getUserId() {
        return this.userId;
    }

    /**
     * Compares field by field using each value's own equals, stopping at the first difference; two
     * null revisions count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WidgetData)) {
            return false;
        }
        WidgetData other = (WidgetData) o;
        if (!Intrinsics.areEqual(this.userId, other.userId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.ledger, other.ledger)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.accounts, other.accounts)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.pockets, other.pockets)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.cards, other.cards)) {
            return false;
        }
        return Intrinsics.areEqual(this.sqliteRevision, other.sqliteRevision);
    }

    /**
     * Combines the fields in constructor order with the usual multiply-by-31 scheme. A null
     * revision adds 0, so no revision and revision 0L hash alike while still differing in equals.
     */
    public int hashCode() {
        int h = ((((((((this.userId.hashCode() * 31) + this.ledger.hashCode()) * 31) + this.accounts.hashCode()) * 31) + this.pockets.hashCode()) * 31) + this.cards.hashCode()) * 31;
        Long revision = this.sqliteRevision;
        return h + (revision == null ? 0 : revision.hashCode());
    }

    /**
     * The ledger is printed through JSONObject.toString, so the text contains the whole ledger.
     */
    public String toString() {
        return "WidgetData(userId=" + userId + ", ledger=" + ledger + ", accounts=" + accounts + ", pockets=" + pockets + ", cards=" + cards + ", sqliteRevision=" + sqliteRevision + ")";
    }
}
