/*
 * Static setters that write a MenuFragment's dependencies straight into its fields, one per
 * method: the app repository, the deep-link argument factory and executor, a server URL string and
 * a viewModelProvider of type qe.a_2.
 */
package app.fragment;

import uk.co.valroro.disciple.core.deeplink.DeepLinkArgumentsFactory;
import uk.co.valroro.disciple.core.deeplink.DeepLinkExecutor;
import uk.co.valroro.disciple.core.repository.app.AppRepository;
import uk.co.valroro.fragment.MenuFragment;

public final class MenuFragmentInjector {
  public static void injectAppRepository(MenuFragment instance, AppRepository appRepository) {
    instance.appRepository = appRepository;
  }

  public static void injectDeepLinkArgumentsFactory(MenuFragment instance,
      DeepLinkArgumentsFactory deepLinkArgumentsFactory) {
    instance.deepLinkArgumentsFactory = deepLinkArgumentsFactory;
  }

  @DeepLinkExecutor.FragmentScoped
  public static void injectDeepLinkExecutor(MenuFragment instance, DeepLinkExecutor deepLinkExecutor
      ) {
    instance.deepLinkExecutor = deepLinkExecutor;
  }

  /**
   * The string is stored as given, with no check or parsing.
   */
  public static void injectStringArg(MenuFragment instance, String serverUrl) {
    instance.serverUrl = serverUrl;
  }

  /**
   * The provider is stored as given and is not resolved here.
   */
  public static void injectProvider(MenuFragment instance,
      qe.a_2<AccountStoreProxy> viewModelProvider) {
    instance.viewModelProvider = viewModelProvider;
  }
}
