/*
 * Result pair holding a transaction id and a created flag, compared, hashed and printed by both
 * fields.
 */
package id.saku.money;

import kotlin.jvm.internal.Intrinsics;

public final class WidgetFavoriteAdd {
    private final boolean created;
    private final String transactionId;

    public WidgetFavoriteAdd(String transactionId, boolean created) {
        Intrinsics.checkNotNullParameter(transactionId, "transactionId");
        this.transactionId = transactionId;
        this.created = created;
    }

    public final boolean getCreated() {
        return this.created;
    }

    public final String getTransactionId() {
        return this.transactionId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WidgetFavoriteAdd)) {
            return false;
        }
        WidgetFavoriteAdd other = (WidgetFavoriteAdd) o;
        if (!Intrinsics.areEqual(this.transactionId, other.transactionId)) {
            return false;
        }
        return this.created == other.created;
    }

    /**
     * Boolean.hashCode gives 1231 for true and 1237 for false, so the same id hashes differently
     * depending on the flag. Example: an id hash of 1 gives 31 + 1231 = 1262 when created.
     */
    public int hashCode() {
        return (this.transactionId.hashCode() * 31) + Boolean.hashCode(this.created);
    }

    public String toString() {
        String transactionId = this.transactionId;
        boolean created = this.created;
        return "WidgetFavoriteAdd(transactionId=" + transactionId + ", created=" + created + ")";
    }
}
