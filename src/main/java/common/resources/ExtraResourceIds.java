/*
 * Two int resource id constants, read by field name.
 */
package common.resources;

/**
 * Resource ids.
 */
public final class ExtraResourceIds {
  public static final int firstResourceId = 0x7f0d0062;

  public static final int secondResourceId = 0x7f0d0063;
}
