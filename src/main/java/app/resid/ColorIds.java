/*
 * Holds six named int constants. Each value is fixed at compile time and copied into the classes
 * that read it.
 */
package app.resid;

public final class ColorIds {
    public static final int abstractId = 2131099893;
    public static final int classId = 2131099897;
    public static final int finallyId = 2131099881;
    public static final int returnId = 2131099894;
    public static final int superId = 2131099895;
    public static final int volatileId = 2131099882;
}
