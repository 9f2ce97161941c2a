/*
 * Holds one int identifier that is set in a static initializer, so it is not a compile-time
 * constant.
 */
package app.res.ids;

public final class DimensionIds {

    public static final int finallyDimensionId;

    static {
        finallyDimensionId = 2131165658;
    }
}
