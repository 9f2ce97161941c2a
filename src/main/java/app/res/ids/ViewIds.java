/*
 * Holds thirty-one int view identifiers, all assigned in the static initializer; because they are
 * set there, none is a compile-time constant, so they cannot be used as switch case labels and are
 * read from this class at run time.
 */
package app.res.ids;

public final class ViewIds {

    public static final int abstractViewId;
    public static final int caseViewId;
    public static final int catchViewId;
    public static final int classViewId;
    public static final int constViewId;
    public static final int continueViewId;
    public static final int defaultViewId;
    /**
     * ToolbarActivity.setContentView passes this to findViewById to locate its toolbar, so any
     * layout used with that activity needs a view carrying this id.
     */
    public static final int doViewId;
    public static final int elseViewId;
    public static final int finalViewId;
    public static final int finallyViewId;
    public static final int forViewId;
    public static final int gotoViewId;
    public static final int ifViewId;
    public static final int implementsViewId;
    public static final int instanceofViewId;
    public static final int interfaceViewId;
    public static final int newViewId;
    public static final int packageViewId;
    public static final int protectedViewId;
    public static final int publicViewId;
    public static final int returnViewId;
    public static final int staticViewId;
    public static final int strictfpViewId;
    public static final int superViewId;
    public static final int synchronizedViewId;
    public static final int thisViewId;
    public static final int throwViewId;
    public static final int throwsViewId;
    public static final int volatileViewId;
    public static final int whileViewId;

    static {
        // Each of the thirty-one values differs from every other; a new field should keep that
        // uniqueness.
        abstractViewId = 2131296442;
        caseViewId = 2131296752;
        catchViewId = 2131296931;
        classViewId = 2131296670;
        constViewId = 2131296927;
        continueViewId = 2131296941;
        defaultViewId = 2131296698;
        doViewId = 2131296852;
        elseViewId = 2131296929;
        finalViewId = 2131296916;
        finallyViewId = 2131296391;
        forViewId = 2131296933;
        gotoViewId = 2131296710;
        ifViewId = 2131296938;
        implementsViewId = 2131296939;
        instanceofViewId = 2131296840;
        interfaceViewId = 2131296930;
        newViewId = 2131296934;
        packageViewId = 2131296940;
        protectedViewId = 2131296937;
        publicViewId = 2131296926;
        returnViewId = 2131296445;
        staticViewId = 2131296802;
        strictfpViewId = 2131296925;
        superViewId = 2131296488;
        synchronizedViewId = 2131296932;
        thisViewId = 2131296924;
        throwViewId = 2131296936;
        throwsViewId = 2131296791;
        volatileViewId = 2131296428;
        whileViewId = 2131296923;
    }
}
