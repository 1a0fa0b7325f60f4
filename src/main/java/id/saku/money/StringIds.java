/*
 * Supplies integer ids that WidgetUpdater hands to Context.getString when filling widget text,
 * such as the favorites empty label, the fallback name and the undo message; lastUndoMessage takes
 * the entry name as a format argument.
 */
package id.saku.money;

/** String resource ids. */
public abstract class StringIds {
    public static int labelBalance = 2131689540;
    public static int labelIncome = 2131689547;
    public static int labelExpense = 2131689548;
    public static int lastUndoMessage = 2131689549;
    public static int labelSettings = 2131689551;
    public static int labelFavorites = 2131689552;
    public static int labelAddEntry = 2131689553;
    public static int labelRecent = 2131689556;
    public static int labelNoEntries = 2131689558;
    public static int labelQuickAdd = 2131689565;
    public static int labelReport = 2131689566;
    public static int defaultName = 2131689570;
}
