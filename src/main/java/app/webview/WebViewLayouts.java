/*
 * Holds the single compile-time int constant WEB_VIEW_LAYOUT.
 */
package app.webview;

public final class WebViewLayouts
{
    public final static int WEB_VIEW_LAYOUT  = 2131558465;

}
