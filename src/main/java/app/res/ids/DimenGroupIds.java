/*
 * Holds two int identifiers that are assigned at class initialization rather than as compile-time
 * constants.
 */
package app.res.ids;

public final class DimenGroupIds {

    public static final int finallyGroupId;
    public static final int volatileGroupId;

    static {
        finallyGroupId = 2131492901;
        volatileGroupId = 2131492902;
    }
}
