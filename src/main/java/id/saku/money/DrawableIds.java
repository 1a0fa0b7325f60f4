/*
 * Holds drawable resource IDs as assignable public static int fields for other code to read. All
 * but one are fixed numeric literals; notificationIcon instead takes its value from the generated
 * R class.
 */
package id.saku.money;

public abstract class DrawableIds {
    public static int drawableId1 = 2131230845;
    public static int drawableId2 = 2131230861;
    public static int drawableId3 = 2131230862;
    public static int drawableId4 = 2131230863;
    public static int drawableId5 = 2131230864;
    public static int drawableId6 = 2131230868;
    public static int drawableId7 = 2131230872;
    public static int drawableId8 = 2131230873;
    public static int drawableId9 = 2131230874;
    public static int drawableId10 = 2131230875;
    public static int drawableId11 = 2131230876;
    public static int drawableId12 = 2131230877;
    public static int drawableId13 = 2131230878;
    public static int drawableId14 = 2131230879;
    public static int drawableId15 = 2131230880;
    /**
     * Set from R.drawable when the class initializes, so it follows the generated resource value
     * rather than a hard-coded literal.
     */
    public static int notificationIcon = R.drawable.ic_notification;
}
