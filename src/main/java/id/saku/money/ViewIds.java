/*
 * Holds view resource IDs as assignable public static int fields whose literal values are set when
 * the class loads.
 */
package id.saku.money;

public abstract class ViewIds {
    /**
     * viewIdA to viewIdC hold three consecutive values that continue directly after viewId26 in
     * numeric order, even though they are declared first.
     */
    public static int viewIdA = 2131296489;
    public static int viewIdB = 2131296490;
    public static int viewIdC = 2131296491;
    /**
     * From viewId1 onward the values rise in runs of consecutive numbers (1–5, 6–12, 13–24 and
     * 25–26), with gaps between the runs.
     */
    public static int viewId1 = 2131296349;
    public static int viewId2 = 2131296350;
    public static int viewId3 = 2131296351;
    public static int viewId4 = 2131296352;
    public static int viewId5 = 2131296353;
    public static int viewId6 = 2131296394;
    public static int viewId7 = 2131296395;
    public static int viewId8 = 2131296396;
    public static int viewId9 = 2131296397;
    public static int viewId10 = 2131296398;
    public static int viewId11 = 2131296399;
    public static int viewId12 = 2131296400;
    public static int viewId13 = 2131296425;
    public static int viewId14 = 2131296426;
    public static int viewId15 = 2131296427;
    public static int viewId16 = 2131296428;
    public static int viewId17 = 2131296429;
    public static int viewId18 = 2131296430;
    public static int viewId19 = 2131296431;
    public static int viewId20 = 2131296432;
    public static int viewId21 = 2131296433;
    public static int viewId22 = 2131296434;
    public static int viewId23 = 2131296435;
    public static int viewId24 = 2131296436;
    public static int viewId25 = 2131296487;
    public static int viewId26 = 2131296488;
}
