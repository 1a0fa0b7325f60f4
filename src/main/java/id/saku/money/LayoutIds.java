/*
 * Holds three layout resource IDs as assignable public static int fields.
 */
package id.saku.money;

public abstract class LayoutIds {
    public static int layoutId1 = 2131492910;
    public static int layoutId2 = 2131492911;
    public static int layoutId3 = 2131492912;
}
