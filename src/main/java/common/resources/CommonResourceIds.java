/*
 * Four int resource id constants, looked up by field name.
 */
package common.resources;

/**
 * Resource ids.
 */
public final class CommonResourceIds {
  /**
   * Compile-time constants, so using classes inline these values when they are compiled.
   */
  public static final int firstResourceId = 0x7f0a0033;

  public static final int secondResourceId = 0x7f0a0116;

  public static final int thirdResourceId = 0x7f0a0173;

  public static final int fourthResourceId = 0x7f0a0586;
}
