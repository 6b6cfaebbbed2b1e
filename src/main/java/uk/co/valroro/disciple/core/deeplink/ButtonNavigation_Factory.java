/*
 * Factory for ButtonNavigation that holds one Provider per constructor argument. On each get() it
 * asks every provider for a value and passes the results to the ButtonNavigation constructor.
 * create wraps a set of providers in a new factory. newInstance builds a ButtonNavigation directly
 * from ready values, for callers that already hold the objects.
 */
package uk.co.valroro.disciple.core.deeplink;

import androidx.fragment.app.Fragment;

import app.platform.NavigationHandler;

import url.UrlNavAction;

import javax.inject.Provider;

public final class ButtonNavigation_Factory implements Provider {
  /**
   * All five fields are final and set once in the constructor. None is checked for null, so a null
   * provider only fails with NullPointerException when get() runs.
   */
  private final Provider<Fragment> fragmentProvider;

  private final Provider<NavigationHandler> navigationHandlerProvider;

  private final Provider<DeepLinkExecutor> deepLinkExecutorProvider;

  private final Provider<DeepLinkArgumentsFactory> deepLinkArgumentsFactoryProvider;

  private final Provider<UrlNavAction> urlNavActionProvider;

  public ButtonNavigation_Factory(Provider<Fragment> fragmentProvider,
      Provider<NavigationHandler> navigationHandlerProvider,
      Provider<DeepLinkExecutor> deepLinkExecutorProvider,
      Provider<DeepLinkArgumentsFactory> deepLinkArgumentsFactoryProvider,
      Provider<UrlNavAction> urlNavActionProvider) {
    this.fragmentProvider = fragmentProvider;
    this.navigationHandlerProvider = navigationHandlerProvider;
    this.deepLinkExecutorProvider = deepLinkExecutorProvider;
    this.deepLinkArgumentsFactoryProvider = deepLinkArgumentsFactoryProvider;
    this.urlNavActionProvider = urlNavActionProvider;
  }

  @Override
  public ButtonNavigation get() {
    // Providers are queried in argument order, fragment first. Nothing is cached here, so each
    // get() constructs a new ButtonNavigation and two calls give two distinct objects.
    return newInstance(fragmentProvider.get(), navigationHandlerProvider.get(), deepLinkExecutorProvider.get(), deepLinkArgumentsFactoryProvider.get(), urlNavActionProvider.get());
  }

  public static ButtonNavigation_Factory create(Provider<Fragment> fragmentProvider,
      Provider<NavigationHandler> navigationHandlerProvider,
      Provider<DeepLinkExecutor> deepLinkExecutorProvider,
      Provider<DeepLinkArgumentsFactory> deepLinkArgumentsFactoryProvider,
      Provider<UrlNavAction> urlNavActionProvider) {
    return new ButtonNavigation_Factory(fragmentProvider, navigationHandlerProvider, deepLinkExecutorProvider, deepLinkArgumentsFactoryProvider, urlNavActionProvider);
  }

  public static ButtonNavigation newInstance(Fragment fragment,
      NavigationHandler navigationHandler, DeepLinkExecutor deepLinkExecutor,
      DeepLinkArgumentsFactory deepLinkArgumentsFactory, UrlNavAction urlNavAction) {
    return new ButtonNavigation(fragment, navigationHandler, deepLinkExecutor, deepLinkArgumentsFactory, urlNavAction);
  }
}
