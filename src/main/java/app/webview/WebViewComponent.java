package app.webview;

import uk.co.valroro.feature.webview.WebViewFragment;

public interface WebViewComponent {

  /**
   * Called once per fragment by WebViewBaseFragment.injectOnce.
   */
  void injectWebViewFragment(WebViewFragment f);

}
