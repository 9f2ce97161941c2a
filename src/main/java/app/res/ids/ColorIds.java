/*
 * Holds two int identifiers that are assigned at class initialization rather than as compile-time
 * constants.
 */
package app.res.ids;

public final class ColorIds {

    public static final int finallyColorId;
    public static final int volatileColorId;
    static {
        finallyColorId = 2131100004;
        volatileColorId = 2131100007;
    }
}
