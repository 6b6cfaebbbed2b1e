/*
 * Hilt entry point in FragmentComponent through which WebViewBaseFragment.injectOnce injects a
 * WebViewFragment.
 */
package app.webview;

import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.FragmentComponent;
import uk.co.valroro.feature.webview.WebViewFragment;

@EntryPoint
@InstallIn(FragmentComponent.class)
public interface WebViewComponent {

  void injectWebViewFragment(WebViewFragment f);

}
