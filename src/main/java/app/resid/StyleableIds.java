/*
 * Holds three int arrays and nineteen int index constants. The indexes run from 0 to 11, so each
 * one fits within finallyIds, whose twelve entries span positions 0 to 11.
 */
package app.resid;

public final class StyleableIds {
    /**
     * This array has six entries, so only indexes 0 to 5 are in range here.
     */
    public static final int[] finalIds = {2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299};
    public static final int[] finallyIds = {2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280};
    public static final int abstractIndex = 1;
    public static final int caseIndex = 7;
    public static final int catchIndex = 0;
    public static final int classIndex = 4;
    public static final int constIndex = 4;
    public static final int defaultIndex = 5;
    /**
     * This is the largest index, and it selects the last entry of finallyIds.
     */
    public static final int doIndex = 11;
    public static final int elseIndex = 5;
    public static final int gotoIndex = 6;
    /**
     * This array has a single entry, so index 0 is its only valid position.
     */
    public static final int[] interfaceIds = {2130968962};
    public static final int instanceofIndex = 10;
    public static final int publicIndex = 3;
    public static final int returnIndex = 2;
    public static final int staticIndex = 9;
    public static final int strictfpIndex = 2;
    public static final int superIndex = 3;
    public static final int thisIndex = 1;
    public static final int throwsIndex = 8;
    public static final int volatileIndex = 0;
    public static final int whileIndex = 0;
}
