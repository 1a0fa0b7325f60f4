/*
 * Holds a single resource ID, pendingItemsPlural, as an assignable public static int field.
 */
package id.saku.money;

public abstract class MiscIds {
    public static int pendingItemsPlural = 2131623936;
}
