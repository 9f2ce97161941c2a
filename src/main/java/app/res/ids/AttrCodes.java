/*
 * Holds an array of twenty ints and twenty named int codes, all assigned in the static
 * initializer, so none of them is a compile-time constant or usable as a switch case label.
 */
package app.res.ids;

final public class AttrCodes
{
    public static final int[] finallyCodes;
    public static final int abstractCode;
    public static final int caseCode;
    public static final int classCode;
    public static final int constCode;
    public static final int defaultCode;
    public static final int doCode;
    public static final int elseCode;
    public static final int finalCode;
    public static final int gotoCode;
    public static final int instanceofCode;
    public static final int interfaceCode;
    public static final int publicCode;
    public static final int returnCode;
    public static final int staticCode;
    public static final int strictfpCode;
    public static final int superCode;
    public static final int thisCode;
    public static final int throwsCode;
    public static final int volatileCode;
    public static final int whileCode;
    
    static {
        // The twenty codes are distinct and cover 0 through 19, so each is a valid index into
        // finallyCodes; e.g. finallyCodes[volatileCode] is its first element.
        abstractCode = 1;
        caseCode = 7;
        classCode = 4;
        constCode = 17;
        defaultCode = 5;
        doCode = 11;
        elseCode = 18;
        finalCode = 12;
        gotoCode = 6;
        instanceofCode = 10;
        interfaceCode = 19;
        publicCode = 16;
        returnCode = 2;
        staticCode = 9;
        strictfpCode = 15;
        superCode = 3;
        thisCode = 14;
        throwsCode = 8;
        volatileCode = 0;
        whileCode = 13;
        // Twenty entries in ascending order, one for each named code's index; the length must stay
        // at twenty to keep every code in range.
        finallyCodes = new int[] { 2130968576, 2130968577, 2130968614, 2130968615, 2130968628, 2130968659, 2130968846, 2130969010, 2130969325, 2130969334, 2130969410, 2130969445, 2130969447, 2130969448, 2130969450, 2130969451, 2130969452, 2130969453, 2130969454, 2130969513 };
    }
}
