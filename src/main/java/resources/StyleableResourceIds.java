/*
 * Holds an array of attribute ids, plus three index positions into that array.
 */
package resources;

public final class StyleableResourceIds {

    public static final int[] styleableAttributes = new int[]{16842964, 16843919, 16844096, 2130968944,
            2130968972, 2130969191, 2130969192, 2130969282, 2130969306, 2130969493, 2130969606};

    /**
     * The array has eleven entries, so its valid indices run from 0 to 10. These constants pick
     * positions 7, 8 and 10.
     */
    public static final int attrIndexFirst = 7;
    public static final int attrIndexSecond = 8;
    public static final int attrIndexThird = 10;

}
