package id.saku.money;

/**
 * A bank or wallet app whose notifications can be captured, with the account name suggested for
 * it.
 */
public final class AppInfo {
    private final String packageName;
    private final String name;
    private final String suggestedAccount;

    public AppInfo(String packageName, String name, String suggestedAccount) {
        this.packageName = packageName;
        this.name = name;
        this.suggestedAccount = suggestedAccount;
    }

    public final String getPackageName() {
        return this.packageName;
    }

    public final String getName() {
        return this.name;
    }

    public final String getSuggestedAccount() {
        return this.suggestedAccount;
    }
}
