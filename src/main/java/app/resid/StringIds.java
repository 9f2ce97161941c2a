/*
 * Holds twenty-nine named int constants. The fields are kept in alphabetical order of name, while
 * their values are not sorted.
 */
package app.resid;

public final class StringIds {
    /**
     * These are compile-time constants, so every reading class carries a copy of the value and
     * needs recompiling after any change here.
     */
    public static final int abstractId = 2131820758;
    public static final int caseId = 2131820768;
    public static final int catchId = 2131820787;
    public static final int classId = 2131820762;
    public static final int constId = 2131820784;
    public static final int defaultId = 2131820763;
    public static final int doId = 2131820773;
    public static final int elseId = 2131820785;
    public static final int finalId = 2131820775;
    public static final int finallyId = 2131820756;
    public static final int forId = 2131820792;
    public static final int gotoId = 2131820764;
    public static final int ifId = 2131820799;
    public static final int implementsId = 2131820800;
    public static final int instanceofId = 2131820772;
    public static final int interfaceId = 2131820786;
    public static final int newId = 2131820795;
    public static final int protectedId = 2131820798;
    public static final int publicId = 2131820783;
    public static final int returnId = 2131820759;
    public static final int staticId = 2131820771;
    public static final int strictfpId = 2131820782;
    public static final int superId = 2131820761;
    public static final int synchronizedId = 2131820791;
    public static final int thisId = 2131820781;
    public static final int throwId = 2131820797;
    public static final int throwsId = 2131820770;
    public static final int volatileId = 2131820757;
    public static final int whileId = 2131820776;
}
