/*
 * Holds three int identifiers set at class initialization; ToolbarActivity passes abstractStringId
 * to getString to load the toolbar title.
 */
package app.res.ids;

public final class StringIds {

    public static final int abstractStringId;
    public static final int finallyStringId;
    public static final int volatileStringId;

    static {
        abstractStringId = 2131820926;
        finallyStringId = 2131820920;
        volatileStringId = 2131820922;
    }
}
