/*
 * Holds static setters that write a URL string into serverUrl and a ShareBuilder into shareHelper
 * of a WebViewFragment, without checks.
 */
package app.webview;

import app.platform.ShareBuilder;

import uk.co.valroro.feature.webview.WebViewFragment;

public final class WebViewFragmentInjector {

  public static void setUrl(WebViewFragment instance, String myUrl) {
    instance.serverUrl = myUrl;
  }

  public static void setWebViewDelegate(WebViewFragment instance, ShareBuilder webViewDelegate) {
    instance.shareHelper = webViewDelegate;
  }
}
