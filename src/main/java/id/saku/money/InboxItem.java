/*
 * Holds one transaction item as an immutable value. It carries an id, the source package name, an
 * account, an amount, a direction, the raw merchant text, an optional balance and an occurrence
 * time. Every field is set once in the constructor and read through getters. equals, hashCode and
 * toString all cover the same eight fields, so two items with equal fields behave as the same key
 * in a hash map or set.
 */
package id.saku.money;

import kotlin.jvm.internal.Intrinsics;

public final class InboxItem {

    private final String account;

    private final long amount;

    /**
     * This is the only nullable field; null means no balance was known, and both equals and
     * hashCode handle that case.
     */
    private final Long balance;

    private final String direction;

    private final String id;

    private final String packageName;

    private final long occurredAt;

    private final String rawMerchant;

    /**
     * Every String argument must be non-null, and the checks below throw before any field is
     * assigned; balance alone may be null.
     */
    public InboxItem(String id, String packageName, String account, long amount, String direction, String rawMerchant, Long balance, long occurredAt) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        Intrinsics.checkNotNullParameter(account, "account");
        Intrinsics.checkNotNullParameter(direction, "direction");
        Intrinsics.checkNotNullParameter(rawMerchant, "rawMerchant");
        this.id = id;
        this.packageName = packageName;
        this.account = account;
        this.amount = amount;
        this.direction = direction;
        this.rawMerchant = rawMerchant;
        this.balance = balance;
        this.occurredAt = occurredAt;
    }

    public final String getAccount() {
        return this.account;
    }

    public final long getAmount() {
        return this.amount;
    }

    public final Long getBalance() {
        return this.balance;
    }

    public final String getDirection() {
        return this.direction;
    }

    /**
     * Exposes the id field under this getter name, because the class has no getId method.
     */
    public final String getItemId() {
        return this.id;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof InboxItem)) {
            return false;
        }
        InboxItem that = (InboxItem) other;
        // Strings and the boxed balance use a null-safe equality check, while amount and
        // occurredAt are compared as primitives; any one differing field makes the items unequal.
        if (!Intrinsics.areEqual(this.id, that.id) || !Intrinsics.areEqual(this.packageName, that.packageName) || !Intrinsics.areEqual(this.account, that.account) || this.amount != that.amount || !Intrinsics.areEqual(this.direction, that.direction) || !Intrinsics.areEqual(this.rawMerchant, that.rawMerchant) || !Intrinsics.areEqual(this.balance, that.balance) || this.occurredAt != that.occurredAt) {
            return false;
        }
        return true;
    }

    public final long getOccurredAt() {
        return this.occurredAt;
    }

    public final String getPackageName() {
        return this.packageName;
    }

    public final String getRawMerchant() {
        return this.rawMerchant;
    }

    @Override
    public int hashCode() {
        // Folds the fields with multiplier 31 in the same order equals checks them, using 0 for a
        // null balance, so items that are equal always hash alike.
        int hash = (((((((((((this.id.hashCode() * 31) + this.packageName.hashCode()) * 31) + this.account.hashCode()) * 31) + Long.hashCode(this.amount)) * 31) + this.direction.hashCode()) * 31) + this.rawMerchant.hashCode()) * 31) + (this.balance == null ? 0 : this.balance.hashCode());
        return (hash * 31) + Long.hashCode(this.occurredAt);
    }

    @Override
    public String toString() {
        String id = this.id;
        String packageName = this.packageName;
        String account = this.account;
        long amount = this.amount;
        String direction = this.direction;
        String rawMerchant = this.rawMerchant;
        Long balance = this.balance;
        long occurredAt = this.occurredAt;
        return "InboxItem(id=" + id + ", packageName=" + packageName + ", account=" + account + ", amount=" + amount + ", direction=" + direction + ", rawMerchant=" + rawMerchant + ", balance=" + balance + ", occurredAt=" + occurredAt + ")";
    }
}
