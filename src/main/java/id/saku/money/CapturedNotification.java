/*
 * Immutable record of one captured notification: the source package, the account it was matched
 * to, its title and text, and the posting time as a long. Equality, hashing and the text form all
 * use the same five fields, so two captures are equal only when every field matches, and equal
 * captures collapse into one entry in hash-based sets and maps.
 */
package id.saku.money;

import kotlin.jvm.internal.Intrinsics;

public final class CapturedNotification {
    private final String packageName;
    private final String account;
    private final String title;
    private final String text;
    private final long postedAt;

    /**
     * Each string argument is null-checked here, so the getters, equals and hashCode never meet a
     * null field. postedAt has no range check, so zero or negative values are accepted.
     */
    public CapturedNotification(String packageName, String account, String title, String text, long postedAt) {
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        Intrinsics.checkNotNullParameter(account, "account");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(text, "text");
        this.packageName = packageName;
        this.account = account;
        this.title = title;
        this.text = text;
        this.postedAt = postedAt;
    }

    public final String getAccount() {
        return this.account;
    }

    public final String getPackageName() {
        return this.packageName;
    }

    public final long getPostedAt() {
        return this.postedAt;
    }

    public final String getText() {
        return this.text;
    }

    public final String getTitle() {
        return this.title;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CapturedNotification)) {
            return false;
        }
        CapturedNotification capturedNotification = (CapturedNotification) other;
        if (!Intrinsics.areEqual(this.packageName, capturedNotification.packageName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.account, capturedNotification.account)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.title, capturedNotification.title)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.text, capturedNotification.text)) {
            return false;
        }
        // The time is compared last, as a primitive with ==, after the four string fields have
        // matched.
        return this.postedAt == capturedNotification.postedAt;
    }

    @Override
    public int hashCode() {
        // Folds the fields in declaration order with multiplier 31, letting int overflow wrap.
        // Swapping title and text therefore usually gives a different hash even when the same
        // strings are present.
        return (((((((this.packageName.hashCode() * 31) + this.account.hashCode()) * 31) + this.title.hashCode()) * 31) + this.text.hashCode()) * 31) + Long.hashCode(this.postedAt);
    }

    @Override
    public String toString() {
        return "CapturedNotification(packageName=" + this.packageName + ", account=" + this.account + ", title=" + this.title + ", text=" + this.text + ", postedAt=" + this.postedAt + ")";
    }
}
