/*
 * Holds twenty-nine named int constants in alphabetical order of name. Because they are
 * compile-time constants, their values are copied into each class that reads them, so a change
 * here needs those classes recompiled.
 */
package app.resid;

public final class ViewIds {
    /**
     * The field names match those in StringIds one for one, but every value differs. A constant
     * from one class therefore cannot stand in for the same-named one in the other.
     */
    public static final int abstractId = 2131296479;
    public static final int caseId = 2131296626;
    public static final int catchId = 2131296804;
    public static final int classId = 2131296577;
    public static final int constId = 2131296716;
    public static final int defaultId = 2131296624;
    public static final int doId = 2131296678;
    public static final int elseId = 2131296717;
    public static final int finalId = 2131296692;
    public static final int finallyId = 2131296370;
    public static final int forId = 2131296869;
    public static final int gotoId = 2131296625;
    public static final int ifId = 2131296912;
    public static final int implementsId = 2131296914;
    public static final int instanceofId = 2131296662;
    public static final int interfaceId = 2131296756;
    public static final int newId = 2131296870;
    public static final int protectedId = 2131296901;
    public static final int publicId = 2131296714;
    public static final int returnId = 2131296503;
    public static final int staticId = 2131296628;
    public static final int strictfpId = 2131296713;
    public static final int superId = 2131296541;
    public static final int synchronizedId = 2131296852;
    public static final int thisId = 2131296712;
    public static final int throwId = 2131296872;
    public static final int throwsId = 2131296627;
    public static final int volatileId = 2131296388;
    public static final int whileId = 2131296695;
}
