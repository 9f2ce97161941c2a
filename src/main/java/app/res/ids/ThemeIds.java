/*
 * Holds five int identifiers set in a static initializer; because they are assigned there rather
 * than inline, they are read from this class at run time and cannot serve as switch case labels.
 */
package app.res.ids;

public final class ThemeIds {

    public static final int abstractThemeId;
    public static final int finallyThemeId;
    public static final int returnThemeId;
    public static final int superThemeId;
    public static final int volatileThemeId;

    static {
        abstractThemeId = 2131230972;
        finallyThemeId = 2131230960;
        returnThemeId = 2131230973;
        superThemeId = 2131230974;
        volatileThemeId = 2131230962;
    }
}
