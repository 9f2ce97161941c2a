/*
 * Holds eight named int constants. Each is a compile-time constant, so classes that read one embed
 * its value and must be rebuilt when it changes.
 */
package app.resid;

public final class LayoutIds {
    public static final int abstractId = 2131492967;
    public static final int classId = 2131492970;
    public static final int defaultId = 2131492971;
    public static final int finallyId = 2131492964;
    public static final int gotoId = 2131492975;
    public static final int returnId = 2131492968;
    public static final int superId = 2131492969;
    public static final int volatileId = 2131492966;
}
