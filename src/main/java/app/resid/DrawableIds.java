/*
 * Holds eight named int constants under the same eight names as LayoutIds, but with different
 * values. The values are inlined into callers at compile time.
 */
package app.resid;

public final class DrawableIds {
    public static final int abstractId = 2131230856;
    public static final int classId = 2131230901;
    public static final int defaultId = 2131230908;
    public static final int finallyId = 2131230837;
    public static final int gotoId = 2131230909;
    public static final int returnId = 2131230857;
    public static final int superId = 2131230900;
    public static final int volatileId = 2131230838;
}
