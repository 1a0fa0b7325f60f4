package id.saku.money;

import g5.m_2;

import java.util.List;

import org.json.JSONObject;

/**
 * Immutable value holder for widget content. The lists and the ledger are kept by reference, not
 * copied, so later changes to them show through. Only sqliteRevision may be null.
 */
public final class WidgetData {
    private final List accounts;
    private final List cards;
    private final JSONObject ledger;
    private final List pockets;
    private final Long sqliteRevision;
    private final String userId;

    public WidgetData(String userId, JSONObject ledger, List accounts, List pockets, List cards, Long sqliteRevision) {
        m_2.e(userId, "userId");
        m_2.e(ledger, "ledger");
        m_2.e(accounts, "accounts");
        m_2.e(pockets, "pockets");
        m_2.e(cards, "cards");
        this.userId = userId;
        this.ledger = ledger;
        this.accounts = accounts;
        this.pockets = pockets;
        this.cards = cards;
        this.sqliteRevision = sqliteRevision;
    }

    public final List getAccounts() {
        return this.accounts;
    }

    public final List getCards() {
        return this.cards;
    }

    public final JSONObject getLedger() {
        return this.ledger;
    }

    public final List getPockets() {
        return this.pockets;
    }

    public final Long getSqliteRevision() {
        return this.sqliteRevision;
    }

    public final String getUserId() {
        return this.userId;
    }

    /**
     * Two instances are equal only when all six fields match, including a null sqliteRevision on
     * both sides.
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
        if (!m_2.a(this.userId, other.userId)) {
            return false;
        }
        if (!m_2.a(this.ledger, other.ledger)) {
            return false;
        }
        if (!m_2.a(this.accounts, other.accounts)) {
            return false;
        }
        if (!m_2.a(this.pockets, other.pockets)) {
            return false;
        }
        if (!m_2.a(this.cards, other.cards)) {
            return false;
        }
        return m_2.a(this.sqliteRevision, other.sqliteRevision);
    }

    /**
     * Uses the usual 31-multiplier fold over the fields in declared order, and a null revision
     * adds 0. ledger contributes JSONObject's own hashCode, which org.json does not override, so
     * the result depends on the ledger instance.
     */
    public int hashCode() {
        int h = ((((((((this.userId.hashCode() * 31) + this.ledger.hashCode()) * 31) + this.accounts.hashCode()) * 31) + this.pockets.hashCode()) * 31) + this.cards.hashCode()) * 31;
        Long revision = this.sqliteRevision;
        return h + (revision == null ? 0 : revision.hashCode());
    }

    public String toString() {
        String userId = this.userId;
        JSONObject ledger = this.ledger;
        List accounts = this.accounts;
        List pockets = this.pockets;
        List cards = this.cards;
        Long sqliteRevision = this.sqliteRevision;
        return "WidgetData(userId=" + userId + ", ledger=" + ledger + ", accounts=" + accounts + ", pockets=" + pockets + ", cards=" + cards + ", sqliteRevision=" + sqliteRevision + ")";
    }
}
