/*
 * Decides which notifications from a fixed set of supported apps may be read, using per-app
 * account filters and a global pause flag kept in one private SharedPreferences file. setAppFilter
 * and setPaused write that file synchronously, and loadAllowlist reads it into an Allowlist
 * snapshot. readIfAllowed checks a snapshot and, when the package is allowed, passes its stored
 * filter to a caller-supplied reader. packageNames is built once from supportedApps; it limits
 * which packages can be configured and is checked again in isAllowed. A snapshot reflects the file
 * only as of its load, so later writes need a new load.
 */
package id.saku.money;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.functions.Function1;

import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class NotificationCapture {
    public static final NotificationCapture INSTANCE = new NotificationCapture();

    /**
     * Only each entry's package name is used in the shown code, to build packageNames; several
     * packages may share the same last argument.
     */
    private static final List supportedApps = CollectionsKt.listOf(new AppInfo[]{new AppInfo("com.bca", "BCA mobile", "BCA"), new AppInfo("com.bca.mybca.omni.android", "myBCA", "BCA"), new AppInfo("com.jago.digitalBanking", "Jago", "Jago"), new AppInfo("com.gojek.gopay", "GoPay", "GoPay"), new AppInfo("com.gojek.app", "Gojek", "GoPay"), new AppInfo("id.co.bankbkemobile.digitalbank", "SeaBank", "SeaBank"), new AppInfo("id.dana", "DANA", "DANA")});
    /**
     * Filled by the static block below; a set gives fast membership checks and drops any repeated
     * package.
     */
    private static final Set packageNames;

    /**
     * Snapshot of stored settings: a map from package name to account filter, plus the pause flag.
     */
    public static final class Allowlist {
        private final Map<String, String> accounts;
        private final boolean paused;

        public Allowlist(Map<String, String> accounts, boolean paused) {
            Intrinsics.checkNotNullParameter(accounts, "accounts");
            this.accounts = accounts;
            this.paused = paused;
        }

        public final Map<String, String> getAccounts() {
            return this.accounts;
        }

        public final boolean getPaused() {
            return this.paused;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Allowlist)) {
                return false;
            }
            Allowlist allowlist = (Allowlist) other;
            if (!Intrinsics.areEqual(this.accounts, allowlist.accounts)) {
                return false;
            }
            return this.paused == allowlist.paused;
        }

        @Override
        public int hashCode() {
            return (this.accounts.hashCode() * 31) + Boolean.hashCode(this.paused);
        }

        @Override
        public String toString() {
            return "Allowlist(accounts=" + this.accounts + ", paused=" + this.paused + ")";
        }

        // Allowed only while not paused, for a supported app with a non-blank account filter.
        public final boolean isAllowed(String packageName) {
            Intrinsics.checkNotNullParameter(packageName, "packageName");
            // While paused, the lookup is skipped, so every package is refused whatever its
            // filter.
            String account = !this.paused ? this.accounts.get(packageName) : null;
            // Example: with accounts {"id.dana" -> "main"} and paused false, "id.dana" is allowed;
            // a filter of "  " or paused true refuses it. A package outside packageNames is
            // refused even if the map holds it, because loadAllowlist copies every "app:" key.
            return account != null && !StringsKt.isBlank(account) && NotificationCapture.getPackageNames().contains(packageName);
        }
    }

    static {
        List<AppInfo> list = supportedApps;
        // Presized to the list's size, so no resizing happens while package names are added.
        Collection arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            arrayList.add(((AppInfo) iterator.next()).getPackageName());
        }
        packageNames = CollectionsKt.toSet(arrayList);
    }

    private NotificationCapture() {
    }

    public static final Set<String> getPackageNames() {
        return packageNames;
    }

    public final List<AppInfo> getSupportedApps() {
        return supportedApps;
    }

    public final Allowlist loadAllowlist(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences sharedPreferences = context.getSharedPreferences("saku_notification_capture", Context.MODE_PRIVATE);
        Map<String, ?> all = sharedPreferences.getAll();
        Intrinsics.checkNotNullExpressionValue(all, "getAll(...)");
        Collection arrayList = new ArrayList();
        // Keys without the prefix, such as "paused", and entries whose value is not a string are
        // skipped.
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            Intrinsics.checkNotNull(key);
            // Account filters are stored as "app:<packageName>" keys.
            Pair pair = StringsKt.startsWith(key, "app:", false) && (value instanceof String) ? TuplesKt.to(StringsKt.removePrefix(key, "app:"), value) : null;
            if (pair != null) {
                arrayList.add(pair);
            }
        }
        // A missing pause flag reads as false, so capture is not paused by default.
        return new Allowlist(MapsKt.toMap(arrayList), sharedPreferences.getBoolean("paused", false));
    }

    public final void setAppFilter(Context context, String packageName, String accountFilter) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        // Only supported packages can be written, so keys written here stay inside packageNames.
        if (!packageNames.contains(packageName)) {
            throw new IllegalArgumentException("Unknown app");
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("saku_notification_capture", Context.MODE_PRIVATE).edit();
        // A null or blank filter deletes the key instead of storing it; isAllowed would refuse a
        // blank value anyway.
        if (accountFilter == null || StringsKt.isBlank(accountFilter)) {
            editor.remove("app:" + packageName);
        } else {
            // Trimmed, then cut to at most 50 characters; for example "  1234  " is stored as
            // "1234".
            editor.putString("app:" + packageName, StringsKt.take(StringsKt.trim((CharSequence) accountFilter).toString(), 50));
        }
        // commit writes synchronously and returns false on failure, which becomes an exception so
        // the caller learns the change was not saved.
        if (!editor.commit()) {
            throw new IllegalStateException("Check failed.");
        }
    }

    public final void setPaused(Context context, boolean paused) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Same synchronous write as setAppFilter, throwing when commit reports failure.
        if (!context.getSharedPreferences("saku_notification_capture", Context.MODE_PRIVATE).edit().putBoolean("paused", paused).commit()) {
            throw new IllegalStateException("Check failed.");
        }
    }

    /**
     * Returns whatever read returns, or null when the package is not allowed, so a null result may
     * also come from read itself.
     */
    public final Object readIfAllowed(String packageName, Allowlist allowlist, Function1 read) {
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        Intrinsics.checkNotNullParameter(allowlist, "allowlist");
        Intrinsics.checkNotNullParameter(read, "read");
        if (allowlist.isAllowed(packageName)) {
            // getValue cannot throw here, because isAllowed has already found a non-null entry for
            // this package.
            return read.invoke(MapsKt.getValue(allowlist.getAccounts(), packageName));
        }
        return null;
    }
}
