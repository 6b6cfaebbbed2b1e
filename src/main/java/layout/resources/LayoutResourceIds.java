/*
 * Two int resource id constants, used through their field names.
 */
package layout.resources;

/**
 * Resource ids.
 */
public final class LayoutResourceIds {
  public static final int firstResourceId = 0x7f0d004a;

  public static final int secondResourceId = 0x7f0d004d;
}
