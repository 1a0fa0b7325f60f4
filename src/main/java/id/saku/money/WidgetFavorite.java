/*
 * Value holder pairing an id and a name with a long amount; equality, hashing and text form cover
 * all three fields.
 */
package id.saku.money;

import kotlin.jvm.internal.Intrinsics;

public final class WidgetFavorite {
    private final long amount;
    private final String id;
    private final String name;

    /**
     * Id and name must be non-null, while the amount is unrestricted, so zero and negative values
     * are accepted.
     */
    public WidgetFavorite(String id, String name, long amount) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(name, "name");
        this.id = id;
        this.name = name;
        this.amount = amount;
    }

    public final long getAmount() {
        return this.amount;
    }

    public final String getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WidgetFavorite)) {
            return false;
        }
        WidgetFavorite other = (WidgetFavorite) o;
        if (!Intrinsics.areEqual(this.id, other.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.name, other.name)) {
            return false;
        }
        return this.amount == other.amount;
    }

    /**
     * Example: id hash 1, name hash 2 and amount 5 give (1*31+2)*31+5 = 1028, since Long.hashCode
     * of a small non-negative long is the value itself.
     */
    public int hashCode() {
        return (((this.id.hashCode() * 31) + this.name.hashCode()) * 31) + Long.hashCode(this.amount);
    }

    public String toString() {
        String id = this.id;
        String name = this.name;
        long amount = this.amount;
        return "WidgetFavorite(id=" + id + ", name=" + name + ", amount=" + amount + ")";
    }
}
