/*
 * Holds one named int constant, which is inlined into callers when they compile.
 */
package app.resid;

public final class DimenIds {
    public static final int finallyId = 2130903042;
}
