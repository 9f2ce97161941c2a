/*
 * Holds four int identifiers that are set in a static initializer, so they are not compile-time
 * constants and are read from this class at run time.
 */
package app.res.buttons;

public final class ButtonIds {

    public static final int abstractButtonId;
    public static final int finallyButtonId;
    public static final int returnButtonId;
    public static final int volatileButtonId;

    static {
        abstractButtonId = 2131296859;
        finallyButtonId = 2131296730;
        returnButtonId = 2131296860;
        volatileButtonId = 2131296731;
    }
}
