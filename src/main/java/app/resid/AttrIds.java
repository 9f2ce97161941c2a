/*
 * Groups three int constants, which are inlined at compile time into any code that reads them.
 */
package app.resid;

public final class AttrIds {
    public static final int abstractId = 2130968772;
    public static final int finallyId = 2130968636;
    public static final int volatileId = 2130968767;
}
