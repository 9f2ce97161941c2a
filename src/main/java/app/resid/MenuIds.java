/*
 * Holds two named int constants, finallyId and volatileId.
 */
package app.resid;

public final class MenuIds {
    public static final int finallyId = 2131558400;
    public static final int volatileId = 2131558403;
}
