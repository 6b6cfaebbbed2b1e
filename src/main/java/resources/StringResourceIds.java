/*
 * Holds three integer string resource ids as compile-time constants.
 */
package resources;

public final class StringResourceIds {

    public static final int titleStringId = 2131558463;
    public static final int messageStringId = 2131558760;
    public static final int hintStringId = 2131558761;

}
