/*
 * Holds one int identifier that is set in a static initializer, so it is not a compile-time
 * constant.
 */
package app.res.ids;

public final class IntegerIds {

    public static final int finallyIntegerId;

    static {
        finallyIntegerId = 2131558405;
    }
}
