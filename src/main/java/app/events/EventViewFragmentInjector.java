/*
 * Static setters that write an EventViewFragment's dependencies directly into its fields, one
 * field per method and with no checks. The fragment gets the account repository, button
 * navigation, deep-link executor, an ImageCallbacks value, a paywall navigator factory and a
 * provider of EventsPagerViewModel.
 */
package app.events;

import javax.inject.Provider;
import app.account.AccountRepository;

import uk.co.valroro.disciple.core.deeplink.ButtonNavigation;
import uk.co.valroro.disciple.core.deeplink.DeepLinkExecutor;
import uk.co.valroro.domain.events.EventViewFragment;

public final class EventViewFragmentInjector {
  public static void injectEventRepository(EventViewFragment instance,
      AccountRepository accountRepository) {
    instance.accountRepository = accountRepository;
  }

  public static void injectButtonNavigation(EventViewFragment instance,
      ButtonNavigation buttonNavigation) {
    instance.buttonNavigation = buttonNavigation;
  }

  @DeepLinkExecutor.FragmentScoped
  public static void injectDeepLinkExecutor(EventViewFragment instance,
      DeepLinkExecutor deepLinkExecutor) {
    instance.deepLinkExecutor = deepLinkExecutor;
  }

  public static void injectEventRouter(EventViewFragment instance, ImageCallbacks eventTimeFactory) {
    instance.eventTimeFactory = eventTimeFactory;
  }

  /**
   * A PaywallNavigator.Factory is stored here, not a navigator instance.
   */
  public static void injectEventCallback(EventViewFragment instance,
      paywall.PaywallNavigator.Factory paywallNavigationFactory) {
    instance.paywallNavigationFactory = paywallNavigationFactory;
  }

  /**
   * The provider is kept unresolved, so no view model is created at injection time.
   */
  public static void injectProvider(EventViewFragment instance,
      Provider<EventsPagerViewModel> viewModelProvider) {
    instance.viewModelProvider = viewModelProvider;
  }
}
