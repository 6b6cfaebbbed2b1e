/*
 * Holds two integer color resource ids as compile-time constants.
 */
package resources;

public final class ColorResourceIds {

    public static final int backgroundColorId = 2131230961;
    public static final int dividerColorId = 2131230963;

}
