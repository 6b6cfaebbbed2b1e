/*
 * Holds a one-entry attribute array and the index of that entry.
 */
package app.webview;

public final class WebViewAttrs
{
    public final static int[] WEB_VIEW_ATTRS  = new int[] {2130969676};

    public final static int ATTR_DEFAULT_INDEX  = 0;
}
