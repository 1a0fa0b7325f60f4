/*
 * Carries the result of parsing one notification: an amount, a direction, the merchant text, an
 * optional balance and the occurrence time. Fields are set once in the constructor, and equality
 * and hashing cover all five.
 */
package id.saku.money;

import kotlin.jvm.internal.Intrinsics;

public final class ParsedNotification {
    private final long amount;
    /**
     * When the parser builds this, null means no amount followed a balance phrase.
     */
    private final Long balance;
    /**
     * The parser sets "income" or "expense"; the constructor itself accepts any non-null string.
     */
    private final String direction;
    private final long occurredAt;
    /**
     * The parser passes an empty string when no merchant was found and caps the text at 60
     * characters.
     */
    private final String rawMerchant;

    public ParsedNotification(long amount, String direction, String rawMerchant, Long balance, long occurredAt) {
        Intrinsics.checkNotNullParameter(direction, "direction");
        Intrinsics.checkNotNullParameter(rawMerchant, "rawMerchant");
        this.amount = amount;
        this.direction = direction;
        this.rawMerchant = rawMerchant;
        this.balance = balance;
        this.occurredAt = occurredAt;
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

    public final long getOccurredAt() {
        return this.occurredAt;
    }

    public final String getRawMerchant() {
        return this.rawMerchant;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ParsedNotification)) {
            return false;
        }
        ParsedNotification that = (ParsedNotification) other;
        if (this.amount != that.amount || !Intrinsics.areEqual(this.direction, that.direction) || !Intrinsics.areEqual(this.rawMerchant, that.rawMerchant) || !Intrinsics.areEqual(this.balance, that.balance) || this.occurredAt != that.occurredAt) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses 0 for a null balance so that the hash stays consistent with the null-safe
        // comparison in equals.
        int hash = ((((Long.hashCode(this.amount) * 31) + this.direction.hashCode()) * 31) + this.rawMerchant.hashCode()) * 31;
        Long balance = this.balance;
        return ((hash + (balance == null ? 0 : balance.hashCode())) * 31) + Long.hashCode(this.occurredAt);
    }

    @Override
    public String toString() {
        long amount = this.amount;
        String direction = this.direction;
        String rawMerchant = this.rawMerchant;
        Long balance = this.balance;
        long occurredAt = this.occurredAt;
        return "ParsedNotification(amount=" + amount + ", direction=" + direction + ", rawMerchant=" + rawMerchant + ", balance=" + balance + ", occurredAt=" + occurredAt + ")";
    }
}
